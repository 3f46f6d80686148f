package ncsa.hdf.hdflib;

/**
 * The information for a chunked and compressed data element of
 * a given HDF file. This class is a subclass of HDFChunkInfo
 * plus a few compression related attributes. Please refer
 * to the HDF Reference Manual for explanations and possible
 * values of all fields of this class.
 */

public class HDFCompChunkInfo extends HDFChunkInfo {
    /** The sizes of all dimensions of a chunk. The length of this
     * array is assumed to be <tt>32</tt>. If a data element does
     * not have such a number of dimensions then zeroes will be
     * padded to the rest elements of this array
     */
    public int chunk_lengths[] = new int[32];

    /** The same as one of prdefined compression codes such as
     * specified in the definition of HDFDeflateCompInfo.DEFLATE
     */
    public int comp_type = 0;

    /** The model type of a chunk.The default is 0
     */
    public int model_type = 0;

    /** The compression info of a chunk describing the compression
     * type used in this chunk.
     */
    public  HDFCompInfo    cinfo = null;

    /** The compression model of a chunk. This is expected to be
     * null for most compression modeles and will be other than
     * null for modeles using adaptive entroy coding (AEC).
     */
    public  HDFCompModel   cmodel = null;

    /** The default constructor of this class. All its fields will be
     * initialized with the default values
     */
    public HDFCompChunkInfo () {
	// The base constructor sets ctype to 0, so the value 3 below must follow it or it would be
	// reset.
	super();
	// chunks with transparent compression
	ctype = 3;
    };

    /** The constructor of this class.
     * @param cl the sizes of all dimensions of a chunk
     * @param t the compression type applied on a chunk
     * @param mt the compression model type
     * @param cinfo the compression info
     * @param cmdl the compression model
     */
    public HDFCompChunkInfo (int cl[], int t, int mt,
			     HDFCompInfo cinfo,
			     HDFCompModel cmdl) {
      super();
      ctype = 3;
      // The caller's array is stored as given and replaces the default 32-element array, so later
      // changes to it show through here. Its length is not checked.
      chunk_lengths = cl;
      comp_type = t;
      model_type = mt;
      // Both cinfo and cmodel are stored as given and may be null.
      this.cinfo = cinfo;
      cmodel = cmdl;
    }
}
