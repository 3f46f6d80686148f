/*
 * Wraps an HDF vgroup. The constructor attaches a new group for writing, records its reference and
 * sets its name and class; if naming or setting the class fails, it detaches the group again. An
 * open group accepts nested vgroups, vdata and SDS members, and each add first checks that both
 * the file and the group are open. reopen re-attaches the same group by its stored reference.
 * DataSet adds a chain of child groups for variable-length data and closes each child when the
 * next one is created.
 */
package sama.hdf;

import java.io.IOException;

import ncsa.hdf.hdflib.HDFConstants;
import ncsa.hdf.hdflib.HDFException;
import ncsa.hdf.hdflib.HDFLibrary;

public class VGroup extends HdfObject {

    /**
     * The reference number is kept after close, so reopen can attach to the same group.
     */
    private int ref = -1;
    private final static boolean DEBUG = false;

    public VGroup(HdfFile hdfFile, String name, String className) throws IOException {
        super(hdfFile);
        createVGroup(name, className);
    }

    public final int getRef() {
        return (ref);
    }

    public final int addVGroup(VGroup group) throws IOException {
        checkOpen();
        int add_id = group.getId();
        int vd_index = -1;
        try {
            vd_index = Hdf.lib.Vinsert(id, add_id);
        } catch (HDFException ex) {
            throw new IOException(ex.getMessage());
        }
        if (vd_index == -1)
            throw new IOException("Error adding VGroup to VGroup");
        // Returns the inserted group's id, not the index that Vinsert reports.
        return (add_id);
    }

    public final int addVData(VData vd) throws IOException {
        checkOpen();
        int add_id = vd.getId();
        int vd_index = -1;
        try {
            vd_index = Hdf.lib.Vinsert(id, add_id);
        } catch (HDFException ex) {
            throw new IOException(ex.getMessage());
        }
        if (vd_index == -1)
            throw new IOException("Error adding VData to VGroup");
        return (add_id);
    }

    public final void addSds(Sds sds) throws IOException {
        checkOpen();
        // A closed SDS is skipped without raising an error.
        if (sds.getId() == -1)
            return;
        int sds_ref = sds.getRef();
        int c = -1;
        try {
            // SDS members are linked by tag and reference, using the numeric data group tag,
            // rather than through Vinsert.
            c = Hdf.lib.Vaddtagref(id, HDFConstants.DFTAG_NDG, sds_ref);
        } catch (HDFException ex) {
            throw new IOException(ex.getMessage());
        }
        if (c == -1)
            throw new IOException("Error adding Sds to VGroup");
    }

    public void close() throws IOException {
        if (id == -1)
            return;
        try {
            Hdf.lib.Vdetach(id);
        } catch (HDFException ex) {
            throw new IOException(ex.getMessage());
        } finally {
            id = -1;
        }
    }

    protected void checkOpen() throws IOException {
        super.checkOpen();
        if (id == -1)
            throw new IOException("VGroup is not open.");
    }

    protected void reopen() throws IOException {
        // Closing first releases the previous handle and resets id before the new attach replaces
        // it.
        close();
        int file_id = getFileId();
        hdfFile.openVInterface();
        try {
            id = Hdf.lib.Vattach(file_id, ref, "w");
            checkFail(id, "Error creating HDF-VGroup object");
        } catch (HDFException ex) {
            throw new IOException(ex.getMessage());
        }
    }

    private void createVGroup(String name, String className) throws IOException {
        // The base check is used here because this class's checkOpen would reject the group while
        // id is still -1.
        super.checkOpen();

        int file_id = getFileId();
        int hdfRecordSize = 0;
        hdfFile.openVInterface();
        try {
            // ref is still -1 at this point, which makes Vattach create a new vgroup instead of
            // opening an existing one.
            id = Hdf.lib.Vattach(file_id, ref, "w");
            checkFail(id, "Error creating HDF-VGroup object");
        } catch (HDFException ex) {
            throw new IOException(ex.getMessage());
        }
        try {
            ref = Hdf.lib.VQueryref(id);
            checkFail(ref, "Error getting HDF-VGroup ref");
        } catch (HDFException ex) {
            throw new IOException(ex.getMessage());
        }
        try {
            try {
                boolean ok = Hdf.lib.Vsetname(id, name);
                checkFail(ok, "Error naming HDF-VGroup object");
                ok = Hdf.lib.Vsetclass(id, className);
                checkFail(ok, "Error setting class of HDF-VGroup object");
            } catch (HDFException ex) {
                throw new IOException(ex.getMessage());
            }
        } catch (RuntimeException ex) {
            // detach the half-initialised group before propagating the failure
            try {
                if (id != -1)
                    Hdf.lib.Vdetach(id);
            } catch (HDFException ce) {
            }
            throw ex;
        } catch (IOException ex) {
            try {
                if (id != -1)
                    Hdf.lib.Vdetach(id);
            } catch (HDFException ce) {
            }
            throw ex;
        }
    }

    public static class DataSet extends VGroup {

        /**
         * Current child group for variable-length data; null until it is first requested.
         */
        private VGroup varLenVGroup = null;
        /**
         * Counts the child groups created and supplies the number for each name, starting at 1.
         */
        private int varLenVGroupCounter = 0;
        private String varLenVGroupName = null;

        public DataSet(HdfFile hdfFile, String name) throws IOException {
            super(hdfFile, name, "PDS Data Set Record");
        }

        public void close() throws IOException {
            if (varLenVGroup != null)
                varLenVGroup.close();
            super.close();
        }

        public VGroup getVarLenVGroup() throws IOException {
            if (varLenVGroup == null)
                incrementVarLenVGroup();
            return (varLenVGroup);
        }

        public VGroup incrementVarLenVGroup() throws IOException {
            if (varLenVGroup != null) {
                varLenVGroup.close();
            }
            // The previous child is closed before the next is created, so this data set holds at
            // most one child handle open.
            varLenVGroupCounter++;
            varLenVGroupName = mkName(varLenVGroupCounter);
            varLenVGroup = new VGroup(hdfFile, varLenVGroupName, "Var Len Data");
            // Linking goes through this group's own handle, so the data set must still be open.
            super.addVGroup(varLenVGroup);
            return (varLenVGroup);
        }

        // Builds a name of the form 'v' + hundreds + tens + units digits.
        private static final String mkName(int i) {
            // Example: i = 123 gives hundreds 1, tens (123 - 100) / 10 = 2 and units 123 - 120 =
            // 3, so the name is 'v123'; i = 7 gives 'v007'.
            int hundreds = i / 100;
            int hundredsPart = hundreds * 100;
            int tens = (i - hundredsPart) / 10;
            int upperPart = hundredsPart + tens * 10;
            StringBuffer buf = new StringBuffer(4);
            buf.append('v');
            buf.append(hundreds);
            buf.append(tens);
            buf.append(i - upperPart);
            return (buf.toString());
        }
    }
}
