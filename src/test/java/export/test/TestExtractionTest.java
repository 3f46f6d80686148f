/*
 * Runs TestExtraction.main with the shipped root and database given twice and a temporary output
 * folder, then reads three of the written XML files back through the shared read helper. Each
 * check is an exact substring, so attribute order, quoting and spacing must match what the writer
 * emits.
 */
package export.test;

import static export.test.CHeaderExportTest.DB;
import static export.test.CHeaderExportTest.ROOT;
import static export.test.CHeaderExportTest.read;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * TestExtraction attaches the shipped database to itself and writes it with the attached names.
 */
public class TestExtractionTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesTheDatabaseWithAttachedNames() throws Exception {
        File out = tmp.newFolder("xml");
        // Source and target are the same root and database, so the database is attached to itself;
        // the last argument is the output folder.
        TestExtraction.main(new String[] {ROOT, DB, ROOT, DB, out.getPath()});

        assertTrue(read(new File(out, "synerio/synerio.xml")).contains("<linkToInstrument name=\"ASA_PRODUCT\" link=\"/synerio/ASA_PRODUCT.xml\" />"));
        String prod = read(new File(out, "synerio/products/ASA_WVS_1P.xml"));
        assertTrue(prod.contains("link=\"synerio/records/ASA_CROSS_SPECTRA_MDS.xml\" class=\"synerio.io.AsarCrossSpectraDataSet\"  cName=\"CROSS SPECTRA MDS\""));
        String rec = read(new File(out, "synerio/records/ASA_CROSS_SPECTRA_MDS.xml"));
        assertTrue(rec.contains("<field name=\"real_spectra\" units=\"-\" index=\"7\" cName="));
        assertTrue(rec.contains("<scalar class=\"IntegerU1\" len=\"1\" type=\"uc\"/>"));
    }
}
