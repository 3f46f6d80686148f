package sama.gui;

import java.awt.Image;
import java.util.Vector;

/**
 * An entry of a ListComponent. Items form a tree: an item may hold sub items,
 * shown below it when it is expanded. next() walks all items of the list in
 * display order (depth first), whether expanded or not.
 */
public class ListItem implements ListComponentAppendableList
{
	private String text;
	private String name;
	private Object relatedObject;
	private ListItem parent;
	private Vector children = new Vector();
	private ListComponent list;
	private boolean expanded = false;
	private boolean selected = false;
	private boolean selectable = true;
	private boolean enabled = true;
	private Image icon;
	private Image selectedIcon;

	/**
	 * @param text the text shown, also the name of the item
	 */
	public ListItem(String text)
	{
		this.text = text;
		this.name = text;
	}

	/** a copy of the item and its sub items, not yet in a list */
	protected ListItem(ListItem item)
	{
		this(item.text);
		name = item.name;
		relatedObject = item.relatedObject;
		expanded = item.expanded;
		selectable = item.selectable;
		enabled = item.enabled;
		icon = item.icon;
		selectedIcon = item.selectedIcon;
		for (int i = 0; i < item.children.size(); i++)
			addItem(new ListItem((ListItem)item.children.elementAt(i)));
	}

	// ---- contents

	public String getText() { return text; }

	public String getName() { return name; }

	public void setName(String name) { this.name = name; }

	public Object getRelatedObject() { return relatedObject; }

	public void setRelatedObject(Object o) { relatedObject = o; }

	/**
	 * Icons drawn before the text.
	 * @param icon         the icon of the item
	 * @param selectedIcon the icon while the item is selected
	 */
	public void setIcons(Image icon, Image selectedIcon)
	{
		this.icon = icon;
		this.selectedIcon = selectedIcon;
		repaint();
	}

	Image getIcon() { return (selected && selectedIcon != null) ? selectedIcon : icon; }

	// ---- tree

	public ListItem addItem(ListItem newItem)
	{
		return addItem(newItem, false);
	}

	/**
	 * Appends an item as the last sub item of this one.
	 * @param copyObjects if true a copy of the item (and its sub items) is added,
	 *                    else the item itself is moved here
	 */
	public ListItem addItem(ListItem newItem, boolean copyObjects)
	{
		if (copyObjects) newItem = new ListItem(newItem);
		else if (newItem.parent != null) newItem.parent.children.removeElement(newItem);
		newItem.parent = this;
		children.addElement(newItem);
		newItem.setList(list);
		if (list != null) list.itemsChanged();
		return newItem;
	}

	void setList(ListComponent list)
	{
		this.list = list;
		for (int i = 0; i < children.size(); i++) ((ListItem)children.elementAt(i)).setList(list);
	}

	Vector getChildren() { return children; }

	public boolean hasItems() { return !children.isEmpty(); }

	/** depth in the list: 0 for the items at the top level */
	public int getLevel()
	{
		int level = 0;
		for (ListItem p = parent; p != null && !p.isRoot(); p = p.parent) level++;
		return level;
	}

	/** the top level item this item belongs to (the item itself at the top level) */
	public ListItem getBaseItem()
	{
		ListItem item = this;
		while (item.parent != null && !item.parent.isRoot()) item = item.parent;
		return item;
	}

	boolean isRoot() { return list != null && list.getRoot() == this; }

	/** the following item in the list, sub items first; null after the last */
	public ListItem next()
	{
		if (!children.isEmpty()) return (ListItem)children.firstElement();
		for (ListItem item = this; item.parent != null; item = item.parent) {
			Vector siblings = item.parent.children;
			int i = siblings.indexOf(item);
			if (i + 1 < siblings.size()) return (ListItem)siblings.elementAt(i + 1);
		}
		return null;
	}

	// ---- state

	public boolean isExpanded() { return expanded; }

	public void setExpanded(boolean expanded)
	{
		if (this.expanded == expanded) return;
		this.expanded = expanded;
		if (list != null) list.itemsChanged();
	}

	/** makes the item shown by expanding all items above it */
	public void setVisible()
	{
		for (ListItem p = parent; p != null && !p.isRoot(); p = p.parent) p.expanded = true;
		if (list != null) list.itemsChanged();
	}

	public boolean isSelected() { return selected; }

	/** selects the item (in a single selection list, the others are deselected) */
	public void setSelected(boolean selected)
	{
		if (list != null) list.setItemSelected(this, selected);
		else this.selected = selected;
	}

	void setSelectedState(boolean selected)
	{
		this.selected = selected;
	}

	public boolean isSelectable() { return selectable; }

	public void setSelectable(boolean selectable)
	{
		this.selectable = selectable;
		if (!selectable && selected) setSelected(false);
	}

	public boolean isEnabled() { return enabled; }

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
		repaint();
	}

	private void repaint()
	{
		if (list != null) list.repaint();
	}

	public String toString() { return text; }
}
