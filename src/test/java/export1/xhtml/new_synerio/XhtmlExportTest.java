/*
 * Writes an extra-information XML file into a temporary folder and runs XhtmlExport.main on the
 * shipped database and its ASAR instrument. It then checks pages in a fixed nested directory of
 * the output folder. The extra file names one record page path and one field, and the last check
 * proves that its extra_description text reaches the written record page.
 */
package export1.xhtml.new_synerio;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * XhtmlExport writes an instrument of the shipped format database as XHTML pages, with the extra
 * information (parsed by ExtraInfo) merged by record struct name.
 */
public class XhtmlExportTest {

    /**
     * This is a relative path, so the test must run with the project base as its working
     * directory.
     */
    static final String ROOT = "src/main/resources/formats";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Decodes the whole file as UTF-8 so the substring checks see the exported text.
     */
    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void pagesNameProductsRecordsAndFieldsWithExtraInfo() throws Exception {
        File extra = tmp.newFile("extra.xml");
        Files.write(extra.toPath(), ("<extraInfo><record path=\"synerio/ASA_CROSS_SPECTRA_MDS.html\">"
                + "<field name=\"real_spectra\" description=\"Real part\" extra_description=\"Half of the bins\"/>"
                + "</record></extraInfo>").getBytes(StandardCharsets.UTF_8));
        // every path is resolved under the root
        String extraPath = Paths.get(ROOT).toAbsolutePath().relativize(extra.toPath().toAbsolutePath()).toString();
        // The extra path above climbs from the absolute root to the temporary file with ..
        // segments, because the exporter takes it relative to the root.
        File out = tmp.newFolder("html");
        // The arguments are the root, the database, the instrument file, the output folder and the
        // extra file path.
        XhtmlExport.main(new String[] {ROOT, "synerio/synerio.xml", "synerio/ASAR.xml", out.getPath(), extraPath});

        // Every page check is under this path: the index lists the product, the product page names
        // its record, and the record page shows a field and the merged extra text.
        File df = new File(out, "eph/cntr/asar/cntr/asardf/cntr");
        assertTrue(read(new File(df, "index.html")).contains(">ASA_WVS_1P<"));
        assertTrue(read(new File(df, "1p/cntr/ASA_WVS_1P/data/data-formats.html")).contains("ASA_CROSS_SPECTRA_MDS"));
        String rec = read(new File(df, "asarrec/cntr/ASA_CROSS_SPECTRA_MDS/data/data-formats.html"));
        assertTrue(rec.contains("zero_doppler_time"));
        assertTrue(rec.contains("Half of the bins"));
    }
}
