/*
 * Keeps record numbers in a singly linked list ordered by one or more double field values, placing
 * each record by insertion sort as it is added. Callers add all records, then call
 * resetNextRecordNumber before reading the numbers back in sorted order with getNextRecordNumber.
 * Records with equal keys keep the order in which they were added.
 */
package synerio.io;

/**
  * This class is used to allow sorting of the records from the star extractor
  * on one or more fields.
  */
public class StarExtractorSortedList {

   private int numberOfFields;
   private boolean ascending;
   private RecordInfo firstRecord;
   private String[] fieldNames;
   /**
    * Read cursor for getNextRecordNumber; stays null until resetNextRecordNumber is called.
    */
   private RecordInfo currentReturnRecord;

   /**
     * Constructor
     * <BR>
     * @param numberOfFields the number of fields to sort on.
     * @param ascending true to sort in ascending order.
     * @param fieldNames the names of the fields to sort on.
     */
   public StarExtractorSortedList(int numberOfFields,
                                  boolean ascending,
                                  String[] fieldNames) {
      this.numberOfFields = numberOfFields;
      this.ascending = ascending;
      this.fieldNames = fieldNames;
   }

   public String[] getFieldNames() {
      return(fieldNames);
   }

   public int getNumberOfFields() {
      return(numberOfFields);
   }

   public void add(int recordNumber, double[] fieldValues) {
      RecordInfo record = new RecordInfo(recordNumber,fieldValues,numberOfFields);
      if (firstRecord == null) {
         firstRecord = record;
         return;
      }
      RecordInfo currentRecord = firstRecord;
      RecordInfo lastRecord = null;
      // Walks forward until compareRecords says the new record goes before currentRecord, or the
      // end of the list (null) is reached.
      while(!compareRecords(currentRecord,record)) {
         lastRecord = currentRecord;
         currentRecord = currentRecord.next;
      }
      // insert
      record.next = currentRecord;
      if (lastRecord != null) {
         lastRecord.next = record;
      }
      else {
         firstRecord = record;
      }
   }

   /**
    * Precondition: call resetNextRecordNumber first, and call this no more than once per added
    * record, or it throws a NullPointerException.
    */
   public int getNextRecordNumber() {
      int number = currentReturnRecord.recordNumber;
      currentReturnRecord = currentReturnRecord.next;
      return(number);
   }
   public void resetNextRecordNumber() {
      currentReturnRecord = firstRecord;
   }

   /**
    * True means newRecord goes before current. For example, ascending with keys [2, 5] and 3
    * added: 2 < 3 gives false, then 5 > 3 gives true, so 3 lands between them.
    */
   private boolean compareRecords(RecordInfo current, RecordInfo newRecord) {
      if (current == null) return(true);

      for (int i=0; i<numberOfFields; i++) {
         if (current.fieldValues[i] > newRecord.fieldValues[i]) {
            if (ascending) return(true);
            else return(false);
         }
         else if (current.fieldValues[i] < newRecord.fieldValues[i]) {
            if (ascending) return(false);
            else return(true);
         }                  
      }
      // All keys are equal, so the scan moves past current and the new record follows existing
      // equal ones.
      return(false);
   }

   private static class RecordInfo {
      public int recordNumber;
      public double[] fieldValues;
      public RecordInfo next;

      public RecordInfo(int recordNumber,
                        double[] fieldValues, 
                        int numberOfFields) {
         this.recordNumber = recordNumber;
         this.fieldValues = new double[numberOfFields];
         // Copies the values because the caller may reuse its array between calls to add;
         // fieldValues needs at least numberOfFields entries.
         System.arraycopy(fieldValues, 0, this.fieldValues, 0, numberOfFields);
         this.next = null;
      }
   }
}
