package synerio.e2i;

import sama.dataset.DataSet;
import sama.dataset.DataSetRecord;

/**
 * The DataSetStore class is responsible for storing all data sets and the product references
 * owning them opened by an E2ITool instance.
 *
 */
public final class DataSetStore {
    /**
     * maximum number of data sets that can be opened with an E2ITool instance
     */
    public final int MAX_DATA_SETS = 200;

    private int dataSetCount = 0;    //!< number of datasets stored

    /**
     * Parallel tables share an index. A null record marks a free slot, and product ref 0 marks an
     * unused entry.
     */
    private final DataSetRecord[] dataSetArray;  //!< array for storing data sets
    private final int[] productRefArray;        //!< array for storing product reference which own the data sets

    protected final int REF_PATTERN = 0x5;  //!< pattern to identify the integer value as reference

    /**
     * Creates the data set store with empty reference tables
     */
    public DataSetStore() {
        dataSetArray = new DataSetRecord[MAX_DATA_SETS];
        productRefArray = new int[MAX_DATA_SETS];
    }

    /**
     * returns the number of data sets currently stored.
     *
     * @return -1 in case of an error.
     */
    public int getDataSetCount() {
        return (dataSetCount <= MAX_DATA_SETS && dataSetCount >= 0 ? dataSetCount : -1);
    }

    /**
     * creates a new data set reference and a new entry in the internal reference tables.
     *
     * @return -1 in case of an error.
     */
    public int storeDataSet(int productRef, DataSet dataSet) {
        if (dataSetCount == MAX_DATA_SETS) {
            return (-1);
        }

        int index = findFreeSlot();

        dataSetArray[index] = dataSet.newDataSetRecord();
        productRefArray[index] = productRef;
        dataSetCount++;

        return newDataSetRef(productRef, index);
    }

    /**
     * returns the data set which is associated with the passed data set reference
     *
     * @return null in case of an error.
     */
    public DataSet getDataSetFromRef(int ref) {
        if (!validateDataSetRef(ref)) {
            return null;
        }

        DataSetRecord record = dataSetArray[getDataSetIndex(ref)];
        return (record != null ? record.getDataSet() : null);
    }

    public DataSetRecord getDataSetRecordFromRef(int ref) {
        if (!validateDataSetRef(ref)) {
            return null;
        }

        return dataSetArray[getDataSetIndex(ref)];
    }

    /**
     * returns the product reference for the passed data set reference
     */
    public int getProductRef(int dsRef) {
        // Rebuilds the owning product ref with dataset bits zero. The checksum equals
        // newDataSetRef's with dsID 0, since (0 + 5) is REF_PATTERN.
        int prodID = (dsRef >> 9) & 0x7FF;
        int checksum = ((prodID + REF_PATTERN) & 0xFF) ^ REF_PATTERN;
        int ref = (REF_PATTERN << 8) | checksum;
        ref = (ref << 11) | prodID;
        ref = (ref << 9);
        return ref;
    }

    /**
     * removes the data set store entry by the passed data set reference
     *
     * @throws IllegalArgumentException if the passed reference is invalid.
     */
    public void removeDataSetFromStore(int ref) {
        if (!validateDataSetRef(ref)) {
            throw new IllegalArgumentException("Invalid product reference");
        }

        // Nulling the record lets findFreeSlot reuse this index, so a later ref may carry the same
        // dataset id.
        if (dataSetArray[getDataSetIndex(ref)] != null) {
            dataSetCount--;
        }
        dataSetArray[getDataSetIndex(ref)] = null;
        productRefArray[getDataSetIndex(ref)] = 0;
    }

    /**
     * removes all data set store entries which are associated to the passed product reference
     */
    public void removeAllDataSetsFromStore(int productRef) {
        for (int i = 0; i < MAX_DATA_SETS; i++) {
            if (productRefArray[i] == productRef) {
                dataSetArray[i] = null;
                productRefArray[i] = 0;
                dataSetCount--;
            }
        }
    }

    public int getDataSetRef(DataSetRecord datasetrecord) {
        for (int i = 0; i < MAX_DATA_SETS; i++) {
            // Compares by identity, not equals().
            if (dataSetArray[i] == datasetrecord) {
                return newDataSetRef(productRefArray[i], i);
            }
        }
      return -1;
    }

    /**
     * Unpacks the same layout newDataSetRef builds. With 0x5 in the top nibble a valid ref is
     * positive, so the right shifts bring in no sign bits.
     */
    public boolean validateDataSetRef(int ref) {
        int dsID = ref & 0x1FF;
        ref = ref >> 9;
        int prodID = ref & 0x7FF;
        ref = ref >> 11;
        int checksum = ref & 0xFF;
        ref = ref >> 8;
        int pattern = ref & 0xF;

        if (pattern != REF_PATTERN) {
            return false;
        }

        if (checksum != (((prodID + REF_PATTERN) & 0xFF) ^ ((dsID + REF_PATTERN) & 0xFF))) {
            return false;
        }

        // Ids of 0 are rejected because dataset ids start at index + 1.
        if (prodID <= 0) {
            return false;
        }

        if (dsID <= 0) {
            return false;
        }

        return true;
    }

    /**
     * Layout from low bits: dataset id in bits 0-8, product id in 9-19, checksum in 20-27,
     * REF_PATTERN in 28-31. Example: index 0, product id 3 gives checksum (3+5)^(1+5) = 14 and ref
     * 0x50E00601.
     */
    private int newDataSetRef(int productRef, int index) {
        int dsID = index + 1;           //!< dataset identifier
        int prodID = (productRef >> 9) & 0x7FF;    //!< product identifier

        //! xor checksum of the product and data set identifiers
        int checksum = ((prodID + REF_PATTERN) & 0xFF) ^
                (dsID + REF_PATTERN);

        int ref = (REF_PATTERN << 8) | checksum;
        ref = (ref << 11) | prodID;
        ref = (ref << 9) | dsID;

        return ref;
    }

    /**
     * Bits are not range-checked here, so callers validate first.
     */
    private int getDataSetIndex(int ref) {
        // mask index (identifier)
        int dsID = ref & 0x1FF;

        // return dataset index
        return dsID - 1;
    }

    /**
     * Returns the lowest free index, or -1 when none is free.
     */
    private int findFreeSlot() {
        if (dataSetCount == MAX_DATA_SETS) {
            return -1;
        }

        for (int i = 0; i < MAX_DATA_SETS; i++) {
            if (dataSetArray[i] == null) {
                return i;
            }
        }

        return -1;
    }

}
