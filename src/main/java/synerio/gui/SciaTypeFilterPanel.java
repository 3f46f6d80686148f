/*
 * Builds an AWT panel where the user ticks Sciamachy types in a list and turns the ticks into a
 * SciaTypeFilter. addComponents lays out the panel and creates one list item per type, each
 * carrying a Wrapper that holds its type index and tick state. Clicks on list items and the Select
 * All / Select None buttons change those Wrapper states and swap tick icons; item clicks are
 * ignored while the apply checkbox is unticked. getFilter collects the ticked indices through
 * getFilterValues into selectedCategories and builds the filter, or returns null when the checkbox
 * is off. The icon images are static, so every instance shares them.
 */
package synerio.gui;

import synerio.io.SynerioDataFormat;
import synerio.io.SciaTypeFilter;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Container;
import java.awt.Dimension;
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

public class SciaTypeFilterPanel extends FilterPanel  {
 
    /**
     * Kept from the constructor; assigned only after the superclass constructor has run.
     */
    private PdsProductFile product = null;

    /**
     * Ticked type indices, rebuilt by getFilterValues on each getFilter call that has the apply
     * checkbox ticked.
     */
    private int selectedCategories[];

    /**
     * Per instance, while the image array and icons are static, so each new panel calls the loader
     * again.
     */
    private boolean iconsLoaded = false;

    /** The Icon for this item - a rounded box*/
    private static Image productIcon;

    /** The Icon for this item - a rounded box - reversed*/
    private static Image productSelectedIcon;

    /** The 'checked' or ticked Icon for this item */
    private static Image tickIcon;

    /** The plain Icon for this item - when not ticked */
    private static Image noTickIcon;

    // A place to hold Images to use as icons
    private static Image[] loadedImages = null;

    // the names of the Image resources to load
    private static final String[] imageResourceNames = {
        "/resources/sama/icons/tick.gif",
        "/resources/sama/icons/blank.gif"
     };

    ShadedListComponent selectionListComponent;

    Button selectAllButton;

    Button selectNoneButton;


    /**
     * Builds the panel for the given product; a null product is accepted.
     */
    public SciaTypeFilterPanel(PdsProductFile productFile) {
        super(productFile);
	product = productFile;
    }


    /**
     * Test harness: loads the data format and opens one product, then shows the panel in a frame.
     * If the product fails to open, prod stays null and the panel is still built.
     */
    public static void main(String[] args) 
    {
	ShadedFrame f = new ShadedFrame("Category Filter test");
        f.setLayout(new BorderLayout());
        f.setBackground(Shaded.getBackground());
        f.setSize(300,500);

	PdsProductFile prod = null;

	String formatRoot = "formats.dddb.2.3.ea4.zip";
	SynerioDataFormat pdsFormat;

	try 
        {
            pdsFormat = new SynerioDataFormat(formatRoot);
	    Debug.println("Loaded data format");
        }
        catch (Throwable e) {
	    Debug.println("Unable to load data formats:" + formatRoot);
	    e.printStackTrace();
	    return;
        }

	try 
        {
	    prod = pdsFormat.openProduct("level_1b_product_8.en1");
	    Debug.println("opened product");
        }
        catch (Throwable ee)
        {
	    Debug.println("failed to open product");
	    ee.printStackTrace();
        }

	SciaTypeFilterPanel cfp = new SciaTypeFilterPanel(prod);

	f.add(cfp, BorderLayout.CENTER);
	f.setResizable(true);

        f.show();
    }

    public String getTitle()
    {
	return "Type";
    }


    /**
     * A null product is only logged; the panel is built the same way either way.
     */
    protected void addComponents(PdsProductFile product)
    {
	if (product == null)
        {

	    Debug.println("SciaClusterFilterPanel :null product supplied - returning");
        }

	loadIcons();
	// The checkbox starts unticked, so item clicks are ignored and getFilter returns null until
	// the user ticks it.
	applyFilterCheckbox = new Checkbox("Apply this filter", false);
        applyFilterCheckbox.addItemListener(new FilterItemListener());

	selectAllButton = new Button("  Select All  ");
	selectAllButton.addActionListener(new SelectAllActionListener());
	selectNoneButton = new Button("  Select None ");
	// Both buttons share one listener class, which tells them apart by comparing the button label
	// with the exact Select All text, spaces included.
	selectNoneButton.addActionListener(new SelectAllActionListener());
	LightweightLabel infoLabel =
            new LightweightLabel(

                 "\n\nSelect Sciamachy Types. The Default is Nadir Selected",
                 Awt.getDialogAnnotationFont()
            );
	Container selectedCategoriesPanel =
            new BoxBorderPanel(new BorderLayout(), "Type Selection");
        // Create a list component with a fixed size
	selectionListComponent = new ShadedListComponent()
        {
            // Minimum and preferred size are both fixed at 100 by 150 pixels, so the layout cannot
            // shrink the list below that.
            Dimension minSize = new Dimension(100,150);

            public Dimension getMinimumSize()
            {
                return minSize;
            }

	    public Dimension getPreferredSize()
            {
                return minSize;
            }

        };

  	selectionListComponent.setMultipleMode(true);
	selectionListComponent.setFont(Awt.getDialogAnnotationFont());
	selectionListComponent.addItemListener(
                                       new SelectionListItemListener());

	// Prepare ListItems
        // get the list of categories from SciaTypeFilter
        for (int i=0; i < 4; i++)
        {
  	    // Shows the first four SciaTypeFilter.getArgs() entries as items.
  	    ListItem listItem = new ListItem(SciaTypeFilter.getArgs()[i]);
	    // Only the second item gets the list selection here; every Wrapper below still starts
	    // unticked, so getFilterValues reports nothing until the user ticks items.
	    listItem.setSelected(i==1);
	    listItem.setIcons(noTickIcon, noTickIcon);
	    // Type indices follow SciaTypeFilter's codes: the first item maps to 0, the fourth to 3.
	    listItem.setRelatedObject( new Wrapper( i, false));
	    selectionListComponent.addItem(listItem);
	    listItem.setVisible();
        }

	selectionListComponent.showItem(selectionListComponent.getFirstItem());
     	selectedCategoriesPanel.add(selectionListComponent, BorderLayout.CENTER);
        Panel topPanel = new Panel(new GridBagLayout());
	GridBagger gbTopPanel = new GridBagger(new Insets(4, 4, 4, 4));
	int gbTopPanelX = 0;
	int gbTopPanelY = 0;
        // Grid rows: checkbox at row 0, the list box at row 1, the two buttons side by side in
        // columns 0 and 1 of row 2, and the label at row 3.
        gbTopPanel.addFillTo(topPanel, gbTopPanelX, gbTopPanelY,
                             applyFilterCheckbox);
        gbTopPanelY++;



        gbTopPanel.addFillTo(topPanel, gbTopPanelX, gbTopPanelY,
                           selectedCategoriesPanel);
	gbTopPanelY++;
        gbTopPanel.addEastTo(topPanel, gbTopPanelX, gbTopPanelY,
                             selectAllButton);

	gbTopPanelX++;
        gbTopPanel.addWestTo(topPanel, gbTopPanelX, gbTopPanelY,
                             selectNoneButton);

	gbTopPanelY++;
	gbTopPanelX = 0;

        gbTopPanel.addFillTo(topPanel, gbTopPanelX, gbTopPanelY,
                             infoLabel);
        GridBagger.setWeights(topPanel, 1, 0.5, applyFilterCheckbox);
        GridBagger.setWeights(topPanel, 1, 0.9, selectedCategoriesPanel);
        GridBagger.setWeights(topPanel, 1, 0.9, selectAllButton);
        GridBagger.setWeights(topPanel, 1, 0.9, selectNoneButton);
        GridBagger.setWeights(topPanel, 1, 0.2, infoLabel);
	applyFilterCheckbox.setState(false);
        // Enables the list and buttons even though the apply checkbox is off.
        setComponentStates(true);
        add("Center", topPanel);

    }


/**
 * Pairs a list item with its type index and its ticked state; the state, not the ListItem
 * selection, decides what the filter includes.
 */
private class Wrapper
{
    private int index;
    private boolean state;

    Wrapper(int index, boolean state)
    {
	this.state = state;
	this.index = index;
    }

    public void setIndex(int i)
    {
	index = i;
    }

    public int getIndex()
    {
	return index;
    }

    public void setState(boolean s)
    {
	state = s;
    }

    public boolean getState()
    {
	return state;
    }
}



    /**
     * Loads the tick and blank images once per instance into the shared static array; index 0 is
     * the tick and index 1 the blank, matching the order of imageResourceNames.
     */
    private void loadIcons()
    {
        if (iconsLoaded)
        {
            return;
        }

        if (loadedImages == null)
        {
            loadedImages = new Image[imageResourceNames.length];
        }


	// iconsLoaded is set from the loader's result, so a failed load is tried again on the next
	// call.
	iconsLoaded = ImageResourceLoader.load(imageResourceNames, loadedImages);
        Debug.println("iconsLoaded : " + loadedImages.length);
        
	tickIcon = loadedImages[0];
	noTickIcon = loadedImages[1];
    }


    /**
     * @see pds.gui.FilterPanel.validateFilter()
     */
    protected boolean validateFilter()
    {
	// Every selection is accepted, including one with no types ticked.
	return true;
    }


    /**
     *....Nothing to do for this filter panel
     */
    protected void setDefaults()
    {
    }


    public ProductFilter getFilter()
    {
        // With the checkbox off, no filter is returned at all rather than one holding an empty
        // selection.
        if (applyFilterCheckbox.getState())
        {
	    Debug.println("SciaCategoryFilterPanel.getFilter: state is " + applyFilterCheckbox.getState());
            getFilterValues();
            // An empty selectedCategories array is passed on as is when nothing is ticked.
            return new SciaTypeFilter(selectedCategories);
        }
        else
        {
            return null;
        }
    }


    /**
     * Walks the linked list until next() returns null. For example, with the first and third items ticked
     * the result is {0, 2}.
     */
    protected void getFilterValues()
    {

        ListItem listItem = selectionListComponent.getFirstItem();

	Vector catVector = new Vector();

        for (; listItem != null; listItem = listItem.next())
        {
            Wrapper wrapper = (Wrapper)  listItem.getRelatedObject();

            Debug.println("SciaCategoryFilterPanel.getFilterValues : index" + wrapper.getIndex());

            if (wrapper.getState())
            {
	        Debug.println("SciaCategoryFilterPanel.getFilterValues : item chosen");
                int index = wrapper.getIndex();
                catVector.addElement(new Integer(index));
                Debug.println("SciaCategoryFilterPanel.getFilterValues :index = " + index);
            }
        }

	// Copied from the Vector into an int array sized to the number of ticked items, in list order.
	selectedCategories = new int[catVector.size()];

	for (int i=0; i < catVector.size(); i++)
	{
	    selectedCategories[i] = ((Integer) catVector.elementAt(i)).intValue();
	}
    }

    /**
     * Sets the state of all components to <I>state</I>.
     */
    protected void setComponentStates(boolean state)
    {
	// Enables or disables the list and both buttons together; the apply checkbox itself is left
	// alone.
	Debug.println("Setting component states");
	selectionListComponent.setCanSelectItems(state);
	selectionListComponent.setEnabled(state);
	selectAllButton.setEnabled(state);
	selectNoneButton.setEnabled(state);
    }

    /**
     * Ticks or unticks every item in the list, depending on whether the
     * Select All or the Select None button was pressed.
     */
    protected class SelectAllActionListener implements ActionListener
    {
        public void actionPerformed(ActionEvent evt)
        {
	    // get the Button which was pressed
	    Button button = (Button) evt.getSource();
	    boolean state = false;
	    // Any other label, here only Select None, leaves state false and unticks everything.
	    if (button.getLabel().equals("  Select All  ")) state = true;

	    ListItem nextItem = selectionListComponent.getFirstItem();
            // Runs once per SciaTypeFilter.getArgs() entry, advancing through the list by next()
            // from the first item.
            for (int i = 0; i < SciaTypeFilter.getArgs().length; i++)
            {
	        Wrapper wrapper = (Wrapper) nextItem.getRelatedObject();
		wrapper.setState(state);
		if (state)
                {
		    nextItem.setIcons(tickIcon, tickIcon);
                }
		else
               {
		    nextItem.setIcons(noTickIcon, noTickIcon);
               }
               // may throw null pointer!
	       try
              {
		  // Any exception from next() is swallowed, and nextItem then keeps its previous value.
		  nextItem = nextItem.next();
              }
	      catch( Throwable ee) {}
            }
        }
     }


    /**
     * Does the same as the button listener, but with the state passed in directly, without going
     * through a button.
     */
    public void setAll(boolean state)
    {
        ListItem nextItem = selectionListComponent.getFirstItem();
        // Walks the list the same way as the button handler: one step per getArgs() entry,
        // starting from the first item.
        for (int i = 0; i < SciaTypeFilter.getArgs().length; i++)
        {
	    Wrapper wrapper = (Wrapper) nextItem.getRelatedObject();
	    wrapper.setState(state);
	    if (state)
	    {
	        nextItem.setIcons(tickIcon, tickIcon);
            }
            else
            {
	        nextItem.setIcons(noTickIcon, noTickIcon);
            }
	    // may throw null pointer!
	    try {
	       nextItem = nextItem.next();
              }
               catch( Throwable ee) {}
        }
    }

    /** Class is used to handle clicks on the selection list */
    public class SelectionListItemListener implements ItemListener
    {

	public void itemStateChanged(ItemEvent evt)
        {
	    // Get the selected object
            Object obj = evt.getItem();
            ListItem listItem;

            // Events for other objects, and any event while the apply checkbox is unticked, change
            // nothing.
            if (!(obj instanceof ListItem) || !getApplyFilterCheckboxState())
	    {
                return;
            }

	    listItem = (ListItem) obj;
	    Wrapper wrapper = (Wrapper) listItem.getRelatedObject();

	    // Toggle the item's tick on this state change
	    if (evt.getStateChange() == ListComponent.ITEM_SELECTED)
            {
                // Each selection event flips the tick: an unticked item becomes ticked and a
                // ticked one unticked. The list selection is reset to false either way, and the
                // tick icon shows the state.
                if (wrapper.getState() == false)
                {
		    listItem.setSelected(false);
		    listItem.setIcons(tickIcon, tickIcon);
		    wrapper.setState(true);
	        }
	        else
                {
		    listItem.setSelected(false);
		    listItem.setIcons(noTickIcon, noTickIcon);
		    wrapper.setState(false);
                }
            }
        }
    }
}
