package sama.gui.swing.prefs;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
Implements a JPanel on which Preferences are edited.
@see Preferences

<p>The panel keeps a changed state: {@link #setPreferences(Preferences)} clears it, and
{@link #changed()} sets it and notifies the registered ChangeListeners.  After the call
to changed(), the state of the panel is {@link #isChanged() true}.

<p>Components in a PreferencePanel should call {@link #changed()} at the end
of every method that modifies any state; that is, at the end of every method that 
mutates any fields.
*/
public abstract class PreferencePanel extends JPanel {
  
  protected EventListenerList listenerList = new javax.swing.event.EventListenerList();

  // stuff for ChangeListener
  protected ChangeEvent changeEvent = null;

  private boolean changed = false;

  /**
  Create a new preferences panel with no preferences set.
  */
  public PreferencePanel() {
  }

  /**
  Reset the preferences to show in this PreferencePanel.
  */
  public final void setPreferences(Preferences preferences) {
    resetPreferences(preferences);
    // Cleared after resetPreferences so that changed() calls made while the new values are loaded
    // do not leave the panel marked as changed.
    changed = false;
  }
  /**
  Method that does the actual work of setting the preferences.
  */
  protected abstract void resetPreferences(Preferences preferences);

  /**
  Return the preferences most recently used by this panel.
  */
  public abstract Preferences getPreferences();

  /** Return true if the state has changed since last reset. */
  public final boolean isChanged() {
    return changed;
  }

  /**
   * Sets the flag before notifying, so listeners already see isChanged() as true.
   */
  public final void changed() {
    changed = true;
    fireStateChanged();
  }



  /** Adds a ChangeListener.
    */
  public void addChangeListener(ChangeListener l) {
    listenerList.add(ChangeListener.class, l);
  }

  /** Removes a ChangeListener.
    */
  public void removeChangeListener(ChangeListener l) {
    listenerList.remove(ChangeListener.class, l);
  }

  /** Runs each <code>ChangeListener</code>'s <code>stateChanged</code> method.
    */
  protected void fireStateChanged() {
    Object[] listeners = listenerList.getListenerList();
    // The listener list is a flat array of (class, listener) pairs, so stepping back two from the
    // end visits the most recently added listener first.
    for (int i = listeners.length-2; i>=0; i-=2) {
      if (listeners[i]==ChangeListener.class) {
                // One event is made on first use and reused, since its only content is this panel
                // as source.
                if (changeEvent == null)
                    changeEvent = new ChangeEvent(this);
                ((ChangeListener)listeners[i+1]).stateChanged(changeEvent);
            }
        }
    }

}
