package sama.gui.swing;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.net.URL;
import java.util.Enumeration;

import javax.help.BadIDException;
import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.help.Map;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import sama.gui.swing.prefs.HelpPrefs;
import sama.image.ImageResourceLoader;
import sama.util.Debug;

/**
 * Owns one help set and one broker; the shown help ID travels in each button's action command.
 */
public class HelpManager
{
  private HelpSet helpSet; //could be the ice helpset
  private HelpBroker helpBroker; //could be the ice broker

  private Action helpMenuAction;
  private URL helpSetURL;
  private String helpMenuItemName, helpMenuItemId;
  public Action getHelpAction;

  private static ImageIcon helpIcon;
  private Application application;

  /**
  * @param hsURL URL for the helpset, often /resources/xxx/yyyy/Help/hs.hs
  * @param menuItemName Text for the help menu item under the Help menu
  * @param helpId An ID contained in the helpset map.jhm, often the top-level ID when no keyword is available
  * @param app the main Application object is needed for the location of the window launched for the help viewer
  */
  public HelpManager(URL hsURL, String menuItemName, String helpId, Application app)
  {
    helpSetURL = hsURL;
    helpMenuItemName = menuItemName;
    helpMenuItemId = helpId;
    application = app;
    helpMenuAction = new AbstractAction(helpMenuItemName)
        {   public void actionPerformed(ActionEvent evt)  { showHelp(evt); } };

    // Loaded once and shared by every instance, so later managers reuse the same icon.
    if(helpIcon == null)
      helpIcon = new ImageIcon(ImageResourceLoader.getImage("/resources/sama/icons/help.gif"));

    getHelpAction = new AbstractAction(null, helpIcon)
        {   public void actionPerformed(ActionEvent evt)  { showHelp(evt); } };

    //depending on the preference, use Ice or original javahelp
    HelpPrefs helpPrefs = (HelpPrefs)application.findPreferences("Help","Help");
    // The constructor requires a "Help" preference object; the broker is built right away.
    setHelpBrokerType(helpPrefs.getOriginalJavaHelp());

  }
  //to switch to/from Ice/JavaHelp after changing this
  public void setHelpBrokerType(boolean type)
  {
    try
    {
      // The help set is created only once, so switching type keeps it and changes only the broker
      // class.
      createHelpSet();
      // Hide the old broker first, or its window would stay open after the new broker replaces it.
      if(helpBroker != null && helpBroker.isDisplayed())
      {
        helpBroker.setDisplayed(false); //hide it
      }
      if(type)  //original JavaHelp broker
      {
        Debug.println("setting help broker type to original");
        helpSet.setKeyData(HelpSet.implRegistry
                           , "helpBroker/class"
                           , "javax.help.DefaultHelpBroker");
      }
      else //Ice helpbroker
      {
        Debug.println("setting help broker type to Ice");
        helpSet.setKeyData(HelpSet.implRegistry
                           , "helpBroker/class"
                           , "sama.gui.swing.help.IceHelpBroker");
      }
      // Must follow setKeyData so the broker is built from the class just registered.
      helpBroker = helpSet.createHelpBroker();
    }
    catch(Exception e)
    {
      Debug.println("HelpSet not found");
      // On any failure both actions are disabled, so showHelp is never reached without a broker.
      helpMenuAction.setEnabled(false);
      getHelpAction.setEnabled(false);
    }
 }

  public boolean isHelpSetNull()
  {
    if(helpSet == null)
      return true;
    return false;
  }

  public void addHelpMenuItems(JMenu m)
  {
    JMenuItem item = m.add(helpMenuAction);
    // showHelp reads the help ID back from this action command.
    item.getModel().setActionCommand(helpMenuItemId);
  }
  /**
  * Add a help action, with a specific name, and a helpset ID that
  * can be found in the helpset map.jhm.
  * For a subhelpset, use the subhelpset title + "$" + ID, e.g. "Help$plotting.show"
  */
  public void addHelpMenuItem(JMenu m, String menuText, String menuId)
  {
    JMenuItem item = m.add(helpMenuAction);
    item.setText(menuText);
    item.getModel().setActionCommand(menuId);
  }

  protected void showHelp(ActionEvent evt)
  {
    Object source = evt.getSource();
    // Only buttons and menu items carry an ID; other sources are ignored.
    if(source instanceof AbstractButton)
    {
      String helpId = ((AbstractButton)source).getModel().getActionCommand();

      //search for the sub helpset
      HelpSet hs = null;
      // The first "$" splits title from ID, e.g. "Help$plotting.show" gives "Help" and
      // "plotting.show".
      int index = helpId.indexOf("$");
      if(index != -1)
      {
        String hsString = helpId.substring(0, index);
        helpId = helpId.substring(index+1, helpId.length());
        Debug.println("helpId='" + helpId + "', hsString='" + hsString + "'");
        hs = findSubHelpSet(helpSet, hsString);
      }
      // No "$" or no matching sub help set falls back to the broker's own help set.
      if(hs == null)
        hs = helpBroker.getHelpSet();

      try
      {
        Map.ID id;
        try { id = Map.ID.create(helpId, hs); }
        catch(BadIDException e) { id = null; }
        if(id == null) //if the ID is unknown
          id = hs.getHomeID(); //then show the home page

        helpBroker.setCurrentID(id);
        // Position only when not already shown, so an open window keeps its place.
        if(!helpBroker.isDisplayed())
        {
          Rectangle bounds = application.getNewWindowBounds();
          helpBroker.setLocation(bounds.getLocation());
        }
        helpBroker.setDisplayed(true);
      }
      catch(Exception e)
      {
        Debug.println("Unable to show Help");
        Debug.printStackTrace(e);
      }
    }
  }

  private void createHelpSet() throws Exception
  {
    if(helpSet == null)
    {
      helpSet = new HelpSet(null, helpSetURL);
    }
  }

  private HelpSet findSubHelpSet(HelpSet parentHelpSet, String name)
  {
      Enumeration helpSets = parentHelpSet.getHelpSets();
      HelpSet hs = null;
      HelpSet foundHelpSet = null;
      // Depth-first search that stops at the first title match anywhere in the tree.
      while(helpSets.hasMoreElements() && foundHelpSet == null)
      {
        hs = (HelpSet)helpSets.nextElement();
        if(hs.getTitle().equals( name ) )
          foundHelpSet = hs;
        else
          foundHelpSet = findSubHelpSet(hs, name);
      }
      return foundHelpSet;
  }

}
