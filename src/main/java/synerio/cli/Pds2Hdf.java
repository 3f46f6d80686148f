/*
 * Converts PDS product files into HDF files. ChildMakerCommandLine calls childProcess once for
 * each input file. childProcess opens the product and either lists its data sets, or builds a
 * ProductSubset holding the MPH, the SPH and the selected data sets with their record ranges. It
 * then estimates the subset's size in bytes, splits a large subset into several sections, and
 * writes each section through writeDataSets and saveDataSet before printing a summary.
 * getDefaultOptionArgumentGroup must run before childProcess, because it creates the argument
 * fields that childProcess reads.
 */
package synerio.cli;

import synerio.EnviViewVersion;

import java.io.File;
import java.io.PrintStream;
import java.util.Enumeration;

import pds.cli.ChildMakerCommandLine;
import pds.cli.PdsArgument;
import pds.io.Dsd;
import pds.io.PdsProductFile;

import sama.cli.Argument;
import sama.cli.ArgumentGroup;
import sama.dataset.DataSet;
import sama.dataset.DataSetLocation;
import sama.dataset.ProductSubset;
import sama.hdf.Hdf;
import sama.hdf.HdfFile;
import sama.util.ProgressWatcher;

/**
 * Command-line tool whose three argument fields stay null until getDefaultOptionArgumentGroup
 * creates them; childProcess reads them for every input file.
 */
public final class Pds2Hdf extends ChildMakerCommandLine {
    private static final boolean DEBUG = false;
    /**
     * Computed once when the class loads and returned unchanged by getVersion.
     */
    private static final String version = EnviViewVersion.versionString();
    // record subset is specified with a dataset
    PdsArgument.DataSetRecordArgument dataSetArg = null;
    /**
     * When this argument has values, childProcess only lists the product's data sets and writes no
     * HDF output.
     */
    PdsArgument.ListDataSetArgument listArg = null;
    private Argument outdirArg = null;

    private static final String recordArgHelp = "\nUse the '-r' option to specify the range of records to be exported.\n" + "The fomat is '-r firstRecord,recordCount'\n" + "This must be specified on the command line after the data set to \n" + "which it applies. It can also apply to several data sets, for example:\n" + "\n" + "pds2hdf  -ds 0,MDS1,2  -r 10,100 productName\n" + "\n" + "The record range applies to all three data sets.\n" + "Use `Pds2Hdf -help`  for further examples\n" + " \r\n";

    /**
     * All argument handling is passed to ChildMakerCommandLine.
     */
    public Pds2Hdf(String args[]) {
        super(args);
    }

    public static void main(String[] args) {
        new Pds2Hdf(args);
    }

    /**
     * childProcess builds section file names by splitting the output path at its last '.', so it
     * expects the output file to carry this extension.
     */
    public String getFileExtension() {
        return (".hdf");
    }

    public final String getToolName() {
        return ("Pds2Hdf");
    }

    /**
     * Each call creates new argument objects and stores them in the fields, so childProcess sees
     * the objects from the most recent call.
     */
    public ArgumentGroup getDefaultOptionArgumentGroup() {
        // set up with a PdsArgument

        dataSetArg = new PdsArgument.DataSetRecordArgument();
        listArg = new PdsArgument.ListDataSetArgument();
        outdirArg = new Argument.OutputDirArgument();
        return (new ArgumentGroup.OptionsArgumentGroup(new Argument[] { outdirArg, dataSetArg, listArg }));

    }

    public void printUsage(PrintStream outputStream) {
        outputStream.println("Pds2Hdf can be used to select subsets of data from Synerio data sets.");
        outputStream.println("And contvert these subsets to the HDF format ");
        outputStream.println("Usage :");
        outputStream.println("\r\n\t Pds2Hdf -<options> <data files> \r\n");
        outputStream.println("Please use Pds2Hdf -help for help");
    }

    public String getVersion() {
        return (version);
    }

    public void printHelp(PrintStream outputStream) {
        // job description
        outputStream.println("Pds2Hdf can be used to select subsets of data from Synerio data sets.");
        outputStream.println("It can be called via the command line or in a batch mode where commands");
        outputStream.println("are written in a file.");

        // Usage section
        outputStream.println("\r\n\ne.g.:  Pds2Hdf <options> <data files> ");
        outputStream.println("\t<data files> is the file(s) containing the data sets for conversion.");

        outputStream.println("\r\n or \tPds2Hdf -b <batch file>");
        outputStream.println("\t<batch file> is the file containing a list of commands will be .");
        outputStream.println("\texecuted sequentially. e.g. each line would look like.");
        outputStream.println("\r\n\t <options> <data files> \r\n");

        outputStream.println("\r\n or \tPds2Hdf -h(elp) <option>\r\n");
        outputStream.println("\tHelp information and examples. No product name has to be specified");
        outputStream.println("\tInformation about an option can also be requested by adding the name");
        outputStream.println("\tof the option e.g. Pds2Hdf -help -ds \n");
    }

    /**
    ** called by ChildMaker
    ** we can work with one data file at a time.
    */
    public void childProcess(File file, File outFile, ArgumentGroup[] argumentGroups) throws Exception {
        // we need the data file to see which data sets are available.

        PrintStream outStream = getOutputStream();
        outStream.println("\n****************************************************");
        outStream.println("Processing file " + file.getAbsolutePath());
        // In listing mode the method returns right after the listing, before any subset or output
        // file is made.
        PdsProductFile product = openPdsFile(file);
        if (listArg.getValues() != null) {
            listArg.listDataSets(product, outStream);
            return;
        }

        Dsd dsds[] = null;
        // Each entry is itself an Object[]: elements 0 and 1 identify the data set, and element 2
        // is an int[] holding {firstRecord, recordCount}.
        Object[] values = (Object[]) dataSetArg.getValues();
        DataSetRecordHolder[] dsHolder = null;

        // Null values means no -ds option was given, so dsHolder stays null and the whole product
        // is exported.
        if (values != null) {
            // One two-element array is reused for every selection and refilled before each
            // addVerifyDataSets call.
            Object[] dsdObject = new Object[2];
            dsHolder = new DataSetRecordHolder[values.length];
            // we need to unwrap each recordsSubset
            // e.g. MDS_,1000,10
            // we need dataset as a Dsd as well.
            for (int i = 0; i < values.length; i++) {
                Object[] datasetRecordObject = (Object[]) values[i];
                dsdObject[0] = datasetRecordObject[0];
                dsdObject[1] = datasetRecordObject[1];
                int start = ((int[]) datasetRecordObject[2])[0];
                int count = ((int[]) datasetRecordObject[2])[1];
                // dsds is replaced on each pass, but every holder keeps the array returned for its
                // own selection.
                dsds = dataSetArg.addVerifyDataSets(product, dsdObject);
                // if only data set name is given a subset will have been created for that data set
                // with start at 0 and count int.max.
                if (count == Integer.MAX_VALUE) {
                    // A null range tells the export loop below to take every record of these data
                    // sets.
                    dsHolder[i] = new DataSetRecordHolder(dsds, null);
                } else {
                    // The holder keeps the parsed int[] range itself, so later reads see exactly
                    // the first record and count that were parsed.
                    dsHolder[i] = new DataSetRecordHolder(dsds, (int[]) datasetRecordObject[2]);
                }
            }
        }

        // if dsHolder == null the entire product is exported,
        // otherwise only the data sets found in each holder.
        int[] rec_indeces = null;
        ProgressWatcher.CommandLineProgressWatcher pw = new ProgressWatcher.CommandLineProgressWatcher();
        // ps collects one DataSetDetails per added data set; the size estimate and the split below
        // both enumerate it.
        ProductSubset ps = new ProductSubset(product);
        // add mph sph

        DataSet mphDs = product.getMphDataSet();
        DataSet sphDs = product.getSphDataSet();
        // MPH and SPH (when the product has one) are always added, even when -ds selects only
        // some data sets.
        ps.addDataSet(mphDs.getLocation(), "MPH");
        if (sphDs != null) {
            ps.addDataSet(sphDs.getLocation(), "SPH");
        }

        // Stays 1 in the whole-product case and is printed as the first record in that summary.
        int rec_start = 1;
        // array of records to be exprted
        int[] rec_count = null;
        // if entire product export this is null
        // must still scroll through all data sets.
        if (dsHolder == null) {
            // Entries of the copied Dsd array may be null and are skipped; rec_count is indexed in
            // step with dsds so the summary can match counts to names.
            dsds = product.copyAllDsd();
            rec_count = new int[dsds.length];
            for (int i = 0; i < dsds.length; i++) {
                if (dsds[i] != null) {
                    DataSetLocation dsl = dsds[i].getLocation();
                    String dsName = dsds[i].name;
                    ProductSubset.DataSetDetails dataSetDetails = ps.addDataSet(dsl, dsName);
                    int record_count = dsl.getRecordCount();
                    if (rec_indeces == null) {
                        // Here rec_indeces is still null, so each data set is exported from record
                        // 1 with all of its records.
                        dataSetDetails.setFirstRecord(1);
                        dataSetDetails.setRecordCount(record_count);
                        rec_count[i] = record_count;
                    } else {
                        // if we're going beyond the end of the data set we export the rest of the data.
                        if (record_count < rec_indeces[0] + rec_indeces[1]) {
                            dataSetDetails.setFirstRecord(rec_indeces[0]);
                            dataSetDetails.setRecordCount((record_count - rec_indeces[0])+1);
                            rec_start = rec_indeces[0];
                            rec_count[i] = record_count - rec_indeces[0];
                        } else {
                            dataSetDetails.setFirstRecord(rec_indeces[0]);
                            dataSetDetails.setRecordCount(rec_indeces[1]);
                            rec_start = rec_indeces[0];
                            rec_count[i] = rec_indeces[1];
                        }
                    }
                }
            }
        } else {
            // loops through dataset holders.
            for (int w = 0; w < dsHolder.length; w++) {
                // Each holder adds its own data sets with its own range; a data set named in two
                // holders is added twice.
                dsds = dsHolder[w].dsds;
                rec_indeces = dsHolder[w].rec_indeces;
                // rec_count is rebuilt for every holder, so only the last holder's counts survive,
                // but the summary for holders reads rec_indeces and not rec_count.
                rec_count = new int[dsds.length];
                for (int i = 0; i < dsds.length; i++) {
                    if (dsds[i] != null) {
                        DataSetLocation dsl = dsds[i].getLocation();
                        String dsName = dsds[i].name;
                        ProductSubset.DataSetDetails dataSetDetails = ps.addDataSet(dsl, dsName);
                        int record_count = dsl.getRecordCount();
                        if (rec_indeces == null) {
                            // set it to export the entire data set.
                            dataSetDetails.setFirstRecord(1);
                            dataSetDetails.setRecordCount(record_count);
                            // A whole-range marker is written back into the holder so the summary can
                            // read rec_indeces[0] and [1] without a null check; the summary then looks
                            // up each data set's own record count.
                            dsHolder[w].rec_indeces = new int[] { 1, Integer.MAX_VALUE };
                            rec_count[i] = record_count;
                        } else {
                            // if we're going beyond the end of the data set we export the rest of the data.
                            if (record_count < rec_indeces[0] + rec_indeces[1]) {
                                dataSetDetails.setFirstRecord(rec_indeces[0]);
                                dataSetDetails.setRecordCount((record_count - rec_indeces[0])+1);
                                rec_start = rec_indeces[0];
                                rec_count[i] = record_count - rec_indeces[0];
                            } else {
                                dataSetDetails.setFirstRecord(rec_indeces[0]);
                                dataSetDetails.setRecordCount(rec_indeces[1]);
                                rec_start = rec_indeces[0];
                                rec_count[i] = rec_indeces[1];
                            }
                        }
                    }
                }
            }
        }

        // copy the ProductSubset into pss[] in order that each equivilent data sets have roughly
        // the same count of data.
        Enumeration er = ps.getDataSets();
        long length = 0;

        while (er.hasMoreElements()) {
            ProductSubset.DataSetDetails dsdDetails = (ProductSubset.DataSetDetails) er.nextElement();
            Dsd dsd = ((PdsProductFile) ps.getDataFile()).getDsd(dsdDetails.getLocation());
            if (dsd != null && dsd.dsrCount != 0) {
                // Estimates bytes as the average record size times the records chosen, using
                // integer division; for example, totalSize 10000, dsrCount 4 and 2 records adds
                // 5000. A data set with no Dsd or no records adds nothing.
                length = length + ((dsd.totalSize / dsd.dsrCount) * dsdDetails.getRecordCount());
            }
        }

        int num = 0;
        ProductSubset[] pss = null;
        // large subsets are split into several output files
        if (length > 109644000) {
            num = (int) (length / 79644000);
            num = num + 1;
            pss = new ProductSubset[num];
            for (int i = 0; i < num; i++) {
                // Every section is a new subset of the same product; MPH and SPH are only copied
                // into a section if the enumeration below yields them with a Dsd.
                pss[i] = new ProductSubset(product);
            }

            er = ps.getDataSets();
            while (er.hasMoreElements()) {
                ProductSubset.DataSetDetails dsdDetails = (ProductSubset.DataSetDetails) er.nextElement();
                Dsd dsd = ((PdsProductFile) ps.getDataFile()).getDsd(dsdDetails.getLocation());
                // Entries that have no Dsd, or that have zero records, are left out of every
                // section.
                if (dsd != null) {
                    if (dsdDetails.getRecordCount() > 0) {
                        int len = dsdDetails.getRecordCount();
                        // Each section gets step records, starting step * i after the data set's first
                        // record; the last section also takes the remainder. For example, 1000 records
                        // from record 1 over 3 sections gives step 333, starts 1, 334 and 667, and 334
                        // records in the last section.
                        int step = len / num;
                        if (step != 0) {
                            for (int i = 0; i < num; i++) {
                                int start = step * (i);
                                start += dsdDetails.getFirstRecord();
                                int count = (i == num - 1) ? len - step * i : step;
                                pss[i].addDataSet(dsdDetails.getLocation(), dsdDetails.getDataSetName(), start, count);
                            }
                        } else {
                            // step is 0 only when the data set has fewer records than there are
                            // sections; for example, 2 records over 3 sections all go to section
                            // 0.
                            pss[0].addDataSet(dsdDetails.getLocation(), dsdDetails.getDataSetName(), dsdDetails.getFirstRecord(), len);
                        }
                    }
                }
            }
        } else {
            // A subset under the threshold is written as a single file from the original subset.
            pss = new ProductSubset[] { ps };

        }

        File oFile = null;

        for (int i = 0; i < pss.length; i++) {
            // Section 0 keeps the output file name as given.
            oFile = outFile;
            if (i != 0) {
                String name = outFile.getAbsolutePath();
                // For example, /out/prod.hdf at section 2 becomes /out/prodsection2.hdf.
                int ind = name.lastIndexOf('.');
                String nename = name.substring(0, ind);
                nename = nename + "section" + i + name.substring(ind);
                oFile = new File(nename);
            }

            // If writing any section throws, the remaining sections and the summary are skipped
            // for this input file.
            try {
                writeDataSets(pss[i], oFile);
            } catch (Throwable e) {
                outStream.println("Error in writing :: " + e.getMessage());
                return;
            }

        }
        outStream.println("\r\n\t\tSummary of product Export");
        outStream.println("--------------------------------------------------------------");
        // Only the base output file is named here, even when extra section files were written.
        outStream.println("\r\nProduct exported to " + outFile.toString() + "\n");
        outStream.println("DataSet Name \t\t    First Record  Records exported\n");

        if (dsHolder != null) {
            for (int w = 0; w < dsHolder.length; w++) {
                dsds = dsHolder[w].dsds;
                // rec_indeces holds the requested range, not the clamped count actually exported.
                rec_start = dsHolder[w].rec_indeces[0];
                int exportCount = dsHolder[w].rec_indeces[1];
                String dsName = "";
                int pos = 0;

                for (int j = 0; j < dsds.length; j++) {
                    if (dsds[j] != null && dsds[j].dsrCount != 0) {

                        dsName = dsds[j].name;
                        outStream.print(dsName);
                        pos = dsName.length();
                        // Pads each name to 30 characters so the columns line up.
                        while (pos < 30) {
                            pos++;
                            outStream.print(" ");
                        }
                        outStream.print("\t");
                        outStream.print(rec_start);
                        outStream.print("\t\t");
                        // The whole-range marker set during export is replaced here by the data
                        // set's own record count.
                        outStream.println((exportCount == Integer.MAX_VALUE) ? dsds[j].getLocation().getRecordCount() : exportCount);
                    }
                }
            }
        } else {

            String dsName = "";
            int pos = 0;
            // Uses the dsds and rec_count from the whole-product branch, which share one index,
            // and rec_start, which is still 1 there.
            for (int j = 0; j < dsds.length; j++) {
                if (dsds[j] != null && dsds[j].dsrCount != 0) {
                    dsName = dsds[j].name;
                    outStream.print(dsName);
                    pos = dsName.length();
                    while (pos < 30) {
                        pos++;
                        outStream.print(" ");
                    }
                    outStream.print("\t");
                    outStream.print(rec_start);
                    outStream.print("\t\t");
                    outStream.println(rec_count[j]);
                }
            }

        }
    }

    /**
     * Creates one HDF file, saves each data set of the subset into it and closes it; per-data-set
     * failures are gathered and printed after the close.
     */
    private void writeDataSets(ProductSubset productSubset, File outFile) {
        PrintStream out = getOutputStream();
        ProductSubset ps = productSubset;
        PdsProductFile prod = (PdsProductFile) ps.getDataFile();
        boolean hasSph = (prod.getSphDataSet() != null);
        int dsCount = 1
            + // 1 - for mph record
            ((hasSph) ? 1 : 0)
            + // 1 - for sph record
            prod.adsDsd.length + prod.mdsDsd.length;
        int recCount = 1
            + // 1 - for mph record
            ((hasSph) ? 1 : 0); // 1 - for sph record
        Enumeration enumerator = ps.getDataSets();

        while (enumerator.hasMoreElements()) {
            ProductSubset.DataSetDetails dd = (ProductSubset.DataSetDetails) enumerator.nextElement();
            recCount += dd.getRecordCount();
        }

        int dsDone = 0;

        int progress = 0;
        enumerator = ps.getDataSets();

        ProductSubset.DataSetDetails dd;
        // saveDataSet appends one line per failed data set, so one failure does not stop the
        // others.
        StringBuffer errors = new StringBuffer();

        HdfFile hdfFile = null;
        // If the file cannot be created, a message is printed and the failure is passed on to
        // the caller.
        try {
            // A creation failure is printed and rethrown, which reaches the catch around
            // writeDataSets in childProcess.
            hdfFile = new HdfFile(outFile);
        } catch (Throwable e) {
            out.println("Error creating HDF file");
            throw new RuntimeException("Error creating HDF file: " + e.getMessage(), e);
        }

        try {
            dd = null;

            while (enumerator.hasMoreElements()) {
                dd = (ProductSubset.DataSetDetails) enumerator.nextElement();
                // Each data set gets its own progress watcher.
                ProgressWatcher.CommandLineProgressWatcher pw = new ProgressWatcher.CommandLineProgressWatcher();
                if (dd != null && dd.getRecordCount() > 0) {
                    saveDataSet(hdfFile, dd, errors, pw);
                } else {
                    // Data sets with zero records are reported here and not passed to saveDataSet.
                    out.println("This data set was not exported : " + dd.getDataSetName());
                }
            }
        } catch (Throwable ee) {
            // Any other failure during the loop stops the remaining data sets, but the finally
            // block still closes the file.
            out.println("Error Exporting product :");
        } finally {
            out.println("Export Completed\r\n");
            try {
                // Close is always attempted, and any error it throws is ignored.
                hdfFile.close();
            } catch (Throwable ee) {
            }
        }

        if (errors.length() != 0) {
            out.println("Errors occured during product export :\n" + errors);
        }
        // Asks the JVM to collect garbage after each file is written.
        System.gc();
    }

    /**
     * Writes one data set's chosen records into the open HDF file; any Throwable is caught and
     * added to errors instead of being thrown.
     */
    private void saveDataSet(HdfFile hdfFile, ProductSubset.DataSetDetails dd, StringBuffer errors, ProgressWatcher pw) {
        PrintStream out = getOutputStream();
        String dsName = dd.getDataSetName();
        out.print("Exporting data set :  " + dsName);
        try {
            try {
                dd.getLocation();
            } catch (Throwable ee) {
            }
            // Writes the records from getFirstRecord onward, taking getRecordCount of them, so
            // section and range choices reach the file through these two values.
            hdfFile.saveDataSet(DataSet.getInstance(dsName, dd.getLocation()), dd.getFirstRecord(), dd.getRecordCount(), pw);

        } catch (Throwable e) {
            // The error text is the data set name followed by the exception message.
            errors.append(dsName);
            errors.append(" -- ");
            errors.append(e.getMessage());
            errors.append("\n");
        }
    }

    public void initialise() {
        // Throws before the inherited initialisation runs when the HDF library cannot be used.
        if (!Hdf.isAvailable()) {
            throw new RuntimeException("The HDF library is unavailable.");
        }
        super.initialise();
    }

    /**
     * Pairs the Dsd array found for one -ds selection with that selection's record range.
     */
    private final class DataSetRecordHolder {
        /**
         * Null means the whole data set, otherwise {firstRecord, recordCount}; childProcess
         * replaces null with {1, Integer.MAX_VALUE} while exporting.
         */
        protected int[] rec_indeces = null;
        protected Dsd[] dsds;

        DataSetRecordHolder(Dsd[] dsds, int[] rec_indeces) {
            this.dsds = dsds;
            this.rec_indeces = rec_indeces;
        }
    }

}
