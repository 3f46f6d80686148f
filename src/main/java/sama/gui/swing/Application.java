package sama.gui.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import sama.gui.Awt;
import sama.gui.swing.plot.GraphManager;
import sama.gui.swing.prefs.AppDataGroup;
import sama.gui.swing.prefs.FileDialogPrefs;
import sama.gui.swing.prefs.JavaPreferenceGroup;
import sama.gui.swing.prefs.PreferenceDialog;
import sama.gui.swing.prefs.PreferenceGroup;
import sama.gui.swing.prefs.Preferences;
import sama.io.parser.graphplot.GraphPlotterParser;
import sama.util.Debug;

/**
 * A Very Simple Standard Application class for Management of application Menu's
 * and Preferences storage.
 * 
 */
public abstract class Application {
	private String title;
	private Image applicationIcon = null;
	private Vector documents = new Vector();
	private Window aboutBox;
	private JLabel memoryLabel = new JLabel("0");
	private JProgressBar memoryBar = new JProgressBar(0, 100);
	private WindowJMenuManager wmm;
	private PreferenceDialog prefDialog;
	private Vector preferenceGroups = new Vector();

	private JFileChooser documentFileChooser;
	private JDialog lowMemoryDialog = new JOptionPane(
			"Free Memory is very low.\n"
					+ "Please QUIT and restart the Application.",
			JOptionPane.WARNING_MESSAGE).createDialog(null, "Warning");
	private JDialog outOfMemoryDialog = new JOptionPane(
			"The Application cannot complete that operation\n"
					+ "There is not enough System Memory.\n"
					+ " Please QUIT and restart.", JOptionPane.ERROR_MESSAGE)
			.createDialog(null, "Fatal Error");
	private JDialog fatalErrorDialog = new JOptionPane(
			"The Application cannot complete that operation\n"
					+ "A fatal Error has occurred.\n"
					+ " Please QUIT and restart.", JOptionPane.ERROR_MESSAGE)
			.createDialog(null, "Fatal Error");
	private BlankDocument blankDocument = null;
	private Action aboutAction;
	private Action prefAction;
	private Action quitAction;
	private HelpManager helpManager;

	private GraphPlotterParser graphPlotterParser;
	private GraphManager graphManager;
	private WindowBoundsStack windowLocator = new WindowBoundsStack();
	private static final boolean DEBUG = false;

	/**
	 * Constructor also Starts the About Box Update Timer and the Preferences
	 * Loader.
	 * 
	 * @param title
	 *            The title of the Application to use in menus and messages.
	 */
	public Application(String title) {
		this.title = title;
		// title is set first because initialise uses it for the preferences file name and the
		// About labels. This runs from the constructor, so subclass overrides such as
		// createPreferences and createAboutBoxContents run before the subclass's own field
		// initialisers.
		initialise();
		// Preferences are installed after loading, so the loaded values are the ones that get
		// installed.
		installAllPreferences();
	}

	/**
	 * Constructor also Starts the About Box Update Timer and the Preferences
	 * Loader.
	 * 
	 * @param title
	 *            The title of the Application to use in menus and messages
	 * @param icon
	 *            The Image to use as the default for new Application Windows.
	 */
	public Application(String title, Image icon) {
		this.title = title;
		applicationIcon = icon;
		initialise();
		installAllPreferences();
	}

	/**
	 * Subclasses implement this method to create the contents of the
	 * application about box. Called once during construction, the return value
	 * remains in the About Box until the Application Quits.
	 * 
	 * @return A Component containing the contents of the application about box.
	 */
	abstract protected Component createAboutBoxContents();

	/**
	 * Subclasses implement this method to add application specific menus items
	 * to the File menu. These items appear before the document items and the
	 * "Quit" menu item.
	 */
	abstract protected void addFileMenuItems(JMenu fileMenu);

	/**
	 * Subclasses implement this method to add application specific menus items
	 * to the Edit menu.
	 */
	abstract protected void addEditMenuItems(JMenu editMenu);

	/**
	 * Subclasses implement this method to add application specific menus items
	 * to the Help menu, items are added after the "About" item and any
	 * document items.
	 */
	abstract protected void addHelpMenuItems(JMenu helpMenu);

	/**
	 * Subclasses implement this method to add other application specific menus.
	 * They are added after the "Edit" and before the "Window" Menu's
	 */
	abstract protected void addApplicationMenus(JMenuBar mb,
			ApplicationDocument doc);

	/**
	 * @return The applications Title.
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @param applicationIcon
	 *            The applicationIcon to set.
	 */
	public void setApplicationIcon(Image applicationIcon) {
		this.applicationIcon = applicationIcon;
	}

	/**
	 * @return The application default icon.
	 */
	public Image getApplicationIcon() {
		return applicationIcon;
	}

	/**
	 * @return An Enumeration of the ApplicationDocument's for the application.
	 */
	public Enumeration getDocuments() {
		return documents.elements();
	}
	
	/**
	 * @return Enumeration of the PreferenceGroup's for the application.
	 */
	public Enumeration getPreferenceGroups() {
		return preferenceGroups.elements();
	}
	
	/**
	 * This method is provided for setting the location of Auxiliary windows
	 * that don't need to appear in a tiled configuration. Document windows
	 * should be set using setDocFrameBounds().
	 */
	public void setWindowLocation(Window w) {
		// Only the location of the cascaded bounds is used, and the saved stack is left untouched.
		Rectangle r = windowLocator.getNewWindowBounds();
		w.setLocation(r.getLocation());
	}

	/**
	 * Called by ApplicationDocument's to set their DocFrame document windows to
	 * a sensible location when they are first shown. This is implemented using
	 * a simple WindowBoundsStack object to maintain the window locations and
	 * sizes.
	 * 
	 * @param w
	 *            The DocFrame whose bounds are to be set.
	 */
	public void setDocFrameBounds(ApplicationDocument.DocFrame w) {
		Rectangle r = windowLocator.getWindowBounds();
		// With no documents open, a new document window takes the blank window's bounds and so
		// appears in its place. A stack entry is still popped in that case. The blank window
		// itself is excluded.
		if (documents.isEmpty() && blankDocument != null
				&& w != blankDocument.getTopWindow()) {
			r = blankDocument.getTopWindow().getBounds();
		}
		w.setBounds(r);
	}
	
	/**
	 * Adds the bounds of a window to the WindowBoundsStack, so that future
	 * uses of the WindowBoundsStack can select similar bounds for new document
	 * windows.
	 * @param w The window whose bounds are to be saved.
	 */
	public void rememberWindowBounds(Window w) {
		windowLocator.saveWindowBounds(w);
	}

	/**
	 * Replaces the current WindowBoundsStack.
	 * 
	 * @param windowLocator
	 *            The new WindowBoundsStack.
	 */
	public void setWindowBoundsStack(WindowBoundsStack windowLocator) {
		this.windowLocator = windowLocator;
	}

	/**
	 * @return A new rectangle bounding where a new, undocked window might be
	 *         located.
	 */
	public Rectangle getNewWindowBounds() {
		return windowLocator.getNewWindowBounds();
	}

	/**
	 * @return The application HelpManager
	 */
	public HelpManager getHelpManager() {
		return helpManager;
	}

	/**
	 * @param hm
	 *            The application HelpManager
	 */
	public void setHelpManager(HelpManager hm) {
		helpManager = hm;
	}

	/**
	 * @return The application GraphPlotterParser
	 */
	public GraphPlotterParser getGraphPlotterParser() {
		return graphPlotterParser;
	}

	/**
	 * @param parser
	 *            The new GraphPlotterParser for the application.
	 */
	public void setGraphPlotterParser(GraphPlotterParser parser) {
		this.graphPlotterParser = parser;
	}

	/**
	 * @return The application GraphManager
	 */
	public GraphManager getGraphManager() {
		return graphManager;
	}

	/**
	 * @param graphManager
	 *            The application GraphManager
	 */
	public void setGraphManager(GraphManager graphManager) {
		this.graphManager = graphManager;
	}

	/**
	 * Update the application Swing UI to match the current Look and Feel by
	 * calling SwingUtilities.updateComponentTreeUI() for each of the following
     * <p>
	 * <ui>
	 * <li>The blank document (if active).
	 * <li>The Preferences Dialog
	 * <li>The About Box dialog
	 * <li>The Document File Chooser Dialog.
	 * <li>All of the Application Documents, listed by getDocuments().
	 * </ui>
	 * <p>
	 * This method schedules the work on the event queue and returns immediately.
	 * 
	 */
	public void updateLookAndFeel() {
		// This runs later on the event thread. It relies on prefDialog, aboutBox and
		// documentFileChooser, all of which initialise sets during construction.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (blankDocument != null)
					blankDocument.updateLookAndFeel();
				SwingUtilities.updateComponentTreeUI(prefDialog);
				prefDialog.pack();
				SwingUtilities.updateComponentTreeUI(aboutBox);
				aboutBox.pack();
				// A failure here is only logged, so the documents are still updated.
				try {
					SwingUtilities.updateComponentTreeUI(documentFileChooser);
				} catch (Throwable th) {
					Debug.printStackTrace(th);
				}
				for (int i = 0; i < documents.size(); i++) {
					((ApplicationDocument) documents.elementAt(i))
							.updateLookAndFeel();
				}
			}
		});
	}
	
	/**
	 * Save the Preferences to the preferences directory.
	 */
	public void savePreferences() {
		String prefDir = getPreferencesDir();
		String prefFileName = getPreferencesFileName();
		try {
			savePreferences(prefDir, prefFileName);
		} catch (IOException e) {
			Debug.printStackTrace(e);
			JOptionPane.showMessageDialog(null,
					"Unable to save preference file " + prefFileName
							+ "\n. In directory : " + prefDir
							+ "\nPlease check file permissions.", "Error",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Returns the Preferences with preferenceName from the group groupName, returns null if no such Preferences can be found.
	 */
	public Preferences findPreferences(String groupName, String preferenceName) {
		for (int j = 0; j < preferenceGroups.size(); j++) {
			PreferenceGroup pg = (PreferenceGroup)preferenceGroups.elementAt(j);
			// The first match in registration order wins. A null groupName, or a null
			// preferenceName once a group matches, throws NullPointerException.
			if (groupName.equals(pg.getName())) {
				for (int i = 0; i < pg.getPreferenceCount(); i++) {
					Preferences p = pg.getPreferencesAt(i);
					if (preferenceName.equals(p.getName())) {
						return p;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Utility method to show the About Box.
	 */
	protected void showAboutBox() {
		aboutBox.show();
	}

	/**
	 * Adds a new document to the document list. This method hides the blank
	 * document if it is present.
	 * @param d The new document to be added.
	 */
	protected void addDocument(ApplicationDocument d) {
		// There is no duplicate check, so a document added twice must be removed twice.
		documents.addElement(d);
		if (blankDocument != null) {
			blankDocument.getTopWindow().hide();
		}
	}
	
	/**
	 * @return The application specific name of the Preferences file. For Unix and
	 *         MacOSX systems the file is called ".appTitlePreferences" for other
	 *         systems it's "appTitle Preferences".
	 */
	protected String getPreferencesFileName() {
		// For example, the title "Foo" gives ".FooPreferences" on Unix and macOS, where the
		// leading dot hides the file, or "Foo Preferences" elsewhere.
		if (Awt.unix() || Awt.macosx())
			return "." + title + "Preferences";
		return title + " Preferences";
	}
	
	
	/**
	 * @return The location of the application Preferences File.
	 */
	protected String getPreferencesDir() {
		return System.getProperty("user.home");
	}
	
	/**
	 * Adds the preference groups used by the application. Sub-classes may
	 * override this method to add their own groups. This method is called
	 * during construction before the preferences are loaded.
	 */
	protected void createPreferences() {
		addPreferenceGroup(new JavaPreferenceGroup(this));
		addPreferenceGroup(new AppDataGroup(this));
	}
	
	/**
	 * Register a new PreferenceGroup to be managed by the Application. Add it at
	 * the end of the list.
	 * 
	 * @param pg
	 *            the new PreferenceGroup to register.
	 */
	protected void addPreferenceGroup(PreferenceGroup pg) {
		preferenceGroups.addElement(pg);
	}
	
	/**
	 * Passes a changed Preferences object on to the PreferenceGroup with the
	 * matching group name, to replace the old Preference.
	 * 
	 * @param p
	 *            the newly updated Preferences object.
	 */
	protected void updatePreferences(Preferences p) {
		String groupName = p.getGroupName();
		PreferenceGroup pg = null;
		for (int i = 0; i < preferenceGroups.size(); i++) {
			PreferenceGroup candidate = (PreferenceGroup) preferenceGroups.elementAt(i);
			// The first group with a matching name gets the update; if no group matches, the
			// update is silently dropped.
			if (groupName.equals(candidate.getName())) {
				pg = candidate;
				break;
			}
		}
		if (pg == null)
			return;
		pg.updatePreferences(p);
	}

	/**
	 * This method simply calls PreferenceGroup.installPreferences() on every
	 * installed PreferenceGroup. This method is called by the constructor.
	 */
	protected void installAllPreferences() {
		for (int i = 0; i < preferenceGroups.size(); i++) {
			PreferenceGroup pg = (PreferenceGroup) preferenceGroups
					.elementAt(i);
			pg.installPreferences();
		}
	}

	/**
	 * Removes a document from the document list. This method shows the blank
	 * document if it is present and this is the last document to be removed.
	 * @param d The document to be removed.
	 */
    protected void removeDocument(ApplicationDocument d) {
		// A document that is not in the list is not closed, and it does not cause the blank window
		// to show. If the list holds duplicates, only the first occurrence is removed.
		boolean removed = documents.removeElement(d);
		if (!removed) {
			return;
		}
		if (documents.isEmpty() && blankDocument != null && d != blankDocument) {
			/*
			 * Size the blank document to be the size of the document it
			 * "replaces".
			 */
			Rectangle wb = null;
			// The bounds are read before close() so that the blank window can take the place of
			// the closed window.
			Window w = d.getTopWindow();
			if (w != null) {
				wb = w.getBounds();
			}
			if (wb != null) {
				blankDocument.getTopWindow().setBounds(wb);
			}
			blankDocument.getTopWindow().show();
		}
		d.close();
	}

	/**
	 * @return The BlankDocument used by the application, null if no blank
	 *         document is used.
	 */
	protected BlankDocument getBlankDocument() {
		return blankDocument;
	}

	/**
	 * Sets the BlankDocument used by the application. Passing null means that
	 * no blank document is required.
	 * <p>
	 * The blank document is shown as soon as it is installed if no other
	 * document is active.
	 * 
	 * @param blankDocument
	 *            The BlankDocument to use, null means that no BlankDocument is
	 *            required.
	 */
	protected void setBlankDocument(BlankDocument blankDocument) {
		this.blankDocument = blankDocument;
		// The blank window is shown only when no document is open.
		if (documents.isEmpty() && blankDocument != null) {
			blankDocument.getTopWindow().show();
		}
	}

	/**
	 * @return The JFileChooser used to read ApplicationDocument data files.
	 */
	protected JFileChooser getDocumentFileChooser() {
		return documentFileChooser;
	}

	/**
	 * This method creates a new JFileChooser dialog which will be used by the
	 * application to read ApplicationDocument data files. The current directory
	 * is taken from the "File Dialog" preferences. This method is called by the
	 * constructor.
	 * 
	 * @return The JFileChooser used to read ApplicationDocument data files.
	 */
	protected JFileChooser createDocumentFileChooser() {
		JFileChooser fc = new JFileChooser();
		FileDialogPrefs p = (FileDialogPrefs)findPreferences("Files", "File Dialog");
		fc.setCurrentDirectory(p.getDefaultDirectory());
		return fc;
	}

	/**
	 * ApplcationDocuments call this method during initialisation to generate a
	 * JMenuBar. The MenuBar is built as follows :-
	 * <p>
	 * <ui>
	 * <li>File Menu : application items, document items, Separator, "Quit".
	 * <li>Edit Menu : "Undo" [disabled], Separator, document clipboard and edit
	 * items, Separator, application edit items, "Preferences...".
	 * <li>Application Menu(s) : Any application and document specific menus.
	 * <li>Window Menu : List of open Document windows.
	 * <li>Help Menu : "About...", document help items, application help items.
	 * </ui>
	 * 
	 * @return The new JMenuBar.
	 */
	public JMenuBar createMenuBar(ApplicationDocument doc,
			ApplicationDocument.DocFrame window, String name) {
		JMenuBar mb = new JMenuBar();
		JMenu m = new JMenu("File");
		addFileMenuItems(m);
		doc.addFileMenuItems(window, m);
		// The separator is added only when items exist, so "Quit" never sits under a leading
		// separator.
		if (m.getItemCount() > 0)
			m.addSeparator();
		m.add(quitAction);
		mb.add(m);
		/*
		 * Edit menu
		 */
		m = new JMenu("Edit");
		JMenuItem mi = new JMenuItem("Undo");
		mi.setEnabled(false);
		m.add(mi);
		m.addSeparator();
		doc.addClipboardActions(window, m);
		doc.addEditMenuItems(window, m);
		m.addSeparator();
		addEditMenuItems(m);
		m.add(prefAction);
		mb.add(m);
		/*
		 * Application menu's
		 */
		addApplicationMenus(mb, doc);
		doc.addApplicationMenus(window, mb);
		/*
		 * Window Menus
		 */
		if (doc instanceof BlankDocument) {
			mb.add((new WindowJMenuManager())
					.newWindowMenu(window, name));
		} else {
			mb.add(wmm.newWindowMenu(window, name, doc.getNewWindowHandler()));
		}
		/*
		 * Help Menu.
		 */
		try {
			// m is reset first so that, if getHelpMenu throws, m is null instead of still holding
			// the Edit menu.
			m = null;
			// JMenuBar's getHelpMenu and setHelpMenu may throw Error in Swing. Catching it falls
			// back to an ordinary "Help" menu, which is appended as the last menu.
			m = mb.getHelpMenu();
		} catch (Error e) {
		}
		if (m == null) {
			m = new JMenu("Help");
			try {
				mb.setHelpMenu(m);
			} catch (Error e) {
			}
		}
		m.add(aboutAction);
		doc.addHelpMenuItems(window, m);
		addHelpMenuItems(m);
		mb.add(m);
		return mb;
	}

	/**
	 * Creates a window handler which quits the application when its window is
	 * closing.
	 * 
	 * @return The application Quit handler.
	 * 
	 */
	public WindowAdapter newQuitWindowHandler() {
		return new QuitWindowHandler();
	}

	/**
	 * Window adapter that calls Application.quit() when the window is closing.
	 */
	protected class QuitWindowHandler extends WindowAdapter {
		public void windowClosing(WindowEvent e) {
			quit();
		}
	}

	/**
	 * This method is called when the quitAction is performed. This method
	 * closes all documents, saves the preference file if any preferences are
	 * to be saved on quit, and exits the Java Virtual Machine.
	 */
	protected void quit() {
		if (blankDocument != null) {
			Window w = blankDocument.getTopWindow();
			if (w != null) {
				w.hide();
			}
			// The blank document is cleared before the documents close, so removeDocument cannot
			// show the blank window again when the last document goes.
			blankDocument = null;
		}
		// The loop runs over a copy, so it is unaffected if closing a document changes the
		// document list.
		Enumeration docs = ((Vector)this.documents.clone()).elements();
		while (docs.hasMoreElements()) {
			((ApplicationDocument) docs.nextElement()).close();
		}
		if (havePreferencesToSaveOnQuit()) {
			savePreferences();
		}
		// The exit status is 0 once preferences have been saved, whatever the documents did in
		// close().
		System.exit(0);
	}

	/**
	 * Simple Class Provides a "Stack" of previous Window bounds, for laying out
	 * new windows in a style similar to previous ones.
	 * 
	 * getWindowBounds() returns the most recently saved Rectangle in the stack,
	 * or a new cascaded Rectangle when the stack is empty.
	 * 
	 * Rectangles can be added to the stack by a call to saveWindowBounds().
	 */
	public static class WindowBoundsStack implements Serializable {

		private final Stack stk = new Stack();
		Rectangle base = new Rectangle(10, 10, 100, 100);
		/**
		 * This field is transient, so a deserialised stack restarts its cascade at offset 0 while
		 * base keeps any downward drift it had.
		 */
		transient int windowOffset = 0;
		private final int windowOffsetIncrement = 40;
		private static final int MAX_WINDOW_OFFSET = 200;

		/**
		 * Pop a Rectangle off the top of the stack, or create new bounds if
		 * the stack is empty.
		 * 
		 * @return A reusable Rectangle that describes the recycled window
		 *         bounds.
		 */
		private Rectangle getWindowBounds() {
			if (stk.empty())
				return getNewWindowBounds();
			// Each saved rectangle is handed out only once, because it is popped. Its size also
			// becomes the size used for later cascaded bounds.
			Rectangle r = (Rectangle) stk.pop();
			if (r == null)
				return getNewWindowBounds();
			base.setSize(r.width, r.height);
			return r;
		}

		/**
		 * @return A new Rectangle offset from the base Rectangle, cascading by
		 *         windowOffsetIncrement each call.
		 */
		public Rectangle getNewWindowBounds() {
			Rectangle here = new Rectangle(base);
			// Cascades from base. With base at (10,10) and a step of 40, successive calls give x,y
			// of 50, 90, 130, 170 and 210. The fifth call wraps windowOffset back to 0 and moves
			// base.y down 40, so the sixth call starts again at (50,90).
			here.x += windowOffset + windowOffsetIncrement;
			here.y += windowOffset + windowOffsetIncrement;
			windowOffset = (windowOffset + windowOffsetIncrement)
					% MAX_WINDOW_OFFSET;
			if (windowOffset == 0)
				base.y += windowOffsetIncrement;
			return here;
		}

		/**
		 * Save the bounds of the Window win. By saving the location and
		 * size, future window locations and sizes will derive from recent ones.
		 * 
		 * @param win
		 *            The window whose bounds are to be remembered
		 *            later.
		 */
		protected void saveWindowBounds(Window win) {
			Rectangle r = win.getBounds();
			stk.push(r);
		}

		/**
		 * Uses the default serialisation.
		 */
		private void readObject(ObjectInputStream in) throws IOException,
				ClassNotFoundException {
			in.defaultReadObject();
			stk.size();
		}

		/**
		 * Uses the default serialisation.
		 */
		private void writeObject(ObjectOutputStream out) throws IOException {
			out.defaultWriteObject();
			stk.size();
		}

	}

	protected static class WindowLocator {
		Point base = new Point(50, 50);
		int windowOffset = 0;
		int windowOffsetIncrement = 40;
		static final int MAX_WINDOW_OFFSET = 200;

		public void setLocation(Window w) {
			w.setLocation(getNewLocation());
		}

		public Point getNewLocation() {
			Point here = new Point(base);
			here.x += windowOffset;
			here.y += windowOffset;
			windowOffset = (windowOffset + windowOffsetIncrement)
					% MAX_WINDOW_OFFSET;
			if (windowOffset == 0)
				base.y += windowOffsetIncrement;
			return here;
		}

	}

	/**
	 * A BlankDocument is shown when no application documents are open.
	 */
	public static class BlankDocument extends ApplicationDocument {

		/**
		 * Creates a window containing an empty, read only JTextArea. Closing
		 * the window quits the application.
		 */
		public BlankDocument(Application app) {
			super(app, app.getTitle());
			Window w = newWindow();
			w.addWindowListener(app.newQuitWindowHandler());
			w.show();
		}

		public JFrame newWindow() {
			DocFrame w = (DocFrame) super.newWindow();
			JComponent c = new JTextArea();
			((JTextArea) c).setEditable(false);
			c.setMinimumSize(new Dimension(300, 100));
			// The preferred size equals the 300x100 minimum.
			c.setPreferredSize(c.getMinimumSize());
			w.getContentPane().add(c);
			w.setSize(w.getSize());
			w.validate();
			// The bounds are pushed so that the next document window popped from the stack reuses
			// this window's bounds.
			getApplication().rememberWindowBounds(w); /*
					 * Arrange for later windows to be located at this location.
					 */
			return w;
		}

		/**
		 * Does nothing, the bounds of blank document windows are not
		 * remembered.
		 */
		public void rememberWindowBounds(DocFrame w) {
		}

		/**
		 * Simply closes all DocFrames.
		 */
		public void destroy() {
			closeAllWindows();
		}

		/**
		 * Adds a disabled "Close" item, since there is nothing to close or
		 * save in a blank document.
		 * 
		 * @param fileMenu
		 *            The file menu to which new items are added.
		 */
		protected void addFileMenuItems(DocFrame w, JMenu fileMenu) {
			JMenuItem mi = new JMenuItem("Close");
			mi.setEnabled(false);
			fileMenu.add(mi);
		}

	}

	/**
	 * This method is called by the Application constructors. It installs the
	 * memory and error watchers, creates and loads the preferences, the about
	 * box, the preference dialog, the menu actions and the document file
	 * chooser.
	 */
	private void initialise() {
		/*
		 * N.B. The order of these calls is important, later steps rely on the
		 * preferences having been created and loaded.
		 */
		Debug.setOutOfMemoryWatcher(new Debug.OutOfMemoryWatcher() {
			public void outOfMemory(OutOfMemoryError e) {
				outOfMemoryDialog.show();
			}
		});
		Debug.setErrorWatcher(new Debug.ErrorWatcher() {
			public void errorOccurred(Error e) {
				fatalErrorDialog.show();
			}
		});
		/*
		 * Other variables
		 */
		wmm = new WindowJMenuManager();
		// createPreferences must run before loadPreferences, which replaces the defaults group by
		// group. createDocumentFileChooser needs the "Files"/"File Dialog" preference to exist;
		// otherwise p is null and getDefaultDirectory throws NullPointerException.
		createPreferences();
		loadPreferences();
		createAboutBox();
		prefDialog = new PreferenceDialog(this);
		aboutAction = new AbstractAction("About " + getTitle() + "...") {
			public void actionPerformed(ActionEvent evt) {
				aboutBox.show();
			}
		};
		prefAction = new AbstractAction("Preferences...") {
			public void actionPerformed(ActionEvent evt) {
				prefDialog.show();
			}
		};
		quitAction = new AbstractAction("Quit") {
			public void actionPerformed(ActionEvent evt) {
				quit();
			}
		};
		/*
		 * Document File Chooser Dialog. Create it here but add an ActionListener
		 * which updates the last visited directory whenever the chooser is
		 * used.
		 */
		documentFileChooser = createDocumentFileChooser();
		documentFileChooser.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				FileDialogPrefs p = (FileDialogPrefs)findPreferences("Files", "File Dialog");
				p.setLastVisitedDirectory(documentFileChooser
						.getCurrentDirectory());
			}
		});
	}

	/**
	 * Builds a size string of the input byte count, with units of bytes, kB
	 * or MB.
	 * 
	 * @param val
	 *            The value to format.
	 * @return A nicely formatted string.
	 */
	private String formatMemoryValue(long val) {
		final long ONE_KB = 1024;
		final long ONE_MB = ONE_KB * ONE_KB;
		if (val == 1)
			return "1 byte";
		if (val < ONE_KB)
			return String.valueOf(val) + " bytes";
		final long ROUNDING = ONE_KB / 2; // to get correct rounding.
		// Below 5 MB the result is whole kB rounded half up, e.g. (1536+512)/1024 = 2 kB. A value
		// of 1023 stays "1023 bytes", and 0 gives "0 bytes".
		if (val < 5 * ONE_MB)
			return String.valueOf((val + ROUNDING) / ONE_KB) + " kB";
		// Above 5 MB the value is first truncated to kB and then rounded to MB. For example,
		// 10,000,000 becomes 9765 kB, and (9765+512)/1024 gives 10 MB.
		val /= ONE_KB;
		return String.valueOf((val + ROUNDING) / ONE_KB) + " MB";
	}

	/**
	 * Updates the Memory Information Display.
	 */
	private void updateMemoryInfo() {
		final int ONE_KB = 1024;
		final int MIN_FREE = 512 * ONE_KB; /* 1/2 MB */
		long totalMem = Runtime.getRuntime().totalMemory();
		long freeMem = Runtime.getRuntime().freeMemory();
		long usedMem = totalMem - freeMem;
		int percent = (int) (100.0 * usedMem / totalMem);
		memoryLabel.setText("" + formatMemoryValue(usedMem) + "/"
				+ formatMemoryValue(totalMem) + " : (" + percent + "%)");
		// The bar is scaled to kB because JProgressBar takes int values, and byte counts above 2
		// GB would overflow. For example, a 64 MB total becomes a maximum of 65536.
		memoryBar.setMaximum((int) ((totalMem + ONE_KB / 2) / ONE_KB));
		memoryBar.setValue((int) ((usedMem + ONE_KB / 2) / ONE_KB));
		// When less than 512 kB is free, the code collects garbage and then tries to obtain three
		// 256 kB blocks (768 kB). Failure shows the out-of-memory dialog. The blocks are dropped
		// straight away and collected again.
		if (freeMem < MIN_FREE) { // Start to try and avoid any future out of
									// memory problem.
			System.gc();
			try {
				final int BLOCK_SIZE = 256 * ONE_KB;
				final int N_PAGES = 3;
				byte[][] blocks = new byte[N_PAGES][];
				for (int i = 0; i < N_PAGES; i++) {
					blocks[i] = new byte[BLOCK_SIZE]; // Simply allocating memory
														// might not make it
														// resident.
					blocks[i][0] = (byte) i;
				}
			} catch (OutOfMemoryError e) {
				outOfMemoryDialog.show();
			}
			System.gc();
		}
	}

	/**
	 * Creates a JDialog box containing a simple About Box for the application.
	 * Also creates a Timer and action listener to update the memory used in the
	 * application.
	 */
	private void createAboutBox() {
		/*
		 * Configure just about box components
		 */
		final JPanel p = new JPanel(new BorderLayout());
		p.add(createAboutBoxContents());
		JPanel ps = new JPanel(new BorderLayout());
		ps.add(new JSeparator(), BorderLayout.NORTH);
		JPanel pm = new JPanel(new FlowLayout());
		// Called once here so the label already holds values before the first timer tick.
		updateMemoryInfo();
		pm.add(new JLabel("Memory Use : "));
		pm.add(memoryLabel);
		pm.add(memoryBar);
		ps.add(pm, BorderLayout.SOUTH);
		p.add(ps, BorderLayout.SOUTH);
		// JOptionPane gives a Component option no handling of its own, so the listener added below
		// must hide the dialog.
		final Object[] buttons = new Object[] { new JButton("OK") };
		final JOptionPane aboutPane = new JOptionPane(p,
				JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION, null, buttons);
		aboutPane.getOptions();
		/*
		 * Configure just the dialog box
		 */
		aboutBox = new JDialog((Frame) null, "About " + getTitle());
		Container c = ((JDialog) aboutBox).getContentPane();
		c.setLayout(new BorderLayout());
		c.add(aboutPane, BorderLayout.CENTER);
		aboutBox.pack();
		/*
		 * The OK button hides the about box.
		 */
		((JButton) buttons[0]).addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				aboutBox.hide();
			}
		});
		/*
		 * A Swing Timer runs its action on the Swing event thread.
		 */
		Timer t = new Timer(5 * 1000, new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				updateMemoryInfo();
			}
		});
		t.start();
	}
	
	/**
	 * @return Returns true if any Preferences object wants to be saved on quit. 
	 */
	private boolean havePreferencesToSaveOnQuit() {
		for (int j = 0; j < preferenceGroups.size(); j++) {
			PreferenceGroup pg = (PreferenceGroup) preferenceGroups.elementAt(j);
			for (int i = 0; i < pg.getPreferenceCount(); i++) {
				Preferences p = pg.getPreferencesAt(i);
				// The loop stops at the first Preferences object that wants saving on quit.
				if (p.getSaveOnQuit()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Save the preferences for the application in the Application preferences File.
	 * @param directory The directory name.
	 * @param fileName The preference file name.
	 * 
	 * @throws IOException If any File Output error occurs. 
	 */
	private void savePreferences(String directory, String fileName)
			throws IOException {
		Debug.println("Pref file : " + directory + File.separator + fileName);
		FileOutputStream preferenceFile = new FileOutputStream(directory
				+ File.separator + fileName);
		ObjectOutputStream out = null;
		try {
			out = new ObjectOutputStream(preferenceFile);
			// All groups write into one stream in registration order. Loading matches objects back
			// to groups by group name, not by position.
			for (int i = 0; i < preferenceGroups.size(); i++) {
				PreferenceGroup pg = (PreferenceGroup) preferenceGroups
						.elementAt(i);
				pg.writePreferences(out);
			}
		} finally {
			// out is null if the ObjectOutputStream header write failed; the file stream is closed
			// either way.
			if (out != null) {
				out.close();
			}
			preferenceFile.close();
		}
	}
	
	/**
	 * Read all the Preferences Objects from the specified named file. 
	 * 
	 * @param directory The preferences file directory.
	 * @param fileName The preferences file name.
	 * 
	 * @throws IOException If any file Input/Output exception occurs. 
	 */
	private void loadPreferenceFile(String directory, String fileName)
			throws IOException {
		FileInputStream preferenceFile = new FileInputStream(directory
				+ File.separator + fileName);
		ObjectInputStream in = null;
		Preferences preferences = null;
		try {
			in = new ObjectInputStream(preferenceFile);
			// The loop ends only by EOFException. That exception is also thrown for an empty file
			// before in is set. A class that cannot be loaded skips that object, and reading
			// continues.
			while (true) {
				try {
					preferences = (Preferences) in.readObject();
					// Objects whose group name matches no registered group are dropped.
					updatePreferences(preferences);
				} catch (ClassNotFoundException e) {
					Debug.printStackTrace(e);
				}
			}
		} catch (EOFException e) {
		} finally {
			if (in != null) {
				in.close();
			}
			preferenceFile.close();
		}
	}
/**
 *	Load all preferences from the preferences file.
 */
	private void loadPreferences() {
		loadPreferences(getPreferencesDir());
	}
	/**
	 * Load all preferences from the preferences file in the named directory.
	 * 
	 * @param directory The directory name.
	 * 
	 */
	private void loadPreferences(String directory) {

		if (directory == null) {
			return;
		}
		try {
			// Any IOException is ignored, including a missing file on first run, so the default
			// preferences stay in place.
			loadPreferenceFile(directory, this.getPreferencesFileName());
		} catch (IOException e) {
		}
	}

}
