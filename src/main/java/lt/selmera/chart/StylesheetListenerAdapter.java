/*
 * An empty stylesheet listener whose key-change callback falls back to the full-change callback,
 * so subclasses can override stylesheetChanged alone.
 */
package lt.selmera.chart;

public abstract class StylesheetListenerAdapter implements StylesheetListener {
	public void stylesheetChanged(Stylesheet sheet){
        }
        public void stylesheetKeyChanged(Stylesheet sheet, Stylesheet.Key key) {
                stylesheetChanged(sheet);
        }

}
