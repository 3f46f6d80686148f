/*
 * Drives E2i with the SCIAMACHY level 1b sample written to a temporary folder. The int handles
 * returned by openProduct and attachDataSet are passed into every later call. The values read back
 * are checked against the formulas in SampleProducts. The second test uses ProductStore directly:
 * removing the same reference twice must leave the product count at zero rather than fail.
 */
package synerio.e2i;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import synerio.io.SampleProducts;
import synerio.io.SynerioDataFormat;

/**
 * Does what the native IDL bridge (lib_e2i.so) does through E2i: check versions and byte order,
 * open a product, attach a data set, read fields of a record, then detach and close.
 */
public class E2iTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void bridgeReadsNadirFieldsOfASciamachyProduct() throws Exception {
        File product = SampleProducts.writeSciaL1b(tmp.getRoot());
        E2i e2i = new E2i();
        assertNull(e2i.checkVersions(e2i.getE2iVersion()));
        assertTrue(e2i.checkVersions("3.9").startsWith("An incompatible version of E2I"));
        Idl.checkLittleEndian(1, (byte) 1);                 // an x86 host: IDL wants little-endian data

        int prod = e2i.openProduct(product.getPath());
        assertEquals("SCI_NL__1P", e2i.getProductType(prod));
        // An unknown data set name gives the handle -1 instead of an exception.
        assertEquals(-1, e2i.attachDataSet(prod, "NO SUCH DATA SET"));
        int nadir = e2i.attachDataSet(prod, "NADIR");
        // 2 states of 2 records each give 4 nadir records.
        assertEquals(SampleProducts.SCI_STATES * SampleProducts.SCI_DSR_PER_STATE, e2i.getDataSetRecordCount(nadir));
        assertTrue(Arrays.asList(e2i.getFieldNames(nadir)).contains("geo.sol_zen_ang"));
        assertEquals(Idl.IDL_TYP_FLOAT, e2i.getFieldIdlType(nadir, "geo.pos_esm"));

        Idl.ExtractedFieldData zenith = e2i.getFieldValue(nadir, "geo.sol_zen_ang", 2);
        assertArrayEquals(new int[] {1, 3}, zenith.dimensions);
        // The field bytes are read as little-endian floats. With dimensions {1, 3}, offset 8 is
        // the third 4-byte value, and every solar zenith angle in the sample is 30.
        ByteBuffer le = ByteBuffer.wrap(zenith.data).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(30f, le.getFloat(8), 0);

        byte[] clusDat = e2i.getFieldValue(nadir, "clus_dat", 3).data;
        // Byte 5 of record 3 is (32 * 3 + 5) & 0xff = 101. The & 0xff turns the signed Java byte
        // back into 0..255 before the comparison.
        assertEquals(SampleProducts.sciClusDat(3, 5), clusDat[5] & 0xff);

        e2i.detachDataSet(nadir);
        e2i.closeProduct(prod);
    }

    @Test
    public void aProductRemovedTwiceLeavesTheStoreEmpty() throws Exception {
        ProductStore store = new ProductStore();
        int ref = store.storeProduct(new SynerioDataFormat("//formats/").openProduct(SampleProducts.writeSciaL1b(tmp.getRoot())));
        store.removeProductFromStore(ref);
        store.removeProductFromStore(ref);
        assertEquals(0, store.getProductCount());
    }
}
