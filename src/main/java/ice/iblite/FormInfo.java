/*
 * Collects a form's input entries and submits them by URL-encoding every name/value pair into one
 * query string. For GET the query is appended to the action URL, and for POST it is handed over
 * separately. The result is delivered as a simulated link enter, click and exit on the attached
 * frame. reset clears every entry, and radio-style inputs that share a name share one lazily
 * created ButtonGroup.
 */
package ice.iblite;

import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ButtonGroup;

class FormInfo {
    private String              action;
    private String              method;
    private String              target;

    /**
     * Maps a group name to the one ButtonGroup handed out for it, filled on demand by
     * getButtonGroup.
     */
    private Hashtable           buttonGroups = new Hashtable();

    private Vector              entries     = new Vector();

    private FrameInfo   frameInfo;

    FormInfo(FrameInfo attachedFrame, String action, String method, String target) {
        this.frameInfo = attachedFrame;
        this.action = action;
        this.method = method;
        this.target = target;
    }

    void addEntry(FormEntry formEntry) {
        entries.addElement(formEntry);
    }

    void submit() {
        int          entryCount;
        FormEntry    entry;
        int                   numValues;
        String               query = "";
        // Any method other than POST, including null, takes the GET path below.
        boolean		postForm = "POST".equalsIgnoreCase(method);

        entryCount = entries.size();
        for (int i = 0; i < entryCount; i++) {
            entry = (FormEntry)entries.elementAt(i);
            numValues = entry.getNumValues();
            for (int j = 0; j < numValues; j ++) {
                // A pair with a null name or value is dropped without adding a separator.
                if (entry.getName(j) == null || entry.getValue(j) == null)
                    continue;
                // The separator goes only between pairs, so entries q="a b" and lang="en" give
                // "q=a+b&lang=en".
                if (query.length() > 0)
                    query += "&";
                query += URLEncoder.encode(entry.getName(j)) + "=" + URLEncoder.encode(entry.getValue(j));
            }
        }
        String currentAction = action;

        // GET appends "?" plus the query even when the query is empty, then passes null as the
        // query; POST keeps the bare action and passes the query itself.
        if (!postForm) {
            currentAction = currentAction + "?" + query;
            query = null;
        }

        // The three notifications run in this order, so listeners see a full enter, click and exit
        // as for a clicked link.
        frameInfo.notifyMouseOverLink(MouseOverLinkEvent.MOUSE_ENTERED, currentAction, target, query, null);
	frameInfo.notifyMouseOverLink(MouseOverLinkEvent.MOUSE_CLICKED, currentAction, target, query, null);
	frameInfo.notifyMouseOverLink(MouseOverLinkEvent.MOUSE_EXITED, currentAction, target, query, null);
    }

    void reset() {
        FormEntry entry;
        int entryCount = entries.size();

        for (int i = 0; i < entryCount; i ++) {
            entry = (FormEntry)entries.elementAt(i);
            entry.reset();
        }
    }

    /**
     * Creates and stores a group the first time a name is seen, so later calls with that name
     * return the same instance.
     */
    ButtonGroup getButtonGroup(String name) {
        ButtonGroup buttonGroup = (ButtonGroup)buttonGroups.get(name);
        if (buttonGroup == null) {
            buttonGroup = new ButtonGroup();
            buttonGroups.put(name, buttonGroup);
        }
        return buttonGroup;
    }
}
