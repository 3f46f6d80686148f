/*
 * A lightweight drop-down chooser that draws the selected glyph, a separator and an arrow image,
 * and pops up a ShadedGlyphMenu of GlyphMenuItems when pressed. Items enter through add, addItem
 * and insert, which wrap each glyph in a GlyphMenuItem. The menu's action listener maps a chosen
 * item back to its index and calls select, which updates selectedIndex and the glyph that paint
 * draws. The arrow image and its size live in static fields shared by every instance, while the
 * box size follows the widest and tallest item. Press and release times are tracked so that a
 * release arriving within clickDelay of the press that opened the menu is consumed instead of
 * passed on.
 */
package sama.gui;

import java.awt.AWTEvent;
import java.awt.AWTEventMulticaster;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;

import sama.gui.glyph.Glyph;
import sama.gui.glyph.StyledText;
import sama.image.ImageResourceLoader;
import sama.util.Debug;

public class GlyphChoice extends Component
{
	/**
	 * Popup holding one GlyphMenuItem per entry; positions in it are the chooser's item indexes.
	 */
	private ShadedGlyphMenu menu;
	/**
	 * Glyph drawn in the box; select sets it to the selected item's glyph.
	 */
	private Glyph text;
	/**
	 * -1 means nothing is selected; otherwise an index into menu.
	 */
	private int selectedIndex = -1;
	private static boolean loaded = false;
	/**
	 * Static loader shared by all instances; loadImages sets it to null once loading completes,
	 * after which the cached image and size are reused.
	 */
	private static ImageResourceLoader imageLoader = new ImageResourceLoader("/resources/sama/images/choice.gif");
	private static Image choiceImage;
	private static Dimension choiceImageSize;
	/**
	 * Largest item width and height, recomputed by getMinimumSize and used by paint to place the
	 * separator.
	 */
	private Dimension itemSize = new Dimension();
	private transient ItemListener itemListener;
	private boolean waitForPress = false;
	private boolean waitForRelease = false;
	/**
	 * Event time of the last press, compared with the release time in processEvent.
	 */
	private long pressedAt;
	/**
	 * Milliseconds within which a release after the opening press is swallowed.
	 */
	private static long clickDelay = 150;

	private static final String base = "glyphChoice";
	private static int nameCounter = 0;
	private final int borderWidth = 3;
            

	public GlyphChoice()
	{
		text = null;
		loadImages();
		menu = new ShadedGlyphMenu("");
		// Attaching the menu to this component lets showMenuWindow pop it up relative to it.
		add(menu);
		
		// Presses reach processEvent without any listener; motion events are added only while the
		// menu is in use.
		enableEvents(AWTEvent.MOUSE_EVENT_MASK);

		// Listen for events from the menu
		menu.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt)
			{
				try {
					GlyphMenuItem item = (GlyphMenuItem)evt.getSource();
					// select ignores the call when the chosen item is already selected.
					select(menu.getItemIndex(item));
				} catch (Throwable e) {
					// Any failure is printed rather than thrown back into the menu's event
					// dispatch.
					Debug.printStackTrace(e);
				}
			}
		});

	}

	//
	// Public API
	//

	public int getItemCount()
	{
		return menu.getItemCount();
	}

	public String getItem(int index)
	{
		return menu.getItem(index).getLabel();
	}

	public Glyph getGlyph()
	{
		return text;
	}

	public Glyph getGlyph(int index)
	{
		return ((GlyphMenuItem)menu.getItem(index)).getGlyph();
	}

	public int getSelectedIndex()
	{
		return selectedIndex;
	}

	public synchronized String getSelectedItem()
	{
		return selectedIndex >= 0? getItem(selectedIndex) : null;
	}

	public synchronized Glyph getSelectedGlyph()
	{
		return selectedIndex >= 0? getGlyph(selectedIndex) : null;
	}

	public synchronized Object[] getSelectedObjects()
	{
		// Returns a one-element array holding the selected glyph, or null when nothing is
		// selected.
		if (selectedIndex >= 0) {
			Glyph[] items = new Glyph[1];
			items[0] = getGlyph(selectedIndex);
			return items;
		}
		return null;
	}

	public Dimension getMinimumSize()
	{
		loadImages();
		// Recomputed on every call, so paint's separator position follows the current items.
		itemSize = getMaximumItemSize(getGraphics());
		// padding around the item and the image
		int width = choiceImageSize.width + 18 + itemSize.width;
		// With a 12-pixel-wide image and a widest item of 40, width is 12 + 18 + 40 = 70; height
		// is the taller of image and item plus 6.
		int height = Math.max(choiceImageSize.height, itemSize.height) + 6;
		return new Dimension(width, height);
	}

	public Dimension getPreferredSize()
	{
		return getMinimumSize();
	}

	public Dimension getMaximumSize()
	{
		return getMinimumSize();
	}

	public void setEnabled(boolean b)
	{
		// Repaints only on a real change of state.
		if (b != isEnabled()) {
			super.setEnabled(b);
			repaint();
		}
	}

	public synchronized void add(String item)
	{
		addItem(item);
	}

	public synchronized void addItem(String item)
	{
		// Null strings are rejected before being wrapped in a StyledText.
		if (item == null)
			throw new NullPointerException("Cannot add null item to GlyphChoice");
		addItem(new StyledText(item));
	}

	public synchronized void add(Glyph item)
	{
		addItem(item);
	}

	public synchronized void addItem(Glyph item)
	{
		if (item == null)
			throw new NullPointerException("Cannot add null item to GlyphChoice");

		menu.add(new GlyphMenuItem(item));
		// The box is resized to fit after each add, and the first item added to an empty chooser
		// becomes selected.
		setSize(getPreferredSize());
		repaint();
		if (selectedIndex < 0)
			select(0);
	}

	public synchronized void insert(Glyph item, int index)
	{
		menu.insert(new GlyphMenuItem(item), index);
		// Inserting at or before the selection shifts the index so the same item stays selected:
		// selected 2, insert at 1, selected becomes 3.
		if (selectedIndex < 0)
			select(0);
		else if (index <= selectedIndex)
			selectedIndex++;
		setSize(getPreferredSize());
		repaint();
	}

	public synchronized void remove(int position)
	{
		menu.remove(position);
		// Emptying the chooser clears the selection; removing the selected item selects item 0,
		// and removing an earlier item shifts the index down (selected 3, remove 1, selected
		// becomes 2).
		if (menu.getItemCount() == 0)
			selectedIndex = -1;
		else if (selectedIndex == position) {
			// Reset first so select(0) still runs when the removed item was at 0, and so select
			// doesn't touch the old, now shifted index.
			selectedIndex = -1;
			select(0);
		} else if (position < selectedIndex)
			selectedIndex--;
		repaint();
	}

	public synchronized void removeAll()
	{
		menu.removeAll();
		selectedIndex = -1;
		repaint();
	}

	public synchronized void select(int pos)
	{
		// Positions at or past the item count throw; reselecting the current index or selecting in
		// an empty menu does nothing.
		if (pos >= menu.getItemCount())
			throw new IllegalArgumentException("illegal Choice item position: " + pos);
		if (menu.getItemCount() > 0 && pos != selectedIndex) {
			if (selectedIndex != -1) {
				GlyphMenuItem item;
				item = (GlyphMenuItem)menu.getItem(selectedIndex);
				item.setChecked(false);
			}
			GlyphMenuItem newItem = (GlyphMenuItem)menu.getItem(pos);
			newItem.setChecked(false);
			selectedIndex = pos;
			// Updating text here is what makes the box show the new choice on repaint.
			text = getGlyph(selectedIndex);
			repaint();
		}
	}

	public synchronized void addItemListener(ItemListener l)
	{
		// Listeners are chained by AWTEventMulticaster; processItemEvent forwards to the chain.
		itemListener = AWTEventMulticaster.add(itemListener, l);
	}

	public synchronized void removeItemListener(ItemListener l)
	{
		itemListener = AWTEventMulticaster.remove(itemListener, l);
	}

	public void update(Graphics g)
	{
		// Skips the default clear and paints directly.
		paint(g);
	}

	public synchronized void paint(Graphics g)
	{
		Dimension size = getSize();
		Rectangle r = new Rectangle(size);
		int xo;
		int yo;
		int x, y;

		//
		// Draw the Choice box
		//
		Shaded.drawButton(g, size, false, false, isEnabled());


		// Text starts 6 pixels in; y = 3 is the separator's top and bottom inset.
		x = 6;
		y = 3;
		if (text != null) {
			int width = text.getWidth(g);
			xo = 0;
			// Centres the line vertically: a height of 24 with line spacing 14 gives yo = 5, and
			// the baseline is added to reach the drawing position.
			yo = (size.height - text.getLineSpacing(g)) / 2;
			text.draw(g, x + xo, yo + text.getBaseline(g));
		}

		// Placed from the widest item's width, not the current glyph's, so the arrow stays put as
		// the selection changes.
		x += itemSize.width + 6;
		Shaded.drawPanelSeparator(g, x, y, x, size.height - y);

		x += borderWidth;
		// The arrow is placed borderWidth past the separator and centred vertically.
		y = size.height / 2 - choiceImageSize.height / 2;
		g.drawImage(choiceImage, x, y, this);
	}

	//
	// Internal Behavior
	//
	
	protected void processEvent(AWTEvent e)
	{
		if (e instanceof MouseEvent) {
			int id = e.getID();
			MouseEvent mevt = (MouseEvent)e;
			// A press is consumed and timed; it opens the menu if hidden or if an earlier release
			// set waitForPress, then turns on motion events and waits for the release.
			if (id == MouseEvent.MOUSE_PRESSED) {
				mevt.consume();
				pressedAt = mevt.getWhen();

				if ((!menu.isVisible()) || waitForPress) {
					showMenuWindow();
					// Now we want to start listening when the mouse is
					// released.
					enableEvents(AWTEvent.MOUSE_MOTION_EVENT_MASK);
					waitForRelease = true;
				}
				waitForPress = false;
				return;
			} else if (id == MouseEvent.MOUSE_RELEASED) {
				// A negative delay (release stamped before the press) sets waitForPress so the
				// next press reopens the menu; a release within clickDelay of the opening press is
				// consumed and not forwarded.
				long delay = mevt.getWhen() - pressedAt;
				if (delay < 0)
					waitForPress = true; 
				if (delay < clickDelay && waitForRelease) {
					mevt.consume();
					return;
				}
				waitForRelease = false;
			} else if (id == MouseEvent.MOUSE_CLICKED) {
				waitForRelease = false;
			} else if (!menu.isVisible()) {
				disableEvents(AWTEvent.MOUSE_MOTION_EVENT_MASK);
			}
		} else if (e instanceof ItemEvent) {
			// Item events go only to registered listeners, not to the superclass.
			processItemEvent((ItemEvent)e);
			return;
		}
		super.processEvent(e);
	}

	protected void processItemEvent(ItemEvent e)
	{
		if (itemListener != null)
			itemListener.itemStateChanged(e);
	}

	protected String paramString()
	{
		return super.paramString() + ",text=" + text;
	}

	//
	// Toolkit helper methods
	//

	private void showMenuWindow()
	{
		// A disabled chooser never shows its menu.
		if (!isEnabled())
			return;
		Dimension s = getSize();
		if (selectedIndex >= 0) {
			GlyphMenuItem item;
			item = (GlyphMenuItem)menu.getItem(selectedIndex);
			// Marks the current selection as checked before the menu appears.
			item.setChecked(true);
		}
		// Shown just below the box with a 3-pixel gap.
		menu.show(this, 0, s.height + 3);
	}

	private void loadImages()
	{
		// Null means loading already finished and the static fields hold the final image.
		if (imageLoader == null)
			return;
		// Completion is read before taking the image, so the loader is dropped only once the image
		// is complete; until then the size is recomputed on every call.
		boolean loaded = imageLoader.isComplete();
		choiceImage = imageLoader.getImage(0);
		if (loaded)
			imageLoader = null;
		choiceImageSize = new Dimension(
			choiceImage.getWidth(this),
			choiceImage.getHeight(this)
		);
	}

	private Dimension getMaximumItemSize(Graphics g)
	{
		int width = 0;
		int height = 0;

		// Width and height are maximised separately: items 30x14 and 50x12 give 50x14; an empty
		// menu gives 0x0.
		final int N = menu.getItemCount();
		for (int i = 0; i < N; ++i) {
			Glyph item = getGlyph(i);
			Dimension itemSize = item.getSize(g);
			width = Math.max(width, itemSize.width);
			height = Math.max(height, itemSize.height);
		}

		return new Dimension(width, height);
	}
}
