package synerio.cli;

import java.io.File;
import java.io.PrintStream;
import java.util.Enumeration;

import sama.cli.Argument;
import sama.cli.ArgumentGroup;
import sama.dataset.meta.DataSetRecordFormat;
import sama.dataset.meta.DataSetRecordFormatEntry;
import sama.io.parser.DataSetLogicalStatement;
import sama.io.parser.ParserException;

public abstract class StarCatalogueArgument extends Argument {

  /**
   * Command line argument base constructor.
   */
  public StarCatalogueArgument(String[] acceptStrings, String helpString) {
    super(acceptStrings, helpString);
  }


  /**
   * An <CODE>Argument</CODE> class to get the fields the records are sorted by.
   */
  public static class SortArgument extends Argument.StringListArgument {

    /** Help string. */
    private static final String helpstr=
      "Enter the field name(s) of the catalogue record by which the records are sorted\n"
      + "The first field has precedence over the following ones\n"
      + "e.g.   -sort fieldName1, fieldName2\n";
    /**
     * Constructor.
     */
    public SortArgument() {
      super(new String[] {"sort"}, null, helpstr);
    }
  }

  /**
   * An <CODE>Argument</CODE> class to get the name of the rejected star log file.
   */
  public static class RejectedStarLogArgument extends Argument {

    /** Help string. */
    private static final String helpstr=
	"\nUse -rejectedstarlog to specify the log file name which will contain \n"
	+ "the cat_star_id of each star rejected by the criteria\n"
	+ "e.g. -rejectedstarlog rejected.txt\n";

    File logFile;

    /**
     * Constructor.
     */
    public RejectedStarLogArgument() {
      super(new String[] {"rejectedstarlog"}, helpstr);
    }


    /** Called by the command line parser */
    public int parseArguments(String[] args, int current_args_index, 
			      ArgumentGroup[] argumentGroup)
      throws IllegalArgumentException {
      // The value after the flag is kept as a raw name and resolved only when getLogFile is
      // called.
      if (current_args_index >= args.length) {
	throw new IllegalArgumentException("No rejected star log file name given");
      }
      setValues(args[current_args_index]);
      return 1; // returns number of used args
    }

    /**
     * Returns the log file for rejected stars, resolved against the given directory.
     */
    public File getLogFile(File directory){
      // The file is resolved once and cached, so later calls return the first result.
      if (logFile == null) {
	logFile = new File(directory, (String) getValues());
      }
      return logFile;
    }
  }

  /**
   * A flag asking for the list of the fields of the catalogue data set.
   */
  public static class FieldListArgument extends Argument.BooleanArgument {

    /** Help string. */
    private static final String helpstr=
      "\nUse the `-list` qualifier to get a list of all the fields in "
      + "the catalogue dataset\n"
      + "These are the field names that can be used in the criteria and with -sort\n";
    /**
     * Constructor.
     */
    public FieldListArgument() {
      super(new String[] {"list"}, helpstr);
    }

    /**
     * Lists the fields and descriptions of the catalogue record format.
     *
     * @param meta
     * The record format of the catalogue dataset.
     * @param outStream
     * The stream to which the fields are to be printed
     */
    public void listFields(DataSetRecordFormat meta, PrintStream outStream){
      outStream.println("fields for dataset CAT_STAR_INFORMATION");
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
     * Pads with spaces up to padLength only; longer strings are not cut.
     */
    private String padString(String str, int padLength) {
      String paddedStr = str;
      while (paddedStr.length() < padLength) {
	paddedStr += " ";
      }
      return paddedStr;
    }
  }

  /**
   * The required criteria string, given without a flag before the product file(s), e.g.
   * "( vmag < 2.5 ) AND ( cat_star_id > 10 )". Operators and brackets are separated by spaces.
   */
  public static class CriteriaArgument extends Argument {

    /** Help string. */
    private static final String helpstr=
      "\nThe criteria is a single (quoted) argument before the product file(s).\n"
      + "Records of the catalogue for which it is true are extracted, e.g.\n"
      + "\"( fieldName1 < 2.5 ) AND ( fieldName2 > 10 )\"\n";

    /**
     * Constructor.
     */
    public CriteriaArgument() {
      super(null, helpstr);
    }

    /** Called by the command line parser with the index of the criteria string */
    public int parseArguments(String[] args, int current_args_index, 
			      ArgumentGroup[] argumentGroup)
      throws IllegalArgumentException {
      if (current_args_index >= args.length) {
	throw new IllegalArgumentException("No criteria given");
      }
      setValues(args[current_args_index]);
      return 1; // returns number of used args
    }

    /**
     * Checks that a criteria string was given and that it can be read as a logical statement.
     *
     * @exception IllegalArgumentException if the criteria are missing or cannot be read
     */
    public void verifyCriteria() throws IllegalArgumentException {
      String criteria = (String) getValues();
      if (criteria == null || criteria.trim().length() == 0) {
	throw new IllegalArgumentException("No criteria given");
      }
      try {
	new DataSetLogicalStatement(null).read(criteria);
      } catch (ParserException e) {
	throw new IllegalArgumentException("Invalid criteria \"" + criteria + "\": " + e.getMessage());
      }
    }

    /**
     * Returns a new statement read from the criteria string. The caller binds it to a record.
     */
    public DataSetLogicalStatement getCriteria() throws ParserException {
      DataSetLogicalStatement statement = new DataSetLogicalStatement(null);
      statement.read((String) getValues());
      return statement;
    }
  }
}
