package sama.gui;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * A dialog with a list component and buttons.
 */
public class ListDialog extends ShadedDialog {
    /** The list in the dialog. */
    protected ShadedListComponent list;
    private LightweightPanel listPanel;

    /** The ListItem chosen by the user, or null. */
    private ListItem chosenItem = null;
    private LightweightLabel descriptionLabel;
    private Button cancelButton;


    public ListDialog(final Frame frame) {
        super(frame, true);
        // The dialog is modal, so show() blocks until actionPerformed or the close handler ends
        // it.
        addWindowListener(CloseWindowHandler.handler);
        addListPanel();
        addButtonPanel("South");
        setSize(400, 400);
        centerDialog();
    }

    public ListDialog(final Frame frame, String[] listItems, String[] itemDescriptions) {
        this(frame);
        // The helper is not kept here. It registers itself as an item listener on the list and
        // adds its own label.
        new SimpleList(listItems, itemDescriptions);
    }


    /**
     * @return the ListItem selected by the user, or 'null' for Cancel.
     */
    public ListItem getSelectedItem() {
        return chosenItem;
    }


    /**
     * @return the ShadedListComponent class.
     */
    public ShadedListComponent getListComponent() {
        return list;
    }


    /**
     * @return the internal ListPanel object.
     * Beware of changing the component layout of the listPanel - that would probably damage the overall internal dialog layout.
     */
    public LightweightPanel getListPanel() {
        return listPanel;
    }


    public String getSelectedItemName() {
        if (chosenItem == null) return null;
        return chosenItem.getName();
    }


    /**
     * Sets the font of the list component.
     */
    public void setListFont(Font font) {
        list.setFont(font);
    }


    public void actionPerformed(final ActionEvent evt) {
        evt.getActionCommand();
        // The Cancel button yields null. Any other action, such as OK or one from the list, takes
        // the list selection.
        if (evt.getSource() == cancelButton) {
            chosenItem = null;
        } else {
            chosenItem = list.getSelectedItem();
            // With nothing selected the dialog stays open.
            if (chosenItem == null) return;
        }
        dispose();
    }


    /**
     * Displays the list dialog, as usual, but also sets getSelectedItem to null.
     */
    public void show() {
        // Clearing first means a window closed without a choice does not return an earlier
        // selection.
        chosenItem = null;
        super.show();
    }


    /**
     * Adds a BorderLayout listPanel at the center of the list dialog.
     * This is called by the constructor - you don't have to call it explicitly.
     */
    protected LightweightPanel addListPanel() {
        listPanel = new LightweightPanel(new BorderLayout());
        list = new ShadedListComponent();
        // The font comes from the system property default.font.list if set, otherwise SansSerif
        // plain 10.
        list.setFont(Font.getFont("default.font.list", new Font("SansSerif", Font.PLAIN, 10)));
        list.addActionListener(this);
        listPanel.add(list, "Center");
        add(listPanel, "Center");
        return listPanel;
    }


    /**
     * Adds another component to listPanel at any position but the center.
     */
    protected Component addListPanelComponent(Component c, String position) {
        if (position == null) position = "South";
        // The centre is taken by the list, so a component there is rejected.
        if ((position == "Center") || (position.equals("Center")))
            throw new IllegalArgumentException();
        else
            listPanel.add(c, position);
        return c;
    }


    /**
     * Adds a button panel at the given position of the list dialog.
     * This is called by the constructor - you don't have to call it explicitly.
     */
    protected LightweightPanel addButtonPanel(final String buttonPanelPosition) {
        super.addButtonPanel(buttonPanelPosition);
        addButton("OK", 0, 1);
        cancelButton = addButton("Cancel", 1, 1);
        return buttonPanel;
    }



    private class SimpleList implements ItemListener {
        private LightweightLabel descriptionLabel;
        private String[] itemDescriptions;


        SimpleList(String[] listItems, String[] itemDescriptions) {
            list.setIndentedExpanders(true);
            if (itemDescriptions != null) list.addItemListener(this);
            // listItems must not be null. Null entries are skipped, but descriptions stay matched
            // by index, so itemDescriptions must be at least as long.
            for (int i = 0; i < listItems.length; i++) {
                if (listItems[i] == null) continue;
                ListItem item = new ListItem(listItems[i]);
                list.addItem(item);
                if (itemDescriptions != null) item.setRelatedObject(itemDescriptions[i]);
            }
            // The blank text reserves width, since the label's preferred width is its text width.
            descriptionLabel = new LightweightLabel("                                                ");
            descriptionLabel.setFont(Awt.newFont(Awt.getDialogFont(), -1));
            addListPanelComponent(descriptionLabel, "South");
        }


        public void itemStateChanged(final ItemEvent evt) {
            final Object obj = evt.getItem();
            if (!(obj instanceof ListItem)) return;
            if (evt.getStateChange() == ListComponent.ITEM_SELECTED) {
                // The related object is the description String set in the constructor.
                descriptionLabel.setText((String) (((ListItem) obj).getRelatedObject()));
            }
        }
    }
}
