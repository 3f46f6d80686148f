/*
 * Test helper that opens a product file through SynerioDataBrowser.openFile and keeps the
 * resulting PdsDocument and its frame for the Swing tests. Construction blocks until a PdsDocument
 * with a top window exists, and openView then clicks a View menu item and waits for the new tab.
 * The static helpers serve the same tests: onEdt runs a Callable on the EDT and rethrows its
 * exception, waitFor polls with a 20 s limit, find searches a component tree, and window finds a
 * showing dialog by title.
 */
package pds.gui.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.Enumeration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import synerio.gui.swing.SynerioDataBrowser;
import synerio.io.SynerioDataFormat;

/**
 * Opens a product the way the program does (SynerioDataBrowser.openFile) and drives the
 * product window's View menu. Waits are bounded polls.
 */
class ProductViewDriver {

    final SynerioDataBrowser browser;
    final PdsDocument document;
    final JFrame frame;

    ProductViewDriver(File product) throws Exception {
        this(product, "//formats/");
    }

    /** The same with the format database at formats, a directory or the classpath "//formats/". */
    ProductViewDriver(File product, String formats) throws Exception {
        browser = new SynerioDataBrowser(new SynerioDataFormat(formats));
        browser.openFile(product);
        // The browser may list other documents, so the first PdsDocument that already has a top
        // window is taken; polling covers an opening that finishes later.
        document = waitFor(() -> {
            for (Enumeration e = browser.getDocuments(); e.hasMoreElements();) {
                Object d = e.nextElement();
                if (d instanceof PdsDocument && ((PdsDocument) d).getTopWindow() != null) return (PdsDocument) d;
            }
            return null;
        });
        frame = (JFrame) document.getTopWindow();
    }

    JMenuItem menuItem(String menu, String item) {
        JMenuBar mb = frame.getJMenuBar();
        for (int i = 0; i < mb.getMenuCount(); i++) {
            JMenu m = mb.getMenu(i);
            // Skips gaps in the menu bar and menus with another title.
            if (m == null || !menu.equals(m.getText())) continue;
            for (int j = 0; j < m.getItemCount(); j++) {
                // JMenu.getItem returns null for entries that are not menu items, such as
                // separators, so those are skipped.
                if (m.getItem(j) != null && item.equals(m.getItem(j).getText())) return m.getItem(j);
            }
        }
        throw new AssertionError(menu + " > " + item + " not found");
    }

    /** Chooses View > item and returns the pane of the tab it opens. */
    <T extends Component> T openView(String item, Class<T> type) throws Exception {
        JTabbedPane tabs = find(frame.getContentPane(), JTabbedPane.class);
        // The new tab is expected at the old count's index, that is, appended: with two tabs open
        // it must appear at index 2.
        int before = tabs.getTabCount();
        JMenuItem mi = menuItem("View", item);
        SwingUtilities.invokeAndWait(mi::doClick);
        // The type check keeps a tab of some other kind at that index from being taken as the
        // view.
        return waitFor(() -> tabs.getTabCount() > before && type.isInstance(tabs.getComponentAt(before))
                ? type.cast(tabs.getComponentAt(before)) : null);
    }

    static <T> T onEdt(Callable<T> c) throws Exception {
        AtomicReference<Object> r = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            // Runnable cannot throw checked exceptions, so the exception is stored in the same
            // reference and rethrown on the calling thread. A Callable whose result is itself an
            // Exception is therefore thrown, not returned.
            try { r.set(c.call()); } catch (Exception e) { r.set(e); }
        });
        if (r.get() instanceof Exception) throw (Exception) r.get();
        @SuppressWarnings("unchecked") T t = (T) r.get();
        return t;
    }

    /** Polls until the callable gives a non-null value other than FALSE; fails after 20 s. */
    static <T> T waitFor(Callable<T> c) throws Exception {
        // Any exception from the Callable ends the wait at once; only null and FALSE results keep
        // it polling.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            T v = c.call();
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            // The deadline is checked after each call, so one last call can happen just past 20 s
            // before the wait fails.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(50);
        }
    }

    static <T> T find(Component c, Class<T> type) {
        return find(c, type, t -> true);
    }

    static <T> T find(Component c, Class<T> type, java.util.function.Predicate<T> test) {
        // Checks the component itself before its children, depth-first, and returns the first
        // match; null means none was found in the tree.
        if (type.isInstance(c) && test.test(type.cast(c))) return type.cast(c);
        if (c instanceof Container) {
            for (Component k : ((Container) c).getComponents()) {
                T t = find(k, type, test);
                if (t != null) return t;
            }
        }
        return null;
    }

    static Window window(String title) {
        for (Window w : Window.getWindows()) {
            // Only showing java.awt.Dialog windows are matched, so a frame with the same title is
            // never returned.
            if (w.isShowing() && w instanceof java.awt.Dialog && title.equals(((java.awt.Dialog) w).getTitle())) return w;
        }
        return null;
    }
}
