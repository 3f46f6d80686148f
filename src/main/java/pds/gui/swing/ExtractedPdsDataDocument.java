/*
 * Application document that hosts extracted-data views in its own window. The constructor builds
 * the shared models: a field selection model fed by the browser's open PDS documents, a plot panel
 * model and an ExtractedPdsDataModel. It registers a plot group and a selection group with a
 * ViewManager, adds one selection view and opens a window. newWindow casts the superclass's window
 * to the nested Frame, sizes it and calls initialise, which adds a tabbed pane, finds the "View"
 * menu and asks the view manager for the window's components. The view groups read those
 * components back from the Frame.
 */
package pds.gui.swing;

import java.awt.Dimension;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JTabbedPane;

import pds.io.PdsProductFile;

import sama.dataset.DataSet;
import sama.dataset.Field;
import sama.gui.swing.ApplicationDocument;
import sama.gui.swing.ViewManager;
import sama.util.ElementWithRange;

public class ExtractedPdsDataDocument extends ApplicationDocument {
    
    private PdsProductFile prod; 
    private DataSet[] dataSetElements;
    private ElementWithRange selectedDataSet;
    private Field[] fieldElements;
    private ElementWithRange selectedField;
    private Field[] subFieldElements;
    private ElementWithRange selectedSubField;
    /**
     * The browser's list of open PDS documents, kept as the same list object the application
     * returns.
     */
    private DefaultListModel pdsDocuments;
    
    private FieldSelectionModel fsModel;
    
    private ExtractedPdsDataModel extractedPdsDataModel;
    
    private FieldSelectionModel selectedDataModel;
    private PlotPanel.PlotPanelModel plotPanelModel;
    /**
     * Field initializers run after the superclass constructor returns and before the rest of this
     * constructor, so both groups exist when viewGroups is built.
     */
    private PlotViewGroup plotViewGroup = new PlotViewGroup();
    private SelectionViewGroup selectionViewGroup = new SelectionViewGroup();
    private ViewManager.ViewGroup[] viewGroups;
    
    private ViewManager viewManager;          // this performs all the details of the views/windows.
    
    
    public ExtractedPdsDataDocument(PdsDataBrowser app) {
        
        super(app, "Extracted PDS Data");
      
        // The cast requires the application's document list model to be a DefaultListModel.
        pdsDocuments = (DefaultListModel) app.getPdsDocumentListModel();
        selectedDataModel = new FieldSelectionModel(new PdsDataBrowser.PdsDocumentComboBoxModel(app));
        plotPanelModel = new PlotPanel.PlotPanelModel();
        extractedPdsDataModel = new ExtractedPdsDataModel();
        
        // Both groups are handed to the ViewManager in this order, plot first, then data
        // selection.
        viewGroups = new ViewManager.ViewGroup[] { 
          plotViewGroup,
          selectionViewGroup  // data selection
        };
        
        viewManager = new ViewManager(viewGroups);
        
        // Only a selection view is created here; the plot group is registered but receives no view
        // at this point.
        viewManager.addView(selectionViewGroup.newView());
        
        // The window is opened last because Frame.initialise reads document.viewManager, which is
        // assigned just above.
        newWindow().show();
                                                 
    }
    
    public JFrame newWindow() {
      // The cast relies on createNewWindow returning the nested Frame.
      Frame w = (Frame) super.newWindow();
      w.setSize(new Dimension(400, 200)); 
      w.initialise();  // this is where the view manager is initilised
      return w;  // this is the frame
      
    }
    
    public void destroy() {
      closeAllWindows();
    }
    
    public void setSelectedDataSet(DataSet ds,
                                   int firstRecord,
                                   int indexCount,
                                   int maxIndexCount,
                                   boolean selectAll) {
      // Stores the data set with its record range and select-all flag; getSelectedDataSet returns
      // only the data set object.
      selectedDataSet = new ElementWithRange(ds,
                                             firstRecord,
                                             indexCount,
                                             maxIndexCount,
                                             selectAll);
    }
    
    /**
     * Throws NullPointerException if setSelectedDataSet has not been called yet.
     */
    public DataSet getSelectedDataSet() {
        return (DataSet) selectedDataSet.getObject();
    }
    
    public void setSelectedField(int i) {
      // not implemented yet
    }
    
    public Field getSelectedField() {
        return (Field) selectedField.getObject();
    }
    
    public void setSelectedSubField(Field f) {
      // not implemented yet
    }
    
    public Field getSelectedSubField() {
       return (Field) selectedSubField.getObject();
    }
    
    /**
     * Supplies the nested Frame, which newWindow then casts the superclass's window to.
     */
    protected ApplicationDocument.DocFrame createNewWindow(String title) {
      return new Frame(this, title);
    }
    
    /** The frame for an ExtractedPdsDataDocument window. */
    protected static class Frame extends ApplicationDocument.DocFrame {
      /**
       * Null until initialise runs; FrameViewGroup.getViewComponents returns this value for the
       * window.
       */
      protected ViewManager.WindowComponents viewManagerComponents;
      private final ExtractedPdsDataDocument document;
      
      public Frame(ExtractedPdsDataDocument document, String title) {
        super(title);
        this.document = document;
      }
      
      protected void initialise() {
        JFrame w = this;
        JTabbedPane tabbedPane = new JTabbedPane();
        w.getContentPane().add(tabbedPane);
        JMenuBar menuBar = w.getJMenuBar();
        JMenu viewMenu = null;
        // The search starts at menu index 2, skipping the first two menus; if no menu is titled
        // "View", null is passed to the view manager.
        for (int i = 2; i < menuBar.getMenuCount(); i++) {
          viewMenu = menuBar.getMenu(i);
          if (viewMenu != null && "View".equals(viewMenu.getText())) {
            break;
          }
          // Reset so that a non-matching last menu is not kept after the loop ends.
          viewMenu = null;
        }
        viewManagerComponents = document.viewManager.newWindow(w, viewMenu, tabbedPane);
        w.pack();
      }
        
    }
    
    
    /**
     * Plot views cannot be closed. Each view shares plotPanelModel, but its pane is a new
     * PlotPanel that is not handed that model.
     */
    protected class PlotViewGroup extends FrameViewGroup {
      public PlotViewGroup() {
        super("Plot", true);
      }
      
      public boolean canCloseView() {
        return false;
      }
      
      protected ViewManager.View newView() {
        return new ViewManager.View(this, plotPanelModel);
      }
      
      protected JComponent createViewPane(ViewManager.View v) {
        return new PlotPanel();
      }
    }
    
    
    /**
     * Selection views cannot be closed; each pane is built from the view's own FieldSelectionModel
     * and the document's single ExtractedPdsDataModel, so every selection view feeds the same
     * extracted data.
     */
    protected class SelectionViewGroup extends FrameViewGroup {
      public SelectionViewGroup() {
        super("Plot Data", true);
      }
      
      public boolean canCloseView() {
        return false;
      }
      
      protected ViewManager.View newView() {
        return new ViewManager.View(this, selectedDataModel);
      }
      
      protected JComponent createViewPane(ViewManager.View v) {
        return new SelectedDataPanel((FieldSelectionModel) v.getModel(), extractedPdsDataModel);
      }
    }
    
    
    /**
     * Base group: by default a view has no model and shows an empty label; the subclasses above
     * replace both.
     */
    protected class FrameViewGroup extends ViewManager.ViewGroup {
      public FrameViewGroup(String viewName, boolean multipleViews) {
        super(viewName, multipleViews);
      }
      
      protected ViewManager.View newView() {
        return new ViewManager.View(this, null);
      }
      
      protected JComponent createViewPane(ViewManager.View v) {
        return new JLabel("");
      }
      
      /**
       * Assumes the window is this document's Frame; the result is null if initialise has not run
       * on it.
       */
      protected ViewManager.WindowComponents getViewComponents(JFrame w) {
        Frame f = (Frame) w;
        return f.viewManagerComponents;
      }
    }
    
}
