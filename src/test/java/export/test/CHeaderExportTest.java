/*
 * Runs ExportToCheaders on the format database into a temporary folder, checks text in the
 * generated headers, then feeds them to CStructureComparisonUtility and CompareStructs. Each test
 * builds its own headers through headers(), so no test depends on files written by another. The
 * comparison tests write a changed copy of ASA_PRODUCT.h without its max_real member and check the
 * written report, and also capture what CompareStructs prints on standard output.
 */
package export.test;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ExportToCheaders on the shipped format database, and the two C header comparisons on its output.
 */
public class CHeaderExportTest {

    /** The format database that ships with the program, unpacked, as the tools read it. */
    static final String ROOT = "src/main/resources/formats";
    /**
     * IecfExportTest reuses ROOT, DB and read through static imports, so changing them changes
     * both test classes.
     */
    static final String DB = "synerio/synerio.xml";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Reads the whole file as UTF-8.
     */
    static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Arguments are the root folder, the database path and the output folder; the headers land
     * directly in the returned folder.
     */
    private File headers() throws IOException {
        File out = tmp.newFolder("h");
        ExportToCheaders.main(new String[] {ROOT, DB, out.getPath()});
        return out;
    }

    @Test
    public void headerPerInstrumentHoldsTheRecordStructs() throws Exception {
        File out = headers();
        String h = read(new File(out, "ASA_PRODUCT.h"));
        assertTrue(h.contains("#ifndef __ASA_PRODUCT__"));
        assertTrue(h.contains("/*VERSION = B4*/"));
        assertTrue(h.contains("typedef struct _ASA_CROSS_SPECTRA_MDS {"));
        assertTrue(h.contains("mjd zero_doppler_time ;"));
        assertTrue(h.contains("uc real_spectra[12] ;"));
        // inline structures get their own typedef; a variable count becomes a pointer
        String sci = read(new File(out, "SCI_PRODUCT.h"));
        assertTrue(sci.contains("typedef struct _geo_struct {"));
        assertTrue(sci.contains("uc *geo ;"));
    }

    @Test
    public void comparisonsNameStructsAndMembersMissingOnEitherSide() throws Exception {
        File out = headers();
        File ref = new File(out, "ASA_PRODUCT.h");
        File changed = new File(out, "new.h");
        // With (?m) the ^ matches at every line start, so the whole line declaring max_real,
        // newline included, is dropped.
        Files.write(changed.toPath(), read(ref).replaceAll("(?m)^.* max_real ;.*\n", "").getBytes(StandardCharsets.UTF_8));
        File cmp = tmp.newFolder("cmp");

        CStructureComparisonUtility.main(new String[] {ref.getPath(), changed.getPath(), cmp.getPath()});
        // The report name joins both input names without their dots: ASA_PRODUCT.h and new.h give
        // ASA_PRODUCT_hnew_h.txt.
        String r = read(new File(cmp, "ASA_PRODUCT_hnew_h.txt"));
        assertTrue(r.contains("Not in new :: CNode type fl name max_real"));

        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Standard output is redirected to catch what CompareStructs prints; the finally block
        // restores it even if main throws.
        System.setOut(new PrintStream(buf, true));
        try {
            // Compares the ASA header with the MER header; the checks expect a MER struct in the
            // output and no ASA struct.
            CompareStructs.main(new String[] {ref.getPath(), new File(out, "MER_PRODUCT.h").getPath()});
        } finally {
            System.setOut(old);
        }
        assertTrue(buf.toString().contains("struct :_MER_RADIANCE_MDS:"));
        assertTrue(!buf.toString().contains("struct :_ASA_"));
    }

    @Test
    public void comparisonsReadStructsWithTheBraceOnTheNextLine() throws Exception {
        File out = headers();
        File ref = new File(out, "ASA_PRODUCT.h");
        File changed = new File(out, "new.h");
        // Each opening brace is moved to its own line before max_real is deleted, so the
        // comparison must parse that layout too.
        Files.write(changed.toPath(), read(ref).replace(" {\n", "\n{\n").replaceAll("(?m)^.* max_real ;.*\n", "").getBytes(StandardCharsets.UTF_8));
        File cmp = tmp.newFolder("cmp");

        CStructureComparisonUtility.main(new String[] {ref.getPath(), changed.getPath(), cmp.getPath()});
        String r = read(new File(cmp, "ASA_PRODUCT_hnew_h.txt"));
        assertTrue(r.contains("Not in new :: CNode type fl name max_real"));
        // The run of blank lines means nothing is listed as missing from the old file, since the
        // only change is a removal.
        assertTrue(r.contains("Not in the Old File \n\n\n\n\n"));

        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            CompareStructs.main(new String[] {ref.getPath(), changed.getPath()});
        } finally {
            System.setOut(old);
        }
        assertTrue(!buf.toString().contains("struct :_ASA_"));
    }
}
