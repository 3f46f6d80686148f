package sama.gui.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.PrintJob;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

import sama.util.Debug;

/**
 * A class for implementing portable support for MDI style applications using the
 * javax.swing.* classes.  To create an application document create a subclass and pass
 * a reference to the application as a parameter to its constructor.
 * <ul>
 * <li>The application document internally maintains a collection of Window objects that can be used to
 * display multiple views onto the document.  This collection can be accessed using the
 * getWindows method.</li>
 * <li>When the last remaining top window of the document is closed the ApplicationDocument
 * closes and removes itself from the application.</li>
 * <li>The application document provides printer support via the PrintManager.</li>
 * </ul>
 */
public abstract class ApplicationDocument implements PrintManager.PrintableDocument.Java1 {

    private Application application;
    private String title;

    private Window topWindow;
    private Vector windows = new Vector();

    // The Standard Classes Used By The Document.
    private EventHandler windowEventHandler = new EventHandler();

    private boolean destroyed = false;

    // Printer Support Members.
    private PrintManager printManager;

    public ApplicationDocument(Application app, String title) {
        this.application = app;
        this.title = title;

        initialise();
    }

    /**
     * Subclasses implement this method to provide the destroy of the
     * document including removal of any lists and collections.
     * Typically they are to dispose the underlying document (data).
     */
    public abstract void destroy();

    /**
     * @return The ApplicationDocument's parent application
     */
    public Application getApplication() {
        return application;
    }

    /**
     * @return The displayed title of the document.
     */
    public String getTitle() {
        return title;
    }

    /**
     * @return The top window of this document (the first window created,
     * or its replacement once it has been closed).
     */
    public Window getTopWindow() {
        return topWindow;
    }

    /**
     * @return An enumeration of the windows showing this document.
     */
    public Enumeration getWindows() {
        return windows.elements();
    }

    /**
     * Creates a new window for this document, with its menu bar, icon
     * and bounds set up.
     *
     * @return A frame containing the document.
     */
    public JFrame newWindow() {

        // Create the new window using unique constructor specific to subclass.
        DocFrame w = createNewWindow(title);

        // Attach the menu bar created by the application.
        w.setJMenuBar(application.createMenuBar(this, w, title));

        // Add the window and make it the top one if there is none yet.
        windows.addElement(w);
        // The first window created becomes the top window. Later windows leave it unchanged.
        if (topWindow == null) topWindow = w;

        // Listen for the window closing.
        w.addWindowListener(windowEventHandler);

        // Set the icon.
        Image applicationIcon = getApplication().getApplicationIcon();
        if (applicationIcon != null) {
            w.setIconImage(applicationIcon);
        }

        // Set the created frame bounds.
        setDocFrameBounds(w);

        return w;
    }

    /**
     * This method implements the operation of setting the frame bounds
     * to match the previously stored parameters for the application.
     * @param w The window to set parameters on. The default implementation
     * delegates to the application.
     */
    public void setDocFrameBounds(DocFrame w) {
        getApplication().setDocFrameBounds(w);
    }

    /**
     * This method destroys the current document.
     * This method includes:
     * 1. Removes the document from the application.
     * 2. Calls the document specific destroy operation.
     */
    public void close() { try {
        // Makes close idempotent. The flag is set before the application is notified, so a call
        // that re-enters close returns at once.
        if (destroyed) return;
        // Any Throwable from removeDocument or destroy is printed, not thrown. The document still
        // counts as destroyed afterwards.
        destroyed = true;

        // Notify the application even when no window has been created.
        getApplication().removeDocument(this);

        // Call a document specific close operation.
        destroy();

    } catch (Throwable th) { Debug.printStackTrace(th);  } }

    /**
     * Updates the look and feel of all views attached to this document.
     * This would normally be called in conjunction with the associated
     * method in the owner application instance.
     */
    public void updateLookAndFeel() {
        for ( int i = 0;
              i < windows.size();
              i++ ) {
            Window w = (Window)windows.elementAt(i);
            SwingUtilities.updateComponentTreeUI(w);
            // Pack after the UI update so each window is resized to suit the new look and feel.
            w.pack();
        }
    }

    /**
     * This method is provided by the PrintableDocument interface.
     * The default implementation prints using the top window as
     * the frame.
     */
    public void printDocument(PrintJob job) {
        // The top window is null until newWindow has run, so a null frame is passed through in
        // that case.
        printDocument(job, (Frame)getTopWindow());
    }

    /**
     * A title suggested to represent this print job.
     * This implementation returns the document title.
     */
    public String getPrintJobTitle() {
        return title;
    }

    /**
     * The frame component which is suggested to own the print job.
     * This implementation returns the top window cast as a frame for use in printing.
     */
    public Frame getDocumentFrameForPrintJob() {
        // Returns null before any window has been created.
        return (Frame)getTopWindow();
    }

    /* Returns an object that will handle printing of the document.
     * This particular implementation does the following:
     * 1. If necessary creates a new print manager for this document.
     * 2. Returns the print manager for this document.
     */
    protected PrintManager getPrintManager() {
        // The print manager is created lazily, once per document, and then reused.
        if (printManager == null) {
            printManager = new PrintManager(this);
        }
        return printManager;
    }

    /* Performs the actual printing; the default implementation does nothing. */
    protected void printDocument(PrintJob job, Frame w) {
    }

    protected JFileChooser getDocumentFileChooser() {
        return application.getDocumentFileChooser();
    }
    protected void addFileMenuItems(DocFrame w, JMenu fileMenu) {

    }

    protected void addEditMenuItems(DocFrame w, JMenu editMenu) {

    }

    protected void addHelpMenuItems(DocFrame w, JMenu editMenu) {

    }

    protected void addClipboardActions(DocFrame w, JMenu editMenu) {
        new ClipboardManager(w, editMenu);
    }

    protected void addApplicationMenus(DocFrame w, JMenuBar menuBar) {

    }

    protected ActionListener getNewWindowHandler() { return null; }

    protected void closeAllWindows() {
        // Each window is disposed, which also stores its bounds. The windows stay in the list.
        for ( int i = 0; i < windows.size(); i++ ) {
            ((Window)windows.elementAt(i)).dispose();
        }
    }

    /**
     * Subclasses override this to supply their own DocFrame type. newWindow relies on it for every
     * window.
     */
    protected DocFrame createNewWindow(String title) {
        return new DocFrame(title, this);
    }

    protected void rememberWindowBounds(DocFrame w) {
        application.rememberWindowBounds(w);
    }

    private void initialise() {

    }

    public static class DocFrame extends JFrame {


        /**
         * The owner of the enclosed swing compnents and the access to
         * the state of the document for special cases.
         * This reference is set in the constructor and may be null.
         */
        protected final ApplicationDocument document;

        private boolean disposed = false;

        public DocFrame(String title) {
            this(title, null);
        }

        public DocFrame(String title, ApplicationDocument document) {
            super(title);
            this.document = document;

            // Setup window close handling.
            setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

            // Together with reshape, this listener keeps the frame from ending up smaller than its
            // preferred size after a resize.
            DocFrameListener listener = new DocFrameListener();
            this.addComponentListener(listener);
        }

        /**
         * Keeps the window at least as large as its minimum and
         * preferred sizes.
         */
        public void reshape(int x, int y, int width, int height) {

            // Set the size of the window so that it fits the current
            // organisation.  This protects against large fonts causing
            // the user interface to not work.
            Dimension prefSize = getPreferredSize();
            Dimension minSize = getMinimumSize();
            // Grow each side to at least the minimum size, then to at least the preferred size.
            // For example, a requested width of 300 with a minimum of 400 and a preferred width of
            // 500 becomes 500.
            int prefWidth = Math.max(width, minSize.width);
            int prefHeight = Math.max(height, minSize.height);
            prefWidth = Math.max(prefWidth, prefSize.width);
            prefHeight = Math.max(prefHeight, prefSize.height);

            // Only a grown size needs the deferred setSize. A request already large enough goes
            // straight to the superclass unchanged.
            if (prefWidth != width ||
                    prefHeight != height) {

                // Final copies so the anonymous Runnable can capture the grown size.
                final int w = prefWidth;
                final int h = prefHeight;

                // The setSize runs after the current reshape has finished, on the event dispatch
                // thread.
                SwingUtilities.invokeLater(
                        new Runnable() {
                            public void run() {
                                setSize(w, h);
                            }
                        });

                // Hack!  The height is set one short so that the deferred
                // setSize above is a real change and takes effect.
                prefHeight--;
            }

            // Done - invoke super method.
            super.reshape(x, y, prefWidth, prefHeight);
        }

        public void rememberWindowBounds() {
            // The document is null for frames made with the one-argument constructor, so nothing
            // is remembered for them.
            if (document != null)
                document.rememberWindowBounds(this);
        }

        /**
         * Bounds are stored only on the first dispose. This matters because a frame can be
         * disposed both by DISPOSE_ON_CLOSE and by closeAllWindows.
         */
        public void dispose() {
            if (!disposed)
                rememberWindowBounds();
            disposed = true;
            super.dispose();
        }
    }

    /**
     * Controls the close operation of the GUI view used by instances
     * of this ApplicationDocument class.
     */
    private class EventHandler extends WindowAdapter {
        /**
         * Closing any other window only drops it from the list and leaves the top window as it is.
         */
        public void windowClosing(WindowEvent evt) { try {
            Window w = evt.getWindow();

            if (w != topWindow) windows.removeElement(w);

            if (w == topWindow) {
                // While other windows remain, the closing one is dropped and the first remaining
                // window is promoted to top. The document itself stays open.
                if (windows.size() > 1) {
                    windows.removeElement(w);
                    topWindow = (Window)windows.elementAt(0);
                }
                else close();
            }


        } catch (Throwable th) { Debug.printStackTrace(th);  } }
    }

    /**
     * This listener keeps a resized DocFrame at least as large as
     * its preferred size.
     */
    private static class DocFrameListener implements ComponentListener {
        public void componentHidden(ComponentEvent evt) {}
        public void componentMoved(ComponentEvent evt) {}

        public void componentResized(ComponentEvent evt) {
            Component c = evt.getComponent();
            // Only DocFrames are corrected. A size that already meets the preferred size is left
            // alone, which stops the deferred setBounds from scheduling itself again.
            if (c instanceof DocFrame) {
                Dimension size = c.getSize();
                Dimension prefSize = c.getPreferredSize();
                int width = Math.max(prefSize.width, size.width);
                int height = Math.max(prefSize.height, size.height);

                // Only reset if needs be.
                if (size.width != width || size.height != height) {
                    // Deferred so the new bounds are applied after the current resize event has
                    // been processed. The position is the one captured at event time.
                    SwingUtilities.invokeLater(
                                new ResizeWindow( c.getX(), c.getY(), width, height, c ));
                }
            }
        }

        public void componentShown(ComponentEvent evt) {}

        // When invoked sets the bounds of the component.
        private static class ResizeWindow implements Runnable {
            private int x, y, width, height;
            private Component c;

            public ResizeWindow(int x, int y, int width, int height, Component c) {
                this.x = x;
                this.y = y;
                this.width = width;
                this.height = height;
                this.c = c;
            }

            /**
             * Applies the position and size captured when the resize was seen.
             */
            public void run() { c.setBounds(x, y, width, height);  }
        }
    }

    private static final boolean DEBUG = false;
}
