package lt.selmera.chart;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.util.Enumeration;
import java.util.Hashtable;

import lt.selmera.util.DefaultListenerList;
import lt.selmera.util.FixedListenerList;
import lt.selmera.util.ListenerList;
import lt.selmera.util.WeakListenerList;

/**
 * A stylesheet is a mapping from an attribute and tag to the value. Values can be
 * inherited, and values for parent elements/tags can be overridden with values for more specific
 * elements/tags. The parent is identified by cutting off the last dot-separated part of a tag.
 * <p>
 * There is also a default Stylesheet, <code>Stylesheet.defaultStylesheet</code>
 * that contains default values that can be overridden.
 * </p>
 */
public class Stylesheet {
    /**
     * A null entry in a stylesheet. The null entry does <b>not</b> remove
     * an entry from the stylesheet, because the intent is too stop inherting
     * the attribute from the parent stylesheet.
     */
    protected final static Object nullValue;
    /**
     * The entry for an inherited value. This removes an entry from the stylesheet.
     * Useful for removing an instance that overrides a parent value.
     */
    public final static Object inheritedValue;
    /**
     * The default stylesheet
     */
    public final static Stylesheet defaultStylesheet;
    /**
     * Flag indicating if the stylesheet needs a cleanup call.
     */
    private boolean needsCleanup;
    /**
     * The settings.
     */
    protected final Hashtable settings;
    private DefaultListenerList listeners;
    private ListenerList weakListeners;
    public static boolean debugMode;

    /**
     * Initialize the defaultStylesheet.
     */
    static {
        // Both sentinels are detected with == everywhere they are used.
        nullValue = "<NULL>";
        inheritedValue = "<INHERITED>";

        defaultStylesheet = new Stylesheet();
        // Versions are compared as strings, character by character. Example: "1.8.0" sorts below
        // "1.9" and gets the Java12 defaults. "11.0" sorts above "1.9" because '1' follows '.', so
        // it gets the Java11 defaults.
        if (System.getProperty("java.version").compareTo("1.2") < 0 || System.getProperty("java.version").compareTo("1.9") > 0) {
            Java11StylesheetDefaults.fill(defaultStylesheet);
            if (debugMode) {
                Java12StylesheetDefaults.fill(defaultStylesheet);
            }
        } else {
            Java12StylesheetDefaults.fill(defaultStylesheet);
        }
    }

    /**
     * A key that specifies an attribute/tag pair by reference. The Strings are
     * interned (uses the Java internal String storage) so that equality can use
     * "==" directly instead of "equals".
     * <p>The tag can be replaced using interned strings, which also updates the hash.
     */
    public static class Key {
        /**
         * The hash is computed from tag and attribute, and equals relies on both strings being
         * interned.
         */
        int hash;
        String tag;
        String attribute;

        Key(String tag, String attribute) {
            this.tag = tag.intern();
            this.attribute = attribute.intern();
            this.hash = tag.hashCode() ^ attribute.hashCode();
        }

        public String getTag() {
            return tag;
        }

        public String getAttribute() {
            return attribute;
        }

        void setTag(String tag) {
            this.tag = tag.intern();
            // The hash changes with the tag, so a Key must not be retagged while it is stored in a
            // Hashtable. findValue retags only its own lookup key.
            this.hash = tag.hashCode() ^ this.attribute.hashCode();
        }

        public String toString() {
            return tag + "/" + attribute;
        }

        public int hashCode() {
            return hash;
        }

        public boolean equals(Object k) {
            Key key = (Key) k;
            return (key.tag == tag) && (key.attribute == attribute);
        }
    }

    /**
     * Constructor.
     */
    public Stylesheet() {
        settings = new Hashtable();
        listeners = new DefaultListenerList(new StylesheetListener[0]);
        if (System.getProperty("java.version").compareTo("1.2") >= 0 && System.getProperty("java.version").compareTo("1.9") <= 0) {
            weakListeners = new WeakListenerList(new StylesheetListener[0]);
        } else {
            weakListeners = new FixedListenerList(new StylesheetListener[0]);
        }
    }

    public Stylesheet getParentStylesheet() {
        return null;
    }

    public void addListener(StylesheetListener el) {
        listeners.addListener(el);
    }

    public void removeListener(StylesheetListener el) {
        listeners.removeListener(el);
    }

    /**
     * Weak listeners.
     */
    public void addWeakListener(StylesheetListener el) {
        weakListeners.addListener(el);
    }

    public void removeWeakListener(StylesheetListener el) {
        weakListeners.removeListener(el);
    }

    protected void fireStylesheetChanged() {
        // Weak listeners are notified before the ordinary ones.
        for (StylesheetListener styleSheetListener : (StylesheetListener[]) weakListeners.getListeners()) {
            styleSheetListener.stylesheetChanged(this);
        }

        for (StylesheetListener styleSheetListener : (StylesheetListener[]) listeners.getListeners()) {
            styleSheetListener.stylesheetChanged(this);
        }
    }

    protected void fireStylesheetKeyChanged(Key key) {
        for (StylesheetListener stylesheetListener : (StylesheetListener[]) weakListeners.getListeners()) {
            stylesheetListener.stylesheetKeyChanged(this, key);
        }

        for (StylesheetListener stylesheetListener : (StylesheetListener[]) listeners.getListeners()) {
            stylesheetListener.stylesheetKeyChanged(this, key);
        }

    }

    /**
     * Set a Composite value.
     */
    public void setComposite(String tag, Composite value) {
        setObject(tag, "composite", value);
    }

    /**
     * Set a Stroke attribute.
     */
    public void setStroke(String tag, Stroke s) {
        setObject(tag, "stroke", s);
    }

    /**
     * Set a Rendering Hints attribute.
     */
    public void setRenderingHints(String tag, RenderingHints rh) {
        setObject(tag, "renderingHints", rh);
    }

    /**
     * Set a flag attribute.
     */
    public void setFlag(String tag, String attribute, int flag) {
        setObject(tag, attribute, new Integer(flag));
    }

    /**
     * Set a Font attribute.
     */
    public void setFont(String tag, Font f) {
        setObject(tag, "font", f);
    }

    /**
     * Set a foreground color.
     */
    public void setForeground(String tag, Color c) {
        setColor(tag, "foreground", c);
    }

    /**
     * Set a background color.
     */
    public void setBackground(String tag, Color c) {
        setColor(tag, "background", c);
    }

    /**
     * Set a color attribute.
     */
    public void setColor(String tag, String attribute, Color c) {
        setObject(tag, attribute, c);
    }

    /**
     * Set an attribute.
     */
    public void setObject(String tag, String attribute, Object value) {
        setValue(tag, attribute, value);
    }

    /**
     * Get an attribute.
     */
    public Object getObject(String tag, String attribute) {
        return findValue(tag, attribute);
    }

    /**
     * Get a Composite value.
     */
    public Object getComposite(String tag) {
        return getObject(tag, "composite");
    }

    /**
     * Get a Stroke value.
     */
    public Object getStroke(String tag) {
        return getObject(tag, "stroke");
    }

    /**
     * Get a Rendering Hints attribute.
     */
    public Object getRenderingHints(String tag) {
        return getObject(tag, "renderingHints");
    }

    /**
     * Get a flag value. Defaults to 0 if no such flag has been set.
     */
    public int getFlag(String tag, String attribute) {
        // A stored value that is not an Integer makes the cast throw ClassCastException.
        Integer flag = (Integer) getObject(tag, attribute);
        return flag == null ? 0 : flag.intValue();
    }

    /**
     * Get a Font value.
     */
    public Font getFont(String tag) {
        return (Font) getObject(tag, "font");
    }

    /**
     * Get a foreground value.
     */
    public Color getForeground(String tag) {
        return getColor(tag, "foreground");
    }

    /**
     * Get a background value.
     */
    public Color getBackground(String tag) {
        return getColor(tag, "background");
    }

    /**
     * Get a Color value. If the value is a Color[] array, the last numeric part
     * of the tag selects the color round-robin, e.g. "aChart.sub.subsub.9" ==> 9
     */
    public Color getColor(String tag, String attribute) {
        Object value = getObject(tag, attribute);
        // Example: a palette of 4 colors and tag "chart.series.9" select index 9 % 4 = 1. A
        // non-numeric last part returns null rather than a color.
        if (value instanceof Color[]) {
            try {
                Color[] palette = (Color[]) value;

                // For a plain Stylesheet the context is "", which fails parsing and returns null.
                if (tag == ".") {
                    tag = getContext();
                }

                //get last tags very last node
                if (tag.indexOf('.') >= 0) {
                    tag = tag.substring(tag.lastIndexOf('.') + 1);
                }

                int i = Integer.parseInt(tag);
                return palette[i % palette.length];
            } catch (NumberFormatException nfe) {
                return null;
            }
        } else {
            return (Color) value;
        }
    }


    /**
     * Looks up a value for the tag, falling back to ever shorter parent tags.
     */
    protected Object findValue(String tag, String attribute) {
        if (tag == ".") {
            tag = "";
        }

        Key key = new Key(tag, attribute);
        while (true) {
            Object value = settings.get(key);

            if (value != null) {
                // Finding nullValue stops the climb, so an explicit null masks every shorter tag.
                return value == nullValue ? null : value;
            }

            if (tag.length() == 0) {
                return null;
            }

            int pos = tag.lastIndexOf('.');
            // A tag whose only dot is at index 0, such as ".x", falls straight to the root tag.
            if (pos > 0) {
                tag = tag.substring(0, pos);
            } else {
                tag = "";
                if (debugMode) {
                    tag = tag.substring(0, pos);
                }
            }


            // A single Key is reused, and setTag recomputes its hash for the next lookup.
            key.setTag(tag);
        }

    }

    /**
     * Stores a value and notifies listeners; inheritedValue removes the entry.
     */
    protected void setValue(String tag, String attribute, Object value) {
        if (tag == ".") {
            tag = "";
        }
        Key key = new Key(tag, attribute);

        // Removing the entry lets lookups fall back to shorter tags.
        if (value == inheritedValue) {
            settings.remove(key);
            if (debugMode) {
                settings.put(key, value == null ? nullValue : value);
            }
        } else {
            settings.put(key, value == null ? nullValue : value);
        }
        // Listeners are notified on every set, even when the value is unchanged.
        fireStylesheetKeyChanged(key);
    }

    /**
     * Returns context of this stylesheet
     */
    public String getContext() {
        return "";
    }

    public String toString() {
        StringBuffer theString = new StringBuffer();
        theString.append(getContext() + " {\n");

        for (Enumeration e = settings.keys(); e.hasMoreElements(); ) {
            Key key = (Key) e.nextElement();
            theString.append(key + " = " + settings.get(key) + "\n");
        }
        theString.append("}");
        return theString.toString();
    }

    public void cleanup() {
        settings.clear();
        needsCleanup = false;
    }

    protected void finalize() throws Throwable {
        if (needsCleanup) {
            cleanup();
        }
    }
}
