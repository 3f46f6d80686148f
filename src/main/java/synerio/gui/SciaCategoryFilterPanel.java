/*
 * Lets the user tick measurement categories in a multi-select list and turns the ticked ones into
 * a SciaCategoryFilter. addComponents builds the list with one item per category, each carrying a
 * Wrapper that holds the category number and whether it is ticked. The Wrapper state, not the
 * list's own selection, is the record of the choice. Item clicks and the Select All / Select None
 * buttons update Wrapper states and swap tick or blank icons, while setComponentStates enables or
 * greys out everything as the apply checkbox changes. getFilter reads the Wrapper states through
 * getFilterValues only when the apply checkbox is on, and otherwise returns null.
 */
package synerio.gui;

import synerio.io.SynerioDataFormat;
import synerio.io.SciaCategoryFilter;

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

public class SciaCategoryFilterPanel extends FilterPanel {

  private PdsProductFile product = null;
  /**
   * Category numbers (counted from 1) that were ticked at the last getFilterValues call, in list
   * order; stays null until getFilter is first called with the filter applied.
   */
  private int selectedCategories[];

  public SciaCategoryFilterPanel(PdsProductFile product) {
    super(product);

    this.product = product;

  }

  /**
   * Opens a frame showing the panel for a sample product. If the format archive can't be loaded it
   * prints the trace and leaves main, but a failed product open still builds the panel with a null
   * product.
   */
  static public void main(String[] args) {
    ShadedFrame f = new ShadedFrame("Category Filter test");
    f.setLayout(new BorderLayout());
    f.setBackground(Shaded.getBackground());
    f.setSize(300, 500);

    PdsProductFile prod = null;
    String formatRoot = "formats.dddb.2.3.ea4.zip";
    SynerioDataFormat pdsFormat;

    try {
      pdsFormat = new SynerioDataFormat(formatRoot);
      Debug.println("Loaded data format");
    } catch (Throwable e) {
      Debug.println("Unable to load data formats:" + formatRoot);
      e.printStackTrace();
      return;
    }
    try {
      prod = pdsFormat.openProduct("level_1b_product_8.en1");
      Debug.println("opened product");
    } catch (Throwable ee) {
      Debug.println("failed to open product");
      ee.printStackTrace();
    }


    SciaCategoryFilterPanel cfp = new SciaCategoryFilterPanel(prod);

    f.add(cfp, BorderLayout.CENTER);

    f.setResizable(true);
    f.show();

  }

  static private Image productIcon;
  static private Image productSelectedIcon;
  static private Image tickIcon;
  static private Image noTickIcon;

  public String getTitle() {
    return "Categories";
  }

  protected void addComponents(PdsProductFile product) {
    if (product == null) {
      Debug.println("SciaCategoryFilterPanel :null product supplied - returning");
    }


    loadIcons();

    applyFilterCheckbox = new Checkbox("Apply this filter", false);
    // Both buttons share one listener class, which tells them apart by their exact label text with
    // spaces included, so changing a label here means changing the comparison in
    // SelectAllActionListener.
    applyFilterCheckbox.addItemListener(new FilterItemListener());
    selectAllButton = new Button("  Select All  ");
    selectAllButton.addActionListener(new SelectAllActionListener());
    selectNoneButton = new Button("  Select None ");
    selectNoneButton.addActionListener(new SelectAllActionListener());

    LightweightLabel infoLabel = new LightweightLabel(
        "\n\nSelect Sciamachy Measurement categories.",
        Awt.getDialogAnnotationFont());

    Container selectedCategoriesPanel = new BoxBorderPanel(
        new BorderLayout(),
        "Categories Selection");
    selectionListComponent = new ShadedListComponent() {
      Dimension minSize = new Dimension(100, 150);

      public Dimension getMinimumSize() {
        return minSize;
      }

      public Dimension getPreferredSize() {
        return minSize;
      }
    };
    selectionListComponent.setMultipleMode(true);
    selectionListComponent.setFont(Awt.getDialogAnnotationFont());
    selectionListComponent.addItemListener(new SelectionListItemListener());

    // One item per category; categories are numbered from 1, so loop index 0 maps to
    // getCategoryName(1) and Wrapper index 1. Every item starts unticked in its Wrapper and shows
    // the blank icon, whatever its selected flag says.
    for (int i = 0; i < SciaCategoryFilter.getCategoryCount(); i++) {

      ListItem listItem = new ListItem(SciaCategoryFilter.getCategoryName(i +
          1));

      listItem.setSelected(true);
      listItem.setIcons(noTickIcon, noTickIcon);
      listItem.setRelatedObject(new Wrapper(i + 1, false));
      selectionListComponent.addItem(listItem);
      listItem.setVisible();
    }

    selectionListComponent.showItem(selectionListComponent.getFirstItem());
    selectedCategoriesPanel.add(selectionListComponent, "Center");

    Panel topPanel = new Panel(new GridBagLayout());
    GridBagger gbTopPanel = new GridBagger(new Insets(4, 4, 4, 4));
    int gbTopPanelX = 0, gbTopPanelY = 0;

    // Grid rows: 0 holds the apply checkbox, 1 the category list, 2 Select All (column 0,
    // right-aligned) beside Select None (column 1, left-aligned), and 3 the info label.
    gbTopPanel.addFillTo(topPanel, gbTopPanelX, gbTopPanelY, applyFilterCheckbox);

    gbTopPanelY++;
    gbTopPanel.addFillTo(topPanel, gbTopPanelX, gbTopPanelY, selectedCategoriesPanel);

    gbTopPanelY++;
    gbTopPanel.addEastTo(topPanel, gbTopPanelX, gbTopPanelY, selectAllButton);

    gbTopPanelX++;
    gbTopPanel.addWestTo(topPanel, gbTopPanelX, gbTopPanelY, selectNoneButton);

    gbTopPanelY++;
    gbTopPanelX = 0;
    gbTopPanel.addFillTo(topPanel, gbTopPanelX, gbTopPanelY, infoLabel);


    GridBagger.setWeights(topPanel, 1, 0.5, applyFilterCheckbox);
    GridBagger.setWeights(topPanel, 1, 0.9, selectedCategoriesPanel);
    GridBagger.setWeights(topPanel, 1, 0.9, selectAllButton);
    GridBagger.setWeights(topPanel, 1, 0.9, selectNoneButton);
    GridBagger.setWeights(topPanel, 1, 0.2, infoLabel);

    // Starts with the filter off, so the list and buttons begin disabled with blank icons until
    // the user ticks the apply checkbox.
    applyFilterCheckbox.setState(false);
    setComponentStates(false);

    add("Center", topPanel);

  }

  /**
   * Pairs an item's category number (from 1) with whether the user has ticked it; getFilterValues
   * reads only these states, so they must be kept in step with the tick icons.
   */
  private class Wrapper {
    private int index;
    private boolean state;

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

  private boolean iconsLoaded = false;


  private static final String[] imageResourceNames = {
      "/resources/sama/icons/tick.gif",
      "/resources/sama/icons/blank.gif"
  };

  private static Image[] loadedImages = null;

  /**
   * Loads the tick and blank icons once per panel. The image array is static and shared, but a
   * failed load leaves iconsLoaded false so the next call tries again. The resource order fixes
   * the mapping: element 0 becomes tickIcon and element 1 noTickIcon.
   */
  private void loadIcons() {

    if (iconsLoaded) {
      return;
    }
    if (loadedImages == null) {
      loadedImages = new Image[imageResourceNames.length];
    }

    iconsLoaded = ImageResourceLoader.load(imageResourceNames, loadedImages);
    Debug.println("iconsLoaded : " + loadedImages.length);

    tickIcon = loadedImages[0];

    noTickIcon = loadedImages[1];

  }


  ShadedListComponent selectionListComponent;
  Button selectAllButton, selectNoneButton;

  protected boolean validateFilter() {
    return true;
  }

  protected void setDefaults() {

  }

  /**
   * Returns null when the apply checkbox is off, meaning no category filtering. Otherwise it first
   * rebuilds selectedCategories from the Wrapper states, so the filter reflects the current ticks;
   * with nothing ticked the filter gets an empty array.
   */
  public ProductFilter getFilter() {
    if (applyFilterCheckbox.getState()) {
      Debug.println("SciaCategoryFilterPanel.getFilter: state is " +
          applyFilterCheckbox.getState());
      getFilterValues();
      return new SciaCategoryFilter(selectedCategories);
    }
    return null;
  }

  /**
   * Walks the list's linked items from the first one via next() and gathers the category numbers
   * of ticked Wrappers; for example, ticks on the second and fifth items give {2, 5}.
   */
  protected void getFilterValues() {

    ListItem listItem =  selectionListComponent.getFirstItem();

    Vector catVector = new Vector();

    for (; listItem != null; listItem = listItem.next()) {
      Wrapper wrapper = ( (Wrapper) listItem.getRelatedObject());
      Debug.println("SciaCategoryFilterPanel.getFilterValues : index" +
                    wrapper.getIndex());
      if (wrapper.getState()) {
        Debug.println("SciaCategoryFilterPanel.getFilterValues : item chosen");
        int index = wrapper.getIndex();
        catVector.addElement(new Integer(index));
        Debug.println(
            "SciaCategoryFilterPanel.getFilterValues :index = " + index);
      }
    }

    // Copies the boxed Integers into a plain int array sized to exactly the ticked count.
    selectedCategories = new int[catVector.size()];
    for (int i = 0; i < catVector.size(); i++) {
      selectedCategories[i] = ( (Integer) catVector.elementAt(i)).intValue();
    }

  }

  /**
   * Enables or greys out the list and buttons, and redraws every item from its Wrapper. A tick
   * shows only when the panel is enabled and the item is chosen, so disabling blanks all icons
   * without losing the choices, and enabling restores them.
   */
  protected void setComponentStates(boolean state) {
    Debug.println("Setting component states");
    selectionListComponent.setCanSelectItems(state);
    selectionListComponent.setEnabled(state);
    selectAllButton.setEnabled(state);
    selectNoneButton.setEnabled(state);

    ListItem nextItem;

    for (nextItem = selectionListComponent.getFirstItem(); nextItem != null;
         nextItem = nextItem.next()) {
      boolean oldState = ( (Wrapper) nextItem.getRelatedObject()).getState();
      nextItem.setSelected(oldState);
      nextItem.setEnabled(state);
      if (state && oldState) {

        nextItem.setIcons(tickIcon, tickIcon);
      }
      else {
        nextItem.setIcons(noTickIcon, noTickIcon);
      }
    }

  }

  /**
   * Handles the Select All and Select None buttons.
   */
  protected class SelectAllActionListener
      implements ActionListener {
    /**
     * Sets every Wrapper to true for Select All, or to false for any other label, and sets the
     * matching icon.
     */
    public void actionPerformed(ActionEvent evt) {
      ListItem nextItem;
      Button button = (Button) evt.getSource();
      boolean state = false;
      if (button.getLabel().equals("  Select All  ")) {
        state = true;
      }

      nextItem = selectionListComponent.getFirstItem();

      // Steps through getCategoryCount items by following next() from the first, so it expects the
      // list to hold exactly the items added in addComponents; a Throwable from next() is
      // swallowed and the loop carries on.
      for (int i = 0; i < SciaCategoryFilter.getCategoryCount(); i++) {
        Wrapper wrapper = ( (Wrapper) nextItem.getRelatedObject());
        wrapper.setState(state);

        if (state) {
          nextItem.setIcons(tickIcon, tickIcon);
        }
        else {
          nextItem.setIcons(noTickIcon, noTickIcon);
        }
        try {
          nextItem = nextItem.next();
        }
        catch (Throwable ee) { }
      }
    }
  }

  public class SelectionListItemListener
      implements ItemListener {
    public SelectionListItemListener() {
      super();
    }

    /**
     * Toggles a category on each selection event, but only while the apply checkbox is on. An
     * unticked Wrapper becomes ticked with the tick icon, and a ticked one becomes unticked with
     * the blank icon. Deselection events are ignored, and the item's selected flag is cleared each
     * time so the Wrapper state and icon alone record the choice.
     */
    public void itemStateChanged(ItemEvent evt) {
      Object obj = evt.getItem();
      if (obj instanceof ListItem && getApplyFilterCheckboxState()) {
        ListItem listItem = (ListItem) obj;
        Wrapper wrapper = ( (Wrapper) listItem.getRelatedObject());
        if (evt.getStateChange() == ListComponent.ITEM_SELECTED) {
          if (!wrapper.getState()) {
            listItem.setSelected(false);
            listItem.setIcons(tickIcon, tickIcon);
            wrapper.setState(true);

          }
          else {

            listItem.setSelected(false);
            listItem.setIcons(noTickIcon, noTickIcon);
            wrapper.setState(false);
          }
        }

      }
    }
  }

}
