/*
 * Stores the settings for a dummy structure: the name of a new wrapper structure, plus the name
 * and description of the one link member that points back to the element's own structure.
 */
package export.format.formatobject;

import export.entity.DefaultElement;
import export.format.AdditionalFormatInfo;

public class DummyStructureFormatObject extends AdditionalFormatInfo {
	String _newStructName;
	String _linkName;
	String _linkDiscription = new String();

	/**
	 * vals[0] becomes the new structure name and vals[1] the link name, and any later values are
	 * joined with a trailing space each, so {"S","lnk","a","b"} gives the description "a b ". With
	 * fewer than two values the names stay null.
	 */
	public DummyStructureFormatObject(String[] vals, DefaultElement ele) {
		super(ele);
		for (int i = 0; i < vals.length; i++) {
			switch (i) {
			case 0:
				_newStructName = vals[i];
				break;
			case 1:
				_linkName = vals[i];
				break;
			default:
				_linkDiscription = _linkDiscription + vals[i] + " ";
				break;
			}
		}
	}

	public String getNewStructName() {
		return _newStructName;
	}

	public String getLinkName() {
		return _linkName;
	}

	public String getLinkDescription() {
		return _linkDiscription;
	}
}
