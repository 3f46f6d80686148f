/*
 * Command-line tool that reads the CAT_STAR_INFORMATION dataset of a product file, filters its
 * records with a user criteria expression and writes the result as a new child product file. The
 * two argument-group factories create the argument fields that process and childProcess later
 * read, so they must run before either of those methods. process picks the output directory and
 * hands over to childProcess. childProcess either only lists the dataset's fields, or builds the
 * optional sort list and rejected-star log, binds the criteria to the dataset and lets
 * StarExtractorCMaker write the child. generateProductName builds the child file name from the
 * main product header and the current clock.
 */
package synerio.cli;

import synerio.io.EnviViewVersion;
import synerio.io.StarExtractorCMaker;
import synerio.io.StarExtractorSortedList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.Calendar;

import pds.cli.ChildMakerCommandLine;
import pds.io.Dsd;
import pds.io.MphRecord;
import pds.io.PdsProductFile;

import sama.cli.Argument;
import sama.cli.ArgumentGroup;
import sama.dataset.DataSet;
import sama.dataset.types.AsciiNumber;
import sama.io.parser.DataSetLogicalStatement;
import sama.lang.StringValue;
import sama.util.ProgressWatcher;

final public class StarCatalogueExtractor extends ChildMakerCommandLine
{
    private static final boolean DEBUG = false;
    private static final String  version = EnviViewVersion.versionString();
    /**
     * These argument objects stay null until the group factories below create them; process and
     * childProcess only read their parsed values.
     */
    private Argument.OutputDirArgument  outputDirArg;
    private Argument.BooleanArgument    descendingSortArg;
    private StarCatalogueArgument.SortArgument       sortArg;
    private StarCatalogueArgument.CriteriaArgument   criteriaArg;
    private StarCatalogueArgument.RejectedStarLogArgument logFileArg;
    private StarCatalogueArgument.FieldListArgument fieldListArg;

    public StarCatalogueExtractor(String[] args)
    {
        super (args);
    }
    
    /**
     * main only constructs the tool with the raw arguments and keeps no reference to it.
     */
    public static void main (String[] args)
    {
        new StarCatalogueExtractor(args);
    }

    public void printUsage(PrintStream outputStream)
   {
       outputStream.println("\nUsage: StarCatalogueExtractor [options] [User Criteria] [ProductFile]\n");
       outputStream.println("Where options include:");
       outputStream.println("     -sort field1, ..    sort the order of the records w.r.t. field1");
       outputStream.println("     -desecending        sort records in descending order");
       outputStream.println("     -list               list the fields in the catalogue dataset");
       outputStream.println("     -help               print an extended help");
       outputStream.println("     -rejectedstarlog    create a logfile of rejected stars");
       outputStream.println("     -out                the directory to place created products and the logfile");
    }
   
    public String getVersion()
    {
        return version;
    }
    
    public final String getToolName()
    {
        return "StarCatalogueExtractor";
    }

    public void printHelp(PrintStream outputStream)
    {
        outputStream.println("StarCatalogueExtractor creates child products from a Gomos Star Catalogue.");
        outputStream.println("It allows the user to define Criteria which is used to extract specific records.\n");
        outputStream.println("It can be called via the command line or in a batch mode where commands");
        outputStream.println("are written in a file.");
        outputStream.println("\ne.g.:\tStarCatalogueExtractor <options> <required argument> <data files> ");
        outputStream.println("or:\tStarCatalogueExtractor -b <batch file>\n");
        outputStream.println("\t<required option> is string containg the criteria for search");
        outputStream.println("\t<data files> is the file(s) containing the Gomos Star Catalogue.");
        outputStream.println("\t<batch file> is the file containing a list of commands will be .");
        outputStream.println("\texecuted sequentially. e.g. each line would look like.");
        outputStream.println("\t <options> <required argument> <data files>");
        outputStream.println("\n\tFor Help information on a particluar option, type");
        outputStream.println("\tStarCatalogueExtractor -help <option> \n");   
    }
    
    public String getFileExtension()
    {
        return "";
    } 
    
    /**
     * Stores each option argument in a field so later processing can read its value; calling this
     * again replaces them with fresh, unparsed instances.
     */
    public ArgumentGroup getDefaultOptionArgumentGroup()
    {
        outputDirArg = new Argument.OutputDirArgument();
        // Only presence matters: childProcess treats any non-null value as descending, and the
        // flag is only read when sort fields were given.
        descendingSortArg = new
            Argument.BooleanArgument(new String[] {"descending","d"},
                            "Use to sort the records in descending order.\n" +
                            "Only used if the \"sort\" option is used. " +
                            "if not present will sort ascending");
        sortArg = new StarCatalogueArgument.SortArgument();
        logFileArg = new StarCatalogueArgument.RejectedStarLogArgument();
        fieldListArg = new StarCatalogueArgument.FieldListArgument();
        return new ArgumentGroup.OptionsArgumentGroup(new Argument[] {
            outputDirArg, sortArg, descendingSortArg, logFileArg, fieldListArg});
    }

    public ArgumentGroup getDefaultRequiredArgumentGroup()
    {
        // The criteria argument is required, and childProcess verifies it before touching any
        // file.
        criteriaArg = new StarCatalogueArgument.CriteriaArgument();
        return new ArgumentGroup.RequiredArgumentGroup(new Argument[] {criteriaArg});
    }
    
    public void process(File file, ArgumentGroup[] argumentGroups)
        throws Exception
    {
        File outputdir;
        // A null value means no out option was given, so the JVM's user.dir property, the working
        // directory, is used instead.
        if (outputDirArg.getValues() != null)
            outputdir = (File) outputDirArg.getValues();
        else
            outputdir = new File(System.getProperty("user.dir"));
            
        childProcess(file, outputdir, argumentGroups);
    }


    public void childProcess(File file, File outFile, ArgumentGroup[] argumentGroups)
        throws Exception
    {
        PrintStream outStream = getOutputStream();
  
        // Verifying first makes a bad criteria expression fail before the product is opened or any
        // output file is created.
        criteriaArg.verifyCriteria();
                
                
        // Set up the descriptor from the file
      
        outStream.println("Processing file "+file.getAbsolutePath());
        PdsProductFile product = openPdsFile(file);

        Dsd dsd = product.getDsd("CAT_STAR_INFORMATION");

        outStream.println("Getting dataset");

        DataSet ds = dsd.getDataSet();

        // With the list option the tool prints the record format and returns, so no output file,
        // log or sort list is created.
        if (fieldListArg.getValues() != null)
        {
            fieldListArg.listFields(ds.getDataSetRecordFormat(), outStream);
            return;
        }
          
        String fileName = generateProductName(product.getMph());
        
        RandomAccessFile outputFile = null;
        try
        {
            // On failure a message is printed and the original exception is rethrown, so the
            // caller still sees the cause.
            outputFile = new RandomAccessFile(new File(outFile, fileName), "rw");
        }
        catch (Exception e)
        {
            outStream.println("Cannot create outputfile");
            throw e;
        }

        StarExtractorSortedList sortedList = null;
        Object obj = sortArg.getValues();
        // The sort list stays null when no sort fields were given; otherwise it gets one sort key
        // per field name, ascending unless the descending flag carries a value.
        if (obj != null)
        {
            String[] fieldNames = (String[]) obj;
            boolean ascending = true;
            if (descendingSortArg.getValues() != null)
                ascending = false;
            sortedList = new StarExtractorSortedList(fieldNames.length, ascending, fieldNames);
        }

        OutputStreamWriter logFile = null;
        if (logFileArg.getValues() != null)
        {
            // The rejected-star log is only opened when its option has a value, and it is written
            // to the path the argument derives from the output directory.
            logFile = new OutputStreamWriter(new FileOutputStream(logFileArg.getLogFile(outFile)));
        }
                            
        DataSetLogicalStatement criteria = criteriaArg.getCriteria();
        // The criteria is bound to one record object from the dataset and told the total record
        // count before the maker evaluates it.
        criteria.setDataSetRecord(ds.newDataSetRecord());
        criteria.setTotalRecords(ds.getRecordCount());
        StarExtractorCMaker secm;
        try
        {
            secm = new StarExtractorCMaker(product, null, criteria, logFile, sortedList, fileName);

            ProgressWatcher.CommandLineProgressWatcher pw = new ProgressWatcher.CommandLineProgressWatcher(outStream);
            secm.writeChildProduct(outputFile, pw);
        }
        catch (Exception e)
        {
            // On any failure both streams are closed, ignoring close errors so they cannot hide
            // the original exception, and the partial product is deleted before the exception is
            // rethrown.
            try
            {
                if (logFile != null)
                    logFile.close();
            }
            catch (IOException ignored)
            {
            }
            try
            {
                outputFile.close();
            }
            catch (IOException ignored)
            {
            }
            new File(outFile, fileName).delete();
            throw e;
        }

        if (logFile != null) 
            logFile.close();
        outputFile.close();

        // A maker that reports an error still leaves a written file, so it is deleted here; no
        // exception is raised in this case.
        if (secm.isError())
        {
            File cruptFile = new File(outFile, fileName);
            cruptFile.delete();
        }
    }
     
    /**
     * The name is the product type, the proc_stage header value (a single space becomes X), the
     * two characters at indexes 11 and 12 of the source product name, then two identical date_time
     * blocks from the current clock, each preceded by an underscore, followed by a fixed end stamp
     * and a trailing space. A product name shorter than 13 characters makes substring throw.
     */
    public String generateProductName(MphRecord mph)
        throws IOException
    {
        StringBuffer buf = new StringBuffer();
        String productType = mph.getProductType();
        buf.append(productType);
        String v = ((StringValue) mph.getFieldValue("proc_stage")).stringValue();
        if(" ".equals(v))
            v="X";
        buf.append(v);
        String originator = mph.getProductName().substring(11, 13);
        buf.append(originator);
        // One Calendar instance is read for every field, so both date_time blocks carry the same
        // instant.
        Calendar dt = Calendar.getInstance();
        buf.append(AsciiNumber.toUnsignedString(dt.get(Calendar.YEAR),10, 4));
        // Calendar months are zero-based, hence the +1.
        buf.append(AsciiNumber.toUnsignedString(dt.get(Calendar.MONTH) + 1, 10, 2));
        buf.append(AsciiNumber.toUnsignedString(dt.get(Calendar.DATE), 10, 2));
        buf.append('_');
        buf.append(AsciiNumber.toUnsignedString(dt.get(Calendar.HOUR_OF_DAY),10, 2));
        buf.append(AsciiNumber.toUnsignedString(dt.get(Calendar.MINUTE),10, 2));
        buf.append(AsciiNumber.toUnsignedString(dt.get(Calendar.SECOND), 10, 2));
                    
        buf.append('_');
        buf.append(AsciiNumber.toUnsignedString(dt.get(Calendar.YEAR),10, 4));
        buf.append(AsciiNumber.toUnsignedString(dt.get(Calendar.MONTH) + 1, 10, 2));
        buf.append(AsciiNumber.toUnsignedString(dt.get(Calendar.DATE), 10, 2));
        buf.append('_');
        buf.append(AsciiNumber.toUnsignedString(dt.get(Calendar.HOUR_OF_DAY),10, 2));
        buf.append(AsciiNumber.toUnsignedString(dt.get(Calendar.MINUTE),10, 2));
        buf.append(AsciiNumber.toUnsignedString(dt.get(Calendar.SECOND), 10, 2));
        buf.append('_');
        buf.append("20781231_235959");
        buf.append(" ");
        return buf.toString();
    }
}
