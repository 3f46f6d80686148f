package export.format;

import export.entity.DefaultElement;

/**
 * This class stores the additional formatting information for an element.
 */
public class AdditionalFormatInfo {

	/**
	 * The default export element
	 */
	private final DefaultElement element;

	/**
	 * Subclasses carry the formatting rule; this class only records the element it targets.
	 */
	public AdditionalFormatInfo(DefaultElement ele) {
		this.element = ele;
	}

	public DefaultElement getDefaultElement() {
		return element;
	}

}
