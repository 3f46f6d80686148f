/*
 * Keeps product files in a fixed 20-slot array and hands out packed int references instead of
 * array indices. storeProduct puts a product in the lowest empty slot and returns its reference.
 * getProductFromRef and removeProductFromStore check a reference with validateProductRef, then
 * decode its slot with getProductIndex. ctr counts occupied slots and is shared by storeProduct,
 * removeProductFromStore and findFreeSlot.
 */
package synerio.e2i;

import pds.io.PdsProductFile;

/**
 * Holds up to MAX_PRODUCTS product files, addressed by encoded integer references.
 */

public final class ProductStore
{

    public final int MAX_PRODUCTS = 20;

    /**
     * The counter belongs to this ProductStore instance and counts its stored products.
     */
    private int ctr = 0;

    /**
     * Slot i holds the product whose reference carries prodID i+1; null marks a free slot.
     */
    private final PdsProductFile[] pdsProdArray;

    protected final int REF_PATTERN = 5;

    public ProductStore()
    {
        pdsProdArray = new PdsProductFile[MAX_PRODUCTS];
    }

    public int getProductCount()
    {
        if ((ctr > MAX_PRODUCTS) || (ctr < 0))
            return -1;
        else
            return ctr;
    }

    public int storeProduct(PdsProductFile pdsProd)
    {
        int index;

        // A full store returns here, before findFreeSlot, so its -1 result is never used as an
        // index.
        if (ctr == MAX_PRODUCTS)
            return -1;

        index = findFreeSlot();
        pdsProdArray[index] = pdsProd;
        ctr++;

        return newProductRef(index);
    }

    public int getProductRef(PdsProductFile pdsProd)
    {
        int idx;

        // Matches by object identity, so only the same instance is found, and a fresh reference is
        // encoded for its slot.
        for (idx = 0; idx < MAX_PRODUCTS; idx++)
            if (pdsProdArray[idx] == pdsProd)
            {
                return newProductRef(idx);
            }
        return -1;
    }

    public PdsProductFile getProductFromRef(int ref)
    {
        if (!validateProductRef(ref))
            return null;
        else
            return pdsProdArray[getProductIndex(ref)];
    }

    public void removeProductFromStore(int ref)
    {
        if (!validateProductRef(ref))
            throw new IllegalArgumentException("Invalid product reference");
        else if (pdsProdArray[getProductIndex(ref)] != null) {
            pdsProdArray[getProductIndex(ref)] = null;
            ctr--;
        }
    }

    public boolean validateProductRef(int ref)
    {
        int dsID, prodID, checksum, pattern;

        // extract and validate the pattern
        dsID = ref & 0x1ff;
        // Fields are read from the low bits up: 9-bit dsID, 11-bit prodID, 8-bit checksum, 4-bit
        // pattern.
        ref >>= 9;
        prodID = ref & 0x7ff;
        ref >>= 11;
        checksum = ref & 0xff;
        ref >>= 8;
        pattern = ref & 0xf;
        if (pattern != REF_PATTERN)
            return false;

        // validate the checksum
        if (checksum != (((prodID + REF_PATTERN) & 0xff) ^
                         ((dsID + REF_PATTERN) & 0xff)))
            return false;

        // check that the product ID is positive and > 0
        if (prodID <= 0)
            return false;

        // check that the dataset ID is zero
        if (dsID != 0)
            return false;

        return true;
    }

    private int newProductRef(int index)
    {
        int prodID, checksum, ref;

        // Example: index 0 gives prodID 1 and checksum 6 ^ 5 = 3, so ref = ((5<<8 | 3)<<11 | 1)<<9
        // = 1345323520, with dsID left 0.
        prodID = index + 1;
        checksum = (prodID + REF_PATTERN) & 0xff;
        checksum = checksum ^ REF_PATTERN;
        // layout: pattern(4) | checksum(8) | prodID(11) | dsID(9)
        ref = REF_PATTERN << 8;
        ref |= checksum;
        ref = ref << 11;
        ref |= prodID;
        ref = ref << 9;
        return ref;
    }

    private int getProductIndex(int ref)
    {
        int prodID, dsID; 

        dsID = ref & 0x1ff;
        ref >>= 9;
        prodID = ref & 0x7ff;
        // Undoes the +1 applied in newProductRef.
        return prodID - 1;
    }

    private int findFreeSlot()
    {
        int idx;

        if (ctr == MAX_PRODUCTS)
            return -1;
        for (idx = 0; idx < MAX_PRODUCTS; idx++)
            if (pdsProdArray[idx] == null)
                return idx;
        return -1;
    }
}
