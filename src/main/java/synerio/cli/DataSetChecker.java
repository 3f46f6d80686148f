/*
 * Opens PDS product files, one file or a whole directory, and reads their MPH, their SPH and every
 * attached dataset record by record, writing progress to the output stream and each failure to it
 * and, optionally, to an error log. process clears any earlier log and hands off to childProcess,
 * which opens the log writer, dispatches to checkDirectory or checkFile and closes the writer in a
 * finally block. checkFile compares patched DSD descriptors with their unpatched copies through
 * checkDsd and passes each dataset it obtains to checkDataSet. The option fields stay null until
 * getDefaultOptionArgumentGroup has run, and process and the check methods all read them.
 * getFieldNames flattens a record format into names that getFieldFormat can resolve back to
 * entries.
 */
package synerio.cli;

import synerio.EnviViewVersion;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.NoSuchElementException;

import pds.cli.ChildMakerCommandLine;
import pds.io.Dsd;
import pds.io.PdsProductFile;

import sama.cli.Argument;
import sama.cli.ArgumentGroup;
import sama.dataset.DataSet;
import sama.dataset.DataSetRecord;
import sama.dataset.Field;
import sama.dataset.meta.DataSetRecordFormat;
import sama.dataset.meta.DataSetRecordFormatEntry;
import sama.util.Debug;

/**
 *  class DataSetChecker
 */
public final class DataSetChecker extends ChildMakerCommandLine {
    private static final boolean DEBUG = false;
    /**
     * Computed once when the class loads and returned unchanged by getVersion.
     */
    private static final String version = EnviViewVersion.versionString();
    /**
     * When its getValues() is non-null, checkDirectory descends into subdirectories; otherwise
     * subdirectories are skipped and only the top level is checked.
     */
    private Argument.BooleanArgument recursiveArg;
    /**
     * A non-null getValues() makes process resolve a log file against the working directory;
     * without it every error goes to the output stream only.
     */
    private DataSetCheckerArgument.ErrorLogArgument errorLogArg;
    /**
     * Read only by the exception overload of writeError, so stack traces are added to the log but
     * never to the console.
     */
    private Argument.BooleanArgument stackDumpArg;
    /**
     * Limits field reading to record 1 of each dataset; ignored in effect when allArg is also set,
     * since that already covers every record.
     */
    private Argument.BooleanArgument fieldArg;
    /**
     * Makes checkDataSet read every element of every non-spare field in every record.
     */
    private Argument.BooleanArgument allArg;

    /**
     * main only constructs the tool and drops the reference, so any argument parsing and checking
     * must be started from this superclass constructor call.
     */
    public DataSetChecker(String[] args) {
        super(args);
    }

    /**
     * main
     *
     * @param args String[]
     */
    public static void main (String[] args) {
        // The instance is never used after construction.
        DataSetChecker tool;
        tool = new DataSetChecker(args);
    }

    /**
     *  printUsage
     *
     * @param pw PrintStream
     */
    public void printUsage (PrintStream pw) {

        // Lists the same five options that getDefaultOptionArgumentGroup registers.
        pw.println("\nUsage: DataSetChecker [options] [ProductFile]\n");
        pw.println("Where options include:");
        pw.println("     -r                          recursive search on directory");
        pw.println("     -f                          read all fields in the first record");
        pw.println("     -e errorLogName             error log filename");
        pw.println("     -s                          add stack dumps to error file");
        pw.println("     -all                        read all fields in all records");
    }

    /**
     *  getToolName
     *
     * @return String
     */
    public final String getToolName() {
        return "DataSetChecker";
    }

    /**
     *  getVersion
     *
     * @return String
     */
    public String getVersion() {
        return version;
    }

    /**
     *  printHelp
     *
     * @param pw PrintStream
     */
    public void printHelp(PrintStream pw) {
        pw.println("DataSetChecker opens every DataSet in a product");
        pw.println("and then reads every record in each dataset.");
        pw.println("It can be called via the command line or in a batch mode where commands");
        pw.println("are written in a file.");
        pw.println("\r\n\ne.g.:  DataSetChecker <options> <data files> ");
        pw.println("\t<data files> is the directory or file to checked.");
        pw.println("\r\n or " + "\t" + "DataSetChecker -b <batch file>");
        pw.println("\t<batch file> is the file containing a list of commands will be .");
        pw.println("\texecuted sequentially. e.g. each line would look like.");
        pw.println("\r\n\t <options> <data files> \r\n");
        pw.println("\r\n or " + "\t" + "DataSetChecker -h(elp) <option>\r\n");
        pw.println("\tHelp information and examples. No product name has to be specified");
        pw.println("\tInformation about an option can also be requested by adding the name");
        pw.println("\tof the option e.g. DataSetChecker -help r \n");
    }

    /**
     *  getFileExtension
     *
     * @return String
     */
    public String getFileExtension() {
        return "";
    }

    /**
     *  getDefaultOptionArgumentGroup
     *
     * @return ArgumentGroup
     */
    public ArgumentGroup getDefaultOptionArgumentGroup() {
        // Define recursive argument
         recursiveArg = new Argument.BooleanArgument(new String[]{"r",
                                                                    "recursive"
                },
                "use to do a recursive search on the directory\n");
        // Define error log file argument
        errorLogArg = new DataSetCheckerArgument.ErrorLogArgument();

        // Define stack dump argument
         stackDumpArg = new Argument.BooleanArgument(new String[]{"s",
                                                                    "stackdump"
                },
                "use to add the stackdump to the error file\n");
         // Each call builds fresh Argument objects and overwrites the fields, so the check methods
         // always read the instances from the most recent group.
         fieldArg = new Argument.BooleanArgument(new String[]{"f",
                                                                 "field"
                },
                "read all the fields in a the first datasetRecord\n");
         allArg = new Argument.BooleanArgument(new String[]{"all"},
                "read all the fields in every datasetRecord\n");


        // The group holds all five option arguments; their values are read later through the
        // fields rather than through this group.
        return new ArgumentGroup.OptionsArgumentGroup(new Argument[]{
                recursiveArg,
                fieldArg,
                allArg,
                errorLogArg,
                stackDumpArg});
    }

    /**
     * process
     *
     * @param dir File
     * @param optionsArgumentGroups ArgumentGroup[]
     * @throws Exception
     */
    public void process(File dir, ArgumentGroup[] optionsArgumentGroups) throws Exception {
        // Stays null when -e is absent, which childProcess takes to mean no log writer.
        File errorLogFile = null;
        if (errorLogArg.getValues() != null) {
            errorLogFile = errorLogArg.getLogFile(new File(System.
                    getProperty("user.dir")));
            // Any earlier log is removed and a failed delete is ignored; childProcess then opens
            // the file with a non-appending FileWriter, so each run starts with an empty log.
            errorLogFile.delete();
        }
        childProcess(dir, errorLogFile, optionsArgumentGroups);
    }

    /**
     * childProcess
     *
     * @param dir File
     * @param error File
     * @param options ArgumentGroup[]
     * @throws Exception
     */
    public void childProcess(File dir, File error, ArgumentGroup[] options) throws
            Exception {
        // A null writer makes both writeError overloads and checkFile skip the log and write only
        // to the output stream.
        PrintWriter errorLog = null;
        if (error != null) {
            errorLog = new PrintWriter(new FileWriter(error));
        }

        // The finally block closes the log even when a check throws, for example the
        // RuntimeException from openPdsFile when the format database is missing.
        try {
        if (dir.isDirectory()) {
            checkDirectory(dir, errorLog);
        } else {
            checkFile(dir, errorLog);
        }


        } finally {
        if (errorLog != null) {
            errorLog.close();
        }
        }
    }

    private void checkDirectory(File dir, PrintWriter errorLog) {
        // list() returns null when the directory cannot be read, in which case it is skipped
        // silently with no log entry.
        String files[] = dir.list();
        if (files == null) {
            return;
        }
        for (int i = 0; i < files.length; i++) {
            File file = new File(dir, files[i]);
            if (file.isDirectory()) {
                // Recursion depends on the option, not on depth, so with -r the whole tree below
                // dir is visited.
                if (recursiveArg.getValues() != null) {
                    checkDirectory(file, errorLog);
                }
            } else {
                // Entries that are neither directories nor regular files are ignored.
                if (file.isFile()) {
                    checkFile(file, errorLog);
                }
            }
        }
    }

    private void checkFile(File file, PrintWriter errorLog) {
        PrintStream out = getOutputStream();
        out.println("checking file " + file.getAbsolutePath());

        // A null result covers files that are too short or that fail to open; both fall through to
        // the "not a pds Product file" message below.
        PdsProductFile product = openPdsFile(file);
        if (product != null) {

            DataSet ds = null;
            out.println("   checking mph");
            // Each getter is guarded on its own, so a failing MPH still lets the SPH and the DSDs
            // be checked; checkDataSet prints "no dataset" for the null.
            try {
                ds = product.getMphDataSet();
            } catch (Exception e) {
                writeError(out, errorLog, file, e,
                           "Exception thrown when getting the Mph");
                ds = null;
            }
            checkDataSet(ds, out, errorLog, file);

            out.println("   checking sph");
            try {
                ds = product.getSphDataSet();
            } catch (Exception e) {
                writeError(out, errorLog, file, e,
                           "Exception thrown when getting the Sph");
                ds = null;
            }
            checkDataSet(ds, out, errorLog, file);

            // Null slots in the returned array are skipped.
            Dsd[] dsds = product.copyAllDsd();
            for (int i = 0; i < dsds.length; i++) {
                if (dsds[i] != null) {
                    checkDsd(dsds[i], out, errorLog, file);
                    char type = dsds[i].getType();
                    // Only types A, G, M and R are accepted; any other type is reported and its
                    // dataset is not read. The descriptor itself has already been compared by
                    // checkDsd.
                    if (type != 'A' && type != 'G' && type != 'M' && type != 'R') {
                        out.println("   dsd " + dsds[i].name +
                                    " has an incompatable type " + type);
                        if (errorLog != null) {
                            errorLog.println(file.getAbsolutePath());
                            errorLog.println("dsd " + dsds[i].name +
                                             " has an incompatable type " + type);
                            errorLog.println();
                        }

                    } else {

                        // Type R datasets are reported but never read.
                        if (type == 'R') {
                            out.println("   dsd " + dsds[i].name +
                                        " has type R");
                        } else {
                            // Unattached datasets are reported and skipped, so only attached A, G
                            // and M datasets reach checkDataSet.
                            if (!dsds[i].isAttached) {
                                out.println("   dsd " + dsds[i].name +
                                            " is unattached");
                            } else {
                                out.println("   checking dsd " + dsds[i].name);
                                try {
                                    // A failure here is logged and ds becomes null, so
                                    // checkDataSet prints "no dataset" instead of reusing the
                                    // previous dataset.
                                    ds = dsds[i].getDataSet();
                                } catch (Exception e) {
                                    writeError(out, errorLog, file, e,
                                               "Exception thrown when getting DataSet " +
                                               dsds[i].name);
                                    ds = null;
                                }
                                checkDataSet(ds, out, errorLog, file);
                            }
                        }
                    }
                }
            }
        }else{
           	// Also reached for files shorter than the size limit in openPdsFile, which are never
           	// handed to the format database.
           	out.println(file.getAbsolutePath() + " is not a pds Product file\n");
            if (errorLog != null) {
                errorLog.println(file.getAbsolutePath() + " is not a pds Product file\n");
                errorLog.flush();
            }

        }
        out.println();
    }

    private void checkDsd(Dsd dsd, PrintStream out, PrintWriter errorLog,
                          File file) {
        // Only patched descriptors are compared; an unpatched DSD produces no output here.
        if (dsd.isPatched()) {
            //compare Dsd attributes

            Dsd unPatchedDsd = dsd.getUnpatchedDsd();
            // The name is compared for every patched DSD, while the size and offset checks below
            // apply only to ADS and MDS descriptors.
            if (!unPatchedDsd.name.equals(dsd.name)) {
                writeError(out, errorLog, file,
                           "Unrecognised Data Set Name :" + unPatchedDsd.name +
                           "\n" +
                           "               patched to  :" + dsd.name);
            }

            if (dsd.isAds || dsd.isMds) {
                if (unPatchedDsd.dsrCount != dsd.dsrCount) {
                    writeError(out, errorLog, file,
                               "Error in record count :" + unPatchedDsd.dsrCount +
                               "\n" + "          patched to  :" + dsd.dsrCount);
                }
                if (unPatchedDsd.dsrSize != dsd.dsrSize) {
                    writeError(out, errorLog, file,
                               "Error in record size  :" + unPatchedDsd.dsrSize +
                               "\n" + "          patched to  :" + dsd.dsrSize);
                }
                if (unPatchedDsd.totalSize != dsd.totalSize) {
                    writeError(out, errorLog, file,
                               "Error in total size   :" + unPatchedDsd.totalSize +
                               "\n" + "          patched to  :" + dsd.totalSize);
                }
                if (unPatchedDsd.offset != dsd.offset) {
                    writeError(out, errorLog, file,
                               "Error in byte offset  :" + unPatchedDsd.offset +
                               "\n" + "          patched to  :" + dsd.offset);
                }
                // Variable-length datasets are skipped because their total size need not be a
                // multiple of the record size.
                if (!dsd.isVariableLength()) {
                    // For example, totalSize 1000 with 10 records of 100 bytes gives 0 and no
                    // warning, while 10 records of 96 bytes give 40 and a warning.
                    long test = dsd.totalSize - (dsd.dsrCount * dsd.dsrSize);
                    if (test != 0) {
                        writeError(out, errorLog, file,
                                   "WARNING ! TotalSize - DsrCount*DsrSize = " +
                                   test);
                    }
                }

            }
        }
    }

    /**
     * Writes the message and the exception text to the output stream; the log entry starts with
     * the file path and ends with a blank line, and it is flushed at once so it survives a later
     * crash.
     */
    private void writeError(PrintStream out, PrintWriter errorLog, File file,
                            Exception e, String msg) {
        out.println(msg);
        out.println(e.getMessage());
        if (errorLog != null) {
            errorLog.println(file.getAbsolutePath());
            errorLog.println(msg);
            errorLog.println(e.getMessage());
            // Stack traces go only to the log, never to the output stream.
            if (stackDumpArg.getValues() != null) {
                e.printStackTrace(errorLog);
            }
            errorLog.println();
            errorLog.flush();
        }
    }

    /**
     * Used for descriptor comparisons, where there is no exception and so no stack trace to add.
     */
    private void writeError(PrintStream out, PrintWriter errorLog, File file,
                            String msg) {
        out.println(msg);
        if (errorLog != null) {
            errorLog.println(file.getAbsolutePath());
            errorLog.println(msg);
            errorLog.println();
            errorLog.flush();
        }
    }


    /**
     * A null dataset is reported as "no dataset" and nothing else is read.
     */
    private void checkDataSet(DataSet ds, PrintStream out, PrintWriter errorLog,
                              File file) {

        DataSetRecordFormat format = null;
        String[] fieldNames = null;
        if (ds != null) {
            int records = ds.getRecordCount();
            // One record object is reused and moved with setRecordIndex for each index, rather
            // than created per record.
            DataSetRecord record = ds.newDataSetRecord();
            out.println("      dataset has " + records + " records");

            // format and fieldNames stay null unless -f or -all is given; the field loop below has
            // the same guard, so they are never read while null.
            if (fieldArg.getValues() != null || allArg.getValues() != null) {
                format = record.getDataSetRecordFormat();
                fieldNames = getFieldNames(format);
                out.println("      checking fields " + "dataset has " +
                            fieldNames.length + " fields");
            }

            // Record indices run from 1 to records inclusive; a dataset with zero records prints
            // its count and reads nothing.
            for (int r = 1; r <= records; r++) {

                try {
                    record.setRecordIndex(r);
                } catch (Exception e) {
                    writeError(out, errorLog, file, e,
                               "Exception thrown when setting DataSetRecord to index " +
                               r + " in dataset " + ds.getName());
                    // A record that cannot be positioned is logged and skipped; later records are
                    // still tried.
                    continue;
                }
                // With -f alone this is true only when r is 1; with -all it is true for every
                // record.
                if ((fieldArg.getValues() != null && r == 1) ||
                    allArg.getValues() != null) {

                    for (int f = 0; f < fieldNames.length; f++) {
                        DataSetRecordFormatEntry entry;
                        Field.Reference field;
                        int elements;
                        try {
                            // A name that cannot be resolved or read is logged and skipped,
                            // leaving the remaining fields of the record to be checked.
                            entry = getFieldFormat(
                                    format,
                                    fieldNames[f]);
                            field = record.
                                    getField(entry);
                            elements = field.getElementCount();
                        } catch (Exception e) {
                            writeError(out, errorLog, file, e,
                                       "Exception thrown when getting field '" +
                                       fieldNames[f] + "', for record " + r +
                                       " in dataset " + ds.getName());
                            continue;
                        }
                        // For spare fields only the lookup is checked; their values are not read.
                        if (entry.isSpareField()) {
                            continue;
                        }
                        for (int i = 0; i < elements; i++) {

                            try {
                                // The value is discarded; only whether the read succeeds matters,
                                // and each failing element is logged on its own.
                                field.getValue(i);
                            } catch (Exception e) {
                                writeError(out, errorLog, file, e,
                                           "Exception thrown when getting the value of field '" +
                                           fieldNames[f] +
                                           "', for record " +
                                           r + " in dataset " +
                                           ds.getName());
                            }

                        }
                    }
                }
            }
        } else {
            out.println("   no dataset");
        }

    }

    /**
     * Gets the <tt>DataSetRecordFormatEntry</tt> corresponding to an
     * atomised field in the supplied <tt>DataSetRecordFormat</tt>.
     */
    public static DataSetRecordFormatEntry getFieldFormat(
            DataSetRecordFormat recordFormat, String idlFieldName) {
        // Splits the name at its first '.' into parent and subfield, then at the first '$' into
        // field and atom. For example "geo.lat$deg" gives parent "geo", field "lat" and atom
        // "deg". A separator at index 0 is not treated as one, so ".x" stays a plain field name.
        String fieldName = null;
        String parentFieldName = null;
        String atomName = null;

        int n = idlFieldName.indexOf('.');
        if (n > 0) {
            parentFieldName = idlFieldName.substring(0, n);
            fieldName = idlFieldName.substring(n + 1);
        } else {
            fieldName = idlFieldName;
        }

        n = fieldName.indexOf('$');
        if (n > 0) {
            atomName = fieldName.substring(n + 1);
            fieldName = fieldName.substring(0, n);
        }

        // Get the entry
        DataSetRecordFormatEntry entry;
        // Any lookup failure, including a missing parent, is reported through Debug and turned
        // into a NoSuchElementException carrying the full name.
        try {
            if (parentFieldName != null) {
                entry = (DataSetRecordFormatEntry)recordFormat.getEntry(
                        parentFieldName);
                entry = entry.getSubfieldEntry(fieldName);
            } else {
                entry = (DataSetRecordFormatEntry)recordFormat.getEntry(fieldName);
            }
        } catch (Exception e) {
            Debug.printStackTrace(e);
            throw new NoSuchElementException(idlFieldName);
        }

        // The first atom whose name matches is returned; if none matches, the same
        // NoSuchElementException is thrown as for a failed lookup.
        if (atomName != null) {
            // Return an atom
            int nAtoms = entry.getAtomCount();
            for (int i = 0; i < nAtoms; i++) {
                DataSetRecordFormatEntry.Atom atom = entry.getAtom(i);
                if (atomName.equals(atom.getAtomName())) {
                    return atom;
                }
            }
            throw new NoSuchElementException(idlFieldName);
        } else {
            // Return a field
            return entry;
        }
    } //  getFieldFormat

    /**
     * Gets the names of the atomised fields in a <tt>DataSetRecordFormat</tt>.
     */
    public static String[] getFieldNames(DataSetRecordFormat recordFormat) {

        // Count the fields
        Enumeration fieldFormats = recordFormat.getAtomisedEntries();
        // The first pass only sizes the array: a complex field adds one slot per atomised subfield
        // and any other entry adds one.
        int fieldCount = 0;
        while (fieldFormats.hasMoreElements()) {
            DataSetRecordFormatEntry formatEntry = (DataSetRecordFormatEntry)
                    fieldFormats.nextElement();
            // The count here must equal the number of entries produced by
            // getAtomisedSubfieldEntries below, or the fill pass overruns the array or leaves null
            // names.
            if (formatEntry.isComplexField()) {
                fieldCount += formatEntry.getAtomisedSubfieldCount();
            } else {
                ++fieldCount;
            }
        }

        // Enumerate the field names
        String[] fieldNames = new String[fieldCount];
        // The enumeration is fetched again because the counting pass has already consumed the
        // first one.
        fieldFormats = recordFormat.getAtomisedEntries();
        fieldCount = 0;
        while (fieldFormats.hasMoreElements()) {
            DataSetRecordFormatEntry formatEntry = (DataSetRecordFormatEntry)
                    fieldFormats.nextElement();
            if (formatEntry.isComplexField()) {
                Enumeration subFieldFormats = formatEntry.
                        getAtomisedSubfieldEntries();
                // Only the first '.' of a generated name separates parent from subfield, matching
                // how getFieldFormat splits names.
                String parentFieldName = formatEntry.getFieldName() + '.';
                while (subFieldFormats.hasMoreElements()) {
                    DataSetRecordFormatEntry subfieldEntry = (
                            DataSetRecordFormatEntry)
                            subFieldFormats.nextElement();
                    // Dots inside subfield names become '$', so "geo" with subfield "lat.deg"
                    // yields "geo.lat$deg", which getFieldFormat resolves as an atom of "lat"
                    // within "geo".
                    fieldNames[fieldCount++] = parentFieldName + subfieldEntry.
                            getFieldName().replace('.', '$');
                }
            } else {
                // A simple field named "a.b" becomes "a$b", which getFieldFormat reads as atom "b"
                // of field "a".
                fieldNames[fieldCount++] = formatEntry.getFieldName().
                        replace('.', '$');
            }
        }

        // Return the field names
        return fieldNames;

    }

    protected PdsProductFile openPdsFile(File pdsFile) {
        // Files shorter than 1247 bytes are rejected before the format database is consulted, so a
        // missing database goes unnoticed until a larger file is checked.
        if(pdsFile.length() < 1247L) return null;
    	// This RuntimeException is thrown outside the try, so it is not turned into null and it
    	// propagates out through checkFile and childProcess.
    	if (getPdsFormat() == null) {
            throw new RuntimeException("Missing format database");
        }
        // Every Throwable during opening, Errors included, becomes a null return, which checkFile
        // reports as a file that is not a PDS product.
        try{
        PdsProductFile product = getPdsFormat().openProduct(pdsFile.
                getAbsolutePath(), null);
        return product;
        }catch(Throwable t){
            return null;
        }
    }


}
