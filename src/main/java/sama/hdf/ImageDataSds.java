/*
 * Creates an HDF scientific data set when constructed and fills it one row per write call, with
 * count tracking the next row. createSds turns off fill mode, creates the data set through the
 * file's SD interface and, if units is non-empty, attaches them as a UTF-8 attribute. write builds
 * a one-row hyperslab from dim. close ends access and resets the handle.
 */
package sama.hdf;

import java.io.IOException;

import ncsa.hdf.hdflib.HDFException;
import ncsa.hdf.hdflib.HDFLibrary;

public class ImageDataSds extends HdfObject {

    private final static boolean DEBUG = false;
    private String name;
    private String units;
    private int hdfType;
    private int[] dim;
    /**
     * Next row to write. Once it reaches the row count, further writes are ignored.
     */
    private int count;

    public ImageDataSds(HdfFile hdfFile, String name, String units,
                        int[] dim, int hdfType) throws IOException {
        super(hdfFile);
        this.name = name;
        this.units = units;
        this.hdfType = hdfType;
        this.dim = dim;
        count = 0;
        createSds();
    }

    public final int getRef() {
        // An HDFException is reported as -1 rather than thrown.
        try {
            return (Hdf.lib.SDidtoref(id));
        } catch (HDFException ex) {
            return (-1);
        }
    }

    public void close() throws IOException {
        if (id == -1)
            return;
        try {
            checkFail(Hdf.lib.SDendaccess(id), "Error closing SDS object" + name);
        } catch (HDFException ex) {
            throw new IOException(ex.getMessage());
        } finally {
            // id is reset even when ending access fails, so a second close returns at once.
            id = -1;
        }
    }

    public void write(byte[] data) throws IOException {
        // count indexes dim[1] for 3-D data and dim[0] for 2-D data
        int rows = (dim.length == 3) ? dim[1] : dim[0];
        // Writes past the last row are dropped without any error.
        if (count >= rows)
            return;
        if (id == -1)
            throw new IOException("SDS closed prematurely");
        int[] start, edges;
        if (dim.length == 3) {
            // Example: dim {3,100,200} writes a 3x1x200 slab at row count, spanning the whole
            // first and last axes.
            start = new int[]{0, count, 0};
            edges = new int[]{dim[0], 1, dim[2]};
        } else {
            // Example: dim {100,200} writes a 1x200 slab starting at row count.
            start = new int[]{count, 0};
            edges = new int[]{1, dim[1]};
        }
        try {
            // A null stride means consecutive elements along each edge.
            boolean ok = Hdf.lib.SDwritedata(id, start, null, edges, data);
            if (!ok)
                throw new IOException("Error writing to HDF-SDS for row " + count);
        } catch (HDFException ex) {
            throw new IOException(ex.getMessage());
        }
        count++;
    }

    private void createSds() throws IOException {
        checkOpen();
        int file_id = getFileId();
        int sd_id = hdfFile.openSDInterface();

        try {
            // Fill mode is turned off before creation, so rows are not prefilled.
            boolean ok = Hdf.lib.SDsetfillmode(sd_id, false);
            if (!ok)
                throw new IOException("Error unsetting HDF-Sds fill mode.");

            id = Hdf.lib.SDcreate(sd_id, name, hdfType, dim.length, dim);
            if (id == -1)
                throw new IOException("Error creating HDF-Sds object : " + name);
        } catch (HDFException ex) {
            throw new IOException(ex.getMessage());
        }

        try {
            if (units != null && units.length() > 0) {
                byte[] unitBytes = units.getBytes("UTF8");
                boolean ok = Hdf.lib.SDsetattr(id, "units",
                                                      4, unitBytes.length, unitBytes);
                if (!ok)
                    throw new IOException("Error setting HDF-SD field units for : " + name);
            }
        } catch (HDFException ex) {
            throw new IOException(ex.getMessage());
        }
    }
}
