/*
 * Keeps record numbers in a singly linked list ordered by their numeric key values, so records can
 * be added in any order and their numbers read back sorted. add does one insertion-sort step,
 * walking from the head until compareRecords says the new record belongs before the current node.
 * resetNextRecordNumber and getNextRecordNumber share a cursor for the readback, and reset must be
 * called before the first read.
 */
package synerio.cli;

public class StarExtractorSortedList
{
    private static class RecordInfo
    {
        int recordNumber;
        double[] fieldValues;
        RecordInfo next;

        /**
         * Copies only the first numberOfFields values, so the caller may reuse its array; a
         * shorter array makes arraycopy throw.
         */
        public RecordInfo(int recordNumber, double[] fieldValues, int numberOfFields)
        {
            this.recordNumber = recordNumber;
            this.fieldValues = new double[numberOfFields];
            System.arraycopy(fieldValues, 0, this.fieldValues, 0, numberOfFields);
            this.next = null;
        }
    }

    private RecordInfo firstRecord;
    private int numberOfFields;
    private String[] fieldNames;
    private boolean ascending;
    private RecordInfo currentReturnRecord;

    public StarExtractorSortedList(int numberOfFields, boolean ascending, String[] fieldNames)
    {
        this.numberOfFields = numberOfFields;
        this.ascending = ascending;
        this.fieldNames = fieldNames;
    }

    public String[] getFieldNames()
    {
        return fieldNames;
    }

    public int getNumberOfFields()
    {
        return numberOfFields;
    }
    
    /**
     * Each insertion walks the list from the head. For example, ascending with keys 1 and 5
     * stored, adding 3: 1 is smaller, so the walk moves on; 5 is larger, so 3 is linked between
     * them.
     */
    public void add(int recordNumber, double[] fieldValues)
    {
        RecordInfo record = new RecordInfo(recordNumber, fieldValues, numberOfFields);
        if (firstRecord == null)
        {
            firstRecord = record;
            return;
        }
        RecordInfo currentRecord = firstRecord;
        RecordInfo lastRecord = null;
        while (!compareRecords(currentRecord, record))
        {
            lastRecord = currentRecord;
            currentRecord = currentRecord.next;
        }
        record.next = currentRecord;
        if (lastRecord != null)
            lastRecord.next = record;
        else
            firstRecord = record;
    }

    /**
     * Each call advances the shared cursor; calling it before reset or past the last record throws
     * NullPointerException because the cursor is null.
     */
    public int getNextRecordNumber()
    {
        int number = currentReturnRecord.recordNumber;
        currentReturnRecord = currentReturnRecord.next;
        return number;
    }

    public void resetNextRecordNumber()
    {
        currentReturnRecord = firstRecord;
    }

    /**
     * Returns true when newRecord should go before current, and always true at the end of the
     * list. Fields are compared left to right and the first unequal one decides, with the result
     * flipped when descending. For example, ascending current (2,7) against new (2,4): field 0
     * ties, 7 > 4, so true.
     */
    private boolean compareRecords(RecordInfo current, RecordInfo newRecord)
    {
        
        if (current == null)
            return true;
        for (int i = 0; i < numberOfFields; i++)
        {
            if (current.fieldValues[i] > newRecord.fieldValues[i])
            {
                if (ascending)
                    return true;
                else
                    return false;
            }
            else if (current.fieldValues[i] < newRecord.fieldValues[i])
            {
                if (ascending)
                    return false;
                else
                    return true;
            }
        }
        // Duplicate items go after this item.
        return false;
    }
}
