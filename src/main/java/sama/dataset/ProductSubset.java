/*
 * Keeps a list of record ranges, one entry per (dataset location, first record, record count), all
 * belonging to one data file. Ranges added with explicit bounds are merged with any touching or
 * overlapping range at the same file offset, so a location normally ends up with disjoint ranges.
 * Lookups and removals pick entries by the location's file offset through DataSetEnumeration,
 * which walks the live list. Removal is two-phase: matching entries are first marked with a record
 * count of -1, then swept from the list.
 */
package sama.dataset;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Class which represents a well defined subset of indexable records within a specified
 * datafile.  This class is directly associated with a datafile, and knows nothing else
 * about where it fits in a larger collection of data.  So, and importantly, this
 * class uses datafile record indexing when referencing dataset record locations.
 */
public class ProductSubset {

	protected DataFile dataFile;
	/**
	 * Holds DataSetDetails in insertion order; several entries may share one location.
	 */
	private Vector datasetDetailsV = new Vector();

	public ProductSubset( DataFile parent ) {
		dataFile = parent;
	}

	/**
	 * Rebuilds each range of the source through addDataSet, so the copy has fresh DataSetDetails
	 * objects, and overlapping source entries come out merged.
	 */
	public ProductSubset( ProductSubset ps ) {
		this( ps.dataFile );
		for( Enumeration e = ps.getDataSets(); e.hasMoreElements(); ) {
			DataSetDetails dd = (DataSetDetails) e.nextElement();			
			addDataSet(
				dd.getLocation(),
				dd.getDataSetName(),
				dd.getFirstRecord(),
				dd.getRecordCount()
			);
		}
	}

	public DataFile getDataFile() {
		return dataFile;
	}

	public Enumeration getDataSets() {
		return datasetDetailsV.elements();
	}

	/**
	 * Yields only entries whose location has the same file offset as dsf.
	 */
	public Enumeration getDataSets( DataSetLocation dsf ) {
		return new DataSetEnumeration( dsf.getFileOffset() );
	}

	public int getNumDatasets() {
		return datasetDetailsV.size();
	}

	/**
	 * Covers the whole dataset from record 1 and appends without merging, unlike the ranged
	 * overload.
	 */
	public DataSetDetails addDataSet( DataSetLocation ds, String dsName ) {
		DataSetDetails details = new DataSetDetails( ds, dsName );
		datasetDetailsV.addElement( details );
		return details;
	}

	public void addDataSet( DataSetLocation ds, String dsName, int firstRecord, int recordCount ) {
		DataSetDetails details = new DataSetDetails( ds, dsName, firstRecord, recordCount );
		addDataSetDetails( details );
	}

	public void removeDataSet( DataSetLocation ds ) {
		// Sort out entries to delete in the enumeration
		DataSetEnumeration dse = this.new DataSetEnumeration( ds.getFileOffset() );
		// Entries are only marked while the enumeration runs; removing them then would shift later
		// elements and make the enumeration skip some.
		int deletedEntryCount = 0;
		for( ; dse.hasMoreElements(); ) {
			DataSetDetails next = dse.nextDataSet();
			next.setRecordCount( -1 );
			deletedEntryCount++;
		}

		// Remove deleted entries
		for( int i = 0; i < datasetDetailsV.size() && deletedEntryCount > 0; ) {
			if( ( (DataSetDetails) datasetDetailsV.elementAt( i ) ).getRecordCount() == -1 ) {
				datasetDetailsV.removeElementAt( i );
				deletedEntryCount--;
			}
			else {
				i++;
			}
		}
	}

    public class DataSetDetails  {

		private DataSetLocation location;
		private String dsName;
        /**
         * Record numbers are 1-based, as setAllRecordsChosen and getAllRecordsChosen assume.
         */
        private int firstRecord = 1;
        private int recordCount;

        DataSetDetails( DataSetLocation location, String dsName ) {
            this.location    = location;
            this.dsName      = dsName;
            this.recordCount = location.getRecordCount();
        }

		DataSetDetails( DataSetLocation location, String dsName, int firstRecord, int recordCount ) {
			this.location     = location;
            this.dsName       = dsName;
			this.firstRecord  = firstRecord;
			this.recordCount  = recordCount;
		}

		public DataSetLocation getLocation() {
            return location;
        }

		public String getDataSetName() {
			return dsName;
		}

		public void setFirstRecord( int i ) {
            firstRecord = i;
        }

        public int getFirstRecord() {
            return firstRecord;
        }

		/**
		 * Inclusive end, e.g. first 1 and count 10 gives 10.
		 */
		public int getLastRecord() {
            return firstRecord + recordCount - 1;
        }

        public void setRecordCount( int i ) {
            recordCount = i;
        }

        public int getRecordCount() {
            return recordCount;
        }

        /**
         * Passing false leaves the range unchanged.
         */
        public void setAllRecordsChosen( boolean state ) {
            if( state ) {
                recordCount = location.getRecordCount();
                firstRecord = 1;
            }
        }

        public boolean getAllRecordsChosen() {
            return ( firstRecord == 1 && recordCount == location.getRecordCount() );
        }

        /**
         * Compares against one past each last record, so adjacent ranges count as overlapping:
         * first 1 count 10 and first 11 count 5 overlap (11 is not above 11), while first 12 does
         * not.
         */
        protected boolean overlaps( DataSetDetails other ) {
            int lastRecord = firstRecord + recordCount;
            if( other.firstRecord > lastRecord ) return false;
            int otherLastRecord = other.firstRecord + other.recordCount;
            if( otherLastRecord < firstRecord ) return false;
            return true;
        }

        /**
         * Takes the union of the two inclusive ranges, e.g. first 5 count 3 (5..7) with first 1
         * count 6 (1..6) gives first 1, count 7.
         */
        protected void merge( DataSetDetails other ) {
            int lastRecord = firstRecord + recordCount - 1;
            int otherLastRecord = other.firstRecord + other.recordCount - 1;
            firstRecord = Math.min( firstRecord, other.firstRecord );
            lastRecord = Math.max( lastRecord, otherLastRecord );
            recordCount = 1 + lastRecord - firstRecord;
        }
	}

    /**
     * The first existing entry that overlaps absorbs the new range; any later overlapping entries
     * for the same offset are folded into it and marked for removal, so one entry spans the whole
     * joined run.
     */
    private void addDataSetDetails( DataSetDetails details ) {
        // Sort out entries to delete in the enumeration
        DataSetEnumeration dse = this.new DataSetEnumeration( details.getLocation().getFileOffset() );
        int deletedEntryCount = 0;
        boolean merged = false;
        for( ; dse.hasMoreElements(); ) {
            DataSetDetails next = dse.nextDataSet();
            if( next.overlaps( details ) ) {
                if( ! merged ) {
                    next.merge( details );
                    merged = true;
                    // From here on, further overlap tests use the grown entry, which lets a range
                    // bridge two entries that were apart.
                    details = next;
                }
                else {
                    details.merge( next );
                    next.setRecordCount( -1 );
                    deletedEntryCount++;
                }
            }
        }

        // Add on the current record if needed
        if( ! merged ) datasetDetailsV.addElement( details );

        // Remove deleted entries
        for( int i = 0; i < datasetDetailsV.size() && deletedEntryCount > 0; ) {
            if( ( (DataSetDetails) datasetDetailsV.elementAt( i ) ).getRecordCount() == -1 ) {
                datasetDetailsV.removeElementAt( i );
                deletedEntryCount--;
            }
            else {
                i++;
            }
        }
    }

    /**
     * Filters the shared list by file offset; index only moves forward, so each enumeration is
     * single-pass.
     */
    private class DataSetEnumeration implements Enumeration {

		private long offset;
        private int index = 0;
        private DataSetDetails nextElement = null;

		protected DataSetEnumeration( long offset ) {
			this.offset = offset;
        }

		public boolean hasMoreElements() {
			return getNext() != null;
        }

		public Object nextElement() {
			return nextDataSet();
		}

        public DataSetDetails nextDataSet() {
            DataSetDetails next = getNext();
            nextElement = null;
            return next;
        }

        private DataSetDetails getNext() {
            // Caching the found entry lets hasMoreElements be called repeatedly without consuming
            // elements; nextDataSet clears it to advance.
            if( nextElement != null ) return nextElement;
			while( index < datasetDetailsV.size() ) {
				DataSetDetails next = (DataSetDetails) datasetDetailsV.elementAt( index++ );
				if( next.getLocation().getFileOffset() == this.offset ) {
					nextElement = next;
					return next;
				}
			}
			return null;
        }
    }
}
