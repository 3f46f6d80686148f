/*
 * Holds the graph window of the data browser, whose tabbed pane is the application's shared
 * GraphManager, so graphs added anywhere appear here as tabs. The constructor registers a variable
 * panel, builds and shows the single frame, hooks listeners, and only then runs initialise so the
 * View menu can be found. Tab changes and parser "added" events re-run enableSave and
 * enableDelete. Saving is allowed only when every data slice of the selected graph comes from one
 * product, and deleting only for user graphs. Printing draws the selected graph's printable view
 * on one page from a background thread.
 */
package pds.gui.swing.plot;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import lt.selmera.chart.DirectChartRenderer;
import lt.selmera.chart.View;

import pds.gui.swing.PdsDataBrowser;
import pds.gui.swing.plot.variable.PdsVariablePanel;

import sama.gui.Awt;
import sama.gui.swing.Application;
import sama.gui.swing.ApplicationDocument;
import sama.gui.swing.plot.GraphData;
import sama.gui.swing.plot.GraphManager;
import sama.gui.swing.plot.GraphModel;
import sama.gui.swing.plot.SaveGraphDialog;
import sama.gui.swing.plot.data.GraphData1D;
import sama.gui.swing.plot.data.GraphData2D;
import sama.gui.swing.plot.data.GraphData3D;
import sama.gui.swing.plot.data.GraphDataMatrix;

/**
 * This is the container for graphs.  When a graph is selected, it
 * is created in a new window.
 */

public class PlotDocument extends ApplicationDocument {

    private static final boolean DEBUG = false;

    /**
     * Set by casting the application in the constructor, which throws ClassCastException if the
     * application is not a PdsDataBrowser.
     */
    PdsDataBrowser pdsDataBrowserParent;

    /**
     * The one window of this document; every graph action reads the selected tab through its
     * tabbedPane.
     */
    private final PlotDocFrame frame;
    JPanel treePanel;
    PlotMenuManager plotMenuManager;

    /**
     * These stay null until addPlotMenuItems runs, while enableSave and enableDelete call
     * setEnabled on them.
     */
    JMenuItem save, delete;
    private JMenuItem print;

    /**
     * Scratch state shared by enableSave and checkProduct: it is reset to null at the start of
     * each enableSave pass and then fixed to the first non-null product name seen.
     */
    private String product;



    public PlotDocument(Application app, String title) {
        super(app, "Plot Window");

        pdsDataBrowserParent = (PdsDataBrowser)app;
        //--- add variable tree panels to GraphManager
        getApplication().getGraphManager().addVariablePanel(
                        new PdsVariablePanel( pdsDataBrowserParent.getPdsDocumentListModel(),
                                            getApplication().getGraphManager()
                        )
        );

        // The frame must be assigned before the listeners below are added, because they read
        // frame.tabbedPane when they fire.
        frame = (PlotDocFrame)newWindow();
        frame.show();

        //--- add listener on tabbedPane for enabling save menu item
        frame.tabbedPane.addChangeListener( new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                enableSave();
                enableDelete();
            }
        });

        //--- add listener on GraphPlotterParser for enabling save menu item
        //--- when a graph is added
        getApplication().getGraphPlotterParser().addChangeListener( new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                // The parser signals with a String as event source; only "added" refreshes the
                // menu items here, and other sources are ignored.
                if ( ((String)evt.getSource()).equals("added") ) {
                    enableSave();
                    enableDelete();
                }
            }
        });

        // Runs last, once the frame's menu bar exists, so the View menu can be handed to the
        // GraphManager.
        frame.initialise();

    }



    /**
     * This is where we can create our plotter window.
     */
    protected DocFrame createNewWindow(String title) {
        return new PlotDocFrame(this, title, getApplication().getGraphManager());
    }



    /**
     * Called when a new window is created.
     */
    public void setDocFrameBounds(DocFrame frame) {
        // Places a new window at 100,100 with size 550 by 400; addGraph later calls pack, which
        // resizes it to fit its content.
        frame.setBounds(100, 100, 550, 400);
    }



    /**
     * Called when all windows are closed.
     */
    public void destroy() {
        // Empties the shared GraphManager before the windows close, so old graphs do not reappear
        // in a later plot window.
        getApplication().getGraphManager().removeAll();
        closeAllWindows();
    }



    /**
     * Add file menu items.
     */
    protected void addFileMenuItems(ApplicationDocument.DocFrame frame, JMenu fileMenu) {
        // The print item is added only when java.version does not start with "1.1"; on such
        // runtimes the print field stays null.
        if ( !System.getProperty("java.version").startsWith("1.1") ) {
            print = new JMenuItem(new AbstractAction("Print.. ") {
                public void actionPerformed(ActionEvent evt) {
                    printGraph();
                }
            });
            fileMenu.add(print);
        }

    }



    /**
     * Add Plot menu items.
     */
    public void addPlotMenuItems(JMenu plotMenu) {
        save = new JMenuItem(new AbstractAction("Add to Plots") {
            public void actionPerformed(ActionEvent evt) {
                saveGraph();
            }
        });
        // Positions 0, 1 and 2 put save, delete and a separator at the top of the plot menu, ahead
        // of any items already there; PlotMenuManager then appends the graph entries below.
        plotMenu.add(save, 0);

        delete = new JMenuItem(new AbstractAction("Remove from Plots") {
            public void actionPerformed(ActionEvent evt) {
                deleteGraph();
            }
        });
        plotMenu.add(delete, 1);

        plotMenu.add(new JSeparator(), 2);

        plotMenuManager = new PlotMenuManager(this, plotMenu);
        plotMenuManager.createMenuItems();
    }



    /**
     * Adds a graph to the tabbed pane.
     */
    public void addGraph(GraphModel graphModel) {
        // Re-checks the save item whenever the model changes, since new data slices can change the
        // single-product result.
        graphModel.addChangeListener( new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                   enableSave();
            }
        });
        frame.tabbedPane.addGraph(graphModel);
        frame.tabbedPane.validate();
        // Resizes the frame to the preferred size of its content now that a tab has been added.
        frame.pack();
    }



    /**
     * Brings the document window to the front.
     */
    public void makeWindowTop() {
        frame.toFront();
    }




    /**
     * Print graph.
     */
    public void printGraph()  {
        final PrinterJob job = PrinterJob.getPrinterJob();

        job.setJobName("Chart Print");

        // printDialog returns false when the user cancels, and then nothing is printed.
        if (job.printDialog()) {
            // Printing runs on its own thread so the event thread is not blocked; a failure is
            // only printed to standard error.
            Thread printThread = new Thread(new Runnable() {
                public void run() {
                    GraphModel g = frame.tabbedPane.getSelectedModel();
                    job.setPrintable(new ChartPrintable(g.getPrintableView()));
                    try {
                        job.print();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            printThread.start();
        }
    }


    /**
     * Invoke the dialog that save the graph.
     */
    final void saveGraph() {
        GraphModel model = frame.tabbedPane.getSelectedModel();
        SaveGraphDialog dia = new SaveGraphDialog( model,
                                            getApplication().getGraphPlotterParser());
        Awt.centerWindow(dia, frame, null);
        dia.show();
    }




    /**
     * Delete the selected graph
     */
    final void deleteGraph() {
        int returnVal = JOptionPane.showConfirmDialog(
                        frame,
                        "Are you sure you want to delete the graph?",
                        "Delete Graph",
                        JOptionPane.YES_NO_OPTION
        );
        // Only YES removes the graph; NO or closing the dialog leaves everything as it was.
        if (returnVal == JOptionPane.YES_OPTION) {

            GraphModel model = frame.tabbedPane.getSelectedModel();
            try {
                // The graph is removed from the parser first; if that throws, the tab stays open
                // and the error text is shown.
                getApplication().getGraphPlotterParser().removeGraph(model.getGraphObject());
                frame.tabbedPane.removeSelectedGraph();
            }
            catch (Exception e) {
                JOptionPane.showMessageDialog( null,
                                "Could not delete graph.\n" +e.getMessage(),
                                "Error",
                                 JOptionPane.ERROR_MESSAGE
                );
            }
        }
    }



    private void enableSave() {
        int index = frame.tabbedPane.getSelectedIndex();
        // getSelectedIndex returns -1 when no tab exists, so there is no model to check.
        if ( index == -1 ) {
            save.setEnabled(false);
            return;
        }

        GraphModel model = frame.tabbedPane.getSelectedModel();

        //--- check if slices for graphable variables occur
        //--- within the same product as the graph.
        product = null;
        GraphData gdata;
        // Starts true, and the loop stops at the first mismatch; data of any type other than the
        // four below leaves it unchanged. Example: a 2D graph with its X slice from product "A"
        // and its Y slice from "B" gives true for "A" (product becomes "A"), then false for "B",
        // so save is disabled.
        boolean enabled = true;
        DefaultComboBoxModel graphDatas =  model.getGraphDataComboBoxModel();
        for (int i=0; enabled && i<graphDatas.getSize(); i++) {
            gdata = (GraphData)graphDatas.getElementAt(i);

            //--- takes care of 1D grapph data
            if (gdata instanceof GraphData1D) {
                enabled = checkProduct(((GraphData1D)gdata).getDataSlice().getVariable().getProductName());

            }

            //--- takes care of 2D grapph data
            else if (gdata instanceof GraphData2D) {
                enabled = checkProduct(((GraphData2D)gdata).getXSlice().getVariable().getProductName());
                // &= makes a mismatch on any axis disable saving, even when an earlier axis
                // matched.
                enabled &= checkProduct(((GraphData2D)gdata).getYSlice().getVariable().getProductName());

            }

            //--- takes care of 3D grapph data
            else if (gdata instanceof GraphData3D) {
                enabled = checkProduct(((GraphData3D)gdata).getXSlice().getVariable().getProductName());
                enabled &= checkProduct(((GraphData3D)gdata).getYSlice().getVariable().getProductName());
                enabled &= checkProduct(((GraphData3D)gdata).getZSlice().getVariable().getProductName());

            }

            //--- takes care of grapphData matrix
            else if (gdata instanceof GraphDataMatrix) {
                enabled = checkProduct(((GraphDataMatrix)gdata).getDataSlice().getVariable().getProductName());

            }
        }

        save.setEnabled(enabled);
    }



    /**
     * Null names are always accepted and never set the product. The first non-null name becomes
     * the product, and a later different name returns false without replacing it.
     */
    private boolean checkProduct(String newProduct) {

        if ( product == null && newProduct != null ) {
            product = newProduct;
        }
        else if (product != null  &&  newProduct != null   &&  !product.equals(newProduct) ) {
            return false;
        }

        return true;
    }



    private void enableDelete() {
        int index = frame.tabbedPane.getSelectedIndex();
        if ( index == -1 ) {
            delete.setEnabled(false);
            return;
        }
        GraphModel model = frame.tabbedPane.getSelectedModel();
        // A tab whose model has no graph object is not known to the parser, so it cannot be
        // removed through it.
        if (model.getGraphObject() == null) {
            delete.setEnabled(false);
            return;
        }
        // Only graphs flagged as user graphs can be deleted.
        delete.setEnabled( model.getGraphObject().getUserGraph() );
    }










    /**
     * This class holds the components for the PlotDocument.
     */
    protected static class PlotDocFrame extends ApplicationDocument.DocFrame {

        /**
         * This is the GraphManager passed in rather than a new pane, so the frame shows the
         * component the application shares.
         */
        protected final GraphManager tabbedPane;
        private final PlotDocument plotDocument;


        /**
         * Creates new form PlotWindow
         */
        public PlotDocFrame(PlotDocument plotDocument, String title, GraphManager graphManager) {

            super(title);
            this.plotDocument = plotDocument;

            tabbedPane = graphManager;  // use GraphManager's tabbedPane

            BorderLayout borderLayout = new BorderLayout();
            getContentPane().setLayout(borderLayout);
            getContentPane().add(tabbedPane, BorderLayout.CENTER);
            tabbedPane.setTabPlacement(JTabbedPane.BOTTOM);

            GraphToolPanel toolPanel;
            toolPanel = new GraphToolPanel();
            // GraphToolPanel adds no components, so the north area holds an empty panel.
            getContentPane().add(toolPanel, BorderLayout.NORTH);
        }



        protected void initialise() {
            //--- Find the view menu to add to.
            JMenuBar menuBar = getJMenuBar();
            JMenu viewMenu = null;
            // The search starts at menu index 2, skipping the first two menus. viewMenu is reset
            // to null after each non-match, so it stays null when no menu is titled "View", and
            // setViewMenu then receives null.
            for (int i=2; i<menuBar.getMenuCount(); i++) {
                viewMenu = menuBar.getMenu(i);
                if ( (viewMenu != null) && "View".equals(viewMenu.getText()) ) break;
                viewMenu = null;
            }

            tabbedPane.setViewMenu(viewMenu);

        }


    }







    /**
     * This is a member class for printing charts.
     */
    class ChartPrintable implements Printable {

        private DirectChartRenderer renderer;

        public ChartPrintable(View view) {
            renderer = new DirectChartRenderer(view);
        }

        public int print(Graphics g, PageFormat pageFormat, int pageIndex)
                        throws PrinterException {
            // The chart fits on one page: index 0 prints, and any higher index returns
            // NO_SUCH_PAGE, which ends the job.
            if (pageIndex >= 1) return Printable.NO_SUCH_PAGE;
            // Bounds are the page's imageable area cut to ints; for example, 72.5, 72.5, 467.8,
            // 647.9 becomes 72, 72, 467, 647.
            renderer.setBounds(new Rectangle( (int) pageFormat.getImageableX(),
                                                (int) pageFormat.getImageableY(),
                                                (int) pageFormat.getImageableWidth(),
                                                (int) pageFormat.getImageableHeight()));
            renderer.renderInto(g);
            return Printable.PAGE_EXISTS;
        }
    }







    /**
     * This is a panel to hold the GUI elements for different tools.
     */
    private static class GraphToolPanel extends JPanel {

        /**
         * Adds no children and keeps the JPanel's default layout.
         */
        GraphToolPanel() {

        }
    }



}
