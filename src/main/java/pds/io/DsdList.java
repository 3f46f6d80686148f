package pds.io;

import java.io.IOException;
import java.util.Vector;

import sama.util.Debug;
import sama.util.UserInterfaceFeedback;

/**
 * Vector of Dsd entries kept sorted by increasing file offset. Entries added through add() are
 * first checked against their data set record format.
 */
public class DsdList extends Vector
{
	private PdsProductFile prod;
	private UserInterfaceFeedback ui;

	public DsdList(PdsProductFile prod, UserInterfaceFeedback ui)
	{
		this.ui = ui;
		this.prod = prod;
	}

	/**
	 * inserts the new Dsd into the Vector according to
	 * its increasing file offset position
	 */
	public void add(Dsd dsd)
	{
		checkDsd(dsd);
		addUnchecked(dsd);
	}

	/**
	 * inserts the new Dsd into the Vector according to
	 * its increasing file offset position.
	 * This does not check the validity of the Dsd.
	 */
	private void addUnchecked(Dsd dsd)
	{
		// Linear scan with a strict "<", so a Dsd whose offset equals an existing one is placed
		// after it, and equal offsets keep the order they were added in.
		for ( int i = 0; i < elementCount; i++ )
		{
			if ( dsd.offset < ((Dsd)elementData[i]).offset )
			{
				insertElementAt(dsd, i);
				return;
			}
		}
		addElement(dsd);
	}

	private void checkDsd(Dsd dsd)
	{
		try
		{
			int expectedLength;
			// Only fixed-length formats are compared. The format length replaces dsrSize only if
			// the user confirms; otherwise the DSD keeps its own value.
			if ( !dsd.isVariableLengthFormat() && dsd.dsrSize != (expectedLength = dsd.getDataSetRecordFormatLength()) )
			{
				// the DSD and the data set format appear to be inconsistent
				// ask the user if he wants to take the data format's value instead
				boolean OK = ui.confirm(
					"WARNING !\nThe Data Set Descriptor : " + dsd.name + "\n" +
					"has an unexpected value for the record length\n" +
					"DSD Record Length : " + dsd.dsrSize + "\n" +
					"Expected : " + expectedLength + "\nUse the expected Value ?\n" +
					"(NOTE that the format database may need updating)\n"
				);
				if ( OK )
				{
					// patch() is called on a DSD before each of its fields is changed, here and
					// throughout this class.
					dsd.patch();
					dsd.dsrSize = expectedLength;
					// totalSize is recomputed from the new record length, e.g. 10 records of 100
					// bytes gives 1000.
					dsd.totalSize = dsd.dsrCount * dsd.dsrSize;
				}
			}

			// A DSD flagged variable-length whose format is fixed-length is always corrected,
			// without asking the user.
			if ( dsd.isVariableLength() && !dsd.isVariableLengthFormat() )
			{
				int expectedLength1 = dsd.getDataSetRecordFormatLength();

				ui.warning(
					"WARNING !\nThe Data Set Descriptor : " + dsd.name + "\n" +
					"is unexpectedly marked as a variable record length\n" +
					"Expected length: " + expectedLength1 + "\nUsing the expected value\n" +
					"(NOTE that the format database may need updating)\n"
				);
				dsd.patch();
				dsd.dsrSize = expectedLength1;
				dsd.totalSize = dsd.dsrCount * dsd.dsrSize;
			}
		}
		catch ( Exception e )
		{
			// Any failure while loading the format only produces a warning. The Dsd is still
			// inserted, possibly with some fields already changed.
			Debug.printStackTrace(e);
			ui.warning(
				"WARNING !\nError loading the data format for the Data Set\n" +
				dsd.name + "\n"
			);
		}
	}

	/**
	 * checks if a Dsd overlaps the previous one, and
	 * if so asks the user if he wants to adjust the DSDs
	 */
	public void checkOverlap() throws IOException
	{
		// With no DSDs there is nothing to compare. An empty list leaves the loops below with no
		// first element.
		if ( elementCount == 0 )
		{
			// there aren't even any DSDs listed
			return;
		}

		Dsd lastDsd = (Dsd)elementData[elementCount-1];
		Dsd prevDsd = (Dsd)elementData[0];

		// A positive gapBeg means the first data set starts after firstDataSetOffset. A positive
		// overEnd means the last one runs past the end of the file, e.g. offset 1500 + size 600 in
		// a 2000-byte file gives 100. A negative overEnd means unused bytes at the end.
		long gapBeg = prevDsd.offset - prod.firstDataSetOffset;
		long overEnd = lastDsd.offset + lastDsd.totalSize - prod.getFileSize();
		boolean innerGaps = false;
		boolean innerOverlap = false;
		boolean inconsistencies = false;
		boolean fixedInconsistencies = false;
		
		long totalInnerGap = 0;
		long totalInnerOverlap = 0;
		long totalInconsistency = 0;

		prevDsd = (Dsd)elementData[0];

		for ( int i = 1; i < elementCount; i++ )
		{
			long prevEnd = prevDsd.offset + prevDsd.totalSize;
			long prevSize;
			if ( prevDsd.isVariableLength() )
			{
				prevSize = prevDsd.totalSize;
			}
			else
			{
				prevSize = prevDsd.dsrCount * prevDsd.dsrSize;
			}
			// Bytes by which totalSize exceeds dsrCount * dsrSize. For a variable-length DSD this
			// is always 0.
			long prevInconsistency = prevDsd.totalSize - prevSize;

			Dsd thisDsd;
			long overlap;
			if ( i < elementCount )
			{
				thisDsd = (Dsd)elementData[i];
				overlap = prevEnd - thisDsd.offset;
			}
			else
			{
				thisDsd = null;
				overlap = prevEnd - prod.getFileSize();
			}

			if ( overlap > 0 )
			{
				// An overlap exactly equal to the previous DSD's excess size is corrected in
				// place. For example, totalSize 1100 with 10 x 100-byte records and an overlap of
				// 100 sets totalSize to 1000.
				if ( prevInconsistency > 0 && prevInconsistency == overlap )
				{
					// the inconsistency may be fixable automatically
					// by adjusting the totalSize of the previous DSD
					// according to its dsrCount and dsrSize
					prevDsd.patch();
					prevDsd.totalSize = prevSize;
					prevInconsistency = 0;
					fixedInconsistencies = true;
				}
				else
				{
					innerOverlap = true;
					totalInnerOverlap += overlap;
				}
			}
			else if ( overlap < 0 )
			{
				if ( prevInconsistency < 0 && prevInconsistency == overlap )
				{
					// the inconsistency may be fixable automatically
					// by adjusting the totalSize of the previous DSD
					// according to its dsrCount and dsrSize
					prevDsd.patch();
					prevDsd.totalSize = prevSize;
					prevInconsistency = 0;
					fixedInconsistencies = true;
				}
				else
				{
					innerGaps = true;
					totalInnerGap -= overlap;
				}
			}
			
			if ( prevInconsistency != 0 )
			{
				inconsistencies = true;
				totalInconsistency += Math.abs(prevInconsistency);
			}

			prevDsd = thisDsd;
		}

		{
			long prevSize;
			// The loop only examines predecessors, so the last DSD's own size mismatch is checked
			// here.
			if ( lastDsd.isVariableLength() )
			{
				prevSize = lastDsd.totalSize;
			}
			else
			{
				prevSize = lastDsd.dsrCount * lastDsd.dsrSize;
			}
			long prevInconsistency = lastDsd.totalSize - prevSize;
			if ( prevInconsistency != 0 )
			{
				inconsistencies = true;
				totalInconsistency += Math.abs(prevInconsistency);
			}
		}

		if ( fixedInconsistencies )
		{
			ui.warning(
				"WARNING !\n" +
				"Some inconsistencies in the Data Set Desctriptors\n" +
				"have been remedied by fixing gaps or overlaps between data sets\n" +
				"see the notes at the end of the MPH or SPH listing for details"
			);
		}
		
		// only gaps, overlaps or inconsistencies need the user's attention
		if ( gapBeg != 0 || overEnd != 0 || innerGaps || innerOverlap || inconsistencies )
		{
			// When gaps and overlaps balance, shifting offsets alone realigns everything. If the
			// user declines, nothing is modified.
			if ( (gapBeg + totalInnerGap) == (totalInnerOverlap + overEnd) )
			{
				// the overlaps and the gaps exactly cancel each other out
				// ask the user if he wants to have the DSDs adjusted
				// anyway (the reported gaps or overlaps will vanish then)
				boolean OK = ui.confirm(
					"WARNING !\n" +
					"The data set file offsets overlap by " +
					(gapBeg + totalInnerGap) + " bytes\n" +
					"compensated for by similarly sized gaps\n" +
					"Adjust the DSD appropriately ?\n" +
					"(Reported in MPH & SPH listing)\n"
				);
				if ( !OK )
				{
					return;
				}
				// the sizes are left alone, only the DSD offsets
				// are adjusted further below
				inconsistencies = false;
			}
			else if ( (gapBeg + totalInnerGap + totalInconsistency) == (totalInnerOverlap + overEnd) )
			{
				// the overlaps and the inconsistencies in the data set sizes
				// exactly cancel each other out (together with any gaps)
				// same question to the user
				boolean OK = ui.confirm(
					"WARNING !\n" +
					"The data set file offsets overlap by " +
					(totalInnerOverlap + overEnd) + " bytes\n" +
					"compensated for by inconsistencies and gaps\n" +
					"Adjust the DSD appropriately ?\n" +
					"(Reported in MPH & SPH listing)\n"
				);
				if ( !OK )
				{
					return;
				}
				// the inconsistencies will now be removed
				// by adjusting the DSD sizes and offsets further below
			}
			else if ( gapBeg != 0 || innerGaps || innerOverlap || inconsistencies )
			{
				// "&&" binds tighter than "||", so this reads (gapBeg <= 0 && !innerGaps) ||
				// innerOverlap || inconsistencies || overEnd > 0.
				if ( gapBeg <= 0 && !innerGaps || innerOverlap || inconsistencies || overEnd > 0 )
				{
					// there are just too many errors
					// adjusting the DSDs won't fix the whole issue
					// the user needs to see the list and make a decision
					ui.warning(
						"ERROR !\n" +
						"There are too many inconsistencies in the Data Set Desctriptors\n" +
						"A gap has been found at the beginning of " + gapBeg + " (bytes)\n" +
						"A total of " + totalInnerGap + " (bytes) gap between data sets\n" +
						"A total of " + totalInnerOverlap + " (bytes) overlap in data sets\n" +
						"And a total inconsistency in data set sizes of " + totalInconsistency + " (bytes)\n"
					);
				}
				else
				{
					// some gap(s) but no overlaps and
					// no inconsistencies in the sizes of the data sets
					// nor any overlaps at the end
					// this may be a problem
					ui.warning(
						"WARNING !\n" +
						"Gaps totalling " + (gapBeg + totalInnerGap - overEnd) + " bytes have been detected\n" +
						"between some data sets.\n"
					);
				}
				// In these warning-only cases no DSD is adjusted.
				return;
			}
			else if ( overEnd > 0 )
			{
				// some data is overlapping at the end of the file only
				ui.warning(
					"WARNING !\n" +
					overEnd + " bytes are missing from the end of the file\n"
				);
				return;
			}
			else if ( overEnd < 0 )
			{
				// there is some extra (unaccounted for) data at the end of the file only
				ui.warning(
					"WARNING !\n" +
					(-overEnd) + " bytes extra are unaccounted for at the end of the file\n"
				);
				return;
			}
		}
		
		// adjust the DSD offsets and sizes
		prevDsd = (Dsd)elementData[0];
		if ( gapBeg != 0 )
		{
			prevDsd.patch();
			prevDsd.offset = prod.firstDataSetOffset;
		}

		// "<=" gives one extra pass in which the last DSD's end is compared with the file size
		// before returning.
		for ( int i = 1; i <= elementCount; i++ )
		{
			long prevEnd = prevDsd.offset + prevDsd.totalSize;
			long prevSize;
			if ( prevDsd.isVariableLength() )
			{
				prevSize = prevDsd.totalSize;
			}
			else
			{
				prevSize = prevDsd.dsrCount * prevDsd.dsrSize;
			}
			long prevInconsistency = prevDsd.totalSize - prevSize;

			// remove the known inconsistencies in the DSD
			if ( inconsistencies && prevInconsistency != 0 )
			{
				prevDsd.patch();
				prevDsd.totalSize = prevSize;
			}

			Dsd thisDsd;
			long overlap;
			if ( i < elementCount )
			{
				thisDsd = (Dsd)elementData[i];
				overlap = prevEnd - thisDsd.offset;
				if ( overlap != 0 )
				{
					thisDsd.patch();
					thisDsd.offset = prevEnd;
				}
			}
			else
			{
				thisDsd = null;
				overlap = prevEnd - prod.getFileSize();
				if ( overlap != 0 )
				{
					// warn the user that the last data set finishes
					// before or after the end of the file
					ui.warning(
						"WARNING !\n" +
						"Following the adjustments to the DSDs\n" +
						"the last data set finishes " + Math.abs(overlap) + "bytes\n" +
						(overlap < 0 ? "before" : "after") + " the end of the file\n"
					);
					
					// Only an overrun is corrected. totalSize is clipped to the file end, and
					// dsrCount becomes the number of whole records, e.g. 950 bytes with dsrSize
					// 100 gives 9.
					if ( overlap > 0 )
					{
						prevDsd.patch();
						prevDsd.totalSize = prod.getFileSize() - prevDsd.offset;
						// the number of full records that this leaves us with
						prevDsd.dsrCount = (int)(prevDsd.totalSize / prevDsd.dsrSize);
					}
				}
				return;
			}
			prevDsd = thisDsd;
		}
	}
}
