package sama.gui.swing;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import sama.lang.PhantomObject;
import sama.util.Debug;
import sama.util.DebugTimer;

/**

Manages menus for a family of windows that usually appear with  existing
and familiar OpenStep and Windows 95 "Window" menus.

The menu of each window looks like this:
<pre>
       -----------------------
      | New Window            |
       -----------------------
      |                       |
       -----------------------
      | HelloIcon             |
      | HelloWorld            |
      | Slate                 |
      | Text Viewer           |
       -----------------------
      |  Close                |
       -----------------------
</pre>
<p>
The <b>New Window</b> menu item is a hook to create new  window within
the application. The close menu item is for that window. The entries
above the close are for selecting the current windows of the
application for display and shown in all menus.
 */
public class WindowJMenuManager  {

   /** The windows we currently control. */
   private Vector windows = new Vector();
   /** Our hookeys to all events. */
   private EventHandler handler = new EventHandler();


   /** Create a menu for a window that has no new window menu item.
    * @see #newWindowMenu(java.awt.Window,java.lang.String,java.awt.event.ActionListener)
    */
   public JMenu newWindowMenu(Window window, String name) {
      // A null listener leaves "New Window" present but disabled.
      return newWindowMenu(window, name, null);
   }

   /** Create a Window menu for this window and update the windows array.
    * @param window The window that will use this menu
    * @param name the name the window will use
    * @param newWindowHandler the action listener to get the "New Window" Event
    */
   public JMenu newWindowMenu(Window window, String name, ActionListener newWindowHandler) {
      WindowEntry newWe = new WindowEntry(window, name);
       JMenu m = newWe.menu;
       int minCount = 1;
       JMenuItem mi = new JMenuItem("New Window");
       if(newWindowHandler != null) {
          mi.addActionListener(newWindowHandler);
       } else {
          mi.setEnabled(false);
       }
       m.add(mi);
       m.addSeparator();
       minCount = 3;  // Might have a "New Window" menu ?

       synchronized(windows) {
          int index;
          for(index = 0; index < windows.size(); index ++) {
             WindowEntry we = (WindowEntry)windows.elementAt(index);
             // The list stays sorted by name. Equal names do not stop the loop, so a new window
             // goes after every window that shares its name.
             int comparison = name.compareTo(we.name);
             if(comparison < 0) {
                break;
             }
             if(comparison == 0) {
                // Only the one unnumbered window of that name is numbered, and it becomes ":1";
                // later windows with the same name already carry a number.
                if(we.index == 0) {   // Rename first encountered.
                   we.index++;
                   // The new entry is not in the list yet, so index is still the position of this
                   // entry in every menu.
                   updateName(we, index);
                }
                // The new window takes one more than the last match. With "Slate" open, that
                // window becomes "Slate:1" and the new one "Slate:2".
                newWe.index = we.index + 1;
             }
          }
          windows.insertElementAt(newWe, index);
          if(newWe.window instanceof Frame) {
             ((Frame)newWe.window).setTitle(newWe.getIndexedName());
          }

          // Each menu holds "New Window" at 0 and a separator at 1, so the window at list position
          // i is item i + 2 in every menu.
          int menuIndex = index + 2;
          for(Enumeration e = windows.elements(); e.hasMoreElements();) {
             WindowEntry we  = (WindowEntry)e.nextElement();
             // A window's own entry is a checked box with no listener, so choosing it does
             // nothing.
             if(we == newWe)
                m.add(newWe.newSelfMenuItem());
             else {
                m.add(we.newMenuItem(handler));
                // Inserting at the same position in every other menu keeps all menus in the same
                // order as the list.
                we.menu.insert(newWe.newMenuItem(handler), menuIndex);
             }
          }
          m.addSeparator();
          mi = new JMenuItem("Close");
          // Window-select items carry only the hash as their command. The "!" prefix marks a
          // close, and actionPerformed strips it off again.
          mi.setActionCommand("!" + newWe.hashCode()); // To distiguish from window select.
          m.add(mi);

          mi.addActionListener(handler);
          window.addWindowListener(handler);
       }
       return m;
   }

   /** Close all windows. */
   public void closeAll() {
      closeAllExcept(null);
   }
   /** Close all windows except for the one given.
    * @param w window to remain open, <tt>null</tt> closes all.
    */
   public void closeAllExcept(Window w) {

      EventQueue q = Toolkit.getDefaultToolkit().getSystemEventQueue();
      DebugTimer.tReset("Close ALL");
      synchronized(windows) {
         for(Enumeration e = windows.elements(); e.hasMoreElements();) {
            WindowEntry we = (WindowEntry)e.nextElement();
            if(we.window == w) {
               continue;
            }
            // Listeners are removed before the close event is posted, so the handler does not
            // react to these closings.
            we.menu.removeActionListener(handler);
            we.window.removeWindowListener(handler);
            we.menu.removeAll();
            DebugTimer.tPrintln("Post close event");
            WindowEvent wevt = new WindowEvent(we.window, WindowEvent.WINDOW_CLOSING);
            q.postEvent(wevt);
         }
         for(int index = windows.size() - 1; index >= 0; index --) {
            WindowEntry we = (WindowEntry)windows.elementAt(index);
            if(we.window == w) {
               continue;
            }
            windows.removeElementAt(index);
            int k = (w == null) ? -1 : windows.indexOf(new PhantomObject(w.hashCode()));
            if(k >= 0) {
               ((WindowEntry)windows.elementAt(k)).menu.remove(index + 2);
            }
         }
      }
   }

   /** Rename a window.
    * @param name The window name to change.
    * @param w the window object to change
    */
   private void rename(Window w, String name) {
      int hash = w.hashCode();
      String shash = Integer.toString(hash);
      synchronized(windows) {
         // Entries are built from window.hashCode(), so the lookup goes by the same hash.
         int index = windows.indexOf(new PhantomObject(hash));
         if(index < 0)
            return;
         WindowEntry we = (WindowEntry)windows.elementAt(index);
         we.name = name;
         updateName(we, index);
      }
   }
   /** Update names in menus.
    * @param we the entry to rename.
    * @param index the index of the entry in windows.
    */
   private void updateName(WindowEntry we, int index) {
      synchronized(windows) {
         String newName = we.getIndexedName();
         if(we.window instanceof Frame) {
            ((Frame)we.window).setTitle(newName);
         }

         int menuIndex = index + 2; // to start after New Windoes New Menu Item.
         for(Enumeration e = windows.elements(); e.hasMoreElements();) {
            WindowEntry wr = (WindowEntry)e.nextElement();
            // The indexed name is set at the same position in every menu, the window's own menu
            // included.
            wr.menu.getItem(menuIndex).setText(newName);
         }
      }
   }
   /** Local event handler for remove window events and window select events. */
   private class EventHandler extends WindowAdapter implements ActionListener {

      EventHandler() { }
      /** Add support for window close buttons: Frames work like JFrames */
      public void windowClosing(WindowEvent evt) {
         Window w = evt.getWindow();
         // Closing and closed both arrive here. The second call finds no entry and returns.
         removeWindowReferences(w);
      }
      /** Add support for Alt F4 (Windows) and km type window closing */
      public void windowClosed(WindowEvent evt) {
         Window w = evt.getWindow();
         removeWindowReferences(w);
      }


      /** Remove a window and all reference of it.
       * @param w window to remove.
       */
      private void removeWindowReferences(Window w) {

         int hash = w.hashCode();
         synchronized(windows) {
            int i = windows.indexOf(new PhantomObject(hash));
            if(i < 0)
               return;

            WindowEntry we = (WindowEntry)windows.elementAt(i);
            we.window.setVisible(false);
            we.menu.removeAll();
            // The entry is removed before the menus are fixed, so item i + 2 in every remaining
            // menu is the removed window's item.
            windows.removeElementAt(i);
            int menuIndex = i + 2; // to start after New Windoes New Menu Item and separator

            // Only numbered windows have numbered namesakes to renumber.
            boolean renumber = we.index > 0;
            String hashStr = we.hashCodeString();
            for(Enumeration e = windows.elements(); e.hasMoreElements();) {
               WindowEntry wr = (WindowEntry)e.nextElement();

               JMenuItem mi = wr.menu.getItem(menuIndex);
               // An item whose command does not match is logged and kept, so an out-of-step menu
               // does not lose some other window's item.
               if(mi == null || !hashStr.equals(mi.getActionCommand())) {
                  Debug.println("OOPS ! Remove Item:" +
                                                         we.getIndexedName() + " but found " +
                                                         wr.getIndexedName());
               } else {
                  wr.menu.remove(menuIndex);
               }
            }
            WindowEntry lastDoppleganger = null;
            int dopplegangerCount = 0;
            int lastDopplegangerIndex = -1;

            // Renumber the remaining windows that share the removed window's name.
            for(int index = 0; index < windows.size(); index ++) {
               WindowEntry wr = (WindowEntry)windows.elementAt(index);
               if(renumber && we.name.equals(wr.name)) {
                  // Higher numbers close the gap. Removing "Slate:1" from ":1", ":2", ":3" leaves
                  // ":1", ":2".
                  if(wr.index > we.index) {
                     wr.index--;
                     updateName(wr, index);
                  }
                  dopplegangerCount ++;
                  lastDoppleganger = wr;
                  lastDopplegangerIndex = index;
               }
            }
            // A single namesake left over drops back to 0 and shows the plain name again, so
            // "Slate:1" becomes "Slate".
            if(dopplegangerCount == 1) {
               lastDoppleganger.index --;
               updateName(lastDoppleganger, lastDopplegangerIndex);
            }
         }
      }
      /** Handle menu events. */
      public void actionPerformed(ActionEvent evt) {
         String cmd = evt.getActionCommand();
         Debug.println(evt);
         if(cmd == null) {
            return;
         }
         boolean close = cmd.charAt(0) == '!';
         if(close) {
            cmd = cmd.substring(1);
         }

         int hash = Integer.parseInt(cmd); //  only the numbers are ever sent with Actions.
         int i = windows.indexOf(new PhantomObject(hash));
         if(i < 0)
            return;

         WindowEntry we = (WindowEntry)windows.elementAt(i);
         if(close) {
            WindowEvent wevt = new WindowEvent(we.window, WindowEvent.WINDOW_CLOSING);
            Debug.println(wevt);
            Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(wevt);
         } else {
            we.window.setVisible(true);
            we.window.toFront();
         }
      }
   }

   /** A window menu entry. */
   private static class WindowEntry extends PhantomObject {
      /** The window to manipulate */
      Window window;
      /** Name to use in menu. */
      String name;
      /** Menu owned by this window. */
      JMenu menu = new JMenu("Window");
      /** Menu index to consider if this window has dope ganger name. */
      int index = 0;

      /** Ctor
       * @param window The window that we change properties and in the menu.
       * @param name The name to show in the menu items
       */
      WindowEntry(Window window, String name) {

         // Each entry is identified by its window's hash code, so lookups can use a bare
         // PhantomObject built from that hash.
         super(window.hashCode());
          this.window = window;
          this.name = name;
      }

      /** Create a new menu item to control this window. */
      JMenuItem newMenuItem(ActionListener handler) {
         JMenuItem mi = new JMenuItem(getIndexedName());
         mi.setActionCommand(hashCodeString());
         mi.addActionListener(handler);
         return mi;
      }


      JMenuItem newSelfMenuItem() {
         JCheckBoxMenuItem mi = new JCheckBoxMenuItem(getIndexedName());
         mi.setState(true);
         ButtonGroup bg = new ButtonGroup();
         bg.add(mi);
         return mi;
      }
      /** Get the fully indexed name. */
      String getIndexedName() {
         if(index > 0) {
            // Index 2 of "Slate" gives "Slate:2". Index 0 gives the plain name.
            return name + ":" + index;
         }
         return name;
      }
   }
}
