/*
 * Offers two checkboxes that choose whether the PMD and fractional polarisation measurement data
 * sets are produced, and turns them into a SciaOptionsFilter. addComponents stacks each checkbox
 * in its own bordered panel below the apply checkbox, and setComponentStates enables or greys them
 * out as that checkbox changes. getFilter copies the two checkbox states into onPMD and onfracPol
 * through getFilterValues and builds the filter from them, returning null when the filter is not
 * applied.
 */
package synerio.gui;

import synerio.io.SynerioDataFormat;
import synerio.io.SciaOptionsFilter;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import pds.gui.FilterPanel;
import pds.io.PdsProductFile;
import pds.io.ProductFilter;

import sama.gui.Awt;
import sama.gui.BoxBorderPanel;
import sama.gui.GridBagger;
import sama.gui.LightweightLabel;
import sama.gui.Shaded;
import sama.gui.ShadedFrame;
import sama.util.Debug;

public class SciaOptionsFilterPanel extends FilterPanel {

  private PdsProductFile product = null;
  private int selectedCategories[];

  public SciaOptionsFilterPanel(PdsProductFile product) {
    super(product);

    product = product;

  }

  /**
   * Opens a frame with the panel for a sample product. A failed format load leaves main, while a
   * failed product open still builds the panel with a null product.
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


    SciaOptionsFilterPanel cfp = new SciaOptionsFilterPanel(prod);

    f.add(cfp, BorderLayout.CENTER);

    f.setResizable(true);
    f.show();

  }

  static private Image productIcon;
  static private Image productSelectedIcon;
  static private Image tickIcon;
  static private Image noTickIcon;

  public String getTitle() {
    return "Options PMD/Fractional Polarisation";
  }

  protected void addComponents(PdsProductFile product) {
    if (product == null) {
      Debug.println("SciaOptionsFilterPanel :null product supplied - returning");
    }


    loadIcons();

    // The Select All and Select None buttons share one listener class, which tells them apart by
    // exact label text with spaces included.
    applyFilterCheckbox = new Checkbox("Apply this filter", false);
    applyFilterCheckbox.addItemListener(new FilterItemListener());
    selectAllButton = new Button("  Select All  ");
    selectAllButton.addActionListener(new SelectAllActionListener());
    selectNoneButton = new Button("  Select None ");
    selectNoneButton.addActionListener(new SelectAllActionListener());

    LightweightLabel infoLabel = new LightweightLabel(
        "\n\nSelect To prodcuce PMD or Fractional Ploarisation Values.The Default is that both are produced",
        Awt.getDialogAnnotationFont());

    // A single-column grid (zero rows means as many as needed) places the PMD panel above the
    // fractional polarisation panel.
    Container selectedCategoriesPanel = new BoxBorderPanel(
        new GridLayout(0, 1),
        "Options Selection");

    Container pmdPanel = new BoxBorderPanel(new FlowLayout(),
                                                  "PMD Selection");
    Container fracPolPanel = new BoxBorderPanel(new FlowLayout(),
        "Fractional Polarisation Selection");

    // Both options start unchecked, so applying the filter without touching them yields a filter
    // with both flags false.
    pmdCheckbox = new Checkbox("Produce PMD Measurement Data set", false);
    fracPolCheckbox = new Checkbox(
        "Produce Fractional Polarisation Measurement Data set", false);

    pmdPanel.add(pmdCheckbox);
    fracPolPanel.add(fracPolCheckbox);

    selectedCategoriesPanel.add(pmdPanel);

    selectedCategoriesPanel.add(fracPolPanel);

    Panel topPanel = new Panel(new GridBagLayout());
    GridBagger gbTopPanel = new GridBagger(new Insets(4, 4, 4, 4));
    int gbTopPanelX = 0, gbTopPanelY = 0;

    gbTopPanel.addFillTo(topPanel, gbTopPanelX, gbTopPanelY, applyFilterCheckbox);

    gbTopPanelY++;
    gbTopPanel.addFillTo(topPanel, gbTopPanelX, gbTopPanelY, selectedCategoriesPanel);

    gbTopPanelY++;
    gbTopPanel.addEastTo(topPanel, gbTopPanelX, gbTopPanelY, new Label(" "));

    gbTopPanelX++;
    gbTopPanel.addWestTo(topPanel, gbTopPanelX, gbTopPanelY, new Label(" "));

    gbTopPanelY++;
    gbTopPanelX = 0;
    gbTopPanel.addFillTo(topPanel, gbTopPanelX, gbTopPanelY, infoLabel);


    GridBagger.setWeights(topPanel, 1, 0.5, applyFilterCheckbox);
    GridBagger.setWeights(topPanel, 1, 0.9, selectedCategoriesPanel);
    GridBagger.setWeights(topPanel, 1, 0.9, selectAllButton);
    GridBagger.setWeights(topPanel, 1, 0.9, selectNoneButton);
    GridBagger.setWeights(topPanel, 1, 0.2, infoLabel);

    // Starts with the filter off, so both option checkboxes and the buttons begin disabled.
    applyFilterCheckbox.setState(false);
    setComponentStates(false);

    add("Center", topPanel);

  }


  /**
   * Flags passed to SciaOptionsFilter. They start true but are overwritten from the checkboxes on
   * every getFilter call made with the filter applied.
   */
  boolean onPMD = true;
  boolean onfracPol = true;

  private boolean iconsLoaded = false;


  private static final String[] imageResourceNames = {
      "/resources/sama/icons/tick.gif",
      "/resources/sama/icons/blank.gif"
  };

  private static Image[] loadedImages = null;

  private void loadIcons() {

  }

  Button selectAllButton, selectNoneButton;
  Checkbox pmdCheckbox, fracPolCheckbox;

  protected boolean validateFilter() {
    return true;
  }

  protected void setDefaults() {

  }

  /**
   * Returns null when the apply checkbox is off. Otherwise it reads both checkboxes first, so the
   * filter carries their current states; for example, only PMD checked gives
   * SciaOptionsFilter(true, false).
   */
  public ProductFilter getFilter() {
    if (applyFilterCheckbox.getState()) {
      Debug.println("SciaCategoryFilterPanel.getFilter: state is " +
          applyFilterCheckbox.getState());
      getFilterValues();
      return new SciaOptionsFilter(onPMD, onfracPol);
    }
    return null;
  }

  protected void getFilterValues() {
    onPMD = pmdCheckbox.getState();
    onfracPol = fracPolCheckbox.getState();
  }

  protected void setComponentStates(boolean state) {
    Debug.println("Setting component states");
    selectAllButton.setEnabled(state);
    selectNoneButton.setEnabled(state);

    pmdCheckbox.setEnabled(state);
    fracPolCheckbox.setEnabled(state);

  }

  /**
   * Handles the Select All and Select None buttons.
   */
  protected class SelectAllActionListener
      implements ActionListener {
    /**
     * Select All checks both options and any other label unchecks them. AWT's setState fires no
     * item event, so the new states reach the filter only when getFilterValues reads them later.
     */
    public void actionPerformed(ActionEvent evt) {
      Button button = (Button) evt.getSource();
      boolean state = false;
      if (button.getLabel().equals("  Select All  ")) {
        state = true;
      }
      pmdCheckbox.setState(state);
      fracPolCheckbox.setState(state);
    }
  }

}
