package pds.gui.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/** Drives the program's windows from a test: bounded waits, menu items, dialogs and buttons. */
public final class SwingTestKit {

    private SwingTestKit() { }

    /** Runs on the event thread and returns the result. */
    public static <T> T onEdt(final Callable<T> c) throws Exception {
        final AtomicReference<T> r = new AtomicReference<T>();
        final AtomicReference<Exception> ex = new AtomicReference<Exception>();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try { r.set(c.call()); } catch (Exception e) { ex.set(e); }
            }
        });
        if (ex.get() != null) throw ex.get();
        return r.get();
    }

    /** Asks the event thread until the answer is not null, at most 30 s. */
    public static <T> T waitFor(String what, Callable<T> c) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            T t = onEdt(c);
            if (t != null && !Boolean.FALSE.equals(t)) return t;
        }
        String showing = "";
        for (Window w : Window.getWindows())
            if (w.isShowing()) showing += " [" + (w instanceof Dialog ? ((Dialog) w).getTitle() : w.getClass().getName()) + "]";
        throw new AssertionError("timed out waiting for " + what + "; showing" + showing);
    }

    /** Clicks later on the event thread, so a modal dialog the click opens doesn't block the test. */
    public static void click(final AbstractButton b) {
        SwingUtilities.invokeLater(new Runnable() { public void run() { b.doClick(0); } });
    }

    /**
     * The menu item at the end of a path of texts, from the window's menu bar. The View menu
     * follows the chosen view, so the item is looked for again for up to 10 s.
     */
    public static JMenuItem menuItem(final JFrame w, final String... path) throws Exception {
        Callable<JMenuItem> find = new Callable<JMenuItem>() { public JMenuItem call() { return menuItemNow(w, path); } };
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            try {
                return onEdt(find);
            } catch (java.lang.reflect.InvocationTargetException notYet) { }
        }
        return onEdt(find);
    }

    /** The menu item at the end of the path as the menu bar holds it now. */
    public static JMenuItem menuItemNow(JFrame w, String... path) {
        JMenuBar bar = w.getJMenuBar();
        Component c = null;
        for (int i = 0; i < bar.getMenuCount(); i++)
            if (bar.getMenu(i) != null && path[0].equals(bar.getMenu(i).getText())) c = bar.getMenu(i);
        String seen = "";
        for (int p = 1; p < path.length && c != null; p++) {
            JMenu m = (JMenu) c;
            c = null;
            for (int i = 0; i < m.getItemCount(); i++) if (m.getItem(i) != null) seen += m.getItem(i).getText() + ";";
            for (int i = 0; i < m.getItemCount(); i++)
                if (m.getItem(i) != null && path[p].equals(m.getItem(i).getText())) c = m.getItem(i);
        }
        if (c == null) throw new AssertionError("no menu item " + String.join(" > ", path) + " among " + seen);
        return (JMenuItem) c;
    }

    /** A showing dialog with that title, or null. */
    public static Dialog dialog(String title) {
        for (Window w : Window.getWindows())
            if (w.isShowing() && w instanceof Dialog && title.equals(((Dialog) w).getTitle())) return (Dialog) w;
        return null;
    }

    /** The first component of the class under c (depth first) whose text, if given, matches. */
    public static <T extends Component> T find(Container c, Class<T> cls, String text) {
        for (Component k : c.getComponents()) {
            if (cls.isInstance(k) && (text == null || (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText()))))
                return cls.cast(k);
            if (k instanceof Container) {
                T t = find((Container) k, cls, text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The product window of the open file of that name. */
    public static JFrame productWindow(String fileName) {
        for (Window w : Window.getWindows())
            if (w.isShowing() && w instanceof PdsDocument.Frame && fileName.equals(((PdsDocument.Frame) w).getTitle()))
                return (JFrame) w;
        return null;
    }
}
