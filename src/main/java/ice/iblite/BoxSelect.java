/*
 * Builds a select control from options added one at a time, then places it as a Swing component. A
 * size above 1 gives a scrollable list, which allows multiple selection when requested; otherwise
 * it is a combo box. Each option arrives as beginOption followed by endOption. layoutComponent
 * must run once all options are in, because only then does the list receive its items, initial
 * selection and size. The values vector matches the displayed items by index, so a selected
 * display index maps to the submitted value.
 */
package ice.iblite;

import java.awt.Dimension;
import java.awt.Graphics;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.RepaintManager;

class BoxSelect extends Box implements FormEntry {
    protected FormInfo form;
    private JComboBox comboBox;
    private JList optionList;
    private JScrollPane scrollPane;
    private String name;
    private boolean multiple;
    /**
     * Indexes of the options marked selected in the markup; reset restores them.
     */
    private Vector selectedIndexes;
    private Vector values;
    private Vector displayItems;
    /**
     * Holds the option that is open between beginOption and endOption. pendingOpen makes an
     * endOption with no matching begin do nothing.
     */
    private String pendingValue;
    private boolean pendingSelected;
    private boolean pendingOpen;

    BoxSelect(DocContainer docContainer, FormInfo form, String name, int size, boolean multiple) {
        super(docContainer);
        this.pendingSelected = false;
        this.pendingOpen = false;
        this.form = form;
        this.name = name;
        this.multiple = multiple;
        if (size > 1) {
            this.optionList = new JList();
            this.optionList.setVisibleRowCount(size);
            if (multiple) {
                this.optionList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            }
            this.scrollPane = new JScrollPane(this.optionList);
        } else {
            this.comboBox = new JComboBox();
        }
        this.values = new Vector();
        this.selectedIndexes = new Vector();
        this.displayItems = new Vector();
    }

    void beginOption(final String value, final boolean selected) {
        this.pendingValue = value;
        this.pendingSelected = selected;
        this.pendingOpen = true;
    }

    void endOption(final String text) {
        if (!this.pendingOpen) {
            return;
        }
        this.pendingOpen = false;
        // Newlines inside option text become spaces, and an option without a value submits its
        // display text.
        final String displayText = text.trim().replace('\n', ' ');
        if (this.pendingValue == null) {
            this.pendingValue = displayText;
        }
        this.values.addElement(this.pendingValue);
        if (this.pendingSelected) {
            final Integer num = new Integer(this.values.size() - 1);
            // A single-select control keeps only the last selected option: marking options 0 and 2
            // leaves [2]. A multi-select control keeps both.
            if (!this.multiple && this.selectedIndexes.size() >= 1) {
                this.selectedIndexes.setElementAt(num, 0);
            } else {
                this.selectedIndexes.addElement(num);
            }
        }
        this.displayItems.addElement(displayText);
        if (this.comboBox != null) {
            // The combo box is filled as options arrive, while the list waits for layoutComponent.
            this.comboBox.addItem(displayText);
            if (this.pendingSelected) {
                this.comboBox.setSelectedIndex(this.values.size() - 1);
            }
        }
        // Cleared so the next option starts unselected, with no value.
        this.pendingValue = null;
        this.pendingSelected = false;
    }

    void layoutComponent() {
        JComponent comp = null;
        if (this.comboBox != null) {
            comp = this.comboBox;
        }
        if (this.scrollPane != null) {
            comp = this.scrollPane;
            this.optionList.setListData(this.displayItems);
            if (this.selectedIndexes.size() > 0) {
                final int[] indexes = new int[this.selectedIndexes.size()];
                for (int i = 0; i < this.selectedIndexes.size(); ++i) {
                    indexes[i] = (Integer) this.selectedIndexes.elementAt(i);
                }
                this.optionList.setSelectedIndices(indexes);
            }
        }
        if (comp == null) {
            return;
        }
        // The component is sized to its preferred size and added to the document, and the box then
        // takes the same size.
        comp.setSize(comp.getPreferredSize());
        this.doc.addComponent(this, comp);
        comp.revalidate();
        final Dimension size = comp.getSize();
        super.resize(size.width, size.height);
    }

    @Override
    void paint(final Graphics g) {
        if (this.comboBox != null) {
            this.comboBox.paint(g);
        } else {
            // Marks the whole pane for repainting by Swing before painting it into this graphics.
            RepaintManager.currentManager(this.scrollPane).markCompletelyDirty(this.scrollPane);
            this.scrollPane.paint(g);
        }
    }

    @Override
    int getHeight2() {
        return this.height - 4;
    }

    @Override
    public int getNumValues() {
        // A multi-select list yields one pair per selected item, or zero when nothing is selected;
        // other controls yield one pair.
        if (this.optionList != null && this.multiple) {
            return this.optionList.getSelectedIndices().length;
        }
        return 1;
    }

    @Override
    public String getName(int valnum) {
        return this.name;
    }

    @Override
    public String getValue(int valnum) {
        int itemNum = -1;
        if (this.optionList != null) {
            if (this.multiple) {
                final int[] selected = this.optionList.getSelectedIndices();
                if (valnum < 0 || valnum >= selected.length) {
                    return null;
                }
                itemNum = selected[valnum];
            } else {
                itemNum = this.optionList.getSelectedIndex();
            }
        } else if (this.comboBox != null) {
            itemNum = this.comboBox.getSelectedIndex();
        }
        // Any index without a stored value, such as -1 for no selection, yields null.
        if (itemNum >= 0 && itemNum < this.values.size()) {
            return (String) this.values.elementAt(itemNum);
        }
        return null;
    }

    @Override
    public void reset() {
        // Clears the current list selection and reapplies the initial ones; a combo box takes the
        // first stored index.
        if (this.optionList != null) {
            this.optionList.clearSelection();
            if (this.selectedIndexes.size() > 0) {
                final int[] indexes = new int[this.selectedIndexes.size()];
                for (int i = 0; i < this.selectedIndexes.size(); ++i) {
                    indexes[i] = (Integer) this.selectedIndexes.elementAt(i);
                }
                this.optionList.setSelectedIndices(indexes);
            }
        } else {
            if (this.selectedIndexes.size() > 0) {
                this.comboBox.setSelectedIndex((Integer) this.selectedIndexes.elementAt(0));
            }
        }
    }
}
