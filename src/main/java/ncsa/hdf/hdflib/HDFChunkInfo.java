package ncsa.hdf.hdflib;

/**
 * The general chunking information of an HDF file. User should work with
 * any one of its subclasses: HDFOnlyChunkInfo,HDFCompChunkInfo, or
 * HDFNBITCompInfo.
 */

public class HDFChunkInfo {
    /** The type of chunks in an HDF file. The possible values of ctype can be
     * one of the following predefined constants:
     *<ul>
     *<li>HDFConstants.SPECIAL_NONE -- No chunks
     *<li>HDFConstants.SPECIAL_CHUNK_ONLY -- Chunks with no compressions
	 *<li>HDFConstants.SPECIAL_COMP -- Chunks with transparent compressions
     *</ul>
     */
    public int ctype;

    /** The constructor of this class. Other constructors of this class
     * (and its subclasses) will call this one. The chunk type starts as 0
     * (no chunks).
     */
    public HDFChunkInfo () {ctype = 0;}
}
