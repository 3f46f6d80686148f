/*
 * Extracts a window of numeric values from one field of a product dataset into the inherited data
 * grid so that it can be plotted, and moves that window on request. The constructor finds the
 * dataset and the field entry, wraps them in an ExtractedField, and fills the grid through
 * extractOrigData. The grid is a single row when at most one of the record, field and subfield
 * lengths exceeds one, and a two-dimensional grid when exactly two do. After setIncrementType
 * picks a dimension, setStepValue re-reads the whole window and setAniStepValue shifts a one-row
 * window, each calling dataChanged after a successful read.
 */
package pds.gui.swing.plot.variable;

import java.io.IOException;
import java.util.NoSuchElementException;

import pds.io.Dsd;
import pds.io.PdsProductFile;

import sama.dataset.DataSet;
import sama.dataset.DataSetRecord;
import sama.dataset.ExtractedField;
import sama.dataset.meta.DataSetRecordFormat;
import sama.dataset.meta.DataSetRecordFormatEntry;
import sama.dataset.types.IntegerS1;
import sama.gui.swing.plot.Variable;
import sama.util.Debug;
import sama.util.ProgressWatcher;

/**
 * Record indices are one-based and are checked against the dataset record count; field and
 * subfield indices are zero-based and checked against the element counts of the ExtractedField.
 */
public final class PdsVariable extends Variable {

    private static final IntegerS1 ZERO = new IntegerS1 (0);

    /**
     * Codes for the dimension that a step moves along; INCREMENTNO turns stepping off.
     */
    public static final int INCREMENTRECORD=0;
    public static final int INCREMENTFIELD=1;
    public static final int INCREMENTSUBFIELD=2;
    public static final int INCREMENTNO=-1;

    /**
     * Kept equal to incrementType != INCREMENTNO by setIncrementType; every stepping method tests
     * this flag first.
     */
    private boolean increment=false;
    private int incrementType=INCREMENTNO;

    private String productName;
    private String datasetName;
    private String fieldName;
    private int recordStart;
    private int recordLength;
    private int fieldStart;
    private int fieldLength;
    private int subFieldStart;
    private int subFieldLength;

    private PdsProductFile product;
    /**
     * Counts cached by the most recent extraction, refreshed per record or field while reading;
     * getNumberOfSteps divides them by the window lengths.
     */
    private int recordCount=0;
    private int fieldCount=0;
    private int subFieldCount=0;

    /**
     * Window starts and lengths as passed to the constructor; setStepValue computes each new start
     * from these, so repeated steps do not accumulate.
     */
    private int origRecordStart;
    private int origFieldStart;
    private int origSubFieldStart;
    private int origRecordLength;
    private int origFieldLength;
    private int origSubFieldLength;



    /**
     * twoD is true when at least two of the three lengths exceed one; oneD is its negation, and it
     * selects the grid shape in extractOrigData.
     */
    private boolean              twoD;
    private boolean              oneD;

    // Data Access objects
    private DataSet                      ds;
    private DataSetRecord                dsr;
    private DataSetRecordFormat          format;
    private DataSetRecordFormatEntry     entry;
    private DataSetRecordFormatEntry     subFieldEntry;
  private ExtractedField eField;
  private float stepFraction=1;

  /**
   * Each flag is true when that dimension's window length is above one; in a one-row variable the
   * first flag set, in the order field, record, subfield, decides the row length.
   */
  private boolean multipleField=false;
  private boolean multipleRecord=false;
  private boolean multipleSubField=false;


    /**
     * Constructs a graph variable with the specified name from the given
     * dataset field of the product, and extracts its data.
     */
    public PdsVariable (PdsProductFile product, String name, String dataSetName,
                        int recordStart, int recordLength,
                        String fieldName, int fieldStart, int fieldLength,
                        int subfieldStart, int subfieldLength,
                        ProgressWatcher pw) throws IOException
    {
        // The variable name goes to the superclass; the window and dataset state are set
        // afterwards, and the data is read last.
        super (name);

        this.product = product;
        this.productName=product.getMph ().getProductType ();
        this.datasetName = dataSetName;
        this.fieldName = fieldName;
        this.recordStart = recordStart;
        this.recordLength = recordLength;
        this.fieldStart = fieldStart;
        this.fieldLength = fieldLength;
        this.subFieldStart = subfieldStart;
        this.subFieldLength=subfieldLength;
        this.origRecordStart = recordStart;
        this.origFieldStart = fieldStart;
        this.origSubFieldStart=subfieldStart;
        this.origRecordLength=recordLength;
        this.origFieldLength=fieldLength;
        this.origSubFieldLength=subfieldLength;


          if (recordStart==0)recordStart=1;

        multipleField=fieldLength>1;
        multipleRecord=recordLength>1;
        multipleSubField=subfieldLength>1;

        pw.setHeading("Creating graph variable " + name);
        // Progress is measured in elements, but the completed value is the record length, so the
        // bar is exact only for one field per record.
        pw.setCompletedValue(recordLength);


        // Example: recordLength 5, fieldLength 3, subfield length 1 gives a 5 by 3 grid; lengths
        // 1, 4, 6 give a 4 by 6 grid of fields by subfields.
        twoD = (recordLength > 1 && fieldLength > 1) || (recordLength > 1 &&
                                                         subFieldLength > 1)
               || (fieldLength > 1 && subFieldLength > 1);

        oneD = !twoD;

        // A window longer than one along all three dimensions cannot be laid out in a
        // two-dimensional grid, so it is rejected before any dataset lookup.
        if (recordLength > 1 && fieldLength > 1 && subFieldLength > 1) {
            throw new IllegalArgumentException(
                    "Three Dimensional Variables not allowed");
        }

        // The field entry is looked up in the record format of a new record of the dataset, and
        // the ExtractedField built from it performs all later reads.
        this.ds = getDataSet(product, datasetName);
        this.dsr = ds.newDataSetRecord();
        this.format = dsr.getDataSetRecordFormat();

        this.entry = getFieldFormat(format, fieldName);
        this.eField = new ExtractedField(ds, entry);

       extractOrigData(pw);
    }

    /**
     * Uses subfield start 0 and subfield length 1, so only the field and record dimensions can
     * span several values.
     */
    public PdsVariable (PdsProductFile product, String name, String DataSetName,
                        int recordStart, int recordLength,
                        String fieldName, int fieldStart, int fieldLength,
                        ProgressWatcher pw) throws IOException
    {
        this(product,name,DataSetName,recordStart,recordLength,fieldName,
           fieldStart,fieldLength,0,1,pw);
    }

    /**
     * Returns the first index of the dimension shown along the axis: for one row it is the start
     * of the multi-valued dimension, or 0 when there is none.
     */
    public int getIndexStart(){
      if (oneD){
        if (this.multipleRecord)return this.recordStart;
        if (this.multipleField) return this.fieldStart;
        if (this.multipleSubField) return this.subFieldStart;
        return 0;


      } else {
        // For a grid, the first non-default start wins in the order subfield, field, record; when
        // subFieldStart and fieldStart are 0 and recordStart is 1, the final branch yields
        // fieldStart, that is 0.
        if (this.subFieldStart!=0)return this.subFieldStart;
        else if (this.fieldStart!=0) return this.fieldStart;
        else if (this.recordStart!=1) return this.recordStart;
        else return (this.subFieldStart==0)?this.fieldStart:this.subFieldStart;
      }
    }

    /**
     * Returns the product file the variable was read from.
     */
    public Object getCreationObject(){return this.product;}

    public void setIncrementType(int type){
      // Values above 2 are rejected here; the stepping methods only react to 0, 1 and 2.
      if (type>2)throw new IllegalArgumentException("Not Allowable increment type");

      this.increment=(type==this.INCREMENTNO)?false:true;

      this.incrementType=type;
    }




    /**
     * The step size equals the window length of the incremented dimension, so consecutive steps
     * tile the data without overlap; without an increment it is 0.
     */
    public int getStepSize(){
      if (this.increment){
        switch (this.incrementType){
          case INCREMENTRECORD:  return this.recordLength;

          case INCREMENTFIELD:   return this.fieldLength;

          case INCREMENTSUBFIELD: return this.subFieldLength;

        }
      }
      return 0;
    }

    /**
     * Integer division, minus one because step 0 is the starting window. Example: recordCount 100
     * and recordLength 10 give 100/10 - 1 = 9, so steps 0 to 9.
     */
    public int getNumberOfSteps(){
      if (this.increment){
        switch (this.incrementType){
          case INCREMENTRECORD:  return (int)Math.floor(this.recordCount/this.recordLength)-1;

          case INCREMENTFIELD:   return (int)Math.floor(this.fieldCount/this.fieldLength)-1;

          case INCREMENTSUBFIELD: return (int)Math.floor(this.subFieldCount/this.subFieldLength)-1;

        }
      }
      return 0;
    }




  /**
   * Used to change the data of this Graph Variable
   * @param value int
   */
  public void setStepValue(int value, int stepSize, ProgressWatcher pw) {
    // The old starts and the old grid are saved before the move, because extractOrigData allocates
    // a new grid and a failed read must restore all of them.
    int oldRecordStart=this.recordStart;
    int oldFieldStart=this.fieldStart;
    int oldSubFieldStart=this.subFieldStart;
    Object[][] oldData=this.data;
    if (this.increment){
      switch (this.incrementType){
        case INCREMENTRECORD:
          // Example: origRecordStart 1, recordLength 10 and value 2 give recordStart 21, so
          // records 21 to 30 are read.
          this.recordStart=this.origRecordStart+value*this.recordLength;

          // Record numbering starts at 1, so a computed start of 0 is moved up to record 1.
          if (this.recordStart==0)recordStart=1;

           break;
        case INCREMENTFIELD:
          this.fieldStart=this.origFieldStart+value*this.fieldLength;
        break;
        case INCREMENTSUBFIELD:
          this.subFieldStart=this.origSubFieldStart+value*this.subFieldLength;
           break;
      }
    }
    try{
      // A read failure is printed, and the previous window and data are kept without notifying
      // listeners.
      extractOrigData(pw);
    }catch(IOException e){
      e.printStackTrace();
      this.recordStart=oldRecordStart;
      this.fieldStart=oldFieldStart;
      this.subFieldStart=oldSubFieldStart;
      this.data=oldData;
      return;
    }

    // Listeners are only notified after a successful read.
    this.dataChanged();
  }

  /**
   * Moves the data window for animation; does nothing if the start is unchanged.
   */
  public void setAniStepValue(float value, int stepSize) {
    if (this.increment){
      int oldRecordStart=this.recordStart;
      int oldFieldStart=this.fieldStart;
      int oldSubFieldStart=this.subFieldStart;
      switch (this.incrementType){
        case INCREMENTRECORD:
          // The new start is value times the window length without the original offset; when it
          // equals the current start, nothing is read and listeners are not notified.
          if (this.recordStart==(int)(value*this.recordLength)) return;
          this.recordStart=(int)(value*this.recordLength);

          if (this.recordStart==0)recordStart=1;

           break;
        case INCREMENTFIELD:
          if (this.fieldStart==(int)(value*this.fieldLength)) return;
          this.fieldStart=(int)(value*this.fieldLength);
        break;
        case INCREMENTSUBFIELD:
          if (this.subFieldStart==(int)(value*this.subFieldLength)) return;
          this.subFieldStart=(int)(value*this.subFieldLength);
           break;
      }
      // Only row 0 is copied, since shifting is done only for one-row variables; the copy is put
      // back if the read fails.
      Object[] oldRow=this.data[0].clone();
      try{
        // A step size of 0 would read nothing into the row, so it is treated as 1.
        if (stepSize==0) stepSize=1;
        extractAnmiData(stepSize);
      }catch(IOException e){
        e.printStackTrace();
        this.recordStart=oldRecordStart;
        this.fieldStart=oldFieldStart;
        this.subFieldStart=oldSubFieldStart;
        this.data[0]=oldRow;
        return;
      }

      this.dataChanged();
    }
  }


 /**
  * Shifts the one-row grid left by stepSize and reads only the new elements at its end, instead of
  * re-reading the whole window; a grid variable is left unchanged.
  */
 private int extractAnmiData(int stepSize)
     throws java.io.IOException {

    int dim0len=0;
    int dim1len=0;


    boolean move=false;
    boolean odd=false;
    int recordLength=this.recordLength;
    int fieldLength=this.fieldLength;
    int subFieldLength=this.subFieldLength;


          if (this.oneD) {

            // IEEEremainder of an odd length by 2 is nonzero, so odd marks a row of odd length,
            // whose tail needs one element more than stepSize.
            double rem=Math.IEEEremainder(this.data[0].length,2.0);
            if (rem!=0) odd=true;

            // When the step equals the row length, nothing can be kept, so the whole row is
            // re-read in place.
            move=(stepSize==this.data[0].length)?false:true;



            dim0len=1;
            // dim0len and dim1len are computed but only the row length data[0].length controls the
            // copy below.
            if (this.multipleField) dim1len=fieldLength;
            else if (this.multipleRecord) dim1len=recordLength;
            else if (this.multipleSubField) dim1len=subFieldLength;


            // When the incremented dimension is the one spanning the row, only stepSize elements,
            // or stepSize + 1 for an odd row that is shifted, are read along it.
            if (this.incrementType == this.INCREMENTRECORD){
              if (this.multipleRecord){
                recordLength=stepSize;
                if (odd&&move){
                  recordLength=recordLength+1;
                }
                move=true;}
            }
            else if (this.incrementType == this.INCREMENTFIELD){
              if (this.multipleField){
                fieldLength=stepSize;
                if (odd&&move){
                  fieldLength=fieldLength+1;
                }
                move=true;}
            }
            else if (this.incrementType == this.INCREMENTSUBFIELD){
              if (this.multipleSubField){
                subFieldLength=stepSize;
                if (odd&&move){
                  subFieldLength=subFieldLength+1;
                }
                move=true;
              }
            }

            // A step as long as the row turns the shift off even after the branches above set it.
            move=move&&stepSize!=data[0].length;

            if (move){
              Object [][]tmpData=new Object[1][data[0].length];
              // Example: a row of 10 and stepSize 2 move elements 2 to 9 to positions 0 to 7.
              System.arraycopy(data[0],stepSize,tmpData[0],0,data[0].length-stepSize);
              // Continuing: tail is 10 - 2 = 8, so the two new records are written to positions 8
              // and 9; for a row of 9, tail is 9 - 2 - 1 = 6 and three records are written to
              // positions 6 to 8.
              int tail=data[0].length-stepSize-(odd?1:0);
              // Only a record increment moves the read start by tail; the other increments read
              // from the window's current start.
              int readStart=(this.incrementType==this.INCREMENTRECORD)?recordStart+tail:recordStart;
              extractFields(null,tmpData[0],readStart, recordLength, fieldStart, fieldLength,
                              subFieldStart, subFieldLength, 0,tail);
              data=tmpData;
            } else extractFields(null,data[0],recordStart, recordLength, fieldStart, fieldLength,
                              subFieldStart, subFieldLength, 0,0);



          }

     return 0;

   }


  /**
   * This method will retrieve the original data from the PdsProductFile,
   * The twoD & oneD attributes will decide the structure this data takes.
   * @return int
   * @throws IOException
   */
  private int extractOrigData(ProgressWatcher pw)
        throws java.io.IOException {

    int dim0len=0; int dim1len=0;

    // Keeps record numbering one-based in case a step or the caller left the start at 0.
    if (this.recordStart==0) this.recordStart=1;

      // If we have one field into a simple 1D array.
      if (this.oneD){
        // Deal with field data.
        if (this.multipleField) dim1len=fieldLength;
        else if (this.multipleRecord) dim1len=recordLength;
        else if (this.multipleSubField) dim1len=subFieldLength;
        dim0len=1;

        this.data=new Object[dim0len][dim1len];
        // When no dimension spans several values, the row holds exactly one element.
        if(dim1len==0)data=new Object[dim0len][1];
        extractFields(pw,data[0],this.recordStart, this.recordLength,
                      this.fieldStart, this.fieldLength,
                      this.subFieldStart, this.subFieldLength,
                      0,0);


      }
      else if (this.multipleRecord){
        // Rows are records and columns are fields, or subfields when the field length is 1.
        dim0len=recordLength;
        if (this.multipleField) dim1len=fieldLength;
        else dim1len=subFieldLength;
        this.data=new Object[dim0len][dim1len];


        extractMultiFields(pw, this.data,this.recordStart, this.recordLength,
                           this.fieldStart, this.fieldLength,
                           this.subFieldStart, this.subFieldLength, 0,0);


      }
      else {
        // Neither case above holds here, so fields and subfields both span several values: rows
        // are fields and columns are subfields of the single record recordStart.
        dim0len=fieldLength;
        dim1len=subFieldLength;
        this.data=new Object[dim0len][dim1len];
        extractMultiSubFields(pw, this.data,this.recordStart, this.recordLength,
                              this.fieldStart, this.fieldLength,
                              this.subFieldStart, this.subFieldLength, 0,0);

      }
        return 0;

  }

  /**
   * Reads a fields by subfields grid from one record; any index at or above its count throws
   * IllegalArgumentException rather than being padded.
   */
  private int extractMultiSubFields(ProgressWatcher pw,
                                    Object[][] data, int recordStart,
                                    int recordLength, int fieldStart,
                                    int fieldLength, int subFieldStart,
                                    int subFieldLength, int dim0Start,
                                    int dim1Start) throws java.io.IOException {
    int dim0Count = dim0Start;
    int count = 0;

    // The number of fields is taken as the element count of the subfield's parent in this record.
    this.fieldCount=this.eField.getParentElementCount(recordStart);

    for (int r = fieldStart; r < fieldStart + fieldLength; r++) {
      count = dim1Start;
      if (r >= this.fieldCount) {
        throw new IllegalArgumentException(" Cannot extract Field " +
                                           eField.getFullName() +
                                           " with index " +
                                           r +
                                           " , greater than field Count"
            );
      }

    this.subFieldCount = this.eField.getElementCount(recordStart);

      for (int n = subFieldStart; n < subFieldLength + subFieldStart; n++) {

        if (n >= this.subFieldCount) {
          throw new IllegalArgumentException(" Cannot extract subfield " +
                                             eField.getFullName() +
                                             " with index " +
                                             n +
                                             " , greater than field Count"
              );
        }
        // Row dim0Count holds field r and column count holds subfield n; count restarts at
        // dim1Start for each field.
        data[dim0Count][count++] = this.eField.
            getNumberValue(recordStart,r,n);
        if (pw != null) {
          // Progress is the column index within the current row, so it restarts for each field.
          pw.setProgress(count);
        }
      }
      dim0Count++;
    }
    return 0;
  }

  /**
   * Reads one grid row per record through extractFields; records past the end of the dataset give
   * rows of nulls instead of an error.
   */
  private int extractMultiFields(ProgressWatcher pw,
                                 Object[][] data, int recordStart,
                                 int recordLength, int fieldStart,
                                 int fieldLength, int subFieldStart,
                                 int subFieldLength, int dim0Start,
                                 int dim1Start) throws java.io.IOException {
    int dim0Count=dim0Start;

    for (int i=recordStart;i<recordStart+recordLength;i++){
      // The record count is re-read for each record and cached for getNumberOfSteps.
      this.recordCount=ds.getRecordCount();
      // The test i <= recordCount follows from one-based record numbers.
      if (i<=this.recordCount){
        extractFields(pw,data[dim0Start],i,1,fieldStart,fieldLength,
          subFieldStart,subFieldLength,0,0);
      }else{
        // Only fieldLength entries are set to null; any others keep their prior values.
        int count=0;
        for(int r=fieldStart;r<fieldStart+fieldLength;r++)data[dim0Start][count++]=null;
      }
      dim0Start++;
    }

    return 0;
  }

  /**
   * Writes values into one row from dim1Start onward, field by field within each record; subfield
   * entries are delegated to extractSubFields, and plain fields ignore the subfield window.
   */
  private int extractFields(ProgressWatcher pw,Object []data, int recordStart, int
     recordLength, int
     fieldStart, int fieldLength, int subFieldStart,
                            int subFieldLength, int dim0Start, int
     dim1Start)
        throws java.io.IOException {


          if (this.eField.isSubfield()){
            return extractSubFields(pw, data,recordStart,recordLength,fieldStart,fieldLength,
                    subFieldStart,subFieldLength,dim0Start,dim1Start);

          } else {
            int count=dim1Start;
            // Example: records 3 to 4 and fields 0 to 2 fill positions 0 to 5 in the order (3,0),
            // (3,1), (3,2), (4,0), (4,1), (4,2).
            for (int i=recordStart;i<recordStart+recordLength;i++){
              this.recordCount=ds.getRecordCount();
              // A record past the end gives nulls, while a field index past the element count
              // throws.
              if (i<=this.recordCount){
                this.fieldCount=this.eField.getElementCount(i);
                for (int r=fieldStart;r<fieldStart+fieldLength;r++){
                   if (r >= this.fieldCount) {
                     throw new IllegalArgumentException(" Cannot extract Field " +
                         eField.getFullName() +
                         " with index " +
                         r +
                         " , greater than field Count"
                         );
                   }

                  // The progress value is the row position written so far.
                  data[count++]=this.eField.getNumberValue(i,r);
                  if (pw!=null)pw.setProgress(count);
                }
              } else {
                 // The nulls keep the positions of later records in step with a full window.
                 for (int r=fieldStart;r<fieldStart+fieldLength;r++) data[count++]=null;
              }
            }
          }
      return 0;
  }

  /**
   * Flattens record, field and subfield into one row in that nesting order, writing from dim1Start
   * onward.
   */
  private int extractSubFields(ProgressWatcher pw,Object[] data, int recordStart,
                               int recordLength, int fieldStart,
                               int fieldLength, int subFieldStart,
                               int subFieldLength, int dim0Start,
                               int dim1Start) throws java.io.IOException {

    int count=dim1Start;
    int dim0Count=dim0Start;

    for (int i=recordStart;i<recordStart+recordLength;i++){
      this.recordCount=ds.getRecordCount();
      if (i<=this.recordCount){
        // The count of fields comes from the parent element of the subfield, read per record.
        this.fieldCount=this.eField.getParentElementCount(i);
        for (int r=fieldStart;r<fieldStart+fieldLength;r++){
          if (r>=this.fieldCount){
              throw new IllegalArgumentException(" Cannot extract SubField " +
                 eField.getFullName() +
                 " with index " +
                 r +
                 " , greater than field Count"
                 );
          }

          // Example: one record with fields 0 to 1 and subfields 0 to 2 fills six positions in the
          // order (0,0), (0,1), (0,2), (1,0), (1,1), (1,2).
          this.subFieldCount = this.eField.getElementCount(i);
          for (int n=subFieldStart;n<subFieldLength+subFieldStart;n++){

            if (n>=this.subFieldCount){
              throw new IllegalArgumentException(" Cannot extract SubField " +
                 eField.getFullName() +
                 " with index " +
                 n +
                 " , greater than field Count"
                 );
            }

            data[count++]=this.eField.getNumberValue(i,r,n);
            if (pw!=null)pw.setProgress(count);
          }
          dim0Count++;
        }
      }else{
         // For a missing record only fieldLength nulls are written, not fieldLength times
         // subFieldLength.
         for (int r=fieldStart;r<fieldStart+fieldLength;r++) data[count++]=null;
      }
      dim0Count++;
    }
    return 0;
  }

    /**
     * Returns the variable's description in a string
     */
    public String getVariableDescription ()
    {
        // Shows the current window starts, which stepping changes, not the original ones.
        String description;

        description = "product = " + productName;
		description += ", dataset = \"" + datasetName + "\"";
		description += ", field = \"" + fieldName + "\"";
		description += ", recordstart = " + Integer.toString(recordStart);
        description += ", recordlength = " + Integer.toString(recordLength);
        description += ", fieldstart = " + Integer.toString(fieldStart);
        description += ", fieldlength = " + Integer.toString(fieldLength);
        description += ", subfieldstart = " + Integer.toString(subFieldStart);
        description += ", subfieldlength = " + Integer.toString(subFieldLength);
        // The increment part appears only while stepping is on.
        if (this.increment){
          description += ", increment = " ;
          if (this.incrementType==this.INCREMENTSUBFIELD) description+="\"subfield\"";
          else if (this.incrementType==this.INCREMENTFIELD) description+="\"field\"";
          else if (this.incrementType==this.INCREMENTRECORD) description+="\"record\"";
        }

        return description;
    }

  public String getProductName() {
    return productName;
  }

/**
 * A name that parses as an integer is a one-based dataset index; any other name is mph, sph or a
 * dataset name in the product.
 */
private DataSet getDataSet(PdsProductFile product, String ds){

  Dsd dsd;

  try {
      // Example: with 2 ADS and 3 GADS descriptors, name "4" gives index 3, so the second GADS
      // descriptor is used, and "6" gives the first MDS descriptor.
      int index = Integer.parseInt(ds);
      --index;
      if (index < 0 || index >= product.getMph().dsdCount) {
        throw new IllegalArgumentException("This index " +
                                           (index + 1) +
                                           " does not match the dataset indices for this file");
      }

      if (index < product.adsDsd.length) {
        dsd = product.adsDsd[index];
      }
      else if (index < product.adsDsd.length + product.gAdsDsd.length) {
        dsd = product.gAdsDsd[index - product.adsDsd.length];
      }
      else {
        dsd = product.mdsDsd[index - product.adsDsd.length - product.gAdsDsd.length];
      }
    } catch (NumberFormatException n) {
      // mph and sph are matched without regard to case and return their datasets directly, without
      // a descriptor.
      if (ds.equalsIgnoreCase("mph")) {
        return product.getMphDataSet ();
      } else if (ds.equalsIgnoreCase("sph")) {
        return product.getSphDataSet ();
      }
      dsd = product.getDsd(ds);
      if (dsd == null) {
        throw new IllegalArgumentException(ds +
                                           " is not a Data Set in this product");
      }
    }
    // A read failure of the dataset is reported as IllegalArgumentException, like the lookup
    // failures above.
    try {
      return dsd.getDataSet();
    } catch (IOException n) {
      throw new IllegalArgumentException("DataSet " + dsd.name +
                                         " doesn't exist");
    }

 }

  /**
   * Resolves a name of the form parent.field$atom. Example: "A.B$C" looks up subfield B of entry
   * A, then returns its atom named C.
   */
  public static DataSetRecordFormatEntry getFieldFormat
        (DataSetRecordFormat recordFormat, final String idlFieldName)
    {
        String fieldName = null;
        String parentName = null;
        String atomName = null;
        DataSetRecordFormatEntry fe;

        // Break up the hierarchical name into pieces

        int dot =  idlFieldName.indexOf('.');
        // A dot at position 0 is not a separator, so the whole name is looked up as one field.
        if (dot > 0) {
            parentName = idlFieldName.substring(0, dot);
            fieldName = idlFieldName.substring(dot + 1);
        }
        else
            fieldName = idlFieldName;

        // The dollar is searched only after the parent part has been removed.
        int dollar =  fieldName.indexOf('$');
        if (dollar > 0) {
            atomName = fieldName.substring(dollar + 1);
            fieldName = fieldName.substring(0, dollar);
        }

        // Get the field and subfield entries.

        try {
            if (parentName != null)
            {
                fe = (DataSetRecordFormatEntry)
                        recordFormat.getEntry (parentName);
                fe = fe.getSubfieldEntry (fieldName);
            }
            else
                fe = (DataSetRecordFormatEntry)
                        recordFormat.getEntry (fieldName);
        } catch (Exception e) {
            // Any lookup failure, including an unknown parent, becomes NoSuchElementException
            // carrying the full requested name.
            Debug.printStackTrace(e);
            throw new NoSuchElementException (idlFieldName);
        }

        // If an atom name was given, search the entry's atoms for it.

        if (atomName != null) {
            // Atoms are compared by exact, case-sensitive name, and the first match is returned.
            int atomCount = fe.getAtomCount ();
            for (int i = 0; i < atomCount; ++i) {
                DataSetRecordFormatEntry.Atom ae = fe.getAtom(i);
                if (atomName.equals (ae.getAtomName()))
                    return ae;
            }
            throw new NoSuchElementException (idlFieldName);
        }

        // Without an atom part, the field or subfield entry itself is returned.
        return fe;
    }

}
