package ncsa.hdf.hdflib;

/**
 * The compression model of a chunk (see HDFCompChunkInfo.cmodel). It is
 * expected to be null for most compression models and is only set for
 * models using adaptive entropy coding; it carries no fields of its own.
 */

public class HDFCompModel {

    /** The constructor of this class.
     */
    public HDFCompModel () {}
}
