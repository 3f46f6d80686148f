/*
 * Runs Idl.main on the SCIAMACHY sample with System.out redirected into a buffer. It checks the
 * printed version line, one field listing, and the hex dumps of record 1. The original stream is
 * restored in finally, so a failing run cannot leave later output going into the buffer.
 */
package synerio.e2i;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import synerio.io.SampleProducts;

public class IdlTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void printsVersionFieldsAndTheNadirDataOfRecordOne() throws Exception {
        File product = SampleProducts.writeSciaL1b(tmp.getRoot());
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(text, true));
        try {
            Idl.main(new String[] {product.getPath()});
        } finally {
            System.setOut(old);
        }
        String out = text.toString("US-ASCII");
        assertEquals("EV-1.0", out.substring(0, out.indexOf('\n')));
        assertTrue(out, out.contains("\n7:geo.pos_esm 8. a.  (deg)\n"));
        // subfields of the variable-length geo structure carry their record 1 data (pos_esm = 1.5f)
        assertTrue(out, out.contains("Struct:geo. Name:pos_esm Length:4 bytes Type:4 Dims:{1,} \n DATA: 0x3f c0 00 00"));
        int n = SampleProducts.SCI_CLUS_DAT;
        // Rebuilds the expected clus_dat dump. A " 0x" comes before every 16th byte, each byte is
        // two hex digits and a space, and an extra space follows every fourth byte. For record 1,
        // byte 0 is (32 * 1 + 0) & 0xff = 32, printed as 20.
        StringBuilder clusDat = new StringBuilder("Name:clus_dat Length:" + n + " bytes Type:1 Dims:{" + n + ",} \n DATA:");
        for (int k = 0; k < n; k++) {
            clusDat.append(k % 16 == 0 ? " 0x" : "").append(String.format("%02x ", SampleProducts.sciClusDat(1, k)))
                   .append(k % 4 == 3 ? " " : "");
        }
        assertTrue(out, out.contains(clusDat.toString()));
    }
}
