/*
 * Adds mouse, keyboard and popup interaction to an image canvas for inspecting an image data set.
 * Mouse presses and drags, handled by MouseHandler, draw an XOR crosshair or rubber-band rectangle
 * and update a popup menu with the pixel coordinate, value and, when tie points exist, geographic
 * location. Releasing after a drag converts the rectangle to image coordinates and opens
 * SelectionPanel. The panel lists the corners and pixel count, runs StatisticsThread for mean,
 * standard deviation and maximum, can open a HistogramThread frame, and saves the area in a chosen
 * format. Arrow keys pan the view through KeyHandler.
 */
package sama.dataset.gui.image;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PrintJob;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;

import sama.dataset.DataSet;
import sama.dataset.ExtractedFieldValues;
import sama.dataset.ImageDataSet;
import sama.dataset.ImageTiePointDataSet;
import sama.gui.ActionThreadRunner;
import sama.gui.Awt;
import sama.gui.BoxBorderPanel;
import sama.gui.CloseWindowHandler;
import sama.gui.ErrorDialog;
import sama.gui.GridBagger;
import sama.gui.ImageViewCanvas;
import sama.gui.InfoFrame;
import sama.gui.LightweightLabel;
import sama.gui.LightweightPanel;
import sama.gui.PrintJobWithMargin;
import sama.gui.ProgressBar;
import sama.gui.ShadedMenu;
import sama.gui.WaitDialog;
import sama.gui.glyph.GlyphBlock;
import sama.gui.glyph.GlyphLine;
import sama.gui.glyph.SpaceGlyph;
import sama.gui.glyph.StyledText;
import sama.gui.plot.CartesianGraphCanvas;
import sama.gui.plot.GraphData;
import sama.hdf.GeneralRasterImage;
import sama.hdf.Hdf;
import sama.hdf.HdfFile;
import sama.image.ColorScale;
import sama.image.EagerImageProducer;
import sama.image.TiledImageProducer;
import sama.io.DelimitedTextWriter;
import sama.util.Debug;
import sama.util.ProgressWatcher;

/** Image Viewing and Control Canvas. */
public class ImageViewControls extends ImageViewCanvas {

  /**
   * Built lazily by createPopup on the first press; every mouse handler path after that assumes it
   * is non-null.
   */
  ShadedMenu	popupMenu;
  MenuItem	pixelLocation;
  MenuItem	pixelValue;
  MenuItem	geographicLocation;
  SelectionPanel	selectionPanel;
  /**
   * Holds a leading space plus the data set's unit name so it can be appended straight after the
   * value; it stays empty if the units lookup fails.
   */
  String	pixelUnits = "";

  /**
   * Set only by the constructor when a producer is supplied, and cleared by dispose; the
   * statistics, histogram and HDF paths read pixels and the colour scale through it.
   */
  TiledImageProducer tip = null;
  ImageDataSet	ids = null;
  ImageTiePointDataSet tp = null;

  /** Create a canvas with specified image. */
  public ImageViewControls(TiledImageProducer ip) {
    super(ip);

    // The test is false only when ip is null, and then all three fields stay null, so the canvas
    // has no pixel values, tie points or data-set-backed saving.
    if (ip instanceof TiledImageProducer) {
      tip = ip;
      // Assumes the producer's image data is an ImageDataSet; any other type fails here with a
      // ClassCastException.
      ids = (ImageDataSet) tip.getImageData();
      tp = ids.getTiePointDataSet();
    }

    // One handler serves both press/release and drag events because they share the selection
    // rectangle and the drawn-or-not flag.
    MouseHandler mh = new MouseHandler(this);
    addMouseListener(mh);
    addMouseMotionListener(mh);
    addKeyListener(new KeyHandler(this));
  }

  /**
   * Reports the current viewport size, not the full image, so layouts never grow the canvas beyond
   * what is already shown.
   */
  public Dimension getMaximumSize() {
    // May be not correct but for now size of current panel
    return getViewPortArea().getSize();
  }

  /**
   * Idempotent: after the first call it returns at once, so updateLabels can call it on every
   * mouse event. Item order starts as Pixel then Value; a Location item is later inserted at index
   * 1 by updateLabels.
   */
  void createPopup() {
    Debug.println(new StringBuffer().append("Create ")
      .append(popupMenu).toString());

    if ( popupMenu != null ) return;

    Awt.getParentFrame(this);

    popupMenu = new ShadedMenu("Image Pixels");

    pixelLocation = new MenuItem("Pixel (0,0)");
    pixelLocation.setEnabled(false);
    popupMenu.add(pixelLocation);

    // The Value item exists only with a data set, which is why later code checks pixelValue for
    // null before labelling it.
    if ( ids != null ) {
      pixelValue = new MenuItem("Value 0");
      pixelValue.setEnabled(false);

      popupMenu.add(pixelValue);
      try {
        pixelUnits = new StringBuffer().append(" ")
          .append(ids.getPixelUnits()).toString();
      } catch ( Throwable e ) {
        Debug.printStackTrace(e);
      }
    } else {
      pixelValue = null;
    }
    add(popupMenu);

    Debug.println(new StringBuffer().append("lab").append(popupMenu).toString());
  }

   /**
    * Lets the canvas take keyboard focus so KeyHandler receives arrow keys.
    */
   public boolean isFocusTraversable() {
     return true;
  }

  /**
   * Reuses one panel for the canvas's lifetime and only changes the rectangle it describes.
   */
  void showSelectionPanel(Rectangle selection) {
    if ( selectionPanel == null ) {
      selectionPanel = new SelectionPanel(this,
        Awt.getParentFrame(this), saveFormatNames);
    }
    selectionPanel.showPanel(selection);
  }

  public boolean haveTiePoints() {
    return tp != null;
  }

  public String getLocationString(Point p) {
    return getLocationString(p.x, p.y);
  }

  /**
   * Returns null when the image has no tie points; callers append the result as-is, so they show
   * the text "null" in that case.
   */
  public String getLocationString(int x, int y) {
    if ( tp == null ) return null;

    ImageTiePointDataSet.Location p = tp.interpolatedLocation(x, y);
    return p.toString();
  }

  /**
   * Tracks one selection at a time in canvas pixels: x and y are the anchor set on press, width
   * and height grow on drag. drawnSelection records whether the XOR outline is on screen, because
   * drawing it a second time erases it.
   */
  static class MouseHandler extends MouseAdapter implements MouseMotionListener {
    boolean	drawnSelection;
    boolean	dragIgnored;
    Rectangle	selection;
    String	locStr;
    String	valStr;

    private final ImageViewControls	owner;

    MouseHandler(ImageViewControls owner) {
      this.owner = owner;
      drawnSelection = false;
      // Starts true so a drag that does not begin with a press on this canvas is ignored.
      dragIgnored = true;
      selection = new Rectangle();
    }

    public void mouseReleased(MouseEvent evt) {
      Debug.println(evt);

      owner.requestFocus();		// Is it needed here??
      dragIgnored = true;
      // Locked against updateLabels, which reads and changes the same rectangle.
      synchronized( selection ) {

        if ( ! drawnSelection ) return;

        owner.popupMenu.hide();

        drawnSelection = false;
        // drawnSelection is cleared first, then the outline is drawn once more in XOR mode, which
        // removes it from the screen.
        drawSelection(owner.getGraphics());

        // A plain click leaves width and height at zero, so only a real drag opens the selection
        // panel.
        if ( (selection.width != 0)
          || (selection.height != 0) ) {
          try {
            // Converts the screen rectangle back to image scale, then offsets it by the visible
            // area's origin so the panel works in whole-image pixel coordinates.
            Rectangle s = owner.unscale(selection);
            s.translate(owner.getViewableAreaRect().x, owner.getViewableAreaRect().y);

            owner.showSelectionPanel(s);
          } catch ( Throwable e ) {
            Debug.printStackTrace(e);
          }
        }
        // Resets the rectangle so the next press starts from a clean anchor.
        selection.setBounds(0, 0, 0, 0);
      }
    }

    public void mousePressed(MouseEvent evt) {
      Debug.println(evt);
      dragIgnored = false;
      updateLabels(evt);
    }

    public void mouseEntered(MouseEvent evt) {
      owner.requestFocus();
    }

    /**
     * Drags are acted on only after a press on this canvas and until the following release.
     */
    public void mouseDragged(MouseEvent evt) {
      Debug.println(evt);
      if ( dragIgnored ) return;
      updateLabels(evt);
    }

    public void mouseMoved(MouseEvent evt) {}

    /**
     * Runs for presses and drags. It clamps the point to the visible image, converts it to image
     * coordinates, relabels the popup, redraws the XOR outline and reshows the popup near the
     * cursor.
     */
    void updateLabels(MouseEvent evt) {
      try {
        Point coord;
        owner.createPopup();

        boolean dragged = evt.getID() == MouseEvent.MOUSE_DRAGGED;

        int x = evt.getX();
        int y = evt.getY();
        Dimension size = owner.getSize();

        synchronized ( selection ) {
          // Clamps to the last on-screen pixel of the image so positions past the image edge still
          // map to a valid pixel.
          int m = owner.scaledUp(owner.getViewableAreaRect().width);
          if ( x >= m ) x = m - 1;
          m = owner.scaledUp(owner.getViewableAreaRect().height);
          if ( y >= m ) y = m - 1;

          // A drag may only extend right and down from the anchor; moving left or above it is
          // pinned to the anchor.
          if ( dragged ) {
            if ( x < selection.x ) x = selection.x;
            if ( y < selection.y ) y = selection.y;

            // Dragging back onto the anchor is treated like a fresh press: the outline is erased
            // and the size reset, so a crosshair is drawn again.
            if ( x == selection.x
              && y == selection.y ) {
              dragged = false;
              if ( drawnSelection ) drawSelection(owner.getGraphics());
              drawnSelection = false;
              selection.setSize(0, 0);
            }
          }
        }
        Debug.println(new StringBuffer().append("**** X:").append(x)
          .append("  uscaled->").append(owner.unscale(x))
          .append("  uscaledCeil->").append(owner.unscaleCeil(x))
          .append(" width:").append(size.width).toString());

        // Image-space pixel under the cursor: the unscaled screen offset plus the visible area's
        // origin.
        Point at = new Point(
        	owner.getViewableAreaRect().x + owner.unscale(x),
        	owner.getViewableAreaRect().y + owner.unscale(y)
        	);

        coord = owner.ids.getCoordinate(at);

        if ( dragged ) {
          // While dragging, the label reads as a range, from the Pixel text saved on the press to
          // the current coordinate.
          owner.pixelLocation.setLabel(new StringBuffer().append(locStr)
            .append(" to (").append(coord.x)
            .append(", ").append(coord.y).append(")").toString());
        } else {
          locStr = new StringBuffer().append("Pixel (")
            .append(coord.x).append(", ").append(coord.y).append(")")
            .toString();
          owner.pixelLocation.setLabel(locStr);
        }

        if ( owner.pixelValue != null ) {
          if ( dragged )
            owner.pixelValue.setLabel("Value -");
          else {
          	String val = "-";
          	try {
          		// Any failure reading the value leaves "-" in the label instead of aborting the
          		// update.
          		val = new StringBuffer().append(owner.tip.getPixelValueString(at.x, at.y))
          								.append(owner.pixelUnits)
            							.toString();
          	} catch(Exception e) {};

            owner.pixelValue.setLabel(new StringBuffer().append("Value ")
              .append(val).toString());
          }
        }

        if ( owner.haveTiePoints() ) {
          if ( owner.geographicLocation == null ) {
            // The placeholder text only sizes the item; it is inserted at index 1 so Location sits
            // between Pixel and Value.
            owner.geographicLocation = new MenuItem("Location +0.000 N, +0.000 E");
            owner.geographicLocation.setEnabled(false);
            owner.popupMenu.insert(owner.geographicLocation, 1);
          }

          if ( dragged ) {
            // During a drag the Value item is reused to show the end location, since the value of
            // a range has no single reading.
            if ( owner.pixelValue != null )
              owner.pixelValue.setLabel(new StringBuffer().
                append("          to ").append(owner.
                getLocationString(coord)).toString());
          } else {
            owner.geographicLocation.setLabel(new StringBuffer()
              .append("Location ").append(owner.getLocationString(coord))
              .toString());
          }

        }

        int xc;
        int yc;
        synchronized ( selection ) {
          Graphics g = owner.getGraphics();

          // Rounding through unscale then scaledUp snaps the outline to the top-left corner of the
          // on-screen image pixel, so the rectangle lines up with pixel boundaries at any zoom.
          xc = owner.scaledUp(owner.unscale(x));
          yc = owner.scaledUp(owner.unscale(y));

          // Erase before changing the rectangle, because XOR removal has to repeat exactly the
          // shape that was drawn.
          if ( drawnSelection ) drawSelection(g);

          drawnSelection = true;

          if ( dragged ) {
            selection.width = xc - selection.x;
            selection.height = yc - selection.y;
          } else {
            selection.x = xc;
            selection.y = yc;
          }
          drawSelection(g);
          g.dispose();
        }
        owner.popupMenu.invalidate();
        // Shows the popup up and to the left of the selection so the menu does not cover the area
        // being selected.
        owner.popupMenu.show(owner, xc - (selection.width + 40),
          yc - (selection.height + 100));
        owner.requestFocus();

      } catch ( Throwable e ) {
        Debug.printStackTrace(e);
      }
    }

    /**
     * Draws in XOR mode, so calling it twice with the same rectangle restores the screen. Line
     * thickness follows the zoom and is at least one pixel.
     */
    void drawSelection(Graphics g) {
      int lineThickness = Math.max(owner.scaledUp(1), 1);

      g.setColor(Color.white);
      g.setXORMode(Color.black);
      // Widens the rectangle by thickness minus one so the thick border covers the last selected
      // pixel too.
      int o = lineThickness - 1;

      Toolkit.getDefaultToolkit().sync();

      // A zero-size selection is a single point and is shown as a crosshair instead of a
      // rectangle.
      if ( (selection.width == 0) && (selection.height == 0) ) {
        drawCrossHair(g, selection.x, selection.y, lineThickness);
      } else
        g.drawRect(selection.x, selection.y, selection.width + o,
          selection.height + o);
    }

  }

  /**
   * Draws four arms around (xc, yc) that leave a gap at the centre. For thickness 1, j is 3 and k
   * is 3, so the arms cover 23 down to 3 pixels from the centre on each side. For thickness 2, j
   * is 4 and k is 5. Each extra pass shifts all four lines one pixel right and down to thicken
   * them.
   */
  static void drawCrossHair(Graphics g, int xc, int yc, int lineThickness) {

    int j = (int)(lineThickness * 1.5 + 0.5) + 1;
    int k = (int)(lineThickness * 2.5 + 0.5);
    int xLi = xc - j;
    int xRi = xc + k;
    int yBi = yc - j;
    int yTi = yc + k;
    int xL = xLi - 20;
    int xR = xRi + 20;
    int yB = yBi - 20;
    int yT = yTi + 20;

    for (int i = 0; i < lineThickness; i++) {
      g.drawLine(xc, yB, xc, yBi);
      g.drawLine(xc, yT, xc, yTi);
      g.drawLine(xL, yc, xLi, yc);
      g.drawLine(xR, yc, xRi, yc);
      xc++;
      yc++;
    }
  }

  /**
   * Closes the selection panel, which stops its worker threads, and drops references to the data
   * set, producer and popup before the superclass cleanup.
   */
  public void dispose() {
    Debug.println(new StringBuffer()
      .append("Dispose ImageViewControls ").append(selectionPanel).toString());
    if ( selectionPanel != null ) selectionPanel.dispose();
    ids = null;
    tip = null;
    popupMenu = null;
    super.dispose();
  }

  public void finalize() {
    dispose();
  }

  /**
   * With a tiled producer, the area is read eagerly from it; otherwise the superclass's default
   * image source is used.
   */
  protected ImageProducer getImageData(Rectangle area) {
    if ( tip != null )
      return new EagerImageProducer(tip, area);
    else
      return super.getImageData(area);
  }

  /**
   * Both overloads write the data set's real pixel values when one is present instead of the
   * superclass's data.
   */
  protected void savePixelValues(Rectangle from, DelimitedTextWriter out)
    throws IOException {
    if ( ids != null )
      ids.savePixelValues(from, out);
    else
      super.savePixelValues(from, out);
  }

  protected void savePixelValues(Rectangle from, DataOutput out)
    throws IOException {
    if ( ids != null )
      ids.savePixelValues(from, out);
    else
      super.savePixelValues(from, out);
  }

  /**
   * Writes an HDF raster image of the area. A direct-index colour scale also passes its palette,
   * so the file keeps the displayed colours. The file is closed even if writing fails, and nothing
   * is written when there is no data set.
   */
  protected void savePixelsToHdf(Rectangle from, File file)
    throws IOException {
    if ( ids != null ) {
      HdfFile	hdfFile = new HdfFile(file);

      try {
        ColorScale cs = tip.getColorScale();
        if ( cs.isDirectIndex() ) {
          new GeneralRasterImage(hdfFile, ids.getName(), ids,
          	(IndexColorModel)cs.getColorModel(), from);
        } else
          new GeneralRasterImage(hdfFile, ids.getName(), ids, from);
      } finally{
        hdfFile.close();
      }
    }
  }

  /**
   * HDF is handled here because it needs the data set; other formats go to the superclass. HDF
   * errors are reported in a dialog, not thrown, and the wait dialog's Done button is enabled in
   * both branches.
   */
  protected void saveImageAreaToFile(File file, int format, Rectangle area) {
    WaitDialog wd = WaitDialog.show(
      new StringBuffer()
      	.append("Saving Image data...\n")
      	.append("Width : ").append(area.width).append(" pixels\n")
      	.append("Height : ").append(area.height).append(" pixels\n")
      	.toString());
    if ( format == HDF ) {
      try {
        savePixelsToHdf(area, file);
      } catch ( Exception e ) {
        ErrorDialog.show("An error occured while saving the image:\n", e);
        Debug.printStackTrace(e);
      }
    } else
      super.saveImageAreaToFile(file, format, area);
    wd.enableDoneButton();
  }

  static class KeyHandler extends KeyAdapter {
    private final ImageViewControls	owner;
    KeyHandler(ImageViewControls owner) {
      this.owner = owner;
    }

    public void keyPressed(KeyEvent evt) {
      int key = evt.getKeyCode();
      // Pan step in pixels: 10 by default, 200 with Shift, and Ctrl divides by ten, giving 1 or
      // 20. Down and Right pass the negated step, Up and Left pass it as-is.
      int shift = evt.isShiftDown() ? -200 : -10;
      if ( evt.isControlDown() ) shift = shift / 10;

      switch ( key ) {
        case KeyEvent.VK_DOWN:
          owner.translate(0, -shift);
          break;
        case KeyEvent.VK_RIGHT:
          owner.translate(-shift, 0);
          break;
        case KeyEvent.VK_LEFT:
          owner.translate(shift, 0);
          break;
        case KeyEvent.VK_UP:
          owner.translate(0, shift);
          break;
      }

    }
  }


  /** Save formats */
  private static final String saveFormatExtension[] = {
    "hdf", "tiff", "ppm", "gif", "txt", "raw",
  };

  protected final String saveFormatNames[] = {
    "HDF GR", "TIFF", "PPM", "GIF", "Tab seperated Text", "Raw Data",
  };

  protected final int saveFormatId[] = {
    HDF, TIFF, PPM, GIF, TXT, RAW
  };

  /**
   * Id for HDF saving, checked in saveImageAreaToFile; the other format ids come from the
   * superclass.
   */
  protected static final int	HDF = 5;

  /**
   * Floating window describing the current selection: corners in pixels and location, pixel count,
   * statistics computed in a background thread, a histogram button, and export controls.
   */
  static class SelectionPanel extends InfoFrame
    implements ActionListener, ItemListener {

    LightweightLabel	pixelFromLabel;
    LightweightLabel	geoFromLabel;
    LightweightLabel	pixelToLabel;
    LightweightLabel	geoToLabel;
    LightweightLabel	pixelCountLabel;
    LightweightLabel	pixelAvgLabel;
    LightweightLabel	pixelSdLabel;
    LightweightLabel	pixelMaxLabel;
    LightweightPanel	statPanel;

    Choice	saveFormatChoice;
    ProgressBar	progressBar;
    Rectangle	selection;
    Frame	histogramFrame;

    /**
     * References to the running workers, kept so a new selection or closing the window can
     * interrupt them. StatisticsThread also compares itself with statThread to see whether it has
     * been replaced.
     */
    Thread	statThread;
    Thread	histogramThread;
    /**
     * Shared with the histogram frame's annotation, so mean and deviation appear there once the
     * statistics thread sets them.
     */
    StyledText	meanValueText;
    StyledText	sDevValueText;
    boolean	noHdf;

    private final ImageViewControls	owner;
    SelectionPanel(ImageViewControls owner, Frame parent,
    	String[] saveFormatNames) {
      super(parent, "Image Selection");
      this.owner = owner;
      meanValueText = new StyledText("");
      sDevValueText = new StyledText("");

      noHdf = true;

      // Menu Choice
      noHdf = !Hdf.isAvailable();
      if ( !noHdf ) saveFormatChoice.add(saveFormatNames[0]);
      for ( int i = 1; i < saveFormatNames.length; ++i )
        saveFormatChoice.add(saveFormatNames[i]);

      setResizable(false);
      pack();
    }

    /**
     * Closes any earlier histogram frame and interrupts earlier workers before describing the new
     * area. The window is centred only when it is first shown, so a moved window stays put.
     */
    void showPanel(Rectangle selection) {
      this.selection = selection;
      if ( histogramFrame != null ) {
        histogramFrame.dispose();
        histogramFrame = null;
      }
      if ( statThread != null ) statThread.interrupt();
      if ( histogramThread != null ) histogramThread.interrupt();

      updateInfo();

      if ( ! isVisible() )
        Awt.centerWindow(this, parent);

      showInfo();
    }

    /**
     * Closing the window also ends the histogram frame and asks both workers to stop.
     */
    public void hide() {
      if ( histogramFrame != null ) {
        histogramFrame.dispose();
        histogramFrame = null;
      }
      if ( statThread != null ) statThread.interrupt();
      if ( histogramThread != null ) histogramThread.interrupt();

      super.hide();
    }

    public void dispose() {
      Debug.println("Dispose Selection Panel");
      hide();
      super.dispose();
    }

    public void finalize() {
      dispose();
    }

    /**
     * Lays out three bordered groups in one column: Area, Statistics with a progress bar and
     * Histogram button, and Export. Each group carries on counting grid rows from the previous
     * one. The statistics group is kept in statPanel so updateInfo can hide it.
     */
    protected Component newPanelComponents() {
      LightweightPanel p = new LightweightPanel(new GridBagLayout());
      GridBagger gb = new GridBagger(new Insets(3, 3, 3, 3));
      int gx = 1;
      int gy = 0;

      Awt.getDialogFont();
      Font fieldFont = Awt.getDialogEntryFont();

      pixelFromLabel = new  LightweightLabel("(0, 0)");
      pixelToLabel = new  LightweightLabel("(0, 0)");
      geoFromLabel = new  LightweightLabel("(0, 0)");
      geoToLabel = new  LightweightLabel("(0, 0)");
      progressBar = new ProgressBar();

      pixelFromLabel.setIndented(true);
      pixelFromLabel.setMinColumns(30);
      pixelFromLabel.setFont(fieldFont);
      pixelToLabel.setIndented(true);
      pixelToLabel.setMinColumns(30);
      pixelToLabel.setFont(fieldFont);
      geoFromLabel.setIndented(true);
      geoFromLabel.setMinColumns(30);
      geoFromLabel.setFont(fieldFont);
      geoToLabel.setIndented(true);
      geoToLabel.setMinColumns(30);
      geoToLabel.setFont(fieldFont);

      // The long placeholder text sets a wide starting size for the value labels before real
      // numbers arrive.
      pixelCountLabel = new  LightweightLabel("0000000000000000000");
      pixelAvgLabel = new LightweightLabel("0000000000000000000");
      pixelSdLabel = new LightweightLabel("0000000000000000000");
      pixelMaxLabel = new LightweightLabel("0000000000000000000");

      pixelCountLabel.setIndented(true);
      pixelCountLabel.setMinColumns(30);
      pixelCountLabel.setFont(fieldFont);
      pixelAvgLabel.setIndented(true);
      pixelAvgLabel.setMinColumns(30);
      pixelAvgLabel.setFont(fieldFont);
      pixelSdLabel.setIndented(true);
      pixelSdLabel.setMinColumns(30);
      pixelSdLabel.setFont(fieldFont);
      pixelMaxLabel.setIndented(true);
      pixelMaxLabel.setMinColumns(30);
      pixelMaxLabel.setFont(fieldFont);

      saveFormatChoice = new Choice();

      // Area
      LightweightPanel cp = new BoxBorderPanel(new GridBagLayout(), "Area");

      LightweightLabel l;
      gb.addEastTo(cp, gx, gy, l = new LightweightLabel("Pixel From :"));
      GridBagger.setWeights(cp, 1, 0, l);
      gb.addEastTo(cp, gx+1, gy, pixelFromLabel);

      ++gy;
      gb.addEastTo(cp, gx, gy, l = new LightweightLabel("To :"));
      GridBagger.setWeights(cp, 1, 0, l);
      gb.addEastTo(cp, gx+1, gy, pixelToLabel);

      ++gy;
      gb.addEastTo(cp, gx, gy, l = new LightweightLabel("Location From :"));
      GridBagger.setWeights(cp, 1, 0, l);
      gb.addEastTo(cp, gx+1, gy, geoFromLabel);

      ++gy;
      gb.addEastTo(cp, gx, gy, l = new LightweightLabel("To :"));
      GridBagger.setWeights(cp, 1, 0, l);
      gb.addEastTo(cp, gx+1, gy, geoToLabel);

      GridBagger.col.addTo(p, 0, 0, cp);

      // Statistics
      cp = new BoxBorderPanel(new GridBagLayout(), "Statistics");
      statPanel = cp;

      gb.addEastTo(cp, gx, gy, new  LightweightLabel("Total Pixels :"));
      gb.addEastTo(cp, gx+1, gy, pixelCountLabel);

      ++gy;
      gb.addEastTo(cp, gx, gy, new LightweightLabel("Average Value :"));
      gb.addEastTo(cp, gx+1, gy, pixelAvgLabel);

      ++gy;
      gb.addEastTo(cp, gx, gy, new LightweightLabel("Standard Deviation :"));
      gb.addEastTo(cp, gx+1, gy, pixelSdLabel);

      ++gy;
      gb.addEastTo(cp, gx, gy, new LightweightLabel("Maximum :"));
      gb.addEastTo(cp, gx+1, gy, pixelMaxLabel);

      ++gy;
      gb.addTo(cp, gx, gy, 3, 1, GridBagConstraints.CENTER, progressBar);

      ++gy;
      // Extra vertical padding applies to every component added after this, including the Export
      // group.
      gb.getDefaultConstraints().insets.top = 6;
      gb.getDefaultConstraints().insets.bottom = 6;

      Button b;

      gb.addTo(cp, gx, gy, 3, 1, GridBagConstraints.CENTER, b = new Button("Histogram"));
      b.setActionCommand("HIST");
      b.addActionListener(this);

      GridBagger.col.addTo(p, 0, 1, GridBagConstraints.NORTHEAST, cp);

      // Export
      cp = new BoxBorderPanel(new GridBagLayout(), "Export");
      gb.addEastTo(cp, gx, gy, new LightweightLabel("Export Format :"));
      gb.addTo(cp, gx+1, gy, GridBagConstraints.CENTER, saveFormatChoice);

      ++gy;
      gb.addTo(cp, gx, gy, 3, 1, GridBagConstraints.CENTER, b = new Button("Save As..."));
      b.setActionCommand("SAVE");
      b.addActionListener(this);

      GridBagger.col.addTo(p, 0, 2, cp);

      GridBagger.setWeights(p, 0, 1, cp);

      return p;
    }

    /**
     * Fills the labels from the selection and restarts statistics. The "To" corner is the location
     * plus width and height, so bounds are inclusive: a 10 by 4 rectangle gives 11 times 5, or 55
     * pixels.
     */
    public void updateInfo() {
      if ( selection == null ) return;

      Point p = selection.getLocation();
      Point coord = owner.ids.getCoordinate(p);
      pixelFromLabel.setText(
        new StringBuffer()
          .append("(")
          .append(coord.x).append(", ").append(coord.y)
          .append(")")
          .toString()
      );
      geoFromLabel.setText(owner.getLocationString(coord));

      p.translate(selection.width, selection.height);
      coord = owner.ids.getCoordinate(p);

      pixelToLabel.setText(
        new StringBuffer()
          .append("(")
          .append(coord.x).append(", ").append(coord.y)
          .append(")")
          .toString()
      );
      geoToLabel.setText(owner.getLocationString(coord));
      pixelCountLabel.setText(Integer.toString(
        (selection.width + 1) * (selection.height + 1)));

      pixelAvgLabel.setText("-");
      pixelSdLabel.setText("-");
      pixelMaxLabel.setText("-");

      // Statistics run only on single-band data; for direct RGB images or a canvas without a
      // producer the group is hidden. pack is called each time its visibility changes so the
      // window resizes.
      if ( (owner.tip != null) && !owner.tip.getColorScale().isDirectRGB() ) {
        if ( !statPanel.isVisible() ) {
          statPanel.setVisible(true);
          pack();
        }
        statThread = ActionThreadRunner.start
        	(owner.new StatisticsThread(selection, progressBar));
      } else {
        if ( statPanel.isVisible() ) {
          statPanel.setVisible(false);
          pack();
        }
      }
    }

    public void itemStateChanged(ItemEvent evt) {
      evt.getSource();
    }

    public void actionPerformed(ActionEvent evt) {
      String cmd = evt.getActionCommand();
      evt.getSource();

      Debug.println(evt);

      // Example: with HDF missing, choosing TIFF gives index 0, which becomes 1 and selects the
      // "tiff" extension and TIFF id.
      if ( "SAVE".equals(cmd) ) {
        int menuIndex = saveFormatChoice.getSelectedIndex();
        if ( noHdf ) menuIndex++;
        owner.saveImageArea(menuIndex, selection);

      } else if ( "HIST".equals(cmd) ) {
        // Only one histogram frame exists per selection; later clicks bring it forward, and
        // showPanel or hide discards it.
        if ( histogramFrame == null ) {
          histogramFrame = new Frame("Image Histogram");
          histogramThread = ActionThreadRunner.start
          	(owner.new HistogramThread(selection, histogramFrame));
        } else
          histogramFrame.show();
      }

    }

  }

  /**
   * Suggests "image." plus the format's extension. A null file name means the dialog was
   * cancelled, in which case nothing is saved; otherwise it passes to the four-argument
   * saveImageArea.
   */
  private void saveImageArea(int menuIndex, Rectangle area) {
    // Get save Dialog
    FileDialog fd = new FileDialog(Awt.getParentFrame(this),
      "Save Selected Image", FileDialog.SAVE);
    // suggest file
    fd.setFile(
        new StringBuffer()
        .append("image.")
        .append(saveFormatExtension[menuIndex])
        .toString()
    );
    fd.show();
    String file = fd.getFile();
    String directory = fd.getDirectory();

    if ( file == null ) return;

    saveImageArea(file, directory, saveFormatId[menuIndex], area);
  }

  /**
   * Inner class so it reads the canvas's producer, data set and selection panel directly. It scans
   * the area row by row at minimum priority, updating progress and yielding between rows.
   */
  class StatisticsThread implements Runnable {
    private Rectangle	area;
    private ProgressWatcher	pw;

    StatisticsThread(Rectangle area, ProgressWatcher pw) {
      this.area = area;
      this.pw = pw;
    }

    public void run() {
      Thread.currentThread().setName("Image Statistics");
      Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

      Debug.println(new StringBuffer().append("Image Statistics ")
        .append(area).toString());

      if ( tip == null ) return;

      // Inclusive bounds give (width+1)*(height+1) pixels, computed in long so a large area cannot
      // overflow int.
      long N = ((long) area.width + 1) * (area.height + 1);
      double sum = 0;
      double sumSq = 0;

      int pixel = 0;

      int y = area.y;
      selectionPanel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      Awt.syncAndYield();
      int max = Integer.MIN_VALUE;
      Point maxAt = new Point(-1, -1);
      // Progress runs from 0 to area.height, one step per finished row.
      pw.setCompletedValue(area.height);

      for ( int r =0; r <= area.height; ++r ) {
        int x = area.x;
        for ( int p =0; p <= area.width; ++p ) {
          pixel = tip.getPixel(x, y);
          sum += pixel;
          sumSq += (double)pixel * pixel;
          if ( max < pixel ) {
            max = pixel;
            maxAt.x = x;
            maxAt.y = y;
          }
          ++x;
        }
        pw.setProgress(r);

        Awt.syncAndYield();
        // syncAndYield's sleep swallows an interrupt, so a worker the panel has replaced stops too.
        if ( Thread.currentThread().isInterrupted()
          || selectionPanel.statThread != Thread.currentThread() ) return;
        ++y;
      }

      selectionPanel.setCursor(Cursor.getDefaultCursor());
      selectionPanel.meanValueText.setText(Float.toString((float)(sum / N)));
      selectionPanel.pixelAvgLabel.setText(selectionPanel.meanValueText.getText());

      // Sample standard deviation from the running sums: sqrt((sumSq - sum*sum/N)/(N-1)). For
      // pixels 2, 4 and 6, sum is 12, sumSq is 56, so (56-48)/2 = 4 and the result is 2.
      double standardDeviation = Math.sqrt((sumSq - sum * sum / N) / (N - 1));

      selectionPanel.sDevValueText.setText(Float.toString((float) standardDeviation));
      selectionPanel.pixelSdLabel.setText(selectionPanel.sDevValueText.getText());

      // Converts the scan position of the first pixel with the largest value into the data set's
      // coordinate for display.
      Point coord = ids.getCoordinate(maxAt);

      selectionPanel.pixelMaxLabel.setText(new StringBuffer()
        .append(max)
        .append(" at (")
        .append(coord.x).append(",").append(coord.y)
        .append(")")
        .toString()
      );

      area = null;
    }
  }

  /**
   * Builds and shows its frame in the constructor on the calling thread, then fills the graph in
   * run on a worker thread. It also handles the frame's Print menu item.
   */
  class HistogramThread implements Runnable, ActionListener {
    Rectangle	area;
    CartesianGraphCanvas	graphView;
    private Frame	histogramFrame;

    HistogramThread(Rectangle area, Frame histogramFrame) {
      this.area = area;
      this.histogramFrame = histogramFrame;

      graphView = new CartesianGraphCanvas();
      histogramFrame.add(graphView);
      histogramFrame.addWindowListener(CloseWindowHandler.handler);

      MenuBar mb = new MenuBar();

      Menu m = new Menu("File");
      MenuItem mi;

      mi = new MenuItem("Print...");
      mi.setActionCommand("PRINT");
      m.add(mi);

      m.addActionListener(this);
      mb.add(m);

      histogramFrame.setMenuBar(mb);

      histogramFrame.setSize(550, 350);
      histogramFrame.show();
    }

    public void actionPerformed(ActionEvent evt) {
      evt.getSource();
      String cmd = evt.getActionCommand();

      if ( "PRINT".equals(cmd) ) {
        // getToolkit resolves to the enclosing canvas's toolkit. A null job means the user
        // cancelled the print dialog.
        PrintJob job = getToolkit().getPrintJob(histogramFrame, "Histogram", null);

        if ( job == null ) return; // Cancelled

         // Fix the Margins
        job = PrintJobWithMargin.fix(job);

        Graphics g = job.getGraphics();

        graphView.print(g);
        g.dispose();
        job.end();
      }
    }


    public void run() {
      Thread.currentThread().setName("Image Histogram");
      Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

      Debug.println(new StringBuffer().append("Image Histogram ")
        .append(area).toString());

      GlyphBlock left;
      graphView.getAnnotationLeft().appendText(
        new StringBuffer()
          .append(ids.getName()).append("  ")
          .append(ids.getDescription())
          .toString()
        );
      graphView.getAnnotationLeft().appendText(
        ids.getDataFile().getFileTitle()
        );

      left = new GlyphBlock();
      left.setAlignment(GlyphBlock.RIGHT);
      left.appendText("From :");
      left.appendText("To :");

      Point pt = area.getLocation();
      Point coord = ids.getCoordinate(pt);

      GlyphBlock valueText = new GlyphBlock();
      valueText.setAlignment(GlyphBlock.LEFT);

      valueText.appendText(
          new StringBuffer()
            .append(" (")
            .append(coord.x).append(", ").append(coord.y)
            .append(") ")
            .append(getLocationString(coord))
            .toString()
        );

      pt.translate(area.width, area.height);
      coord = ids.getCoordinate(pt);

      valueText.appendText(
          new StringBuffer()
            .append(" (")
            .append(coord.x).append(", ").append(coord.y)
            .append(") ")
            .append(getLocationString(coord))
            .toString()
        );


      GlyphLine info = new GlyphLine(left, valueText);

      left = new GlyphBlock();
      left.setAlignment(GlyphBlock.RIGHT);
      left.appendText("Mean :");
      left.appendText("Standard Deviation :");

      valueText = new GlyphBlock();
      valueText.setAlignment(GlyphBlock.LEFT);
      // These are the panel's shared text objects, so the histogram annotation shows the
      // statistics once that thread sets them.
      valueText.add(selectionPanel.meanValueText);
      valueText.add(selectionPanel.sDevValueText);

      info.add(new SpaceGlyph("     "));
      info.add(left);
      info.add(valueText);

      graphView.getAnnotationLeft().appendText(info);


      long N = ((long) area.width + 1) * (area.height + 1);

      int pixel = 0;

      int y = area.y;
      int max = Integer.MIN_VALUE;

      double [] range = tip.getColorScale().getRange();

      ExtractedFieldValues xx = new ExtractedFieldValues(
          1, null, DataSet.histogramEntry);
      // One bin per integer value across the colour scale range, capped at 512. Example: range 0
      // to 99.5 gives 100 bins and trims the top to 99. Range 0 to 1000 gives 1001, cut to 512.
      // Counts between 256 and 512 keep the range unchanged.
      int bins = (int)(1.0 +  Math.abs(range[1] - range[0]));
      int bin = 0;
      if ( bins < 256 ) {
        range[1] = range[0] + bins - 1;
      } else if ( bins > 512 ) bins = 512;

      xx.initialiseHistogram(range[0], range[1], bins);

      graphView.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      graphView.getXAxis().setAutoRange(false);
      graphView.getXAxis().setDataRange(xx.getRange(), xx.getDataType());
      graphView.getXAxis().setRange(xx.getRange());

      int [] histogram = new int[bins];
      graphView.repaint();

      Awt.syncAndYield();

      for ( int r =0; r <= area.height; ++r ) {
        int x = area.x;
        for ( int p =0; p <= area.width; ++p ) {
          pixel = tip.getPixel(x, y);
          bin = xx.getBin(pixel);
          // A negative bin marks a value outside the histogram range, which is skipped. max tracks
          // the tallest bin, not the pixel value, to set the Y axis.
          if ( bin >= 0 ) {
            pixel = ++histogram[bin];
            if ( max < pixel ) {
              max = pixel;
            }
          }
          ++x;
        }
        Awt.syncAndYield();

        ++y;
      }

      // The Y axis spans zero to the tallest bin count; when no pixel falls in range max is still
      // Integer.MIN_VALUE.
      double [] yRange = new double[]{0, max};
      int [][] values = new int[][] {histogram};

      graphView.getYAxis().setDataRange(yRange, int.class);
      graphView.setData(new GraphData(xx.getValues(), values));
      graphView.enableAxisDialog();
      graphView.repaint();
      graphView.setCursor(Cursor.getDefaultCursor());

      area = null;
    }
  }

}
