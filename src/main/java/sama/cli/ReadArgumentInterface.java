package sama.cli;

import java.util.Vector;

/**
 * Functions for reading and parsig a command line user interface.
 */

public interface  ReadArgumentInterface{

	public boolean acceptArgument(String arguementName);

	public int parseArguments(String args[],int index,
		ArgumentGroup recursion_path[]) throws IllegalArgumentException;

    /**
     * The value is a String[], double[] or int[], depending on which process method built it. The
     * count is how many command-line entries from index were consumed.
     */
    public static class ReturnedSet{

        private int no_args_used = 0;
        private Object value = null;

        public ReturnedSet(int no_args_used,Object value){
            this.no_args_used  = no_args_used;
            this.value        = value;
        }

        public int getNoArgsUsed(){
            return no_args_used;
        }

        public Object getValue(){
            return value;
        }
    }

    public static class ReadUtilities{

        private static final boolean DEBUG = false;

        /**
        Takes a comma delimited string and returns an array of the fields
         the string.
        */
        private static String[] delimitComma(String commaString){
            int p = 0;
            // At most 100 fields fit here; more raise ArrayIndexOutOfBoundsException.
            String[] seperateStrings = new String[100];
            while(commaString.indexOf(',') != -1){
                    if(commaString.indexOf(',') == 0){
                        seperateStrings[p] = ",";
                        p++;
                        commaString = commaString.substring(1);
                    }else{
                        seperateStrings[p] = commaString.substring(0,
                                                commaString.indexOf(','));
                        p++;
                        // The comma stays at the front of the remainder, so the next pass emits it
                        // as its own "," field. For example "a,b" gives ["a", ",", "b"] and "a,,b"
                        // gives ["a", ",", ",", "b"].
                        commaString = commaString.substring(commaString.indexOf(','));
                    }
            }
            if(commaString.length() != 0){
                seperateStrings[p] = commaString;
                p++;
            }
            String[] retStrings = new String[p];
            System.arraycopy(seperateStrings,0,retStrings,0,p);
            return retStrings;
        }

        /**
         * A field that starts with "-" is the next flag, unless it reads as a number, as "-5" and
         * "-0.5" do.
         */
        private static boolean isFlag(String field){
            if(!(field.indexOf("-") == 0))
                return false;
            try{
                Double.valueOf(field);
                return false;
            }catch(NumberFormatException e){
                return true;
            }
        }

        private static boolean hasField(String arg,String field){
            String[] fields = delimitComma(arg);
            for(int f=0;f<fields.length;f++)
                if(fields[f].equals(field))
                    return true;
            return false;
        }

        private final static String[] combineQuotes(String[] value){
            String[] strret;
            Vector strs =  new Vector();
            int w;
            int sec_quote_index;
            int quote_index;
            int closing_quote_index;
            int sec_closing_quote_index;
            String sec_string;
            String [] seps;

            for(int i=0;i<value.length;i++){
                quote_index   = value[i].indexOf('\"');
                /*
                * If no quotes from i then we do not
                * care and just add the string to
                * the return vector.
                */
                if(quote_index>=0){
                    sec_quote_index = value[i].indexOf('\"',quote_index+1);
                    /*
                    * If there is a second quote in this string then split it up here
                    * and start collecting information from the first \" on.
                    */
                    if(sec_quote_index>0){
                        /*
                        * Try to split string into two at closing quotes
                        */
                        seps =  sepwords(value[i],quote_index,sec_quote_index);
                        /*
                        * copy back the pieces without quotes into the vector
                        */
                        for(w=0;w<seps.length;w++){
                            // Only pieces with no quote left, other than an empty last piece, are
                            // kept here. The last piece is put back into value[i] and looked at again.
                            if(seps[w].indexOf('\"')<0 && (w==0 || seps[w].length()>0))
                                strs.addElement(seps[w]);
                        }
                        /*
                        * look at the end piece to see if the starting piece
                        * collection is complete should we have to go frorther
                        */
                        value[i] = seps[seps.length-1];
                        if(value[i].indexOf('\"')>=0){
                            // The remainder still holds a quote, so i is stepped back to run the
                            // same slot again with the shorter string.
                            i--;
                        }
                    }else {
                        sec_string           = "";
                        if(quote_index>0){
                            strs.addElement(value[i].substring(0,quote_index));
                            value[i] = value[i].substring(quote_index+1);
                        }else{
                            // A quote at the very start becomes a space rather than being removed,
                            // so a joined string starts with a space. For example ["\"a", "b\""]
                            // becomes the single field " a b ".
                            value[i] = value[i].replace('\"',' ');
                        }
                        /*
                        *  go until we find the end of the string with the correct
                        *  covering quotes.
                        */
                        for(w=i;w<value.length;w++){
                            closing_quote_index = value[w].indexOf('\"');
                            if(closing_quote_index>=0){
                                sec_closing_quote_index = value[w].indexOf('\"',closing_quote_index+1);
                                if(sec_closing_quote_index>0){
                                    /*
                                    * Try to split string into two at closing quotes
                                    */
                                    seps = sepwordm(value[i],closing_quote_index,sec_closing_quote_index);
                                    if(seps.length > 1){
                                        sec_string  += seps[0];
                                        strs.addElement(sec_string);
                                    }
                                    /*
                                    * look at the end piece to see if the starting piece
                                    * collection is complete should we have to go frorther
                                    */
                                    if(seps[seps.length-1].indexOf('\"')>=0){
                                        value[i] = seps[seps.length-1];
                                        i--;
                                    }
                                    break;
                                }else{
                                    if(closing_quote_index == 0){
                                        strs.addElement(sec_string);
                                        strs.addElement(value[w].substring(1));
                                        break;
                                    }else if(closing_quote_index == (value[w].length()-1)){
                                        sec_string += value[w].replace('\"',' ');
                                        strs.addElement(sec_string);
                                        break;
                                    }else{
                                        sec_string += value[w].substring(0,closing_quote_index);
                                        strs.addElement(sec_string);
                                        value[w] = value[w].substring(closing_quote_index+1);
                                        i--;
                                        break;
                                    }
                                }
                            }
                            else{
                                // A word with no quote is appended with a trailing space, and i is
                                // moved past it so the outer loop does not add it a second time.
                                sec_string += value[w].replace('\"',' ')+" ";
                                i++;
                            }
                        }
                        if(w==value.length)
                            strs.addElement(sec_string);
                    }
                }else{
                    strs.addElement(value[i]);
                }
            }
            strret = new String[strs.size()];
            for(w=0;w<strs.size();w++)
                strret[w] = (String)strs.elementAt(w);
            return strret;
        }

        /**
         * Unlike sepwords, the second piece keeps the closing quote, so the caller can still see
         * it.
         */
        private final static String[] sepwordm(String word,int first_index, int second_index){
            String[] stri = new String[2];
            if(first_index != 0){
                stri[0] = word.substring(0,first_index);
                stri[1] = word.substring(first_index+1);
            }else{
                stri[0] = word.substring(first_index+1,second_index);
                stri[1] = word.substring(second_index);
            }
            return stri;
        }

        private final static String[] sepwords(String word,int first_index, int second_index){
            String[] stri = new String[2];
            if(first_index != 0){
                stri[0] = word.substring(0,first_index);
                stri[1] = word.substring(first_index+1);
            }else{
                stri[0] = word.substring(first_index+1,second_index);
                stri[1] = word.substring(second_index+1);
            }
            return stri;
        }

        private static String[] seperateArgs(String args[],int index){
            int p = 0;
            String[] seperateStrings = new String[100];
            // combineQuotes writes back into the array it is given, so it is handed a copy of the
            // slice from index, which is then split on commas.
            String[] rest = new String[args.length-index];
            System.arraycopy(args,index,rest,0,rest.length);
            args = combineQuotes(rest);
            for(int i=0;i<args.length;i++){
                if(args[i].indexOf(',')==-1){
                    seperateStrings[p] = args[i];
                    p++;
                }else if(args[i].length() == 1){
                        seperateStrings[p] = args[i];
                        p++;
                }else{
                    String[] decomma = delimitComma(args[i]);
                    System.arraycopy(decomma,0,seperateStrings,p,decomma.length);
                    p = p+decomma.length;
                }
            }
            String[] retStrings = new String[p];
            System.arraycopy(seperateStrings,0,retStrings,0,p);
            return retStrings;
        }

        /**
        Processes the strings after the flag in the command line.  Handles
         output created by seperateArgs(String[], int)
        */
        public static ReturnedSet processStringArgs(int index,String[] args)
            throws IllegalArgumentException{

            //seperateargs semantics of return
            //
            //  [, , param]
            // [-param1, - param2]

            int i = 0;
            int p = 0;
            String[] argsArguments = new String[100];
            String[] separgs = seperateArgs(args, index);

            if(separgs.length == 0)
            throw new IllegalArgumentException(" No arguments given ");

            // A single field is returned as it is, even one that starts with "-", and it counts as
            // one argument used.
            if(separgs.length == 1){
            return new ReturnedSet(1,separgs);
            }

            // The loop runs while the current or the next field is ",", which means it is still
            // inside a comma-joined list. It may read i+1 because the single-field case has
            // already returned. For example, args ["1,2,3", "-x"] give the fields ["1", ",", "2",
            // ",", "3", "-x"], and the values collected are 1, 2 and 3.
            while((separgs[i].compareTo(",") == 0)||(separgs[i+1].compareTo(",") == 0)){

                //Deciding when to stop.
                if(!(separgs[i].equals(","))){
                    // A flag ends the list.
                    if(!isFlag(separgs[i])){
                        argsArguments[p] = separgs[i];
                        p++;
                    }else{
                        break;
                    }
                }
                if(i == (separgs.length - 2)){
                    if((separgs[i+1].indexOf(',')!=-1)||!isFlag(separgs[i+1])){
                        argsArguments[p] = separgs[i+1];
                        p++;
                    }

                    break;
                }
            i++;
            }
            // This collects the field where the loop stopped, which is the last item of a list or
            // the only item when no comma follows.
            if(!(separgs[i].equals(","))){
                if(!isFlag(separgs[i])){
                    argsArguments[p] = separgs[i];
                    p++;
                }
            }
            if(p==0){
                throw new IllegalArgumentException(" No arguments given ");
            }else{
                String[] retStrings = new String[p];

                System.arraycopy(argsArguments,0,retStrings,0,p);
                // The count of arguments used runs from index to the first argument that has the
                // last value as one of its comma-separated fields, inclusive. In the example above,
                // "3" is found in args[index], so the count is 1.
                int y = index;
                while(y<args.length){
                    if(hasField(args[y],retStrings[p-1]))
                    break;
                    y++;
                }
                return new ReturnedSet(y-index+1,retStrings);
            }
        }

        /**
        Processes strings for values which by name.  The names of the valid
         parameters are given by names.  If the value is not in the array of
         strings names list then an exception is thrown and
         IllegalArgumentException is the exception type.
        */
        public static ReturnedSet processStringArgs(int index,String[] args,String[] names)
            throws IllegalArgumentException{

            ReturnedSet results = processStringArgs(index,args);
            String[] params = (String[])results.getValue();
            int nr;

            // If names is null, every value is accepted.
            if(names == null)
                return results;
            for(int p=0;p<params.length;p++){
                nr = 0;
                // The match is exact and case-sensitive.
                while((nr<names.length)&&(names[nr].compareTo(params[p])!=0))
                nr++;
                if(nr == names.length)
                throw new IllegalArgumentException(params[p]+" is not a valid paramater ");
            }
            return results;
        }

        public static ReturnedSet processDoubleArgs(int index,String[] args,double max,double min)
            throws IllegalArgumentException{

            ReturnedSet results = processStringArgs(index,args);
            String[] params = (String[])results.getValue();
            double[] values = new double[params.length];
            for(int i =0;i<params.length;i++){
                double value = 0;
                try{
                    value = Double.valueOf(params[i]).doubleValue();
                }catch(NumberFormatException e){
                    throw new IllegalArgumentException(params[i]+" is not a valid number ");
                }
                // Both bounds are inclusive. "NaN" parses and passes this test, because every
                // comparison with NaN is false.
                if((value>max)||(value<min))
                throw new IllegalArgumentException(value+" is not in the  valid range "+min+" "+max);
                values[i] = value;
            }
            return new ReturnedSet(results.getNoArgsUsed(),values);
        }

        public static ReturnedSet processDoubleAgrs(int index,String[] args)
            throws IllegalArgumentException{
            // -Double.MAX_VALUE is used as the lower bound because Double.MIN_VALUE is the
            // smallest positive double, not the most negative one. "Infinity" parses but falls
            // outside these bounds.
            return processDoubleArgs(index,args,Double.MAX_VALUE,-Double.MAX_VALUE);
        }

        public static ReturnedSet processIntAgrs(int index,String[] args,int max,int min)
            throws IllegalArgumentException{

            ReturnedSet results = processStringArgs(index,args);
            String[] params = (String[])results.getValue();
            int[] values = new int[params.length];
            for(int i =0;i<params.length;i++){
                int value = 0;
                try{
                    value = Integer.parseInt(params[i]);
                }catch(NumberFormatException e){
                    throw new IllegalArgumentException(params[i]+" is not a valid number ");
                }
                if((value>max)||(value<min))
                throw new IllegalArgumentException(value+" is not in the  valid range "+min+" "+max);
                values[i] = value;
            }
            return new ReturnedSet(results.getNoArgsUsed(),values);
        }

        public static ReturnedSet processIntAgrs(int index,String[] args,int[] values)
            throws IllegalArgumentException{
            // The bounds cover the whole int range, so only parse failures are rejected.
            return processIntAgrs(index,args,Integer.MAX_VALUE,Integer.MIN_VALUE);
        }
    }
}
