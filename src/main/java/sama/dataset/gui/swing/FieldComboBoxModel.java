/*
 * Combo box model that shows record format entries from a list model as text labels, with "None"
 * for a null entry. The displayed items are strings, so the selected index is found by comparing
 * each label with the selected item, and the entry at that index is returned. FullName shows full
 * field names and drops the index prefix when the field index is 0.
 */
package sama.dataset.gui.swing;

import javax.swing.DefaultListModel;

import sama.dataset.meta.DataSetRecordFormatEntry;
import sama.gui.swing.ComboBoxListModelAdapter;
import sama.util.Debug;

public class FieldComboBoxModel extends ComboBoxListModelAdapter {
    public FieldComboBoxModel() {
	super(new DefaultListModel());
    }

    public FieldComboBoxModel(DefaultListModel fieldListModel) {
	super(fieldListModel);
    }

    public Object getElementAt(int index) {
	DataSetRecordFormatEntry fm = (DataSetRecordFormatEntry) lm.getElementAt(index);
	if(fm == null) return "None";

	return fm.getFullIndexString() + fm.getFieldName();
    }

    public DataSetRecordFormatEntry getSelectedFieldFormat() {
	int index = getSelectedIndex();
	Debug.println("FieldComboBoxModel.getSelectedFieldFormat index = " + index);
	if(index < 0) return null;

	return (DataSetRecordFormatEntry) lm.getElementAt(index);
    }

    public int getSelectedIndex() {
	int N = getSize();
	Debug.println("FieldComboBoxModel.getSelectedIndex size " + N);
	for(int i=0; i<N; i++) {
	    // When two entries have the same label, the first index wins.
	    String name = (String) getElementAt(i);

	    if(name.equals(getSelectedItem())) {
		Debug.println("the matched item found, index = " + i);
		return i;
	    }
	}
	return -1;
    }

    public static class FullName extends FieldComboBoxModel {

	public Object getElementAt(int index) {
	    DataSetRecordFormatEntry fm = (DataSetRecordFormatEntry) lm.getElementAt(index);
	    if(fm == null) return "None";
	    if(fm.getFieldIndex() == 0) return fm.getFullFieldName();

	    return fm.getFullIndexString() + fm.getFullFieldName();
	}    
    }

}
