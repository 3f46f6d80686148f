package sama.cli;

import java.io.File;
import java.io.PrintStream;

import sama.util.Debug;

/**
 * An argument is a command line argument that may be given by the user of the
 * program.
 */
public abstract class Argument implements ReadArgumentInterface {
	   private static boolean DEBUG = false;
		 private String helpString = " ";

	  protected String[] acceptStrings = null;

	  private Object values = null;
	  
	  /**
	   * constructor called with the arguments String flag and the
	   * help String for this.
	   */
	  public Argument(String[] acceptStrings
	  						, String helpString) {
	    this.acceptStrings = acceptStrings;
	    this.helpString = helpString;
	  }

  /**
   * Subclasses return false to keep the argument out of printHelp.
   */
  protected boolean isVisable(){
    return true;
  }


  /**
   * returns the values parsed for this argument.
   */
  public final Object getValues() {
    return values;
  }

  /**
   * prints the Help string if this argument is visible.
	 * @param outputStream 
   */
  public void printHelp(PrintStream outputStream) {
		if(isVisable()) {
			outputStream.println(helpString);
		}
  }

  /**
   * sets the help string for this argument.
   */
  public final void setHelpString(String helpString) {
    this.helpString = helpString;
  }
  public final void setValues(Object values) {
    this.values = values;
  }
  /**
   *   Used to give the argument all the acceptable tokens
   *   that might activate it. This array of Strings might include
   *   both the abbreviated and non-abbreviated forms of the same
   *   argument.
   */
  public final String[] getAcceptStrings() {
  		return acceptStrings;
  }
  /**
   *   Used to give the argument all the acceptable tokens
   *   that might activate it. This array of Strings might include
   *   both the abbreviated and non-abbreviated forms of the same
   *   argument.
   */
  public final void setAcceptStrings(String[] acceptStrings) {
  		this.acceptStrings = acceptStrings;
  }
  /**
   * Does this comman line argument accept this command line token.
   */
  public boolean acceptArgument(String flagString) {
  	// An argument with no accept strings is never activated by a flag token.
  	if(acceptStrings == null) {
  		return false;
  	}
  	for(int i = 0;i<acceptStrings.length;i++) {
  		// Matching ignores case, so "OUT" activates the same argument as "out".
  		if(acceptStrings[i].equalsIgnoreCase(flagString)) {
  			return true;
  		}
  	}
  	return false;
  }
  /* (non-Javadoc)
   * @see sama.cli.ReadArgumentInterface#parseArguments(java.lang.String[], int, sama.cli.ArgumentGroup[])
   */
  public int parseArguments(String[] args
								, int current_args_index
								, ArgumentGroup[] argumentGroup
								, CommandLineTool tool)
		throws IllegalArgumentException{
	 // The tool is not used. The call goes to the three-argument form that each subclass
	 // implements.
	 return parseArguments(args,current_args_index,argumentGroup);
  }
  
  public static final class OutputDirArgument extends Argument{
  	File file;
  	public OutputDirArgument() {
  		super(new String[]{"out"}," Use -out <outputdirectory> to specify the directory \n you wish the output files to be placed in ");
  	}
  	/* (non-Javadoc)
  	 * @see sama.cli.ReadArgumentInterface#parseArguments(java.lang.String[], int, sama.cli.ArgumentGroup[])
  	 */
  	public int parseArguments(String[] args
  							  , int current_args_index
  							  , ArgumentGroup[] argumentGroup) 
  	throws IllegalArgumentException{
  		// Checks run in order: the path exists, then it is a directory, then it is writable. The
  		// first failure throws.
  		if(current_args_index >= args.length) {
  			throw new IllegalArgumentException("No output directory given");
  		}
  		file = new java.io.File(args[current_args_index]);
  		if(!file.exists()) {
  			throw new IllegalArgumentException("directory "+file.getPath()+" does not exist.");
  		}
  		if(!file.isDirectory()) {
  			throw new IllegalArgumentException("directory "+file.getPath()+" is not a Directory. ");
  		}
  		if(!file.canWrite()) {
  			throw new IllegalArgumentException("File :: "+file.getPath()+" Cannot be wriiten to. Please see Directory Permissions ");
  		}
  		setValues(file);
  		return 1;
  	}
  	
  }
  /**
   *  Any valid input files.
   */
  public static class FileArgument extends Argument{
  	File[] files;
  	public FileArgument() {
  		super(null,"The file list should appear space delimited at the end of the command line");
  	}
  	/* (non-Javadoc)
  	 * @see sama.cli.ReadArgumentInterface#parseArguments(java.lang.String[], int, sama.cli.ArgumentGroup[])
  	 */
  	public int parseArguments(String[] args
  							  , int current_args_index
  							  , ArgumentGroup[] argumentGroup) 
  	throws IllegalArgumentException{
  		if(DEBUG){Debug.println("FileArgument ::  parseArguments :: called current_args_index "+current_args_index);}
  		// Takes every token from current_args_index to the end, so the file list must come last.
  		// If no tokens remain, an empty array is stored and 0 is returned.
  		files = new File[args.length-current_args_index];
  		
  		for(int i = current_args_index;i<args.length;i++) {
  			files[i-current_args_index] = new java.io.File(args[i]);
  			if(!files[i-current_args_index].exists()) {
  					throw new IllegalArgumentException("File not found: "+ files[i-current_args_index].getPath());
  			} 
  			if(!files[i-current_args_index].canRead()){
  					throw new IllegalArgumentException("File can not be read: "+ files[i-current_args_index].getPath());
  			}
  		}
  			setValues(files);
  		// Returns how many tokens were used from current_args_index on. BooleanArgument uses none,
  		// OutputDirArgument uses one, and this class uses all that remain.
  		return args.length-current_args_index;
  	}
  	/**
  	 * Accepts any token. Because acceptStrings is null, the inherited check would never match.
  	 */
  	public boolean acceptArgument(String flagString) {
    	return true;
  	}
  }
  /**
   * an argument that can occur multiple times and can have multiple values.
   */
  public static class MultipleArgument extends Argument{
		int no_of_args = 1;
		/**
		 * @param acceptStrings
		 * @param helpString
		 * @param no_of_args
		 */
		public MultipleArgument(String[] acceptStrings
								, String helpString
								, int no_of_args) {
			super(acceptStrings, helpString);
			this.no_of_args = no_of_args;
		}
		/**
		 * @param acceptStrings
		 * @param helpString
		 */
		public MultipleArgument(String[] acceptStrings, String helpString) {
			this(acceptStrings,helpString,1);
		}
		/* (non-Javadoc)
		 * @see sama.cli.ReadArgumentInterface#parseArguments(java.lang.String[], int, sama.cli.ArgumentGroup[])
		 */
		public int parseArguments(String[] args
								  , int current_args_index
								  , ArgumentGroup[] argumentGroup) 
		throws IllegalArgumentException{
			// Each occurrence appends one row {flag token, value array}, so repeated use of the
			// flag builds up a list rather than replacing it.
			Object[][] returned_values = (Object[][])getValues();
			Object val_value = validateArgument(args,current_args_index);
			if(returned_values != null) {
				Object[][] new_values = new Object[returned_values.length+1][2];
				for(int i=0;i<returned_values.length;i++)	 {
					new_values[i][0] = returned_values[i][0];
					new_values[i][1] = returned_values[i][1];
				}
				// The token before current_args_index is the flag that activated this argument, so
				// current_args_index must be at least 1.
				new_values[returned_values.length][0] = args[current_args_index-1];
				new_values[returned_values.length][1] = val_value;
				setValues(new_values);
			}else {
				Object[][] new_values = new Object[1][2];
				new_values[0][0] = args[current_args_index-1];
				new_values[0][1] = val_value;
				setValues(new_values);	
			}
			
			// The returned count always equals no_of_args, whatever the values contain.
			return no_of_args;
		}
		
		protected Object validateArgument(String[] arg,int curr_arg_index) throws IllegalArgumentException {
			// Throws if index plus no_of_args is above args.length. With 5 tokens, index 2 and
			// no_of_args 2, 4 < 5 passes and args[2] and args[3] are copied.
			if((curr_arg_index+no_of_args)> arg.length) {
				throw new IllegalArgumentException("The number of arguments is incorrect");
			}
			String[] values = new String[no_of_args];
			System.arraycopy(arg,curr_arg_index,values,0,no_of_args);
			return values;
		}
  }
  /**
   * a no argument flag.
   */
  public static class BooleanArgument extends Argument{
  	boolean flag = false;
  	public BooleanArgument(String[] acceptStrings
												, String helpString) {
			super(acceptStrings, helpString);
		}
  	/* (non-Javadoc)
  	 * @see sama.cli.ReadArgumentInterface#parseArguments(java.lang.String[], int, sama.cli.ArgumentGroup[])
  	 */
  	public int parseArguments(String[] args
  							  , int current_args_index
  							  , ArgumentGroup[] argumentGroup) 
  	throws IllegalArgumentException{
  		// The stored value is always a one-element array holding true. A repeated flag produces
  		// the same value.
  		flag = true;
  		Object[] values = {new Boolean(flag)};
  		setValues(values);
  		return 0;
  	}
  }
  /**
   * a list of strings which can also have interleaved numbers 
   */
  public static class StringsAndIntsMixedArgument extends Argument{
  		int max_value = Integer.MAX_VALUE
  		  , min_value = Integer.MIN_VALUE;
			String[] listofDefaults = null;
  	/**
  	 * 
  	 * @param acceptStrings
  	 * @param listofDefaults
  	 * @param helpString
  	 */
  	public StringsAndIntsMixedArgument(String[] acceptStrings 
  																		 , String[] listofDefaults
  																		 , int max_value
											  											 , int min_value
											  											 , String helpString) {
			super(acceptStrings, helpString);
	    this.max_value = max_value;
	    this.min_value = min_value;
			this.listofDefaults = listofDefaults;
		}
			/* (non-Javadoc)
			 * @see sama.cli.ReadArgumentInterface#parseArguments(java.lang.String[], int, sama.cli.ArgumentGroup[])
			 */
			public int parseArguments(String[] args
									  , int current_args_index
									  , ArgumentGroup[] argumentGroup) 
								throws IllegalArgumentException{
					ReturnedSet results = ReadUtilities.processStringArgs(current_args_index,args);			
					String[] parsedargs = (String[])results.getValue();
					int[]    intarray  = new int[parsedargs.length];
					int      intIter   = 0;
					String[] strarray  = new String[parsedargs.length];
					int      strIter   = 0;
					// A token that parses as an int goes to the int list and anything else goes to
					// the string list. For "a 3 b 7" the ints are [3,7] and the strings are [a,b].
					for(int i = 0; i<parsedargs.length; i++){
						try{
							int val = Integer.parseInt(parsedargs[i]);
							intarray[intIter] = val;
							intIter++;
						}catch(NumberFormatException e){
							strarray[strIter] = parsedargs[i];
							strIter++;
						}
					}
					// Trims both arrays to the number of slots filled.
					int[] fin_intarray = new int[intIter];
					System.arraycopy(intarray,0,fin_intarray,0,intIter);
					String[] fin_strarray = new String[strIter];
					System.arraycopy(strarray,0,fin_strarray,0,strIter);
					//stuff to check validity
					for(int i = 0; i<fin_intarray.length; i++){
						// Both bounds are inclusive.
						if(fin_intarray[i]>max_value ||
							 fin_intarray[i]<min_value){
							 	throw new IllegalArgumentException(" The value "+fin_intarray[i]+" is not a valid argument ");
						}
					}
					// With no defaults, any string is allowed. Otherwise each string must match
					// one default exactly, and the match is case sensitive.
					if(listofDefaults != null) {
						for(int i = 0; i<fin_strarray.length; i++){
							int w;
							for(w = 0;
									(w<listofDefaults.length &&
										listofDefaults[w].compareTo(fin_strarray[i]) != 0); w++);
						if(w == listofDefaults.length)
							{
								throw new IllegalArgumentException(" The value "+fin_strarray[i]+" is not a valid argument ");
							}
						}
					}
					// The stored value is a two-element array: the int[] first, then the String[].
					setValues(new Object[]{fin_intarray, fin_strarray});
					return results.getNoArgsUsed();
				}
  	       
  } 
  /**
   * a string list argument.
   */
  public static class StringListArgument extends Argument{
  	String[] listofDefaults = null;

  	public StringListArgument(String[] acceptStrings 
  										, String[] listofDefaults
  										,	String helpString) {
			super(acceptStrings, helpString);
			this.listofDefaults = listofDefaults;
		}

		/* (non-Javadoc)
		 * @see sama.cli.ReadArgumentInterface#parseArguments(java.lang.String[], int, sama.cli.ArgumentGroup[])
		 */
		public int parseArguments(String[] args
								  , int current_args_index
								  , ArgumentGroup[] argumentGroup) 
		throws IllegalArgumentException{
			if(DEBUG){
				Debug.println("StringListArgument ::  parseArguments :: called ");
			}
		
			ReturnedSet results = ReadUtilities.processStringArgs(current_args_index,args,listofDefaults);
			setValues(results.getValue());
			if(DEBUG){
				Debug.println("StringListArgument ::  parseArguments :: return  "+(results.getValue() != null));
				// Assumes the list parser returns a String[].
				String[] test = (String[])results.getValue();
			
				for(int i=0;i<test.length;i++){
					Debug.println("StringListArgument ::  parseArguments :: test[ i ]  "+test[i]);
				}
			
			}
			
				
			return results.getNoArgsUsed();
		}
		public void setDefaultArgumentStrings(String[] listofDefaults) {
			this.listofDefaults = listofDefaults;
		}
  }
  /**
   * an integer list argument.
   */
  public static class IntListArgument extends Argument{
    int max_value = Integer.MAX_VALUE
    , min_value = Integer.MIN_VALUE;
    /**
     * @param acceptStrings
     * @param max_value
     * @param min_value
     * @param helpString
     */
    public IntListArgument(String[] acceptStrings 
														, int max_value
														, int min_value
														, String helpString) {

			super(acceptStrings, helpString);
	    this.max_value = max_value;
	    this.min_value = min_value;
    }
		/**
		 * @param acceptStrings
		 * @param helpString
		 */
		public IntListArgument(String[] acceptStrings, String helpString) {
			// With no bounds given, every int value is accepted.
			this(acceptStrings,Integer.MAX_VALUE,Integer.MIN_VALUE,helpString);
		}
		
			/* (non-Javadoc)
			 * @see sama.cli.ReadArgumentInterface#parseArguments(java.lang.String[], int, sama.cli.ArgumentGroup[])
			 */
			public int parseArguments(String[] args
									  , int current_args_index
									  , ArgumentGroup[] argumentGroup) 
								throws IllegalArgumentException{
				ReturnedSet results = ReadUtilities.processIntAgrs(current_args_index,
																							args, max_value, min_value);
				setValues(results.getValue());
				return results.getNoArgsUsed();
			}
			public final void setMaxValue(int max_value) {
				this.max_value = max_value;
			}
			public final void setMinValue(int min_value) {
				this.min_value = min_value;
			}
  }
}
