/*
 * Checks that ExportToIecf writes nothing for the shipped database, then runs it on a copied
 * database whose SCIAMACHY instrument is renamed RA2MWR_PRODUCT. The resulting text file is
 * checked for exact structure descriptions, and a copy with one member removed is fed to
 * IecfStructureComparisonUtility, whose report must name that member.
 */
package export.test;

import static export.test.CHeaderExportTest.DB;
import static export.test.CHeaderExportTest.ROOT;
import static export.test.CHeaderExportTest.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ExportToIecf exports only the AUX_AUXDATA and RA2MWR_PRODUCT instruments, and
 * IecfStructureComparisonUtility compares its output.
 */
public class IecfExportTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void shippedInstrumentsAreNotExported() throws Exception {
        File out = tmp.newFolder("iecf");
        ExportToIecf.main(new String[] {ROOT, DB, out.getPath()});
        // An empty output folder shows that no instrument in the shipped database was exported.
        assertEquals(0, out.list().length);
    }

    @Test
    public void exportedInstrumentGivesEntriesThatCompare() throws Exception {
        // a copy of the shipped database with the SCIAMACHY instrument under an exported name
        Path db = tmp.newFolder("db").toPath();
        // Files.walk visits a folder before its contents, so each directory exists before files
        // are copied into it; try-with-resources closes the stream.
        try (Stream<Path> files = Files.walk(Paths.get(ROOT))) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = db.resolve(Paths.get(ROOT).relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(to); else Files.copy(p, to);
            }
        }
        Path ins = db.resolve("synerio/SCIAMACHY.xml");
        // Only the first name attribute whose value is capitals and underscores is replaced.
        Files.write(ins, read(ins.toFile()).replaceFirst("name=\"[A-Z_]*\"", "name=\"RA2MWR_PRODUCT\"").getBytes(StandardCharsets.UTF_8));
        File out = tmp.newFolder("iecf");
        ExportToIecf.main(new String[] {db.toString(), DB, out.getPath()});

        File ref = new File(out, "RA2MWR_PRODUCT.txt");
        String txt = read(ref);
        // The expected text fixes the exact layout: tab, dash, member name, type and trailing
        // newline.
        assertTrue(txt.contains("DESCRIPTION OF STRUCTURE : SCI_GEOLOCATION\nMEMBERS : \n\t - dsr_time is mjd Structure\n"));
        assertTrue(txt.contains("\t - coord_grd is an array 4 uc Structure\n\t\tCorner coordinates of the state \n"));

        File changed = new File(out, "new.txt");
        // Removes the orb_phase member line together with its tab-indented description line.
        Files.write(changed.toPath(), txt.replace("\t - orb_phase is fl Structure\n\t\torb_phase \n", "").getBytes(StandardCharsets.UTF_8));
        File cmp = tmp.newFolder("cmp");
        IecfStructureComparisonUtility.main(new String[] {ref.getPath(), changed.getPath(), cmp.getPath()});
        // The report name is built from both file names without dots, as in the C header test.
        assertTrue(read(new File(cmp, "RA2MWR_PRODUCT_txtnew_txt.txt")).contains("Not in new :: CNode name :- orb_phase is fl Structure:"));
    }
}
