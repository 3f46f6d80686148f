/*
 * Gives each managed window its own AWT "Window" menu and keeps all those menus in step as windows
 * are added, renamed and closed. Each menu lists the other managed windows and an optional main
 * window, followed by a Close item. Menu items carry the target window's hash code as their action
 * command, with a "!" prefix for Close. One shared EventHandler decodes these commands to raise or
 * close the window. A menu is laid out as [main, -] when a main window is set, then the other
 * windows, "-", and "Close". Entries live in the windows vector, which every method that changes
 * it locks.
 */
package sama.gui;

import java.awt.EventQueue;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Vector;

import sama.lang.PhantomObject;
import sama.util.DebugTimer;

public class WindowMenuManager
{
    /**
     * One WindowEntry for each window given a menu by newWindowMenu; the main window is never
     * stored here.
     */
    private Vector windows = new Vector();
    /**
     * A single listener serves every menu and window, so closeAllExcept can detach it from each
     * one.
     */
    private EventHandler handler = new EventHandler(this);

    private static WindowEntry mainWindow;
    /**
     * Set by the constructor, so setMainWindow is ignored once any manager exists and every menu
     * agrees on whether the main-window section is present.
     */
    private static boolean tooLate = false;

    public WindowMenuManager()
    {
        tooLate = true;
    }

    public static void setMainWindow(Window window, String name)
    {
        if(tooLate)
            return;
        mainWindow = new WindowEntry(window, name, null);
    }

    /**
     * The new window's menu lists every earlier window but not itself, and the new window is added
     * to each earlier menu just above the separator before Close.
     */
    public Menu newWindowMenu(Window window, String name)
    {
        Menu m = new Menu("Window");
        WindowEntry newWe = new WindowEntry(window, name, m);
        // Item count of a menu that holds no other windows yet: only Close, or main, separator and
        // Close.
        int minCount = 1;
        if(mainWindow != null)
        {
            m.add(mainWindow.newMenuItem());
            m.add("-");
            minCount = 3;
        }
        synchronized(windows)
        {
            if(windows.size() != 0)
            {
                for(Enumeration e = windows.elements(); e.hasMoreElements(); )
                {
                    WindowEntry we = (WindowEntry) e.nextElement();
                    m.add(we.newMenuItem());
                    int count = we.menu.getItemCount();
                    // An earlier menu with no window items first gets a separator before Close.
                    // Without a main window, [Close] becomes [-, Close] with count 2, and the new
                    // item goes in at count-2 = 0, giving [new, -, Close]. With a main window,
                    // [main, -, Close] becomes [main, -, -, Close] and the new item lands at index
                    // 2.
                    if(count == minCount)
                    { we.menu.insert("-", count++ - 1); }
                    we.menu.insert(newWe.newMenuItem(), count-2);
                }
                m.add("-");
            }
            MenuItem mi = new MenuItem("Close");
            // The "!" prefix lets actionPerformed tell Close apart from a raise command for the
            // same hash.
            mi.setActionCommand("!" + newWe.hashCode());
            m.add(mi);
            m.addActionListener(handler);
            window.addWindowListener(handler);    
            windows.addElement(newWe);
        }
        return m;
    }

    public void closeAll()
    {
        closeAllExcept(null);
    }

    public void closeAllExcept(Window w)
    {
        // Detach every window except w and post a window-closing event for it.
        EventQueue q = Toolkit.getDefaultToolkit().getSystemEventQueue();
        DebugTimer.tReset("Close ALL");
        synchronized(windows)
        {
            for(Enumeration e = windows.elements(); e.hasMoreElements(); )
            {
                WindowEntry we = (WindowEntry) e.nextElement();
                if(we.window == w)
                    continue;
                we.menu.removeActionListener(handler);
                we.window.removeWindowListener(handler);
                we.menu.removeAll();
                DebugTimer.tPrintln("Post close event");
                WindowEvent wevt = new WindowEvent(we.window, WindowEvent.WINDOW_CLOSING);
                q.postEvent(wevt);
            }

            if(windows.size() == 0)
            {
                return;
            }

            // Walking backward keeps the indexes of unvisited entries valid while elements are
            // removed; the entry for w stays registered.
            for(int i = windows.size() - 1; i >= 0; --i)
            {
                WindowEntry we = (WindowEntry) windows.elementAt(i);
                if(we.window == w)
                    continue;
                windows.removeElementAt(i);
                we.menu.removeActionListener(handler);
                we.window.removeWindowListener(handler);
                we.menu.removeAll();
            }
        }
    }

    /**
     * The entry for w keeps the new name for menu items built later, while every other menu has
     * its existing item for w relabelled; Close items never match because of their "!" prefix.
     */
    public void rename(Window w, String name)
    {
        int hash = w.hashCode();
        String hashStr = Integer.toString(hash);
        synchronized(windows)
        {
            for(Enumeration e = windows.elements(); e.hasMoreElements(); )
            {
                WindowEntry wr = (WindowEntry) e.nextElement();
                if(wr.hashCode() == hash) {
                    wr.name = name;
                } else {
                    for(int i = wr.menu.getItemCount() - 1; i >= 0; --i)
                    {
                        MenuItem mi = wr.menu.getItem(i);
                        if(hashStr.equals(mi.getActionCommand())) {
                            mi.setLabel(name);
                            break;
                        }
                    }
                }
            }
        }
    }

    private static class EventHandler extends WindowAdapter implements ActionListener
    {
        private final WindowMenuManager outer;

        private EventHandler(WindowMenuManager outer)
        {
            this.outer = outer;
        }

        /**
         * Removes the closing window's entry and drops its item from every remaining menu, along
         * with any separator left with nothing to separate; windows not in the vector, such as the
         * main window, are ignored.
         */
        public void windowClosing(WindowEvent evt)
        {
            Window w = evt.getWindow();
            int hash = w.hashCode();
            synchronized(outer.windows)
            {
                int i = outer.windows.indexOf(new PhantomObject(hash));
                if(i < 0)
                    return;
                WindowEntry we = (WindowEntry)outer.windows.elementAt(i);
                we.window.setVisible(false);
                we.menu.removeAll();
                outer.windows.removeElementAt(i);
                String hashStr = we.hashCodeString();
                // A remaining menu of this size holds no window items, only a separator and Close,
                // with main and its separator in front when a main window is set.
                int minCount = (mainWindow == null) ? 2 : 4;
                for(Enumeration e = outer.windows.elements(); e.hasMoreElements(); )
                {
                    WindowEntry wr = (WindowEntry) e.nextElement();
                    int count = wr.menu.getItemCount();
                    for(i = count - 1; i >= 0; --i)
                    {
                        MenuItem mi = wr.menu.getItem(i);
                        if(hashStr.equals(mi.getActionCommand())) {
                            wr.menu.remove(i);
                            --count;
                            break;
                        }
                    }
                    // Without a main window, [A, -, Close] loses A, so count is 2; the separator
                    // at index 0 is then removed and [Close] remains.
                    if(count == minCount)
                    { wr.menu.remove(count-2); }
                }
            }
        }

        /**
         * A command is either a hash string, which shows and raises that window, or "!" plus a
         * hash, which closes it; the main window is checked first because it is not in the vector.
         */
        public void actionPerformed(ActionEvent evt)
        {
            String cmd = evt.getActionCommand();
            if(cmd == null)
                return;
            boolean close = (cmd.charAt(0) == '!') ? true : false;
            if(close)
            { cmd = cmd.substring(1); }
            int hash = Integer.parseInt(cmd);
            WindowEntry we;
            if(mainWindow != null && mainWindow.hashCode() == hash)
            {
                we = mainWindow;
            }
            else
            {
                int i = outer.windows.indexOf(new PhantomObject(hash));
                if(i < 0)
                    return;
                we = (WindowEntry)outer.windows.elementAt(i);
            }
            if(close)
            {
                // Closing is posted as a WINDOW_CLOSING event rather than handled here, so
                // windowClosing and any other listeners on the window receive it.
                WindowEvent wevt = new WindowEvent(we.window, WindowEvent.WINDOW_CLOSING);
                Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(wevt);
            }
            else
            {
                we.window.setVisible(true);
                we.window.toFront();
            }
        }
    }

    /**
     * Built from the window's hash code; lookups call indexOf with a PhantomObject made from a
     * window's hash code.
     */
    private static class WindowEntry extends PhantomObject
    {
        Window window;
        String name;
        /**
         * Null only for the main window entry.
         */
        Menu menu;
        int entries;

        WindowEntry(Window window, String name, Menu menu)
        {
            super(window.hashCode());
            this.window = window;
            this.name = name;
            this.menu = menu;
        }

        /**
         * Builds a fresh item on each call, since an AWT MenuItem belongs to only one menu at a
         * time.
         */
        MenuItem newMenuItem()
        {
            MenuItem mi = new MenuItem(name);
            mi.setActionCommand(hashCodeString());
            return mi;
        }
    }

}
