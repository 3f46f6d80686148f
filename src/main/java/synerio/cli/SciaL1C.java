/*
 * Command-line tool that cuts a child product out of each Sciamachy product it is given, keeping
 * only the parts chosen by command-line options. getDefaultOptionArgumentGroup creates every
 * option Argument and stores it in a field. childProcess reads those same fields for each input
 * file, so the group must be built before any file is processed. For each file, childProcess opens
 * the product and either lists its data sets or builds an array of ProductFilter objects from the
 * options that were set. It then passes the product and filters to SciaL1CMaker, which writes the
 * child product into the output file.
 */
package synerio.cli;

import synerio.EnviViewVersion;
import synerio.io.SciaAuxFileFilter;
import synerio.io.SciaCalibrationFilter;
import synerio.io.SciaCategoryFilter;
import synerio.io.SciaClusterFilter;
import synerio.io.SciaL1CMaker;
import synerio.io.SciaOptionsFilter;
import synerio.io.SciaTypeFilter;
import synerio.types.Utc;

import java.io.File;
import java.io.PrintStream;
import java.io.RandomAccessFile;

import pds.cli.ChildMakerCommandLine;
import pds.cli.PdsArgument;
import pds.io.DataSetFilter;
import pds.io.GeoLocationRangeFilter;
import pds.io.PdsProductFile;
import pds.io.ProductFilter;
import pds.io.TimeRangeFilter;

import sama.cli.Argument;
import sama.cli.ArgumentGroup;
import sama.dataset.geo.GeoLocation;
import sama.util.ProgressWatcher;

/**
 *SciaL1C extracts data sets from the Sciamachy L1B product
 *
 */
public final class SciaL1C extends ChildMakerCommandLine
{
    /**
     * Read once when the class loads; getVersion returns it and the category help text embeds it.
     */
    private final static String version = EnviViewVersion.versionString();
    private final static boolean DEBUG = false;

    /**
     * Two-element value array that childProcess installs in dataSetArg when no data set option was
     * given. The second element names the six data sets that are kept by default.
     */
    private static final Object[] defaultDsArgs =
    {
            null,
            new String[] {
                "STATES",
                "GEOLOCATION",
                "SUMMARY_QUALITY",
                "PPG_ETALON",
                "SUN_REFERENCE",
                "SLIT_FUNCTION"
            }
    };

    /**
     * All option fields stay null until getDefaultOptionArgumentGroup assigns them; childProcess
     * dereferences them without checks, so running it earlier would throw NullPointerException.
     */
    private Argument clusterArg = null;
    private Argument nadirclusterArg = null;
    private Argument limbclusterArg = null;
    private Argument monitoringclusterArg = null;
    private Argument occultationclusterArg = null;
    private PdsArgument.ListDataSetArgument listArg = null;
    private Argument noclusterArg = null;
    private Argument typeArg = null;
    private Argument calibrationArg = null;
      private PdsArgument.DataSetArgument dataSetArg = null;
    private Argument outdirArg = null;
    private PdsArgument.UTCArgument timeArg = null;
    private PdsArgument.GeolocationArgument geolocationArg = null;
    private Argument categoryArg = null;
    private Argument fracpolArg = null;
    private Argument pmdArg = null;
    private Argument allCalArg = null;
    private PdsArgument.AuxFileArgument lkauxArg = null;
    private PdsArgument.AuxFileArgument peauxArg = null;
    private PdsArgument.AuxFileArgument spauxArg = null;

    /**
     * Creates a new, default instance of SciaL1C with the
     * given command line arguments.
     *
     * @param args the command line arguments.
     */
    public SciaL1C(final String[] args)
    {
        // Passes the raw arguments to ChildMakerCommandLine; this class adds no construction logic
        // of its own.
        super(args);
    }
    /**
     * Returns the default file extension to use for the child files
     * produced by this utility.
     *
     * @return the default file extension for the new file products.
     */
    public String getFileExtension() { return ".child"; }

    /**
     * Prints out the usage string.
     *
     * @param outputStream the PrintStream to which to output the usage.
     */
    public void printUsage(final PrintStream outputStream)
    {
        // The example combines a cluster list, a calibration list, an output directory and two
        // input files.
        outputStream.println("Usage :: SciaL1C -[options] [files] ");
        outputStream.println("Options::");
        outputStream.println("Use -help for a full list of options ");
        outputStream.println(" ");
        outputStream.println("Examples:: ");
        outputStream.println("SciaL1C -clus 1,2,3 -cal 1,2 -out /home/me/ SciaLevel1B.dat SciaLevel1BMK2.dat");
    }

    /**
     * This method returns a String that represents the name
     * of this tool, as presented in messages associated with the
     * operations of the tool.
     */

   public final String getToolName()
   {
         return "SciaL1C";
    }
    /**
     * Returns the default Argument Group for the
     * options for the utility.
     * You need to instantiate all the self-defined Arguments in this method.
     *
     * @return the option arguments.
     */
    public ArgumentGroup getDefaultOptionArgumentGroup()
    {
        // Builds the calibration help text by numbering each name with its array index, starting
        // at 0. With two names the text is "0 :: <first> \n1 :: <second> \n".
        String[] calnames = SciaCalibrationFilter.getNames();
        String calOpt = new String();
        for (int i = 0;i < calnames.length; i++)
          calOpt =  calOpt+i+" :: "+calnames[i]+" \n";
        // Category help numbers entries from 1 (i+1), matching the 1-based values that the -cat
        // option accepts.
        String[] catnames = SciaCategoryFilter.getCategoryNames();
        String catOpt = new String();
        for (int i = 0;i < catnames.length; i++)
          catOpt =  catOpt+(i+1)+" :: "+catnames[i]+" \n";
        // Quotes each type name for the help text; the same typenames array is also passed to
        // typeArg as its list of accepted values.
        String[] typenames = SciaTypeFilter.getArgs();
        String typeOpt = new String();
        for (int i = 0;i < typenames.length; i++)
          typeOpt =  typeOpt +" ' "+typenames[i]+" ' ";

        // When this option is given, childProcess only lists the product's data sets and builds no
        // filters or output.
        listArg = new PdsArgument.ListDataSetArgument();
        // The 64 and 1 passed here sit alongside the "1 to 64" range described in the help text.
        clusterArg = new Argument.IntListArgument(
                new String[]{"clus","cluster"},64,
            1,"Enter values from 1 to 64 seperated by commas \nFor wanted Clusters \nDefault is all clusters ");

        // Each per-measurement-type cluster option later builds its own SciaClusterFilter with a
        // different second argument: 0 for nadir, 1 for limb, 3 for occultation, 4 for monitoring.
        // The general -clus option uses 5.
        nadirclusterArg = new Argument.IntListArgument(
                new String[]{"nadirclus","nadircluster"},64,
            1,"Enter values from 1 to 64 seperated by commas \nFor wanted Nadir Clusters \nDefault is all clusters");
        limbclusterArg = new Argument.IntListArgument(
                new String[]{"limbclus","limbcluster"},64,
            1,"Enter values from 1 to 64 seperated by commas \nFor wanted limb Clusters \nDefault is all clusters");
        monitoringclusterArg = new Argument.IntListArgument(
                new String[]{"monclus","moncluster"},64,
            1,"Enter values from 1 to 64 seperated by commas \nFor wanted Monitoring Clusters \nDefault is all clusters");
        occultationclusterArg = new Argument.IntListArgument(
                new String[]{"occclus","occcluster"},64,
            1,"Enter values from 1 to 64 seperated by commas \nFor wanted Occulation Clusters \nDefault is all clusters");


        typeArg = new Argument.StringListArgument(
                new String[]{"type"},
                typenames,"Enter types wanted  seperated by commas. \nTypes are : \n" +
                        typeOpt+"\n"+
                        "Default is type nadir except if a category,  \n"+
                        "time or geolocation filter is applied. \n"+
                        "In this  case all types are processed." );
        // childProcess checks this flag after -clus, so it replaces any cluster filter built from
        // -clus when both are given.
        noclusterArg = new Argument.BooleanArgument(new String[]{ "noclus", "nocluster"},
                                                    "Use to not produce any clusters ");
        // When set, childProcess replaces any filter built from -cal with one covering values 0 to
        // 7.
        allCalArg = new Argument.BooleanArgument(new String[]{ "allcal", "allcalibrations"},
                                                    "Use to effect all calibrations ");

        // Calibrations 6 and 7 are accepted by childProcess only together with 5; see the check
        // there.
        calibrationArg = new Argument.IntListArgument(
                new String[]{"cal","calibration"},
            7,0,"Enter values from 1 to 7 seperated by commas \n"+
              "The numbers represent : \n"+
              calOpt+"Default is no calibrations effected");
        // dataSetArg, timeArg and geolocationArg use the option names defined in PdsArgument.
        // childProcess reads time bounds and map corners from them through their own getters.
        dataSetArg = new  PdsArgument.DataSetArgument();
        outdirArg = new Argument.OutputDirArgument();
        timeArg = new  PdsArgument.UTCArgument();
        geolocationArg = new  PdsArgument.GeolocationArgument();
        // The three auxiliary-file options share one help text; only the option name tells them
        // apart, and each feeds a different setter on SciaAuxFileFilter.
        lkauxArg = new  PdsArgument.AuxFileArgument(new String[]{"lkaux"},
                                                 "Set the auxilary file");
        peauxArg = new  PdsArgument.AuxFileArgument(new String[]{"peaux"},
                                                 "Set the auxilary file");
        spauxArg = new  PdsArgument.AuxFileArgument(new String[]{"spaux"},
                                                 "Set the auxilary file");

        // The upper bound comes from SciaCategoryFilter.getCategoryCount, so the allowed range
        // follows that class, not a fixed number.
        categoryArg =  new Argument.IntListArgument(
            new String[]{"cat","category"},SciaCategoryFilter.getCategoryCount(),
            1,"Enter the values from 1 to "+SciaCategoryFilter.getCategoryCount() + " seperated by commas \n"+
              "This list was compiled for this version \n "+ getVersion()+"\n"+
              " and may be incorrect \n"+
              "The numbers represent :: \n"+
              catOpt+"Default is all categories produced" );
        fracpolArg = new Argument.BooleanArgument(new String[]{ "fracpol"},
                                                    "Use to produce any fractional polarisation MDS \n"+
                    "Default is no PMD MDS produced");
        pmdArg = new Argument.BooleanArgument(new String[]{ "pmd"},
                                                    "Use to produce any PMD MDS \n"+
               "Default is no Fractional Polarisation MDS produced");




        // The group holds all twenty arguments created above; an argument left out here would stay
        // unset.
        return new ArgumentGroup.OptionsArgumentGroup(new Argument[]
        {
clusterArg,nadirclusterArg,limbclusterArg,monitoringclusterArg,
occultationclusterArg,listArg,noclusterArg,allCalArg,typeArg,
calibrationArg, outdirArg, dataSetArg, timeArg,geolocationArg,
categoryArg,fracpolArg,pmdArg,lkauxArg,peauxArg, spauxArg

        });
    }
    /**
     * Returns the version string for this application.
     */
    public final String getVersion()
    {
            return version;
    }
    /**
     * Prints the options to format "help" output.
     *
     * @param outputStream the PrintStream to which to output the
     *                     options for help.
     */

    public void printHelp(final PrintStream outputStream)
    {
        outputStream.println("SciaCal can be used to select subsets of data from Sciamachy data sets.");
        outputStream.println("It can be called via the command line or in a batch mode where commands");
        outputStream.println("are written in a file.");
        outputStream.println("\r\n\ne.g.:   <options> < file list> ");
        outputStream.println("\t< file list> is the list of data files ");
        outputStream.println("\tcontaining the data sets for conversion.");
        outputStream.println("\r\n or \tSciaCal -b <batch file>");
        outputStream.println("\t<batch file> is the file containing a list of commands will be .");
        outputStream.println("\texecuted sequentially. e.g. each line would look like.");
        outputStream.println("\r\n\t<options> < file list>\r\n");
        outputStream.println("\tInformation about an option can be requested by adding the name");
        outputStream.println("\tof the option e.g. SciaCal -help -ds \n");
    }
    /**
     * Starts the utility from the command line, using an instance of
     * the class.
     *
     * @param args the command line arguments.
     */
    public static void main(final String[] args)
    {
        // Only constructs an instance from the arguments; nothing else runs in main.
        new SciaL1C(args);
    }
    /**
     * The child specific area of the utility. Here a L1 product is beeing
     * handled.
     *
     * @param file the input product to process.
     * @param outputFile the output file to write to.
     * @param argumentGroups an array of Argument Groups through which to read  the arguments.
     *
     */
   public void childProcess(File file,
                            File outputFile,
                            ArgumentGroup[] argumentGroups)
                            throws Exception
    {

         // Any Throwable from the steps below, including the IllegalArgumentExceptions raised for
         // bad option combinations, is printed and rethrown as a plain Exception. Only its message
         // is carried over, so callers lose the original type and cause.
         try {
              PrintStream outStream = getOutputStream();
              ProductFilter[] filters = null;
              String filename = file.getAbsolutePath();
              // If the product cannot be opened, the method returns before the output file is
              // created, so nothing is written for that input.
              PdsProductFile product = openPdsFile(file);
              if (product == null)
                return;
              outStream.println("Opened PdsFile");
              // A title that does not start with "SCI" only prints a warning; processing still
              // goes on.
              if(!product.getFileTitle().substring(0,3).equalsIgnoreCase("SCI")) {
                outStream.println("\r\n"+file.getAbsolutePath()+" is not a Sciamachy product"+
                     "\nPlease check the filename and file type");
              }

              outStream.println("\n****************************************************");
              outStream.println("Processing file " + file.getAbsolutePath());

              // Listing mode: the data sets are printed to the output stream, and no output file
              // is opened and no filters are built.
              if (listArg.getValues() != null) {
                 listArg.listDataSets(product,outStream);
              } else {

                 // One SciaAuxFileFilter is shared by up to three auxiliary products and is
                 // created on the first one given. If any auxiliary file fails to open, the method
                 // returns before the output file is opened.
                 SciaAuxFileFilter auxf = null;
                 if (lkauxArg.getValues() != null) {
                     PdsProductFile auxprod = openPdsFile(lkauxArg.getFile());
                     if (auxprod == null) return;
                     auxf = new SciaAuxFileFilter();
                     auxf.setLkauxProduct(auxprod);
                 }
                 if (peauxArg.getValues() != null) {
                     PdsProductFile auxprod = openPdsFile(peauxArg.getFile());
                     if (auxprod == null) return;
                     if (auxf == null)
                       auxf = new SciaAuxFileFilter();
                     auxf.setPeauxProduct(auxprod);
                 }
                 if (spauxArg.getValues() != null) {
                     PdsProductFile auxprod = openPdsFile(spauxArg.getFile());
                     if (auxprod == null) return;
                     if (auxf == null)
                       auxf = new SciaAuxFileFilter();
                     auxf.setSpauxProduct(auxprod);
                 }

               // Opened in "rw" mode, which creates the file if absent; an existing file is opened
               // without being truncated.
               RandomAccessFile outFile = null;
               try {
                  outFile = new RandomAccessFile(outputFile, "rw");
               } catch (Exception e) {
                   outStream.println(" Cannot create outputfile ");
                   // Rethrows after the message, so the outer catch still reports the failure.
                   throw e;
               }
               // From here on, the finally block closes outFile on every path, including the
               // validation exceptions thrown while filters are built.
               try {
               // A time filter is built only when the time option was used. A missing bound falls
               // back to the MPH sensing time: with only a stop time given, the start becomes the
               // product's sensingStart. Bounds outside the product's span only produce warnings.
               TimeRangeFilter trf = null;
               if (timeArg.getValues() != null) {
                  Utc productStartTime = product.getMph().sensingStart;
                  Utc productStopTime =  product.getMph().sensingStop;
                  Utc startTime = timeArg.getStartTime();
                  Utc stopTime = timeArg.getStopTime();
                  if (startTime == null) {
                      // Set to product start time from mph.
                       startTime = productStartTime;
                      outStream.println("Using start time from MPH = "+startTime.toString());
                  }
                  if ( stopTime == null) {
                        // Set to product stop
                      stopTime = productStopTime;
                      outStream.println("Using stop time from MPH= "+stopTime.toString());
                  }
                  // Times are compared through their double values, so bounds equal to the
                  // product's own limits raise no warning.
                  if (startTime.doubleValue() <  productStartTime.doubleValue())
                    outStream.println("Warning : The specified start time is earlier than the product start time");
                  if (stopTime.doubleValue() > productStopTime.doubleValue())
                      outStream.println("Warning : The specified stop time is later than the product stop time");
                  trf = new TimeRangeFilter(startTime,stopTime);
               }

               // Both branches build the filter from addVerifyDataSets. Without a data set option,
               // the six defaults from defaultDsArgs are installed first, so a data set filter is
               // always present.
               DataSetFilter dsf = null;
               if (dataSetArg.getValues() != null) {
                   dsf = new DataSetFilter
                            ( dataSetArg.addVerifyDataSets(product));
               } else {
                   dataSetArg.setValues(defaultDsArgs);
                   dsf = new DataSetFilter
                            ( dataSetArg.addVerifyDataSets(product));
               }
              // The general cluster filter is built from -clus. When -noclus is also set, the next
              // check replaces it with a filter built from true.
              SciaClusterFilter clusf = null;
              if ((clusterArg.getValues() != null)) {
                 clusf = new SciaClusterFilter((int[])clusterArg.getValues(),5);
              }
              if ((noclusterArg.getValues() != null)) {
                 clusf = new SciaClusterFilter(true);
              }
               // Each per-type cluster filter stays null unless its own option was given,
               // independently of the general cluster filter.
               SciaClusterFilter nadirclusf = null;
               if ((nadirclusterArg.getValues() != null)) {
                 nadirclusf =
                     new SciaClusterFilter((int[])nadirclusterArg.getValues(),0);
               }
               SciaClusterFilter limbclusf = null;
               if ((limbclusterArg.getValues() != null)) {
                 limbclusf =
                     new SciaClusterFilter((int[])limbclusterArg.getValues(),1);
               }
               SciaClusterFilter occultationclusf = null;
               if ((occultationclusterArg.getValues() != null)) {
                 occultationclusf =
                     new SciaClusterFilter((int[])occultationclusterArg.getValues(),3);
               }

               SciaClusterFilter monitoringclusf = null;
               if ((monitoringclusterArg.getValues() != null)) {
                 monitoringclusf =
                     new SciaClusterFilter((int[])monitoringclusterArg.getValues(),4);
               }

               // Validates the calibration selection read back from the filter: 6 (polarisation)
               // or 7 (radiometric) needs 5 (spectral). For example, -cal 1,6 leaves spec false
               // and pol true, so it throws; -cal 5,6 passes.
               SciaCalibrationFilter calf = null;
               if (calibrationArg.getValues() != null)  {
                  calf = new SciaCalibrationFilter((int[])calibrationArg.getValues());
                  int cals[] = calf.getCal_array();
                  boolean spec = false;
                  boolean pol = false;
                  boolean rad = false;
                  for (int i = 0; i< cals.length; i++) {
                     if (cals[i] == 5)
                       spec = true;
                     else if (cals[i] == 6)
                       pol = true;
                     else if (cals[i] == 7)
                       rad = true;
                  }
                  if (!spec && (pol || rad))
                    throw new IllegalArgumentException(" Cannot process Polarisation or Radiometric "+
                                       "calibration without Spectral Calibration ");
              }
               // Runs after the check above and replaces any -cal filter with one for 0 to 7; that
               // set already contains 5, so the spectral requirement holds.
               if (allCalArg.getValues() != null) {
                  int[] calVals = new int[]{0,1,2,3,4,5,6,7};
                  calf = new SciaCalibrationFilter(calVals);
               }
                // Left null when no type list was given.
                SciaTypeFilter typf = null;
               if (typeArg.getValues() != null)  {
                    typf = new SciaTypeFilter
                            ((String[])typeArg.getValues());
               }
                // Built only if at least one of the two flags is set. Note the constructor order:
                // the PMD flag comes first and fractional polarisation second.
                SciaOptionsFilter optf = null;
                if (fracpolArg.getValues() != null ||pmdArg.getValues() != null) {
                   optf = new SciaOptionsFilter(pmdArg.getValues() != null,
                                                fracpolArg.getValues() != null);
                }
                // Up to five selected categories are accepted; six or more throw, even though the
                // message reads "under 5".
                SciaCategoryFilter scf = null;
                if (categoryArg.getValues() != null)  {
                    scf = new SciaCategoryFilter
                            ((int[])categoryArg.getValues());
                    int[] cats = scf.getSelectedCategories();

                    if (cats.length > 5 )
                      throw  new IllegalArgumentException(" You must specify under 5 categories for the category filter ");

                }
                // Both corners must be present to build the filter. If the option is set and the
                // top-left corner is missing, the first else-if throws; that includes the case
                // where both corners are missing.
                GeoLocationRangeFilter gf = null;
                if (geolocationArg.getValues() != null)  {
                  GeoLocation topLeftCorner = geolocationArg.getTopLeft();
                  GeoLocation bottomRightCorner = geolocationArg.getBottomRight();
                  if ((topLeftCorner != null) && (bottomRightCorner != null)) {
                    gf = new GeoLocationRangeFilter(topLeftCorner, bottomRightCorner);

                  } else if (topLeftCorner == null) {
                    throw new IllegalArgumentException(" Geolocation Filter -bottomright used without -topleft both \n" +
                                                          " must be specified "
                                                          );
                  } else if (bottomRightCorner == null) {
                    throw new IllegalArgumentException(" Geolocation Filter -topleft used without -bottomright both \n" +
                                                          " must be specified "
                                                          );
                  }
               }

               // Filters that were not requested stay null in their slots, so the array always has
               // fourteen entries and each filter keeps a fixed position. The first slot is always
               // null.
               filters = new ProductFilter[] {
                         null, trf,dsf, scf,typf,gf,clusf,
                         nadirclusf,limbclusf,occultationclusf,monitoringclusf,
                         calf,optf,auxf
               };
               // The maker applies the filters to the product and writes the result into the
               // already-open outFile, reporting progress on the command line.
               SciaL1CMaker scm = new SciaL1CMaker(product,filters);
               ProgressWatcher.CommandLineProgressWatcher pw = new
                  ProgressWatcher.CommandLineProgressWatcher();
               scm.writeChildProduct(outFile,pw);
               } finally {
                   // Runs whether writing succeeded or not, so the output file handle is released
                   // before any exception reaches the outer catch.
                   outFile.close();
               }

            }
         }
         catch (Throwable e) {
           // The full trace is printed here, because the rethrown Exception below keeps only the
           // message.
           e.printStackTrace();
           System.out.flush();
           throw new Exception(e.getMessage());
         }
    }
}
