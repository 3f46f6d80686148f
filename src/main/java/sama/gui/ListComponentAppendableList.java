package sama.gui;

/**
 * Implementing this interface allows a list to have ListItems appended to the end of it in a hierarchic fashion.
 */
public interface ListComponentAppendableList {
    /**
     * @param newItem the ListItem to attach to the end of this list component tree.
     * @return the item that got added.
     */
    ListItem addItem(ListItem newItem);

    /**
     * Appends a new list item to the list.
     *
     * @param newItem     the item being added to the list.
     * @param copyObjects determines whether the item being added gets copied or just moved.
     */
    ListItem addItem(ListItem newItem, boolean copyObjects);
}
