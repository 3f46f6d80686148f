/*
 * Gives its element a new structure name. IECFFormatObject uses it instead of the element's own
 * structure name, both for the section heading and in record members that refer to it.
 */
package export.format.formatobject;

import export.entity.DefaultElement;
import export.format.AdditionalFormatInfo;

public class StructureNameChange extends AdditionalFormatInfo {
	private final String _newStructureName;

	public StructureNameChange(String newStructureName, DefaultElement ele) {
		super(ele);
		_newStructureName = newStructureName;
	}

	public final String getNewStructureName() {
		return _newStructureName;
	}
}
