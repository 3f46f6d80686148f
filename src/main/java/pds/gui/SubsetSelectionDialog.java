/*
 * Shows one product's header and data sets as a tree in a top-level window, lets the user tick
 * sets for export and narrow each to a range of records, and writes the chosen subset to an HDF
 * file. The constructor builds the controls with newPanelComponents, then addProduct fills the
 * list with rows that each carry a SubsetWrapper. From then on itemStateChanged and
 * actionPerformed route list selections, checkbox changes, Enter presses and button presses to the
 * handlers. A wrapper's non-null dd marks its set as exported and is the entry held in
 * productSubset. exportedDataSetCount and totalExportSize are adjusted by matching increments and
 * decrements whenever dd is set, cleared or re-ranged. The export button runs writeDataSets on a
 * background thread, and a static lock lets only one write run at a time across all dialogs.
 */
package pds.gui;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.NoSuchElementException;

import pds.io.Dsd;
import pds.io.PdsProductFile;

import sama.dataset.DataSet;
import sama.dataset.DataSetLocation;
import sama.dataset.ProductSubset;
import sama.gui.BoxBorderPanel;
import sama.gui.CloseWindowHandler;
import sama.gui.ErrorDialog;
import sama.gui.GridBagger;
import sama.gui.LightweightLabel;
import sama.gui.LightweightPanel;
import sama.gui.ListComponent;
import sama.gui.ListItem;
import sama.gui.MessageDialog;
import sama.gui.ProgressDialog;
import sama.gui.ProgressPanel;
import sama.gui.ShadedFrame;
import sama.gui.ShadedListComponent;
import sama.hdf.HdfFile;
import sama.image.ImageResourceLoader;
import sama.util.Debug;
import sama.util.DebugTimer;
import sama.util.ProgressWatcher;
import sama.util.ThreadRunner;

/**
 * The panel below the list always describes selectedWrapper, or a group summary when that is null,
 * and every handler reads and updates these shared fields on the AWT event thread.
 */
public class SubsetSelectionDialog extends ShadedFrame
   implements ActionListener, ItemListener
{

   private ProductSubset productSubset;
   /**
    * Null while the product row, a group row or nothing is selected; the record fields and
    * all-records checkbox then stay disabled.
    */
   private SubsetWrapper selectedWrapper = null;
   /**
    * Number of wrappers whose dd is set; the export button is enabled exactly when this is above
    * zero.
    */
   private int exportedDataSetCount = 0;
   /**
    * Cleared by resetInfo and at the start of every item event, then re-derived in setInfo from
    * whether the selected details have all records chosen.
    */
   private boolean editRecords = false; // when true the first record and record count fields are editable
   /**
    * Sum in bytes of getSize over the exported sets, maintained only by the signed deltas passed
    * to updateRunningTotal.
    */
   private long totalExportSize = 0;

   /** keep information */
   private String firstRecordBackup;
   /**
    * Text each record field held when it gained focus, written back when new text is not an
    * integer or, for the first record, is out of range.
    */
   private String recordCountBackup;

   /** list of datasets to chose from */

   private ShadedListComponent selectionListComponent;
   /** main component to select data sets and control export  */
   private Checkbox exportCheckbox;
   private Checkbox allRecordsCheckbox;
   private TextField firstRecordField;
   private TextField recordCountField;
   private LightweightLabel firstRecordLabel;
   private LightweightLabel recordCountLabel;
   private LightweightLabel numRecordsValue;
   private LightweightLabel totalSizeValue;
   private LightweightLabel totalExportValue;
   private Button exportButton;
   /**
    * Static so every dialog instance shares it; writeDataSets holds it for the whole file write.
    */
   private static final Object exportLock = new Object();

   /**
    * Shared by all instances and set to at most two fraction digits by each constructor; used only
    * for the kB/MB estimate.
    */
   private static NumberFormat fmt = NumberFormat.getInstance();

   /**
    * Constructor
    */
   public SubsetSelectionDialog(Frame parent, PdsProductFile prod)
   {
      super("Subset Selection");
      setLayout(new BorderLayout());
      // Builds the controls first, because addProduct and every listener use the fields that
      // newPanelComponents assigns.
      add(newPanelComponents(), BorderLayout.CENTER);
      addWindowListener(CloseWindowHandler.handler);
      pack();
      setSize(500, 500);
      productSubset = new ProductSubset(prod);
      fmt.setMaximumFractionDigits(2);

      ListItem fileItem;
      try
      {
         fileItem = new ListItem(prod.getMph().getProductName());
         fileItem.setRelatedObject(prod);
         Debug.println("Product Name " + prod.getMph().getProductName());

      } catch (Throwable e)
      {
         Debug.println(" Failed to get FileItem");
         Debug.printStackTrace(e);
      }
      // Fills the list with the product row and its data set rows; on failure it shows a message
      // and the list stays empty.
      addProduct(prod);

   }

   /**
    * adds a product and its data sets to the product list.
    */
   private void addProduct(PdsProductFile prod)
   {
      // Must run before any setIcons call, since noTickIcon and tickIcon are static fields filled
      // only there.
      loadIcons();
      ListItem fileItem;
      ListItem dataSetItem;
      ListItem dataSetTypeItem;

      try
      {
         fileItem = new ListItem(prod.getMph().getProductName());
         // The product row keeps the PdsProductFile itself, which listItemSelected reads back
         // through getBaseItem and casts.
         fileItem.setRelatedObject(prod);

         dataSetItem = new ListItem("MPH - Main Product Header");
         // MPH and SPH wrappers are built from a DataSet, so their dsd stays null and their name
         // comes from the file offset in getDataSetName.
         dataSetItem.setRelatedObject(new SubsetWrapper(prod.getMphDataSet()));
         dataSetItem.setIcons(noTickIcon, noTickIcon);

         fileItem.addItem(dataSetItem);
         DebugTimer.tPrintln("added MPH");

         try
         {
            // A product without an SPH description throws NoSuchElementException here, and the SPH
            // row is just left out.
            String sphDescription = prod.getDataSetDescription("SPH");
            dataSetItem = new ListItem("SPH - " + sphDescription);
            dataSetItem.setRelatedObject(new SubsetWrapper(prod.getSphDataSet()));
            dataSetItem.setIcons(noTickIcon, noTickIcon);

            fileItem.addItem(dataSetItem);
            DebugTimer.tPrintln("added SPH");
         } catch (NoSuchElementException e)
         {
            Debug.println("Could not set related object to SPH");
         }
         DebugTimer.tPrintln("added SPH");

         // Counts the MDS rows that were added, so an empty "Measurement Data Sets" group is never
         // attached to the product row.
         int count = 0;

         dataSetTypeItem = new ListItem("Measurement Data Sets");
         dataSetTypeItem.setExpanded(true);
         dataSetTypeItem.setIcons(noTickIcon, noTickIcon);

         for (int i = 0; i < prod.mdsDsd.length; i++)
         {
            try
            {
               // A Dsd whose description cannot be found is logged and skipped, leaving the other
               // sets in place.
               dataSetItem = new ListItem(prod.getDataSetDescription(prod.mdsDsd[i].name));
               dataSetItem.setRelatedObject(new SubsetWrapper(prod.mdsDsd[i]));
               dataSetItem.setIcons(noTickIcon, noTickIcon);

               dataSetTypeItem.addItem(dataSetItem);
               count++;
            } catch (NoSuchElementException e)
            {
               Debug.printStackTrace(e);
            }
         }

         if (count > 0)
         {
            fileItem.addItem(dataSetTypeItem);
         }

         DebugTimer.tPrintln("added " + count + " MDS");

         // Reset so the ADS group is judged only by its own rows.
         count = 0;

         dataSetTypeItem = new ListItem("Annotated Data Sets");
         dataSetTypeItem.setExpanded(true);
         dataSetTypeItem.setIcons(noTickIcon, noTickIcon);

         for (int i = 0; i < prod.adsDsd.length; i++)
         {
            try
            {
               dataSetItem = new ListItem(prod.getDataSetDescription(prod.adsDsd[i].name));
               dataSetItem.setRelatedObject(new SubsetWrapper(prod.adsDsd[i]));
               dataSetItem.setIcons(noTickIcon, noTickIcon);

               dataSetTypeItem.addItem(dataSetItem);
               count++;
            } catch (NoSuchElementException e)
            {
               Debug.printStackTrace(e);
            }
         }

         if (count > 0)
         {
            fileItem.addItem(dataSetTypeItem);
         }

         DebugTimer.tPrintln("added " + count + " ADS");
         dataSetTypeItem = null;
      } catch (Throwable e)
      {
         // Any other failure shows its message and returns before the list is touched, so no part
         // of this product is added.
         new MessageDialog(this, e.getMessage()).show();
         Debug.printStackTrace(e);
         return;
      }

      /** 
       * add to the list + initialise dataSet selection      
       */
      selectionListComponent.addItem(fileItem);
      // Expanded and selected so its sets are visible at once.
      fileItem.setExpanded(true);
      fileItem.setSelected(true);
      fileItem.setVisible();
   }

   /**
    * Reset the information shown for the current selection
    */
   public void resetInfo()
   {
      Debug.println("PdsProductBrowser : resetInfo called");

      // Clears the current set and leaves the panel with nothing editable; the export button still
      // follows the exported count, which this does not change.
      selectedWrapper = null;
      editRecords = false;
      exportButton.setEnabled(exportedDataSetCount > 0);
      exportCheckbox.setState(false);
      exportCheckbox.setEnabled(false);
      allRecordsCheckbox.setState(false);
      allRecordsCheckbox.setEnabled(false);
      firstRecordField.setText("");
      recordCountField.setText("");
      firstRecordField.setEnabled(false);
      recordCountField.setEnabled(false);
      firstRecordLabel.setEnabled(false);
      recordCountLabel.setEnabled(false);
      firstRecordLabel.repaint();
      recordCountLabel.repaint();
      numRecordsValue.setText("");
      resetSize();
   }

   /*
    * Resets the size information
    */
   private void resetSize()
   {
      // Blank when no set or group is described.
      totalSizeValue.setText("");
   }

   /** 
    * Reset the size information
    */
   private void resetSize(long size)
   {
      // Shown as a raw byte count, unlike the kB/MB running total.
      totalSizeValue.setText("" + size);
   }

   /**
    * update the estimated export size on list selection etc
    */
   private void updateRunningTotal(long addSize)
   {
      Debug.println("updateRunningTotal : " + addSize);
      // addSize is negative when a set is dropped or about to be re-ranged; callers subtract the
      // old getSize before changing dd and add the new one after.
      totalExportSize += addSize;
      // Picks a unit by magnitude: 512,000 bytes gives 500 kB, and 3,145,728 bytes gives 3072 kB,
      // which is at least 1024, so it shows 3 MB.
      float sizeKb = (float) totalExportSize / 1024;
      if (sizeKb < 1024)
      {
         totalExportValue.setText(fmt.format(sizeKb) + " kB");
      } else
      {
         totalExportValue.setText(fmt.format(sizeKb / 1024) + " MB");
      }
   }

   /**
    * Set the Info for this dataset selection : initialises  editRecords
    */
   private void setInfo(boolean exported, long size)
   {
      // Used for product and group rows: resetInfo disables the range controls, then only the
      // export checkbox is enabled, ticked when every set below is exported.
      resetInfo();
      exportCheckbox.setState(exported);
      exportCheckbox.setEnabled(true);
      resetSize(size);
   }

   /** 
    * set size and status for the list of datasets obtained from the file 
    * @param wrapper
    */
   private void setInfo(SubsetWrapper wrapper)
   {
      // Assigned before the null test, so a null wrapper also clears the selection.
      selectedWrapper = wrapper;
      if (wrapper == null)
      {
         resetInfo();
         return;
      }

      // Dsd-backed wrappers (MDS/ADS) go through the Dsd overload, whose size comes from the Dsd's
      // total size, not from record length.
      if (wrapper.dsd != null)
      {
         setInfo(wrapper.dsd, wrapper.dd);
      } else
      {
         setInfo(wrapper.location, wrapper.dd);
      }
   }

   /**
    * Set the Info for this dataset selection
    * Returns the Export row count, or the total record count if not selected for export
    */
   private int setInfo(DataSetLocation location, ProductSubset.DataSetDetails details)
   {
      Debug.println("SubsetSelectionPanel.setInfo editRecords " + editRecords);

      Debug.println(
         "SubsetSelectionPanel.setInfo called " + location);
      // A set counts as exported exactly when it has details; otherwise the fields show record 1
      // and the full count.
      boolean exported = details != null;
      int firstRecord = 1;
      int recordCount = location.getRecordCount();
      int totalRecordCount = recordCount;

      if (exported)
      {
         firstRecord = details.getFirstRecord();
         recordCount = details.getRecordCount();
         // Here editRecords is only ever raised for an exported set, so a true value set by
         // exportAllCheckboxStateChanged after unticking "all records" survives this call.
         if (!editRecords)
         {
            editRecords = !details.getAllRecordsChosen();
         }
      } else
      {
         // Sets not marked for export are never editable.
         editRecords = false;
      }

      Debug.println("SubsetSelectionPanel.setInfo editRecords " + editRecords);

      exportCheckbox.setState(exported);
      exportCheckbox.setEnabled(true);
      exportButton.setEnabled(exportedDataSetCount > 0);

      // Ticked when exported and the user is not editing a range.
      allRecordsCheckbox.setState(exported && !editRecords);
      // Enabled only for an exported set with more than one record, since a single record leaves
      // no range to pick.
      allRecordsCheckbox.setEnabled(exported && (totalRecordCount > 1));

      firstRecordField.setText(Integer.toString(firstRecord));
      recordCountField.setText(Integer.toString(recordCount));

      firstRecordField.setEnabled(editRecords);
      recordCountField.setEnabled(editRecords);
      firstRecordLabel.setEnabled(editRecords);
      recordCountLabel.setEnabled(editRecords);

      firstRecordLabel.repaint();
      recordCountLabel.repaint();

      numRecordsValue.setText(Integer.toString(totalRecordCount));
      // Size of the chosen range for exported sets, or of the whole set when not exported.
      resetSize(getSubsetSize(location, details));

      return recordCount;
   }

   /**
    * setInfo from Dsd 
    */
   public void setInfo(Dsd dsd, ProductSubset.DataSetDetails details)
   {
      Debug.println(
         "SubsetSelectionPanel.setInfo called  + details : " + editRecords);
      setInfo(dsd.getLocation(), details);
      // Replaces the location-based size just shown with the Dsd-based figure.
      resetSize(getSubsetSize(dsd, details));
   }

   /**
   * Returns the size required of the selected records
   */
   private static long getSubsetSize(DataSetLocation location, ProductSubset.DataSetDetails details)
   {
      Debug.println("Size :" + location.getRecordLength() + " " + location.getRecordCount());

      int recordCount;
      // Uses the chosen export count when details exist, otherwise all records; for example 10
      // records of 200 bytes give 2000.
      if (details != null)
      {
         recordCount = details.getRecordCount();
      } else
      {
         recordCount = location.getRecordCount();
      }
      return recordCount * location.getRecordLength();
   }

   /*
    * returns the size required by the specified dsd/details 
    */
   private static long getSubsetSize(Dsd dsd, ProductSubset.DataSetDetails details)
   {
      int recordCount;
      if (details != null)
      {
         recordCount = details.getRecordCount();
      } else
      {
         recordCount = dsd.dsrCount;
      }
      // A Dsd reporting zero records is sized by its whole total, which also avoids dividing by
      // zero below.
      if (dsd.dsrCount == 0)
      {
         return dsd.totalSize;
      }
      // Scales the total size by the chosen share, multiplying first to keep precision: totalSize
      // 1,000,000, dsrCount 400 and 100 chosen records give 100,000,000 / 400 = 250,000.
      return dsd.totalSize * recordCount / dsd.dsrCount;
   }

   /**
    * Validate he Start and Stop Boxes if selection has changed
    */
   public boolean validateRecordField(TextField tf, SubsetWrapper wrapper)
   {
      Debug.println("validateRecordField called max records :");

      // Only an exported set has a range to check; for anything else it returns false without
      // touching the running total.
      if (wrapper == null)
      {
         return false;
      }

      if (wrapper.dd == null)
      {
         return false;
      }
      // Takes this set out of the running total; every path below reaches the matching re-add
      // after dd may have changed.
      updateRunningTotal(-wrapper.getSize());

      // Check Against maximum allowable combined end  
      boolean valid = true;
      int recordValue = 0;
      int maxRecords = wrapper.location.getRecordCount();

      try
      {
         // Whitespace is trimmed; non-numeric text beeps and restores the text saved on focus
         // gain.
         recordValue = Integer.parseInt(tf.getText().trim());
         Debug.println("recordValue : " + recordValue);
      } catch (Throwable ex)
      {
         Toolkit.getDefaultToolkit().beep();
         if (tf == firstRecordField)
         {
            tf.setText(firstRecordBackup);
         } else if (tf == recordCountField)
         {
            tf.setText(recordCountBackup);
         }
         valid = false;
      }

      if (valid && (tf == firstRecordField))
      {
         // The first record must lie in 1..maxRecords, counting from one.
         if (recordValue > 0 && recordValue <= maxRecords)
         {
            // Records left from recordValue to the end, inclusive: with 100 records and first
            // record 91 this is 10; a stored count of 20 is then clipped to 10 and the result is
            // false, but the first record is still stored.
            int difference = 1 + maxRecords - recordValue;

            //  Modify  record count as necessary
            if (wrapper.dd.getRecordCount() > difference)
            {
               valid = false;
               Toolkit.getDefaultToolkit().beep();
               recordCountField.setText(Integer.toString(difference));
               wrapper.dd.setRecordCount(difference);
            }
            wrapper.dd.setFirstRecord(recordValue);
         } else
         { // failed = record value > total available 
            // Out of range: the field goes back to its saved text and dd is left unchanged.
            valid = false;
            Toolkit.getDefaultToolkit().beep();
            tf.setText(firstRecordBackup);
         }
      } else if (valid && (tf == recordCountField))
      {
         // A count may run only to the last record from the stored first record: with 100 records
         // and first 91 up to 10 are allowed, and entering 15 beeps and puts 10 in the field while
         // dd keeps its previous count.
         int difference = 1 + maxRecords - wrapper.dd.getFirstRecord();
         if (recordValue > 0 && recordValue <= difference)
         {
            wrapper.dd.setRecordCount(recordValue);
         } else
         { // failed = record value > total available 
            valid = false;
            Toolkit.getDefaultToolkit().beep();
            tf.setText(Integer.toString(difference));
         }
      }
      // The panel and the running total both use the size after any change to dd.
      resetSize(wrapper.getSize());
      updateRunningTotal(wrapper.getSize());
      return valid;
   }

   /** 
    * form Action Listener Interface Implementation
    */
   public void actionPerformed(ActionEvent evt)
   {
      String cmd = evt.getActionCommand();
      Object src = evt.getSource();
      Debug.println(evt);

      // An event with no command does nothing.
      if (cmd == null)
      {
         return;
      }
      if (cmd.equals("CLOSE"))
      {
         // Only hides the window; it is not disposed.
         setVisible(false);
      } else if (cmd.equals("EXPORT"))
      { // validate a focused record field before exporting
         Debug.println("export data set requested ");
         // A record field with focus may hold unchecked text, so it is validated first and a
         // rejected value cancels the export.
         Component focus = getFocusOwner();
         if (focus != null
            && focus instanceof TextField
            && !validateRecordField((TextField) focus, selectedWrapper))
         {
            return;
         }
         // Writing runs on a low-priority thread so the file dialog and the write do not block the
         // event thread; it gets a new ProductSubset built from the current one.
         ThreadRunner.startLowPriority(
            new Runnable()
            {
               public void run()
               {
                  writeDataSets(new ProductSubset(productSubset), SubsetSelectionDialog.this);
               }
            },
            "ExportProductThread");
      } else if (src == firstRecordField)
      {
         // Enter in a record field applies its value at once.
         validateRecordField(firstRecordField, selectedWrapper);
         Debug.println("FirstRecordRequested");

      } else if (src == recordCountField)
      {
         validateRecordField(recordCountField, selectedWrapper);
      }
   }

   /**
     * Get the subset wrapper related to the list item
     */
   private SubsetWrapper getWrapper(ListItem item)
   {
      // Product and group rows carry no wrapper, so null here means a summary row to every caller.
      if (item == null)
      {
         return null;
      }
      Object obj = item.getRelatedObject();
      if (obj != null && obj instanceof SubsetWrapper)
      {
         return (SubsetWrapper) obj;
      }
      return null;
   }

   /** 
    * form ItemListener interface 
    */
   public void itemStateChanged(ItemEvent evt)
   {

      Object src = evt.getSource();
      Object obj = evt.getItem();
      PdsProductFile prod = null;

      //  Decide if editRecordsd field should be checked before activating any other selection 
      if (exportCheckbox.getState() && !allRecordsCheckbox.getState())
      {
         // Applies pending range edits to the old selection before listItemSelected replaces
         // selectedWrapper.
         validateRecordField(firstRecordField, selectedWrapper);
         validateRecordField(recordCountField, selectedWrapper);
      }
      // Cleared so the next setInfo derives it from the details again; the all-records handler
      // sets it once more after this.
      editRecords = false;

      // Only ListItem selections open a selection. Other ListItem events also fail the checkbox
      // tests below and are ignored.
      if (obj instanceof ListItem && evt.getStateChange() == ListComponent.ITEM_SELECTED)
      {
         listItemSelected((ListItem) obj);

      } else if (src == exportCheckbox)
      {
         if (evt.getID() == ItemEvent.ITEM_STATE_CHANGED)
         {
            // Works on the set selected before this event.
            exportCheckboxStateChanged(selectedWrapper);
         }
      } else if (src == allRecordsCheckbox)
      {
         if (evt.getID() == ItemEvent.ITEM_STATE_CHANGED)
         {
            exportAllCheckboxStateChanged(selectedWrapper);
         }
      }
   }

   /**
    * ListItem chosen record details or whatever
    * for summary sets description
    */
   private void listItemSelected(ListItem selectedItem)
   {

      String listEntryName;
      ListItem baseItem;
      PdsProductFile prod;
      SubsetWrapper wrapper;

      listEntryName = selectedItem.getName();
      baseItem = selectedItem.getBaseItem();
      // The base item is always the product row, whose related object was set to the
      // PdsProductFile in addProduct.
      prod = (PdsProductFile) baseItem.getRelatedObject();
      wrapper = getWrapper(selectedItem);
      Debug.println("ListItem chosen :  is :" + listEntryName);
      Debug.println("prod.getFileTitle() : " + prod.getFileTitle());

      // is this Summary information 
      if (selectedItem == baseItem || wrapper == null)
      {

         Debug.println("All Data Sets chosen (ads or mds)");
         // For a summary row, the rows that follow in list order and sit deeper than it form its
         // subtree; their sizes are summed, and allExported stays true only if each wrapper there
         // has dd, so an empty subtree gives true and size 0.
         long totalSize = 0;
         SubsetWrapper currentWrapper = null;
         boolean allExported = true;

         Debug.println("selectedItem :" + selectedItem.getName() + " " + selectedItem.getLevel());

         int topLevel = selectedItem.getLevel();
         for (ListItem nextItem = selectedItem.next();
            nextItem != null && nextItem.getLevel() > topLevel;
            nextItem = nextItem.next())
         {

            Debug.println("nextItem :" + nextItem.getName() + " " + nextItem.getLevel());

            // Group rows below a product row have no related object and are skipped.
            currentWrapper = (SubsetWrapper) nextItem.getRelatedObject();
            if (currentWrapper != null)
            {
               totalSize += currentWrapper.getSize();
               allExported &= (currentWrapper.dd != null);
            }
         }
         setInfo(allExported, totalSize); // note that editRecords is reset to false
      } else
      {
         // A single set shows its own record count, range and size.
         setInfo(wrapper);
      }
   }

   /** 
    * Selecting or deselecting a dataset, or a group of datasets, for export
    */
   private void exportCheckboxStateChanged(SubsetWrapper subsetWrapper)
   {
      Debug.println("exportCheckbox called");

      boolean exportCheckboxState = exportCheckbox.getState();
      ListItem selectedItem = selectionListComponent.getSelectedItem();
      // Reads the row that is selected now; the code assumes one is, since it calls methods on it
      // straight away.
      ListItem baseItem = selectedItem.getBaseItem();

      //   Is all data sets chosen ? 
      if (subsetWrapper == null)
      {
         // A null wrapper means a product or group row, so the checkbox applies to every set in
         // its subtree.
         Debug.println("All mds or ads...... chosen");
         if (exportCheckboxState)
         { // export the lot
            SubsetWrapper w;
            long totalSize = 0;
            int topLevel = selectedItem.getLevel();
            // Sets already exported are left alone but still counted in totalSize; only newly
            // ticked ones raise the count and the running total.
            for (ListItem nextItem = selectedItem.next();
               nextItem != null && nextItem.getLevel() > topLevel;
               nextItem = nextItem.next())
            {
               Debug.println("item here: " + nextItem.getName());
               w = (SubsetWrapper) nextItem.getRelatedObject();

               if (w != null)
               {
                  totalSize += w.getSize();
                  // unchecked ?
                  if (w.dd == null)
                  {
                     nextItem.setIcons(tickIcon, tickIcon);
                     exportedDataSetCount++;

                     // dd is set before the size is added, so the total gets the size for the new
                     // details.
                     w.dd = productSubset.addDataSet(w.location, w.getDataSetName());
                     updateRunningTotal(w.getSize());

                  }
               }
            }
            // The panel then shows the group as fully exported with the combined size.
            setInfo(true, totalSize);
         } else
         { // deselect the lot           
            Debug.println("deselected...");
            SubsetWrapper w;
            long totalSize = 0;

            int topLevel = selectedItem.getLevel();
            for (ListItem nextItem = selectedItem.next();
               nextItem != null && nextItem.getLevel() > topLevel;
               nextItem = nextItem.next())
            {
               Debug.println("item here: " + nextItem.getName());
               w = (SubsetWrapper) nextItem.getRelatedObject();
               if (w != null)
               {
                  nextItem.setIcons(noTickIcon, noTickIcon);
                  // Only a data set marked for export is taken off the count and running total. Its
                  // size is subtracted while dd is still set, so it is the exported subset size.
                  // After dd is cleared below, getSize returns the full size, which is what
                  // totalSize collects.
                  if (w.dd != null)
                  {
                     updateRunningTotal(-w.getSize());
                     exportedDataSetCount--;
                  }

                  // Called for every set in the subtree, exported or not.
                  productSubset.removeDataSet(w.location);
                  w.dd = null;
                  totalSize += w.getSize();
               }
            }
            // Shows the group as not exported, with the full size of its sets.
            setInfo(false, totalSize);
         }
      }

      /**
       * export current dataset .... from this particular file
       */
      else
      {
         if (exportCheckboxState)
         {
            Debug.println("exportCheckvbox called for dataset");
            // The details returned by productSubset become dd, which marks this set as exported
            // everywhere else in the dialog.
            subsetWrapper.dd = productSubset.addDataSet(subsetWrapper.location, subsetWrapper.getDataSetName());
            selectedItem.setIcons(tickIcon, tickIcon);
            // Counted before setInfo, so setInfo already enables the export button.
            exportedDataSetCount++;
            setInfo(subsetWrapper); // show info for the exported dataset

            Debug.println("ds name & size : " + selectedItem.getName() + "  " + subsetWrapper.getSize());
            // Added after dd is set, so it matches the size shown for the new details.
            updateRunningTotal(subsetWrapper.getSize());

         } else
         {
            // Subtracted while dd is still set, so the exported size is removed rather than the
            // full size.
            updateRunningTotal(-subsetWrapper.getSize());
            productSubset.removeDataSet(subsetWrapper.location);
            subsetWrapper.dd = null;
            // Decremented before setInfo, so the export button is disabled once no set is left.
            exportedDataSetCount--;
            setInfo(subsetWrapper);
            selectedItem.setIcons(noTickIcon, noTickIcon);
         }
      }

   }

   /*
    * exportAllCheckboxStateChanged: exported records in this details may be changed or not
    */
   private void exportAllCheckboxStateChanged(SubsetWrapper subsetWrapper)
   {
      Debug.println("allRecordsCheckbox called");

      // Only an exported single set has an all-records choice to change.
      if (subsetWrapper == null)
         return;
      if (subsetWrapper.dd == null)
         return;

      boolean allRecordsCheckboxState = allRecordsCheckbox.getState();
      // Set after itemStateChanged cleared it; setInfo only raises it, so unticking "all records"
      // leaves the range fields enabled.
      editRecords = !allRecordsCheckboxState;
      subsetWrapper.dd.setAllRecordsChosen(allRecordsCheckboxState);
      setInfo(subsetWrapper);
   }

   /**
    * Construct the used components
    */
   public Component newPanelComponents()
   {

      LightweightPanel topPanel;
      LightweightPanel specsPanel;
      LightweightLabel label;

      /**
       * Add list box of file and data sets 
       * add listeners and layout
       */
      topPanel = new LightweightPanel(new BorderLayout());

      // The dialog gets both action and item events from the list; item events drive selection and
      // export changes.
      selectionListComponent = new ShadedListComponent();
      selectionListComponent.addActionListener(this);
      selectionListComponent.addItemListener(this);
      topPanel.add(BorderLayout.CENTER, selectionListComponent);
      add(BorderLayout.CENTER, topPanel);

      /**
       * Add the specs panel at the bottom
       */
      specsPanel = new LightweightPanel(new BorderLayout());

      topPanel.add(BorderLayout.SOUTH, specsPanel);
      add(BorderLayout.SOUTH, specsPanel);

      label = new LightweightLabel("Data Sets");
      topPanel.add(BorderLayout.NORTH, label);

      /**
       * Add the selection choices panel to the specs panel
       */
      Container chosenDatasetsPanel = new BoxBorderPanel(new GridBagLayout(), "Subset Selection Choices");
      specsPanel.add(BorderLayout.CENTER, chosenDatasetsPanel);

      // Every cell in the selection panel gets 3-pixel insets.
      GridBagger gb = new GridBagger(new Insets(3, 3, 3, 3));

      // Row 0 holds the record total and selected size, row 1 the two checkboxes, each two columns
      // wide, and row 2 the first record and count fields.
      int gx = 0;
      int gy = 0;
      //====================

      LightweightLabel numRecordsLabel = new LightweightLabel("Total Records in Dataset: ");
      numRecordsValue = new LightweightLabel("");
      gb.addEastTo(chosenDatasetsPanel, gx, gy, numRecordsLabel);
      GridBagger.setWeights(chosenDatasetsPanel, 1, 0, numRecordsLabel);
      ++gx;
      gb.addWestTo(chosenDatasetsPanel, gx, gy, numRecordsValue);
      GridBagger.setWeights(chosenDatasetsPanel, 1, 0, numRecordsValue);
      ++gx;

      LightweightLabel totalSizeLabel = new LightweightLabel("Selected Data Size : ");
      totalSizeValue = new LightweightLabel("");
      gb.addEastTo(chosenDatasetsPanel, gx, gy, totalSizeLabel);
      GridBagger.setWeights(chosenDatasetsPanel, 1, 0, totalSizeLabel);
      ++gx;
      gb.addWestTo(chosenDatasetsPanel, gx, gy, totalSizeValue);
      GridBagger.setWeights(chosenDatasetsPanel, 1, 0, totalSizeValue);

      //====================
      gx = 0;
      ++gy;

      /** Export ListItem selected */
      exportCheckbox = new Checkbox("Export Dataset");
      exportCheckbox.addItemListener(this);
      gb.addTo(chosenDatasetsPanel, gx, gy, 2, 1, GridBagConstraints.CENTER, exportCheckbox);
      // These initial states last only until the first resetInfo or setInfo call.
      exportCheckbox.setState(true);
      gx += 2;

      allRecordsCheckbox = new Checkbox("Export all Records");
      allRecordsCheckbox.addItemListener(this);
      allRecordsCheckbox.setState(true);
      gb.addTo(chosenDatasetsPanel, gx, gy, 2, 1, GridBagConstraints.CENTER, allRecordsCheckbox);
      gx += 2;
      //====================
      ++gy;
      gx = 0;

      // One listener serves both record fields and tells them apart by event source.
      FocusListener focusListener = new FocusListener(this);

      firstRecordLabel = new LightweightLabel("First Record");
      firstRecordField = new TextField("");
      firstRecordField.setColumns(6);
      firstRecordField.addActionListener(this);
      firstRecordField.addFocusListener(focusListener);
      gb.addEastTo(chosenDatasetsPanel, gx, gy, firstRecordLabel);
      GridBagger.setWeights(chosenDatasetsPanel, 1, 0, firstRecordLabel);
      ++gx;
      gb.addWestTo(chosenDatasetsPanel, gx, gy, firstRecordField);

      recordCountLabel = new LightweightLabel("Export Count");
      recordCountField = new TextField("");
      recordCountField.setColumns(6);
      recordCountField.addActionListener(this);
      recordCountField.addFocusListener(focusListener);
      ++gx;
      gb.addEastTo(chosenDatasetsPanel, gx, gy, recordCountLabel);
      GridBagger.setWeights(chosenDatasetsPanel, 1, 0, recordCountLabel);
      ++gx;
      gb.addWestTo(chosenDatasetsPanel, gx, gy, recordCountField);
      ++gx;

      //====================
      Container buttonPanel = new BoxBorderPanel(new GridBagLayout(), "Export");
      specsPanel.add(BorderLayout.SOUTH, buttonPanel);
      gb = new GridBagger(new Insets(3, 3, 3, 3));
      gx = 0;
      gy = 0;
      LightweightLabel totalExportLabel = new LightweightLabel("Estimated export Size : ");
      // Matches totalExportSize starting at zero.
      totalExportValue = new LightweightLabel("0 kB");
      totalExportValue.setMinColumns(10);

      gb.addEastTo(buttonPanel, gx, gy, totalExportLabel);
      GridBagger.setWeights(buttonPanel, 1, 0, totalExportLabel);
      ++gx;

      gb.addWestTo(buttonPanel, gx, gy, totalExportValue);
      GridBagger.setWeights(buttonPanel, 1, 0, totalExportValue);
      ++gx;

      Button b;
      gb.addTo(buttonPanel, gx, gy, b = new Button("Export now"));
      b.setActionCommand("EXPORT");
      b.addActionListener(this);
      // Disabled until at least one set is ticked, as exportedDataSetCount then shows.
      b.setEnabled(false);
      exportButton = b;
      GridBagger.setWeights(buttonPanel, 1, 0, b);
      ++gx;

      gb.addTo(buttonPanel, gx, gy, b = new Button("Close"));
      b.setActionCommand("CLOSE");
      b.addActionListener(this);
      GridBagger.setWeights(buttonPanel, 1, 0, b);
      // Range fields start disabled; setInfo enables them only while editRecords is true.
      recordCountField.setEnabled(false);
      firstRecordField.setEnabled(false);

      return topPanel;
   }

   /**
    * Write datasets to a hdf file
    */
   private static void writeDataSets(ProductSubset productSubset, Frame parent)
   {

      Debug.println("writeDataSets called");
      // Runs on the export thread; the save dialog proposes product.hdf.
      FileDialog fd = new FileDialog(parent, "Save to HDF", FileDialog.SAVE);

      String fileName = "product.hdf";
      fd.setFile(fileName);
      fd.show();
      fileName = fd.getFile();
      String directory = fd.getDirectory();
      Debug.println("Filename slected : " + fileName);

      // A cancelled dialog returns a null name and nothing is written.
      if (fileName == null)
      {
         return;
      }

      PdsProductFile prod = (PdsProductFile) productSubset.getDataFile();
      String infoEndTextRec = " records written.\n";
      String infoEndTextDs = " data sets written.";
      ProgressDialog pd = new ProgressDialog(parent, 1, Thread.currentThread());
      ProgressPanel pp = pd.getProgressPanel();
      // Read here but not used further in this method.
      boolean hasSph = prod.getSphDataSet() != null;
      int dsCount = 0;
      int recCount = 0;
      ProductSubset.DataSetDetails dd;

      // Count DataSets and records Data sets to write
      Enumeration enumerator = productSubset.getDataSets();

      // First pass totals sets and records, so the progress display knows its full extent before
      // any writing.
      while (enumerator.hasMoreElements())
      {
         dd = (ProductSubset.DataSetDetails) enumerator.nextElement();
         recCount += dd.getRecordCount();
         dsCount++;
      }
      pp.setInfoEndText(infoEndTextRec + "0 of " + dsCount + infoEndTextDs);

      pp.setInfo(" \n ");
      pd.pack();

      // Progress is measured in records, with recCount as the total.
      ProgressWatcher.Accumulator pw =
         new ProgressWatcher.Accumulator(new ProgressWatcher.Regulator(pp), recCount);
      int dsDone = 0;
      int progress = 0;

      // A fresh enumeration is needed because the counting pass used up the first one.
      enumerator = productSubset.getDataSets();
      File file = new File(directory, fileName);
      StringBuffer errors = new StringBuffer();

      pp.setHeading("Preparing to Export product to HDF");
      pd.show();
      long start;

      // Only allow one thread to export at once
      synchronized (exportLock)
      {
         // Timing starts once the lock is held, so time spent waiting behind another export is not
         // counted.
         start = System.currentTimeMillis();
         try
         {
            pp.setHeading("Exporting product to HDF");
            HdfFile hdfFile = new HdfFile(file);
            try
            {
               // Thread.interrupted clears the flag as it reads it; checking it between sets means
               // a stop takes effect only after the current set finishes.
               boolean interrupted = Thread.interrupted();
               while (!interrupted && enumerator.hasMoreElements())
               {
                  dd = (ProductSubset.DataSetDetails) enumerator.nextElement();
                  if (dd != null)
                  {
                     // saveDataSet records its own failures in errors, so one bad set does not
                     // stop the rest.
                     saveDataSet(hdfFile, dd, errors, pw);
                     // Advances progress by the set's record count once it is done.
                     pw.addAccumulatedProgress(dd.getRecordCount());
                     pp.setInfoEndText(infoEndTextRec + (++dsDone) + " of " + dsCount + infoEndTextDs);
                  }
                  interrupted = Thread.interrupted();
               }
               if (!interrupted)
               {
                  // Elapsed time is shown in seconds, for example 2500 ms as 2.5 s.
                  pd.setComplete("Complete. Time : " + (System.currentTimeMillis() - start) / 1000.0 + " s");
               } else
               {
                  pd.setTerminated(null);
                  pp.setHeading("Terminated HDF export");
               }
            }
            catch (Throwable ee)
            {
               pd.setTerminated(null);
               ErrorDialog.show("Error Exporting product :", ee);
            } finally
            {
               Debug.println("Done export");
               // The file is closed whether the loop finished, stopped or failed.
               hdfFile.close();
            }
         } catch (IOException e)
         {
            // Reached when creating the HDF file or closing it throws an IOException.
            pd.setTerminated(null);
            ErrorDialog.show("Error Exporting product :", e);
         } catch (Throwable e)
         {
            pd.setTerminated(null);
            Debug.printStackTrace(e);
         }
      }
      Debug.println("EXPORT Complete. Released LOCK");
      // Per-set errors are reported after the lock is released, in one message with one line per
      // failed set.
      if (errors.length() != 0)
      {
         MessageDialog.show("Errors occured during product export :\n" + errors);
      }
      System.gc();
   }
   //=============================================
   //   Icons

   private boolean iconsLoaded = false;
   private static Image productIcon;
   private static Image productSelectedIcon;
   private static Image tickIcon;
   private static Image noTickIcon;

   private static final String[] imageResourceNames =
      {
         "/resources/enviview/images/globe.gif",
         "/resources/enviview/images/selected_globe.gif",
         "/resources/sama/icons/tick.gif",
         "/resources/sama/icons/blank.gif" };

   private static Image[] loadedImages = null;

   private void loadIcons()
   {
      // Once this instance has loaded the images it does not load them again.
      if (iconsLoaded)
      {
         return;
      }
      if (loadedImages == null)
      {
         // The array is allocated only once and reused by later loads.
         loadedImages = new Image[imageResourceNames.length];
      }
      // Stores the loader's result, so a failed load is tried again on the next call.
      iconsLoaded = ImageResourceLoader.load(this, imageResourceNames, loadedImages);
      // Indexes follow the order of imageResourceNames.
      productIcon = loadedImages[0];
      productSelectedIcon = loadedImages[1];
      tickIcon = loadedImages[2];
      noTickIcon = loadedImages[3];
   }
   //=============================================
   //   Utility Methods

   /** 
    * wrapper class to access related Pds stuff from the list item
    */
   private class SubsetWrapper
   {
      /**
       * location is always set; dsd only for MDS and ADS sets; dd is null while the set is not
       * exported, and otherwise is the details object held in productSubset.
       */
      DataSetLocation location;
      Dsd dsd;
      ProductSubset.DataSetDetails dd;

      SubsetWrapper(Dsd dsd)
      {
         Debug.println("subsetWrapper called with Dsd");
         this.dsd = dsd;
         // Both constructors start with dd null, so every new row is unexported.
         this.location = dsd.getLocation();
         this.dd = null;
      }

      SubsetWrapper(DataSet dataset)
      {
         Debug.println("subsetWrapper called with dataset");
         this.location = dataset.getLocation();
         this.dd = null;
      }

      protected long getSize()
      {
         // The Dsd formula wins whenever a Dsd exists; header sets use record length times count.
         if (dsd != null)
         {
            return getSubsetSize(dsd, dd);
         }
         return getSubsetSize(location, dd);
      }

      protected String getDataSetName()
      {
         if (dsd != null)
         {
            return dsd.name;
         }
         // Header sets have no Dsd, so the one at file offset 0 is named MPH and any other SPH.
         return location.getFileOffset() == 0 ? "MPH" : "SPH";
      }

   }

   /**
    Handler to validate on focus change
    */
   private static class FocusListener extends FocusAdapter
   {
      /**
       * Reads and writes the dialog's private fields directly, which the enclosing class allows.
       */
      private final SubsetSelectionDialog dialog;

      private FocusListener(SubsetSelectionDialog dialog)
      {
         this.dialog = dialog;
      }

      public void focusGained(FocusEvent evt)
      {
         Debug.println(" focus gained " + evt);
         Object src = evt.getSource();
         if (src == dialog.firstRecordField)
         {
            // Saves the current text before validating, so a later bad entry can be reverted to
            // it.
            dialog.firstRecordBackup = dialog.firstRecordField.getText();
            dialog.validateRecordField(dialog.firstRecordField, dialog.selectedWrapper);
         } else if (src == dialog.recordCountField)
         {
            dialog.recordCountBackup = dialog.recordCountField.getText();
            dialog.validateRecordField(dialog.recordCountField, dialog.selectedWrapper);
         }
      }

      public void focusLost(FocusEvent evt)
      {
         Debug.println(" focus lost " + evt);
         Object src = evt.getSource();
         if (src instanceof TextField)
         {
            // Leaving either field applies its value; a set that is not exported is ignored by
            // validateRecordField.
            dialog.validateRecordField((TextField) src, dialog.selectedWrapper);
         }
      }
   }

   //=============================================
   //   Export Utility Methods
   private static void saveDataSet(HdfFile hdfFile, ProductSubset.DataSetDetails dd, StringBuffer errors, ProgressWatcher pw)
   {
      // Failures are collected as "name:message" lines rather than thrown, so the export goes on
      // with the next set.
      String dsName = dd.getDataSetName();
      try
      {
         Debug.println(
            "WRITE DS :"
               + dsName
               + " "
               + dd.getFirstRecord()
               + ":"
               + dd.getRecordCount());
         // Builds the set from its name and location and writes only the chosen range, reporting
         // progress to pw.
         hdfFile.saveDataSet(DataSet.getInstance(dsName, dd.getLocation()), dd.getFirstRecord(), dd.getRecordCount(), pw);
      } catch (Throwable e)
      {
         errors.append(dsName);
         errors.append(":");
         errors.append(e.getMessage());
         errors.append("\n");
      }
   }

   private static void saveDataSet(HdfFile hdfFile, DataSet ds, StringBuffer errors, ProgressWatcher pw)
   {
      try
      {
         // Writes a whole data set with no range, with failures collected the same way.
         hdfFile.saveDataSet(ds, pw);
      } catch (Throwable e)
      {
         errors.append(ds.getName());
         errors.append(":");
         errors.append(e.getMessage());
         errors.append("\n");
      }
   }

   private static void saveDataSet(HdfFile hdfFile, DataSet ds, StringBuffer errors)
   {
      // Passes a null progress watcher, so no progress is reported for this write.
      saveDataSet(hdfFile, ds, errors, null);
   }
}
