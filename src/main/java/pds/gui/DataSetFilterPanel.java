/*
 * Builds the "Data Sets" filter panel. Its list holds a fixed MPH row, an optional SPH row, and
 * three groups: annotated, global annotated and measurement data sets. Each row carries a Wrapper
 * that pairs its Dsd with a tick flag. The inherited checkbox turns the list and the two buttons
 * on and off through setComponentStates, and the list and button listeners flip the Wrapper flags
 * and icons. getFilter then reads the flags back through getFilterValues into a DataSetFilter. The
 * list is built while the FilterPanel constructor is still running, and the Wrapper flags, not the
 * list selection, hold what is ticked.
 */
package pds.gui;

import synerio.io.SynerioDataFormat;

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
import java.util.NoSuchElementException;

import pds.io.DataSetFilter;
import pds.io.Dsd;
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

public class DataSetFilterPanel extends FilterPanel {
  /**
   * Field initializers in this class run only after the FilterPanel constructor has already called
   * addComponents. addComponents therefore works from its parameter, and this field is filled in
   * by the constructor body afterwards.
   */
  private PdsProductFile product = null;
  /**
   * Holds the ticked Dsds from the last getFilterValues call made with the checkbox on. It stays
   * null until then and keeps its old contents while the checkbox is off.
   */
  private Dsd[] selectedDsds = null;

  private Button selectAllButton;
  private Button selectNoneButton;


  private boolean iconsLoaded = false;
  private static Image productIcon;
  private static Image productSelectedIcon;
  private static Image tickIcon;
  private static Image noTickIcon;
  /**
   * Shared by every instance and filled by loadIcons. Slot order follows imageResourceNames: slot
   * 0 is the tick and slot 1 the blank icon.
   */
  private static Image[] loadedImages = null;

  /**
   * Order matters: loadIcons takes tickIcon from index 0 and noTickIcon from index 1.
   */
  private static final String[] imageResourceNames = {
          "/resources/sama/icons/tick.gif",
          "/resources/sama/icons/blank.gif"
  };
  /**
   * Has no initializer, so the list created by addComponents during the super constructor is not
   * overwritten when this class's field initializers run; the two buttons rely on the same rule.
   */
  ShadedListComponent selectionListComponent;

  /**
   * super(productFile) builds every component through addComponents before the product field is
   * assigned.
   */
  public DataSetFilterPanel(PdsProductFile productFile) {
    super(productFile);
    product = productFile;
  }  // DataSetFilterPanel

  // ------------------------------------------------------------------------------------------

  public static void main(String[] args) {
    ShadedFrame f = new ShadedFrame();

    f.setLayout(new BorderLayout());
    f.setBackground(Shaded.getBackground());
    f.setSize(300, 500);

    // If the format archive cannot be read, main stops. If only the product fails to open, prod
    // stays null, addComponents returns early and the frame shows an empty panel under its title.
    PdsProductFile prod = null;
    SynerioDataFormat pdsFormat;
    String formatRoot = "formats.dddb.2.3.ea4.zip";

    try {
      pdsFormat = new SynerioDataFormat(formatRoot);
    } catch (Throwable e) {
      e.printStackTrace();
      return;
    }

    try {
      prod = pdsFormat.openProduct("level_1b_product_8.en1");
    } catch (Throwable ee) {
      ee.printStackTrace();
    }

    DataSetFilterPanel tfp = new DataSetFilterPanel(prod);
    f.setTitle(tfp.getTitle());
    f.add(tfp, BorderLayout.CENTER);
    f.setResizable(true);
    f.show();
  }  // main

  // ------------------------------------------------------------------------------------------

  public ProductFilter getFilter() {
    // Returns null, meaning no data set filter, when the filter is not applied, nothing was
    // collected or the selection was empty.
    getFilterValues();
    // getFilterValues refreshes selectedDsds only while the checkbox is ticked. Testing
    // selectedDsds first also short-circuits when no product was given and the checkbox was never
    // created.
    if (selectedDsds != null && applyFilterCheckbox.getState())
      if (selectedDsds.length > 0)
        return new DataSetFilter(selectedDsds);
      else
        return null;
    else
      return null;
  }  // getFilter

  // -----------------------------------------------------------------------------------------

  public String getTitle() {
    return "Data Sets";
  }  // getTitle

  // ------------------------------------------------------------------------------------------

  protected void addComponents(PdsProductFile product) {
    // With no product nothing is created, not even applyFilterCheckbox or the list. Later calls
    // that read them, such as setComponentStates or getApplyFilterCheckboxState, therefore depend
    // on a product having been supplied.
    if (product == null) {
      Debug.println("DataSetFilterPanel :null product supplied - returning");
      return;
    }
    loadIcons();
    // Starts unticked, so the buttons and rows below are created disabled to match;
    // FilterItemListener enables them when the box is ticked.
    applyFilterCheckbox = new Checkbox("Apply this filter", false);
    applyFilterCheckbox.addItemListener(new FilterItemListener());

    selectAllButton = new Button("Select All ");
    selectAllButton.setEnabled(false);
    selectAllButton.addActionListener(new SelectAllActionListener());

    selectNoneButton = new Button("Select None");
    selectNoneButton.setEnabled(false);
    selectNoneButton.addActionListener(new SelectNoneActionListener());

    Container selectedDataSetsPanel =
            new BoxBorderPanel(new BorderLayout(), "Data Sets Selection");

    selectionListComponent =
            new ShadedListComponent() {
              // Minimum and preferred size are both pinned at 100 by 150 pixels, so the grid
              // layout sizes the list from this fixed value rather than from its contents.
              Dimension minSize = new Dimension(100, 150);

              public Dimension getMinimumSize() {
                return minSize;
              }

              public Dimension getPreferredSize() {
                return minSize;
              }
            };
    selectionListComponent.setFont(Awt.getDialogAnnotationFont());
    selectionListComponent.addItemListener(new SelectionListItemListener());
    // Multiple mode lets several rows be selected at once; the tick itself lives in each row's
    // Wrapper, not in the selection.
    selectionListComponent.setMultipleMode(true);


    ListItem mphItem = new ListItem("MPH - Main Product Header");
    mphItem.setName("MPH");

    selectionListComponent.addItem(mphItem);
    // The MPH row counts as ticked (Wrapper state true) but has no Dsd. getFilterValues never puts
    // it into the filter, and Select None leaves it ticked.
    mphItem.setRelatedObject(new Wrapper(null, true));

    mphItem.setVisible();
    mphItem.setSelected(false);
    mphItem.setIcons(tickIcon, tickIcon);
    mphItem.setEnabled(false);


    // -----------------------
    String sphDescription = null;
    // When getDataSetDescription throws NoSuchElementException, the SPH row is never added and
    // building carries on with the groups.
    try {
      sphDescription = product.getDataSetDescription("SPH");
      ListItem sphItem = new ListItem("SPH - " + sphDescription);
      selectionListComponent.addItem(sphItem);
      sphItem.setName("SPH");

      // Like MPH, this row is ticked but has no Dsd, so it shows as included but never appears in
      // the filter.
      sphItem.setRelatedObject(new Wrapper(null, true));
      sphItem.setSelected(false);
      sphItem.setIcons(tickIcon, tickIcon);
      sphItem.setEnabled(false);
    }   // try - no sph
    catch(NoSuchElementException e) {
    }

    // -----------------------------
    ListItem adsItem = new ListItem("Annotated Data Sets");
    adsItem.setIcons(noTickIcon, noTickIcon);
    adsItem.setEnabled(false);
    // Group header rows carry a null Dsd, so getFilterValues skips them even after Select All sets
    // their flag.
    adsItem.setRelatedObject(new Wrapper(null, false));

    // One counter runs across all three groups. With 2 annotated, 1 global and 3 measurement sets,
    // the labels run (0) (1), then (2), then (3) to (5).
    int dsdCount = 0;

    for (int i = 0; i < product.adsDsd.length; i++) {
      ListItem listItem = new ListItem("("+dsdCount++ + ")  " +product.adsDsd[i].name);
      // Each data set row starts unticked; its Wrapper holds the Dsd that getFilterValues collects
      // once the row is ticked.
      listItem.setRelatedObject(new Wrapper(product.adsDsd[i], false));
      listItem.setSelected(false);
      listItem.setIcons(noTickIcon, noTickIcon);
      listItem.setEnabled(false);
      adsItem.addItem(listItem);
    }

    selectionListComponent.addItem(adsItem);
    adsItem.setExpanded(false);   // not expanded as default
    adsItem.setVisible();
    adsItem.setSelected(false);

    // -----------------------------

    ListItem gAdsItem = new ListItem("Global Annotated Data Sets");
    gAdsItem.setIcons(noTickIcon, noTickIcon);
    gAdsItem.setEnabled(false);
    gAdsItem.setRelatedObject(new Wrapper(null, false));

    for (int i = 0; i < product.gAdsDsd.length; i++) {
      ListItem listItem = new ListItem("("+dsdCount++ + ")  " +product.gAdsDsd[i].name);
      listItem.setRelatedObject(new Wrapper(product.gAdsDsd[i], false));
      listItem.setSelected(false);
      listItem.setIcons(noTickIcon, noTickIcon);
      listItem.setEnabled(false);
      gAdsItem.addItem(listItem);
    }

    selectionListComponent.addItem(gAdsItem);
    gAdsItem.setExpanded(false);   // not expanded as default
    gAdsItem.setVisible();
    gAdsItem.setSelected(false);


    // -----------------------------

    ListItem mdsItem = new ListItem("Measurement Data Sets");
    mdsItem.setIcons(noTickIcon, noTickIcon);
    mdsItem.setEnabled(false);
    mdsItem.setRelatedObject(new Wrapper(null, false));

    for (int i = 0; i < product.mdsDsd.length; i++) {
      ListItem listItem = new ListItem("("+dsdCount++ + ")  " +product.mdsDsd[i].name);
      listItem.setRelatedObject(new Wrapper(product.mdsDsd[i], false));
      listItem.setSelected(false);
      listItem.setIcons(noTickIcon, noTickIcon);
      listItem.setEnabled(false);
      mdsItem.addItem(listItem);
    }

    selectionListComponent.addItem(mdsItem);
    mdsItem.setExpanded(true);   // expanded as default
    mdsItem.setVisible();
    mdsItem.setSelected(false);


    selectionListComponent.showItem(mphItem);

    selectedDataSetsPanel.add(selectionListComponent, BorderLayout.CENTER);

    // --------------------
    String information =
            "Select which data sets may be written to the child product.\n"
                    + "Some data sets may not provide records for the selected \n"
                    + "granules. Global Annotated Data Sets are unaffected by the granule filters.";

    LightweightLabel infoLabel =
            new LightweightLabel(
                    information,
                    Awt.getDialogAnnotationFont());

    // --------------------
    Panel topPanel = new Panel(new GridBagLayout());
    // Grid layout: checkbox in row 0, list in row 1, Select All and Select None side by side in
    // columns 0 and 1 of row 2, info label in row 3.
    GridBagger gbTopPanel = new GridBagger(new Insets(4, 4, 4, 4));

    int gbTopPanelX = 0;
    int gbTopPanelY = 0;
    gbTopPanel.addFillTo(topPanel, gbTopPanelX, gbTopPanelY, applyFilterCheckbox);

    gbTopPanelY++;

    gbTopPanel.addFillTo(topPanel, gbTopPanelX, gbTopPanelY, selectionListComponent);
    gbTopPanelY++;

    gbTopPanel.addEastTo(topPanel, gbTopPanelX, gbTopPanelY, selectAllButton);
    gbTopPanelX++;
    gbTopPanel.addWestTo(topPanel, gbTopPanelX, gbTopPanelY, selectNoneButton);
    gbTopPanelY++;
    gbTopPanelX = 0;

    gbTopPanel.addFillTo(
            topPanel, gbTopPanelX, gbTopPanelY++, infoLabel);

    // Every cell shares x weight 1.0; the list and button row get y weight 0.9, so extra height
    // goes mostly to them.
    GridBagger.setWeights(topPanel, 1.0, 0.5, applyFilterCheckbox);
    GridBagger.setWeights(topPanel, 1.0, 0.9, selectionListComponent);
    GridBagger.setWeights(topPanel, 1.0, 0.9, selectAllButton);
    GridBagger.setWeights(topPanel, 1.0, 0.9, selectNoneButton);
    GridBagger.setWeights(topPanel, 1.0, 0.2, infoLabel);
    // setDefaults does nothing here, so the panel starts with every data set row unticked as built
    // above.
    setDefaults();
    add(BorderLayout.CENTER, topPanel);
  }  // addComponents

  // ------------------------------------------------------------------------------------------

  private void loadIcons() {
    // Returns early once a load has succeeded. iconsLoaded holds the loader's success flag, so a
    // failed load is tried again on the next call.
    if (iconsLoaded) {
      return;
    }

    // The array is static, so it is allocated once and reused by every panel.
    if (loadedImages == null) {
      loadedImages = new Image[imageResourceNames.length];
    }
    iconsLoaded = ImageResourceLoader.load(imageResourceNames, loadedImages);
    tickIcon = loadedImages[0];
    noTickIcon = loadedImages[1];
  }  // loadIcons

  /**
   * Model object stored as each ListItem's related object. dsd is null for the MPH, SPH and group
   * header rows, and state is the tick flag that the listeners set and getFilterValues reads.
   */
  private class Wrapper {
    private Dsd dsd;
    private boolean state;

    Wrapper(Dsd dsd, boolean state) {
      this.state = state;
      this.dsd = dsd;
    }  // Wrapper

    public void setDsd(Dsd dsd) {
      this.dsd = dsd;
    }

    public Dsd getDsd() {
      return dsd;
    }

    public void setState(boolean s) {
      if (dsd != null) {
      }
      this.state = s;
    }

    /**
     * Both branches return the same flag, so the result does not depend on whether a Dsd is
     * present.
     */
    public boolean getState() {
      if (dsd != null)
        return this.state;
      else
        return state;
    }
  }

  // ------------------------------------------------------------------------------------------
  // Implementation of abstract methods
  // ------------------------------------------------------------------------------------------

  protected boolean validateFilter() {
    // always true as there are no text fields where the input must be checked

    return true;
  }  // validateFilter

  // ------------------------------------------------------------------------------------------

  protected void setDefaults() {
  }  // setDefaults

  // ------------------------------------------------------------------------------------------

  protected void getFilterValues() {
    // Runs only with the filter applied; otherwise selectedDsds keeps whatever it held before.
    if (applyFilterCheckbox != null && applyFilterCheckbox.getState()) {
      // Ticking a row clears its list selection (SelectionListItemListener), so every row is read.
      java.util.Vector rows = new java.util.Vector();
      for (ListItem row = selectionListComponent.getFirstItem(); row != null; row = row.next())
        rows.addElement(row);
      ListItem[] items = new ListItem[rows.size()];
      rows.copyInto(items);
      // One entry per ticked row that has a Dsd. For example, three rows with the middle one
      // unticked give {dsd, dsd}.
      java.util.Vector dsds = new java.util.Vector();
      Wrapper wrapper = null;
      for (int i = 0; i < items.length; i++) {
        wrapper = (Wrapper) items[i].getRelatedObject();
        // The null check excludes the MPH and SPH rows (ticked but Dsd-less) and the group
        // headers.
        if (wrapper.getState() && wrapper.getDsd() != null)
          dsds.addElement(wrapper.getDsd());
      }
      selectedDsds = new Dsd[dsds.size()];
      dsds.copyInto(selectedDsds);
    }  // if state
  }  // getFilterValues

  // ------------------------------------------------------------------------------------------

  protected void setComponentStates(boolean state) {
    // Called by FilterItemListener with the checkbox's new state. It turns list selection, both
    // buttons and every row on or off together.
    selectionListComponent.setCanSelectItems(state);
    selectAllButton.setEnabled(state);
    selectNoneButton.setEnabled(state);

    ListItem nextItem = selectionListComponent.getFirstItem();
    while (nextItem != null) {
      Wrapper wrapper = (Wrapper) nextItem.getRelatedObject();
      // Icons are redrawn from each Wrapper flag, so rows that are enabled again show the ticks
      // they had before being disabled.
      boolean oldState = wrapper.getState();
      ListItem baseItem = nextItem.getBaseItem();
      if (oldState) {
        nextItem.setIcons(tickIcon, tickIcon);
      } else {
        nextItem.setIcons(noTickIcon, noTickIcon);
      }
      nextItem.setEnabled(state);
      try {
        nextItem = nextItem.next();
      } catch (Throwable ee) {
        Debug.println("Could not get next item");
        ee.printStackTrace();
      }
    }  // for all items
  }  // setComponentStates

  // ------------------------------------------------------------------------------------------
  // GUI listener classes
  // ------------------------------------------------------------------------------------------

  protected class SelectionListItemListener implements ItemListener {
    // -----------------------------------------------------------
    public void itemStateChanged(ItemEvent evt) {
      String label = ((ListItem) evt.getItem()).getName();
      int stateChange = evt.getStateChange();

      ListItem selectedItem = (ListItem) evt.getItem();
      ListItem baseItem = selectedItem.getBaseItem();

      // Reacts only while the filter is applied, and only to selection and deselection events.
      if (applyFilterCheckbox.getState() == true &&
              (stateChange == ListComponent.ITEM_SELECTED
                      || stateChange == ListComponent.ITEM_DESELECTED)
              ) {
        // A row that is its own base item is treated as a group. Every following row at a deeper
        // level, up to the next row at its level or above, is ticked on selection or unticked on
        // deselection. For example, selecting the measurement header with three data sets beneath
        // ticks those three. The group row's own flag is left unchanged.
        if (selectedItem == baseItem) {
          int topLevel = selectedItem.getLevel();
          // Any exception during the walk ends it silently, leaving the rows already visited
          // changed.
          try {
            ListItem nextItem = selectedItem.next();
            while (nextItem != null
                    && nextItem.getLevel() > topLevel) {
              Wrapper wrapper = (Wrapper) nextItem.getRelatedObject();
              if (stateChange == ListComponent.ITEM_SELECTED) {
                nextItem.setIcons(tickIcon, tickIcon);
                wrapper.setState(true);
              } else {
                nextItem.setIcons(noTickIcon, noTickIcon);
                wrapper.setState(false);
              }
              nextItem = nextItem.next();
            }
          } catch (Throwable ee) {
          }
        } else {
          // A single data set row toggles on each selection event: unticked becomes ticked and
          // ticked becomes unticked.
          Wrapper wrapper = (Wrapper) selectedItem.getRelatedObject();

          if (evt.getStateChange() == ListComponent.ITEM_SELECTED) {
            if (wrapper.getState() == false) {
              ((ListItem) evt.getItem()).setIcons(tickIcon, tickIcon);
              wrapper.setState(true);
              // Clearing the list selection means the next click selects the row again and fires
              // another ITEM_SELECTED, so repeated clicks keep toggling; deselection events on
              // these rows are ignored.
              selectedItem.setSelected(false);

            } else {
              ((ListItem) evt.getItem()).setIcons(noTickIcon, noTickIcon);
              wrapper.setState(false);
              selectedItem.setSelected(false);
            }
          }
        }
      }
    }  // itemStateChanged
  }  // SelectionListItemListener

  // ------------------------------------------------------------------------------------------

  protected class SelectAllActionListener implements ActionListener {
    // -----------------------------------------------------------
    public void actionPerformed(ActionEvent evt) {
      // Sets every row's flag to true, headers included; headers still add nothing to the filter
      // because their Dsd is null.
      ListItem nextItem = selectionListComponent.getFirstItem();
      // baseItem is taken once from the first row, so only a row equal to that item keeps its
      // icon; every other row gets the tick icon.
      ListItem baseItem = nextItem.getBaseItem();
      while (nextItem != null) {
        Wrapper wrapper = (Wrapper) nextItem.getRelatedObject();
        wrapper.setState(true);
        if (nextItem != baseItem) {
          nextItem.setIcons(tickIcon, tickIcon);
        }
        try {
          nextItem = nextItem.next();
        } catch (Throwable ee) {
        }
      }  // while
    }  // actionPerformed
  }  // SelectAllActionListener

  // ------------------------------------------------------------------------------------------

  protected class SelectNoneActionListener implements ActionListener {
    // -----------------------------------------------------------
    public void actionPerformed(ActionEvent evt) {
      ListItem nextItem = selectionListComponent.getFirstItem();
      while (nextItem != null) {
        // MPH and SPH rows are matched by the names set in addComponents and keep their ticked
        // state; every other row, group headers included, is unticked.
        if (!(nextItem.getName().equals("MPH") || nextItem.getName().equals("SPH"))) {
          nextItem.setIcons(noTickIcon, noTickIcon);
          Wrapper wrapper = (Wrapper) nextItem.getRelatedObject();
          wrapper.setState(false);
        }
        try {
          nextItem = nextItem.next();
        } catch (Throwable ee) {
        }
      }  // while
    }  // actionPerformed
  }  // SelectNoneActionListener
}
