/*
 * Abstract desktop application shell that opens data product files as documents and offers
 * plotting over them. Files come from the Open action's file chooser or from the MRJ open-document
 * handler, and both paths go through openFile, which queues an OpenDocumentAgent on the worker
 * queue. The agent rejects files that are already open, builds a PdsDocument (asking the user how
 * to resolve an unknown format version) and hands the result back to addDocument. addDocument and
 * removeDocument keep pdsDocumentListModel in step with the open PdsDocuments. A listener on that
 * model enables the plot actions only while it is non-empty, and those actions reuse one
 * PlotDocument or create it.
 */
package pds.gui.swing;

import com.apple.mrj.MRJAboutHandler;
import com.apple.mrj.MRJApplicationUtils;
import com.apple.mrj.MRJOpenDocumentHandler;

import java.awt.Component;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import pds.gui.swing.plot.PlotDocument;
import pds.io.PdsDataFormat;
import pds.io.parser.graphplot.PdsGraphPlotterParser;
import pds.lang.UnknownFileFormatException;
import pds.util.DocumentOpeningPolicy;
import pds.util.UserChoice;

import sama.dataset.protocols.samameta.MetaDataConnection;
import sama.gui.swing.Application;
import sama.gui.swing.ApplicationDocument;
import sama.gui.swing.ComboBoxListModelAdapter;
import sama.gui.swing.HelpManager;
import sama.gui.swing.HtmlDocument;
import sama.gui.swing.LazySwingWorker;
import sama.gui.swing.SwingWorker;
import sama.gui.swing.SwingWorkerQueue;
import sama.gui.swing.plot.GraphCreator;
import sama.gui.swing.plot.GraphManager;
import sama.gui.swing.plot.GraphModel;
import sama.gui.swing.prefs.FilesPreferenceGroup;
import sama.gui.swing.prefs.HelpPreferenceGroup;

public abstract class PdsDataBrowser extends Application {

    /**
     * Product format definitions given to the constructor; the constructor throws when it is null,
     * so getDataFormats and the format action can rely on it.
     */
    final PdsDataFormat pdsFormat;

    private Action openAction;

    private Action formatAction;

    private Action newDataViewerAction;

    private boolean enableOpenTestProductMenu = false;

    /**
     * Holds only the open PdsDocument instances, kept by addDocument and removeDocument; its size
     * decides whether the plot actions are enabled.
     */
    private DefaultListModel pdsDocumentListModel = new DefaultListModel();

    private ActionListener quitActionListener;

    private Action plotAction;

    /**
     * One action per GraphCreator chart description, in the same order as getChartDescriptions;
     * each one runs plotActionsActivated.
     */
    private Action[] plotsAction; //Automatic plot

    private SwingWorkerQueue workerQueue = new SwingWorkerQueue();

    /**
     * Plot menu most recently built by addApplicationMenus; it is null until the first menu bar is
     * built, and each OpenDocumentAgent receives it as it stands when the file is opened.
     */
    JMenu plotmenu;

    /**
     * Builds all actions, ties plot enabling to the document list model, registers the MRJ
     * handlers and sets up the graph plotter parser and manager.
     */
    public PdsDataBrowser(String title, PdsDataFormat thePdsFormat, Image appIcon) {
        super(title, appIcon);
        this.pdsFormat = thePdsFormat;

        if (pdsFormat == null) throw new RuntimeException("Error loading PDS data formats");
        quitActionListener = new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                quit();
            }
        };
        openAction = new AbstractAction("Open") {
            public void actionPerformed(ActionEvent evt) {
                // The chooser's owner window is found from the component that fired the event, so
                // the cast expects the source to be a Component such as a menu item.
                openFileDialog(SwingUtilities.windowForComponent((Component) evt.getSource()));
            }
        };

        // The number of chart descriptions fixes how many chart actions exist, and each action is
        // named after its description.
        plotsAction = new Action[GraphCreator.getChartDescriptions().length];
        for (int i = 0; i < plotsAction.length; i++) {
            plotsAction[i] = new AbstractAction(GraphCreator.getChartDescriptions()[i]) {
                public void actionPerformed(ActionEvent evt) {
                    plotActionsActivated(evt);
                }
            };
        }
        // All chart actions start disabled because no product document is open yet; the list
        // listener below turns them on.
        for (int i = 0; i < plotsAction.length; i++) {
            plotsAction[i].setEnabled(false);

        }

        plotAction = new AbstractAction("Open Plot Window") {
            public void actionPerformed(ActionEvent evt) {
                Properties p = System.getProperties();
                openPlotDocument();
            }
        };
        plotAction.setEnabled(false);
        // All three callbacks recompute enabling from the current list size rather than from the
        // event, so the first added document enables everything and removing the last one disables
        // it again: a size going from 1 to 0 turns off plotAction and every chart action.
        pdsDocumentListModel.addListDataListener(new ListDataListener() {
            public void intervalAdded(ListDataEvent event) {
                plotAction.setEnabled(pdsDocumentListModel.getSize() > 0);
                for (int i = 0; i < plotsAction.length; i++) {
                    plotsAction[i].setEnabled(pdsDocumentListModel.getSize() > 0);
                }
            }

            public void intervalRemoved(ListDataEvent event) {
                plotAction.setEnabled(pdsDocumentListModel.getSize() > 0);
                for (int i = 0; i < plotsAction.length; i++) {
                    plotsAction[i].setEnabled(pdsDocumentListModel.getSize() > 0);
                }

            }

            public void contentsChanged(ListDataEvent event) {
                plotAction.setEnabled(pdsDocumentListModel.getSize() > 0);
                for (int i = 0; i < plotsAction.length; i++) {
                    plotsAction[i].setEnabled(pdsDocumentListModel.getSize() > 0);
                }

            }
        });
        // Builds an ExtractedPdsDataDocument in construct and registers the value construct
        // returned through addDocument in finished.
        newDataViewerAction = new AbstractAction("New Data Viewer") {
            public void actionPerformed(ActionEvent evt) {
                new SwingWorker() {
                    public Object construct() {
                        ApplicationDocument doc = new ExtractedPdsDataDocument(PdsDataBrowser.this);
                        return doc;
                    }

                    public void finished() {
                        ApplicationDocument doc = (ApplicationDocument) getValue();
                        addDocument(doc);
                    }
                };
            }
        };
        // handler for mac OSX
        MRJHandlers mrjHandler = new MRJHandlers();
        // One MRJHandlers instance serves both the open-document and the about requests, routing
        // them to openFile and showAboutBox.
        MRJApplicationUtils.registerOpenDocumentHandler(mrjHandler);
        MRJApplicationUtils.registerAboutHandler(mrjHandler);

        // Script base directory lookup order is pds.graphplotterdir, then enviview.home, then the
        // working directory user.dir; the first property that is set wins.
        String baseDir = System.getProperty("pds.graphplotterdir");
        if (baseDir == null) {
            // try enviview
            baseDir = System.getProperty("enviview.home");
            if (baseDir == null) {
                baseDir = System.getProperty("user.dir");
            }
        }
        GraphManager graphManager = new GraphManager();
        // The parser and the browser are given the same GraphManager, which plotActionsActivated
        // later passes to GraphCreator.
        PdsGraphPlotterParser parser = new PdsGraphPlotterParser(baseDir, "graphplotterscripts", null, graphManager);

        setGraphPlotterParser(parser);
        setGraphManager(graphManager);
    }

    /**
     * Rebuilds formatAction each time a help manager is set. When the manager has a help set, the
     * label gets an " (internal)" suffix so it differs from the help-set entry of the same title
     * that addHelpMenuItems adds in that case.
     */
    public void setHelpManager(HelpManager hm) {
        super.setHelpManager(hm);

        // A null manager is handled like one without a help set, so the label then stays
        // unsuffixed.
        boolean noHelp = true;
        if (hm != null) {
            noHelp = hm.isHelpSetNull();
        }
        String actionTitle = "Synerio Product Formats";
        if (!noHelp) {
            actionTitle += " (internal)";
        }
        formatAction = new AbstractAction(actionTitle) {
            public void actionPerformed(ActionEvent evt) {
                // get mainframe
                Window mf = SwingUtilities.windowForComponent((Component) evt.getSource());
                Properties p = System.getProperties();
                // java.protocol.handler.pkgs is the JDK's '|'-separated list of packages searched
                // for URL stream handlers; putting sama.dataset.protocols first lets its handlers
                // be found before the HtmlDocument showing the formats is opened.
                p.put("java.protocol.handler.pkgs", "sama.dataset.protocols|" + p.getProperty("java.protocol.handler.pkgs"));
                // Registers the product formats with the metadata connection before the document
                // that displays them is created.
                MetaDataConnection.addMetaIndex(pdsFormat);
                PdsDataBrowser.this.addDocument(new HtmlDocument(PdsDataBrowser.this, "Data Formats"));
            }
        };
    }

    public PdsDataFormat getDataFormats() {
        return pdsFormat;
    }

    public ListModel getPdsDocumentListModel() {
        return pdsDocumentListModel;
    }

    /**
     * Combo box model over the browser's product document list that shows each document's title;
     * the cast to PdsDocument holds because addDocument puts only PdsDocument instances in that
     * list.
     */
    public static class PdsDocumentComboBoxModel extends ComboBoxListModelAdapter {
        private final PdsDataBrowser browser;

        public PdsDocumentComboBoxModel(PdsDataBrowser browser) {
            super(browser.getPdsDocumentListModel());
            this.browser = browser;
        }

        public Object getElementAt(int index) {
            return ((PdsDocument) lm.getElementAt(index)).getTitle();
        }

    }

    /**
     * Returns the first PlotDocument among the open documents after raising its window, or else
     * creates and registers a new one, so this method never opens a second plot window while one
     * is open.
     */
    public PlotDocument openPlotDocument() {
        PlotDocument plotDoc = null;
        // test if the plot window exists
        Enumeration docs = getDocuments();
        int i = 0;
        while (docs.hasMoreElements() && plotDoc == null) {
            Object obj = docs.nextElement();
            if (obj instanceof PlotDocument) {
                plotDoc = (PlotDocument) obj;
            }
            i++;
        }
        if (plotDoc == null) {
            plotDoc = new PlotDocument(this, "Plot Window");
            addDocument(plotDoc);
        } else {
            plotDoc.makeWindowTop();
        }

        return plotDoc;
    }

    /**
     * Only an approved selection is opened; cancelling or an error in the dialog leaves everything
     * unchanged.
     */
    public void openFileDialog(Window w) {
        JFileChooser fd = getDocumentFileChooser();

        int option = fd.showOpenDialog(w);
        if (option == JFileChooser.APPROVE_OPTION) {
            openFile(fd.getSelectedFile());
        }
    }

    /**
     * Checks on the calling thread that the path exists and is a regular file, showing an error
     * dialog otherwise, then queues the actual loading together with the latest Plot menu, which
     * may be null.
     */
    public void openFile(File file) {
        if (!file.exists() || !file.isFile()) {
            JOptionPane.showMessageDialog(
                    null,
                    "Unable to locate the Synerio file : " + file.getName() + "\n" + "in the directory :" + file.getParent(),
                    "Missing file",
                    JOptionPane.ERROR_MESSAGE
            );
            return;
        }
        workerQueue.invokeLater(new OpenDocumentAgent(this, file, plotmenu));

    }


    /**
     * Loads one file as a PdsDocument in three steps: initialise screens out duplicates by
     * clearing file, construct builds the document, and finished registers a non-null result with
     * the browser.
     */
    public static class OpenDocumentAgent extends LazySwingWorker {

        PdsDataBrowser app;

        File file;

        JMenu teplot;

        public OpenDocumentAgent(PdsDataBrowser app, File file, JMenu plotmenu) {
            this.app = app;
            this.file = file;
            this.teplot = plotmenu;
        }

        /**
         * Compares the file with every open PdsDocument. An equal File means it is already open,
         * so its window is brought forward; a title equal to the file name means a different file
         * with the same name. In both cases file becomes null, which makes construct return null
         * so that finished adds nothing.
         */
        public void initialise() {
            // check if file is already open
            for (Enumeration e = app.getDocuments(); e.hasMoreElements();) {
                ApplicationDocument doc = (ApplicationDocument) e.nextElement();
                if (doc instanceof PdsDocument) {
                    PdsDocument pdsDoc = (PdsDocument) doc;

                    if (pdsDoc.getDocumentFile().equals(file)) {
                        // same directory and same file : already open
                        Toolkit.getDefaultToolkit().beep();
                        pdsDoc.getTopWindow().toFront();
                        JOptionPane.showMessageDialog(
                                null,
                                "The chosen file is already open.",
                                "Alreaady open file",
                                JOptionPane.ERROR_MESSAGE
                        );
                        file = null;
                        return;
                    } else if (pdsDoc.getTitle().equals(file.getName())) {
                        // same file name and not the same directory :
                        // dialog window error
                        JOptionPane.showMessageDialog(
                                null,
                                "A file with the same name is already open.",
                                "Duplicate file name",
                                JOptionPane.ERROR_MESSAGE
                        );
                        file = null;
                        return;
                    }

                }
            }

        }

        /**
         * When the format is unknown, the user picks in RefDocDialog whether to override the
         * reference document with an issue version, to select the latest compatible version, or to
         * do nothing.
         */
        public Object construct() {
            PdsDocument doc = null;
            if (file == null) return null;
            try {
                doc = new PdsDocument(app, file);

            } catch (UnknownFileFormatException ex) {

                RefDocDialog rdoDialog = new RefDocDialog(ex.getUnknownFormatName());
                rdoDialog.displayModal(app.getBlankDocument().newWindow());
                UserChoice choice = rdoDialog.getUserChoice();

                // Override retries with the entered version until a document is built or the user
                // picks another option in a new dialog. That different choice then falls through
                // to the checks below, so choosing the latest version after a failed override is
                // still handled.
                if (choice.equals(RefDocDialog.OVERRIDE_REFDOC)) {
                    DocumentOpeningPolicy policy = DocumentOpeningPolicy.OVERRIDE_VALUE;
                    policy.setUserValue(rdoDialog.getOverriddenIssueVersion());
                    boolean fileNotRecognized = true;
                    while (choice.equals(RefDocDialog.OVERRIDE_REFDOC) && fileNotRecognized) {
                        try {
                            doc = new PdsDocument(app, file, policy);
                            fileNotRecognized = false;
                        } catch (UnknownFileFormatException e) {
                            rdoDialog = new RefDocDialog(e.getUnknownFormatName());
                            rdoDialog.displayModal(app.getBlankDocument().newWindow());
                            choice = rdoDialog.getUserChoice();
                            policy.setUserValue(rdoDialog.getOverriddenIssueVersion());

                        }
                    }
                }
                // Reached straight from the first dialog or after leaving the override loop; if no
                // compatible format exists the error is reported and doc stays null.
                if (choice.equals(RefDocDialog.SELECT_LATEST_VERSION)) {
                    try {
                        doc = new PdsDocument(app, file, DocumentOpeningPolicy.SELECT_COMPATIBLE);
                    } catch (UnknownFileFormatException e) {
                        e.printStackTrace();
                        JOptionPane.showMessageDialog(
                                null,
                                "No compatible format was found for the file : " + file.getName(),
                                "Unknown file format",
                                JOptionPane.ERROR_MESSAGE
                        );
                    }
                }
                // Cancelling yields null, so nothing is added.
                if (choice.equals(RefDocDialog.DO_NOTHING)) {
                    doc = null;
                }
            }
            return doc;
        }

        /**
         * Runs with the value construct returned; null, after a duplicate, a cancelled dialog or a
         * failed fallback, means no document is added.
         */
        public void finished() {
            ApplicationDocument doc = (ApplicationDocument) getValue();
            if (doc != null) {
                app.addDocument(doc);
            }
        }
    }


    /**
     * Routes the MRJ open-document and about callbacks to this browser's openFile and
     * showAboutBox.
     */
    protected class MRJHandlers implements MRJOpenDocumentHandler, MRJAboutHandler {
        public void handleOpenFile(File file) {
            openFile(file);
        }

        public void handleAbout() {
            showAboutBox();
        }
    }

    protected void quit() {
        super.quit();
    }

    protected void showAboutBox() {
        super.showAboutBox();
    }

    protected void setAllowTestProducts(boolean allow) {
        enableOpenTestProductMenu = allow;
    }

    /**
     * Only PdsDocument instances enter the list model, which keeps the combo box cast valid;
     * adding one fires intervalAdded and can enable the plot actions.
     */
    protected void addDocument(ApplicationDocument d) {
        super.addDocument(d);
        if (d instanceof PdsDocument) {
            pdsDocumentListModel.addElement(d);
        }
    }

    /**
     * Removing from the list model first updates plot enabling before the superclass drops the
     * document; removeElement leaves the list unchanged for documents that are not in it.
     */
    protected void removeDocument(ApplicationDocument d) {
        pdsDocumentListModel.removeElement(d);
        super.removeDocument(d);
    }

    protected void addFileMenuItems(JMenu m) {
        m.add(openAction);
    }

    protected void addEditMenuItems(JMenu m) {
    }

    /**
     * Help manager entries come first, then a block of disabled handbook items, then the format
     * action and, only when a help set is loaded, the help-set formats entry.
     */
    protected void addHelpMenuItems(JMenu m) {
        if (getHelpManager() != null) {
            getHelpManager().addHelpMenuItems(m);
        }
        m.addSeparator();

        // add disabled product handbook pointers
        JMenuItem mi;
        mi = new JMenuItem("AATSR Product Handbook");
        mi.setEnabled(false);
        m.add(mi);

        mi = new JMenuItem("ASAR Product Handbook");
        mi.setEnabled(false);
        m.add(mi);

        mi = new JMenuItem("DORIS Product Handbook");
        mi.setEnabled(false);
        m.add(mi);

        mi = new JMenuItem("GOMOS Product Handbook");
        mi.setEnabled(false);
        m.add(mi);

        mi = new JMenuItem("MERIS Product Handbook");
        mi.setEnabled(false);
        m.add(mi);

        mi = new JMenuItem("MIPAS Product Handbook");
        mi.setEnabled(false);
        m.add(mi);

        mi = new JMenuItem("RA2/MWR Product Handbook");
        mi.setEnabled(false);
        m.add(mi);

        mi = new JMenuItem("SCIAMACHY Product Handbook");
        mi.setEnabled(false);
        m.add(mi);


        m.addSeparator();

        // formatAction stays null unless setHelpManager ran before this menu was built.
        if (formatAction != null) {
            m.add(formatAction);
        }
        if ((getHelpManager() != null) && !getHelpManager().isHelpSetNull())
            getHelpManager().addHelpMenuItem(m, "Synerio Product Formats", "dataformats$EVFMT_index");

    }

    /**
     * Builds a fresh Plot menu for each document's menu bar and stores it in plotmenu, so the
     * field refers to the latest one built. The Open Plot Window item is left out when the
     * document is itself a plot window, and the document adds its own items after the shared ones.
     */
    protected void addApplicationMenus(JMenuBar menuBar, ApplicationDocument d) {

        JMenu m = new JMenu("View");
        menuBar.add(m);

        plotmenu = new JMenu("Plot");
        plotmenu.setToolTipText("Extract & Plotting data from multiple data sets");
        if (!(d instanceof PlotDocument)) {
            plotmenu.add(plotAction);
        }
        plotmenu.add(newDataViewerAction);
        for (int i = 0; i < plotsAction.length; i++) {
            plotmenu.add(plotsAction[i]);
        }

        if (d instanceof PdsDocument) {
            ((PdsDocument) d).addPlotMenuItems(plotmenu);
        } else if (d instanceof PlotDocument) {
            ((PlotDocument) d).addPlotMenuItems(plotmenu);
        }

        menuBar.add(plotmenu);
    }


    protected Component createAboutBoxContents() {
        JLabel aboutLabel = new JLabel("PdsDataBrowser");
        return aboutLabel;
    }

    /**
     * Registers the files and help groups before the superclass's own preference setup runs.
     */
    protected void createPreferences() {
        addPreferenceGroup(new FilesPreferenceGroup(this));
        addPreferenceGroup(new HelpPreferenceGroup(this));
        super.createPreferences();
    }


    /**
     * Chart kind and title both come from the action command, which for a menu item built from a
     * plotsAction entry is its label, a GraphCreator chart description; the graph goes into the
     * one plot window, which is created if needed.
     */
    final void plotActionsActivated(ActionEvent e) {
        GraphModel model = GraphCreator.createGraph(
                e.getActionCommand(), e.getActionCommand(),
                this.getGraphManager());

        //open the plot document and place the graph model in it
        PlotDocument plotDoc = openPlotDocument();
        plotDoc.addGraph(model);
    }
}
