/*
 * Keeps an ordered list of ExtractedPdsDataBlocks and presents them as one wide table: the columns
 * of all blocks lie side by side in list order, and the row count is that of the tallest block.
 * addBlock(ExtractedPdsDataBlock) and the removeBlock methods keep three pieces of state in step:
 * the running columnCount, maxRowCount, and a combo box model of block names that starts with a
 * "new" entry. Each of them also notifies ChangeListeners. getColumnName and getValueAt map a
 * global column to a block and a local column by walking the blocks in order.
 */
package pds.gui.swing;

import java.util.Enumeration;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import pds.io.Dsd;
import pds.io.PdsProductFile;

import sama.dataset.meta.DataSetRecordFormatEntry;

public class ExtractedPdsDataModel {
  
   private Vector blockData = new Vector();
   /**
    * Row count of the tallest block; setMaxRowCount only raises it, and the removeBlock methods
    * recompute it.
    */
   private int maxRowCount = 0;
   /**
    * addBlock(ExtractedPdsDataBlock) adds each block's column count to it, and
    * removeBlock(ExtractedPdsDataBlock) takes it off.
    */
   private int columnCount = 0;
   /**
    * Listeners are stored as class and listener pairs, which fireActionPerformed walks two entries
    * at a time.
    */
   protected EventListenerList listenerList = new EventListenerList();
   /**
    * The first entry is always "new", followed by block names in the order they were added;
    * duplicate names each get their own entry.
    */
   protected DefaultComboBoxModel cbm ;
       /** Creates a new instance of ExtractedPdsDataModel */
    public ExtractedPdsDataModel(PdsProductFile product, Dsd dsd, int firstRecord, int recordCount,
                                 DataSetRecordFormatEntry field, int fieldFirstIndex, int fieldIndexCount,
                                 DataSetRecordFormatEntry subField, int subFieldFirstIndex, int subFieldIndexCount,
                                 Object[][] data, String blockName) {
        cbm = new DefaultComboBoxModel();
        cbm.addElement("new");
        // Same as the no-argument constructor followed by one addBlock, so the combo holds "new"
        // and then blockName.
        addBlock(product, dsd, firstRecord, recordCount,
                 field, fieldFirstIndex, fieldIndexCount,
                 subField, subFieldFirstIndex, subFieldIndexCount,
                 data, blockName);
        
    }
    
    public ExtractedPdsDataModel() {
        cbm =  new DefaultComboBoxModel();
        cbm.addElement("new");
    }
    
    /**
     * Only raises the value: with the maximum at 5, setMaxRowCount(3) leaves 5 and
     * setMaxRowCount(8) sets 8.
     */
    public void setMaxRowCount(int maxRowValue) {
        if( maxRowCount<maxRowValue) {
            maxRowCount = maxRowValue;
        }
    }
    
    /**
     * Takes a signed change; the removeBlock methods pass the negated column count of the block
     * they remove.
     */
    public void updateColumnCount(int columnValue) {
        columnCount+= columnValue;
    }
    
    public void addBlock() {
        if (blockData.size() == 0 ) {
            blockData = new Vector();
        }
        // Unlike addBlock(ExtractedPdsDataBlock), this adds the 2x2 placeholder without touching
        // columnCount, maxRowCount or the combo model, although getColumnName and getValueAt still
        // walk its columns.
        blockData.addElement(new ExtractedPdsDataBlock());
        fireActionPerformed(new ChangeEvent(this));
    }
    
    public void addBlock(ExtractedPdsDataBlock block) {
        System.out.println("ExtractedPdsDataBlock: adding block");
        blockData.addElement(block);
        System.out.println("ExtractedPdsDataBlock: block size now ="+getBlockCount() );
        // The row count can only grow here: adding a 7-row block to a model whose tallest block
        // has 5 rows makes the maximum 7.
        if(block.getRowSize() > maxRowCount) setMaxRowCount( block.getRowSize());
        updateColumnCount(block.getColumnCount());
        // Listeners are notified before the name reaches the combo model, so a listener that reads
        // the combo in stateChanged does not yet see the new block.
        fireActionPerformed(new ChangeEvent(this));
        cbm.addElement(block.getBlockName());
    }
    
    public void addBlock(PdsProductFile product, Dsd dsd, int firstRecord, int recordCount,
                         DataSetRecordFormatEntry field, int fieldFirstIndex, int fieldIndexCount,
                         DataSetRecordFormatEntry subField, int subFieldFirstIndex, int subFieldIndexCount,
                         Object[][] data, String blockName)  {
        if (blockData.size() == 0 ) {
          blockData = new Vector();
        }
        
        ExtractedPdsDataBlock ep = new ExtractedPdsDataBlock(product, dsd, firstRecord, recordCount,
                                                             field, fieldFirstIndex, fieldIndexCount,
                                                             subField, subFieldFirstIndex, subFieldIndexCount,
                                                             data, blockName);
        // Builds the block from the arguments and then takes the same path as adding a ready-made
        // block.
        addBlock(ep);
    }
    
    
      //
      // Send ChangedEvent to listeners
      //
    
    protected void fireActionPerformed (ChangeEvent e) {
      Object[] listeners = listenerList.getListenerList();
      // Walks from the end in steps of two, so the most recently added listener is notified first;
      // the class is compared by identity.
      for (int i = listeners.length-2; i>=0 ; i-=2) {
        // The ChangeListener class is looked up on first use and cached in the static field.
        if (listeners[i]== (changeListenerClass == null
                            ? (changeListenerClass = classForName("javax.swing.event.ChangeListener"))
                            : changeListenerClass )) {
          ((ChangeListener) listeners[i+1]).stateChanged(e);
        }
      }
    }
    
    /**
     * Removes only the first block whose name matches, ignoring case. The combo entry is removed
     * by the block's stored name.
     */
    public void removeBlock(String blockName) {
        Enumeration en = blockData.elements();
        while (en.hasMoreElements()) {
            ExtractedPdsDataBlock block = (ExtractedPdsDataBlock) en.nextElement();
            if (block.matchName(blockName)) {
                // Removing an element while enumerating is tolerated here only because the loop
                // breaks right after.
                blockData.removeElement(block);
                // The maximum is recomputed only when the removed block was the tallest, and only
                // after removal, so the removed block is not counted.
                if (block.getRowSize() == maxRowCount) maxRowCount = findMaxRowCount();
                updateColumnCount(-block.getColumnCount());
                // The block's own stored name is used, not the argument, because the match ignored
                // case; DefaultComboBoxModel removes only the first equal entry.
                cbm.removeElement(block.getBlockName());
                fireActionPerformed(new ChangeEvent(this));
                break;
            }
        }
    }
    
    public void removeBlock(int index) {
        // Marks the maximum as -1 while the block is still present, then recomputes it after
        // removal. With blocks of 5 and 3 rows, removing the 5-row block gives 3. An out-of-range
        // index throws from Vector.
        if (((ExtractedPdsDataBlock) blockData.elementAt(index)).getRowSize()== maxRowCount) maxRowCount = -1;
            String blockName = ( (ExtractedPdsDataBlock) blockData.elementAt(index) ).getBlockName();
            updateColumnCount(-((ExtractedPdsDataBlock) blockData.elementAt(index)).getColumnCount());
            blockData.removeElementAt(index);
            if (maxRowCount<0) maxRowCount = findMaxRowCount();
            cbm.removeElement(blockName);
            fireActionPerformed(new ChangeEvent(this));
    }
    
    /**
     * Throws if the block is not held.
     */
    public void removeBlock(ExtractedPdsDataBlock block) throws IllegalArgumentException {
        // Vector.removeElement uses equals, and ExtractedPdsDataBlock does not override it, so
        // only the same block object matches.
        if (blockData.removeElement(block)) {
            if (block.getRowSize()== maxRowCount) maxRowCount = findMaxRowCount();
            updateColumnCount(-block.getColumnCount());
            cbm.removeElement(block.getBlockName());
            fireActionPerformed(new ChangeEvent(this));
        }
        else {
            throw( new IllegalArgumentException ("No such Block found"));
        }
    }
    
    public ExtractedPdsDataBlock getBlock(int i) {
        return (ExtractedPdsDataBlock) blockData.elementAt(i);
    }
    
    /**
     * Matches names exactly, including case, unlike removeBlock(String); returns null when no
     * block matches.
     */
    public ExtractedPdsDataBlock getBlock(String  blockName) {
        Enumeration en = blockData.elements();
        System.out.println("getBlock: blockData size = "+blockData.size() );
        while(en.hasMoreElements()) {
            ExtractedPdsDataBlock block = (ExtractedPdsDataBlock) en.nextElement();
            System.out.println("getBlock block name ="+block.getBlockName() );
            if(block.getBlockName().equals(blockName)) {
               return block;
            }
        }
        return null;
    }
    
    public int getBlockCount(){
        return blockData.size();
    }
    
    public int getMaxRowCount(){
        return maxRowCount;
    }
    
    public int getColumnCount(){
        System.out.println("ExtractedPdsDataModel.getColumnCount : columnCount = "+columnCount);
       return columnCount;
    }
    
    /**
     * Example: block A has 2 columns and block B has 3. Global columns 0 and 1 map to A, and
     * column 3 reaches B at local column 1, giving "B:1". Any column past the total returns
     * "unKnown".
     */
    public String getColumnName(int col) {
        int colCount = 0;
        int thisBlockColCount = 0;
        for (int i = 0; i<blockData.size(); i++ ) {
          thisBlockColCount = ( (ExtractedPdsDataBlock) blockData.elementAt(i) ).getColumnCount();
              for (int jCol=0 ; jCol<thisBlockColCount; jCol++) {
                 if (col ==  colCount) {
                     StringBuffer colName = new StringBuffer( ( (ExtractedPdsDataBlock) blockData.elementAt(i) ).getBlockName() );
                     colName = colName.append(":");
                     colName = colName.append(Integer.toString(jCol));
                     return colName.toString(); // blockName:columnIndex
                 }
                colCount++;
              }
         }
        return "unKnown";
    }
    
    public DefaultComboBoxModel getBlockNameComboBoxModel() {
        return cbm;
    }
    
    /**
     * Uses the same column mapping as getColumnName. A row past the end of a shorter block comes
     * back as an empty string, while a column past every block throws IndexOutOfBoundsException.
     */
    public Object getValueAt(int row, int col) throws IndexOutOfBoundsException {
        Enumeration en = blockData.elements();
        int colCount = 0;
        int thisBlockColCount = 0;
        for (int i = 0; i<blockData.size(); i++ ) {
          thisBlockColCount = ( (ExtractedPdsDataBlock) blockData.elementAt(i) ).getColumnCount();
              for (int jCol=0 ; jCol<thisBlockColCount; jCol++) {
                  System.out.println("EPDModel.getValueAt() : colCount "+colCount);
                 if (col ==  colCount) {
                      try {
                        ( (ExtractedPdsDataBlock) blockData.elementAt(i) ).getValueAt( row,  jCol );
                        return ( (ExtractedPdsDataBlock) blockData.elementAt(i) ).getValueAt( row,  jCol );
                      }
                      catch (IndexOutOfBoundsException t) {
                          // Blank cells fill the rows below a block's end, up to the tallest
                          // block's row count.
                          return "";
                      }
                 }
                colCount++;
              }
         }
        throw new IndexOutOfBoundsException();
    }
    
    /**
     * Scans every block; with no blocks it returns 0.
     */
    public int findMaxRowCount() {
        Enumeration en = blockData.elements();
        int rowSize = 0;
        int blockRowSize = 0;
        while (en.hasMoreElements()) {
            blockRowSize = ( (ExtractedPdsDataBlock) en.nextElement() ).getRowSize();
            if (rowSize < blockRowSize) {
                rowSize = blockRowSize;
            }
        }
        return rowSize;
    }
    
    /**
     * Registers under the ChangeListener class so that the identity check in fireActionPerformed
     * finds the listener.
     */
    public void addChangeListener(ChangeListener l) {
      listenerList.add(changeListenerClass == null
                       ? (changeListenerClass = classForName("javax.swing.event.ChangeListener"))
                       : changeListenerClass,
                       l);
    }
    
    public void removeChangeListener(ChangeListener l) {
      listenerList.remove(changeListenerClass == null
                          ? (changeListenerClass = classForName("javax.swing.event.ChangeListener"))
                          : changeListenerClass,
                          l);

    }
      /**
       * Turns a missing class into NoClassDefFoundError, so callers need no checked-exception
       * handling.
       */
      static Class classForName(String className) {
        try {
          return Class.forName(className);
        }
        catch (ClassNotFoundException ex) {
          throw new NoClassDefFoundError(ex.getMessage());
        }
      }
      
      /**
       * Shared by every instance and filled on first use.
       */
      static Class changeListenerClass = null;

}
