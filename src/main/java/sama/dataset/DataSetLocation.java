package sama.dataset;

import java.io.IOException;
import java.util.NoSuchElementException;

import sama.util.Debug;

/**
 * DataSetLocation records the location of a record
 * or set of records within a sequential file
 */
public class DataSetLocation {
  protected DataFile  dataFile;
  protected long offset;
  protected int recordCount;
  private final static boolean DEBUG=false;

  protected int recordLength;
  protected Segment segments[]=null;



  /**
   * Constructs a data set
   *
   * @param file the DataFile
   * @param fileOffset the location of the first record within the dataFile
   * @param numRecords the number of consecutive records within the dataset
   * @param recordLen the length of a record within the dataset
   */
  public DataSetLocation(DataFile file,long fileOffset, int numRecords, int recordLen) {
    dataFile=file;
    offset=fileOffset;
    recordCount=numRecords;
    recordLength=recordLen;
  }

  /**
   * Constructs a data set of 1 record with an undetermined length
   *
   * @param file the DataFile
   * @param fileOffset the location of the first record within the dataFile
   */
  public DataSetLocation(DataFile file,long fileOffset){
    dataFile=file;
    offset=fileOffset;
    recordCount=1;
    recordLength=-1;
  }

  public final int getRecordLength() {
    return recordLength;
  }
  public final int getRecordCount() {
    return recordCount;
  }
  public final long getFileOffset() {
    return offset;
  }


  /**
   * Returns the dataFile for this set
   *
   * @return the dataFile for this set
   *
   */
  public final DataFile getDataFile() { return dataFile; }

  /**
   * Returns the segment that the record resides in
   *
   * @param recIndex the index of the record within the set
   *
   * @return the index in segments[] (0 if fixed length record)
   *
   * @throws NoSuchElementException if recIndex is invalid
   */
  public int getSegmentIndex(int recIndex) throws NoSuchElementException {
    int ix;

    // Record indexes are 1-based and must lie within 1..recordCount.
    if (recIndex<1 || recIndex>recordCount) {
      throw new NoSuchElementException("Invalid Record Index 1<("+recIndex+")<"+recordCount);
    }


    if (recordLength==-1) {
      if (segments==null) {
        Debug.println("Var Len Data Set with no segment data offset:"+offset+" len:"+recordLength+" count:"+recordCount);
        throw new NoSuchElementException("Missing DataSet Segment Information");
      }

      for(int i=0;i<segments.length;i++) {

        // Segment ranges are matched from their first record, returning the first segment that
        // covers the index.
        ix=recIndex-segments[i].firstRecord;
        if (ix>=0 && ix<segments[i].recordCount) {
          return i;// found
        }
      }
      throw new NoSuchElementException("Invalid Record Index (No Segment Found) "+recIndex);
    }
    // Fixed length sets always answer 0, even if segments were defined.
    return 0; // fixed length record - should always be zero

  }

  /**
   * Returns the last segment for this set
   *
   * @return the last segment or null if no segments are defined
   */
  public Segment getLastSegment() {
    if (segments!=null) {
      // Segments are kept sorted, so this is the one with the highest first record.
      return segments[segments.length-1];
    }
    return null;
  }
  /**
   * returns next record index, wrapping to 1 if at end
   */
  public int nextRecordIndex(int currIndex){
    currIndex++;
    // Indexes are 1-based, so 1 follows the last record.
    if (currIndex>recordCount) { currIndex=1; }
    return currIndex;
  }
  /**
   * returns previous record index, wrapping to last if at 1
   */
  public int previousRecordIndex(int currIndex){
    currIndex--;
    // With recordCount 0 this returns 0.
    if (currIndex<1) { currIndex=recordCount;}
    return currIndex;
  }

  public int nearestRecordIndex(int currIndex) {
    // Clamps into 1..recordCount; with recordCount 0 the result is 0.
    if (currIndex<1) { currIndex=1;}
    else if (currIndex>recordCount) { currIndex=recordCount;}
    return currIndex;
  }
  /**
   * Same as seekRecord(recIndex,0) -
   * Establishes the current offset for the file as location of the start of the recIndex record.
   *
   * @return the length of the record
   *
   * @throws NoSuchElementException if recIndex is not valid
   * @throws IOException if there is a problem
   */
  public int seekRecord(int recIndex) throws IOException,NoSuchElementException {
    return seekRecord(recIndex,0);
  }

  /**
   * Establishes the current offset for the file as location of the start of the recIndex record.
   *
   * @return the length of the record
   *
   * @throws NoSuchElementException if recIndex is not valid
   * @throws IOException if there is a problem
   */
  public int seekRecord(int recIndex,int recOffset) throws IOException,NoSuchElementException {
    DataSetLocation here;

    here=findLocation(recIndex);

    dataFile.in.seek(here.getOffset(recIndex,recOffset));
    // May be -1 when the record's length is not yet known.
    return here.recordLength;


  }

  /**
   * Defines and saves segment attributes for an existing dataset.
   * RecIndex should be the index of the first record in the segment.
   *
   * @throws NoSuchElementException if recIndex is not valid
   */
  public void defineSegment(int recIndex, int numRecords, int recordLen) throws NoSuchElementException {
    Segment newSegment;
    long offset;
    DataSetLocation before;

    offset=this.offset;
    if (recIndex!=1) {
      before=findLocation(recIndex-1);
      // The new segment starts where record recIndex-1 ends: its start plus one record length, so
      // segments must be defined in order of their first record. With offset 100 and length 20,
      // record 3 starts at 140 and ends at 160.
      offset=before.getOffset(recIndex-1,before.recordLength);
    }
    newSegment=new Segment(dataFile,recIndex,offset,numRecords,recordLen);

    if (segments==null) {
      segments=new Segment[1];
      segments[0]=newSegment;
    }
    else {
      int  nSegs=segments.length;
      Segment newSegments[]=new Segment[nSegs +1];
      int j,i;
      boolean notInserted=true;
      for(i=0,j=0;i<nSegs;i++) {
        if (notInserted) {
          // Strict comparison keeps segments sorted by first record; a duplicate first record goes
          // after the existing one, which getSegmentIndex still finds first.
          if (newSegment.firstRecord<segments[i].firstRecord){
           newSegments[j++]=newSegment;
            notInserted=false;
          }
        }
        newSegments[j++]=segments[i];
      }
      if (notInserted) {
        // Not placed before any existing segment, so it goes in the last slot.
        newSegments[nSegs]=newSegment;
      }
      segments=newSegments;
    }
  }



  /**
   * Calculates the position in the file of the recordIndex'th record relative to this data set
   * if the backing store is a file
   *
   * @param recordIndex the position of the record in the data set
   * @param recordOffset optional offset from the beginning of the calculated location
   * @return the position within the file
   *
   *
   */
  public long getOffset(int recordIndex, int recordOffset) {
    // A length of -1 marks variable length records; only record 1 has a known position, since the
    // term for record 1 is zero.
    if (recordLength == -1 && recordIndex!=1) {
      throw new NoSuchElementException("Unable to obtain offset for variable length record");
    }
    return offset + recordOffset + (recordIndex - 1) * recordLength;
  }

  public static class Segment extends DataSetLocation {
    protected int firstRecord;

    public Segment(DataFile dataFile, int firstRecordIndex,long offset, int numRecords,int len) {
      super(null,offset,numRecords,len);
      // Segments share the data file of the set that defines them.
      this.dataFile=dataFile;
      firstRecord=firstRecordIndex;
    }

    public long getOffset(int recordIndex, int recordOffset) {
      // Indexes are relative to this segment's first record: first record 11 at offset 500 with
      // length 30 puts record 13 at 560.
      return offset + recordOffset + (recordIndex - firstRecord) * recordLength;
    }
    /**
     * Returns the offset of the start of the next segment
     * @return the offset of the start of the next segment
     */
    public long getOffsetOfNextSegment() {
      // With offset 100, 5 records of 20 give 200.
      return offset+(recordCount*recordLength);
    }

    public int getFirstRecord() { return firstRecord; }
  }

  public static class LazySegment extends Segment {
    public LazySegment(DataFile dataFile, int firstRecordIndex,long offset, int numRecords,int len) {
      super(dataFile,firstRecordIndex,offset,numRecords,len);
    }

  }

  /**
   * Returns the DataSetLocation that contains recIndex
   *
   * @param recIndex the 1-based record index of the data set.
   *
   * @return the data set segment containing the record;
   * if the record is in a fixed length record data set, the data set is returned
   *
   * @throws NoSuchElementException if recIndex is not valid
   */
  public DataSetLocation  findLocation(int recIndex) throws NoSuchElementException{
    DataSetLocation here;

    if (recIndex<1 || recIndex>recordCount) {
      throw new NoSuchElementException("Invalid Record Index 1<("+recIndex+")<"+recordCount);
    }

    if (recordLength==-1) {
      // A single variable length record with no segments is located by the base itself.
      if (segments==null && recIndex==1) {
        return this; // uninitialized one rec var len
      }
      here=segments[getSegmentIndex(recIndex)];
      return here;
    }

    return this; // return base
  }

  private static long getOffset(DataSetLocation here,int recIndex, int recOffset) {
    return here.offset + recOffset + (recIndex - 1) * here.recordLength;
  }



}
