package sama.cli;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.util.StringTokenizer;

/**
 * The constructor runs the whole tool: it parses and executes either the given arguments once or
 * each line of a batch file.
 */
public abstract class CommandLineTool {

	private static final boolean DEBUG = false;

	private ArgumentGroup[] argumentGroups;

	protected PrintStream outputStream = null;

	public CommandLineTool(String[] args) {

		// These overridable methods run from this constructor, so they execute before any subclass
		// field initialisers.
		outputStream = getDefaultOutPutStream();

		initialise();

		setArgumentGroups(getDefaultArgumentGroups());

		File batchFile = null;
		boolean batch = false;

		outputStream.println(" " + getToolName() + " :: Version "
				+ getVersion());

		// With too few arguments only the usage is printed; nothing is parsed or executed.
		if (args.length < getMinArgs()) {
			printUsage(outputStream);
			return;
		}

		if (args[0].equals("-b") || args[0].equals("-batch")) {
			// The batch file name is args[1]; any further command-line arguments are not used in
			// batch mode.
			if (args.length < 2) {
				printUsage(outputStream);
				return;
			}
			batchFile = new File(args[1]);
			batch = true;

			if (!batchFile.exists()) {
				outputStream.println("File not found: " + batchFile.getPath());
				printUsage(outputStream);
				return;
			}

			if (!batchFile.canRead()) {
				outputStream.println("File can not be read: "
						+ batchFile.getPath());
				printUsage(outputStream);
				return;
			}
		}

		if (batch) {
			try {
				LineNumberReader lineReader = new LineNumberReader(
						new FileReader(batchFile));
				String commandLinestr = null;
				try {

				// Each line is parsed and executed as its own command; the first failing line ends
				// the whole batch.
				while ((commandLinestr = lineReader.readLine()) != null) {

					try {
						String[] batchArgs = seperateIntoArgs(commandLinestr);
						// Blank lines are skipped.
						if (batchArgs.length == 0)
							continue;
						// A false result stops the tool without executing this line or reading
						// further lines.
						if (!parseComandLine(batchArgs, argumentGroups))
							return;
					}
					catch (IllegalArgumentException e) {
						outputStream.println("IllegalArqument : "
								+ e.toString());
						printUsage(outputStream);
						return;
					}

					try {
						execute(argumentGroups);
					}
					catch (IllegalArgumentException e) {
						outputStream.println("Error : " + e.getMessage());
						printUsage(outputStream);
						return;
					}
					catch (Exception es) {
						if (es instanceof IllegalArgumentException) {
							return;
						}
						outputStream.println("Error in Processing:: "
								+ es.toString());
						return;
					}
					// Fresh default groups are installed so the next line is parsed into new
					// groups.
					setArgumentGroups(getDefaultArgumentGroups());

				}
				}
				finally {
					lineReader.close();
				}

			}
			catch (IOException e) {
				// Any IOException from opening or reading is reported this way.
				outputStream.println("The Batch file " + batchFile.getPath()
						+ " is not a valid file");
				return;
			}
		}
		else {
			try {
				// A false result means the command is not executed.
				if (!parseComandLine(args, argumentGroups))
					return;
			}
			catch (IllegalArgumentException e) {
				outputStream.println("Error : " + e.getMessage());
				printUsage(outputStream);
				return;
			}
			try {
				execute(argumentGroups);
			}
			catch (IllegalArgumentException e) {
				outputStream.println("Error : " + e.getMessage());
				printUsage(outputStream);
			}
			catch (Exception es) {
				outputStream.println("Error in Processing:: " + es.toString());
				return;
			}
		}
	}

	/**
	 * Splits on whitespace and joins a token starting with a quote with the following tokens until
	 * one ends with a quote, dropping both quotes; e.g. a "b c" d gives {"a","b c","d"}. An
	 * unclosed quote throws IllegalArgumentException.
	 */
	private final String[] seperateIntoArgs(String commandline) {

		StringTokenizer tokenizer = new StringTokenizer(commandline);

		int counter = 0;
		int numberOfTokens = tokenizer.countTokens();
		String[] args = new String[numberOfTokens];

		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			if (token.indexOf("\"") == 0) {
				token = token.substring(1);
				while (!token.endsWith("\"")) {
					if (tokenizer.hasMoreTokens())
						token += " " + tokenizer.nextToken();
					else
						throw new IllegalArgumentException(
								"Expecting a second \" in arguement - "
										+ token);
				}
				token = token.substring(0, token.length() - 1);
			}
			args[counter++] = token;
		}

		// Joined tokens leave the array partly filled, so it is trimmed; the example above counts
		// 4 tokens but fills 3.
		if (counter == numberOfTokens)
			return args;

		String[] retargs = new String[counter];
		System.arraycopy(args, 0, retargs, 0, counter);
		return retargs;
	}

	public final void setOutputStream(PrintStream outputStream) {

		this.outputStream = outputStream;
	}

	/**
	 * This is called from the constructor before the arguments are parsed.
	 * The default implementation is just a NO-Op.
	 */
	public void initialise() {

	}

	/**
	 * This must return the name of the command tool. The tool name is printed
	 * together with the version when the tool starts.
	 * 
	 * @return String The name of the command tool.
	 */
	public abstract String getToolName();

	/**
	 * The output PrintStream. This is the PrintStream associate with any
	 * output. It is initialised from getDefaultOutPutStream().
	 * 
	 * @return PrintStream The output PrintStream.
	 */
	public final PrintStream getOutputStream() {

		return outputStream;
	}

	/**
	 * Return the default PrintStream. The default implementation is
	 * <code>System.out</code>
	 * 
	 * @return The default PrintStream.
	 */

	public PrintStream getDefaultOutPutStream() {

		return System.out;
	}

	public abstract boolean parseComandLine(String[] args, ArgumentGroup[] agrs)
			throws IllegalArgumentException;

	public abstract void execute(ArgumentGroup[] args) throws Exception;

	/**
	 * Get the minimum number of arguments for this command
	 * 
	 * @return int The minimum number of arguments needed to execute the command.
	 */
	public int getMinArgs() {

		return 1;
	}

	/**
	 * Sets the ArgumentGroups for this command.
	 * 
	 * @param args
	 *            ArgumentGroup[] The Argument Groups.
	 */
	public final void setArgumentGroups(ArgumentGroup[] args) {

		argumentGroups = args;
	}

	public abstract ArgumentGroup[] getDefaultArgumentGroups();

	/**
	 * Prints the Command specific Help via printHelp(), then the help of each
	 * Argument Group of this command to the output PrintStream.
	 */
	public final void printCommandHelp() {

		// Command help comes first, then each non-null group in order.
		printHelp(outputStream);

		if (argumentGroups != null) {
			for (int i = 0; i < argumentGroups.length; i++) {
				if (argumentGroups[i] != null)
					argumentGroups[i].printHelp(outputStream);
			}
		}
	}

	public abstract void printHelp(PrintStream out);

	public abstract void printUsage(PrintStream out);

	public abstract String getVersion();
}
