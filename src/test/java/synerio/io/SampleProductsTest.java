/*
 * Each test writes a synthetic product into the temporary folder through SampleProducts and opens
 * it with one SynerioDataFormat shared by the whole class. It then checks the product's header
 * values, the class chosen for each data set and the decoded field values. Expected numbers come
 * from the same SampleProducts constants and formulas that wrote the files, so writer and reader
 * must agree. The record and value helpers shorten the path from a data set name to one field
 * element. The last test expects a product of an unknown reference-document version to be refused.
 */
package synerio.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pds.io.PdsProductFile;
import pds.lang.UnknownFileFormatException;

import sama.dataset.DataSet;
import sama.dataset.DataSetRecord;

/**
 * Each sample product opens through the shipped format database (//formats/)
 * as the program opens it, and known values read back from every data set.
 */
public class SampleProductsTest {

    /**
     * As a class rule the folder lasts for all tests and is removed after the last, so products
     * written into its root by different tests sit side by side.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Static so the format database is read once for all tests; it stays null until loadFormat has
     * run.
     */
    private static SynerioDataFormat format;

    @BeforeClass
    public static void loadFormat() throws Exception {
        format = new SynerioDataFormat("//formats/");
    }

    /**
     * Looks the data set up through its DSD name and builds the record at the given index.
     */
    private static DataSetRecord record(PdsProductFile p, String dataSet, int index) throws Exception {
        return p.getDsd(dataSet).getDataSet().newDataSetRecord(index);
    }

    /**
     * Scalar fields are read at element 0; array fields are read at the given element.
     */
    private static double value(DataSetRecord r, String field, int index) {
        return r.getField(field).getDoubleValue(index);
    }

    @Test
    public void merisLevel1bOpensWithImageAndTiePoints() throws Exception {
        PdsProductFile p = format.openProduct(SampleProducts.writeMerisL1b(tmp.getRoot(), SampleProducts.REF_DOC));
        assertEquals("MER_RR__1P", p.getMph().getProductType());
        // The SPH field value comes back as an Object, so it is cast to Number before comparing
        // with the integer width.
        assertEquals(SampleProducts.MER_WIDTH, ((Number) p.getSph().getFieldValue("line_length")).intValue());
        DataSetRecord tie = record(p, SampleProducts.MER_TIE_ADS, 2);
        assertEquals(SampleProducts.merLatitude(1, 2), value(tie, "lat_tie_pt", 2), 1e-6);
        assertEquals(SampleProducts.merLongitude(1, 2), value(tie, "long_tie_pt", 2), 1e-6);
        DataSet rad = p.getDsd(SampleProducts.MER_RADIANCE_MDS).getDataSet();
        // Exact class comparison: a subclass chosen by the format would fail this check.
        assertEquals(MerisL1ImageDataSet.class, rad.getClass());
        assertEquals(SampleProducts.MER_LINES, rad.getRecordCount());
        // A delta of 0 means the radiance must decode exactly, with no rounding.
        assertEquals(SampleProducts.merRadiance(2, 5), value(rad.newDataSetRecord(3), "radiance", 5), 0);
    }

    @Test
    public void level0PacketHeaderReadsThroughCustomScript() throws Exception {
        PdsProductFile p = format.openProduct(SampleProducts.writeMerisL0(tmp.getRoot()));
        DataSet ds = p.getDsd(SampleProducts.MER_L0_MDS).getDataSet();
        // The custom script must give the level 0 data set its own class here.
        assertEquals(Level0DataSet.class, ds.getClass());
        DataSetRecord r = ds.newDataSetRecord(2);
        assertEquals(SampleProducts.L0_APID, value(r, "apid", 0), 0);
        assertEquals(SampleProducts.l0SequenceCount(2), value(r, "sequence_count", 0), 0);
        // The header stores the data byte count minus one, so 0 data bytes would read as -1.
        assertEquals(SampleProducts.L0_DATA_BYTES - 1, value(r, "packet_length", 0), 0);
    }

    @Test
    public void asarWaveSpectraReadThroughSph() throws Exception {
        PdsProductFile p = format.openProduct(SampleProducts.writeAsarWave(tmp.getRoot()));
        AsarCrossSpectraDataSet ds = (AsarCrossSpectraDataSet) p.getDsd(SampleProducts.ASA_SPECTRA_MDS).getDataSet();
        assertEquals(SampleProducts.ASA_FIRST_WL_BIN, ds.getFirstBinWavelength(), 1e-3);
        float[][] real = ds.getSpectrum(ds.newDataSetRecord(2), true);
        // One row per direction bin.
        assertEquals(SampleProducts.ASA_DIR_BINS, real.length);
        // row 1, wavelength bin 2 is element 1 * 4 + 2 of the stored half; min 0, max 255 scale by 1
        assertEquals(SampleProducts.asaReal(2, 6), real[1][2], 1e-3);
    }

    @Test
    public void starCatalogueReadsBothDataSets() throws Exception {
        PdsProductFile p = format.openProduct(SampleProducts.writeStarCatalogue(tmp.getRoot()));
        assertEquals(SampleProducts.GOM_STARS, value(record(p, "CAT_GENERAL", 1), "num_star", 0), 0);
        DataSetRecord star = record(p, "CAT_STAR_INFORMATION", 3);
        assertEquals(SampleProducts.gomStarId(3), value(star, "cat_star_id", 0), 0);
        assertEquals(SampleProducts.gomMagnitude(3), value(star, "visual_magnitude", 0), 1e-6);
    }

    @Test
    public void sciamachyStatesIndexTheNadirRecords() throws Exception {
        PdsProductFile p = format.openProduct(SampleProducts.writeSciaL1b(tmp.getRoot()));
        SciaStatesDataSet states = (SciaStatesDataSet) p.getDsd("STATES").getDataSet();
        assertEquals(SampleProducts.SCI_STATES, states.getGranuleCount());
        // Nadir record 3 falls within state 2.
        assertEquals(2, states.getNadirStateIndex(3));
        assertEquals(SampleProducts.SCI_STATE_ID, value(record(p, "STATES", 2), "state_id", 0), 0);
        assertEquals(189.5, value(record(p, "INSTRUMENT_PARAMS", 1), "alpha0_esm", 0), 1e-4);
        // corners of state 2 span latitudes 52 to 53
        assertEquals(53, states.getGranule(2).getGeographicArea().getBounds().getTopLeft().getLatitude().doubleValue(), 1e-6);
        DataSet nadir = p.getDsd("NADIR").getDataSet();
        DataSetRecord r = nadir.newDataSetRecord(3);
        // The record length must equal the written DSR size, or later records would be misaligned.
        assertEquals(SampleProducts.SCI_NADIR_DSR, r.getRecordLength());
        assertEquals(SampleProducts.sciClusDat(3, 5), value(r, "clus_dat", 5), 0);
        assertEquals(SampleProducts.SCI_CLUS_DAT, r.getField("clus_dat").getElementCount());
    }

    @Test
    public void unknownReferenceDocumentVersionIsRefused() throws Exception {
        // A fresh folder keeps this product out of the root, where the first test wrote its MERIS
        // product.
        File dir = tmp.newFolder();
        File f = SampleProducts.writeMerisL1b(dir, SampleProducts.UNKNOWN_REF_DOC);
        try {
            format.openProduct(f);
            // Reached only if openProduct returns. Any exception other than
            // UnknownFileFormatException propagates and fails the test.
            fail("opened a product of a version the database lacks");
        } catch (UnknownFileFormatException expected) {
        }
    }
}
