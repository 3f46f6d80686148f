/*
 * Builds a Swing panel for choosing a product file, a data set, a record range, a field with its
 * element range and, for complex fields, a sub field with its range. Pressing Load Data reads the
 * chosen values into an Object[][] and stores them as a named block in ExtractedPdsDataModel.
 * Choosing a stored block from the block combo box copies its source details back into the
 * controls. Most combo boxes and text fields are built directly on list models and documents owned
 * by FieldSelectionModel, so edits reach that model without a copying step. Each "select all"
 * check box and its count document update each other through listeners, with the box's update
 * deferred through invokeLater.
 */
package pds.gui.swing;

import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import sama.dataset.ExtractedField;
import sama.dataset.meta.DataSetRecordFormatEntry;
import sama.gui.GridBagger;
import sama.util.Debug;

public class FieldSelectionViewer extends JPanel
{
  /**
   * Supplies the list models and range documents that every selection control is built on, so
   * those controls read and write its state directly.
   */
  private FieldSelectionModel fieldSelectionModel;
  /**
   * Holds the stored blocks and the name list behind dataBlockCB; loadData and the Copy and Remove
   * listeners change it, and block selection reads from it.
   */
  private ExtractedPdsDataModel extractedPdsDataModel;
  private JComboBox fileCB;
  private JComboBox dataSetCB;
  private JTextField firstRecordTF;
  private JTextField recordCountTF;
  private JTextField maxRecordCountTF;
  /**
   * Checked state tracks whether the record count equals the upper bound; its item listener and
   * the count document's listener each update the other.
   */
  private JCheckBox selectAllRecords;
  private JComboBox fieldCB;
  private JTextField fieldFirstIndexTF;
  private JTextField fieldIndexCountTF;
  private JTextField maxFieldIndexTF;
  private JCheckBox selectAllFieldIndices;
  private JComboBox subFieldCB;
  private JTextField subFieldFirstIndexTF;
  private JTextField subFieldIndexCountTF;
  private JTextField maxSubFieldIndexTF;
  private JCheckBox selectAllSubFieldIndices;
  private JTextField dataBlockNameTextField;
  private JComboBox dataBlockCB;

  /**
   * Stacks the six panels in one GridBagLayout column, rows 0 to 5. fileCB is created only inside
   * addFileSelectionComponent, so the first file can be selected only after that call. With an
   * empty product list, JComboBox.setSelectedIndex(0) throws IllegalArgumentException and
   * construction fails.
   */
  public FieldSelectionViewer(FieldSelectionModel fieldSelectionModel, ExtractedPdsDataModel extractedPdsDataModel) 
  {
    this.fieldSelectionModel = fieldSelectionModel;
    this.extractedPdsDataModel = extractedPdsDataModel;

    setLayout(new GridBagLayout());

    GridBagger gb = new GridBagger(new Insets(4,4,4,4));
    int gbx = 0;
    int gby = 0;

    // The file row and the button row are anchored west at their natural width, while the middle
    // rows are stretched to fill.
    gb.addWestTo(this,gbx,gby++,addFileSelectionComponent());

    gb.addFillTo(this,gbx,gby++,addDataBlockSelectionComponent());


    gb.addFillTo(this,gbx,gby++,addDataSetSelectionComponents());
    gb.addFillTo(this,gbx,gby++,addFieldSelectionComponents());
    gb.addFillTo(this,gbx,gby++,addSubFieldSelectionComponents());

    // select the first data file
    fileCB.setSelectedIndex(0);

    // gby is not incremented here because this button row is the last one.
    gb.addWestTo(this,gbx,gby,addSelectDataComponent());
  }

  /**
   * One row of five equal cells. The combo box shares the block-name list of
   * extractedPdsDataModel, so added and removed blocks show up in it. The text field shares the
   * block-name document of fieldSelectionModel, so loadData names its block with whatever that
   * document holds.
   */
  private JComponent addDataBlockSelectionComponent() 
  {
    JPanel topPanel = new JPanel(new GridLayout(1,5,5,1));

    JLabel dataBlockLabel = new JLabel("Field Selection");
    dataBlockCB = new JComboBox(extractedPdsDataModel.getBlockNameComboBoxModel());
    dataBlockCB.addItemListener(new DataBlockSelectionItemListener());
    dataBlockCB.setToolTipText("The list of existing field selections"); 

    dataBlockNameTextField = new JTextField(fieldSelectionModel.getBlockNameDocument(),null,10);
    dataBlockNameTextField.setToolTipText("This name will be used to identify this selection"); 

    JButton copyDataBlockButton = new JButton("Copy");
    copyDataBlockButton.setToolTipText("Make a copy of this field selection"); 
    copyDataBlockButton.addActionListener(new CopyDataActionListener());

    JButton removeDataBlockButton = new JButton("Remove");
    removeDataBlockButton.setToolTipText("Remove this field selection"); 
    removeDataBlockButton.addActionListener(new RemoveDataActionListener());

    topPanel.add(dataBlockLabel);
    topPanel.add(dataBlockCB);
    topPanel.add(dataBlockNameTextField);
    topPanel.add(copyDataBlockButton);
    topPanel.add(removeDataBlockButton);

    return topPanel;
  }
  /**
   * The combo box is placed in column 0 and its label in column 1, so the label sits to the right
   * of the box.
   */
  private JComponent addFileSelectionComponent() 
  {
    JPanel topPanel = new JPanel(new GridBagLayout());
    GridBagger gb = new GridBagger(new Insets(4,4,4,4));
    int gbx = 0;
    int gby = 0;

    JLabel fileLabel = new JLabel("Select Data File");
    fileCB = new JComboBox(fieldSelectionModel.getPdsProductListModel());
    gb.addTo(topPanel,gbx++,gby,fileCB);
    gb.addTo(topPanel,gbx,gby,fileLabel);
    return topPanel;
  }

  /**
   * The 2x5 grid fills row by row, so the five labels added first sit above the five controls
   * added later, in the same column order. The three text fields share the record range's
   * lower-index, index-count and upper-bound documents.
   */
  private JComponent addDataSetSelectionComponents() 
  {
    JPanel topPanel = new JPanel(new GridLayout(2,5,5,2));

    firstRecordTF = new JTextField(fieldSelectionModel.getRecordRangeDocuments().getLowerIndexDocument(),null,6);

    recordCountTF = new JTextField(fieldSelectionModel.getRecordRangeDocuments().getIndexCountDocument(),null,6);
    // Pressing Enter in the count field checks the box when the count equals the shown number of
    // records, for example 200 and 200, and unchecks it otherwise. Both fields must hold integer
    // text at that moment, or parseInt throws NumberFormatException.
    recordCountTF.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          Debug.println("********** maxRecordTF changed");
          selectAllRecords.setSelected(Integer.parseInt(recordCountTF.getText()) == Integer.parseInt(maxRecordCountTF.getText()));
        }});

    maxRecordCountTF = new JTextField(fieldSelectionModel.getRecordRangeDocuments().getUpperBoundDocument(),null,6);

    JLabel datasetLabel = new JLabel("Data Sets");
    dataSetCB = new JComboBox(fieldSelectionModel.getDsdListModel());

    JLabel firstRecordLabel = new JLabel("First Record");

    JLabel recordCountLabel = new JLabel("Record Count");

    JLabel maxRecordLabel = new JLabel("Records");
    // The upper bound is shown read-only, so the user can only change the first record and the
    // count.
    maxRecordCountTF.setEditable(false);

    JLabel selectAllLabel = new JLabel("Select all records");
    selectAllRecords = new JCheckBox("",false);
    selectAllRecords.addItemListener(new SelectAllItemListener());

    // first row
    topPanel.add(datasetLabel);
    topPanel.add(firstRecordLabel);
    topPanel.add(recordCountLabel);
    topPanel.add(maxRecordLabel);
    topPanel.add(selectAllLabel);

    // second row
    topPanel.add(dataSetCB);
    topPanel.add(firstRecordTF);
    topPanel.add(recordCountTF);
    topPanel.add(maxRecordCountTF);
    topPanel.add(selectAllRecords);

    // set default values
    maxRecordCountTF.setText( Integer.toString(fieldSelectionModel.recordRangeDocument.getIndexCount()));

    // set states of selectAllBox when recordCountTF is updated
    fieldSelectionModel.recordRangeDocument.getIndexCountDocument().addDocumentListener(
             new DocumentListener(){
               // Only changedUpdate reacts here. Insert and remove events, such as those caused by
               // typing, leave the box as it is.
               public void changedUpdate(DocumentEvent d) { 
                 Debug.println(" changedUpdate called");
                 setSelectAllRecordsCheckBoxState(fieldSelectionModel.getRecordRangeDocuments().getIndexCount() == 
                                              fieldSelectionModel.getRecordRangeDocuments().getUpperBound());
               }
               public void insertUpdate(DocumentEvent d) { }
               public void removeUpdate(DocumentEvent d) { }
             });

    return topPanel;
  }

  private void setSelectAllRecordsCheckBoxState(boolean b)
  {
    selectLater(selectAllRecords, b);
  }

  /**
   * The count documents call these setters while they notify their listeners, and the box's item
   * listener rewrites that same document, which Swing refuses during a notification ("Attempt to
   * mutate in notification"); so the box is set once the notification is over.
   */
  private static void selectLater(final JCheckBox box, final boolean b)
  {
    SwingUtilities.invokeLater(new Runnable() {
        public void run() { box.setSelected(b); }});
  }

  /**
   * Same two-row layout and column pairing as the record panel, built on the field range documents
   * instead.
   */
  private JComponent addFieldSelectionComponents() 
  {
    JPanel topPanel = new JPanel(new GridLayout(2,5,5,2));

    JLabel fieldLabel = new JLabel("Fields");
    fieldCB = new JComboBox(fieldSelectionModel.getFieldListModel());

    JLabel firstIndexLabel = new JLabel("First Index");

    JLabel indexCountLabel = new JLabel("Index Count");

    JLabel maxIndexLabel = new JLabel("Elements");

    fieldFirstIndexTF = new JTextField(fieldSelectionModel.getFieldRangeDocuments().getLowerIndexDocument(),null,6);

    fieldIndexCountTF = new JTextField(fieldSelectionModel.getFieldRangeDocuments().getIndexCountDocument(),null,6);
    // Starts the field range at a count of one element, written through the shared count document.
    fieldIndexCountTF.setText("1");

    maxFieldIndexTF = new JTextField(fieldSelectionModel.getFieldRangeDocuments().getUpperBoundDocument(),null,6);
    maxFieldIndexTF.setEditable(false);

    JLabel selectAllLabel = new JLabel("Select all elements");
    selectAllFieldIndices = new JCheckBox("",false);
    selectAllFieldIndices.addItemListener(new SelectAllFieldElementsItemListener());


    // The box was created unchecked, so this call fires no ItemEvent and the index fields stay
    // editable.
    selectAllFieldIndices.setSelected(false);

    // first row
    topPanel.add(fieldLabel);
    topPanel.add(firstIndexLabel);
    topPanel.add(indexCountLabel);
    topPanel.add(maxIndexLabel);
    topPanel.add(selectAllLabel);

    // second row
    topPanel.add(fieldCB);
    topPanel.add(fieldFirstIndexTF);
    topPanel.add(fieldIndexCountTF);
    topPanel.add(maxFieldIndexTF);
    topPanel.add(selectAllFieldIndices);

    fieldSelectionModel.getFieldRangeDocuments().getIndexCountDocument().addDocumentListener(
             new DocumentListener(){
               // Keeps selectAllFieldIndices equal to the test count == upper bound, with the same
               // deferral as the record box.
               public void changedUpdate(DocumentEvent d) { 
                 setSelectAllFieldIndices(fieldSelectionModel.getFieldRangeDocuments().getIndexCount() == 
                                              fieldSelectionModel.getFieldRangeDocuments().getUpperBound());
               }
               public void insertUpdate(DocumentEvent d) { }
               public void removeUpdate(DocumentEvent d) { }
            });

    return topPanel;
  }

  private void setSelectAllFieldIndices(boolean b)
  {
    selectLater(selectAllFieldIndices, b);
  }

  /**
   * Mirrors the field panel, built on the sub field list model and the sub field range documents.
   */
  private JComponent addSubFieldSelectionComponents() 
  {
    JPanel topPanel = new JPanel(new GridLayout(2,5,5,2));

    JLabel fieldLabel = new JLabel("SubFields");
    subFieldCB = new JComboBox(fieldSelectionModel.getSubFieldListModel());

    JLabel firstIndexLabel = new JLabel("First Index");

    JLabel indexCountLabel = new JLabel("Index Count");

    JLabel maxIndexLabel = new JLabel("Elements");

    subFieldFirstIndexTF = new JTextField(fieldSelectionModel.getSubFieldRangeDocuments().getLowerIndexDocument(),null,6);

    subFieldIndexCountTF = new JTextField(fieldSelectionModel.getSubFieldRangeDocuments().getIndexCountDocument(),null,6);

    maxSubFieldIndexTF = new JTextField(fieldSelectionModel.getSubFieldRangeDocuments().getUpperBoundDocument(),null,6);
    maxSubFieldIndexTF.setEditable(false);

    JLabel selectAllLabel = new JLabel("Select all elements");

    selectAllSubFieldIndices = new JCheckBox("",false);
    selectAllSubFieldIndices.addItemListener(new SelectAllSubFieldElementsItemListener());
    // Already unchecked, so no ItemEvent fires and the sub field index fields start out editable.
    selectAllSubFieldIndices.setSelected(false);

    // first row
    topPanel.add(fieldLabel);
    topPanel.add(firstIndexLabel);
    topPanel.add(indexCountLabel);
    topPanel.add(maxIndexLabel);
    topPanel.add(selectAllLabel);

    // second row
    topPanel.add(subFieldCB);
    topPanel.add(subFieldFirstIndexTF);
    topPanel.add(subFieldIndexCountTF);
    topPanel.add(maxSubFieldIndexTF);
    topPanel.add(selectAllSubFieldIndices);

    fieldSelectionModel.getSubFieldRangeDocuments().getIndexCountDocument().addDocumentListener(
             new DocumentListener(){
               // Checks the sub field box only when the sub field count equals its upper bound,
               // for example 4 of 4.
               public void changedUpdate(DocumentEvent d) { 
                 setSelectAllSubFieldIndices(fieldSelectionModel.getSubFieldRangeDocuments().getIndexCount() == 
                                              fieldSelectionModel.getSubFieldRangeDocuments().getUpperBound());
               }
               public void insertUpdate(DocumentEvent d) { }
               public void removeUpdate(DocumentEvent d) { }
            });

    return topPanel;
  }

  private void setSelectAllSubFieldIndices(boolean b)
  {
    selectLater(selectAllSubFieldIndices, b);
  }

  /**
   * When GridLayout has a non-zero row count it ignores the column argument, so the three buttons
   * share three equal cells. They appear in the order they are added: Load Data, Reset, Update.
   */
  private JComponent addSelectDataComponent() 
  {
    JPanel topPanel = new JPanel(new GridLayout(1,5,5,1));

    JButton selectButton = new JButton("Load Data");
    selectButton.addActionListener(new LoadDataActionListener());
    selectButton.setToolTipText("Load the data for the selected fields"); 


    JButton updateButton = new JButton("Update");
    updateButton.addActionListener(new UpdateDataActionListener());
    updateButton.setToolTipText("Update the field selection"); 

    JButton resetButton = new JButton("Reset");
    resetButton.addActionListener(new ResetDataActionListener());
    resetButton.setToolTipText("Reset the field selection"); 

    topPanel.add(selectButton);
    topPanel.add(resetButton);
    topPanel.add(updateButton);

    return topPanel;
  }

  /**
   * When checked, widens the record range to the full span and locks the two range fields. When
   * unchecked, unlocks them and keeps whatever values they hold.
   */
  private class SelectAllItemListener implements ItemListener
  {
    public void itemStateChanged(ItemEvent e)
    {
      if (e.getStateChange() == ItemEvent.SELECTED) {
        // Each value is set twice: once on the range and once on the document the text field
        // shows, so the two agree. With bounds 1 and 200, first record becomes 1 and count becomes
        // 200.
        fieldSelectionModel.recordRangeDocument.setLowerIndex(fieldSelectionModel.recordRangeDocument.getLowerBound());
        fieldSelectionModel.recordRangeDocument.getLowerIndexDocument().setValue(fieldSelectionModel.recordRangeDocument.getLowerBound());
        fieldSelectionModel.recordRangeDocument.setIndexCount(fieldSelectionModel.recordRangeDocument.getUpperBound());
        fieldSelectionModel.recordRangeDocument.getIndexCountDocument().setValue(fieldSelectionModel.recordRangeDocument.getUpperBound());
        // Fields are both non-editable and disabled, so the full range cannot be edited while the
        // box is checked.
        recordCountTF.setEditable(false);
        firstRecordTF.setEditable(false);
        recordCountTF.setEnabled(false);
        firstRecordTF.setEnabled(false);

      }
      else if (e.getStateChange() == ItemEvent.DESELECTED) {
        // The values stay at the full range until the user edits them.
        recordCountTF.setEditable(true);
        firstRecordTF.setEditable(true);
        recordCountTF.setEnabled(true);
        firstRecordTF.setEnabled(true);
      }

    }
  }

  /**
   * Same behaviour as the record box, applied to the field range and its two text fields.
   */
  private class SelectAllFieldElementsItemListener implements ItemListener
  {
    public void itemStateChanged(ItemEvent e)
    {
      if (e.getStateChange() == ItemEvent.SELECTED) {
        fieldSelectionModel.getFieldRangeDocuments().setLowerIndex(fieldSelectionModel.getFieldRangeDocuments().getLowerBound());
        fieldSelectionModel.getFieldRangeDocuments().setIndexCount(fieldSelectionModel.getFieldRangeDocuments().getUpperBound());
        fieldSelectionModel.getFieldRangeDocuments().getLowerIndexDocument().setValue(fieldSelectionModel.getFieldRangeDocuments().getLowerBound());
        fieldSelectionModel.getFieldRangeDocuments().getIndexCountDocument().setValue(fieldSelectionModel.getFieldRangeDocuments().getUpperBound());
        fieldFirstIndexTF.setEditable(false);
        fieldIndexCountTF.setEditable(false);
        fieldFirstIndexTF.setEnabled(false);
        fieldIndexCountTF.setEnabled(false);

      }
      else if (e.getStateChange() == ItemEvent.DESELECTED) {
        fieldIndexCountTF.setEditable(true);
        fieldFirstIndexTF.setEditable(true);
        fieldFirstIndexTF.setEnabled(true);
        fieldIndexCountTF.setEnabled(true);
      }

    }
  }
  /**
   * Same behaviour as the record box, applied to the sub field range and its two text fields.
   */
  private class SelectAllSubFieldElementsItemListener implements ItemListener
  {
    public void itemStateChanged(ItemEvent e)
    {
      if (e.getStateChange() == ItemEvent.SELECTED) {
        fieldSelectionModel.getSubFieldRangeDocuments().setLowerIndex(fieldSelectionModel.getSubFieldRangeDocuments().getLowerBound());
        fieldSelectionModel.getSubFieldRangeDocuments().setIndexCount(fieldSelectionModel.getSubFieldRangeDocuments().getUpperBound());
        fieldSelectionModel.getSubFieldRangeDocuments().getLowerIndexDocument().setValue(fieldSelectionModel.getSubFieldRangeDocuments().getLowerBound());
        fieldSelectionModel.getSubFieldRangeDocuments().getIndexCountDocument().setValue(fieldSelectionModel.getSubFieldRangeDocuments().getUpperBound());
        subFieldFirstIndexTF.setEditable(false);
        subFieldIndexCountTF.setEditable(false);
        subFieldFirstIndexTF.setEnabled(false);
        subFieldIndexCountTF.setEnabled(false);

      }
      else if (e.getStateChange() == ItemEvent.DESELECTED) {
        subFieldIndexCountTF.setEditable(true);
        subFieldFirstIndexTF.setEditable(true);
        subFieldFirstIndexTF.setEnabled(true);
        subFieldIndexCountTF.setEnabled(true);
      }

    }
  }

  /**
   * Routes the Load Data button to loadData, which does all of the work.
   */
  public class LoadDataActionListener implements ActionListener
  {
    public void actionPerformed(ActionEvent e) {loadData();}
  }

    /**
     * Reads the selected data set using the current record range and element range, then stores
     * the result as a new block named from the block-name field. It ends by selecting the last
     * block entry, which refills the controls from the block stored under that entry's name.
     */
    public void loadData()
    {
      // Logs every selection value before reading. These calls run outside the try, so a missing
      // selection throws here, before any data is read.
      Debug.println("***PdsProductFile : "   + fieldSelectionModel.getSelectedPdsDocument().getPdsProductFile().getFileTitle());
      Debug.println("***Dsd : "              + fieldSelectionModel.getDsdComboModel().getSelectedDsd().name);
      Debug.println("***First Record : "     + fieldSelectionModel.getRecordRangeDocuments().getLowerIndex());
      Debug.println("***Record count : "     + fieldSelectionModel.getRecordRangeDocuments().getIndexCount());
      Debug.println("***Field : "            + fieldSelectionModel.getFieldListModel().getSelectedFieldFormat().getFullIndexString());
      Debug.println("***First Index : "      + fieldSelectionModel.getFieldRangeDocuments().getLowerIndex());
      Debug.println("***Index count : "      + fieldSelectionModel.getFieldRangeDocuments().getIndexCount());
      if (fieldSelectionModel.getFieldListModel().getSelectedFieldFormat().isComplexField()) {
        Debug.println("***sub Field : "        + fieldSelectionModel.getSubFieldListModel().getSelectedFieldFormat().getFieldName());
        Debug.println("***First Index : "      + fieldSelectionModel.getSubFieldRangeDocuments().getLowerIndex());
        Debug.println("***Index count : "      + fieldSelectionModel.getSubFieldRangeDocuments().getIndexCount());
      }
      DataSetRecordFormatEntry ff = fieldSelectionModel.getFieldListModel().getSelectedFieldFormat();

      int numElements = fieldSelectionModel.getFieldRangeDocuments().getIndexCount();

      if (ff.isComplexField()) {
        ff = fieldSelectionModel.getSubFieldListModel().getSelectedFieldFormat();
        numElements = fieldSelectionModel.getSubFieldRangeDocuments().getIndexCount();
      }
      Debug.println("numElements= " + numElements);
      // The array is one row per record and one column per element, for example 10 records by 3
      // elements. It is allocated outside the try, so a negative count throws
      // NegativeArraySizeException out of the method.
      Object data[][] = new Object[fieldSelectionModel.getRecordRangeDocuments().getIndexCount()][numElements];
      try {
        // Binds the selected data set to the chosen format. Every value below is read through this
        // one object.
        ExtractedField ef = new ExtractedField(fieldSelectionModel.getDsdComboModel().getSelectedDsd().getDataSet(),ff);
        // Records are read 1-based and elements 0-based (as ExtractedField numbers them), from the
        // First Record and First Index asked for, and both are stored 0-based, so with first
        // record 3 and first index 5, record 3 element 5 lands in data[0][0].
        int firstRecord = fieldSelectionModel.getRecordRangeDocuments().getLowerIndex();
        int firstIndex = fieldSelectionModel.getFieldRangeDocuments().getLowerIndex();
        if (fieldSelectionModel.getFieldListModel().getSelectedFieldFormat().isComplexField())
          firstIndex = fieldSelectionModel.getSubFieldRangeDocuments().getLowerIndex();
        // Both loops run from 1, and every array index subtracts one. A count of 2 records and 3
        // elements fills data[0][0] through data[1][2].
        for (int rec=1; rec<=fieldSelectionModel.getRecordRangeDocuments().getIndexCount(); rec++) {
          for (int i=1; i<=numElements; i++) {
            if (ff.isComplexField()) {
              // This branch passes the format's own field index and the 1-based i, without
              // applying firstIndex.
              data[rec-1][i-1] = ef.getNumberValue(firstRecord+rec-1,ff.getFieldIndex(),i);
            }
            else {
              // Because i starts at 1, the element index passed is firstIndex+i-2, which begins at
              // firstIndex-1.
              data[rec-1][i-1] = ef.getNumberValue(firstRecord+rec-1,firstIndex+i-2);
            }
          }
        }
      }
      catch(IOException ee) {Debug.println("IO error : " + ee.getMessage()); Debug.printStackTrace(ee); return;}
      catch(Throwable t) {Debug.println("Throwable error ; " + t.getMessage()); Debug.printStackTrace(t); return;}

      // an ExtractedPdsDataBlock captures the essential information which records the creation of the data
      // but the real data is in the data object
      String blockName = dataBlockNameTextField.getText();
      // Reached only after every read succeeded, since both catches log the error and return
      // first. Sub field values are recorded even when the field is simple.
      ExtractedPdsDataBlock newBlock = new ExtractedPdsDataBlock(
            fieldSelectionModel.getSelectedPdsDocument().getPdsProductFile(),
            fieldSelectionModel.getDsdComboModel().getSelectedDsd(),
            fieldSelectionModel.getRecordRangeDocuments().getLowerIndex(),
            fieldSelectionModel.getRecordRangeDocuments().getIndexCount(),
            fieldSelectionModel.getFieldListModel().getSelectedFieldFormat(),
            fieldSelectionModel.getFieldRangeDocuments().getLowerIndex(),
            fieldSelectionModel.getFieldRangeDocuments().getIndexCount(),
            fieldSelectionModel.getSubFieldListModel().getSelectedFieldFormat(),
            fieldSelectionModel.getSubFieldRangeDocuments().getLowerIndex(),
            fieldSelectionModel.getSubFieldRangeDocuments().getIndexCount(),
            data,
            blockName
            );
      // The new name appears in dataBlockCB because the combo box uses the model's name list.
      extractedPdsDataModel.addBlock(newBlock);
      Debug.println("LoadDataActionListener: block added");
      // Writes the same name back into the shared block-name document that the text field already
      // displays.
      fieldSelectionModel.getBlockNameDocument().setText(blockName);
      // Selecting an entry fires DataBlockSelectionItemListener, which reloads the controls from
      // the block stored under that entry's name.
      dataBlockCB.setSelectedIndex(dataBlockCB.getItemCount()-1);
    }

  /**
   * Removes the block whose name is selected in dataBlockCB. An IllegalArgumentException from the
   * lookup or the removal is only logged, and no block is removed.
   */
  public class RemoveDataActionListener implements ActionListener
  {
    public void actionPerformed(ActionEvent e)
    {
      Debug.println("Remove data requested");
      String blockName = (String)dataBlockCB.getSelectedItem();
      try {
        extractedPdsDataModel.removeBlock(extractedPdsDataModel.getBlock(blockName));
      }
      catch(IllegalArgumentException illArg) { Debug.println(illArg.getMessage()); }
    }

  }

  /**
   * The copy takes its record, field and sub field details from the stored block's source, not
   * from the current controls, so unsaved edits are not included.
   */
  public class CopyDataActionListener implements ActionListener
  {
    public void actionPerformed(ActionEvent e)
    {
      Debug.println("Copy data requested");
      // Adds a new block with the selected block's source and data, named with ":2" appended, so
      // a copy of "run" is named "run:2".
      ExtractedPdsDataBlock block = extractedPdsDataModel.getBlock((String)dataBlockCB.getSelectedItem());
      ExtractedPdsDataSource source = block.getSourceDetails();
      extractedPdsDataModel.addBlock(source.getProduct(), source.getDsd(), source.getFirstRecord(), source.getRecordCount(),
                                     source.getField(), source.getFieldFirstIndex(), source.getFieldIndexCount(),
                                     source.getSubField(), source.getSubFieldFirstIndex(), source.getSubFieldIndexCount(),
                                     block.getData(), block.getBlockName()+":2");
    }
  }

  public class ResetDataActionListener implements ActionListener
  {
    public void actionPerformed(ActionEvent e)
    {
      Debug.println("Reset data requested");
    }

  }

  public class UpdateDataActionListener implements ActionListener
  {
    public void actionPerformed(ActionEvent e)
    {
      Debug.println("Update data requested");
    }

  }

  /**
   * The listener does not check getStateChange. JComboBox fires a DESELECTED event for the old
   * item and a SELECTED event for the new one, so this body runs twice per change, and each run
   * reads the current selection.
   */
  public class DataBlockSelectionItemListener implements ItemListener
  {
    public void itemStateChanged(ItemEvent e)
    {
      Debug.println("DataBlockCB selection changed");
      Debug.println("DataBlockCB selection. extractedPdsDataModel size = " + extractedPdsDataModel.getBlockCount());
      String item = (String)dataBlockCB.getSelectedItem();
      // An entry named "new", compared ignoring case, and an empty model both skip the reload. In
      // both cases the name is still written at the end.
      if  ( !(item.equalsIgnoreCase("new")) && (extractedPdsDataModel.getBlockCount() > 0)) {
        ExtractedPdsDataBlock block = extractedPdsDataModel.getBlock((String)dataBlockCB.getSelectedItem());
        ExtractedPdsDataSource source = block.getSourceDetails();
        Debug.println("selected block record count=" + source.getRecordCount());
        // now set combo boxes etc to current values
        fileCB.setSelectedItem(source.getProduct().getFileTitle());
        // Controls are selected by display strings: the file title, the data set name and, below,
        // the field's full index string.
        dataSetCB.setSelectedItem(source.getDsd().name);
        firstRecordTF.setText(Integer.toString(source.getFirstRecord()));
        recordCountTF.setText(Integer.toString(source.getRecordCount()));
        // The record maximum comes from the data set's dsrCount, not from the record range bounds.
        maxRecordCountTF.setText(Integer.toString(source.getDsd().dsrCount));

        Debug.println("data sets info done");
        Debug.println("source.getField().getFieldName() = " + source.getField().getFieldName());

        fieldCB.setSelectedItem(source.getField().getFullIndexString());
        fieldFirstIndexTF.setText(Integer.toString(source.getFieldFirstIndex()));
        fieldIndexCountTF.setText(Integer.toString(source.getFieldIndexCount()));
        // The element maximum shows the field's minimum element count.
        maxFieldIndexTF.setText(Integer.toString(source.getField().getMinimumElementCount()));

        Debug.println("field info done");
        if (source.getSubField() != null)
          subFieldCB.setSelectedItem(source.getSubField().getFullIndexString());
        // The sub field first index and count are written whether or not the block has a sub
        // field.
        subFieldFirstIndexTF.setText(Integer.toString(source.getSubFieldFirstIndex()));
        subFieldIndexCountTF.setText(Integer.toString(source.getSubFieldIndexCount()));
        // A block of a simple field has no sub field (only complex fields list sub fields).
        if (source.getSubField() != null)
          maxSubFieldIndexTF.setText(Integer.toString(source.getSubField().getMinimumElementCount()));
        Debug.println("sub field info done");
      }

      // Copies the chosen entry's name into the shared block-name document, so the next Load Data
      // reuses that name unless the user edits it. This includes "new".
      dataBlockNameTextField.setText(item);

    }
  }

}
