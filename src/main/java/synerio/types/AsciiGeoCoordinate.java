/*
 * Stores a coordinate as a double and exchanges it with an 11-byte ASCII integer that counts
 * millionths. Writing scales by 0.000001 and hands the formatting to AsciiIntegerAl, and reading
 * parses the decimal text and multiplies back.
 */
package synerio.types;

import sama.dataset.types.AsciiNumber;
import sama.dataset.types.AsciiString;
import sama.lang.ByteRepresentation.Utils;

/**
* GeoCoordinate data type representing Ascii contents in Synerio MPH.
**/

public class AsciiGeoCoordinate extends GeoCoordinate
{
    public AsciiGeoCoordinate() {
        super();
    }
    public AsciiGeoCoordinate(byte[] b) {
        super(b);
    }
    public AsciiGeoCoordinate(byte[] b, int off, int len) {
        super(b, off, len);
    }
    public AsciiGeoCoordinate(int value) {
        super(value);
    }
    public AsciiGeoCoordinate(double value) {
        super(value);
    }
    public AsciiGeoCoordinate(String value) {
        super(value);
    }

    public final int getByteValueLength() {
        return 11;
    }

    public int getValueAsBytes(byte[] b, int off, int len) {
        Utils.checkArguments(this, b, off, len);

        // Dividing and casting truncates toward zero, so 12.3456789 becomes 12345678 and loses
        // digits past the sixth decimal place.
        AsciiIntegerAl i = new AsciiIntegerAl((int)(doubleValue() / 0.000001));
        return i.getValueAsBytes(b, off, len);
    }
    public void setValueFromBytes(byte[] b, int off, int len) {
        // Reverses the scaling, so the text 12345678 becomes about 12.345678, subject to double
        // rounding.
        setValue(AsciiNumber.parseInt(AsciiString.toString(b, off, len),10) * 0.000001);
    }
}
