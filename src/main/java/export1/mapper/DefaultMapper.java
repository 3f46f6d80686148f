/*
 * Returns a new DefaultFormatObject for every element and id, ignoring both arguments.
 */
package export1.mapper;

import export1.fo.DefaultFormatObject;
import export1.types.TypeElement;

public class DefaultMapper {
	public DefaultFormatObject map(TypeElement element, String id) {
		return new DefaultFormatObject();
	}
}
