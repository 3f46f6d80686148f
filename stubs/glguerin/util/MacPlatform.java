/* Stand-in for glguerin.util.MacPlatform (Mac path library, not served by any registry):
   only the member ncsa.hdf.hdflib.Native calls. */
package glguerin.util;

public final class MacPlatform {

    private MacPlatform() {}

    /** True only on the classic Mac OS Java runtime (MRJ), which no current platform is. */
    public static boolean isMRJ() {
        return false;
    }
}
