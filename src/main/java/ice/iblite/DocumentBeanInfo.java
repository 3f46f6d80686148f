package ice.iblite;

import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * Bean properties of Document: the location and frame it shows, the fallback charset and the
 * scroll mode.
 */
public class DocumentBeanInfo extends SimpleBeanInfo {

	/**
	 * Each name needs a getter and a setter on Document; a missing one is an Error.
	 */
	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			PropertyDescriptor[] pds = {
				new PropertyDescriptor("currentLocation", Document.class),
				new PropertyDescriptor("currentFrame", Document.class),
				new PropertyDescriptor("encoding", Document.class),
				new PropertyDescriptor("scrollMode", Document.class)
			};
			return pds;
		}
		catch (Exception e) {
			throw new Error(e.toString());
		}
	}
}
