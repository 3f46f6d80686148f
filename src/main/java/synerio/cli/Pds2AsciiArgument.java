package synerio.cli;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;

import pds.io.Dsd;
import pds.io.PdsProductFile;

import sama.cli.Argument;
import sama.cli.ArgumentGroup;
import sama.dataset.DataSet;
import sama.dataset.DataSetRecord;
import sama.dataset.meta.DataSetRecordFormat;
import sama.dataset.meta.DataSetRecordFormatEntry;

public abstract class Pds2AsciiArgument extends Argument {

  static private final boolean DEBUG = false;

  /**
   * Command line argument base constructor.
   */
  public Pds2AsciiArgument(String[] acceptStrings, String helpString) {
    super(acceptStrings, helpString);
  }


  
  public static class FieldArgument extends Argument.StringListArgument {

    /** Help string. */
    private static final String helpstr=
      "Enter the field name(s) of field(s) that are required to be read\n"
      + "e.g.   -f fieldName1, fieldName2\n";
    /**
     * Constructor.
     */
    public FieldArgument() {
      super(new String[] {"f", "field"},null, helpstr);
    }

    /**
    * A method to check to see that the fields entered for printing or conversion to 
    * ascii are valid fields in the dataset.
    *
    * @exception IllegalArgumentException is thrown if one of more of the fields 
    * are not valid for this dataset
    */

    public String[] verifyFields(DataSet ds) throws IllegalArgumentException {
      // Returns null, not an empty array, when no -f option was given.
      if (getValues() == null) {
	return null;
      }
      int subFieldPos;
      String[] fieldNames = (String[]) getValues();
      // This fresh record is used only to look fields up; no data is read into it.
      DataSetRecord dsr = ds.newDataSetRecord();

      //check the fields entered exist in the dsr
      for (int i = 0; i < fieldNames.length; i++) {
	try {
	  // A name containing '.' is split at the first dot into field and subfield, e.g. "a.b.c"
	  // looks up field "a" with subfield "b.c".
	  subFieldPos = fieldNames[i].indexOf('.');
	  if (subFieldPos == -1) {
	    dsr.getField(fieldNames[i]);
	  } else {
	    dsr.getField(fieldNames[i].substring(0, subFieldPos),
			 fieldNames[i].substring(subFieldPos + 1));
	  }
	} catch (Exception e) {
	  throw new IllegalArgumentException(fieldNames[i]
					     + " is not a field in this dataset");
	  }
      }
      return fieldNames;
    }
  }
  
  public static class FieldListArgument extends Argument {

    /** Help string. */
    private static final String helpstr=
      "\nUse the `-listfield` qualifier to get a list of all the fields in "
      + "the requested dataset\n"
      + "An index can be used instead of the full data set name (to get index "
      + "use the -list option\n"
      + "e.g.  -listfield mph   or  -listfield 3\n";
    /**
     * Constructor.
     */
    public FieldListArgument() {
      super(new String[] {"listfield"}, helpstr);
    }

    /** Called by the command line parser */
    public int parseArguments(String[] args, int current_args_index, 
			      ArgumentGroup[] argumentGroup)
      throws IllegalArgumentException {
      if (current_args_index >= args.length) {
	throw new IllegalArgumentException("No data set given for -listfield");
      }
      setValues(args[current_args_index]);
      return 1; // returns number of used args
    }

    /**
     * Method to list the fields and description of a single dataset.
     * The dataset is given by the name or the index entered for this argument.
     *
     * @param product
     * The product containing the dataset.
     * @param outStream
     * The stream to which the fields are to be printed
     */
    public void listFields(PdsProductFile product, PrintStream outStream){
      // The value is the raw -listfield text, which may be a dataset name or a 1-based index.
      DataSet ds = getDataSet(product, (String) getValues());
      DataSetRecordFormat meta = null;

     
      meta = ds.getDataSetRecordFormat();
      outStream.println("fields for dataset " + ds.getName());
      // header
      outStream.println("\nIndex" + "      field name " + "          description\n");
      Enumeration fields = meta.entries();
      while (fields.hasMoreElements()) {
	DataSetRecordFormatEntry f = (DataSetRecordFormatEntry) fields.nextElement();
	outStream.print(padString(f.getFullIndexString(),10) + " ");
	outStream.print(padString(f.getFullFieldName(),20) + " ");
	outStream.println(f.getDescription());
	if (f.isComplexField()) {
	  // Subfield indices start at 1 and include getSubfieldCount itself.
	  for (int i = 1; i <= f.getSubfieldCount(); i++) {
	    DataSetRecordFormatEntry sf = f.getSubfieldEntry(i);
	    outStream.print(padString(sf.getFullIndexString(),10) + " ");
	    outStream.print(padString(sf.getFullFieldName(),20) + " ");
	    outStream.println(sf.getDescription());
	  }
	}
      }
    }

    /**
     * Pads with spaces up to padLength only; longer strings are not cut, so that row's columns
     * shift right.
     */
    private String padString(String str, int padLength) {
      String paddedStr = str;
      while (paddedStr.length() < padLength) {
	paddedStr += " ";
      }

      return paddedStr;
    }
    
  }

  public static class DataSetArgument extends Argument {

    /** Help string. */
    private static final String helpstr=
      "\nUse the `-ds` qualifier to specify the dataset to use.\n"
      + "An index can be used instead of the full data set name (to get index "
      + "use the -list option\n"
      + "e.g.  -ds mph   or  -ds 3\n";
    /**
     * Constructor.
     */
    public DataSetArgument() {
      super(new String[] {"ds"}, helpstr);
    }

    /** Called by the command line parser */
    public int parseArguments(String[] args, int current_args_index, 
			      ArgumentGroup[] argumentGroup)
      throws IllegalArgumentException {
      if (current_args_index >= args.length) {
	throw new IllegalArgumentException("No data set given for -ds");
      }
      setValues(args[current_args_index]);
      return 1; // returns number of used args
    }

    /**
     * Method to get the specified dataset from the name or offset
     * in the parameter entered at the command line.
     */
    public DataSet getSpecifiedDataSet(PdsProductFile product) {
      return getDataSet(product, (String)getValues());
    }
  }

  public static class OutputFileArgument extends Argument {

    File file;

    /**
     * Constructor.
     */
    public OutputFileArgument() {
      super(new String[] {"file"}, "The output file in which the values of a fields are output to.\n" +
	"If option is not used, the output will be writtern to screen.");
    }

    /** Called by the command line parser */
    public int parseArguments(String[] args, int current_args_index, 
			      ArgumentGroup[] argumentGroup)
      throws IllegalArgumentException {
      if (current_args_index >= args.length) {
	throw new IllegalArgumentException("No output file name given");
      }
      // The file is kept both in the field and as the argument value.
      file =  new File(args[current_args_index]);
      setValues(file);
      return 1; // returns number of used args
    }    
  }

/**
 * This is a utility method to get the dataset using
 * either the name of the dataset or the offset in the file.
 *
 * @param ds The name or the dataset to be found, which could
 * be the name or index of the dataset.
 * @return the dataset found.
 * @exception IllegalArgumentException if the dataset name or index cannot be found
 */
static public DataSet getDataSet(PdsProductFile product, String ds){
  Dsd dsd;
  try{
    // The user gives a 1-based index, e.g. "3" becomes array index 2; non-numeric text falls to
    // the name lookup below.
    int index = Integer.parseInt(ds) - 1;
    if ((index < 0) || (index >= product.getMph().dsdCount) ) {
	throw new IllegalArgumentException("This index "+(index+1) 
	  + " does not match the dataset indices for this file");
    }
    // Indices run over aAdsDsd first, then gAdsDsd, then mdsDsd. E.g. with 2 aAdsDsd and 3 gAdsDsd
    // entries, "4" gives index 3, which is gAdsDsd[1].
    if (index < product.aAdsDsd.length) {
      dsd = product.aAdsDsd[index];
    } else if (index < product.aAdsDsd.length
	       + product.gAdsDsd.length) {
      dsd = product.gAdsDsd[index - product.aAdsDsd.length];
    } else {
      dsd = product.mdsDsd[index - product.aAdsDsd.length
			   - product.gAdsDsd.length];
    }
  } catch (NumberFormatException e) {
    // "mph" and "sph" match in any case and return the header datasets directly, without a Dsd.
    if (ds.equalsIgnoreCase("mph")) {
      return product.getMphDataSet();
    } else if (ds.equalsIgnoreCase("sph")) {
      return product.getSphDataSet();
    } else {
      dsd = product.getDsd(ds);
      if (dsd == null) {
	throw new IllegalArgumentException(ds
					   + " is not a Data Set in this product");
      }
    }
  }      
  try {
    return dsd.getDataSet();
  } catch (IOException e) {
    throw new IllegalArgumentException("DataSet " + dsd.name
      + " doesn't exist");
  }
} 


}
