package ncsa.hdf.hdflib;

/**
 * The information for a compressed data element of a given HDF
 * file using the NBIT compression method. This class is a sublcass
 * of HDFNewCompInfo plus a set of NBIT related parameters.Please
 * refer to the HDF Reference Manual for explanations and possible
 * values of all fields of this class.
 */

public class HDFNBITCompInfo extends HDFNewCompInfo {
    /**
     * These fields are package-private and have no accessors here. Only this package can read
     * them.
     */
    int nt;	 /* type of data to be compressed */
    int sign_ext;  /* sign extension flag for output data */
    int fill_one;  /* fill one flag for input data */
    int start_bit; /* starting bit in data element */
    int bit_len;   /* number of bits to be compressed */

    /**
     * The default constructor of this class. All its fields
     * will be initialized with the default values.
     */
    public HDFNBITCompInfo() {
      super();
      // NBIT compression code
      ctype = 2;
    };

    /**
     * The constructor of this class.
     * @param Nt type of data to be compressed
     * @param Sign_ext sign extension flag for output data
     * @param Fill_one fill one flag for input data
     * @param Start_bit starting bit in data element
     * @param Bit_len number of bits to be compressed
     */
    public HDFNBITCompInfo(int Nt, int Sign_ext, int Fill_one,
			   int Start_bit, int Bit_len) {
      super();
      ctype    = 2;
      nt       = Nt;
      sign_ext = Sign_ext;
      fill_one = Fill_one;
      // No range check is made on start_bit or bit_len. The values are stored as given.
      start_bit   = Start_bit;
      bit_len  = Bit_len;
    }
}
