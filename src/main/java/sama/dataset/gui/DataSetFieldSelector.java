/*
 * Builds a dialog list from which the user picks one field of a record format. The constructor
 * fills the list in a fixed order: optional pseudo-entries that the Filter turns on, then each
 * accepted non-spare field with its position number and element count. Complex fields become
 * expanded, unselectable parents whose subfields are the choices. Each list item carries the entry
 * it stands for as its related object. Selecting an item shows that entry's description in a label
 * built at the end of the constructor, and select() finds an item by that same object.
 */
package sama.dataset.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;

import sama.dataset.DataSet;
import sama.dataset.meta.DataSetRecordFormat;
import sama.dataset.meta.DataSetRecordFormatEntry;
import sama.gui.Awt;
import sama.gui.LightweightLabel;
import sama.gui.LightweightPanel;
import sama.gui.ListComponent;
import sama.gui.ListDialog;
import sama.gui.ListItem;
import sama.util.Debug;

public class DataSetFieldSelector extends ListDialog implements ItemListener
{
  /**
   * Sentinel attached to the "None" item so callers can tell "no field" apart from a real entry by
   * reference comparison.
   */
  public static Object NONE = new Object();

  private LightweightLabel descriptionLabel;
  private LightweightLabel sizeLabel;
  private LightweightPanel xtraPanel;

// Constructors //////////////////////////////////////////////////////
  public
  DataSetFieldSelector(Frame parent, DataSetRecordFormat meta)
  {
    this(parent, meta, new DefaultFilter());
  }

  public
  DataSetFieldSelector(Frame parent, DataSetRecordFormat meta, Filter filter)
  {
    super(parent);

    list.addItemListener(this);
    setListFont(Font.getFont("default.font.list.monospace", new Font("Monospaced", Font.PLAIN, 10)));

    if (filter.addNone())
    {
      ListItem item = new ListItem("None");
      item.setRelatedObject(NONE);
      list.addItem(item);
    }
    if (filter.addHistogram())
    {
      ListItem item = new ListItem(DataSet.histogramEntry.getFieldName());
      item.setRelatedObject(DataSet.histogramEntry);
      list.addItem(item);
    }
    if (filter.addRecordIndex())
    {
      ListItem item = new ListItem(DataSet.recordIndexEntry.getFieldName());
      item.setRelatedObject(DataSet.recordIndexEntry);
      list.addItem(item);
    }
    if (filter.addArrayIndex())
    {
      ListItem item = new ListItem(DataSet.arrayIndexEntry.getFieldName());
      item.setRelatedObject(DataSet.arrayIndexEntry);
      list.addItem(item);
    }

    Enumeration fields = meta.entries();
    DataSetRecordFormatEntry f;
    String itemName;
    // Counts every entry in the format, including spare and rejected ones, so the shown number is
    // the field's position in the format; if entry 2 is spare, entry 3 still shows as "3.  name".
    int fieldNumber = 0, elementCount;

    while (fields.hasMoreElements())
    {
      f = (DataSetRecordFormatEntry) fields.nextElement();
      ++fieldNumber;
      if (f.isSpareField())
        continue;

      if (!filter.accept(f))
        continue;

      itemName = (new StringBuffer()).append(fieldNumber).append(".  ").append(f.getFieldName()).toString();
      // A minimum element count of 0 adds " [n]", a count above 1 adds its value, and 1 adds
      // nothing; a fourth field "temp" with count 4 reads "4.  temp [4]".
      elementCount = f.getMinimumElementCount();
      if (elementCount == 0)
        itemName = (new StringBuffer()).append(itemName).append(" [n]").toString();
      else if (elementCount > 1)
        itemName = (new StringBuffer()).append(itemName).append(" [").append(elementCount).append("]").toString();

      ListItem item = new ListItem(itemName);
      item.setRelatedObject(f);
      list.addItem(item);
      // Only the subfields of a complex field can be chosen; each subfield gets its own enabled
      // state from the filter, while the parent's enabled state is left untouched.
      if (f.isComplexField())
      {
        item.setExpanded(true);
        item.setSelectable(false);
        DataSetRecordFormatEntry sf;
        ListItem subItem;
        for (int i=1; i<=f.getSubfieldCount(); i++)
        {
          sf = f.getSubfieldEntry(i);
          itemName = sf.getFieldName();
          elementCount = sf.getMinimumElementCount();
          if (elementCount == 0)
            itemName = (new StringBuffer()).append(itemName).append(" [n]").toString();
          else if (elementCount > 1)
            itemName = (new StringBuffer()).append(itemName).append(" [").append(elementCount).append("]").toString();

          subItem = new ListItem(itemName);
          subItem.setRelatedObject(sf);
          subItem.setEnabled(filter.isEnabled(sf));
          item.addItem(subItem);
        }
      }
      else
        item.setEnabled(filter.isEnabled(f));
    }

    // Creates descriptionLabel, which itemStateChanged writes to.
    addListPanelComponent(createListPanelComponents(), "South");
  }

// Interface ItemListener ////////////////////////////////////////////
  public void
  itemStateChanged(ItemEvent evt)
  {
    Object obj = evt.getItem();

    // Reacts only to selections of ListItem objects; items whose related object is not a record
    // format entry, such as the "None" sentinel, clear the description.
    if (evt.getStateChange() == ListComponent.ITEM_SELECTED &&
        obj instanceof ListItem)
    {
      Object relatedItem = ((ListItem) obj).getRelatedObject();
      if (relatedItem instanceof DataSetRecordFormatEntry)
      {
        DataSetRecordFormatEntry f = (DataSetRecordFormatEntry) relatedItem;
Debug.println(f);
        descriptionLabel.setText(f.getDescription());
      }
      else
      {
        descriptionLabel.setText("");
      }
    }
  }

// DataSetFieldSelector //////////////////////////////////////////////
  public void
  select(DataSetRecordFormatEntry f)
  {
    // Walks the items from the first through next() and selects the first one whose related object
    // is f itself by reference; if none matches, nothing changes.
    ListItem li = list.getFirstItem();
    while (li != null)
    {
      if (f == li.getRelatedObject())
      {
        li.setSelected(true);
        return;
      }
      li = li.next();
    }
  }

// DataSetFieldSelector //////////////////////////////////////////////
  protected Component
  createListPanelComponents()
  {
    xtraPanel = new LightweightPanel(new BorderLayout());
    descriptionLabel = new LightweightLabel("                                                ");
    descriptionLabel.setFont(Awt.newFont(Awt.getDialogFont(), -1));
    xtraPanel.add(descriptionLabel, "North");
    return xtraPanel;
  }

// Inner Classes & Interface /////////////////////////////////////////
  private static class
  DefaultFilter implements Filter
  {
    /**
     * Default policy used by the two-argument constructor: it hides repeated fields, enables every
     * field and subfield, and adds none of the pseudo-entries.
     */
    public boolean
    accept(DataSetRecordFormatEntry f)
    {
      if (f.isRepeatedField())
        return false;
      return true;
    }

    public boolean
    isEnabled(DataSetRecordFormatEntry f)
    {
      return true;
    }

    public boolean
    addNone()
    {
      return false;
    }

    public boolean
    addHistogram()
    {
      return false;
    }

    public boolean
    addRecordIndex()
    {
      return false;
    }

    public boolean
    addArrayIndex()
    {
      return false;
    }
  }; // class

  /**
   * accept decides whether a field is listed at all, isEnabled sets the enabled state of leaf
   * items, and the add methods turn on the None, histogram, record index and array index entries,
   * which appear in that order ahead of the fields.
   */
  public interface
  Filter
  {
    public boolean accept(DataSetRecordFormatEntry f);
    public boolean isEnabled(DataSetRecordFormatEntry f);
    public boolean addNone();
    public boolean addHistogram();
    public boolean addRecordIndex();
    public boolean addArrayIndex();
  }; // interface


} // class
