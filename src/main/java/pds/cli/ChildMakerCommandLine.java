package pds.cli;

import synerio.io.SynerioDataFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import pds.io.PdsDataFormat;
import pds.io.PdsProductFile;
import pds.util.DocumentOpeningPolicy;

import sama.cli.Argument;
import sama.cli.ArgumentGroup;
import sama.cli.StandardCommandLineTool;
import sama.util.Debug;

/**
 * Child Maker Command Line is an abstract class for different Product File makers.
 * It locates the output directory and a unique output file, then hands the work
 * to the subclass through childProcess.
 */

public abstract class ChildMakerCommandLine extends StandardCommandLineTool
{


    private PdsDataFormat pdsFormat;
    private final static boolean DEBUG = false;


    public ChildMakerCommandLine(String[] args)
    {
        super(args);
    }

    public ArgumentGroup getDefaultFlagArgumentGroup()
    {
        return null;
    }

    public ArgumentGroup getDefaultFileArgumentGroup()
    {
        return new ArgumentGroup.FileArgumentGroup(new Argument[]{
        new Argument.FileArgument()
        });

    }

    public ArgumentGroup getDefaultRequiredArgumentGroup()
    {
        return null;
    }


    public boolean isMultipleFile()
    {
        return false;
    }

    /**
     * This overload does nothing. All work is done per file in the overload below.
     */
    public void process(ArgumentGroup[] argumentGroups) throws Exception
    {    }

    public void process(File file, ArgumentGroup[] argumentGroups) throws Exception
    {
        String outputdir = "";
        Argument.OutputDirArgument outDirArgument = null;

        // Index 1 is read as the optional-argument group, so the array must have at least two
        // entries.
        if (argumentGroups[1] != null)
        {
            Argument[] optionalArguments = argumentGroups[1].getArguments();
            
            if (optionalArguments != null)
            {
                int i = 0;
                // The first OutputDirArgument found is used, and any later ones are ignored.
                while (i < optionalArguments.length)
                {
                    if (optionalArguments[i] instanceof Argument.OutputDirArgument)
                    {
                        outDirArgument = (Argument.OutputDirArgument) optionalArguments[i];
                        break;
                    }
                    i++;
                }
            }
        }

        // With no output directory, outputdir stays empty and the output goes to the working
        // directory, not the input's directory. The separator is added so the file name can be
        // appended directly.
        if (outDirArgument != null && outDirArgument.getValues() != null)
        {
            outputdir = (((File) outDirArgument.getValues()).getAbsolutePath());
            outputdir += File.separatorChar;
        }

        // For example, input "a.N1" with extension ".txt" gives "a.N1.txt" in outputdir.
        File outputFile = new File(outputdir + file.getName() + getFileExtension());
        File correctFile = getNewFile(outputFile, outputdir);

        childProcess(file, correctFile, argumentGroups);
    }


    public void initialise()
     {
         String home = System.getProperty("enviview.home");
         String cwd = System.getProperty("user.dir");
         String formatRoot;

         // Default enviview.home to the working directory if none is provided.
         if (home == null)
         {
             home = cwd;
             // The property is stored so that later reads of enviview.home see the same value.
             System.getProperties().put("enviview.home", cwd);
         }

         try
         {
             // A missing or unreadable enviview.cfg is ignored, and the defaults apply.
             loadPreferenceFile(home, "enviview.cfg");
         }
         catch (FileNotFoundException e)
         {
             // Configuration file not found.
         }
         catch (IOException e)
         {
             // Configuration file failed to open.
         }

         // This is read again because the configuration file may have changed enviview.home.
         home = System.getProperty("enviview.home");
         formatRoot = System.getProperty("enviview.formats");
         // The default "//formats/" is used as is. A configured value is taken as relative to
         // home.
         if (formatRoot == null)
             formatRoot = "//formats/";
         else
             formatRoot = home + File.separator + formatRoot;

         try
         {
             pdsFormat = new SynerioDataFormat(formatRoot);
             pdsFormat.setDocumentOpeningPolicy(DocumentOpeningPolicy.SELECT_COMPATIBLE);
         }
         catch (IOException ioe)
         {
             Debug.println("Format Root : " + formatRoot);
             Debug.printStackTrace(ioe);
             // Without the format database no product can be opened, so this stops the tool.
             throw new RuntimeException("Unable to open data format database. Please verify the installation.");
         }
     }

    /**
     * Returns the Pds product format repository for the current application instance.
     *
     * @return the current product format repository.
     */
    public PdsDataFormat getPdsFormat()
    {
        return pdsFormat;
    }

    /**
     * Loads the preferences file into the system properties.
     *
     * @param directory the directory containing the preference file.
     * @param fileName the name of the preference file to be loaded.
     * @throws java.io.FileNotFoundException if the file requested does not exist.
     * @throws java.io.IOException           if the file requested cannot be opened.
     */
    protected void loadPreferenceFile(String directory, String fileName) throws IOException
    {
        FileInputStream preferences = new FileInputStream(directory + File.separator + fileName);

        try
        {
            // Keys in the file replace system properties of the same name.
            System.getProperties().load(preferences);
        }
        finally
        {
            preferences.close();
        }
    }


    /**
     * Opens a Pds product file using the format database.
     *
     * @param pdsFile the file to be opened. The file will be checked for correct size.
     *
     * @return the new PdsProductFile
     *
     * @throws IllegalArgumentException if the file is too short or cannot be opened.
     */
    protected PdsProductFile openPdsFile(File pdsFile) {
        PdsProductFile newFile;

        // Files shorter than 1247 bytes are rejected before any parsing.
        if (pdsFile.length() < 1247)
            throw new IllegalArgumentException("The requested file is too short " +
                                               "to be a PdsProduct\n" + pdsFile.getAbsolutePath());

        if (pdsFormat == null)
            throw new RuntimeException("Missing format database");

        try {
            // Any Throwable, Errors included, is reported as an IllegalArgumentException that
            // carries only its message.
            newFile = pdsFormat.openProduct(pdsFile.getAbsolutePath(), null);
        } catch (Throwable e) {
            throw new IllegalArgumentException("Failed to open " + pdsFile.getAbsolutePath() + " "
                                                + e.getMessage());
        }

        return newFile;

    }

    // abstract methods to be implemented by the child class

    public abstract void childProcess(File file, File correctFile, ArgumentGroup[] argumentGroups) throws Exception;
    public abstract String getFileExtension();



    /**
     * Get a File with a unique filename for write into output directory.
     * If the file already exists, a two-digit index is put in front of
     * the filename (or the existing index is incremented) until an unused
     * name is found.
     *
     * @param file File of choice
     * @param outdir output Directory
     * @return File with unique Filename
     * @throws IllegalArgumentException if the index reaches 99
     */
    private final File getNewFile(File file, String outdir) throws IllegalArgumentException
    {
        if (!file.exists())
            return file;
        else {
            String filename = file.getName();
            // The first two characters are tried as the existing index.
            String digits = filename.substring(0,2);
            int digit = 0;
            String newfilename = null;

            // If they are not a number, digit stays 0 and the whole name is kept, so "a.txt"
            // becomes "01a.txt".
            try {
                digit = Integer.parseInt(digits);
                filename = filename.substring(2);
            }
            catch ( Exception e ) {}

            // From 9 upward the next index already has two digits, so "09x" becomes "10x" while
            // "05x" becomes "06x".
            if (digit >=9)
                newfilename = String.valueOf(digit+1) + filename;
            else
                newfilename = "0" + String.valueOf(digit+1) + filename;


            File newFile;
            // This is checked after the new name is built, so no "100" prefix is ever used; "99"
            // is the last index tried.
            if (digit == 99)
                throw new IllegalArgumentException("Output Directory Full, Please Clean and retry");
            else
                newFile = new File(outdir + newfilename);

            // Each step adds one to the index, so the recursion is at most about 100 levels deep.
            return getNewFile(newFile, outdir);

        }
    }



}
