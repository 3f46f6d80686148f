package sama.cli;

import java.io.File;

/**
 A base class for defining command-line tool that process a single set of
 groups of command-line arguments, including the underlying selected
 input dataset file.
 */
public abstract class StandardCommandLineTool extends CommandLineTool
{
private static final boolean DEBUG = false;


public StandardCommandLineTool(String usage[])
   {
   super(usage);
   }

/**
 Parse command-line commands and print help notices for 
 ArgumentGroup commands as is necessary.
 If the first command is either "-help" or "-h", prints the help for
 the flag that follows it (or the command help if there is none) and
 returns false.
 If all is well, this method returns true, meaning it is ok to 
 continue with file processing.
 If the flag following "-help" is not known to any ArgumentGroup,
 throws an IllegalArgumentException.
 */
public final boolean parseComandLine(String args[],
                                     ArgumentGroup argGroup[])
                                     throws IllegalArgumentException
   {
   int i=0;
   int current_args_index = 0;
   // Only the first argument is checked for a help request; "-help" or "-h" anywhere else is
   // passed on to the argument groups.
   if (args.length > 0 &&
       (args[current_args_index].compareTo("-help")==0 ||
        args[current_args_index].compareTo("-h")==0))
      {
      if (args.length > 1)
         {
         if (args[1].indexOf('-') == 0)
            {
            // One leading dash is stripped, so "-h -out" asks the groups for help on "out".
            args[1] = args[1].substring(1);
            }
         
         // Groups are asked in array order, and the first one that prints help for the flag ends
         // the search.
         for (i=0;i<argGroup.length;i++)
            {
            if (argGroup[i]!=null &&
                argGroup[i].printOptionHelp(args[1], outputStream))
               return false;
            }
    
         throw new IllegalArgumentException(" "+args[1]+" is not a valid flag ");
         }
      else 
         {
         printCommandHelp();
         return false;
         }
      }
   
   // Each group starts parsing where the previous one stopped, since parseCommands returns how
   // many arguments it consumed. The array order therefore fixes the order on the command line.
   for (i=0;i<argGroup.length;i++)
      {
      if (argGroup[i]!=null)
         current_args_index += argGroup[i].parseCommands(args, argGroup,current_args_index,this);
      }
   return true;
   }


/**
 Executes the underlying tool for the selected set of ArgumentGroup objects.
 */
public final void execute(ArgumentGroup argGroup[]) throws Exception
   {
   if (isMultipleFile())
         {
         process(argGroup);
         }
   else
      {
      // Slot 3 is the file group, matching the order built by getDefaultArgumentGroups.
      if (argGroup[3] == null)
         {
         process(argGroup);
         return;
         }

      if (!(argGroup[3] instanceof ArgumentGroup.FileArgumentGroup))
         {
         process(argGroup);
         return;
         }
      
      // The first argument of the file group holds the File[] values. Each file gets its own
      // process call, in the given order.
      File[] files = (File[])argGroup[3].getArguments()[0].getValues();
      int NF = files.length;

      // The message differs depending on whether this tool defines a required argument group.
      if (NF == 0)
         {
         if (getDefaultRequiredArgumentGroup() == null)
            throw new IllegalArgumentException(" No input files specified ");
            
         throw new IllegalArgumentException("Either no file(s) have been specified or the required argument hasn't been specified");
         }

      for (int i=0;i<NF;i++)
         {
         process(files[i], argGroup);
         }
       }
   }

/**
 Processes the tool without a specific input file.
 */

public abstract void process(ArgumentGroup argGroup[]) throws Exception;


/**
 Processes a single input file.
 */
public abstract void process(File inputDataFile, ArgumentGroup argGroup[])
     						 throws Exception  ;

public abstract boolean isMultipleFile();

/**
 Helper method to simplify the function of returning an array of ArgumentGroup
 objects based on the ArgumentGroup objects requested by the 
 get*ArgumentGroup() methods.
 */
public final ArgumentGroup[] getDefaultArgumentGroups()
   {
   // execute relies on these positions (flag 0, option 1, required 2, file 3), so the order must
   // not change.
   return new ArgumentGroup[] {
         getDefaultFlagArgumentGroup(),
         getDefaultOptionArgumentGroup(),
         getDefaultRequiredArgumentGroup(),
         getDefaultFileArgumentGroup()
         };
   }
/**
 The method that returns the default flag ArgumentGroup for the current 
 CLT.
 Return null if there is no default flag ArgumentGroup to process.
 */
public abstract ArgumentGroup getDefaultFlagArgumentGroup();

/**
 The method that returns the default option ArgumentGroup for the current 
 CLT.
 Return null if there is no default option ArgumentGroup to process.
 */
public abstract ArgumentGroup getDefaultOptionArgumentGroup();

/**
 The method that returns the default required ArgumentGroup for the current 
 CLT.
 Return null if there is no default required ArgumentGroup to process.
 */
public abstract ArgumentGroup getDefaultRequiredArgumentGroup();

/**
 The method that returns the default fileArgument ArgumentGroup for the current 
 CLT.
 Return null if there is no default fileArgument ArgumentGroup to process.
 */
public abstract ArgumentGroup getDefaultFileArgumentGroup();

} // End class
