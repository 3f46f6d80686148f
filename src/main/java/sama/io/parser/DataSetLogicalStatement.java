/*
 * Evaluates comparisons whose left side can name a field of the current data set record, and reads
 * field values for callers. A DataSetRecord must be attached with setDataSetRecord, and positioned
 * with setRecordIndex, before any lookup. Every lookup goes through getFieldValue, which splits a
 * reference into name, index, subfield and subindex and passes them to the record. solveCondition
 * converts both sides to doubles and returns the outcome as the text "true" or "false".
 * totalRecords is only stored and returned.
 */
package sama.io.parser;

import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.Vector;

import sama.dataset.DataSetRecord;
import sama.lang.DoubleValue;

// solves logical statements against the fields of a data set record
public class DataSetLogicalStatement extends LogicalStatement {
  private DataSetRecord dsr;
  
  private int totalRecords;
  
  public DataSetLogicalStatement(Statement parent) {
    super(parent);
  }
  
  public void setDataSetRecord(DataSetRecord dsr) {
    this.dsr = dsr;
  }
  
  // sets the index of the current record
  public void setRecordIndex(int recordIndex) throws IOException {
    // Requires setDataSetRecord to have been called first, since dsr is otherwise null.
    dsr.setRecordIndex(recordIndex);
  }
  
  public void setTotalRecords(int totalRecords) {
    this.totalRecords = totalRecords;
  }
  
  public int getTotalRecords() {
    return totalRecords;
  }
  
  // used to get the value of a field
  public String getFieldValueAsString(String fieldName) throws IOException {
    try {
      // A lookup the record reports as unknown through NoSuchElementException is turned into a
      // ParserException that names the field.
      return getFieldValue(fieldName).toString();
    } catch (java.util.NoSuchElementException e) {
      throw new ParserException("field name "+fieldName+" unknown.");
    }
  }
  
  // used to get the value of a field
  public double getFieldValueAsDouble(String fieldName) throws IOException {
    try {
      // The cast assumes the field holds a DoubleValue, as isArgAVariable also does.
      return ((sama.lang.DoubleValue)getFieldValue(fieldName)).doubleValue();
    } catch (java.util.NoSuchElementException e) {
      throw new ParserException("field name "+fieldName+" unknown.");
    }
  }
  
  public byte[] getRecordData() {
    return dsr.getData();
  }
  
  // variables are referenced via 'events[89].windSpeed1'
  //                       or    'fields.status1'
  protected Object isArgAVariable(String arg,Vector variables)
                                      throws ParserException {
    try {
      Object obj = getFieldValue(arg);
      
      // A field that resolves to null makes the caller treat arg as a literal number instead.
      if (obj==null)
        return null;
      
      // get the value from the variable
      return new Double(((sama.lang.DoubleValue)obj).doubleValue());
    } catch (java.util.NoSuchElementException e) {
      throw new ParserException("field name "+arg+" unknown.");
    } catch (IOException e) {
      throw new ParserException(e.getMessage());
    }
  }
  
  protected String solveCondition(String arg1, String condition, String arg2,
            Vector variables)
            throws ParserException {
    double value1;
    double value2;
    try {
      // Only arg1 may name a field. arg2 is always parsed as a literal, so "speed > 5" works but
      // "5 < speed" makes isArgAVariable look up "5".
      Object obj = isArgAVariable(arg1,variables);
      if (obj != null)
        value1 = Double.parseDouble(obj.toString());
      else
        value1 = Double.parseDouble(arg1);
      
      value2 = Double.parseDouble(arg2);
    } catch (NumberFormatException e) {
      throw new ParserException("Unable to convert "+e.getMessage()+" to a double");
    }
    
    // Stays "false" unless the recognised operator's comparison holds. Comparisons are exact
    // double comparisons, so for "=", 0.1+0.2 and 0.3 differ.
    String answer = "false";
    if (condition.equals("="))
      if (value1 == value2)
        answer = "true";
      else
        ;
    else if (condition.equals("!="))
      if (value1 != value2)
        answer = "true";
      else
        ;
    else  if (condition.equals(">"))
      if (value1 > value2)
        answer = "true";
      else
        ;
    else if (condition.equals("<"))
      if (value1 < value2)
        answer = "true";
      else
        ;
    else  if (condition.equals(">="))
      if (value1 >= value2)
        answer = "true";
      else
        ;
    else if (condition.equals("<="))
      if (value1 <= value2)
        answer = "true";
      else
        ;
    else
      throw new ParserException("do not recognise condition "+condition);
    
    return answer;
  }
  
  
  private Object getFieldValue(String fieldName) throws IOException {
    // check for sub fields
    int subFieldPos = fieldName.indexOf(".");
    // Without a dot, "speed[3]" becomes name "speed" with index 3, and "speed" is looked up by
    // name alone.
    if (subFieldPos==-1) {
      // check for array
      int open = fieldName.indexOf("[");
      int close = fieldName.indexOf("]");
      if ((open != -1)&&(close != -1)) {
        String name = fieldName.substring(0,open);
        try {
          int index = Integer.parseInt(fieldName.substring(open+1,close));
          return dsr.getFieldValue(name,index);
        } catch (NumberFormatException e) {
          throw new IOException(e.getMessage());
        }
      }
      
      return dsr.getFieldValue(fieldName);
    }
    
    // Only the first dot splits the reference, so "events[89].windSpeed1" gives name "events[89]"
    // and subField "windSpeed1". Any further dots stay in subField.
    String name = fieldName.substring(0,subFieldPos);
    String subField = fieldName.substring(subFieldPos+1);
    
    // check in array format
    int open = name.indexOf("[");
    int close = name.indexOf("]");
    // Index and subIndex default to 0, so "fields.status1" reads element 0 of "fields" and
    // subfield element 0 of "status1".
    int index = 0;
    if ((open != -1)&&(close != -1)) {
      try {
        index = Integer.parseInt(name.substring(open+1,close));
      } catch (NumberFormatException e) {
        // A non-numeric index such as "events[x]" is reported as an IOException carrying the
        // number-format message.
        throw new IOException(e.getMessage());
      }
      name = name.substring(0,open);
    }
    
    // check in array format
    open = subField.indexOf("[");
    close = subField.indexOf("]");
    int subIndex = 0;
    if ((open != -1)&&(close != -1)) {
      try {
        subIndex = Integer.parseInt(subField.substring(open+1,close));
      } catch (NumberFormatException e) {
        throw new IOException(e.getMessage());
      }
      subField = subField.substring(0,open);
    }
    
    return dsr.getFieldValue(name,index,subField,subIndex);
  }
}
