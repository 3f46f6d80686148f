/*
 * Fills a LexCache sized to exactly two blocks, with two cells written at once. The first cell
 * writes one char more than a block holds, so it needs a third block while both blocks are still
 * held. The test checks that cell B's text survives and that cell A, if still cached, reads back
 * only its own chars.
 */
package ice.iblite;

import static org.junit.Assert.assertEquals;

import java.net.URL;

import org.junit.Test;

public class LexCacheTest {

    /** A cache of two blocks, both held by cells being written: the first cell needs a third. */
    @Test(timeout = 10000)
    public void aLockedCellIsNotFreedWhenTheCacheIsFull() throws Exception {
        LexCache cache = new LexCache(2 * LexCache.BLOCKSIZE);
        URL a = new URL("http://localhost/a.html"), b = new URL("http://localhost/b.html");
        LexCacheCell cellA = cache.createCell(a, "UTF-8");
        LexCacheCell cellB = cache.createCell(b, "UTF-8");
        // i runs from 0 to BLOCKSIZE inclusive, so BLOCKSIZE + 1 chars are written.
        for (int i = 0; i <= LexCache.BLOCKSIZE; i++)
            cellA.write('a');
        for (int i = 0; i < 10; i++)
            cellB.write('b');
        cellA.finish();
        cellB.finish();
        LexCacheCell readB = cache.getCell(b);
        char[] text = new char[20];
        // read returns the count read, here 10, which bounds the string.
        assertEquals("bbbbbbbbbb", new String(text, 0, readB.read(text, 0, 20)));
        LexCacheCell readA = cache.getCell(a);
        // Cell A may be dropped for lack of room, so it is checked only if present; then all of
        // its chars must come back with none from cell B.
        if (readA != null) {
            char[] all = new char[LexCache.BLOCKSIZE + 1];
            assertEquals(all.length, readA.read(all, 0, all.length));
            assertEquals(-1, new String(all).indexOf('b'));
        }
    }
}
