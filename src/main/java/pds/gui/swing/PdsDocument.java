/*
 * Represents one opened PDS product as an application document. The constructor opens and checks
 * the product file, fills a list model with its Dsd entries, builds the view groups and one view
 * manager, adds the file view and shows a first window. Each window is a Frame whose tabbed pane
 * and View menu are registered with that single view manager. Selecting a data set in the file
 * model brings an existing record view for it to the front, or opens a new one. File-menu actions
 * made in initialise call back into this document, and their enabled states follow the loaded
 * product and the frontmost view.
 */
package pds.gui.swing;

import synerio.gui.Level1CMakerDialog;
import synerio.gui.swing.AsarOceanSpectraViewPanel;
import synerio.gui.swing.AsarWaveSpectraViewPanel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.PrintJob;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Enumeration;
import java.util.NoSuchElementException;

import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.ListModel;

import pds.gui.SubsetSelectionDialog;
import pds.gui.swing.plot.PlotMenuManager;
import pds.io.Dsd;
import pds.io.DsdList;
import pds.io.PdsDataFormat;
import pds.io.PdsProductFile;
import pds.lang.UnknownFileFormatException;
import pds.util.DocumentOpeningPolicy;

import sama.gui.ShadedFrame;
import sama.gui.swing.Application;
import sama.gui.swing.ApplicationDocument;
import sama.gui.swing.ComboBoxListModelAdapter;
import sama.gui.swing.PrintManager;
import sama.gui.swing.SwingGuiFeedback;
import sama.gui.swing.ViewManager;
import sama.hdf.Hdf;
import sama.util.Debug;
import sama.util.DebugTimer;
import sama.util.HtmlLinkFilter;

public class PdsDocument extends ApplicationDocument {

    // Model information
    //
    
    /**
     * The file the document was opened from, or null for an untitled document.
     */
    private File documentFile;

    /**
     * The underlying PDS product file.
     */
    private PdsProductFile prod;
    
    /**
     * All of these are created in initialise, once the product is opened.
     */
    private Action saveHdfAction;
    /**
     * Enabled only while the frontmost view can be saved; updateSaveViewEnabled recomputes it each
     * time the tab selection changes.
     */
    private Action saveViewAction;
    /**
     * Enabled only when the document was opened from a file.
     */
    private Action closeAction;
    /**
     * Enabled or disabled from the MPH product type in initialise when that type is known.
     */
    private Action level1CAction;
    /**
     * One listener for all windows; each event opens and shows a further window on this same
     * document.
     */
    private ActionListener newWindowListener;
    
    /**
     * The PDS product file model used to create the file view.
     */
    private PdsFileModel pdsFileModel;


    // View-related information
    //

    private ProductViewGroup productViewGroup = new ProductViewGroup();
    
    /**
     * Created at field initialisation so the constructor can put it in the view group array and
     * the Dsd listener can search its views.
     */
    private RecordViewGroup recordViewGroup = new RecordViewGroup();

    /**
     * Set only for a document opened from a file; stays null for an untitled one, as viewManager
     * does.
     */
    private ViewManager.ViewGroup[] viewGroups;

    /**
     * The single manager for every window of this document; Frame.initialise registers each window
     * with it, so it must exist before the first newWindow call.
     */
    private ViewManager viewManager;
    
    /**
     * Created on first use by saveAsHdf and reused afterwards; destroy disposes it.
     */
    private SubsetSelectionDialog subsetSelectionDialog;
    
    /**
     * Filled once by the constructor with the MPH, the SPH and then the implemented MDS, aAds and
     * gAds entries; DsdComboBoxModel reads it through getDsdListModel.
     */
    private DefaultListModel dsdListModel = new DefaultListModel();

    /**
     * Creates the plot menu items.
     */
    private PlotMenuManager plotMenuManager = null;
    

    public PdsDocument(PdsDataBrowser app, File file) throws UnknownFileFormatException {
        this(app, file, DocumentOpeningPolicy.FAIL_IF_ERROR);
    }

    /**
     * With a null file the title is Untitled and only the actions are created: no product, model,
     * view manager or window exists afterwards.
     */
    public PdsDocument(PdsDataBrowser app, File file, DocumentOpeningPolicy policy) throws UnknownFileFormatException {
        super(app, file == null ? "Untitled" : file.getName());

        JFrame appFrame = null;

        documentFile = file;
        if (file != null) {
            // Open product file
            PdsDataFormat formats = app.getDataFormats();
            // The opening policy is set on the application's format object, not passed to the open
            // call.
            formats.setDocumentOpeningPolicy(policy);
            // openProduct returns null when the user declines a product with CR line endings or
            // the Dsd list finds an overlap; IOExceptions there are shown in a dialog rather than
            // thrown.
            prod = openProduct(app, formats, file, null);
        }
        // Runs after prod is assigned, so the Close and calibration actions see the opened
        // product, and before the first window is created.
        initialise();
        if (file != null) {

            // Create underlying model
            pdsFileModel = new PdsFileModel(prod);

            // Add files Datasets to Model
            addDsdsToListModel(prod, pdsFileModel.getMphDsd(), pdsFileModel.getSphDsd(), dsdListModel);

            // Create View Groups
            ViewManager.ViewGroup[] vgs = {
                productViewGroup,
                recordViewGroup,
                new HtmlViewGroup(),
                new HexDumpViewGroup(),
                new AsciiViewGroup(),
                new ImageViewGroup(this),
                new SimpleGraphViewGroup(),
                new MapViewGroup(),
                new ArrayMovieViewGroup(),
                new AsarWaveSpectraViewGroup()
            };
            // The groups are built after pdsFileModel and the Dsd list are set, so the isViewable
            // checks in several group constructors see the loaded document.
            viewGroups = vgs;

            // Create View Manager
            viewManager = new ViewManager(viewGroups);

            // Add the initial View
            try {
                // The file view shows pdsFileModel; a read failure is shown as a dialog and
                // construction goes on without that view.
                viewManager.addView(productViewGroup.newView());
            } catch (IOException e) {
                displayErrorMessage(e);
            }

            // Show the record view of a data set when it is selected, opening one if needed
            pdsFileModel.addDsdActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    // The event source is the selected Dsd itself.
                    Dsd dsd = (Dsd) evt.getSource();
                    // An open record view already showing this data set is brought to the front
                    // instead of opening a duplicate.
                    Enumeration ve = viewManager.getViews(recordViewGroup);
                    while (ve.hasMoreElements()) {
                        ViewManager.View v = (ViewManager.View) ve.nextElement();
                        if (((DataSetRecordViewPanel.DSRModel) v.getModel()).isShowingDataSet(dsd)) {
                            viewManager.showView(v);
                            return;
                        }
                    }
                    try {
                        // No record view shows this data set yet, so a new one is opened for it.
                        viewManager.addView(recordViewGroup.newView(dsd));
                    } catch (IOException e) {
                        displayErrorMessage(e);
                    }
                }
            });
            
            // Create new window
            appFrame = newWindow();
            appFrame.show();
        }
    }


    public PdsProductFile getPdsProductFile() {
        return prod;
    }

    public File getDocumentFile() {
        return documentFile;
    }

    public PdsFileModel getPdsFileModel() {
        return pdsFileModel;
    }

    public JFrame newWindow() {
        // The cast assumes the superclass builds its windows through createNewWindow, which
        // returns a Frame; initialise must follow construction because it registers the window
        // with the view manager.
        Frame w = (Frame)super.newWindow();
        w.initialise();
        return w;
    }
    
    /**
     * Destroy this document and all associated windows.
     */
    public void destroy() {
        Debug.println("DESTROY : "+getTitle());

        // Remove all views
        if (viewManager != null) {
            // View removal and dialog disposal run before the product check, so they also happen
            // for an untitled document.
            viewManager.removeAllViews();
        }

        // Make sure that the subset dialog isn't open
        if (subsetSelectionDialog != null) {
            subsetSelectionDialog.dispose();
        }
        
        if (prod == null) {
            return;
        }   
        PdsProductFile prod = this.prod;
        // Clearing the field before closing windows and the product makes any later destroy return
        // at the null check above, so the product is closed at most once.
        this.prod = null;
        closeAllWindows();
        try {
            prod.close();
        } catch (IOException e) {
            // A close failure is only reported; the field is already null by then.
            JOptionPane.showMessageDialog(null, "Unable to close product correctly.", "Error", JOptionPane.ERROR_MESSAGE );
        }
    }

    public ListModel getDsdListModel() {
        return dsdListModel;
    }
    
    protected void addPlotMenuItems(JMenu plotMenu) {
        // Each call makes a new manager that replaces the previous one in plotMenuManager.
        plotMenuManager = new PlotMenuManager(this, plotMenu);
        plotMenuManager.createMenuItems();
    }
    
    protected void addFileMenuItems(DocFrame w, JMenu fileMenu) {
        // The same Action objects go into every window's File menu, so enabling or disabling one
        // changes its item in all windows.
        fileMenu.add(closeAction);
        fileMenu.addSeparator();
        fileMenu.add(saveViewAction);
        fileMenu.add(saveHdfAction);
        fileMenu.add(level1CAction);
        fileMenu.addSeparator();
        // Print items come last; updatePrintEnabled turns them on and off through the print
        // manager.
        super.getPrintManager().addPrintMenuItems(fileMenu);
    }

    protected DocFrame createNewWindow(String title) {
        // The document is passed both as the window's owner and as its document.
        return new Frame(this, title, this);
    }
    
    protected ActionListener getNewWindowHandler() {
        return newWindowListener;
    }
    
    // --------------------------------------------------------------------
    // View group implementations
    //
    
    protected abstract static class PdsViewGroup extends ViewManager.ViewGroup {
        public PdsViewGroup(String viewName, boolean multipleViews) {
            super(viewName, multipleViews);
        }

        protected ViewManager.View newView() throws IOException {
            // Default view with no model, for groups that do not override it.
            return new ViewManager.View(this, null);
        }

        protected JComponent createViewPane(ViewManager.View v) {
            // Empty placeholder pane for groups that do not override it.
            return new JLabel("");
        }

        protected ViewManager.WindowComponents getViewComponents(JFrame w) {
            // Returns the components Frame.initialise got from the view manager for this window,
            // so every document window must be a Frame.
            Frame f = (Frame) w;
            return f.viewManagerComponents;
        }
    }


    // -------
    // The PDS File View
    //
    
    protected class ProductViewGroup extends PdsViewGroup {
        /**
         * One view only, which canCloseView keeps from being closed.
         */
        public ProductViewGroup() { super("File View", false); }

        public boolean canCloseView() { return false; }
        
        public boolean canPrint() {
            return true;
        }

        public void print(PrintJob job, Component viewComponent, Object viewModel) {
            // Prints the tree table inside the file view pane rather than the pane itself.
            PrintManager.printJTable(job, ((PdsDataSetTreeTable) viewComponent).treeTable);
        }

        protected ViewManager.View newView() throws IOException {
            // Each file view uses the document's shared pdsFileModel.
            return new ViewManager.View(this, PdsDocument.this.pdsFileModel);
        }

        protected JComponent createViewPane(ViewManager.View v) {
            return new PdsDataSetTreeTable((PdsFileModel) v.getModel());
        }
    }


    // -------
    // Record View
    //
    
    protected class RecordViewGroup extends PdsViewGroup {

        /**
         * Action labels; ShowRawBytesColumnAction switches its name between them.
         */
        String showRawBytesColumn = "Show Raw Bytes Column";
        String hideRawBytesColumn = "Hide Raw Bytes Column";

        /**
         * One action placed in the options menu of every record view, so its label reflects the
         * group-wide state.
         */
        Action showRawBytesColumnAction;
        
        /**
         * Group-wide raw-bytes column flag: createViewPane applies it to new panes and
         * changeColumnVisiblity to open ones; ShowRawBytesColumnAction flips it.
         */
        boolean showColumn = false;

        public RecordViewGroup() {
            super("Record View", true);
            
            // Starts with the show label because showColumn starts false.
            showRawBytesColumnAction = new ShowRawBytesColumnAction(this, showRawBytesColumn);
        }


        protected ViewManager.View newView(Dsd dsd) throws IOException {
            // Record view for one given data set, as opened by the Dsd selection listener.
            return new ViewManager.View(this, new DataSetRecordViewPanel.DSRModel(PdsDocument.this, dsd));
        }

        protected ViewManager.View newView() throws IOException {
            return new ViewManager.View(this, new DataSetRecordViewPanel.DSRModel(PdsDocument.this));
        }

        protected JComponent createViewPane(ViewManager.View v) {
            // The current group flag is applied to each new view's model, so a view opened after a
            // toggle matches the others.
            DataSetRecordViewPanel panel = new DataSetRecordViewPanel(v);
            ((DataSetRecordViewPanel.DSRModel)v.getModel()).showRawBytesColumn(showColumn);
            return panel;
        }

        public boolean canPrint() {
            return true;
        }

        public void print(PrintJob job, Component viewComponent, Object viewModel) {
            // Prints the panel's JTable rather than the whole panel.
            PrintManager.printJTable(job, ((DataSetRecordViewPanel) viewComponent).getJTable());
        }

        public JMenu createOptionsMenu(Object model) {
            JMenu optionsMenu = new JMenu("Record View Options");
            
            optionsMenu.add(showRawBytesColumnAction);
            
            return optionsMenu;
        }

        final void changeColumnVisiblity() {
            // Pushes the current flag to the model of every open record view in this group.
            Enumeration views = PdsDocument.this.viewManager.getViews(this);
            while(views.hasMoreElements()) {
                ViewManager.View v = (ViewManager.View)views.nextElement();
                ((DataSetRecordViewPanel.DSRModel)v.getModel()).showRawBytesColumn(showColumn);
            }
        }
    }


    // -------
    // HTML Record View
    //
    
    protected class HtmlViewGroup extends PdsViewGroup {
        public HtmlViewGroup() {
            super("HTML View", true);
        }

        protected ViewManager.View newView(Dsd dsd) throws IOException {
            return new ViewManager.View(this, new DataSetRecordHtmlViewPanel.Model(PdsDocument.this, dsd));
        }

        protected ViewManager.View newView() throws IOException {
		// Any failure while building the model is logged, and null is returned in place of a view.
		try {
            return new ViewManager.View(this, new DataSetRecordHtmlViewPanel.Model(PdsDocument.this));
		} catch (Throwable e) {
			Debug.printStackTrace(e);
			return null;
		}
        }

        protected JComponent createViewPane(ViewManager.View v) {
		// Any failure while building the pane is logged, and null is returned in place of a
		// component.
		try {
            return new DataSetRecordHtmlViewPanel(v);
		} catch (Throwable e) {
			Debug.printStackTrace(e);
			return null;
		}
        }

        public boolean canPrint() {
            return true;
        }
        
        /**
         * Among the groups here only this one overrides canSave, so Save View As is enabled only
         * while an HTML view is frontmost.
         */
        public boolean canSave() {
            return true;
        }

        public void print(PrintJob job, Component viewComponent, Object viewModel) {
            PrintManager.printComponent(job, ((DataSetRecordHtmlViewPanel) viewComponent).getHtmlComponent());
        }

        public void save(Component viewComponent, Object viewModel) {
            // Without a top window there is no parent for the chooser, so nothing is saved.
            Window docWindow = PdsDocument.this.getTopWindow();
            if (docWindow == null) {
                return;
            }
            // The chooser opens with record.html as the suggested file.
            String fileName = "record.html";
            JFileChooser fc = new JFileChooser();
            if (fileName != null) {
                fc.setSelectedFile(new File(fileName));
            }
            int option = fc.showSaveDialog(docWindow);
            if (option == JFileChooser.APPROVE_OPTION) {
                File file = fc.getSelectedFile();
                FileWriter fw = null;
                Writer out;
                try {
                    fw = new FileWriter(file);
                    // The file writer is wrapped in HtmlLinkFilter, so the model's HTML passes
                    // through that filter on its way to the file.
                    out = new HtmlLinkFilter(fw);
                } catch (Exception e) {
                	// The output could not be opened, so the user is told and nothing is written.
                	JOptionPane.showMessageDialog(null, "Cannot create the output file.", "File Error", JOptionPane.ERROR_MESSAGE );
                	return;
                }
                try {
                    Debug.println("Write to :" + file);
                    ((DataSetRecordHtmlViewPanel.Model) viewModel).write(out);
                    Debug.println("Written");
                    // Closing flushes the filter and the file; if the close fails it is handled by
                    // the catch below like a write failure.
                    out.close();
                } catch (Exception th) {
                	try {
                	    // The writer is closed on the failure path too; an error from that close
                	    // is only logged before the user sees the write error.
                	    out.close();
                	} catch (IOException e) {
                	    Debug.printStackTrace(e);
                	}
                	JOptionPane.showMessageDialog(null, "Error Saving HTML : "+th.getMessage(), "Write Error", JOptionPane.ERROR_MESSAGE );
                }
            }
            
        }
    }


    // -------
    // ASCII View
    //

    protected class AsciiViewGroup extends PdsViewGroup {
        public AsciiViewGroup() {
            super("Ascii View", true);
        }

        protected ViewManager.View newView(Dsd dsd) throws IOException {
            return new ViewManager.View(this, new AsciiDataSetViewPanel.Model(PdsDocument.this, dsd));
        }

        protected ViewManager.View newView() throws IOException {
            // Any failure while building the model is logged and null is returned in place of a
            // view.
            try {
                return new ViewManager.View(this, new AsciiDataSetViewPanel.Model(PdsDocument.this));
            }
            catch (Throwable e) {
                Debug.printStackTrace(e);
                return null;
            }
        }

        protected JComponent createViewPane(ViewManager.View v) {
            // Any failure while building the pane is logged and null is returned.
            try {
                return new AsciiDataSetViewPanel(v);
            }
            catch (Throwable e) {
                Debug.printStackTrace(e);
                return null;
            }
        }

        public boolean canPrint() {
            return true;
        }

        public void print(PrintJob job, Component viewComponent, Object viewModel) {
            // Prints the inner ASCII component rather than the whole panel.
            PrintManager.printComponent(job, ((AsciiDataSetViewPanel) viewComponent).getAsciiComponent());
        }
    }


    // -------
    // Hex View
    //

    protected class HexDumpViewGroup extends PdsViewGroup {
        public HexDumpViewGroup() {
            super("Hex Dump View", true);
        }

        protected ViewManager.View newView() throws IOException {
            // This group has no newView(Dsd) variant; its model is built from the document alone.
            return new ViewManager.View(this, new HexDumpViewPanel.HDModel(PdsDocument.this));
        }

        protected JComponent createViewPane(ViewManager.View v) {
            return new HexDumpViewPanel(v);
        }

        public boolean canPrint() {
            return true;
        }

        public void print(PrintJob job, Component viewComponent, Object viewModel) {
            // Prints the panel's JTable rather than the whole panel.
            PrintManager.printJTable(job, ((HexDumpViewPanel) viewComponent).getJTable());
        }
    }


    // -------
    // SimpleGraph View
    //

    protected class SimpleGraphViewGroup extends PdsViewGroup {
        public SimpleGraphViewGroup() {
            super("Simple Graph View", true);
            // Enabled only when the simple graph panel finds something viewable in this document;
            // the check runs once, at construction.
            setEnabled(SimpleGraphViewPanel.isViewable(PdsDocument.this));
        }

        protected ViewManager.View newView(Dsd dsd) throws IOException {
            return new ViewManager.View(this, new SimpleGraphViewPanel.Model(PdsDocument.this, dsd));
        }

        protected ViewManager.View newView() throws IOException {
            return new ViewManager.View(this, new SimpleGraphViewPanel.Model(PdsDocument.this));
        }

        protected JComponent createViewPane(ViewManager.View v) {
            return new SimpleGraphViewPanel(v);
        }

        public boolean canPrint() {
            return true;
        }

        public void print(PrintJob job, Component viewComponent, Object viewModel) {
            // Prints the graph held by the panel's graph panel.
            PrintManager.printComponent(job, ((SimpleGraphViewPanel) viewComponent).graphPanel.getGraph());
        }
    }


    // -------
    // Map View
    //

    protected class MapViewGroup extends PdsViewGroup {
        public MapViewGroup() {
            super("2-D Map View", true);
            // Enabled only when the map panel finds something viewable in this document; checked
            // once, at construction.
            setEnabled(MapGraphViewPanel.isViewable(PdsDocument.this));
        }

        protected ViewManager.View newView(Dsd dsd) throws IOException {
            return new ViewManager.View(this, new MapGraphViewPanel.Model(PdsDocument.this, dsd));
        }

        protected ViewManager.View newView() throws IOException {
            return new ViewManager.View(this, new MapGraphViewPanel.Model(PdsDocument.this));
        }

        protected JComponent createViewPane(ViewManager.View v) {
            return new MapGraphViewPanel(v);
        }

        public boolean canPrint() {
            return true;
        }

        public void print(PrintJob job, Component viewComponent, Object viewModel) {
            // Prints the map graph held by the panel.
            PrintManager.printComponent(job, ((MapGraphViewPanel)viewComponent).mgp.getGraph());
        }
    }


    // -------
    // Array Movie View
    //

    protected class ArrayMovieViewGroup extends PdsViewGroup {
        public ArrayMovieViewGroup() {
            super("Array Movie View", true);
            // Enabled only when the movie panel finds something viewable in this document; checked
            // once, at construction.
            setEnabled(ArrayMovieViewPanel.isViewable(PdsDocument.this));
        }

        protected ViewManager.View newView(Dsd dsd) throws IOException {
            return new ViewManager.View(this, new ArrayMovieViewPanel.Model(PdsDocument.this, dsd));
        }

        protected ViewManager.View newView() throws IOException {
            return new ViewManager.View(this, new ArrayMovieViewPanel.Model(PdsDocument.this));
        }

        protected JComponent createViewPane(ViewManager.View v) {
            return new ArrayMovieViewPanel(v);
        }

        public boolean canPrint() {
            return true;
        }

        public void print(PrintJob job, Component viewComponent, Object viewModel) {
            // Prints the graph held by the panel.
            PrintManager.printComponent(job, ((ArrayMovieViewPanel)viewComponent).wsp.getGraph());
        }
    }


    // -------
    // ASAR Wave Spectra View
    //

    protected class AsarWaveSpectraViewGroup extends PdsViewGroup {
        
        /**
         * Assigned only in the constructor: true selects the ocean-spectra model and panel, false
         * the wave-spectra ones, so the models and panes made by this group match each other.
         */
        private boolean oceanWaves;
        
        public AsarWaveSpectraViewGroup() {
            super("ASAR Wave Spectra View", true);
            // check whether ocean or wave spectra are shown
            oceanWaves = AsarOceanSpectraViewPanel.isViewable(PdsDocument.this);
            // Ocean spectra take precedence; wave-spectra viewability is checked only when ocean
            // spectra are not viewable, and then decides whether the group is enabled.
            if (oceanWaves) {
                setEnabled(true);
            } else {
                setEnabled(AsarWaveSpectraViewPanel.isViewable(PdsDocument.this));
            }
        }

        protected ViewManager.View newView(Dsd dsd) throws IOException {
            if (oceanWaves) {
                return new ViewManager.View(this, new AsarOceanSpectraViewPanel.AOSModel(PdsDocument.this, dsd));
            } else {
                return new ViewManager.View(this, new AsarWaveSpectraViewPanel.AWSModel(PdsDocument.this, dsd));
            }
        }

        protected ViewManager.View newView() throws IOException {
            if (oceanWaves) {
                return new ViewManager.View(this, new AsarOceanSpectraViewPanel.AOSModel(PdsDocument.this));
            } else {
                return new ViewManager.View(this, new AsarWaveSpectraViewPanel.AWSModel(PdsDocument.this));
            }
        }

        protected JComponent createViewPane(ViewManager.View v) {
            if (oceanWaves) {
                return new AsarOceanSpectraViewPanel(v);
            } else {
                return new AsarWaveSpectraViewPanel(v);
            }
        }

        public boolean canPrint() {
            return true;
        }

        public void print(PrintJob job, Component viewComponent, Object viewModel) {
            // The graph is taken from whichever panel type oceanWaves selected.
            Component graphCanvas;
            if (oceanWaves) {
                graphCanvas = ((AsarOceanSpectraViewPanel)viewComponent).getGraph();
            } else {
                graphCanvas = ((AsarWaveSpectraViewPanel)viewComponent).getGraph();
            }
            PrintManager.printComponent(job, graphCanvas);
        }
    }


	
    /**
     * Enables printing if the frontmost view can be printed.
     */
    public void updatePrintEnabled() {
        // Uses the view manager's frontmost view; printDocument instead uses the view selected in
        // the window that prints.
        ViewManager.View v = viewManager.getFrontmostView();
        super.getPrintManager().setPrintEnabled(v != null && v.canPrint());
    }

    protected void printDocument(PrintJob job, java.awt.Frame docWindow) {
        Debug.println("Window:"+docWindow);
        // Printing follows the view selected in the window passed in; with no selected view
        // nothing is printed.
        ViewManager.View v = viewManager.getSelectedView(docWindow);
        if (v == null) {
            Debug.println("View:null");
            return;
        }
        Debug.println("View:"+v.getName()+" canPrint:"+v.canPrint());
        if (v.canPrint()) {
            // The group's print receives this window's pane for the view and casts it to its own
            // panel type.
            v.print(job, viewManager.getViewComponent(v, docWindow));
        }
    }

    public void updateSaveViewEnabled() {
        ViewManager.View v = viewManager.getFrontmostView();
        saveViewAction.setEnabled(v != null && v.canSave());
    }

    public void saveView() {
        // Saves the frontmost view using its component in the document's top window; the group's
        // save, here only the HTML one, shows the file chooser.
        ViewManager.View v = viewManager.getFrontmostView();
        if (v != null)
            v.save(viewManager.getViewComponent(v, (java.awt.Frame) getTopWindow()));
    }

    /**
     * Shows a dialog describing an error that occurred while reading a data set.
     */
    private void displayErrorMessage(IOException e) {
        // Messages of the form "…:\n  Class: text" get a dialog naming the level0 script problem,
        // others the general one.
        Debug.printStackTrace(e);

        // A null message becomes empty, so the searches below find nothing and the general dialog
        // is shown.
        String errorString = e.getMessage();
        if (errorString == null) errorString = "";

        // For "Read failed:\n  a.b.ParserException: bad token", pos is the colon after failed,
        // pos1 the colon after ParserException, the class part is ":\n  a.b.ParserException" and
        // errorMessage is " bad token".
        int pos = errorString.indexOf(":\n  ");
        if (pos != -1) {
            int pos1 = errorString.indexOf(":", pos + 2);
            if (pos1 != -1) {
                String originalExceptionClass = errorString.substring(pos, pos1);
                String errorMessage = errorString.substring(pos1 + 1, errorString.length());
                // Only a ParserException or a FileNotFoundException in the class part gets its own
                // dialog, the latter as a warning; every other case shows the general error with
                // the full message.
                if (originalExceptionClass.indexOf("ParserException") != -1) {
                    JOptionPane.showMessageDialog(null, "An error occurred reading the level0 script file for this data set:\n" + errorMessage, "Error", JOptionPane.ERROR_MESSAGE);
                } else if (originalExceptionClass.indexOf("FileNotFoundException") != -1) {
                    JOptionPane.showMessageDialog(null, "There is no level0 script file for this data set:\n" + errorMessage, "Warning", JOptionPane.WARNING_MESSAGE);
                } else {
                    JOptionPane.showMessageDialog(null, "An error occurred reading the data set record.\n" + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            } else {
                JOptionPane.showMessageDialog(null, "An error occurred reading the data set record.\n" + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
        } else {
            JOptionPane.showMessageDialog(null, "An error occurred reading the data set record.\n" + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }
    
    /**
     * Runs during construction once documentFile and prod are assigned, so the Close and
     * Sciamachy Calibration states follow the opened product.
     */
    private void initialise() {
        // Export is enabled only when the HDF support reports itself available.
        saveHdfAction = new SaveHdfAction(this, "Export to Hdf");
        saveHdfAction.setEnabled (Hdf.isAvailable());    
        
        saveViewAction = new SaveViewAction(this, "Save View As...");
        // Stays disabled until the tab listener finds a frontmost view that can be saved.
        saveViewAction.setEnabled (false);
       
        closeAction = new CloseAction(this, "Close");
        // An untitled document has nothing to close.
        closeAction.setEnabled (documentFile != null);
        
        level1CAction = new Level1CAction(this, "Sciamachy Calibration");
        // When the product type is known, the action is enabled for a file-backed product whose
        // type starts with SCI_NL__1 and disabled otherwise.
        if (prod != null && 
        	prod.getMph() != null && 
        	prod.getMph().getProductType() != null) {
        	level1CAction.setEnabled (documentFile != null && 
        									prod.getMph().getProductType().startsWith("SCI_NL__1"));
        }

        // Returned by getNewWindowHandler; each event opens and shows another window on this
        // document.
        newWindowListener = new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                newWindow().show();
            }
        };
    }
    
    final void createL1C() {
        Debug.println("Create level1c called ");
        Debug.println("Called with file prod.getFileTitle() : "+prod.getFileTitle());

        // The dialog has no parent window and works on this document's product.
        ShadedFrame f = new Level1CMakerDialog(null, prod);
        f.pack();
        // The fixed size replaces the packed size, and resizing is turned off.
        f.setSize(new Dimension(700,500));
        f.setResizable(false);
		f.show();
    }
    
    final void saveAsHdf() {
        Debug.println("exportProduct called ");
        Debug.println("prod.getFileTitle() : "+prod.getFileTitle());
        // The dialog is built once and reused on later calls; if building it fails the error is
        // only logged, the field stays null, and the next call tries again.
        if (subsetSelectionDialog == null) {
			try {
				subsetSelectionDialog = new SubsetSelectionDialog((Frame)
						getTopWindow(), prod);
				this.getApplication().setWindowLocation(subsetSelectionDialog);
				subsetSelectionDialog.show();
			} catch (Throwable e) {
				Debug.println("failed to create new subset selection panel");
			}
        }
        else {
        	subsetSelectionDialog.show();
        }
        Debug.println("Subset selection closed");
    }
    
    private static DefaultListModel addDsdsToListModel(PdsProductFile prod,
                                                       Dsd mphDsd,
                                                       Dsd sphDsd, DefaultListModel list) {
        // The class is loaded on first use and cached in the static field; if it cannot be found,
        // loadClass throws NoClassDefFoundError.
        Class unimplemented = unimplementedVarLenDataSetClass != null
        											? unimplementedVarLenDataSetClass
        											: (unimplementedVarLenDataSetClass = loadClass("synerio.io.UnimplementedVarLenDataSet"));
        // The MPH and SPH entries come first, in that order, followed by the MDS, aAds and gAds
        // entries.
        list.addElement(mphDsd);
        list.addElement(sphDsd);
        for (int i=0; i<prod.mdsDsd.length; i++) {
            try {
                // Null MDS slots are skipped, as are data sets whose class derives from the
                // unimplemented class; a NoSuchElementException for one entry is logged and only
                // that entry is left out.
                if (prod.mdsDsd[i] != null && !unimplemented.isAssignableFrom(prod.mdsDsd[i].getDataSetClass())) 
                	list.addElement(prod.mdsDsd[i]);
            } catch (NoSuchElementException e) {
            	Debug.printStackTrace (e);
            }
        }
        
        for (int i=0; i<prod.aAdsDsd.length; i++) {
            try {
                // The same class filter is applied to the aAds entries.
                if (!unimplemented.isAssignableFrom(prod.aAdsDsd[i].getDataSetClass())) 
                	list.addElement(prod.aAdsDsd[i]);
            } catch (NoSuchElementException e) {
            	Debug.printStackTrace (e);
            }
        }
        
        for (int i=0; i<prod.gAdsDsd.length; i++) {
            try {
                // The gAds entries are filtered the same way and added last.
                if (!unimplemented.isAssignableFrom(prod.gAdsDsd[i].getDataSetClass())) 
                	list.addElement(prod.gAdsDsd[i]);
            } catch (NoSuchElementException e) {
            	Debug.printStackTrace (e);
            }
        }
        
        // Returns the list it was given, now filled.
        return list;
    }

    
    /**
     * Returns the opened product, or null when the user declines after the CR warning or
     * checkOverlap fails. The sample-data rejection leaves the constructor as an unchecked
     * IllegalArgumentException.
     */
    private PdsProductFile openProduct(Application app, PdsDataFormat pdsFormat, 
                                       File documentFile,
                                       String asProductType) throws UnknownFileFormatException {
        boolean errornousProduct = false;
        PdsProductFile prod = null;
        // Warnings and confirmations go through this feedback object, which has no parent window.
        SwingGuiFeedback feedback = new SwingGuiFeedback (null);
        
        try {
            DebugTimer.tReset("openProduct");
            boolean patchedDsds = false;
            try {
                // An UnknownFileFormatException from this call goes straight on to the caller.
                prod = pdsFormat.openProduct(documentFile, asProductType);
                DebugTimer.tPrintln("opened");

                //   Sample Data : reject files from other sample data collections unless unlocked
                String acquisition_station = prod.getMph().getFieldValue("acquisition_station").toString().trim();
                prod.getMph().getProductType();
		        if (acquisition_station.startsWith("SYNERIO SampleData#") && !"SYNERIO SampleData#4".equals(acquisition_station)){
	                if (!"true".equals(System.getProperty("enviview.unlock", "false"))) {
				    	prod=null;
				    	throw new IllegalArgumentException(	"The Synerio file you have selected is not part of the\n" +
				    										"sample data collection Simulated Products v.4\n" +
				    										"and may be incompatible with this release.\n"+
				    										" \n" +
															"This is a early release version of EnviView,\n"+
															"only intended for use with files from that collection.");
                	} else {
                			feedback.warning(		"WARNING !\n"+
                									"The Synerio file you have selected is not part of the\n" +
													"sample data collection Simulated Products v.4.\n"+
				    								" \n" +
													"This release of EnviView is intended for use\n"+
													"with Simulated Products v.4. The file will be opened,\n"+
													"however the data format may be incompatible." );
                	}
                }
                Debug.println(prod.getMph().getProductName());
		        
                DebugTimer.tPrintln("got File name");
                
                DebugTimer.tPrintln("added MPH");
                try {
                    // The SPH description is only logged; a missing SPH is accepted.
                    String sphDescription = prod.getDataSetDescription("SPH");
                    Debug.println("SPH - "+sphDescription);
                } catch (NoSuchElementException e) {
                    // Ok
                }
                DebugTimer.tPrintln("added SPH");

                int count = 0;
                // Logs each ADS and records whether any was patched; a NoSuchElementException only
                // skips that entry.
                for (int i=0; i<prod.adsDsd.length; i++) {
                    try {
                        Debug.println(prod.adsDsd[i].name);
                        // patchedDsds turns true if any ADS or MDS is patched, which brings up the
                        // guesswork warning below.
                        patchedDsds |= prod.adsDsd[i].isPatched();
                        count++;
                    } catch (NoSuchElementException e) {
                        Debug.printStackTrace(e);
                    }
                }
                DebugTimer.tPrintln("added "+count+" ADS");

                count = 0;
                for (int i=0; i<prod.mdsDsd.length; i++) {
                    try {
                        // Null MDS slots are neither logged nor counted.
                        if ((prod.mdsDsd[i] == null)) {
                            continue;
                        }
                        Debug.println(prod.mdsDsd[i].name);
                        patchedDsds |= prod.mdsDsd[i].isPatched();
                        count++;
                    } catch (NoSuchElementException e) {
                        Debug.printStackTrace(e);
                    }
                }
                DebugTimer.tPrintln("added "+count+" MDS");

            } finally {}
        
            // Headers with CR line endings need the user's confirmation; declining sets
            // errornousProduct, so the product is closed below.
            if (prod.detectedCR()) {
                boolean OK = feedback.confirm (	"WARNING !\n" +
                                                "Incorrect line endings (CR) have been detected in the headers.\n"+
                                                "This file may have been corrupted during an ftp transfer\n"+
                                                "or when unpacking from a ZIP, tar or Stuffit archive.\n"+
                                                "Allways transfer Synerio data in binary mode,\n"+
                                                "and extract from archives without CR/LF translation."+
                                                "Continue to open the product ?\n");
                if (!OK) {
                    errornousProduct = true;
                }
            }
            if (!errornousProduct) {
                if (patchedDsds)
                	feedback.warning( "WARNING !\n" +
                                             "Some Data Set names are unrecognised.\n" +
                                             "Either the product file is in error, or the format database needs updating.\n" +
                                             "Data Sets have been recognised through guesswork.\n"+
                                             "Please verify the DSDs, via the MPH or SPH windows before proceeding.\n"+
                                             "Please forward any necessary updates for the "+app.getTitle()+" database\n"
                                             );
                // ADS then MDS entries go into a DsdList; an IOException from checkOverlap also
                // sets errornousProduct.
                DsdList sortedDsd = new DsdList(prod, feedback);
                for (int i=0; i<prod.adsDsd.length; i++) 
                    sortedDsd.add(prod.adsDsd[i]);
                for (int i=0; i<prod.mdsDsd.length; i++) 
                    sortedDsd.add(prod.mdsDsd[i]);
                try {
                    sortedDsd.checkOverlap();
                }
                catch (IOException e) {
                    errornousProduct = true;
                }
            }
        
            // An erroneous product is closed and null is returned, so the caller gets no open
            // product.
            if (errornousProduct) {
                prod.close();
                prod=null;
            }
        } catch (IOException e) {
            // IOExceptions from opening or closing are shown to the user rather than thrown.
            Debug.printStackTrace(e);
        	JOptionPane.showMessageDialog(null, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE );
        } 
        return prod;
    }

    
    /**
     * Document window holding the views in a tabbed pane.
     */
    protected static class Frame extends DocFrame {

        /**
         * Set by initialise from the view manager; PdsViewGroup.getViewComponents returns it for
         * this window.
         */
        protected ViewManager.WindowComponents viewManagerComponents;

        /**
         * The document whose view manager this window registers with; DocumentTabListener reaches
         * the document through it.
         */
        final PdsDocument owner;

        public Frame(PdsDocument owner, String title, PdsDocument document) {
            super(title, document);
            this.owner = owner;
        }

        /**
         * Needs the menu bar already set on the window and the owner's view manager already
         * created; newWindow calls it right after construction.
         */
        protected void initialise() {
        	JFrame w = this;
    		JTabbedPane tabbedPane = new JTabbedPane();
			w.getContentPane().add(tabbedPane);
            final JMenuBar menuBar = w.getJMenuBar();
			// Find view menu
            JMenu viewMenu = null;
			// The search starts at index 2, skipping the first two menus; if no menu is titled
			// View, viewMenu ends up null and is passed on as null.
			for (int i = 2; i < menuBar.getMenuCount(); i++)
			{
			    if ((viewMenu = menuBar.getMenu(i)) != null &&
			        "View".equals(viewMenu.getText()))
				{
					break;
				}
				viewMenu = null;
			}
			// Registers this window's tabbed pane and View menu with the view manager shared by
			// all windows.
			viewManagerComponents = owner.viewManager.newWindow(w, viewMenu, tabbedPane);
			// Each tab change recomputes whether printing and Save View As are enabled.
			tabbedPane.addChangeListener(new DocumentTabListener(this));
			// Reapplies the current size and validates, so the newly added tabbed pane is laid
			// out.
			w.setSize(w.getSize());
			w.validate();
        }
    }

    /**
     * Combo box model over Dsd entries that shows and selects them by name, while getDsdAt and
     * getSelectedDsd give back the Dsd objects.
     */
    public static class DsdComboBoxModel extends ComboBoxListModelAdapter {
        public DsdComboBoxModel() {
        	super(new DefaultListModel());
        }

        public DsdComboBoxModel(ListModel lm) {
        	super(lm);
        }
   
        public DsdComboBoxModel(PdsDocument pdsDocument) {
        	super(pdsDocument.getDsdListModel());
        	// Selects the name of the first entry, which for a loaded document is the MPH entry
        	// added first.
        	setSelectedItem(getElementAt(0));
        }

        public DsdComboBoxModel(PdsDocument pdsDocument, Class dataSetSuperclass) {
        	// Builds its own list holding only the document's entries whose data set class is
        	// dataSetSuperclass or a subclass of it.
        	super(new DefaultListModel());
        	DefaultListModel thisModel = (DefaultListModel)getListModel();
            ListModel lm = pdsDocument.getDsdListModel();
            for (int i=0; i<lm.getSize(); i++) {
                Dsd dsd = (Dsd) lm.getElementAt(i);
                if (dataSetSuperclass.isAssignableFrom(dsd.getDataSetClass()))
                    thisModel.addElement(dsd);
            }
            // With no matching entry, nothing is selected.
            if (thisModel.size() > 0) {
            	setSelectedItem(getElementAt(0));
            }
        }

        public DsdComboBoxModel(PdsDocument pdsDocument, Dsd selectedDsd) {
        	super(pdsDocument.getDsdListModel());
            // Selection is by name, matching what getElementAt returns.
            if (selectedDsd != null) 
            	setSelectedItem(selectedDsd.name);
        }

        public Object getElementAt(int index) {
            // Items are Dsd names, so the combo box shows and selects names rather than Dsd
            // objects.
            return ((Dsd)lm.getElementAt(index)).name;
        }

        public Dsd getDsdAt(int index) {
            return (Dsd)lm.getElementAt(index);
        }
        
        public Dsd getSelectedDsd() {
            // Maps the selected name back to its Dsd through the index the superclass reports.
            int index = getSelectedIndex();
            return getDsdAt(index);
        }
       
    }
    // The class of data sets that aren't implemented; these are left out of the DSD list.
    static Class unimplementedVarLenDataSetClass;
    
	/**
	 * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError with the
	 * same message, so callers need no throws clause.
	 */
	static Class loadClass(String className) {
        try {
        	return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
        	throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
