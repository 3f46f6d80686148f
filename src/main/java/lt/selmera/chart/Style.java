/*
 * Builds a child stylesheet that sees its parent's settings through a tag prefix.
 * generateStylesheetCache fills the inherited settings table first from this style's local values,
 * then from parent keys under its tag with the prefix stripped, then from all other parent keys
 * unchanged. A weak listener on the parent rebuilds the whole cache on a full change, or refreshes
 * one re-keyed entry on a key change. Local writes go through setValue, which records them in
 * localValues so rebuilds keep them ahead of parent values.
 */
package lt.selmera.chart;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Style object is a named delegate of stylesheet. Stylesheets can be tree like structure. Keys are merged with all parents.
 * Style substyle simply creates subkeys for it's parent.
 */
public class Style extends Stylesheet {
    /**
     * The tag is the prefix in the parent's keys; "." is stored as the empty string.
     */
    private String tag;
    /**
     * Values set on this style itself, keyed by local Key; a null value is stored as nullValue.
     */
    private final Hashtable localValues = new Hashtable();
    private Stylesheet parent;
    private boolean needsCleanup2;

    private final StylesheetListener parentListener = new StylesheetListener() {
        /**
         * Stylesheet parent of this style is changed completely ... so update all attributes.
         */
        public void stylesheetChanged(Stylesheet stylesheet) {
            refreshStylesheetCache();
            fireStylesheetChanged();
        }

        /**
         * Update only selected tag.
         */
        public void stylesheetKeyChanged(Stylesheet stylesheet, Key key) {
            // Appending "." to both sides makes tag "axis" match key tags "axis" and "axis.label"
            // but not "axisX"; "axis.label" is re-keyed to "label", and "axis" itself to "".
            String theKey = key.getTag() + ".";
            String ourKey = tag + ".";
            if (theKey.startsWith(ourKey)) {
                theKey = theKey.length() > ourKey.length() ? key.getTag().substring(ourKey.length()) : "";
                Key reKey = new Key(theKey, key.getAttribute());
                if (refreshStylesheetCacheKey(reKey)) {
                    fireStylesheetKeyChanged(reKey);
                }
            }

            // The original key is forwarded whether or not it matched, because parent keys are
            // also inherited unchanged into the cache.
            fireStylesheetKeyChanged(key);
        }

    };


    public Style(Stylesheet parent, String tag) {
        this.parent = parent;
        if (parent != null) {
            parent.addWeakListener(parentListener);
        }
        // setTag must run after the parent is assigned, because it rebuilds the cache from the
        // parent's settings.
        this.setTag(tag);
    }

    public Style() {
        this(defaultStylesheet, ".");
    }


    /**
     * Sets a new parent and rebuilds the cache from it.
     */
    public void setParentStylesheet(Stylesheet parent) {
        // The listener moves from the old parent to the new one before the rebuild, so the old
        // parent no longer triggers refreshes.
        this.parent.removeWeakListener(parentListener);
        this.parent = parent;
        this.parent.addWeakListener(parentListener);

        refreshStylesheetCache();
        fireStylesheetChanged();
    }

    public Stylesheet getParentStylesheet() {
        return parent;
    }

    public void setTag(String tag) {
        // The comparison is by identity, so only a "." that is the same String object as this
        // literal, such as any compile-time constant, maps to the empty root tag.
        if (tag == ".") {
            tag = "";
        }

        this.tag = tag;

        // Unlike setParentStylesheet, this method fires no event.
        refreshStylesheetCache();
    }


    public Style getSubStyle(String subTag) {
        // The substyle takes this style as its parent, so it sees this style's keys under subTag.
        return new Style(this, subTag);
    }

    //this class is wrapper around stylesheet

    public Object getComposite() {
        // Each unqualified accessor passes the root tag ".", which findValue and setValue turn
        // into the empty tag.
        return getComposite(".");
    }

    public Object getStroke() {
        return getStroke(".");
    }

    public Object getRenderingHints() {
        return getRenderingHints(".");
    }

    public int getFlag(String attribute) {
        return getFlag(".", attribute);
    }

    public Font getFont() {
        return getFont(".");
    }

    public Color getForeground() {
        return getForeground(".");
    }

    public Color getBackground() {
        return getBackground(".");
    }

    public Color getColor(String attribute) {
        return getColor(".", attribute);
    }

    public Object getObject(String attribute) {
        return getObject(".", attribute);
    }

    public void setComposite(Composite value) {
        setComposite(".", value);
    }

    public void setStroke(Stroke s) {
        setStroke(".", s);
    }

    public void setRenderingHints(RenderingHints rh) {
        setRenderingHints(".", rh);
    }

    public void setFlag(String attribute, int flag) {
        setFlag(".", attribute, flag);
    }

    public void setFont(Font f) {
        setFont(".", f);
    }

    public void setForeground(Color c) {
        setForeground(".", c);
    }

    public void setBackground(Color c) {
        setBackground(".", c);
    }

    public void setColor(String attribute, Color c) {
        setColor(".", attribute, c);
    }

    public void setObject(String attribute, Object value) {
        setObject(".", attribute, value);
    }

    /**
     * recalculate style from parent and local values
     */
    protected void generateStylesheetCache() {
        // For tag "axis" the prefix is "axis."; for the empty tag it is ".", and the middle loop
        // then matches only the parent's root keys.
        String myTag = tag + ".";

        Stylesheet parent = getParentStylesheet();

        // Local values go in first, and every later put only adds keys that are missing.
        // Precedence is therefore local, then prefixed parent, then plain parent.
        for (Enumeration e = localValues.keys(); e.hasMoreElements(); ) {
            Key key = (Key) e.nextElement();
            if (!settings.containsKey(key)) {
                settings.put(key, localValues.get(key));
            }
        }

        int mLen = myTag.length();
        if (mLen > 0) {
            // parent values below this tag are taken with the tag prefix stripped
            for (Enumeration e = parent.settings.keys(); e.hasMoreElements(); ) {
                Key key = (Key) e.nextElement();
                String keyTag = key.getTag() + ".";
                if (keyTag.startsWith(myTag)) {
                    String locKeyTag = "";
                    int keyTagLen = keyTag.length();
                    // A key tag equal to the style tag becomes the empty local tag; for example,
                    // "axis" under style "axis" gives "".
                    if (keyTagLen > mLen) {
                        locKeyTag = key.getTag().substring(mLen);
                    }

                    Key locKey = new Key(locKeyTag, key.getAttribute());

                    if (!settings.containsKey(locKey)) {
                        //add if not found
                        settings.put(locKey, parent.settings.get(key));
                    }
                }
            }
        }

        // all remaining parent values are inherited unchanged
        for (Enumeration e = parent.settings.keys(); e.hasMoreElements(); ) {
            Key key = (Key) e.nextElement();
            if (!settings.containsKey(key)) {
                settings.put(key, parent.settings.get(key));
            }
        }
    }


    protected void refreshStylesheetCache() {
        // Clearing first is needed because generation only fills missing keys; otherwise stale
        // parent values would survive.
        settings.clear();
        generateStylesheetCache();
    }

    /**
     * Refresh one key.
     */
    protected boolean refreshStylesheetCacheKey(Key key) {
        if (localValues.contains(key)) {
            //do not replace localKey values
            return false;
        }

        Object oldValue = settings.get(key);
        settings.remove(key);
        generateStylesheetCache();
        Object newValue = settings.get(key);
        // The comparison is by identity, so a new but equal object counts as a change.
        return oldValue != newValue;
    }


    /**
     * Override Stylesheet setValue to keep local values
     */
    protected void setValue(String tag, String attribute, Object value) {
        if (tag == ".") {
            tag = "";
        }
        Key key = new Key(tag, attribute);

        // removing the local value lets the parent value come through again
        if (value == inheritedValue) {
            localValues.remove(key);

            // The key has already been removed from localValues, so the rebuild can bring the
            // parent's value through again.
            boolean changed = refreshStylesheetCacheKey(key);
            if (!debugMode) {
                if (changed) {
                    fireStylesheetKeyChanged(key);
                }
                return;
            }
        }

        // add local value and use super method to update this.settings
        localValues.put(key, value == null ? nullValue : value);

        // super.setValue writes the value into settings, mapping null to nullValue, and fires the
        // key change.
        super.setValue(tag, attribute, value);
    }

    /**
     * Return heritance information
     */
    public String getContext() {
        // Yields the dotted chain of tags; for example, style "axis" directly on the default
        // stylesheet gives ".axis".
        return parent.getContext() + "." + tag;
    }

    /**
     * Cleanup runs up the chain of parents, stopping before the default stylesheet, so a parent
     * shared with other styles is emptied too.
     */
    public void cleanup() {
        tag = null;
        localValues.clear();
        parent.removeWeakListener(parentListener);
        if (!parent.equals(defaultStylesheet)) {
            parent.cleanup();
        }
        super.cleanup();
        needsCleanup2 = false;
    }

    protected void finalize() throws Throwable {
        if (needsCleanup2) {
            cleanup();
        }
    }

}
