/*
 * Shows a tree of ListItem objects as a scrolling column of fixed-height rows and turns mouse
 * presses into expansion, selection and listener events. The items hang under a root that is never
 * drawn. itemsChanged flattens the tree into rows by a depth-first walk that descends only into
 * expanded items. paint and the mouse handler both index rows from firstRow using rowHeight. A
 * vertical Scrollbar is created the first time the rows outgrow the height and is then shown or
 * hidden; its value and firstRow are kept equal. Every selection change passes through
 * setItemSelected, which also updates the clicked set that multiple mode uses to decide whether a
 * click selects or deselects.
 */
package sama.gui;

import java.awt.AWTEventMulticaster;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.ItemSelectable;
import java.awt.Scrollbar;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.Vector;

/**
 * A lightweight list of items that form a tree: items with sub items show an
 * expander icon, which a click toggles between collapsed and expanded.
 * <p>
 * A click on an item selects it, or, in multiple mode, toggles its selection:
 * an item highlighted by setSelected rather than by a click is selected again.
 * Each change is reported to the ItemListeners with the item and the state
 * change ITEM_SELECTED (6) or ITEM_DESELECTED (5). A double click on an item
 * is reported to the ActionListeners, with the item's name as
 * the command.
 */
public class ListComponent extends Container implements ItemSelectable, ListComponentAppendableList
{
	/** state change of the ItemEvent of an item that became selected */
	public static final int ITEM_SELECTED = 6;
	/** state change of the ItemEvent of an item that became deselected */
	public static final int ITEM_DESELECTED = 5;

	/**
	 * Text colours read on each paint, for normal, disabled and selected items, plus the fill
	 * behind selected text.
	 */
	protected Color _itemTextColor = SystemColor.textText;
	protected Color _itemDisabledTextColor = SystemColor.textInactiveText;
	protected Color _itemTextSelectionColor = SystemColor.textHighlightText;
	protected Color _itemTextSelectionBackground = SystemColor.textHighlight;

	/**
	 * Holds the top-level items as its children; addRows starts below it, so it never becomes a
	 * row.
	 */
	private ListItem root = new ListItem("");
	/**
	 * The expanded part of the tree in drawing order; rebuilt as a whole by itemsChanged.
	 */
	private Vector rows = new Vector();
	/** the items selected by a click and not deselected since */
	private Vector clicked = new Vector();
	/** made when the items no longer fit */
	private Scrollbar scrollbar;
	/**
	 * Index in rows of the row drawn at the top; updateScrollbar clamps it to the range 0..rows -
	 * shown.
	 */
	private int firstRow = 0;

	private boolean multipleMode = false;
	private boolean canSelectItems = true;
	private boolean shadeAllItems = false;
	private boolean expanderAnimation = false;
	private boolean indentedExpanders = true;
	private Color shadedItemColor;
	private Color shadedControlColor;
	private Image expanderCollapsed, expanderExpanded, expanderMoving;
	/**
	 * Set only during toggleExpanded, so that paint draws this item with the moving icon.
	 */
	private ListItem movingItem;
	/**
	 * Set by the sized constructors; when it is null, getPreferredSize computes a size from the
	 * rows.
	 */
	private Dimension preferredSize;

	private ItemListener itemListener;
	private ActionListener actionListener;

	/**
	 * INDENT is the number of pixels per tree level; GAP is the spacing between the expander, icon
	 * and text.
	 */
	private static final int INDENT = 12;
	private static final int GAP = 3;

	public ListComponent()
	{
		root.setList(this);
		// A null layout is used because the scrollbar is the only child, and doLayout places it by
		// hand.
		setLayout(null);
		MouseHandler mh = new MouseHandler();
		addMouseListener(mh);
		addMouseWheelListener(mh);
	}

	public ListComponent(int width, int height)
	{
		this();
		preferredSize = new Dimension(width, height);
		setSize(width, height);
	}

	public ListComponent(int left, int top, int width, int height)
	{
		this(width, height);
		setLocation(left, top);
	}

	ListItem getRoot() { return root; }

	// ---- items

	public ListItem addItem(ListItem newItem)
	{
		return root.addItem(newItem, false);
	}

	public ListItem addItem(ListItem newItem, boolean copyObjects)
	{
		return root.addItem(newItem, copyObjects);
	}

	public ListItem getFirstItem()
	{
		return root.hasItems() ? (ListItem)root.getChildren().firstElement() : null;
	}

	/** the first selected item, or null */
	public ListItem getSelectedItem()
	{
		for (ListItem item = getFirstItem(); item != null; item = item.next())
			if (item.isSelected()) return item;
		return null;
	}

	/** all selected items, in list order */
	public ListItem[] getSelectedItems()
	{
		Vector v = new Vector();
		for (ListItem item = getFirstItem(); item != null; item = item.next())
			if (item.isSelected()) v.addElement(item);
		ListItem[] items = new ListItem[v.size()];
		v.copyInto(items);
		return items;
	}

	public Object[] getSelectedObjects()
	{
		return getSelectedItems();
	}

	/** makes the item visible and scrolls it into view */
	public void showItem(ListItem item)
	{
		if (item == null) return;
		item.setVisible();
		int row = rows.indexOf(item);
		if (row < 0) return;
		int shown = visibleRowCount();
		// Scrolls by the smallest amount: an item above the view becomes the top row, and one
		// below it becomes the bottom row. Example: with 10 rows shown, firstRow 0 and the item at
		// row 14, firstRow becomes 5.
		if (row < firstRow) firstRow = row;
		else if (row >= firstRow + shown) firstRow = row - shown + 1;
		updateScrollbar();
		repaint();
	}

	/** called by the items when the tree or an expansion changed */
	void itemsChanged()
	{
		// Rebuilds rows from scratch and then re-clamps firstRow and the scrollbar, because the
		// row count may have shrunk.
		rows.removeAllElements();
		addRows(root);
		updateScrollbar();
		invalidate();
		repaint();
	}

	private void addRows(ListItem parent)
	{
		Vector children = parent.getChildren();
		for (int i = 0; i < children.size(); i++) {
			ListItem item = (ListItem)children.elementAt(i);
			rows.addElement(item);
			// Children follow their expanded parent directly, so the index in rows equals the
			// on-screen order.
			if (item.isExpanded()) addRows(item);
		}
	}

	void setItemSelected(ListItem item, boolean selected)
	{
		// Only selecting, in single mode, clears the other items; deselecting never changes them.
		if (selected && !multipleMode) {
			for (ListItem i = getFirstItem(); i != null; i = i.next())
				if (i != item) i.setSelectedState(false);
		}
		item.setSelectedState(selected);
		// Leaves the item out of clicked, so only itemClicked, which adds the item back after this
		// call, marks an item as selected by a click.
		clicked.removeElement(item);
		repaint();
	}

	// ---- appearance and modes

	public void setMultipleMode(boolean multipleMode) { this.multipleMode = multipleMode; }

	/** if false, clicks no longer change the selection */
	public void setCanSelectItems(boolean canSelectItems) { this.canSelectItems = canSelectItems; }

	/** if true every item is drawn on the shaded item color, else every other item */
	public void setShadeAllItems(boolean shadeAllItems)
	{
		this.shadeAllItems = shadeAllItems;
		repaint();
	}

	public void setShadedItemColor(Color c)
	{
		shadedItemColor = c;
		repaint();
	}

	/** the color of the expander column */
	public void setShadedControlColor(Color c)
	{
		shadedControlColor = c;
		repaint();
	}

	public void setExpanderIcons(Image collapsed, Image expanded, Image moving)
	{
		expanderCollapsed = collapsed;
		expanderExpanded = expanded;
		expanderMoving = moving;
		repaint();
	}

	/** if true, the moving icon is shown for a moment when an item is expanded or collapsed */
	public void setExpanderAnimation(boolean expanderAnimation) { this.expanderAnimation = expanderAnimation; }

	/** if true the expanders are indented with their items, else they stand in the left column */
	public void setIndentedExpanders(boolean indentedExpanders)
	{
		this.indentedExpanders = indentedExpanders;
		repaint();
	}

	public void setFont(Font f)
	{
		super.setFont(f);
		// The row height comes from the font, so the rows, the scrollbar and the layout are all
		// recomputed.
		itemsChanged();
	}

	// ---- events

	public synchronized void addItemListener(ItemListener l) { itemListener = AWTEventMulticaster.add(itemListener, l); }
	public synchronized void removeItemListener(ItemListener l) { itemListener = AWTEventMulticaster.remove(itemListener, l); }
	public synchronized void addActionListener(ActionListener l) { actionListener = AWTEventMulticaster.add(actionListener, l); }

	protected void fireItemEvent(ListItem item, int stateChange)
	{
		ItemListener l = itemListener;
		// Reading the field once means a concurrent remove cannot null it between the test and the
		// call.
		if (l != null) l.itemStateChanged(new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, item, stateChange));
	}

	protected void fireActionEvent(ListItem item)
	{
		ActionListener l = actionListener;
		if (l != null) l.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, item.getName()));
	}

	/** the reaction to a click on an item: select, or toggle in multiple mode */
	protected void itemClicked(ListItem item, int clickCount)
	{
		// A disabled or unselectable item ignores single and double clicks alike, so neither event
		// is fired for it.
		if (!canSelectItems || !item.isEnabled() || !item.isSelectable()) return;
		if (clickCount >= 2) {
			// An unselected item is first put through the single-click path, so in multiple mode
			// it is toggled on; an item that is already selected is not toggled off before the
			// action fires.
			if (!item.isSelected()) itemClicked(item, 1);
			fireActionEvent(item);
			return;
		}
		if (multipleMode) {
			// The toggle follows membership in clicked, not isSelected.
			boolean selected = !clicked.contains(item);
			setItemSelected(item, selected);
			if (selected) clicked.addElement(item);
			fireItemEvent(item, selected ? ITEM_SELECTED : ITEM_DESELECTED);
		} else {
			// The previous selection is read before setItemSelected clears it, so it can be
			// reported as deselected; clicking the item that is already selected fires only
			// ITEM_SELECTED.
			ListItem old = getSelectedItem();
			setItemSelected(item, true);
			if (old != null && old != item) fireItemEvent(old, ITEM_DESELECTED);
			fireItemEvent(item, ITEM_SELECTED);
		}
	}

	protected void toggleExpanded(ListItem item)
	{
		// Paints once at once with the moving icon, holds the calling thread for 60 ms so the icon
		// can be seen, and clears movingItem before the expansion changes.
		if (expanderAnimation && expanderMoving != null) {
			movingItem = item;
			Graphics g = getGraphics();
			if (g != null) {
				paint(g);
				g.dispose();
				try { Thread.sleep(60); } catch (InterruptedException e) { }
			}
			movingItem = null;
		}
		item.setExpanded(!item.isExpanded());
	}

	// ---- layout and painting

	private int rowHeight()
	{
		Font f = getFont();
		int h = (f == null) ? 14 : getFontMetrics(f).getHeight();
		// The font height, at least 11 pixels, plus 2; with no font this gives 16.
		return Math.max(h, 11) + 2;
	}

	private int visibleRowCount()
	{
		// Never below 1, so scroll limits and the scrollbar's visible amount stay positive before
		// the component has a height; for example, 100 pixels with 16-pixel rows gives 6.
		return Math.max(1, getSize().height / rowHeight());
	}

	private int expanderWidth()
	{
		int w = (expanderCollapsed == null) ? -1 : expanderCollapsed.getWidth(this);
		// A width of zero or less means there is no icon or it is still loading; 9 pixels holds
		// the fallback triangles that paint draws.
		return (w > 0) ? w : 9;
	}

	private void updateScrollbar()
	{
		int shown = visibleRowCount();
		int n = rows.size();
		boolean needed = n > shown && getSize().height > 0;
		// Example: 30 rows with 10 shown allow a firstRow of at most 20; with fewer rows than fit,
		// firstRow becomes 0.
		if (firstRow > Math.max(0, n - shown)) firstRow = Math.max(0, n - shown);
		if (scrollbar == null) {
			if (!needed) return;
			scrollbar = new Scrollbar(Scrollbar.VERTICAL);
			scrollbar.setVisible(false);
			add(scrollbar);
			scrollbar.addAdjustmentListener(new AdjustmentListener() {
				public void adjustmentValueChanged(AdjustmentEvent e) {
					firstRow = e.getValue();
					repaint();
				}
			});
		}
		// A maximum of at least shown keeps the range valid when all rows fit.
		scrollbar.setValues(firstRow, shown, 0, Math.max(n, shown));
		// A page step moves by one row less than a full view, so one row stays in view.
		scrollbar.setBlockIncrement(Math.max(1, shown - 1));
		// A layout is done only when the visibility flips, not on every update.
		if (needed != scrollbar.isVisible()) {
			scrollbar.setVisible(needed);
			doLayout();
		}
	}

	public void doLayout()
	{
		if (scrollbar == null) return;
		Dimension size = getSize();
		int w = scrollbar.getPreferredSize().width;
		// Runs the full height along the right edge; paint narrows its own width by the
		// scrollbar's width so rows are not drawn under it.
		scrollbar.setBounds(size.width - w, 0, w, size.height);
	}

	public void setBounds(int x, int y, int width, int height)
	{
		super.setBounds(x, y, width, height);
		updateScrollbar();
	}

	public Dimension getPreferredSize()
	{
		if (preferredSize != null) return preferredSize;
		int width = 100;
		Font f = getFont();
		if (f != null) {
			FontMetrics fm = getFontMetrics(f);
			for (int i = 0; i < rows.size(); i++) {
				ListItem item = (ListItem)rows.elementAt(i);
				// The widest row, from the left edge to the end of its text plus GAP, with 100
				// pixels as the floor.
				width = Math.max(width, textLeft(item) + fm.stringWidth(item.getText()) + GAP);
			}
		}
		// Between 4 and 20 rows tall: 2 rows give 4 * rowHeight, and 30 rows give 20 * rowHeight.
		return new Dimension(width + 16, Math.min(Math.max(rows.size(), 4), 20) * rowHeight());
	}

	public Dimension getMinimumSize()
	{
		return new Dimension(50, 3 * rowHeight());
	}

	private int expanderLeft(ListItem item)
	{
		// When expanders are not indented, all of them sit at GAP, inside the column that paint
		// fills with shadedControlColor.
		return GAP + (indentedExpanders ? item.getLevel() * INDENT : 0);
	}

	private int textLeft(ListItem item)
	{
		// Always includes the level indent, whichever expander mode is set, so text lines up for
		// every mode.
		int x = GAP + expanderWidth() + GAP + item.getLevel() * INDENT;
		Image icon = item.getIcon();
		if (icon != null) {
			int w = icon.getWidth(this);
			if (w > 0) x += w + GAP;
		}
		return x;
	}

	public void update(Graphics g)
	{
		// Skips the default clear, because paint fills its own background first.
		paint(g);
	}

	public void paint(Graphics g)
	{
		Dimension size = getSize();
		int width = size.width - ((scrollbar != null && scrollbar.isVisible()) ? scrollbar.getSize().width : 0);
		int rh = rowHeight();
		Font f = getFont();
		if (f != null) g.setFont(f);
		FontMetrics fm = g.getFontMetrics();
		Color background = getBackground();
		if (background == null) background = SystemColor.window;
		g.setColor(background);
		g.fillRect(0, 0, width, size.height);
		int ew = expanderWidth();
		if (shadedControlColor != null && !indentedExpanders) {
			g.setColor(shadedControlColor);
			g.fillRect(0, 0, GAP + ew + GAP, size.height);
		}
		// Draws from firstRow until the rows or the height run out; a partly visible last row is
		// drawn as well.
		for (int row = firstRow, y = 0; row < rows.size() && y < size.height; row++, y += rh) {
			ListItem item = (ListItem)rows.elementAt(row);
			int tx = textLeft(item);
			// Stripes depend on the row index, not the screen position, so with every other row
			// shaded they move with their rows when scrolling.
			if (shadedItemColor != null && (shadeAllItems || row % 2 == 1)) {
				g.setColor(shadedItemColor);
				g.fillRect(tx - GAP, y, width - tx + GAP, rh - 1);
			}
			if (item.hasItems()) {
				Image e = (item == movingItem) ? expanderMoving
					: item.isExpanded() ? expanderExpanded : expanderCollapsed;
				int ex = expanderLeft(item);
				if (e != null) {
					g.drawImage(e, ex, y + (rh - e.getHeight(this)) / 2, this);
				} else {
					g.setColor(_itemTextColor);
					int cy = y + rh / 2;
					if (item.isExpanded()) g.fillPolygon(new int[] { ex, ex + 8, ex + 4 }, new int[] { cy - 2, cy - 2, cy + 2 }, 3);
					else g.fillPolygon(new int[] { ex + 2, ex + 6, ex + 2 }, new int[] { cy - 4, cy, cy + 4 }, 3);
				}
			}
			Image icon = item.getIcon();
			if (icon != null) {
				int iw = icon.getWidth(this);
				// Placed in the icon space that textLeft reserved, ending GAP pixels before the
				// text.
				if (iw > 0) g.drawImage(icon, tx - iw - GAP, y + (rh - icon.getHeight(this)) / 2, this);
			}
			Color text = item.isEnabled() ? _itemTextColor : _itemDisabledTextColor;
			if (item.isSelected()) {
				g.setColor(_itemTextSelectionBackground);
				g.fillRect(tx - 1, y, fm.stringWidth(item.getText()) + 2, rh - 1);
				// A selected but disabled item keeps the disabled text colour on the selection
				// fill.
				if (item.isEnabled()) text = _itemTextSelectionColor;
			}
			g.setColor(text);
			g.drawString(item.getText(), tx, y + (rh - fm.getHeight()) / 2 + fm.getAscent());
		}
		// Draws the children, that is the scrollbar when it exists.
		super.paint(g);
	}

	private class MouseHandler extends MouseAdapter implements MouseWheelListener
	{
		public void mousePressed(MouseEvent evt)
		{
			if (!isEnabled()) return;
			// Uses the same arithmetic as paint; for example, y 40 with 16-pixel rows and firstRow
			// 5 hits row 7.
			int row = firstRow + evt.getY() / rowHeight();
			if (row < 0 || row >= rows.size()) return;
			ListItem item = (ListItem)rows.elementAt(row);
			int ex = expanderLeft(item);
			// The expander area has one pixel of slack on each side; only a single press toggles,
			// so the second press of a double click is ignored there.
			if (item.hasItems() && evt.getX() >= ex - 1 && evt.getX() <= ex + expanderWidth() + 1) {
				if (evt.getClickCount() == 1) toggleExpanded(item);
				return;
			}
			// A double click on a parent that cannot be selected expands or collapses it instead.
			if (evt.getClickCount() >= 2 && item.hasItems() && !item.isSelectable()) {
				toggleExpanded(item);
				return;
			}
			itemClicked(item, evt.getClickCount());
		}

		public void mouseWheelMoved(MouseWheelEvent evt)
		{
			if (scrollbar == null || !scrollbar.isVisible()) return;
			// Moves three rows per wheel notch, clamped to 0..rows - shown. Scrollbar.setValue
			// fires no AdjustmentEvent, so firstRow is set here as well.
			int v = Math.max(0, Math.min(firstRow + evt.getWheelRotation() * 3, rows.size() - visibleRowCount()));
			scrollbar.setValue(v);
			firstRow = v;
			repaint();
		}
	}
}
