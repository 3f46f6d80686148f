/*
 * Holds one named group of Preferences objects, created by the subclass through
 * createDefaultPreferences when the group is constructed. Entries are replaced by matching
 * preference name, and applying, installing and writing all walk the array in order.
 */
package sama.gui.swing.prefs;

import java.io.IOException;
import java.io.ObjectOutputStream;

import sama.gui.swing.Application;

public abstract class PreferenceGroup {
    private String name;
    private final boolean editable;
    private Preferences[] preferences;
    private Application application;

    public PreferenceGroup(String name, Application app) {
	this(name, true, app);
    }

    public PreferenceGroup(String name, boolean editable, Application application) {
	this.name = name;
	this.editable = editable;
	this.application = application;
	// Runs from the constructor, so subclass fields are not yet set when createDefaultPreferences
	// runs.
	preferences = createDefaultPreferences();
    }

    public final String getName() {
	return name;
    }
    public final int getPreferenceCount() {
	return preferences.length;
    }
    public final Preferences getPreferencesAt(int i) {
	return preferences[i];
    }

    public boolean isEditable() {
	return editable;
    }

    public void updatePreferences(Preferences pref) {
	// Rejects null and preferences whose group name differs from this group's name.
	if (pref == null || !pref.getGroupName().equals(name)) {
	    throw new IllegalArgumentException("Invalid Preference Group : "+(pref == null ? null : pref.getGroupName())+" Expected : "+name);
	}

	// Replaces the first entry with the same name and stops there.
	for (int i=0; i<preferences.length; i++) {
	    if (pref.getName().equals(preferences[i].getName())) {
		preferences[i] = pref;
		return;
	    }
	}
	// Reached only when no entry has that name; the array is never grown.
	throw new IllegalArgumentException("Unknown Preference Type : "+name+"/"+pref.getName());
    }

    protected abstract Preferences[] createDefaultPreferences();

    public void applyPreferences() { // Apply to the app
	int N = preferences.length;
	for (int i=0; i<N; i++) {
	    preferences[i].apply(application);
	}
    }

    public void installPreferences() {
	int N = preferences.length;
	for(int i=0; i<N; i++) {
	    preferences[i].install(application);
	}
    }

    /**
     * Writes the objects one after another with no count before them, so a reader must already
     * know how many to read.
     */
    public void writePreferences(ObjectOutputStream out) throws IOException {
	int N = preferences.length;
	for(int i=0; i<N; i++) {
	    out.writeObject(preferences[i]);
	}
    }
}
