package pds.gui.swing.plot;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.FileNotFoundException;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import pds.gui.swing.PdsDataBrowser;
import pds.gui.swing.PdsDocument;
import pds.io.parser.graphplot.PdsGraphPlotterParser;

import sama.gui.ProgressDialog;
import sama.gui.swing.ApplicationDocument;
import sama.gui.swing.LazySwingWorker;
import sama.gui.swing.plot.GraphModel;
import sama.io.parser.ParserException;
import sama.io.parser.graphplot.GraphObject;
import sama.util.Debug;
import sama.util.ProgressWatcher;

/**
 * This class manages creating plots menu items from parsed graphs for
 * a PdsDocument or PlotDocument.
 */

public class PlotMenuManager {

    private JMenu  plotMenu;
    private ApplicationDocument doc;
    /**
     * Set once the first separator is added to plotMenu, so this manager adds at most one
     * separator.
     */
    boolean  separator = false;
    /**
     * Product submenus created by createProductMenu. Lookups match them by their text, which is a
     * document file name.
     */
    Vector productMenus = new Vector();



    public PlotMenuManager(ApplicationDocument doc, JMenu plotMenu) {
        this.doc = doc;
        this.plotMenu = plotMenu;

        //--- add listener on GraphPlotterParser for adding or removing menu items
        //--- when a graph is added or removed
        doc.getApplication().getGraphPlotterParser().addChangeListener( new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {

                // Both kinds of change arrive as the String event source. Any string other than
                // "added" or "removed" is ignored.
                if ( ((String)evt.getSource()).equals("added") )  {
                //--- add grapg/plot to menu
                    PlotMenuManager.this.addSavedMenuItems();

                }
                else if ( ((String)evt.getSource()).equals("removed") )  {
                //--- remove grapg/plot from menu
                    PlotMenuManager.this.removeMenuItems();

                }

            }
        });

        //--- add/remove products from menu when PlotDocument product
        //--- list changes
        if (doc instanceof PlotDocument) {
            PdsDataBrowser app = (PdsDataBrowser)doc.getApplication();
            DefaultListModel products = (DefaultListModel)app.getPdsDocumentListModel();

            products.addListDataListener( new ListDataListener() {
                public void intervalAdded(ListDataEvent event) {
            //--- add product to plot menu
                    addNewProduct();
                }

                public void intervalRemoved(ListDataEvent event) {
            //--- remove product from plot menu
                    removeProduct();
                }

                // Replaced list entries are ignored, so menus change only when entries are added
                // or removed.
                public void contentsChanged(ListDataEvent event) {

                }
            });

        }

    }





    /**
     * Creates the plot menu items for the document.
     */
     public void createMenuItems() {

    //--- create a single menu for PdsDocument or multiple menus for PlotDocument
        if (doc instanceof PlotDocument) {

            PdsDataBrowser app = (PdsDataBrowser)doc.getApplication();
            DefaultListModel products = (DefaultListModel)app.getPdsDocumentListModel();
            PdsDocument pdsDoc;
            JMenu productMenu;

            //add separator only if we have a product
            Enumeration elements = products.elements();
            while ( elements.hasMoreElements() ) {
                pdsDoc = (PdsDocument)elements.nextElement();

                //--- create a menu for each PdsDocument if we have a PlotDocument
                productMenu = createProductMenu( pdsDoc.getDocumentFile().getName() );

                //--- add plot menu items for product
                addPlotMenuItemsForProduct(pdsDoc, productMenu);
            }

        }

        else if (doc instanceof PdsDocument) {
            //--- add plot menu items for PdsDocument directly to plotMenu
            addPlotMenuItemsForProduct( (PdsDocument)doc, plotMenu);
        }

     }




    /**
     * Adds menu items to menu for a particular product doc
     */
     private void addPlotMenuItemsForProduct(PdsDocument pdsDoc, JMenu menu) {
         // Graphs are looked up by the MPH product type, not by file name, so documents of one
         // type get the same graph list.
         final String productName = pdsDoc.getPdsProductFile().getMph().getProductType();
         GraphObject[] graphs = pdsDoc.getApplication().getGraphPlotterParser().getAvailableGraphs(productName);

         // Only null counts as "no graphs". An empty array still adds the separator, adds no items
         // and leaves the menu enabled.
         if (graphs != null) {

             if (!separator) {
                 plotMenu.addSeparator();
                 separator = true;
             }

         //--- add menu item for each available graph
             for (int i=0; i<graphs.length; i++) {
                 addNewPlotMenuItem(graphs[i], menu, new JMenuItem( new ParsedGraphAction(this, graphs[i], pdsDoc) ));
             }


         }
         else {
         //--- no plots available in PdsDocument so don't enable menu on PlotDocument
             if (doc instanceof PlotDocument) {
                 // Only a product submenu is disabled. For a PdsDocument, menu is plotMenu itself
                 // and stays enabled.
                 menu.setEnabled(false);
             }
         }
     }



    /**
     * Adds menu item for graph to position in group of menuItems
     */
     private void addNewPlotMenuItem(GraphObject graph, JMenu menu, JMenuItem item) {

         // Group "-" means ungrouped. Any other group gets a submenu titled with the group name,
         // appended to the end of menu on first use. getGroup() must not return null.
         if ( graph.getGroup().equals("-") ) {
             //--- add graph menu item directly to product menu
             menu.add(item);
         }
         else {
             //--- add graph menu item to group
             boolean added = false;
             int count = menu.getMenuComponentCount();
             Component comp;

             //--- look for group menu
             for (int i=0; i<count && !added; i++) {
                 comp = menu.getMenuComponent(i);
                 if ( (comp instanceof JMenu)  &&  graph.getGroup().equals(((JMenu)comp).getText()) ) {
                     //--- found group menu so add item
                     ((JMenu)comp).add(item);
                     added = true;
                 }
             }

             if (!added) {
                 JMenu group = new JMenu(graph.getGroup());
                 group.add(item);
                 menu.add(group);
             }

         }
     }



    /**
     * Adds menu items to menu for all saved graphs
     */
     public void addSavedMenuItems() {

    //--- create a single menu for PdsDocument or multiple menus for PlotDocument
        if (doc instanceof PlotDocument) {

            PdsDataBrowser app = (PdsDataBrowser)doc.getApplication();
            DefaultListModel products = (DefaultListModel)app.getPdsDocumentListModel();
            PdsDocument pdsDoc;
            JMenu productMenu;

            Enumeration elements = products.elements();
            while ( elements.hasMoreElements() ) {
                pdsDoc = (PdsDocument)elements.nextElement();

                //--- find the menu for each PdsDocument if we have a PlotDocument
                productMenu = findProductMenu( pdsDoc.getDocumentFile().getName() );

                //--- add plot menu items for product
                addSavedMenuItemForProduct(pdsDoc, productMenu);
            }

        }

        else if (doc instanceof PdsDocument) {
            //--- add plot menu items for PdsDocument directly to plotMenu
            addSavedMenuItemForProduct( (PdsDocument)doc, plotMenu);
        }

     }



    /**
     * Adds single menu items to menu
     */
     private void addSavedMenuItemForProduct(PdsDocument pdsDoc, JMenu menu) {
         final String productName = pdsDoc.getPdsProductFile().getMph().getProductType();
         // Every product is asked on each "added" event. An item appears only where the parser
         // returns a graph for that product type.
         GraphObject graph = pdsDoc.getApplication().getGraphPlotterParser().getNewSavedGraph(productName);

         if (graph != null) {

             if (!separator) {
                 plotMenu.addSeparator();
                 separator = true;
             }

             addNewPlotMenuItem(graph, menu, new JMenuItem( new ParsedGraphAction(this, graph, pdsDoc) ));

             //--- plotMenu may have been diabled before any graphs added
             if ( !menu.isEnabled()) {
                menu.setEnabled(true);
            }

         }


     }




    /**
     * Removes all menu items from menu
     */
     public void removeMenuItems() {
        //--- create a single menu for PdsDocument or multiple menus for PlotDocument
        if (doc instanceof PlotDocument) {

            PdsDataBrowser app = (PdsDataBrowser)doc.getApplication();
            DefaultListModel products = (DefaultListModel)app.getPdsDocumentListModel();
            PdsDocument pdsDoc;
            JMenu productMenu;

            //--- get product and remove menu items if any found for it
            Enumeration elements = products.elements();
            while ( elements.hasMoreElements() ) {
                pdsDoc = (PdsDocument)elements.nextElement();

                //--- menu for each PdsDocument if we have a PlotDocument
                productMenu = findProductMenu( pdsDoc.getDocumentFile().getName() );

                //--- remove graph menu items for product
                removeMenuItemForProduct(pdsDoc, productMenu);
            }

        }

        else if (doc instanceof PdsDocument) {
            //--- remove plot menu items for PdsDocument directly from plotMenu
            removeMenuItemForProduct( (PdsDocument)doc, plotMenu);
        }

     }



    /**
     * Removes single menu item from menu
     */
     private void removeMenuItemForProduct(PdsDocument pdsDoc, JMenu menu) {

        final String productName = pdsDoc.getPdsProductFile().getMph().getProductType();
        GraphObject graph = doc.getApplication().getGraphPlotterParser().getRemovedGraph(productName);

        if (graph != null) {
            removeMenuItem(graph, menu);

            //--- disable menu on PlotDocument when no menu items left in product menu
            if ( doc instanceof PlotDocument)
                if (menu.getMenuComponentCount() == 0)
                    menu.setEnabled(false);
        }


    }




    /**
     * Removes menu item for graph from menu
     */
     private void removeMenuItem(GraphObject graph, JMenu menu) {
         int count = menu.getMenuComponentCount();
         int groupPos = -1,  i = 0;
         JMenu group = null;

         // For ungrouped graphs groupPos stays -1, so the product menu itself is never removed
         // below.
         if ( graph.getGroup().equals("-") ) {
             //--- remove graph menu item directly from product menu
             group = menu;
         }
         else {
             //--- find group
             Component comp;

             //--- look for group menu
             while (i<count && group==null) {
                 comp = menu.getMenuComponent(i);

                 if ( (comp instanceof JMenu)  &&  graph.getGroup().equals(((JMenu)comp).getText()) ) {
                     //--- found group menu
                     group = (JMenu)comp;
                     groupPos = i;
                 }
                 i++;
             }

         }

         //--- found group
         if (group != null) {
             boolean remove = false;
             i=0;
             count = group.getMenuComponentCount();

             //--- look for JMenuItem
             while (i<count && !remove) {
                 Component comp = group.getMenuComponent(i);
                 // Items are matched by the GraphObject their ParsedGraphAction holds, as a saved
                 // graph may have the name of a shipped one in the same group.
                 if ( (comp instanceof JMenuItem)  &&  ((JMenuItem)comp).getAction() instanceof ParsedGraphAction
                      &&  ((ParsedGraphAction)((JMenuItem)comp).getAction()).graph == graph ) {
                     //--- found menu item
                     group.remove(i);
                     remove = true;

                 }
                 i++;
             }

         //--- remove empty JMenu from menu
             if (groupPos !=-1 && group.getMenuComponentCount() == 0) {
                 menu.remove(groupPos);
             }
         }

     }



    /**
     * Creates a product menu.
     */
     private JMenu createProductMenu(String name) {

         JMenu menu = new JMenu(name);
         productMenus.add(menu);

         if (!separator) {
             plotMenu.addSeparator();
             separator = true;
         }

         plotMenu.add(menu);
         return menu;
     }



    /**
     * Finds a product menu.
     */
     private JMenu findProductMenu(String name) {
         JMenu menu = null;
         Enumeration elements = productMenus.elements();

         // Returns the first submenu whose text equals name, or null if there is none.
         while ( elements.hasMoreElements() && menu==null) {
             JMenu temp = (JMenu)elements.nextElement();
             if ( temp.getText().equals(name) )
                 menu = temp;
         }

         return menu;
     }



    /**
     * Add new product menu to the plot menu when it has been
     * added to the product list in the <code>PlotDocument</code>
     * and add plotMenuItems for it.
     */
     private void addNewProduct() {
         PdsDataBrowser app = (PdsDataBrowser)doc.getApplication();
         DefaultListModel products = (DefaultListModel)app.getPdsDocumentListModel();
         PdsDocument doc;

         //--- create new menu for any product that has none yet
         Enumeration elements = products.elements();

         // The whole list is rescanned instead of using the event's interval. Documents that
         // already have a submenu are skipped, so none is created twice.
         while ( elements.hasMoreElements() ) {
             doc = (PdsDocument)elements.nextElement();

             JMenu productMenu = findProductMenu( doc.getDocumentFile().getName() );

             if (productMenu == null) {
                 //--- create new menu
                 productMenu = createProductMenu( doc.getDocumentFile().getName() );

                 //--- add plot menu items to product menu
                 addPlotMenuItemsForProduct(doc, productMenu);
             }
         }
     }




    /**
     * Remove product menu from the plot menu when it has been
     * removed from the product list in the <code>PlotDocument</code>
     * and its plotMenuItems if it no longer exists in the products.
     */
     private void removeProduct() {

         // this.doc is needed here because the local variable doc shadows the field.
         PdsDataBrowser app = (PdsDataBrowser)this.doc.getApplication();
         DefaultListModel documents = (DefaultListModel)app.getPdsDocumentListModel();
         PdsDocument doc;

         Enumeration menuElements = productMenus.elements();
         JMenu menu = null;
         boolean remove = false;

         //--- look for product menu without a matching document
         while ( menuElements.hasMoreElements() && !remove) {
             menu = (JMenu)menuElements.nextElement();
             Enumeration docElements = documents.elements();
             boolean found = false;

             while ( docElements.hasMoreElements() && !found) {
                 doc = (PdsDocument)docElements.nextElement();

                 if ( menu.getText().equals( doc.getDocumentFile().getName() ) )
                     found = true;
             }

             if (!found)
                 remove = true;

         }

         //--- remove product menu and any menu items
         if (remove && menu != null) {
             // Removing the submenu also drops its graph items. The separator stays in plotMenu.
             plotMenu.remove(menu);
             productMenus.remove(menu);
         }

     }



     private static class ParsedGraphAction extends AbstractAction {

         private GraphObject graph;
         private PdsDocument doc;
         private final PlotMenuManager plotMenuManager;

         ParsedGraphAction(PlotMenuManager plotMenuManager, GraphObject graph, PdsDocument doc) {
             // The item text is the graph name.
             super(graph.getName());
             this.plotMenuManager = plotMenuManager;
             this.graph = graph;
             this.doc = doc;
         }


         public void actionPerformed(ActionEvent evt) {
         //--- call calculation agent to read script file and create graph
             new ParsedGraphAgent(plotMenuManager, graph, doc);
         }
     }



      private static class ParsedGraphAgent extends LazySwingWorker {

        private GraphObject graph;
        private PdsDocument doc;
        private final PlotMenuManager plotMenuManager;

        ParsedGraphAgent(PlotMenuManager plotMenuManager, GraphObject graph, PdsDocument doc) {
            this.plotMenuManager = plotMenuManager;
            this.graph = graph;
            this.doc = doc;

            // start is called last so graph, doc and plotMenuManager are already set when
            // construct reads them.
            super.start();
        }


        public Object construct() {

            ProgressDialog pd = null;
            try {
                PdsGraphPlotterParser parser =
                    (PdsGraphPlotterParser)doc.getApplication().getGraphPlotterParser();

                // The progress dialog is owned by the document's top window, which must be a Frame
                // for this cast.
                pd = new ProgressDialog((Frame)doc.getTopWindow());
                pd.getProgressPanel().setInfoOfText(" records.");
                GraphModel model = parser.getGraphModel( graph,
                                                         doc.getPdsProductFile(),
                                                         new ProgressWatcher.Regulator(pd) );

                pd.dispose();
                return model;
            }
            catch (Exception e) {
                Debug.printStackTrace(e);
                if (pd != null) {
                    pd.dispose();
                }
                // The message depends on the exception type: ParserException means the script
                // could not be read, FileNotFoundException (a warning) means there is no script,
                // and anything else gets a general error.
                if (e instanceof ParserException) {
                    JOptionPane.showMessageDialog( null,
                                    "An error occurred reading the script file for this graph:\n" +
                                    e.getMessage(),
                                    "Error",
                                    JOptionPane.ERROR_MESSAGE
                    );
                }
                else if (e instanceof FileNotFoundException) {
                    JOptionPane.showMessageDialog( null,
                                    "There is no script file for this graph:\n" +
                                    e.getMessage(),
                                    "Warning",
                                    JOptionPane.WARNING_MESSAGE
                    );
                }
                else {
                    JOptionPane.showMessageDialog( null,
                                    "An error occurred in creating this graph.\n" +
                                    e.getMessage(),
                                    "Error",
                                    JOptionPane.ERROR_MESSAGE
                    );
                }

            }
            // Reached only after an exception, so finished then receives null as the model.
            return null;
        }



        public void finished() {
            GraphModel model = (GraphModel)getValue();
            if (model == null) {
                return;
            }
            // This will open a plot document if on not already open.
            PlotDocument plotDoc =
                        ((PdsDataBrowser)doc.getApplication()).openPlotDocument();
            plotDoc.addGraph(model);
        }

    }



}
