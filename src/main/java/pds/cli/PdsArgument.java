package pds.cli;

import synerio.types.Utc;

import java.io.File;
import java.io.PrintStream;

import pds.io.Dsd;
import pds.io.PdsProductFile;

import sama.cli.Argument;
import sama.cli.ArgumentGroup;
import sama.dataset.DataSet;
import sama.dataset.geo.GeoLocation;

/**
 * The generic class extending sama.cli.Argument for PdsProductArgumemt container.
 * 
 */
public abstract class PdsArgument extends Argument {

    private final static boolean DEBUG = false;

/*--------------------------------------------------------------------
                        Defination of Constructors
--------------------------------------------------------------------*/        

    public PdsArgument(String[] accept_strings, String help_string ){
        super(accept_strings,help_string);
    }

/*--------------------------------------------------------------------
                        List of Inner classes.
                        See the Class header at Argument Class for
                        what they mean.
--------------------------------------------------------------------*/


    /**
     *  This is an argument class to indicate that user wants to list
     *  datasets. This can be used when user wants to get a list of datasets in a file
     */
    public static class ListDataSetArgument extends BooleanArgument{
        private static final String helpstr = "Use to get a list of datasets.\n"+
                                        "This list will be given in the form:  \r\n"+
                                        "dataset name :: type of dataset :: dataset index :: number of records \n";

        public ListDataSetArgument(){
            super(new String[]{"list","l"},
                helpstr);
        }

        public ListDataSetArgument(String helpString){
            super(new String[]{"list","l"}, helpString);
        }

        /**
         * List the datasets in this product file.
         *
         * @param prod   the product file to be listed
         * @param outStream a print stream where the dataset list will be written
         */
        public void listDataSets(PdsProductFile prod, PrintStream outStream){
                                 
            outStream.println("\r\nSensing start time : "+prod.getMph().sensingStart.toString());
            outStream.println("Sensing stop time  : "+prod.getMph().sensingStop.toString());
            outStream.println("\r\nDatset details : ");
            outStream.println("Index       : type  :               name                 \r\n");

            int dsdIndex = 0;
            
            for(int i=0; i< prod.aAdsDsd.length ; i+=1){
               if (prod.aAdsDsd[i] != null){
                  // Numbers 1 to 9 get a leading space so they line up with two-digit numbers.
                  if (dsdIndex < 9) outStream.print(" ");                  
                  outStream.print(""+(dsdIndex+1)+"          : ");
                  outStream.print(" ads  : "); 
                  outStream.println(""+prod.aAdsDsd[i].name 
                                      + " (contains  "+prod.aAdsDsd[i].dsrCount+"  records) ");
                  dsdIndex+=1;
               }
            }
            for(int i=0; i<prod.gAdsDsd.length; i+=1){
               if (prod.gAdsDsd[i] != null){
                  if (dsdIndex < 9) outStream.print(" ");
                  outStream.print(""+(dsdIndex+1)+"          : ");
                  outStream.print(" gads : ");   
                  outStream.println(""+prod.gAdsDsd[i].name
                                         +" (contains  "+prod.gAdsDsd[i].dsrCount+"  records) ");                       
                  dsdIndex +=1;
               }
            }
            for(int i=0; i<prod.mdsDsd.length; i+=1){
               if (prod.mdsDsd[i] != null){
                  if (dsdIndex < 9) outStream.print(" ");
                  outStream.print(""+(dsdIndex+1)+"          : ");
                  outStream.print(" mds  : ");  
                  outStream.println(""+prod.mdsDsd[i].name
                                           +" (contains  "+prod.mdsDsd[i].dsrCount+"  records) ");                        
                  dsdIndex+=1;
               }
            }
        }
    }


    /**     
     *  This is an argument class which accepts a list of data set names and/or indexes.
     *  It then provides a method which can be called after the command line has been parsed.
     *  This method - addVerifyDataSets(PdsProductFile product), will transform the command
     *  line argument from strings/integers to the corresponding Dsd's of the product.
     */
    public static class DataSetArgument 
        extends StringsAndIntsMixedArgument {
        private static final String helpstr = "Enter a comma seperated list of wanted data sets names \n"+
                                        "or indexes. The datasets can be specified by the name or " +
                                        "an \nindex given when the -list option is used.  ";

        /**
         * Use this constructor if you do not wish to have a limit on the number of
         * Data Sets.
         */
        public DataSetArgument(){
            super(new String[]{"ds","dataset"},
              null,
              Integer.MAX_VALUE, Integer.MIN_VALUE,
              helpstr);
        }


        /**
          * Use this constructor if you wish to specify the help string.
          */
        public DataSetArgument(String helpString){
            super(new String[]{"ds","dataset"},
              null,
              Integer.MAX_VALUE, Integer.MIN_VALUE,
              helpString);
        }

        /**
         * This method translates the command line arguments (indexes or names) to the Dsd's
         * of the given product.
         * <p>
         * <em>WARNING:</em> Ensure that the Argument has been parsed before accessing any methods. 
         *
         * @param  product the product file whose data sets are selected
         * @return the Dsd's selected by the command line arguments, or null if none were given
         */
        public Dsd[] addVerifyDataSets(PdsProductFile product)
                    throws IllegalArgumentException{

             // Null means the -ds option was not given. An empty selection is not the same as this
             // and yields an empty array.
             if (getValues() == null ) return null;

             // After parsing, the values are an Object[] of {int[] indexes, String[] names}.
             // Either part may be null, so the result length is the sum of whichever parts are
             // present.
             int[] intarray = (int[])((Object[])getValues())[0];
             String[] strarray = (String[])((Object[])getValues())[1];
             int len = 0;
             if (intarray != null) len += intarray.length;
             if (strarray != null) len += strarray.length;

             Dsd[] dsds = new Dsd[len];

             int p = 0;
             if (intarray != null){
                for (int i=0; i<intarray.length; i+=1){
                   // User indexes are 1-based and run across the ADS, GADS and MDS arrays joined
                   // in that order. With 2 ADS and 3 GADS slots, index 4 gives dsIndex 3, which is
                   // gAdsDsd[1], and index 6 gives dsIndex 5, which is mdsDsd[0].
                   int dsIndex = intarray[i]-1;
                   if (dsIndex <0 || dsIndex >= product.dsdCount)
                     throw new IllegalArgumentException("This index does not match the dataset indices for this file");
                   // The lookup counts only non-null entries, as the list option does.
                   Dsd indexed = nthDsd(product, dsIndex);
                   if (indexed != null)
                      dsds[p++] = indexed;
                   else
                      throw new IllegalArgumentException("This index does not match the dataset indices for this file");
                }
             }
             if (strarray != null){
                for (int i=0; i<strarray.length; i+=1){
                   // A name is looked up as an ADS first, then as an MDS. A name that is neither
                   // throws at once, and no partial result is returned.
                   String datasetName = strarray[i];
                   Dsd dsd = null; DataSet dataSet = null;
                   if ((dataSet = product.getAds(datasetName)) != null){
                    if ((dsd = product.getDsd(dataSet)) != null)
                        dsds[p++] = dsd;
                   }
                   else if ((dataSet = product.getMds(datasetName)) != null){
                        if ((dsd = product.getDsd(dataSet)) != null)
                           dsds[p++] = dsd;
                   }
                   else{
                    throw new IllegalArgumentException(datasetName+" is not a Data Set in this product");
                   }
                }
             }
             // look for repetitions
             for (int i=0; i<dsds.length; i+=1){
                if (dsds[i] == null)
                     throw new IllegalArgumentException("A selected dataset has no descriptor in this product");
                for (int w=0; w<dsds.length; w+=1){
                   if (i!=w && dsds[i].equals(dsds[w])) 
                        throw new IllegalArgumentException(dsds[i].name+" repeated dataset ");
                }
             }
             return dsds;
        }

        private static Dsd nthDsd(PdsProductFile product, int n){
             Dsd[][] groups = {product.aAdsDsd, product.gAdsDsd, product.mdsDsd};
             for (int g=0; g<groups.length; g+=1){
                for (int i=0; i<groups[g].length; i+=1){
                   if (groups[g][i] != null && n-- == 0) return groups[g][i];
                }
             }
             return null;
        }

    }


    /**
     *  This is an argument class for the "-starttime" and "-stoptime" arguments.
     *  <p>
     *  <em> Warning: </em> This arguments accepts a UTC string in the form DD-MM-YYYY HH:MM:SS.S.
     */
    public static class UTCArgument 
        extends MultipleArgument {

        public UTCArgument(){
            super(new String[]{"starttime","stoptime"},
              "Enter the time as a UTC time String \n "+
              "The time is as such DD-MM-YYYY HH:MM:SS.S",
              2);
        }

        protected Object validateArgument(String[] arg, int curr_int_index)
                throws IllegalArgumentException{

            Utc time; 

            // Two tokens are needed, and this index check stops an out-of-range read when the flag
            // comes last.
            if (curr_int_index+1 >= arg.length)
                throw new IllegalArgumentException ("No UTC time specified");

            // The UTC form contains a space, so the date and the time arrive as two tokens. They
            // are joined here with a single space before validation.
            String utcString = arg[curr_int_index].trim()+" "+arg[curr_int_index+1].trim();

            try{
                time = Utc.validateAsUtc(utcString);
            }
            catch(IllegalArgumentException e){
                // The exception is rethrown with only the validation message. The parser's
                // reporting therefore sees only that message.
                throw new IllegalArgumentException (e.getMessage());
            }

            return time;
        }

        /**
         * Get the start time specified in the command line arguments
         * @return start time
         */
        public final Utc getStartTime(){
            Utc startTime = null;
            // Values are rows of {flag string with leading "-", parsed value}. The first matching
            // row wins, and null means the flag was not given.
            Object[][] values = (Object[][]) getValues();
            if (values==null) return null;
            for (int i=0; i<values.length; i+=1){
                String fvalue = (String)values[i][0];
                if (fvalue.equalsIgnoreCase("-starttime")){
                    startTime = (Utc) values[i][1];
                    break;
                }
            }
            return startTime;
        }

        /**
         * Get the stop time specified in the command line arguments
         * @return stop time
         */
        public final Utc getStopTime(){
            // Same layout as getStartTime. A flag repeated on the command line yields only its
            // first value.
            Utc stopTime = null;
            Object[][] values = (Object[][]) getValues();
            if (values==null) return null;
            for (int i=0; i<values.length; i+=1){
                String fvalue = (String)values[i][0];
                if (fvalue.equalsIgnoreCase("-stoptime")){
                    stopTime = (Utc) values[i][1];
                    break;
                }
            }
            return stopTime;
        }

    }

    /**
     *  This is an argument class for topleft and bottomright geolocation arguments.
     *  <p>
     *  <em> Warning: </em> This arguments accepts geolocations in the form <longitude> <latitude>
     */
    public static class GeolocationArgument 
        extends MultipleArgument {

        public GeolocationArgument(){
            super(new String[]{"topleft","bottomright"},
              "Enter the Top left and botom right geolocations \n"+
              "The Geolocations should be in <longitude> <latitude> format",
              2);
        }

        protected Object validateArgument(String[] arg, int curr_int_index)
                throws IllegalArgumentException{

            GeoLocation geoPos = null;

            // Longitude comes before latitude; validateAsGeoLocation takes latitude first.
            if (curr_int_index+1 >= arg.length)
                throw new IllegalArgumentException ("No Geolocations specified");
            try{
                geoPos = GeoLocation.validateAsGeoLocation(arg[curr_int_index+1].trim(), 
                                                        arg[curr_int_index].trim());
            }
            catch(IllegalArgumentException e){
                throw new IllegalArgumentException (e.getMessage());
            }

            return geoPos;

        }

        /**
         * Get the top left geolocation specified in the command line arguments
         * @return top left geolocation
         */
        public final GeoLocation getTopLeft(){
            GeoLocation topleft = null;
            // Rows are {flag, GeoLocation}, matched case-insensitively with the leading "-". The
            // first match wins, and null means the flag was absent.
            Object[][] values = (Object[][]) getValues();
            if (values==null) return null;
            for (int i=0; i<values.length; i+=1){
                String fvalue = (String)values[i][0];
                if (fvalue.equalsIgnoreCase("-topleft")){
                    topleft = (GeoLocation) values[i][1];
                    break;
                }
            }
            return topleft;
        }

        /**
         * Get the bottomright geolocation specified in the command line arguments
         * @return bottom right geolocation
         */
        public final GeoLocation getBottomRight(){
           GeoLocation bottomright = null;
           Object[][] values = (Object[][]) getValues();
           if (values==null) return null;
           for (int i=0; i<values.length; i+=1){
                String fvalue = (String)values[i][0];
                if (fvalue.equalsIgnoreCase("-bottomright")){
                    bottomright = (GeoLocation) values[i][1];
                    break;
                }
            }
            return bottomright;
        }

    }

    /**
     * This argument class allows one to specify an auxiliary file. It is not shown in the help.
     */
    public static class AuxFileArgument 
        extends StringListArgument {

        File file = null;

        public AuxFileArgument(String[] accept_strings,
                         String help_string){

            super(accept_strings,
                  null,
                  help_string);
        }
        
        /**
         * Returning false keeps this argument out of the help listing.
         */
        protected boolean isVisable(){
            return false;
        }

        public int parseArguments(String[] args, int current_args_index, ArgumentGroup[] ids)
            throws IllegalArgumentException{

            int no_of_args = super.parseArguments(args,current_args_index, ids);
            // Only the first listed file is used, and any further names are ignored.
            String[] value = (String[])getValues();
            if (value == null || value[0] == null) 
                throw new IllegalArgumentException(" No files Specified ");
            else
                file = new File(value[0]);
            // The checks run in this order, so the message reports the first condition that fails:
            // missing, not a regular file, or unreadable.
            if (!file.exists()) 
                throw new IllegalArgumentException(" File not found "+file.getPath());
            if (!file.isFile())
                throw new IllegalArgumentException(" File "+file.getPath()+" is not a file");
            if (!file.canRead())
                throw new IllegalArgumentException(" File "+file.getPath()+" can not be read");
            // The count from the superclass is returned unchanged, so the file checks consume no
            // extra tokens.
            return no_of_args;
        }

        /**
         * Get the specified file
         * @return the specified file
         */
        public File getFile(){
            // Null until parseArguments has succeeded at least once.
            return file;
        }

    }

    /**
     * This class allows the user to specify the data sets he requires. 
     * He can also specify the range of records he needs. By default all records are
     * selected.
     */
    public static class DataSetRecordArgument extends Argument
    {

        DataSetArgument dsArg = new DataSetArgument();
        private static final String helpstr = 
                "\n"+
                "Use the `-ds` qualifier followed by one or more data sets comma seperated which you wish \n"+
                "to select, followed by the range of records you want from these datasets. Use the -list qualifier to get a list of datasets in this file \n"+
                "and the number of records.The datasets can be specified by the name or an \n"+
                "index given when the -list qualifier is used. By default, all data sets are selected.\n"+
                "To select a range of records use the following syntax firstRecord:numberOfRecords\n"+
                "If no record range is given all records will be selected.Example: -ds 0,MDS1 5:25\n"+
                "     will select dataset 0 and MDS1 records 5 to 35"+
                "\n\n";

        public DataSetRecordArgument(){
            super(new String[]{"ds","dataset"},helpstr);
        }

        /**
         * Parse the command line arguments, relying on the parsing performed by the
         * DataSetArgument. For the value of the ds it also steals a value from the args array denoting
         * the record range.
         */
        public int  parseArguments(java.lang.String[] args, int current_args_index, ArgumentGroup[] ids)
        throws IllegalArgumentException
        {

            int argsUsed = dsArg.parseArguments(args, current_args_index, ids);

            // The token after the dataset list is only a look-ahead. It is consumed only if it is
            // a valid record range.
            String recordRangeStr = (current_args_index+argsUsed < args.length) ? args[current_args_index+argsUsed] : null;
            // By default the range starts at record 1 and is unbounded. Elements are {firstRecord,
            // numberOfRecords}, so "5:25" gives {5, 25}.
            int[] recordRange = new int[] {1, Integer.MAX_VALUE};

            // A token starting with "-" is the next option and is left for it to parse. A negative
            // first record cannot be given this way.
            if (recordRangeStr != null && !recordRangeStr.startsWith("-")){
                 int pos = recordRangeStr.indexOf(':');
                 if ( pos != -1){
                    String start = recordRangeStr.substring(0,pos);
                    String range = recordRangeStr.substring(pos+1);
                    try{
                        int first = Integer.parseInt(start);
                        recordRange[1] = Integer.parseInt(range);
                        recordRange[0] = first;
                        // The range token counts as used only when both sides parse as integers.
                        // Otherwise the token stays in args for the caller.
                        argsUsed += 1;
                    }
                    catch (NumberFormatException e){}

                 }
            }


            Object[] datasets = (Object[])dsArg.getValues();
            // Each stored entry is {int[] indexes, String[] names, int[] recordRange}, matching
            // the layout that addVerifyDataSets reads.
            Object[] value = new Object[] {datasets[0], datasets[1], recordRange};

            Object[] returnedValues = (Object[])this.getValues();
            // Each occurrence of -ds appends one entry instead of replacing the earlier ones, so
            // several selections with different ranges are kept in command-line order.
            if(returnedValues==null){
                this.setValues(new Object[]{value});
            }
            else{
                Object[] newValues = new Object[returnedValues.length+1];
                for(int i=0; i<returnedValues.length; i+=1){
                    newValues[i]=returnedValues[i];
                }
                newValues[returnedValues.length] = value;
                this.setValues(newValues);
            }

            return argsUsed;
        }
 
        public Dsd[] addVerifyDataSets(PdsProductFile product, Object[] values)
                    throws IllegalArgumentException
        {
            // This overwrites the shared dsArg state with one stored entry. Only elements 0 and 1
            // are read, and the record range is ignored. Calls therefore depend on the last values
            // set.
            dsArg.setValues(values);
            return dsArg.addVerifyDataSets(product);
        }

    }

}
