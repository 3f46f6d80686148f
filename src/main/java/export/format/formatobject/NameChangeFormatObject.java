/*
 * Ties an element to a replacement name. The name is set once in the constructor and read through
 * getNewName.
 */
package export.format.formatobject;

import export.entity.DefaultElement;
import export.format.AdditionalFormatInfo;

public class NameChangeFormatObject extends AdditionalFormatInfo {
	private final String _newName;

	public NameChangeFormatObject(String newName, DefaultElement ele) {
		super(ele);
		_newName = newName;
	}

	public String getNewName() {
		return _newName;
	}
}
