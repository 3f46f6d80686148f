package synerio.io;

import java.io.IOException;
import java.util.NoSuchElementException;

import pds.io.PdsProductFile;

import sama.dataset.DataSetLocation;
import sama.dataset.meta.DataFileFormatEntry;
import sama.util.Debug;

/**
 * A custom record-variable data set subclass for Level 0 data products,
 * whose record lengths are derived from the Proprietary Data Field Length
 * field of each record.
 */
public class Level0DataSet
	extends CustomDataSet
{
	private static final boolean _DEBUG = false;

	/**
	 * Constructor. Constructs a custom MERIS Level 0 Data Set, given a suitable
	 * file location and container file format description (entry).
	 *
	 * @param theEntry    the data set description
	 * @param theLocation the location of the data set on some file
	 *
	 * @throws IOException when some I/O error occurs
	 * @throws ClassNotFoundException  when a required class could not be found
	 */
	public Level0DataSet(DataFileFormatEntry theEntry, DataSetLocation theLocation)
		throws IOException, ClassNotFoundException
	{
		super(theEntry, theLocation);
	}

	/**
	 * Builds the segment map. With a record size from the DSD, one segment covers all records.
	 * Otherwise only the first four records are scanned here, and seekRecord appends segments for
	 * later records on demand.
	 */
	protected void createRecordMap()
	{
		DataSetLocation location = getLocation();

		if (haveRecordSizeFromDsd()) {
			// Constant size records - do it the simple way.
			location.defineSegment(1, location.getRecordCount(), location.getRecordLength());
		} else {
			// Variable size records follow a complicated path!
			try {
				// Setup data set with information from first 4 records,
				// allowing for the corruption of the PDFL field!

				final int OFS_PDFL = 24;  // Data set offset to 16-bit PDFL field
				final int LEN_SPH = 32;  // Length of SPH
				final int FUZZ = 7;  // Allowance for PDFL field corruption

				int recCount = 0;

				PdsProductFile prod = (PdsProductFile) location.getDataFile();

				long ofs = location.getFileOffset(); // Current record offset

				// Record length is the 16-bit PDFL value plus the SPH and the corruption
				// allowance: a PDFL of 1000 gives 1000 + 32 + 7 = 1039 bytes.
				int recLen = prod.readShort(ofs + OFS_PDFL) + LEN_SPH + FUZZ;  // Current record length

				int segFirst = 1;  // Current segment start record number
				int segRecLen0 = recLen;  // Current segment record length

				recCount = location.getRecordCount();  // Number of records in data set

				ofs += recLen;  // Advance to next record

				int max = Math.min(recCount, 4);  // Process first 4 records

				// Records are numbered from 1, and record 1 was read above, so scanning resumes at
				// record 2.
				for (int i = 2; i <= max; ++i) {
					recLen = prod.readShort(ofs + OFS_PDFL) + LEN_SPH + FUZZ;

					ofs += recLen;  // Advance to next record

					// A change in length closes the segment of records segFirst..i-1 and starts a
					// new one at record i.
					if (recLen != segRecLen0) {
						// Descriptor of last segment will be defined below!

						location.defineSegment(segFirst, i - segFirst, segRecLen0);

						segFirst = i;
						segRecLen0 = recLen;
					}
				}

				// Define segment information

				location.defineSegment(segFirst, 1 + max - segFirst, segRecLen0);
			} catch (IOException ioe) {
				// On a read failure, only the segments defined before it stay in the map.
				Debug.printStackTrace(ioe);
			}
		}
	}

	/**
	 * Seeks the data set's location to the record with the given index.
	 * Segments beyond the last known one are defined on the fly, as far as
	 * needed to reach the seeked record.
	 *
	 * @param  recordIndex      the index of the record to seek
	 * @return the result of the location's seek to the record
	 * @throws IOException  when some I/O error occurs
	 */
	public int seekRecord(int recordIndex)
		throws IOException, NoSuchElementException
	{
		if (haveRecordSizeFromDsd()) {
			// Constant-size records - be simple!
			return location.seekRecord(recordIndex);
		} else {
			// Variable size records follow a complicated path!
			final int OFS_PDFL = 24;  // Data set offset to 16-bit PDFL field
			final int LEN_SPH = 32;  // Length of SPH
			final int FUZZ = 7;  // Allowance for PDFL field corruption

			final DataSetLocation.Segment currSegment = location.getLastSegment();

			// Index of the first record following the current last segment
			int currSegmentSize = currSegment.getFirstRecord()
								  + currSegment.getRecordCount();

			int totalRecords = location.getRecordCount();  // Number of records in data set

			// Records below this index are already covered by defined segments and need no scan.
			if (recordIndex < currSegmentSize) {
				// Seeked record is in current segment
				return location.seekRecord(recordIndex);
			} else {
				// Setup data set with information of following records!

				int i = currSegmentSize;

				PdsProductFile prod = (PdsProductFile) location.getDataFile();

				long ofs = currSegment.getOffsetOfNextSegment();  // Current record offset
				int recLen = prod.readShort(ofs + OFS_PDFL) + LEN_SPH + FUZZ;  // Current record length
				int segRecLen0 = recLen;    // Current segment record length

				int segmentRecordCount = 0;
				int segFirst = currSegmentSize;  // Current segment start record number

				while (true) {
					if (i > totalRecords) {
						if (segmentRecordCount > 0) {
							location.defineSegment(segFirst, segmentRecordCount,
												   segRecLen0);
						}
						return location.seekRecord(recordIndex);
					}

					// The first pass re-reads the record at ofs, so it matches segRecLen0 and
					// closes no segment.
					recLen = prod.readShort(ofs + OFS_PDFL) + LEN_SPH + FUZZ;

					ofs += recLen;  // Advance to next record

					if (recLen != segRecLen0) {
						location.defineSegment(segFirst, segmentRecordCount,
											   segRecLen0);

						segRecLen0 = recLen;
						segmentRecordCount = 0;
						segFirst = i;

						// Besides the end-of-data check above, the loop also ends here. That
						// happens once a segment boundary lies past the requested record or past
						// the record count.
						if (i > recordIndex || i > totalRecords) {
							return location.seekRecord(recordIndex);
						}
					}

					++i;
					++segmentRecordCount;
				}
			}
		}
	}  // seekRecord
}
