/* Stand-in for glguerin.io.Pathname (Mac path library, not served by any registry):
   only the members ncsa.hdf.hdflib.Native calls, built on java.io.File paths. */
package glguerin.io;

import java.io.File;

public class Pathname {

    private String path;

    public Pathname() {
        path = "";
    }

    public Pathname(File file) {
        path = file.getPath();
    }

    /** Appends a name or relative path to this path. */
    public void addPath(String name) {
        path = (path.length() == 0) ? name : new File(path, name).getPath();
    }

    public String getPath() {
        return path;
    }
}
