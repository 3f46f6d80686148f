/*
 * Marks its element so that IECFFormatObject.isWritableStruct skips it; the type is the whole
 * signal.
 */
package export.format.formatobject;

import export.entity.DefaultElement;
import export.format.AdditionalFormatInfo;

public class IgnoreFormatObject extends AdditionalFormatInfo {
	public IgnoreFormatObject(DefaultElement ele) {
		super(ele);
	}
}
