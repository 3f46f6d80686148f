/*
 * Builds a filter panel where the user picks cluster indices 1 to 64, either for all clusters or
 * separately for nadir, limb, occultation and monitoring clusters, and turns those picks into
 * cluster filters. addComponents stacks five 64-item lists in a CardLayout, with view buttons that
 * switch the list shown and Apply checkboxes that choose which types go into the filter. Each list
 * item carries a Wrapper whose state, not the list's own selection, records whether the item is
 * ticked; the click listener, Select All/None and setAll keep that state and the tick icon in
 * step. getFilter points currentselectionListComponent at each wanted list, has getFilterValues
 * gather the ticked indices into selectedCategories, and wraps them in a single or grouped filter.
 */
package synerio.gui;

import synerio.io.SynerioDataFormat;
import synerio.io.SciaClusterFilter;
import synerio.io.SciaGroupClusterFilter;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.CardLayout;
import java.awt.Checkbox;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import pds.gui.FilterPanel;
import pds.io.PdsProductFile;
import pds.io.ProductFilter;

import sama.gui.Awt;
import sama.gui.BoxBorderPanel;
import sama.gui.GridBagger;
import sama.gui.LightweightLabel;
import sama.gui.ListComponent;
import sama.gui.ListItem;
import sama.gui.Shaded;
import sama.gui.ShadedFrame;
import sama.gui.ShadedListComponent;
import sama.image.ImageResourceLoader;
import sama.util.Debug;

/**
 * Fills the FilterPanel hooks: addComponents builds the controls, getFilter builds the result, and
 * setComponentStates enables or disables the controls together.
 */
public class SciaClusterFilterPanel extends FilterPanel {

    private   PdsProductFile       product      = null;
    /**
     * Holds the ticked indices from the last getFilterValues call; each call assigns a fresh
     * array, so a filter built from an earlier array keeps its values.
     */
    private   int[]                selectedCategories;
                                            
    /**
     * A per-panel flag, although the images are static and shared by every panel; it takes the
     * loader's return value.
     */
    private   boolean              iconsLoaded  = false;
    private static Image           productIcon, productSelectedIcon;
    private static Image           tickIcon, noTickIcon;
    /**
     * loadIcons fills this in the order of imageResourceNames, so slot 0 holds the tick image and
     * slot 1 the blank one.
     */
    private static Image[]         loadedImages = null;
    private static final String[] imageResourceNames = 
    { 
       "/resources/sama/icons/tick.gif",  
       "/resources/sama/icons/blank.gif"
    };

    /**
     * The list that Select All, Select None and setAll act on and that getFilterValues reads; the
     * view buttons change it, and getFilter repoints it briefly and then restores it.
     */
    ShadedListComponent currentselectionListComponent ;
    ShadedListComponent allselectionListComponent ;
    ShadedListComponent nadirselectionListComponent ;
    ShadedListComponent limbselectionListComponent ;
    ShadedListComponent occselectionListComponent ;
    ShadedListComponent monselectionListComponent ;
    /**
     * Shows one of the five lists, keyed by ALL, NADIR, LIMB, MON and OCC as they are added in
     * addComponents.
     */
    private CardLayout clusListLayout ;
    BoxBorderPanel      selectedCategoriesPanel;
    Button selectAllButton;
    Button selectNoneButton;
    Button allButton;
    Button nadirButton;
    Button limbButton;
    Button monButton;
    Button occButton;

    /**
     * These choose which cluster types go into the filter; ALL starts checked and, in getFilter,
     * takes priority over the others.
     */
    Checkbox allCheckbox;
    Checkbox limbCheckbox;
    Checkbox nadirCheckbox;
    Checkbox occCheckbox;
    Checkbox monCheckbox;

    /**
     * Keeps the product as well as passing it to FilterPanel; the controls themselves are built in
     * addComponents.
     */
    public SciaClusterFilterPanel(PdsProductFile productFile) {
        super(productFile);
        this.product = productFile;
    }

    /**
     * Test harness that loads a data format and a product by fixed names and shows the panel in a
     * frame. A failed format load ends the run, but a failed product open only prints the trace,
     * so the panel is then built with a null product.
     */
    public static void main(String[] args) {

        ShadedFrame f = new ShadedFrame("Category Filter test");
        f.setLayout(new BorderLayout());
        f.setBackground(Shaded.getBackground());
        f.setSize(300, 500);

        PdsProductFile prod = null;
        String  formatRoot  = "formats.dddb.2.3.ea4.zip" ;
        SynerioDataFormat pdsFormat;
       try {
            pdsFormat =  new SynerioDataFormat(formatRoot);
            Debug.println("Loaded data format");
        }
        catch(Throwable e) {        
            Debug.println("Unable to load data formats:" + formatRoot);
            e.printStackTrace();
            return ;
        }
        try {
           prod =  pdsFormat.openProduct("level_1b_product_8.en1");        
           Debug.println("opened product");
         }
      catch(Throwable ee) {
         Debug.println("failed to open product");
         ee.printStackTrace();
      }
        SciaClusterFilterPanel cfp = new SciaClusterFilterPanel(prod);

        f.add(cfp, BorderLayout.CENTER);
        f.setResizable(true);
        f.show();
    }

    public String getTitle() {
        return "Clusters";
    }

    /**
     * Creates every control, wires the listeners and lays them out; getFilter, setComponentStates
     * and the listeners all use the fields set here.
     */
    protected void addComponents(PdsProductFile product) {

        // A null product is only logged; nothing below reads the product, so the panel is still
        // built.
        if (product == null) {
            Debug.println("SciaClusterFilterPanel :null product supplied - returning");
        }
  
        // The icons have to exist before the lists are filled, because each item is given the
        // blank icon.
        loadIcons();

        // Cluster list
        clusListLayout = new CardLayout();

        // Starts off, so getFilter returns null and clicks on the lists are ignored until the user
        // checks it.
        applyFilterCheckbox = new Checkbox("Apply this filter", false);
        applyFilterCheckbox.addItemListener(new FilterItemListener());

        // ALL starts on, so the default filter covers the ALL list.
        allCheckbox = new Checkbox("Apply", true) ;
        allCheckbox.addItemListener(new SwitchItemListener());

        nadirCheckbox = new Checkbox("Apply", false) ;
        nadirCheckbox.addItemListener(new SwitchItemListener());

        limbCheckbox = new Checkbox("Apply", false) ;
        limbCheckbox.addItemListener(new SwitchItemListener());

        occCheckbox = new Checkbox("Apply", false) ;
        occCheckbox.addItemListener(new SwitchItemListener());

        monCheckbox = new Checkbox("Apply", false) ;
        monCheckbox.addItemListener(new SwitchItemListener());

        // A view button only changes which list is shown and edited; it does not add its type to
        // the filter.
        allButton = new Button("View All Clusters") ;
        allButton.addActionListener(new TypeActionListener()) ;
        nadirButton = new Button("View Nadir Clusters") ;
        nadirButton.addActionListener(new TypeActionListener()) ;
        limbButton = new Button("View Limb Clusters") ;
        limbButton.addActionListener(new TypeActionListener()) ;
        occButton = new Button("View Occultation Clusters") ;
        occButton.addActionListener(new TypeActionListener()) ;
        monButton = new Button("View Monitoring Clusters") ;
        monButton.addActionListener(new TypeActionListener()) ;


        // The labels also serve as identifiers: SelectAllActionListener compares against the
        // Select All text, so the padding spaces must match in both places.
        selectAllButton = new Button("  Select All  ");
        selectAllButton.addActionListener(new SelectAllActionListener());
        selectNoneButton = new Button("  Select None ");
        selectNoneButton.addActionListener(new SelectAllActionListener());


        LightweightLabel infoLabel = new LightweightLabel("\n\nSelect Sciamachy Clusters Indeces. " 
                                                    +     "The Default is All Selected", 
                                                           Awt.getDialogAnnotationFont());

        // category selection lists

        selectedCategoriesPanel = new BoxBorderPanel( clusListLayout, "Cluster Selection");  

        // Each list reports a fixed 100 by 150 size as both its minimum and preferred size, so the
        // card area keeps that size whatever the list holds.
        allselectionListComponent = new ShadedListComponent() {
           java.awt.Dimension minSize = new java.awt.Dimension(100,150);
           public java.awt.Dimension getMinimumSize()   { return(minSize); }
           public java.awt.Dimension getPreferredSize() { return(minSize); }
        };
        allselectionListComponent.setMultipleMode(true);
        allselectionListComponent.setFont(Awt.getDialogAnnotationFont());
        allselectionListComponent.addItemListener(new SelectionListItemListener());

        // Items get labels 1 to 64 and a Wrapper with the same 1-based index, which is the number
        // getFilterValues returns. Each item starts selected in the list but unticked in its
        // wrapper; setComponentStates at the end of this method runs setAll on the current list
        // only.
        for (int i = 0; i< 64; i++) {
            ListItem listItem = new ListItem(String.valueOf(i+1));
            listItem.setSelected(true);
            listItem.setIcons(noTickIcon, noTickIcon);
            listItem.setRelatedObject(new Wrapper(i+1,false));
            allselectionListComponent.addItem(listItem);
            listItem.setVisible();
        }

        allselectionListComponent.showItem(allselectionListComponent.getFirstItem());
   
        // Same fixed size and the same 64-item setup as the ALL list; the limb, occultation and
        // monitoring lists below repeat it.
        nadirselectionListComponent = new ShadedListComponent() {
           java.awt.Dimension minSize = new java.awt.Dimension(100,150);
           public java.awt.Dimension getMinimumSize()   { return(minSize); }
           public java.awt.Dimension getPreferredSize() { return(minSize); }
        };
        nadirselectionListComponent.setMultipleMode(true);
        nadirselectionListComponent.setFont(Awt.getDialogAnnotationFont());
        nadirselectionListComponent.addItemListener(new SelectionListItemListener());

        for (int i = 0; i< 64; i++) {
            ListItem listItem = new ListItem(String.valueOf(i+1));
            listItem.setSelected(true);
            listItem.setIcons(noTickIcon, noTickIcon);
            listItem.setRelatedObject(new Wrapper(i+1,false));
            nadirselectionListComponent.addItem(listItem);
            listItem.setVisible();
        }

        nadirselectionListComponent.showItem(nadirselectionListComponent.getFirstItem());

        limbselectionListComponent = new ShadedListComponent() {
           java.awt.Dimension minSize = new java.awt.Dimension(100,150);
           public java.awt.Dimension getMinimumSize()   { return(minSize); }
           public java.awt.Dimension getPreferredSize() { return(minSize); }
        };
        limbselectionListComponent.setMultipleMode(true);
        limbselectionListComponent.setFont(Awt.getDialogAnnotationFont());
        limbselectionListComponent.addItemListener(new SelectionListItemListener());

        for (int i = 0; i< 64; i++) {
            ListItem listItem = new ListItem(String.valueOf(i+1));
            listItem.setSelected(true);
            listItem.setIcons(noTickIcon, noTickIcon);
            listItem.setRelatedObject(new Wrapper(i+1,false));
            limbselectionListComponent.addItem(listItem);
            listItem.setVisible();
        }

        limbselectionListComponent.showItem(limbselectionListComponent.getFirstItem());


        occselectionListComponent = new ShadedListComponent() {
           java.awt.Dimension minSize = new java.awt.Dimension(100,150);
           public java.awt.Dimension getMinimumSize()   { return(minSize); }
           public java.awt.Dimension getPreferredSize() { return(minSize); }
        };
        occselectionListComponent.setMultipleMode(true);
        occselectionListComponent.setFont(Awt.getDialogAnnotationFont());
        occselectionListComponent.addItemListener(new SelectionListItemListener());


        for (int i = 0; i< 64; i++) {
            ListItem listItem = new ListItem(String.valueOf(i+1));
            listItem.setSelected(true);
            listItem.setIcons(noTickIcon, noTickIcon);
            listItem.setRelatedObject(new Wrapper(i+1,false));
            occselectionListComponent.addItem(listItem);
            listItem.setVisible();
        }

        occselectionListComponent.showItem(occselectionListComponent.getFirstItem());

        monselectionListComponent = new ShadedListComponent() {
           java.awt.Dimension minSize = new java.awt.Dimension(100,150);
           public java.awt.Dimension getMinimumSize()   { return(minSize); }
           public java.awt.Dimension getPreferredSize() { return(minSize); }
        };
        monselectionListComponent.setMultipleMode(true);
        monselectionListComponent.setFont(Awt.getDialogAnnotationFont());
        monselectionListComponent.addItemListener(new SelectionListItemListener());

        for (int i = 0; i< 64; i++) {
            ListItem listItem = new ListItem(String.valueOf(i+1));
            listItem.setSelected(true);
            listItem.setIcons(noTickIcon, noTickIcon);
            listItem.setRelatedObject(new Wrapper(i+1,false));
            monselectionListComponent.addItem(listItem);
            listItem.setVisible();
        }

        monselectionListComponent.showItem(monselectionListComponent.getFirstItem());

        // The names given here are the card keys that TypeActionListener passes to
        // CardLayout.show.
        selectedCategoriesPanel.add(allselectionListComponent, "ALL");
        selectedCategoriesPanel.add(nadirselectionListComponent, "NADIR");
        selectedCategoriesPanel.add(limbselectionListComponent, "LIMB");
        selectedCategoriesPanel.add(monselectionListComponent, "MON");
        selectedCategoriesPanel.add(occselectionListComponent, "OCC");

        // The current list decides which list Select All, Select None and setAll act on.
        currentselectionListComponent = allselectionListComponent;
        // ALL was added first, so first() shows it, which matches the current list set just above.
        clusListLayout.first(selectedCategoriesPanel);

        //selection buttons
        GridBagLayout lay = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        // Buttons sit in column 0 and their Apply checkboxes in column 1, with one type per row
        // from row 0 to row 4.
        BoxBorderPanel checkPanel = new BoxBorderPanel(lay,"Cluster Type Selection");
        // first row
        c.gridx=0;  c.gridy=0; 
        c.weightx = 0.5;  c.weighty = 0.5;
        c.anchor = GridBagConstraints.WEST;
        lay.setConstraints(allButton,c);
        checkPanel.add(allButton);

        c.gridx=1; c.gridy=0;
        lay.setConstraints(allCheckbox,c);
        checkPanel.add(allCheckbox);

        // second row
        c.gridx=0;  c.gridy=1;
        lay.setConstraints(nadirButton,c);
        checkPanel.add(nadirButton);

        c.gridx=1;  c.gridy=1;
        lay.setConstraints(nadirCheckbox,c);
        checkPanel.add(nadirCheckbox);

        // third row
        c.gridx=0;  c.gridy=2;
        lay.setConstraints(limbButton,c);
        checkPanel.add(limbButton);

        c.gridx=1; c.gridy=2;
        lay.setConstraints(limbCheckbox,c);
        checkPanel.add(limbCheckbox);

        //4th row
        c.gridx=0;  c.gridy=3;
        lay.setConstraints(occButton,c);
        checkPanel.add(occButton);

        c.gridx=1; c.gridy=3;
        lay.setConstraints(occCheckbox,c);
        checkPanel.add(occCheckbox);

       //5th row
        c.gridx=0;  c.gridy=4;
        lay.setConstraints(monButton,c);
        checkPanel.add(monButton);

        c.gridx=1; c.gridy=4;
        lay.setConstraints(monCheckbox,c);
        checkPanel.add(monCheckbox);


        // top part of the panel
        Panel topPanel = new Panel(new GridBagLayout());
        // Row 0 holds the apply checkbox, row 1 the list cards beside the type panel, row 2 the
        // Select All and Select None pair, and row 3 the info label.
        GridBagger gbTopPanel = new GridBagger(new Insets(4, 4, 4, 4));
        int gbTopPanelX = 0, gbTopPanelY = 0;

        gbTopPanel.addFillTo(topPanel, gbTopPanelX, gbTopPanelY, applyFilterCheckbox);
        ++gbTopPanelY;
        gbTopPanel.addFillTo(topPanel, gbTopPanelX, gbTopPanelY, selectedCategoriesPanel);
        gbTopPanel.addFillTo(topPanel, gbTopPanelX+1, gbTopPanelY, checkPanel);
        ++gbTopPanelY;
        gbTopPanel.addEastTo(topPanel, gbTopPanelX, gbTopPanelY, selectAllButton);
        ++gbTopPanelX;
        gbTopPanel.addWestTo(topPanel, gbTopPanelX, gbTopPanelY, selectNoneButton);
        ++gbTopPanelY;
        gbTopPanelX = 0;
        gbTopPanel.addFillTo(topPanel, gbTopPanelX, gbTopPanelY, infoLabel);


        // Vertical weights give the apply row 0.5, the cards and Select buttons 0.9 and the info
        // label 0.2, so the lists take most of the extra height.
        GridBagger.setWeights(topPanel, 1.0, 0.5, applyFilterCheckbox);
        GridBagger.setWeights(topPanel, 1.0, 0.9, selectedCategoriesPanel);
        GridBagger.setWeights(topPanel, 1.0, 0.9, selectAllButton);
        GridBagger.setWeights(topPanel, 1.0, 0.9, selectNoneButton);
        GridBagger.setWeights(topPanel, 1.0, 0.2, infoLabel);

        // Set again after layout so that the panel starts with the filter off.
        applyFilterCheckbox.setState(false);

        // Enables the controls and runs setAll(true) on the ALL list, which ticks its items and
        // sets their wrappers from the items' selected flags.
        setComponentStates(true);

        this.add("Center", topPanel);

       

    }


    /**
     * Per-item record: index is the 1-based cluster number shown, and state says whether the item
     * is ticked and so picked up by getFilterValues.
     */
    private class Wrapper {
       private int index ;
       private boolean state ;

       Wrapper(int index, boolean state) {
        
       this.state = state;
       this.index = index;
      
      }

      public void setIndex(int i) {
      
       index = i;
      
      }

      public int getIndex() {
      
       return index;
      
      }

      public void setState(boolean s) {
      
       state = s;
      
      }

      public boolean getState() {
      
       return state;
      
      }

    }


    /**
     * Loads the tick and blank images into the shared array once per panel; if the loader returns
     * false, iconsLoaded stays false and the next call loads again.
     */
    private void loadIcons() {

        if (iconsLoaded) return;

        if(loadedImages == null) {
           loadedImages = new Image[imageResourceNames.length];
        }
        iconsLoaded = ImageResourceLoader.load(imageResourceNames, loadedImages);
 
        Debug.println("iconsLoaded : " + loadedImages.length);
        tickIcon = loadedImages[0];
        noTickIcon = loadedImages[1];
    }

    /**
     * Accepts any combination, including a list with no ticks, which yields an empty index array.
     */
    protected boolean validateFilter() {
        return true;
    }

    /**
     * Does nothing; the default ticks and checkbox states are set while addComponents builds the
     * controls.
     */
    protected void setDefaults() {
    }
   
    /**
     * Returns null while the apply checkbox is off. With no type checked it returns
     * SciaClusterFilter(false). If ALL is checked, the ALL list gives one SciaClusterFilter with 5
     * as its second argument. Otherwise each checked type adds a filter from its own list to a
     * SciaGroupClusterFilter, passing 0 for nadir, 1 for limb, 3 for occultation and 4 for
     * monitoring.
     */
    public ProductFilter getFilter() {
        if (applyFilterCheckbox.getState()) {
            Debug.println("SciaCategoryFilterPanel.getFilter: state is " + applyFilterCheckbox.getState());
			   if (allCheckbox.getState() == false && nadirCheckbox.getState() == false && 
			       limbCheckbox.getState()==false    && occCheckbox.getState() == false   &&
			       monCheckbox.getState() == false  ) {
               return new SciaClusterFilter(false);
            }
            else if ( allCheckbox.getState() ) {

               ShadedListComponent shown = currentselectionListComponent;
               currentselectionListComponent = allselectionListComponent;
               getFilterValues();
               currentselectionListComponent = shown;
               // This reads the ALL list, then makes the list on screen current again.
               return new SciaClusterFilter(selectedCategories, 5);
            }
            else {
               // Example: with nadir and occultation checked, items 2 and 5 ticked in the nadir
               // list and none in the occultation list, the group gets ({2, 5}, 0) and then ({},
               // 3).
               SciaGroupClusterFilter gt = new SciaGroupClusterFilter();
               ShadedListComponent shown = currentselectionListComponent;
               if (nadirCheckbox.getState() ) {
                  // Each type branch repoints the current list before reading it; the list on
                  // screen is made current again before the group is returned.
                  currentselectionListComponent = nadirselectionListComponent;
                  getFilterValues();
                  // selectedCategories is handed over before the next getFilterValues call
                  // replaces it with a new array, so each filter keeps its own indices.
                  gt.addClusterFilter(new SciaClusterFilter(selectedCategories, 0));
               }
               if (limbCheckbox.getState() ) {
                  currentselectionListComponent = limbselectionListComponent;
                  getFilterValues();
                  gt.addClusterFilter(new SciaClusterFilter(selectedCategories, 1));
               }

               if (occCheckbox.getState() ) {
                  currentselectionListComponent = occselectionListComponent;
                  getFilterValues();
                  gt.addClusterFilter(new SciaClusterFilter(selectedCategories, 3));
               }

               if (monCheckbox.getState() ) {
                  currentselectionListComponent = monselectionListComponent;
                  getFilterValues();
                  gt.addClusterFilter(new SciaClusterFilter(selectedCategories, 4));
               }
               currentselectionListComponent = shown;
               return gt ;
            }
        }
        else {
            return null;
        }
    }

    /**
     * Walks the current list from its first item until next() returns null and collects the index
     * of each ticked wrapper, in list order. Example: ticks on items 3 and 7 give {3, 7}, and no
     * ticks give an empty array. Every item has to carry a Wrapper, as addComponents sets up.
     */
    protected void getFilterValues() {

		//
        // build a list of the selected categories 
        //
        ListItem listItem = currentselectionListComponent.getFirstItem();
        Vector catVector = new Vector();
        while (listItem != null) {
           
           Wrapper wrapper = (Wrapper)listItem.getRelatedObject();
           Debug.println("SciaCategoryFilterPanel.getFilterValues : index" + wrapper.getIndex());
            if( wrapper.getState()) {
				    Debug.println("SciaCategoryFilterPanel.getFilterValues : item chosen");
               int index = wrapper.getIndex();
               catVector.addElement(new Integer(index));
               Debug.println("SciaCategoryFilterPanel.getFilterValues :index = "+index);
            }
            listItem = listItem.next();
        
       }

        // Copies the boxed Integers into a plain int array sized to exactly the ticked count.
        selectedCategories = new int[catVector.size()];
        for(int i =0;i< catVector.size() ;i++) {
           selectedCategories[i] = ((Integer)catVector.elementAt(i)).intValue();
           Debug.println("selectedCatagories:" +selectedCategories[i]);
        }
    } 

    /**
     * Turns the five lists, the view buttons, the type checkboxes and the Select buttons on or off
     * together, but not the apply checkbox. It then calls setAll with the same flag, which touches
     * only the current list.
     */
    protected void setComponentStates(boolean state) {
      
        Debug.println("Setting component states");

        allselectionListComponent.setCanSelectItems(state);
        allselectionListComponent.setEnabled(state);
        nadirselectionListComponent.setCanSelectItems(state);
        nadirselectionListComponent.setEnabled(state);
        limbselectionListComponent.setCanSelectItems(state);
        limbselectionListComponent.setEnabled(state);
        monselectionListComponent.setCanSelectItems(state);
        monselectionListComponent.setEnabled(state);
        occselectionListComponent.setCanSelectItems(state);
        occselectionListComponent.setEnabled(state);

        selectAllButton.setEnabled(state);
        selectNoneButton.setEnabled(state);
        allCheckbox.setEnabled(state);
        nadirCheckbox.setEnabled(state);
        limbCheckbox.setEnabled(state);
        occCheckbox.setEnabled(state);
        monCheckbox.setEnabled(state);

        allButton.setEnabled(state);
        nadirButton.setEnabled(state);
        limbButton.setEnabled(state);
        occButton.setEnabled(state);
        monButton.setEnabled(state);
        setAll(state);

	   }

    /**
     * Matches the event source against the five view buttons. The matching list is shown under its
     * card key, the border title changes, and that list becomes current, so later Select All/None
     * clicks apply to it; the type checkboxes are left unchanged.
     */
    protected class TypeActionListener  implements ActionListener {
 
      public  void  actionPerformed( ActionEvent  evt ) {

            if ( evt.getSource().equals(allButton)) {
              selectedCategoriesPanel.setTitle("All Clusters");
              selectedCategoriesPanel.repaint() ;
              clusListLayout.show(selectedCategoriesPanel,"ALL" );
              currentselectionListComponent = allselectionListComponent;
            }
            else if ( evt.getSource().equals(nadirButton)) {
               selectedCategoriesPanel.setTitle("Nadir Clusters");;
               selectedCategoriesPanel.repaint() ;
               clusListLayout.show(selectedCategoriesPanel,"NADIR");
               currentselectionListComponent = nadirselectionListComponent;
            }
			   else if ( evt.getSource().equals(limbButton)) {
               selectedCategoriesPanel.setTitle("Limb Clusters");
               selectedCategoriesPanel.repaint() ;
               clusListLayout.show(selectedCategoriesPanel,"LIMB");
               currentselectionListComponent = limbselectionListComponent;
            }
            else if ( evt.getSource().equals(monButton)) {
			      selectedCategoriesPanel.setTitle("Monitoring Clusters");
               selectedCategoriesPanel.repaint() ;
               clusListLayout.show(selectedCategoriesPanel,"MON");
               currentselectionListComponent = monselectionListComponent;
            }
            else if ( evt.getSource().equals(occButton)) {
               selectedCategoriesPanel.setTitle("Occultation Clusters");
               selectedCategoriesPanel.repaint() ;
               clusListLayout.show(selectedCategoriesPanel,"OCC");
               currentselectionListComponent = occselectionListComponent;
            }
         }

    }


    // select all button
    protected class SelectAllActionListener implements ActionListener {
        /**
         * Both Select buttons use this listener: the Select All label ticks every wrapper and icon
         * of the current list, and any other source clears them. It steps exactly 64 times, the
         * count each list is built with, and swallows errors from next().
         */
        public void actionPerformed(ActionEvent evt) {
            Button button = (Button) evt.getSource();
            boolean state = false;
            if (button.getLabel().equals("  Select All  ")) {
                state = true;
            }

            ListItem nextItem = currentselectionListComponent.getFirstItem();
            
            for(int i=0;i<64;i++) {
               Wrapper wrapper = (Wrapper)nextItem.getRelatedObject();
               wrapper.setState(state) ;
               if( state ) {
                  nextItem.setIcons(tickIcon,tickIcon);
               }
               else {
                  nextItem.setIcons(noTickIcon,noTickIcon);
               }
               try {
                  nextItem = nextItem.next();
               } catch(Throwable ee) {}
            }
       }
    }

    /**
     * Unlike Select All, the wrapper state here comes from each item's own selected flag, and the
     * argument only chooses the icon. At startup the items are still selected from construction,
     * so the ALL list ends up ticked.
     */
    public void setAll(boolean state) {
      
         ListItem nextItem = currentselectionListComponent.getFirstItem();

         for(int i=0;i<64;i++) {
  
            Wrapper wrapper = (Wrapper)nextItem.getRelatedObject();
            wrapper.setState(nextItem.isSelected());
            if( state ) {
               nextItem.setIcons(tickIcon,tickIcon);
            }
            else {
               nextItem.setIcons(noTickIcon,noTickIcon);
            }
            try {
               nextItem = nextItem.next();
            } catch (Throwable ee) {}
         }

      }

    /**
     * Keeps ALL opposite to the last type checkbox changed: checking nadir clears ALL, and
     * unchecking it sets ALL again even if another type is still checked. Changes to ALL itself
     * are ignored, and AWT's setState fires no item event, so this cannot recurse. Checking ALL
     * does not clear the other types; getFilter simply gives ALL priority.
     */
    protected class SwitchItemListener implements ItemListener {

        public void itemStateChanged(ItemEvent evt) {

           if (!evt.getSource().equals(allCheckbox)) {
			     allCheckbox.setState(evt.getStateChange() != ItemEvent.SELECTED);
           }
 
        }

    }

    // Inner class, for handling clicks on the displayed cluster lists.
    public class SelectionListItemListener implements ItemListener
    {

        /**
         * Acts only while the filter is applied. Each selection event flips the item's wrapper
         * state and swaps its icon, so an unticked item becomes ticked and a ticked one becomes
         * unticked. The item's selected flag in the list is cleared each time, leaving the wrapper
         * and icon as the only record that getFilterValues reads.
         */
        public void itemStateChanged(ItemEvent evt)  {
        
			   Object obj = evt.getItem ();
			   if ((obj instanceof ListItem) && getApplyFilterCheckboxState()) {
            	ListItem listItem = (ListItem) obj;
               Wrapper wrapper = (Wrapper)listItem.getRelatedObject();
               if(evt.getStateChange() == ListComponent.ITEM_SELECTED) {
                  if(!wrapper.getState()) {
                     Debug.println("This is true");
                     listItem.setSelected(false);
                     listItem.setIcons(tickIcon,tickIcon);
                     wrapper.setState(true);
                  }
                  else {
                     Debug.println("This is false");
                     listItem.setSelected(false);
                     listItem.setIcons(noTickIcon,noTickIcon);
                     wrapper.setState(false);
                  }
               }
            }
      }
    }

}
