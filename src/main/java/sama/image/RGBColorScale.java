package sama.image;

import java.awt.Color;
import java.awt.image.DirectColorModel;

/** class to rerpesent a Color scale with 0 residing to black and white representing
 *  the 3 byte rgb value supplied as int
 */
class RGBColorScale extends ColorScale {
  private static final int     darkestValue = 0;
  private static final int   lightestValue  = 0x00ffffff;
  private int                range;
  private float              scale;

  private final static int   datumSize = 3;
  private final static boolean signed = false;

  /** colortable with just black and white, because values inbetween are
   *  interpolated by matching rgb color components.
   *
   *  The component mask requires specific alignment of black and white pixels !!!
   */
  private final static Color colorTable[] = { Color.black
                                             ,Color.white
                                            };

  //~--- constructors ---------------------------------------------------------

  /** constructor: calls ColorScale's constructor with the colortable defined
   *  above and creates the direct color model
   */
  protected RGBColorScale () {
    super ( colorTable );
    range = lightestValue - darkestValue + 1;
    // Builds cm right after the superclass is set up, so getRGB has a model once the object
    // exists.
    createColorMap();
  }

  //~--- methods --------------------------------------------------------------

  /** Tests if the pixel values are really indexes into a color map.
   *  @return false always
   */
  @Override
  public boolean isDirectIndex() {
    return false; // use style direct color model at graphics object, then direct index goes wrong
  }

  /** the pixel values are rgb values
   *  @return true always
   */
  public final boolean isDirectRGB() {
    return true;
  }

  /** Scale Datum Type
   *  @return true always
   */
  @Override
  public boolean isIntegerValue () {
    return true;
  }

  /** number of representable Datum values
   */
  public double getTotalRange () {
    return range;
  }

  /** Range of contributing data values
   *  @return Java double array [minValue, maxValue]
   */
  public double[] getRange () {
    double dRange[] = new double[2];

    dRange[0] = 0;
    // Same as lightestValue (0xffffff), the largest 24-bit rgb value.
    dRange[1] = 16777215;

    return dRange;
  }

  /** don't set value: scale is fixed black/white, though depending on component value
   */
  public void setRange (double[] range) {}

  //~--- get methods ----------------------------------------------------------

  /** result is the 8 bit color component (any color). No best fitting color performed.
   */
  public byte getColorIndex (int value) {
    // Keeps only the low 8 bits, the blue component under the masks of createColorMap, e.g.
    // 0x123456 gives 0x56; as a signed byte 0xff reads as -1.
    return (byte)(value & 0xff);
  }

  /** result is the 8 bit color component (any color). No best fitting color performed.
   */
  public byte getColorIndex (float value) {
    // Math.round(float) already yields an int, so no cast is needed here.
    return getColorIndex (java.lang.Math.round(value));
  }

  /** result is the 8 bit color component (any color). No best fitting color performed.
   */
  public byte getColorIndex (double value) {
    // Math.round(double) yields a long, so the cast is needed; values beyond the int range wrap.
    return getColorIndex ((int)java.lang.Math.round(value));
  }

  /** result is the int index directly.
   */
  @Override
  public int getIntegerColorValue (int i) {
    return i;
  }

  /** result is float converted from index.
   */
  @Override
  public float getFloatColorValue (int i) {
    return (float) getIntegerColorValue (i);
  }

  @Override
  public double getDoubleColorValue (int i) {
    return (double) getIntegerColorValue (i);
  }

  // neede threshold values to discriminate different classes.
  // now the rgb at the 24 most significant bits are the classes !!!!
  @Override
  public int getIntegerThresholdValue (int i) {
    return 0;
  }
  @Override
  public float getFloatThresholdValue (int i) {
    return (float) getIntegerThresholdValue (i);
  }

  @Override
  public double getDoubleThresholdValue (int i) {
    return (double) getIntegerThresholdValue (i);
  }

  /** rgb from the color model
   */
  @Override
  public int getRGB(int i) {
    // Passes the int straight to the direct model, so it must hold packed rgb rather than an
    // index.
    return cm.getRGB(i);
  }

  /** same as int value
   */
  @Override
  public int getRGB(float f) {
    // The cast truncates toward zero, e.g. 255.9 becomes 255.
    return getRGB((int)f);
  }

  /** same as int value
   */
  @Override
  public int getRGB(double d) {
    return getRGB((int)d);
  }

  //~--- methods --------------------------------------------------------------

  /** ColorScale.getColorIndex() and getFloatColorValue() are overridden here
   */
  @Override
  protected void updateColorValues () {
  }

  /** ColorScale.getColorIndex() and getFloatColorValue() are overridden here
   */
  @Override
  protected void updateRange () {
  }

  /** creates a 32 bit direct color model with 8 bit r, g and b components
   *  and no alpha
   */
  @Override
  protected void createColorMap () {
    // Only the low 24 bits carry color; with a zero alpha mask every pixel is opaque and the top
    // byte is ignored.
    cm = new DirectColorModel(32, //bit size
                              0x00ff0000, //r mask
                              0x0000ff00, //g
                              0x000000ff, //b mask
                              0x00000000  //a mask
                             );
  }
}
