/*
 * Groups Argument objects by kind and parses part of a command array through them, with a help
 * printer for the group. Each nested subclass sets the group heading and reads commands from
 * curInd in its own way. The options group returns the index where it stopped, the flags group
 * always returns 1, and the required and file groups pass on the first argument's result. After
 * parsing, the options and flags groups call isGroupValid, so a subclass can reject the
 * combination by throwing.
 */
package sama.cli;

import java.io.PrintStream;

/**
 * A basic implementation of argument groups. Argument groups maintain an array
 * of options of the same type; such as Flags, Options, Files etc.
 */
public abstract class ArgumentGroup {

	private static final boolean DEBUG = false;

	private Argument[] arguments = null;

	/**
	 * Each nested subclass constructor replaces this default, and printHelp prints it as the
	 * heading followed by ":-".
	 */
	protected String name = " ";

	public ArgumentGroup(Argument[] arguments) {

		this.arguments = arguments;
	}

	public abstract int parseCommands(String[] commands, ArgumentGroup[] group,
			int curInd, CommandLineTool tool) throws IllegalArgumentException;

	/**
	 * Only the first argument that accepts opt prints its help. The required and file groups
	 * override this to always return false.
	 */
	public boolean printOptionHelp(String opt, PrintStream out) {

		Argument[] args = getArguments();

		int i = 0;
		for (i = 0; i < args.length; i++) {
			if (args[i].acceptArgument(opt)) {
				args[i].printHelp(out);
				return true;
			}
		}
		return false;
	}

	public final void printHelp(PrintStream out) {

		Argument[] args = getArguments();

		int i = 0;

		out.println();
		out.println(name + ":-");

		for (i = 0; i < args.length; i++) {
			if (args[i].isVisable()) {
				out.println();
				String[] opts = args[i].getAcceptStrings();

				if (opts != null) {
					out.print("For option : ");
					// Options are typed with a leading dash and matched without it (see
					// parseCommands below), so only this group shows the dash in its help.
					if (this instanceof OptionsArgumentGroup) {
						for (int j = 0; j < opts.length; j++) {
							out.print(" -" + opts[j] + " ");
						}
						out.println();
					}
					else {
						for (int j = 0; j < opts.length; j++) {
							out.print(" " + opts[j] + " ");
						}
						out.println();
					}
				}
				args[i].printHelp(out);
			}
		}
		out.println();
	}

	/**
	 * Get the Valid Arguments.
	 * 
	 * @return Argument[] the array of Valid Arguments.
	 */
	public final Argument[] getArguments() {

		return arguments;
	}

	/**
	 * Check a given set of Arguments for consistency. The default
	 * implementation accepts every group.
	 * 
	 * @param args
	 *            Argument[] the set of Valid Arguments
	 * @param argGroups
	 *            ArgumentGroup[] all argument groups of the command
	 * @return boolean result of the consistancy check
	 * @throws IllegalArgumentException
	 *             If the arguments are found to be inconsistent.
	 */

	public boolean isGroupValid(Argument[] args, ArgumentGroup[] argGroups)
			throws IllegalArgumentException {

		return true;
	}

	public final static class RequiredArgumentGroup extends ArgumentGroup {

		public RequiredArgumentGroup(Argument[] args) {

			super(args);
			name = "Required Arguments";
		}

		public boolean printOptionHelp(String opt, PrintStream out) {

			return false;
		}

		public int parseCommands(String[] commands, ArgumentGroup[] group,
				int curInd, CommandLineTool tool)
				throws IllegalArgumentException {

			Argument[] args = getArguments();
			// Only the first argument is consulted, so the array must hold at least one entry.
			return args[0].parseArguments(commands, curInd, group, tool);
		}
	}

	public final static class OptionsArgumentGroup extends ArgumentGroup {

		public OptionsArgumentGroup(Argument[] args) {

			super(args);
			name = "Options";
		}

		public int parseCommands(String[] commands, ArgumentGroup[] group,
				int curInd, CommandLineTool tool)
				throws IllegalArgumentException {

			Argument[] args = getArguments();

			int i = curInd;

			while (i < commands.length) {

				// Parsing stops at the first entry not starting with '-', including an empty
				// string, where indexOf gives -1.
				if (commands[i].indexOf('-') != 0)
					break;

				int j = 0;

				while (j < args.length) {
					if (args[j].acceptArgument(commands[i].substring(1))) {
						try {
							// The argument parses from the entry after the option, and its return
							// value is added to i. The i++ below then steps past the option
							// itself. Example: an option at index 2 whose parser returns 1 gives i
							// = 3, then 4.
							i += args[j].parseArguments(commands, i + 1, group,
									tool);
						}
						catch (IllegalArgumentException e) {
							String mess = "\nFor the Option " + commands[i]
									+ "  :- \n" + e.getMessage();
							throw new IllegalArgumentException(mess);
						}
						break;
					}
					j++;
				}
				// j reaching args.length means no argument accepted this option.
				if (j == args.length) {
					throw new IllegalArgumentException(" " + commands[i]
							+ " is not a valid flag ");
				}
				i++;
			}
			// The boolean result is ignored, so only an exception from isGroupValid stops the
			// parse.
			isGroupValid(args, group);
			return i;
		}
	}

	public final static class FlagsArgumentGroup extends ArgumentGroup {

		public FlagsArgumentGroup(Argument[] args) {

			super(args);
			name = "Flags";
		}

		public int parseCommands(String[] commands, ArgumentGroup[] group,
				int curInd, CommandLineTool tool)
				throws IllegalArgumentException {

			Argument[] args = getArguments();
			// Each character of this one entry is matched as its own flag, so "vq" is checked as
			// "v" and then "q". Every match parses at the same curInd, its return value is
			// dropped, and the group always reports 1.
			String argstr = commands[curInd];

			for (int i = 0; i < argstr.length(); i++) {
				int j = 0;

				while (j < args.length) {
					if (args[j].acceptArgument(argstr.substring(i, i + 1))) {
						args[j]
								.parseArguments(commands, curInd, group, tool);
						break;
					}
					j++;
				}
				if (j == args.length) {
					throw new IllegalArgumentException(" "
							+ argstr.toCharArray()[i] + " is not a valid flag ");
				}
			}
			isGroupValid(args, group);
			return 1;
		}
	}

	public final static class FileArgumentGroup extends ArgumentGroup {

		public FileArgumentGroup(Argument[] args) {

			super(args);
			name = "Files";
		}

		public boolean printOptionHelp(String opt, PrintStream out) {

			return false;
		}

		public int parseCommands(String[] commands, ArgumentGroup[] group,
				int curInd, CommandLineTool tool)
				throws IllegalArgumentException {

			Argument[] args = getArguments();

			try {
				// The error is rethrown with a prefix naming the file group.
				return args[0].parseArguments(commands, curInd, group, tool);
			}
			catch (IllegalArgumentException e) {
				throw new IllegalArgumentException(
						"\nFor the File Argument Group :- \n" + e.getMessage());
			}
		}

		public Argument[] getDefaultArguments() {

			// A new one-element array is built on each call.
			Argument[] args = { new Argument.FileArgument() };
			return args;
		}
	}
}
