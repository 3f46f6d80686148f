/*
 * Acquires no HDF handle; the image is not stored and close just resets id.
 */
package sama.hdf;

import java.awt.Image;
import java.io.IOException;

public class IndexedColorImage extends HdfObject {

    public IndexedColorImage(HdfFile hdfFile, Image img) {
        super(hdfFile);
    }

    public void close() throws IOException {
        id = -1;
    }
}
