package synerio.cli;

import java.io.File;

import sama.cli.Argument;
import sama.cli.ArgumentGroup;

public abstract class DataSetCheckerArgument extends Argument {

  static private final boolean DEBUG = false;

  /**
   * Command line argument base constructor.
   */
  public DataSetCheckerArgument(String[] acceptStrings, String helpString) {
    super(acceptStrings, helpString);
  }


  
    /**
   * An <CODE>Argument</CODE> class to get the name of an error log file.
   */
  public static class ErrorLogArgument extends Argument {

    /** Help string. */
    private static final String helpstr=
	"\nUse -errorlog to specify the errorlog file name which will contain \n"
	+ "the errors from the opening and reading the dataset products\n"
	+ "e.g. -errorlog errorlog.txt\n";

    File logFile;

    /**
     * Constructor.
     */
    public ErrorLogArgument() {
      super(new String[] {"errorlog", "e"}, helpstr);
    }


    /** Called by the command line parser */
    public int parseArguments(String[] args, int current_args_index, 
			      ArgumentGroup[] argumentGroup)
      throws IllegalArgumentException {
      // The value after the flag is kept as a raw name and resolved only when getLogFile is
      // called.
      if (current_args_index >= args.length) {
	throw new IllegalArgumentException("No error log file name given");
      }
      setValues(args[current_args_index]);
      return 1; // returns number of used args
    }

    /**
     * Returns the log file for error messages, resolved against the given directory.
     */
    public File getLogFile(File directory){
      // The file is resolved once and cached, so later calls return the first result and ignore
      // the directory passed to them.
      if (logFile == null) {
	logFile = new File(directory, (String) getValues());
      }
      return logFile;
    }
  }


}
