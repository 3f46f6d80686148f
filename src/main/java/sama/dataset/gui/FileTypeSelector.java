package sama.dataset.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.util.Enumeration;

import sama.dataset.meta.MetaIndex;
import sama.dataset.meta.MetaIndexEntry;
import sama.gui.Awt;
import sama.gui.LightweightLabel;
import sama.gui.LightweightPanel;
import sama.gui.ListComponent;
import sama.gui.ListComponentAppendableList;
import sama.gui.ListDialog;
import sama.gui.ListItem;
import sama.util.Debug;

/**
 * Lists file types from a MetaIndex and shows the description of the item the list reports.
 */
public class FileTypeSelector extends ListDialog implements ItemListener {
	private LightweightLabel descriptionLabel;
	private LightweightPanel xtraPanel;
	
	public FileTypeSelector(Frame parent, MetaIndex meta) {
		super(parent);
		setTitle("Select File Type");
		list.addItemListener(this);
		// Uses the Monospaced 10-point font when the system property is not set.
		setListFont(Font.getFont("default.font.list.monospace", new Font("Monospaced", Font.PLAIN, 10)));
		try {
			meta = meta.getBrowsableMetaIndex();
		} catch (IOException e) {
			// ignore, we'll just report the original meta
		}
		addListItems(meta, list);
		addListPanelComponent(createListPanelComponents(), BorderLayout.SOUTH);
	}
	
	/**
	 * Returns the selected file type, or null if no type is selected. The caller should check to
	 * see if the selected file is a valid type. It can not be assumed that the meta index used
	 * to create this dialog contains only valid types of the given kind. We just don't check.
	 */
	public String getFileType() {
		ListItem selectedField = getSelectedItem();
		if (selectedField == null) {
			return null;
		}
		MetaIndexEntry entry = (MetaIndexEntry) selectedField.getRelatedObject();
		// Group headings from an index of indexes carry no entry, so selecting one yields null.
		if (entry == null) {
			return null;
		}
		return entry.getKey();
	}
	
	public void itemStateChanged(ItemEvent evt) {
		Object obj = evt.getItem();
		if (evt.getStateChange() == ListComponent.ITEM_SELECTED
				&& (obj instanceof ListItem)) {
			Object relatedItem = ((ListItem) obj).getRelatedObject();
			if (relatedItem instanceof MetaIndexEntry) {
				MetaIndexEntry f = (MetaIndexEntry) relatedItem;
				Debug.println(f);
				// descriptionLabel exists only after createListPanelComponents has run in the
				// constructor.
				descriptionLabel.setText(f.getDescription());
			}
		}
	}
	
	protected Component createListPanelComponents() {
		xtraPanel = new LightweightPanel(new BorderLayout());
		// The blank text gives the label an initial width before any description is shown.
		descriptionLabel = new LightweightLabel(
			"                                                ");
		descriptionLabel.setFont(Awt.newFont(Awt.getDialogFont(), -1));
		xtraPanel.add(descriptionLabel, BorderLayout.NORTH);
		return xtraPanel;
	}
	
	/**
	 * Recursive: for an index of indexes each entry becomes a collapsed heading holding its
	 * sub-index's entries; otherwise each entry becomes a "key - description" leaf.
	 */
	protected void addListItems(MetaIndex meta, ListComponentAppendableList list) {
		Enumeration items = meta.entries();
		while (items.hasMoreElements()) {
			MetaIndexEntry f = (MetaIndexEntry) items.nextElement();
			if (meta.isIndexOfMetaIndex()) {
				ListItem item = new ListItem(f.getDescription());
				try {
					addListItems((MetaIndex) meta.getMeta(f), item);
					// Added only after the sub-index is read, so a failing sub-index leaves out
					// its whole heading.
					list.addItem(item);
					item.setExpanded(false);
				} catch (IOException e) {
					Debug.printStackTrace(e);
				}
			} else {
				ListItem item = new ListItem(f.getKey() + " - " + f.getDescription());
				item.setRelatedObject(f);
				list.addItem(item);
			}
		}
	}
}
