/*
 * Table model over a DataSetRecord that lets the user edit only column 2, turning each typed
 * String into a field value and writing it straight into the record. setValueAt builds a new
 * instance of the field's own mutable string type by reflection, stores it through the field's
 * mutable reference, and remembers one modification per row. hasModification, isRowModified,
 * saveModifications and flushModifications then query, persist or drop that per-row map. Saving
 * leaves the map intact; only flushModifications empties it.
 */
package pds.gui.swing;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import sama.dataset.DataSetRecord;
import sama.dataset.Field;
import sama.lang.ByteRepresentation;
import sama.lang.StringValue;

public class EditableDataSetRecordTableModel extends DataSetRecordTableModel {
    
    /**
     * Keyed by row index as an Integer, so a second edit of the same row replaces the first and
     * only the latest value per row is saved.
     */
    private HashMap _dsrModifications = new HashMap();
    
    public EditableDataSetRecordTableModel(DataSetRecord dsr) {
        super(dsr);
    }
    
    /**
     * Only the value column (index 2) is editable; every other column returns false.
     */
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        if (columnIndex == 2)
            return true;
        else
            return false;
    }
    
    public boolean isEditable() {
      return true;
    }

    /**
     * Spare and complex fields are ignored, and so is any field whose data type is not a
     * StringValue.Mutable subclass, so such edits change nothing. Columns 0 and 1 share the
     * column-2 path, although isCellEditable keeps a JTable from sending them.
     */
    public void setValueAt(Object aValue, int row, int column) {
      if (dsr == null) {
        return;
      }
      FieldAndIndex fieldAndIndex = getField(row);
      // This cast runs before the try block, so a reference that is not a MutableReference fails
      // with an unwrapped ClassCastException.
      Field.MutableReference mRef = (Field.MutableReference) fieldAndIndex.fRef;
      try {
        switch (column) {
        case 0:
        case 1:
        case 2:
         {
           if (fieldAndIndex.fmt.isSpareField()) {
             return;
           }
           if (fieldAndIndex.fmt.isComplexField()) {
             return;
           }
         
           Class fieldClass = fieldAndIndex.fRef.getDataType();
           // The class is loaded lazily on first use and cached in a static field shared by every
           // instance.
           if (stringValueMutableClass == null) {
             stringValueMutableClass = classForName("sama.lang.StringValue$Mutable");
           }
           if (stringValueMutableClass.isAssignableFrom(fieldClass)) {
             Class[] argClasses = new Class[0];
             // The field type must have a public no-argument constructor; otherwise
             // NoSuchMethodException is thrown and rethrown below as a RuntimeException.
             Constructor constructor = fieldClass.getConstructor(argClasses);
             Object[] args = new Object[0];
             StringValue.Mutable bytes = (StringValue.Mutable) constructor.newInstance(args);
             bytes.setValue((String) aValue);
             // Array fields are written at the row's element index; a scalar field is recorded
             // with index 0.
             if (fieldAndIndex.fmt.isArray()) {
               mRef.setValue((ByteRepresentation) bytes, fieldAndIndex.index);
               DataSetRecordModification dsrModif = new DataSetRecordModification(mRef, fieldAndIndex.index, (ByteRepresentation) bytes);
               _dsrModifications.put(new Integer(row), dsrModif);
             }
             else {
               mRef.setValue((ByteRepresentation) bytes);
               DataSetRecordModification dsrModif = new DataSetRecordModification(mRef, 0, (ByteRepresentation) bytes);
               _dsrModifications.put(new Integer(row), dsrModif);
             }
           }
         }
            break;
        default:
        }
      }
      catch (Exception e) {
        // Reflection failures, or an aValue that is not a String, surface as an unchecked
        // RuntimeException that wraps the cause.
        throw new RuntimeException(e);
      }
    }
    
    public boolean hasModification() {
        return _dsrModifications.size() > 0;
    }
    
    public void flushModifications() {
        _dsrModifications.clear();    
    }
    
    public boolean isRowModified(int rowIndex) {
       return _dsrModifications.containsKey(new Integer(rowIndex));
    }
   
    /**
     * An IOException from one modification is swallowed and the loop goes on to the next, so a
     * partial save is not reported to the caller.
     */
    public void saveModifications(){
        Collection modifications = _dsrModifications.values();
        Iterator iter = modifications.iterator();
        while (iter.hasNext()) {
            DataSetRecordModification dsrModification = (DataSetRecordModification) iter.next();
            try {
                dsrModification.save();
            }
            catch (IOException ioe) {}
        }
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

    static Class stringValueMutableClass = null;

}
