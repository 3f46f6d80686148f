package sama.gui;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.MenuBar;
import java.awt.MenuComponent;
import java.awt.MenuContainer;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseEvent;

import sama.util.Debug;
import sama.util.UserInterfaceFeedback;

/**
 *
 * Utility class for handling AWT specific operations.
 *
 */

public final class Awt {

	private static boolean windows = false;
	private static boolean macos   = false;
	private static boolean macosx  = false;
	private static boolean unix    = false;
	private static boolean mrj20   = false;

	private static Font defaultDialogFont = null;
	private static Font defaultDialogEntryFont = null;
	private static Font defaultAnnotationFont = null;
	private static Font defaultPopupFont = null;

	static {

		// If os.name is absent, neither the Windows nor the Mac test matches, so unix is set.
		String osName = System.getProperty("os.name", "").toLowerCase();

		if (osName.indexOf("windows") != -1)
			windows = true;
		else if (osName.indexOf("mac") != -1) {
			macos = true;
			// Any name containing "mac os x" also contains "mac", so macosx never holds without
			// macos.
			if (osName.indexOf("mac os x") != -1)
				macosx = true;
			String mrjVersion = System.getProperty("mrj.version", "").toLowerCase();
			// The check is only made in the Mac branch, and it needs an exact match after
			// lowercasing.
			if ("2.0".equals(mrjVersion))
				mrj20 = true;
		} else
			unix = true;

	}

	/**
	 * frameFixInsets stays null on every platform, and dialogFixInsets stays null on unix. Callers
	 * of the accessors must allow for null.
	 */
	private static BetterInsets frameFixInsets = null;
	private static BetterInsets dialogFixInsets = null;
	private static BetterInsets windowFixInsets = new BetterInsets(0);

	static {
		if (windows) {
			dialogFixInsets = new BetterInsets(0, 1, 1, 1);
		} else if (macos) {
			dialogFixInsets = new BetterInsets(-5, -5, -5, -5);
		}
	}

	private Awt() {
	}

	public static boolean windows() {
		return windows;
	}

	public static boolean macos() {
		return macos;
	}

	public static boolean macosx() {
		return macosx;
	}

	public static boolean unix() {
		return unix;
	}

	public static boolean hasSingleMenuBar() {
		return macos;
	}

	public static boolean noSystemColors() {
		return mrj20;
	}

	public static BetterInsets frameFixInsets() {
		return frameFixInsets;
	}

	public static BetterInsets dialogFixInsets() {
		return dialogFixInsets;
	}

	public static BetterInsets windowFixInsets() {
		return windowFixInsets;
	}

	/**
	* Returns the default dialog font for the current platform.
	*/

	public static Font getDialogFont() {

		// The first non-null result is kept for the life of the class. Changing the property
		// afterwards has no effect.
		if (defaultDialogFont != null)
			return defaultDialogFont;

		String fontSpec = System.getProperty("default.font.dialog");

		if (fontSpec == null) {
			Frame fr = null;
			try {
				fr = new Frame();
				Dialog d = new Dialog(fr);
				// Creating the peers lets getFont report the platform's real dialog font. Any
				// failure here is swallowed and the code falls back to Dialog-plain-12.
				fr.addNotify();
				d.addNotify();
				defaultDialogFont = d.getFont();
				d.removeNotify();
			} catch (Throwable e) {
			} finally {
				if (fr != null)
					fr.dispose();
			}
			if (defaultDialogFont != null)
				return defaultDialogFont;
			fontSpec = "Dialog-plain-12";
		}
		return defaultDialogFont = Font.decode(fontSpec);
	}

	/**
	* Returns the default dialog entry font for the current platform.
	*/

	public static Font getDialogEntryFont() {

		if (defaultDialogEntryFont != null)
			return defaultDialogEntryFont;

		return defaultDialogEntryFont = Awt.getFont(
			"default.font.dialog.entry",
			"Dialog-plain-10"
		);

	}

	/**
	* Returns the default annotation font.
	*/

	public static Font getDialogAnnotationFont() {

		if (defaultAnnotationFont != null)
			return defaultAnnotationFont;

		return defaultAnnotationFont = Awt.getFont(
			"default.font.annotation",
			"SansSerif-plain-10"
		);

	}

	/**
	* Returns the default popup menu font.
	*/

	public static Font getPopupMenuFont() {

		if (defaultPopupFont != null)
			return defaultPopupFont;

		String fontSpec = System.getProperty("default.font.popup");

		if (fontSpec != null) {
			return defaultPopupFont = Font.decode(fontSpec);
		}

		try {
			PopupMenu d = new PopupMenu();
			d.addNotify();
			defaultPopupFont = d.getFont();
			d.removeNotify();
		} catch (Throwable e) {
		}

		// With no property and no font from the popup peer, the popup font is the same as the
		// dialog font.
		if (defaultPopupFont == null) {
			defaultPopupFont = getDialogFont();
		}
		return defaultPopupFont;
	}

	/**
	* Returns brightness of a color.
	*/

	public static float brightness(Color rgb) {

		float[] hsb = Color.RGBtoHSB(rgb.getRed(), rgb.getGreen(), rgb.getBlue(), null);
		return hsb[2];
	}

	/**
	* Interpolates between two colors.
	*/

	public static final Color interpolate(Color fromColor, Color toColor) {
		// Integer division truncates, so averaging 255 and 0 gives 127.
		int red = (fromColor.getRed() + toColor.getRed()) / 2;
		int green = (fromColor.getGreen() + toColor.getGreen()) / 2;
		int blue = (fromColor.getBlue() + toColor.getBlue()) / 2;

		return new Color(red, green, blue);
	}

	/**
	* Interpolates between two colors.
	*/

	public static final Color interpolate(Color fromColor, Color toColor, float fraction) {
		// A fraction of 0 yields fromColor and 1 yields toColor. Math.round rounds halves up: 0 to
		// 255 at 0.5 gives 128. A fraction outside 0..1 can push a component outside 0..255, and
		// the Color constructor then throws IllegalArgumentException.
		int red = Math.round(fromColor.getRed() + (toColor.getRed() - fromColor.getRed()) * fraction);
		int green = Math.round(fromColor.getGreen() + (toColor.getGreen() - fromColor.getGreen()) * fraction);
		int blue = Math.round(fromColor.getBlue() + (toColor.getBlue() - fromColor.getBlue()) * fraction);

		return new Color(red, green, blue);
	}

	/**
	* Returns the specified font.
	*/

	public static Font getFont(String propertyName, String defaultFont) {

		String fontSpec = System.getProperty(propertyName, defaultFont);
		return Font.decode(fontSpec);
	}

	/**
	* Returns the specified font.
	*/

	public static Font getFont(String propertyName, Font defaultFont) {

		// The given defaultFont is returned as is, including null.
		String fontSpec = System.getProperty(propertyName);
		if (fontSpec == null)
			return defaultFont;
		return Font.decode(fontSpec);
	}

	/**
	* Returns a font metrics object for a default toolkit and the specified font.
	*/

	public static final FontMetrics getFontMetrics(Font f) {
		return Toolkit.getDefaultToolkit().getFontMetrics(f);
	}

	/**
	* Returns the ascent of the specified font for a default toolkit.
	*/

	public static final int getFontAscent(Font f) {
		return Awt.getFontMetrics(f).getAscent();
	}

	/**
	* Computes the width of the given string, in pixels, when drawn with the specified font
	* with a default toolkit.
	*/

	public static final int getStringWidth(Font f, String s) {
		return Awt.getFontMetrics(f).stringWidth(s);
	}

	/**
	* Finds the frame that contains the given component.
	* If the component is not contained in a reachable parent frame,
	* null is returned.
	*/

	public static Frame getParentFrame(Component comp) {
		Window w = getParentWindow(comp);
		return w instanceof Frame ? (Frame) w : null;
	}

	/**
	* Finds the frame that contains the given menu component.
	* If no frame can be found, returns null.
	*/

	public static Frame getParentFrame(MenuComponent comp) {

		if (comp == null)
			return null;
		MenuContainer c = comp.getParent();
		// The cast in the step is only reached for MenuComponent parents, because every other kind
		// of parent returns first. An item under a MenuBar yields null.
		for (; c != null; c = ((MenuComponent) c).getParent()) {
			if (c instanceof Frame) {
				return (Frame) c;
			} else if (c instanceof MenuBar) {
				return null;
			} else if (c instanceof Component) {
				return getParentFrame((Component) c);
			} else if (!(c instanceof MenuComponent)) {
				return null;
			}
		}
		return null;
	}

	/**
	* Finds the window that contains the given component.
	* If the component is not contained in a reachable parent window,
	* null is returned.
	*/

	public static Window getParentWindow(Component comp) {
		if (comp == null)
			return null;
		// A Window argument is its own result, so getParentFrame on a Frame returns that Frame.
		if (comp instanceof Window)
			return (Window) comp;
		Container c = comp.getParent();
		for (; c != null; c = c.getParent()) {
			if (c instanceof Window) {
				return (Window) c;
			}
		}
		return null;
	}

	/**
	* Returns the relative center position of a component.
	*/

	public static Point getRelativeCenter(Component c) {
		Dimension size = c.getSize();
		return new Point(size.width / 2, size.height / 2);
	}

	/**
	* Centers a window on the given parent. Uses the windows own size to
	* compute the computed upper left hand corner, which means that the
	* window should be laid out properly if it's going to appear centered.
	*/

	public static void centerWindow(Window w, Window parent) {
		centerWindow(w, parent, null);
	}

	/**
	* Centers a window relative to a relative location in a component.
	* Uses the windows own size to compute the computed upper left hand
	* corner, which means that the window should be laid out properly if
	* it's going to appear centered.
	*/

	public static void centerWindow(Window w, Component c, Point p) {

		Point loc;
		// With no visible reference component, the screen center is used instead.
		if (c == null || !c.isVisible()) {
			Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
			loc = new Point(size.width / 2, size.height / 2);
		} else {
			loc = c.getLocationOnScreen();
			if (p == null)
				p = getRelativeCenter(c);
			loc.x += p.x;
			loc.y += p.y;
		}
		centerWindow(w, loc);
	}

	/**
	* Centers a window on the given absolute location. Uses the windows
	* own size to compute the computed upper left hand corner, which
	* means that the window should be laid out properly if it's going
	* to appear centered.
	*/

	public static void centerWindow(Window w, Point p) {

		Dimension mySize = w.getSize();
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// The window's own size must already be laid out. Otherwise the corner is computed from a
		// stale or zero size and the window is not centered.
		Point loc = new Point(p.x - mySize.width / 2, p.y - mySize.height / 2);
		// The min is applied before the max, so 0 wins when the window is wider than the screen
		// and the left edge stays visible. Example: screen 1024 wide, window 300, p.x 1000 gives
		// 850, clamped to 724.
		loc.x = Math.max(0, Math.min(loc.x, screenSize.width - mySize.width));
		loc.y = Math.max(0, Math.min(loc.y, screenSize.height - mySize.height));
		w.setLocation(loc.x, loc.y);
	}

	/**
	* Translates mouse events found in components to new coordinates.
	* @from    the old coordinate system component
	* @to      the new coordinate system component
	* @evt     the mouse event that will be translated using fromComponent and toComponent
	*/

	public static void translateMouseEvent(Component from, Component to, MouseEvent evt) {

		if (from == null || !from.isVisible())
			return;
		if (to == null || !to.isVisible())
			return;
		// Converts from the from component's coordinates to screen coordinates, then into the to
		// component's coordinates. Example: from at (100,50), to at (40,20), event at (5,5) ends
		// at (65,35).
		Point p = from.getLocationOnScreen();
		Point mp = to.getLocationOnScreen();

		evt.translatePoint(p.x, p.y);
		evt.translatePoint(-mp.x, -mp.y);
	}

	/**
	* Posts a event to the system message queue.
	*/

	public static void postEvent(AWTEvent e) {

		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(e);
	}

	/**
	* Returns an event of the matching event type from the system message queue.
	*/

	public static AWTEvent peekEvent(int id) {

		return Toolkit.getDefaultToolkit().getSystemEventQueue().peekEvent(id);
	}

	/**
	* Returns the next event from the system message queue.
	*/

	public static AWTEvent peekEvent() {

		return Toolkit.getDefaultToolkit().getSystemEventQueue().peekEvent();
	}

	/**
	* Changes the font size only, keeps the existing family and style.
	*/

	public static void setFontSize(Component c, int size) {

		Font f = c.getFont();
		if (f == null)
			return;
		// An unchanged size skips creating and setting a new Font.
		if (f.getSize() == size)
			return;

		c.setFont(new Font(f.getName(), f.getStyle(), size));
	}

	/**
	* Sets the defaults on a graphics context to the values of the component.
	* This makes sure that the component's color and font are properly
	* stored in the graphics context and that the component is ready to render.
	*/

	public static void setGraphicsDefaults(Component c, Graphics g) {

		g.setColor(c.getForeground());
		g.setFont(c.getFont());
	}

	/**
	* Clips the graphics context to an inset position.
	*/

	public static void clipToInsets(Graphics g, Insets in) {

		Rectangle clip = g.getClipBounds();
		// Example: a clip 100 wide with left 2 and right 3 becomes a clip starting 2 further right
		// and 95 wide.
		g.setClip(
			clip.x + in.left,
			clip.y + in.top,
			clip.width - (in.left + in.right),
			clip.height - (in.top + in.bottom)
		);
	}

	/**
	* Generates a new font based on the given font with a size adjustment.
	*/

	public static Font newFont(Font f, int sizeAdjustment) {

		if (f == null)
			return null;
		// A negative adjustment shrinks the font.
		return new Font(f.getName(), f.getStyle(), f.getSize() + sizeAdjustment);
	}

	/**
	* Synchronizes all outstanding requests and does a thread yield. This
	* helps to make sure that progress bars are really updated and GUI
	* operation that appear 'thread unsafe' can appear to be thread safe
	* due to the unpredictability of OS's sending event notifications
	* to the AWT event queue.
	*/

	public static void syncAndYield() {

		Toolkit.getDefaultToolkit().sync();
		Thread.yield();
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
		}
	}

	/**
	* Returns a AWT component that represents the spacer in the bottom right corner, between
	* scrollbars, in a scroll pane.
	*/

	public static Component newScrollbarSpacer() {

		return new Component() {

			// The same Dimension instance is returned for both sizes, so changing it changes the
			// spacer's size.
			Dimension minSize = new Dimension(15, 15);

			public Dimension getMinimumSize() {
				return minSize;
			}

			public Dimension getPreferredSize() {
				return minSize;
			}
		};
	}

	/**
	* Paints the lightweight components' children on the specified container
	* with the specified graphics.
	*/

	public static void paintLightweightChildren(Container c, Graphics g) {

		if (!c.isShowing()) {
			return;
		}

		int ncomponents = c.getComponentCount();

		Rectangle clip = g.getClipBounds();

		// Index 0 is the topmost child in AWT. Walking from the last index down paints the topmost
		// children last, so they end up over the others.
		for (int i = ncomponents - 1; i >= 0; i--) {
			Component[] component = c.getComponents();

			Component comp = component[i];

			if (comp != null && comp.isVisible()) {
				Rectangle bounds = comp.getBounds();

				Rectangle cr;

				if (clip == null)
					cr = new Rectangle(bounds);
				else
					cr = bounds.intersection(clip);

				if (!cr.isEmpty()) {
					Graphics cg = g.create();
					cg.setClip(cr);
					// The clip was set in container coordinates. Translating afterwards moves the
					// origin and the clip together, so the child paints from its own 0,0.
					cg.translate(bounds.x, bounds.y);
					// An exception from one child is logged and the loop goes on with the rest.
					// The created context is disposed either way.
					try {
						comp.paint(cg);
					} catch (Throwable e) {
						Debug.println("PAINT EXCEPTION : \n");
						Debug.printStackTrace(e);
					} finally {
						cg.dispose();
					}
				}
			}
		}
	}

	/**
	 * Warnings and yes/no questions are shown as dialogs with f as their frame.
	 */
	public final static class GuiFeedback implements UserInterfaceFeedback {

		private Frame f;

		public GuiFeedback(Frame f) {
			this.f = f;
		}

		public void warning(String message) {
			MessageDialog.show(f, message);
		}

		public boolean confirm(String message) {
			return ConfirmDialog.confirmYesNo(f, message);
		}

	}
}
