/*
 * Builds its help pane and window lazily: the setters store title, size, location, screen, locale,
 * font and navigator display in fields, and initPresentation applies them when it first creates
 * the IceHelp and the JFrame. After that, each setter also passes its value straight to the built
 * component, and the size and location getters read the live window. Calls that navigate
 * (setCurrentID, setCurrentURL, setCurrentView) build the pane first, so they work before the
 * window is ever shown. The enableHelp methods attach help IDs and actions to components through
 * CSH, and those actions call back into this broker.
 */
package sama.gui.swing.help;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.net.URL;
import java.util.Enumeration;
import java.util.Locale;

import javax.help.BadIDException;
import javax.help.CSH;
import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.help.InvalidHelpSetContextException;
import javax.help.JHelpNavigator;
import javax.help.Map;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.KeyStroke;

/**
 * The help broker of the Ice help viewer: a window holding an IceHelp (the help set's
 * navigators beside an IceContentViewer). HelpManager names it in the help set's
 * implRegistry under "helpBroker/class", and HelpSet.createHelpBroker builds it with the
 * no-argument constructor, then calls setHelpSet and, when the help set has one,
 * setHelpSetPresentation.
 */
public class IceHelpBroker implements HelpBroker {

	private HelpSet helpSet;
	private IceHelp jhelp;
	private JFrame frame;

	/**
	 * Window title; read only when the frame is built in initPresentation.
	 */
	private String title;
	private Point location;
	/**
	 * Window size used when the frame is built, until setSize replaces it.
	 */
	private Dimension size = new Dimension (645, 495);
	/**
	 * Index into the local screen devices; 0 leaves the frame on the default configuration.
	 */
	private int screen;
	/**
	 * Whether the navigators are shown beside the content; true unless a presentation or
	 * setViewDisplayed says otherwise.
	 */
	private boolean viewDisplayed = true;
	private Locale locale;
	private Font font;

	public IceHelpBroker () {
	}

	public void setHelpSet (HelpSet hs) {
		helpSet = hs;
		// The help set's title is taken only when no title is set yet; setHelpSetPresentation,
		// called afterwards, replaces it with the presentation's own title if it has one.
		if (hs != null && title == null) {
			title = hs.getTitle ();
		}
		if (jhelp != null) {
			// An already built pane gets a fresh model over the new help set rather than being
			// rebuilt.
			jhelp.setModel (new IceHelpModel (hs));
		}
	}

	public HelpSet getHelpSet () {
		return helpSet;
	}

	public void setHelpSetPresentation (HelpSet.Presentation p) {
		if (p == null) {
			return;
		}
		if (p.getTitle () != null) {
			title = p.getTitle ();
		}
		if (p.getSize () != null) {
			setSize (p.getSize ());
		}
		if (p.getLocation () != null) {
			setLocation (p.getLocation ());
		}
		// Unlike title, size and location, the view flag is always applied, even when the
		// presentation leaves it at its default.
		setViewDisplayed (p.isViewDisplayed ());
	}

	/** Builds the help pane and its window once; later calls keep them. */
	public void initPresentation () {
		if (jhelp == null) {
			jhelp = new IceHelp (helpSet);
			jhelp.setNavigatorDisplayed (viewDisplayed);
			if (locale != null) {
				jhelp.setLocale (locale);
			}
			if (font != null) {
				jhelp.setFont (font);
			}
		}
		if (frame == null) {
			GraphicsConfiguration gc = null;
			if (screen > 0) {
				// For example, screen 1 takes the second device's default configuration; an index
				// past the last device throws here.
				gc = GraphicsEnvironment.getLocalGraphicsEnvironment ().getScreenDevices ()[screen].getDefaultConfiguration ();
			}
			frame = new JFrame (title == null ? "Help" : title, gc);
			frame.getContentPane ().setLayout (new BorderLayout ());
			frame.getContentPane ().add (jhelp, BorderLayout.CENTER);
			frame.setSize (size);
			if (location != null) {
				frame.setLocation (location);
			}
			// Closing hides the window, so the next request shows the same one again.
			frame.setDefaultCloseOperation (JFrame.HIDE_ON_CLOSE);
		}
	}

	public void setDisplayed (boolean b) {
		if (b) {
			initPresentation ();
			frame.setVisible (true);
			frame.toFront ();
		}
		else if (frame != null) {
			frame.setVisible (false);
		}
	}

	public boolean isDisplayed () {
		return frame != null && frame.isVisible ();
	}

	public void setLocation (Point p) {
		location = p;
		if (frame != null) {
			frame.setLocation (p);
		}
	}

	public Point getLocation () {
		// Once the frame exists this is its current position, so a window moved by the user is
		// reported, not the stored value.
		return frame != null ? frame.getLocation () : location;
	}

	public void setSize (Dimension d) {
		size = d;
		if (frame != null) {
			frame.setSize (d);
		}
	}

	public Dimension getSize () {
		return frame != null ? frame.getSize () : size;
	}

	/** Takes effect when the window is built. */
	public void setScreen (int screen) {
		this.screen = screen;
	}

	public int getScreen () {
		return screen;
	}

	public Locale getLocale () {
		return locale == null ? Locale.getDefault () : locale;
	}

	public void setLocale (Locale l) {
		locale = l;
		if (jhelp != null) {
			jhelp.setLocale (l);
		}
	}

	public Font getFont () {
		// Before the pane is built and with no font set, this is null.
		return font != null ? font : (jhelp != null ? jhelp.getFont () : null);
	}

	public void setFont (Font f) {
		font = f;
		if (jhelp != null) {
			jhelp.setFont (f);
		}
	}

	public void setCurrentView (String name) {
		initPresentation ();
		Enumeration navs = jhelp.getHelpNavigators ();
		while (navs.hasMoreElements ()) {
			JHelpNavigator nav = (JHelpNavigator) navs.nextElement ();
			// Names must match exactly; if no navigator has the name, the loop ends and the
			// exception below is thrown.
			if (nav.getNavigatorName ().equals (name)) {
				jhelp.setCurrentNavigator (nav);
				return;
			}
		}
		throw new IllegalArgumentException ("Invalid view name: " + name);
	}

	public String getCurrentView () {
		initPresentation ();
		JHelpNavigator nav = jhelp.getCurrentNavigator ();
		return nav == null ? null : nav.getNavigatorName ();
	}

	public void setViewDisplayed (boolean b) {
		viewDisplayed = b;
		if (jhelp != null) {
			jhelp.setNavigatorDisplayed (b);
		}
	}

	public boolean isViewDisplayed () {
		return viewDisplayed;
	}

	/** The Ice broker has one window, so the presentation arguments are not used. */
	public void showID (Map.ID id, String presentation, String presentationName) throws InvalidHelpSetContextException {
		// If the ID is rejected, the exception leaves before setDisplayed, so the window is not
		// shown.
		setCurrentID (id);
		setDisplayed (true);
	}

	public void showID (String id, String presentation, String presentationName) throws BadIDException {
		setCurrentID (id);
		setDisplayed (true);
	}

	public void setCurrentID (Map.ID id) throws InvalidHelpSetContextException {
		initPresentation ();
		jhelp.setCurrentID (id);
	}

	public void setCurrentID (String id) throws BadIDException {
		initPresentation ();
		jhelp.setCurrentID (id);
	}

	public Map.ID getCurrentID () {
		// Does not build the pane, so it is null until something has built it.
		return jhelp == null ? null : jhelp.getModel ().getCurrentID ();
	}

	public void setCurrentURL (URL url) {
		initPresentation ();
		jhelp.setCurrentURL (url);
	}

	public URL getCurrentURL () {
		return jhelp == null ? null : jhelp.getModel ().getCurrentURL ();
	}

	public void enableHelpKey (Component comp, String id, HelpSet hs) {
		enableHelp (comp, id, hs);
		// F1 (and the Help key) shows the help of the component that has the focus.
		if (comp instanceof JComponent) {
			// The same action serves both key strokes; WHEN_IN_FOCUSED_WINDOW makes them work
			// whenever comp's window has the focus, not just comp itself.
			CSH.DisplayHelpFromFocus action = new CSH.DisplayHelpFromFocus (this);
			((JComponent) comp).registerKeyboardAction (action, KeyStroke.getKeyStroke (KeyEvent.VK_F1, 0),
					JComponent.WHEN_IN_FOCUSED_WINDOW);
			((JComponent) comp).registerKeyboardAction (action, KeyStroke.getKeyStroke (KeyEvent.VK_HELP, 0),
					JComponent.WHEN_IN_FOCUSED_WINDOW);
		}
	}

	public void enableHelpKey (Component comp, String id, HelpSet hs, String presentation, String presentationName) {
		// The presentation arguments are ignored, as in showID.
		enableHelpKey (comp, id, hs);
	}

	public void enableHelp (Component comp, String id, HelpSet hs) {
		CSH.setHelpIDString (comp, id);
		// A null help set leaves the component's help set as it was.
		if (hs != null) {
			CSH.setHelpSet (comp, hs);
		}
	}

	public void enableHelp (MenuItem comp, String id, HelpSet hs) {
		CSH.setHelpIDString (comp, id);
		if (hs != null) {
			CSH.setHelpSet (comp, hs);
		}
	}

	public void enableHelpOnButton (Component comp, String id, HelpSet hs) {
		if (comp instanceof AbstractButton) {
			enableHelp (comp, id, hs);
			((AbstractButton) comp).addActionListener (new CSH.DisplayHelpFromSource (this));
		}
		else if (comp instanceof Button) {
			enableHelp (comp, id, hs);
			((Button) comp).addActionListener (new CSH.DisplayHelpFromSource (this));
		}
		else {
			// Only Swing and AWT buttons have action listeners to attach to.
			throw new IllegalArgumentException ("Invalid Component");
		}
	}

	public void enableHelpOnButton (MenuItem comp, String id, HelpSet hs) {
		enableHelp (comp, id, hs);
		comp.addActionListener (new CSH.DisplayHelpFromSource (this));
	}

	public void enableHelpOnButton (Object obj, String id, HelpSet hs, String presentation, String presentationName) {
		// MenuItem is tested apart because an AWT MenuItem is not a Component.
		if (obj instanceof MenuItem) {
			enableHelpOnButton ((MenuItem) obj, id, hs);
		}
		else if (obj instanceof Component) {
			enableHelpOnButton ((Component) obj, id, hs);
		}
		else {
			throw new IllegalArgumentException ("Invalid Object");
		}
	}

}
