package sama.gui.swing.prefs;

import java.io.ObjectStreamClass;
import java.io.Serializable;

import sama.gui.swing.Application;

/**
Used to store preferences for a Swing desktop application.
Each Preferences object carries a name, a group name and a version number.
*/
public abstract class Preferences implements Serializable, Cloneable {

  //// FIELDS

  private String name;
  private String groupName;
  private int version;

  /**
   * Not serialized; a deserialized copy starts with null and getPreferencePanel builds a new
   * panel.
   */
  private transient PreferencePanel preferencePanel = null;

  //// INITIALIZATION

  public Preferences(String name, String groupName, int version) {
    this.name      = name;
    this.groupName = groupName;
    this.version   = version;
  }

  //// ACCESS
  
  /** Get name of Application's Preferences
    */
  public final String getName() {
    return name;
  }

  public final String getGroupName() {
    return groupName;
  }

  public final int getVersion() {
    return version;
  }

  /** Whether, when the Preferences are serialized, they should 
      be saved on ApplicationFrame close.
   * @return a <code> boolean </code>
    */
  public boolean getSaveOnQuit() {
    return false;
  }

  /** Get the panel to modify these Preferences, creating it on first use.
    * @return a <code> PreferencePanel </code>
    */
  public PreferencePanel getPreferencePanel() {
    // Built once, then the same panel is returned on every call.
    if (preferencePanel==null) {
      preferencePanel = createPreferencePanel();
    }
    return preferencePanel;
  }

  /**
   * Object.clone makes a shallow copy, so the copy shares field objects and the cached panel with
   * this one. Callers get null instead of an exception if cloning is refused.
   */
  public Preferences newCopy() {
    try {
      return (Preferences)clone();
    } catch (CloneNotSupportedException e) {
      return  null;
    }
  }


  //// METHODS

  /** Put whatever preferences stored in this class into effect.
      preferences should set or clear the Application
      into some sort of state.
    * @param  appFrame  Application to whom the preferences
        belong.
    */
  public abstract void apply(Application appFrame);

  /** These throwaway preferences should not be applied, but should be
    * installed in their Application.
    */
  public abstract void install(Application appFrame);
 
  public abstract boolean isEditable();

  //// CREATION

  /** Creates the PreferencePanel that can be used
    to set these Preferences.
    */
  public abstract PreferencePanel createPreferencePanel();


  //// PREFERENCE HANDLING METHODS FOR FRIENDS

  protected long getSerialNumber() {
    // Gives the declared serialVersionUID of the runtime subclass, or the computed default if none
    // is declared.
    return ObjectStreamClass.lookup(this.getClass()).getSerialVersionUID();
    
  }

  protected void printSerialNumber() {

    // Prints a declaration line ready to paste into the subclass source.
    System.out.println( "serialver:"+
                        this.getClass().getName() +" :" + "\n" +
                        "   " +
                        " static final long serialVersionUID = " +
                        getSerialNumber() +"L;");
  }
}
