package ncsa.hdf.hdflib;

/**
 * The chunking information (without chunk-based compression) of
 * a data element of an HDF file. This class is a subclass of
 * HDFChunkInfo. Please refer to the HDF Reference Manual
 * for explanations and possible values of all fields of this class.
 */

public class HDFOnlyChunkInfo extends HDFChunkInfo {
  /** The sizes of all dimensions of a chunk. The length of this
   * array is assumed to be <tt>32</tt>. If a data element does
   * not have such a number of dimensions then zeroes will be
   * padded to the rest elements of this array
   */
    public int chunk_lengths[] = new int [32];

    /** The default constructor of this class. All fields will
     * be initialized with the default values.
     */
    public HDFOnlyChunkInfo () {
      super();
      // chunks with no compression
      ctype = 1;
    }

    /** The constructor of this class. It creates a fully-populate
     * chunk information object to be used to create a chunked
     * data element in an HDF file.
     * @param cl	the array of sizes of all dimensions of a chunk
     */
    public HDFOnlyChunkInfo (int cl[]) {
      super();
      // This overrides the 0 set by the base constructor. 1 marks chunks with no compression.
      ctype = 1;
      // The caller's array reference is kept as given, not copied. A null or shorter array
      // replaces the 32-element default.
      chunk_lengths = cl;
    }

}
