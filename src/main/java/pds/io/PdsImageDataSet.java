/*
 * Base image data set for PDS products: it shifts pixel coordinates to one-based, fetches the
 * acquisition time lazily from the product file's MPH sensing start, and builds the image
 * specification from the record count and the record format's minimum length. Subclasses supply
 * the default colour scale, and ScaledFormatter converts between raw pixel values and scaled
 * display text.
 */
package pds.io;

import synerio.types.Utc;

import java.awt.Point;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParsePosition;

import sama.dataset.DataSetLocation;
import sama.dataset.ImageDataSet;
import sama.dataset.meta.DataFileFormatEntry;
import sama.dataset.meta.DataSetRecordFormat;
import sama.image.ColorScale;
import sama.image.ImageData;
import sama.util.Debug;

public abstract class PdsImageDataSet extends ImageDataSet {

  protected Utc dataSetTime;

  public PdsImageDataSet(DataFileFormatEntry entry, DataSetLocation location)
              throws IOException {
    super(entry, location);
    Debug.println("Pds Image " + pixelSize + " bpp");
  }
  public  Point getCoordinate(Point at) {
    Point coord=super.getCoordinate(at);
    // Converts to one-based coordinates, so a Java point (0,0) is reported as (1,1).
    coord.translate(1, 1);
    return coord;
  }
  public  Point getJavaCoordinate(Point at) {
    // Copies the argument so the caller's Point is left unchanged.
    Point coord=new Point(at);
    coord.translate(-1, -1);
    return  super.getCoordinate(coord);
  }
  public String getAcquisitionTimeString() {

    // The time is cached after the first call, so the product header is read only once.
    if (dataSetTime == null) {
      // The cast requires the location's data file to be a PdsProductFile.
      dataSetTime = ((PdsProductFile)location.getDataFile()).getMph().sensingStart;
    }
    return dataSetTime.getExternalValue() + " UTC";
  }
  
  protected ImageSpecification initImageSpecification()
              throws IOException {
     DataSetRecordFormat meta = getMeta(entry, location);
    return new ImageSpecification(1, 0, 1, location.getRecordCount(),
                                  meta.getMinimumLength(), false, true);
  }


  protected abstract ColorScale getDefaultColorScale();

  /**
   * The quantity is ignored, so every quantity gets the same default scale.
   */
  protected ColorScale getDefaultColorScale(int quantity) {
    return getDefaultColorScale();
  }


  public static class ScaledFormatter
          implements ImageData.ValueFormatter {

    private final double scale;
    private final double offset;
    private final DecimalFormat fmt;

    public ScaledFormatter(double scale, double offset, DecimalFormat fmt) {
      this.scale = scale;
      this.offset = offset;
      this.fmt = fmt;
    }

    public final String intToString(int value) {
      return doubleToString(value);
    }

    public final double doubleValue(double value) {
      // Linear scaling, e.g. raw 100 with scale 0.5 and offset 10 gives 60.
      return (value * scale) + offset;
    }

    public final String doubleToString(double value) {
      return fmt.format(doubleValue(value));
    }

    public final double stringToDouble(String stringValue) {

      // A zero scale cannot be inverted, so 0.0 is returned instead of dividing by zero.
      if (scale == 0.0) {
        return 0.0;
      }

      // Parsing starts at index 0; a null result means no leading number could be read.
      Number parsed = fmt.parse(stringValue, new ParsePosition(0));
      if (parsed == null) {
        throw new NumberFormatException(stringValue);
      }
      // Inverts doubleValue, so "60" with scale 0.5 and offset 10 gives (60 - 10) / 0.5 = 100.
      return (parsed.doubleValue()
              - offset) / scale;
    }
  }


}
