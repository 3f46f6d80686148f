/*
 * A ShortFixedPoint whose every constructor fixes the scalar at 2^-11, giving eleven fractional
 * bits.
 */
package sama.dataset.types;

/**
  * Short Fixed Point, 5.11 format.
  *
  */
public class ShortFixedPoint2_11 extends ShortFixedPoint {

    public ShortFixedPoint2_11() {
	super();
	double scalar = Math.pow(2, -11);
	setScalar((float)scalar);
    }

    public ShortFixedPoint2_11(byte[] uData) {
	super();
	double scalar = Math.pow(2, -11);
	setScalar((float)scalar);
	// setScalar must run first, or the bytes would be decoded with scalar 1, so raw 2048 would
	// become 2048.0 instead of 1.0.
	setValueFromBytes(uData, 0, uData.length);
    }

    public ShortFixedPoint2_11(byte[] uData, int uOffset, int uLength) {
	super();
	double scalar = Math.pow(2, -11);
	setScalar((float)scalar);
	setValueFromBytes(uData, uOffset, uLength);
    }

    public ShortFixedPoint2_11(float v) {
	super();
	double scalar = Math.pow(2, -11);
	setScalar((float)scalar);
	setValue(v);
    }

}
