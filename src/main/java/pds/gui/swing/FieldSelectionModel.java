/*
 * Drives a chain of selection models for choosing a field in a PDS product: product, then data set
 * descriptor, then field, then subfield. Each level is refilled by a ListDataListener on the level
 * above. Choosing a descriptor sets the record range to 1..dsrCount and loads the record format
 * entries into the field list. Choosing a field sets the field range from its minimum element
 * count and, for a complex field, fills the subfield list. Choosing a subfield sets the subfield
 * range. The block name document ends up holding the display string of the last simple field or
 * subfield chosen.
 */
package pds.gui.swing;

import java.io.IOException;
import java.util.Enumeration;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import pds.io.Dsd;
import pds.io.PdsProductFile;

import sama.dataset.meta.DataSetRecordFormat;
import sama.dataset.meta.DataSetRecordFormatEntry;
import sama.gui.swing.ComboBoxListModelAdapter;
import sama.gui.swing.ViewManager;
import sama.gui.swing.text.IndexRangeDocuments;
import sama.gui.swing.text.SmallDocument;
import sama.util.Debug;

public class FieldSelectionModel extends ViewManager.ViewModel {
  private PdsDataBrowser.PdsDocumentComboBoxModel pdsProductListModel;
  private PdsDocument.DsdComboBoxModel dsdComboModel = new PdsDocument.DsdComboBoxModel();
  private FieldComboBoxModel fieldComboBoxModel;
  private FieldComboBoxModel subFieldComboBoxModel;
  private SmallDocument blockNameDocument;
  private PdsDocument selectedPdsDocument;
  private DefaultListModel fieldListModel;
  private DefaultListModel subFieldListModel;
  protected IndexRangeDocuments recordRangeDocument;
  private IndexRangeDocuments fieldRangeDocument = new IndexRangeDocuments(1,1,1);
  private IndexRangeDocuments subFieldRangeDocument = new IndexRangeDocuments(1,1,1);

  public FieldSelectionModel(PdsDataBrowser.PdsDocumentComboBoxModel pdsProductListModel) {
    this.pdsProductListModel = pdsProductListModel;
    // Only the document is taken here; the descriptor combo gets no list until the product model
    // reports a contents change.
    selectedPdsDocument = (PdsDocument)pdsProductListModel.getSelectedItem();
    pdsProductListModel.addListDataListener(new ListDataListener(){
      public void intervalAdded(ListDataEvent e){
      }
      public void intervalRemoved(ListDataEvent e){
      }
      // Re-reads the document by the selected index in the underlying list model and points the
      // descriptor combo at that document's descriptor list, which in turn drives
      // DataSetCBListener.
      public void contentsChanged(ListDataEvent e){
        ComboBoxListModelAdapter prodModel = FieldSelectionModel.this.pdsProductListModel;
        selectedPdsDocument = (PdsDocument)prodModel.
           getListModel().getElementAt(prodModel.getSelectedIndex());
        dsdComboModel.setListModel(selectedPdsDocument.getDsdListModel());
      }
    });
    this.recordRangeDocument = new IndexRangeDocuments(1,1,1);
    dsdComboModel.addListDataListener(new DataSetCBListener());
    // The list models are kept as fields so that addFieldsToListModel and addSubFieldsToListModel
    // can refill them directly while the combo models wrap them.
    fieldListModel = new DefaultListModel();
    fieldComboBoxModel = new FieldComboBoxModel(this,fieldListModel);
    subFieldListModel = new DefaultListModel();
    subFieldComboBoxModel = new FieldComboBoxModel(this,subFieldListModel);
    fieldComboBoxModel.addListDataListener(new FieldCBListener());
    subFieldComboBoxModel.addListDataListener(new SubFieldCBListener());
    String temp = "new";
    blockNameDocument = new SmallDocument("new");
  }

  public ComboBoxModel getPdsProductListModel() {
    return pdsProductListModel;
  }

  public PdsDocument getSelectedPdsDocument(){
    return selectedPdsDocument;
  }

  public PdsDocument.DsdComboBoxModel getDsdComboModel() {
    return dsdComboModel;
  }

  public ComboBoxModel getDsdListModel() {
    return dsdComboModel;
  }

  public FieldComboBoxModel getFieldListModel() {
    return fieldComboBoxModel;
  }

  public FieldComboBoxModel getSubFieldListModel() {
    return subFieldComboBoxModel;
  }

  public IndexRangeDocuments getRecordRangeDocuments() {
    return recordRangeDocument;
  }

  public IndexRangeDocuments getFieldRangeDocuments() {
    return fieldRangeDocument;
  }

  public IndexRangeDocuments getSubFieldRangeDocuments() {
    return subFieldRangeDocument;
  }

  public SmallDocument getBlockNameDocument() {
    return blockNameDocument;
  }

  /**
   * Shows each entry as its full index string followed by the field name, with no separator. The
   * selected item is therefore a display string, and the entry behind it is recovered by comparing
   * strings.
   */
  public static class FieldComboBoxModel extends ComboBoxListModelAdapter {
    private final FieldSelectionModel owner;

    public FieldComboBoxModel(FieldSelectionModel owner) {
      super( new DefaultListModel());
      this.owner = owner;
    }

    public FieldComboBoxModel(FieldSelectionModel owner, DefaultListModel fieldListModel) {
      super(fieldListModel);
      this.owner = owner;
    }

    public Object getElementAt(int index) {
      DataSetRecordFormatEntry fm = (DataSetRecordFormatEntry)lm.getElementAt(index);
      return fm.getFullIndexString() + fm.getFieldName();
    }

    /**
     * Maps the selected display string back to its format entry, or returns null when no entry
     * matches.
     */
    public DataSetRecordFormatEntry getSelectedFieldFormat() {
      int index = getSelectedIndex();
      Debug.println("FieldComboBoxModel.getSelectedFieldFormat index = " + index);
      if (index < 0){
        return null;
      }
      else {
        return (DataSetRecordFormatEntry)lm.getElementAt(index);
      }
    }

    /**
     * Uses a linear scan, so when two entries share a display string the first one wins. It
     * returns -1 when nothing is selected or when the selection is no longer in a refilled list.
     */
    public int getSelectedIndex() {
      int N = getSize();
      Debug.println("FieldComboBoxModel.getSelectedIndex size " + N);
      for (int i=0;i<N;i++){
        String name = (String)getElementAt(i);
        if (name.equals(getSelectedItem())){
          Debug.println ("the matched item found, index = "+i);
          return i;
        }
      }
      return -1;
    }
  }

  /**
   * Both setters insert at offset 0, ahead of any text already present; offset 0 is always a valid
   * position, so the ignored exception does not arise.
   */
  public static class SimplePlainDocument extends PlainDocument {
    private final FieldSelectionModel owner;

    public SimplePlainDocument(FieldSelectionModel owner) {
      this.owner = owner;
    }

    public void setValue(String s){
      try{
        super.insertString(0,s,null);
      }
      catch(BadLocationException b){}
    }

    public void setString(String s){
      try{
        super.insertString(0,s,null);
      }
      catch(BadLocationException bb){}
    }
  }
  /**
   * Looks up the record format by descriptor name. If loading fails, the field list is emptied, so
   * fields from the previous descriptor are not left on offer.
   */
  private void addFieldsToListModel(Dsd selectedDsd){
    Debug.println("addFieldsToListModel called");
    PdsProductFile product = selectedPdsDocument.getPdsProductFile();
    DataSetRecordFormat meta;
    try{
       meta = product.getDataSetRecordFormat(selectedDsd.name);
    }
    catch(IOException i){
      Debug.println("addFieldsToListModel : can't load dataset format ");
      Debug.printStackTrace(i);
      // If the format cannot be loaded, the field list is left empty.
      fieldListModel.removeAllElements();
      return;
    }
    fieldListModel.removeAllElements();
    Enumeration e = meta.entries();
    while (e.hasMoreElements()){
      fieldListModel.addElement(e.nextElement());
    }
    Debug.println("addFieldsToListModel : size " + fieldListModel.getSize());
  }

  /**
   * Returns without touching the subfield list for a simple field; in that case FieldCBListener
   * clears the list itself.
   */
  private void addSubFieldsToListModel(DataSetRecordFormatEntry dsfre){
    Debug.println("addSubFieldsToListModel called");
    if (dsfre.isComplexField() == false)
      return;
    Debug.println("addSubFieldsToListModel . field name =" + dsfre.getFieldName());
    if (subFieldListModel.getSize()>0){
      subFieldListModel.removeAllElements();
    }
    else{
      Debug.println("No elements in subFieldListModel");
    }
    if (dsfre.isComplexField()) {
      Debug.println("subFieldCount : " + dsfre.getSubfieldCount());
      subFieldListModel.removeAllElements();
      // Subfield entries are numbered from 1 to the count inclusive; a count of 3 adds entries 1,
      // 2 and 3.
      for (int i=1; i<=dsfre.getSubfieldCount(); i++)
        subFieldListModel.addElement(dsfre.getSubfieldEntry(i));
    }
    Debug.println("addSubFieldsToListModel : size " + subFieldListModel.getSize());

  }

  private class DataSetCBListener implements ListDataListener {
    public void intervalAdded(ListDataEvent e) {
    }

    public void intervalRemoved(ListDataEvent e) {
    }

    /**
     * Selecting the first field at the end is what starts FieldCBListener, which sets up the field
     * range and subfields.
     */
    public void contentsChanged(ListDataEvent e) {
      Debug.println("DataSetCBListener called");
      String dataSetName = (String)dsdComboModel.getSelectedItem();
      Dsd dsd = dsdComboModel.getSelectedDsd();
      // For a descriptor with dsrCount 120, records 1..120 can be chosen and the count is reset to
      // 1.
      recordRangeDocument.setRange(1,dsd.dsrCount);
      recordRangeDocument.getIndexCountDocument().setValue(1);
      addFieldsToListModel(dsd);
      if (fieldComboBoxModel.getSize()>0)
        fieldComboBoxModel.setSelectedItem(fieldComboBoxModel.getElementAt(0));
    }
  }

  protected class FieldCBListener implements ListDataListener{

    public void intervalAdded(ListDataEvent e){}
    public void intervalRemoved(ListDataEvent e){}

    /**
     * When no entry matches, the field range becomes 0..0 and the subfield list is left as it was.
     */
    public void contentsChanged(ListDataEvent e){
      Debug.println("FieldCBListener.contentsChanged called");
      String fieldName = (String)fieldComboBoxModel.getSelectedItem();
      DataSetRecordFormatEntry dsrfe = fieldComboBoxModel.getSelectedFieldFormat();
     if (dsrfe != null) {
         // For a minimum element count of 4, elements 1..4 can be chosen, starting with a count of
         // 1.
         fieldRangeDocument.setRange(1,dsrfe.getMinimumElementCount());
         fieldRangeDocument.getIndexCountDocument().setValue(1);
        try{
          if (dsrfe.isComplexField()){
            addSubFieldsToListModel(dsrfe);
          }
          else{
            subFieldListModel.removeAllElements();
            blockNameDocument.setText(fieldName);
          }
        }
        catch(Throwable t){
          Debug.printStackTrace(t);
          subFieldListModel.removeAllElements();
          return;
        }
      }
      else{
        Debug.println("dsrfe is null");
        fieldRangeDocument.setRange(0,0);
      }

      // For a complex field, the first subfield is selected, which lets SubFieldCBListener set the
      // block name and subfield range. A simple field leaves the list empty, and the block name
      // stays the field's display string.
      if (subFieldComboBoxModel.getSize()>0)
        subFieldComboBoxModel.setSelectedItem(subFieldComboBoxModel.getElementAt(0));

    }
  }

  protected class SubFieldCBListener implements ListDataListener{

    public void intervalAdded(ListDataEvent e){}

    public void intervalRemoved(ListDataEvent e){}

    public void contentsChanged(ListDataEvent e){
      Debug.println("SubFieldCBListener.contentsChanged called");
      String fieldName = (String)subFieldComboBoxModel.getSelectedItem();
      DataSetRecordFormatEntry dsrfe = subFieldComboBoxModel.getSelectedFieldFormat();
      // The block name is replaced by the subfield's display string, overriding the field name set
      // earlier.
      blockNameDocument.setText(fieldName);
      if (dsrfe != null) {
        subFieldRangeDocument.setRange(1,dsrfe.getMinimumElementCount());
        subFieldRangeDocument.getIndexCountDocument().setValue(1);
      }
      else{
        subFieldRangeDocument.setRange(0,0);
      }
    }
  }
}
