/*
 * Defines command-line arguments for choosing pixels from image datasets in a PDS product: listing
 * image datasets and their quantities, selecting datasets and quantities by name or index, reading
 * a rectangular region, and reading a file of single pixels. A region's values pass through three
 * steps, and their order matters. convertToCornerCoordinates turns centre/radius or swapped input
 * into a topleft/bottomright pair of Doubles. createPixels then replaces those pairs with Points,
 * either directly or by interpolating geolocations through the tie-point dataset, and getArea
 * casts those Points into clipped Rectangles. The pixel file is parsed lazily on the first
 * getPoints call and its points are cached.
 */
package synerio.cli;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import pds.cli.PdsArgument;
import pds.io.Dsd;
import pds.io.PdsProductFile;

import sama.cli.Argument;
import sama.cli.ArgumentGroup;
import sama.dataset.GeographicTiePointDataSet;
import sama.dataset.ImageDataSet;
import sama.dataset.ImageTiePointDataSet;
import sama.dataset.geo.GeoLocation;
import sama.util.ArrayBuilder;

public abstract class PdsPixelsArgument extends Argument {

   private static final boolean DEBUG=false;

	public PdsPixelsArgument(String[] acceptStrings, String helpString) {
		super(acceptStrings, helpString);
	}


   /**
    * Prints the sensing start and stop times, then every image dataset in the ADS, GADS and MDS
    * descriptor arrays, in that order, with the index of each of its quantities.
    */
   public static class ListDataSetArgument extends PdsArgument.ListDataSetArgument {
      private static final String helpstr =
		"\nUse the `-list`  or `-l` qualifier to get a list of image datasets will be given \r\n"+
		"together with the the type of dataset ( either a measurement or \r\n"+
		"annotated data set), an index which can be used instead of the full \r\n"+
		"data set name and the number of records in each data set. \r\n"+
		"After each image dataset is a list of quantities, with an index, available for this data set. \r\n\r\n";

		public ListDataSetArgument() {
			super(helpstr);
		}

        public void listDataSets(PdsProductFile prod, PrintStream outStream) {
		   outStream.println("\r\nSensing start time : "+prod.getMph().sensingStart.toString());
		   outStream.println("Sensing stop time  : "+prod.getMph().sensingStop.toString());
		   outStream.println("\r\nDatset details : ");
		   outStream.println("Index	:type	:name\r\n");
           // One counter runs across all three descriptor arrays and goes up for every non-null
           // descriptor, including ones that aren't printed. If the first ADS is not an image
           // dataset and the second is, the second is listed as 2.
           int dsdIndex=1;
		   for (int i=0; i<prod.aAdsDsd.length; i++){
		      if (prod.aAdsDsd[i]!=null){
		         try{
                     if (prod.aAdsDsd[i].getDataSet() instanceof ImageDataSet){
                        outStream.print(dsdIndex+"\t:ads\t:");  outStream.println(prod.aAdsDsd[i].name+" (contains  "+prod.aAdsDsd[i].dsrCount+"  records) ");
                        ImageDataSet image = (ImageDataSet)prod.aAdsDsd[i].getDataSet();
                        for (int q=0; q<image.getQuantityCount(); q++){
                           outStream.println("\t\tquantity index "+q+"	: name "+ image.getQuantityName(q));
                        }//q
                     }
                 }
                 catch (IOException e){
                     // An IOException from getDataSet stops the listing and is rethrown as an
                     // IllegalArgumentException naming the dataset.
                     throw new IllegalArgumentException("IOException thrown when getting dataset "+prod.aAdsDsd[i].name);
                 }
                 // This sits outside the instanceof test, so datasets that aren't images still use
                 // up an index number.
                 dsdIndex++;
		     }
		   }
		   // The GADS entries continue the numbering from where the ADS entries stopped.
		   for (int i=0; i<prod.gAdsDsd.length; i++){
		      if (prod.gAdsDsd[i]!=null){
			      try{
                     if (prod.gAdsDsd[i].getDataSet() instanceof ImageDataSet){
                        outStream.print(dsdIndex+"\t:gads\t:");  outStream.println(prod.gAdsDsd[i].name+" (contains  "+prod.gAdsDsd[i].dsrCount+"  records) ");
                        ImageDataSet image = (ImageDataSet)prod.gAdsDsd[i].getDataSet();
                        for (int q=0; q<image.getQuantityCount(); q++){
                           outStream.println("\t\tquantity index "+q+"	: name "+ image.getQuantityName(q));
                        }//q
                     }
			     }
			     catch (IOException e){
                    throw new IllegalArgumentException("IOException thrown when getting dataset "+prod.gAdsDsd[i].name);
                 }
                 dsdIndex++;
            }
		   }
		   // The MDS entries come last and continue the same numbering.
		   for (int i=0; i<prod.mdsDsd.length; i++){
		      if (prod.mdsDsd[i]!=null){
			      try{
                     if (prod.mdsDsd[i].getDataSet() instanceof ImageDataSet){
                        outStream.print(dsdIndex+"\t:mds\t:");  outStream.println(prod.mdsDsd[i].name+" (contains  "+prod.mdsDsd[i].dsrCount+"  records) ");
                        ImageDataSet image = (ImageDataSet)prod.mdsDsd[i].getDataSet();
                        for (int q=0; q<image.getQuantityCount(); q++){
                           outStream.println("\t\tquantity index "+q+"	: name "+ image.getQuantityName(q));
                        }//q
                     }
			     }
			     catch (IOException e){
                    throw new IllegalArgumentException("IOException thrown when getting dataset "+prod.mdsDsd[i].name);
                 }
                 dsdIndex++;
            }
		   }
        }
   }

   /**
    * Accepts the parent's dataset selection only if every selected dataset is an image dataset.
    */
   public static class DataSetArgument extends PdsArgument.DataSetArgument {
       private static final String helpstr=
"\nUse the `-ds` qualifier followed by one or more data sets comma seperated which you wish \n"+
"to select. Use the -list qualifier to get a list of image datasets in this file \n"+
"and the number of records.The datasets can be specified by the name or an \n"+
"index given when the -list qualifier is used.  \r\n";

       public DataSetArgument(){
            super(helpstr);
		}

       public Dsd[] addVerifyDataSets(PdsProductFile product)throws IllegalArgumentException{
           // The parent's result is checked entry by entry, and the first entry that isn't an
           // ImageDataSet rejects the whole selection.
           Dsd[] dsds=super.addVerifyDataSets(product);
           for (int i=0; i<dsds.length; i++){
               try{
                   if (! (dsds[i].getDataSet() instanceof ImageDataSet)){
                       throw new IllegalArgumentException(dsds[i].name+" is not an imagedataset ");
                   }
               }
               catch (IOException e){
                   throw new IllegalArgumentException("IOException thrown when getting dataset "+dsds[i].name);
               }
           }
           return (dsds);
       }
   }


	public static class CoordinateArgument extends MultipleArgument {

	  public CoordinateArgument() {
			super(new String[]{"topleft", "bottomright", "centre", "radius"},
    "Enter the Top left and bottom right co-ordinates \n or enter the centre co-ordinate and a raduis \n"+
    "The co-ordinates should be in Geolocation Format. \n"+
    "If the -pixelcoord argument is set, then the co-ordinates should be in Pixel format \n\n"+
    "Examples:-\n Geolocation Format:-\n \t-topleft 40.673 -126.233 -bottomright 43.567 -120.345 \n"+
    "or\n\t-centre 40.673 -126.233 -radius 2.5 0.345\n\n"+
    "Pixels Format:-\n \t-pixelcoord -topleft 55 75 -bottomright 589 345 \n"+
    "or\n\t-pixelcoord -centre 673 345 -radius 50 45\n", 2 );
		}

        /**
         * Reads the two tokens starting at curr_int_index as a Double[2], trimming each one. For
         * example, "-topleft 40.673 -126.233" gives {40.673, -126.233}.
         */
        protected Object validateArgument(String[] arg, int curr_int_index)throws IllegalArgumentException {
            Double[] point=new Double[2];
            // Both tokens must exist, so curr_int_index+1 has to be a valid index into arg.
            if (curr_int_index+1>=arg.length){
                throw new IllegalArgumentException("No Co-ordinates specified");
            }
            try{
                point[0]= new Double(arg[curr_int_index].trim());
            	point[1]= new Double(arg[curr_int_index+1].trim());
            	return (point);
            }
            catch (NumberFormatException e){
                throw new IllegalArgumentException("Invalid co-ordinate given");
            }
        }

        /**
         * Rows 0 and 1 of the values are taken as the two corners whatever their keywords, so
         * centre/radius input has to go through convertToCornerCoordinates first. Once Points are
         * stored, a second call returns at once.
         */
        public void createPixels(boolean pixel, ImageTiePointDataSet tpDataSet, ImageDataSet imageDataSet, PrintStream outStream) throws IllegalArgumentException{
        	Object[][] values=(Object[][])getValues();

        	if (values[0][1] instanceof Point){
        		return; //pixels have already been created
        	}
        	//else going to create pixels from the input
        	Double[] coord1=(Double[])values[0][1];
        	Double[] coord2=(Double[])values[1][1];

        	if (pixel){//this is pixel format
        		// intValue truncates each coordinate, so 55.9 becomes pixel 55.
        		Point p=new Point(coord1[0].intValue(), coord1[1].intValue());
        		values[0][1]=p;
        		p=new Point(coord2[0].intValue(), coord2[1].intValue());
        		values[1][1]=p;
        	}
        	else {//this is geolocation format convert to pixel format
        		// The Doubles are turned back into strings so that they go through GeoLocation's
        		// string validation.
        		GeoLocation geoPos1 = GeoLocation.validateAsGeoLocation(coord1[0].toString(), coord1[1].toString());
        		GeoLocation geoPos2 = GeoLocation.validateAsGeoLocation(coord2[0].toString(), coord2[1].toString());

        		// When the first location isn't north of the second, the two are swapped, so the
        		// northern one is always interpolated first.
        		if (! geoPos1.isNorthOf(geoPos2)){ //the coordinates are in the wrong order
        			GeoLocation temp=geoPos1;
        			geoPos1=geoPos2;
        			geoPos2=temp;
        		}
        		// The cast requires the tie-point dataset to be a GeographicTiePointDataSet,
        		// otherwise a ClassCastException is thrown.
        		Point p1=((GeographicTiePointDataSet)tpDataSet).interpolatedPoint(geoPos1);
        		Point p2=((GeographicTiePointDataSet)tpDataSet).interpolatedPoint(geoPos2);

        		// A null point means that location fell outside the image, and both corners must
        		// be inside for the direct conversion.
        		if (p1!=null && p2!=null){
        		   values[0][1]=p1;
        		   values[1][1]=p2;
        		}
        		else {
	                outStream.println("\n\nWARNING The GeoLocations provided are outside the image area");
	                outStream.println("        calculating to see if any part of the image is within the geoLocations");
                    // Falls back to asking which parts of the image lie between the two locations;
                    // the code reads the result as start/end pairs.
                    Point[] points=((GeographicTiePointDataSet)tpDataSet).interpolatedArea(geoPos1, geoPos2);
                    if (points==null){
						outStream.println("\n\nWARNING No part of the image is within the GeoLocations provided");
						// Storing null means getArea returns null, so no area is extracted.
						values=null;
		            }
		            else {
		                // A single pair fits into the existing two-row array, so the keywords
		                // already there are kept.
		                if (points.length==2){ //then will have all the co-ords in one sigle array
			                outStream.println("\nThe following section of the image is within the geoLocations provided");
			                outStream.print("From position ("+points[0].x+", "+points[0].y+")");
			                outStream.println(" with GeoLocation="+tpDataSet.interpolatedLocation(points[0]).toString());
			                outStream.print("To position ("+points[1].x+", "+points[1].y+")");
		                    outStream.println(" with GeoLocation="+tpDataSet.interpolatedLocation(points[1]).toString());
		                    values[0][1]=points[0];
		                    values[1][1]=points[1];
		                }
		                else { //create a new array to show all the ares to the users
		                    // With more than one pair, the array is replaced by one row per point,
		                    // with keywords alternating topleft and bottomright. Four points
		                    // become two areas in getArea.
		                    values=new Object[points.length][2];
		                    outStream.println("\nThe following section of the image is within the geoLocations provided");
			                for (int i=0; i<points.length; i++){
			                    if (i%2==0) { values[i][0]="-topleft"; }
			                    else { values[i][0]="-bottomright"; }
                                if ( i%2==0 ) { outStream.print("From position ("+points[i].x+", "+points[i].y+")"); }
                                else { outStream.print("To position ("+points[i].x+", "+points[i].y+")"); }
                                outStream.println(" with GeoLocation="+tpDataSet.interpolatedLocation(points[i]).toString());
                                values[i][1]=points[i];
		                    }
		                }
        		    }
                }
            }
            setValues(values);
		}

        //returns as Doubles
        public void convertToCornerCoordinates(){
          Object[][] values=(Object[][])getValues();
          if (values == null) return;
          String type  = (String) values[0][0];
          if (type.equals("-topleft")) return;
          if (type.equals("-bottomright")){
               Double[] bottomright = (Double[]) values[0][1];
               values[0][0]="-topleft";
               values[0][1]=values[1][1];
               values[1][0]="-bottomright";
               values[1][1]=bottomright;
               setValues(values);
               return;
          }
          /** Uh oh, this must be a center. **/
          Double[] centre, radius;
          if (type.equals("-centre")){
            centre = (Double[]) values[0][1];
            radius = (Double[]) values[1][1];
          } else {
            centre = (Double[]) values[1][1];
            radius = (Double[]) values[0][1];
          }
          // The radius is added to or subtracted from each axis. Centre (40.673, -126.233) with
          // radius (2.5, 0.345) gives topleft (43.173, -126.578) and bottomright (38.173,
          // -125.888).
          double x1 = centre[0] + radius[0];
          double y1 = centre[1] - radius[1];
          double x2 = centre[0] - radius[0];
          double y2 = centre[1] + radius[1];
          Double[] topleft = {new Double(x1), new Double(y1)};
          Double[] bottomright = { new Double(x2), new Double(y2) };
          values[0][0]="-topleft";
          values[0][1]=topleft;
          values[1][0]="-bottomright";
          values[1][1]=bottomright;
          setValues(values);
          return;
        }

        /**
         * Each consecutive pair of rows makes one rectangle. An odd trailing row is dropped by the
         * integer division.
         */
        public Rectangle[] getArea(ImageDataSet imageDataSet, PrintStream outStream, ImageTiePointDataSet tpDataSet) throws IllegalArgumentException{
			Point topleft=null;
            Point bottomright=null;
            Object[][] values=(Object[][])getValues();
            if (values == null) return null;
            int numberOfAreas=values.length/2;
			Rectangle[] areas= new Rectangle[numberOfAreas];
            for (int i=0; i<numberOfAreas; i++){

				// The casts to Point need createPixels to have run on these values.
				topleft=(Point)values[i*2][1];
    			bottomright=(Point)values[i*2+1][1];
				// Pixel corners are inclusive in either order, so 1 is added after taking the size;
				// topleft (55,75) and bottomright (589,345) give width 535 and height 271.
				Rectangle rect=new Rectangle(Math.min(topleft.x,bottomright.x), Math.min(topleft.y,bottomright.y), 1+Math.abs(bottomright.x-topleft.x), 1+Math.abs(bottomright.y-topleft.y));

	            //check that they are within the image area
	            Rectangle imageArea=tpDataSet.getImageSizePixels();
	            // The rectangle is intersected with the tie-point dataset's image size. An empty
	            // result is an error, and a partial overlap prints a warning and keeps only the
	            // clipped part.
	            Rectangle area=imageArea.intersection(rect);
	            if ( area.isEmpty()) {
					throw new IllegalArgumentException ("The image area provided is not within the dataset image area");
				}
				else if (! area.equals(rect)){
					outStream.println("\n\nWARNING The image area provided has been clipped to fit inside the datasets image\n");
				}
				outStream.println("\nGetting pixels for width (columns) "+area.width+" and height (rows) "+area.height);
            	Point p=area.getLocation();
            	outStream.println("From position ("+p.x+", "+p.y+")");
            	// The location and geolocation printed here are in image pixel terms, before the
            	// translation below.
            	outStream.println("with GeoLocation="+tpDataSet.interpolatedLocation(p).toString());
            	// Converts the clipped corner into the image dataset's own coordinate system.
            	Point translatedP=imageDataSet.getJavaCoordinate(p);
            	area.setLocation(translatedP);
            	if (imageDataSet.getBottomUp()){
                   // For bottom-up datasets the translated point is the bottom row, so y is moved
                   // up to the top. A translated y of 500 with height 271 becomes 230, which
                   // covers rows 230 to 500.
                   area.y=(area.y+1) - area.height;
            	}
            	areas[i]=area;
        	}
			return (areas);
		}

	}


   public static class QuantityArgument extends StringsAndIntsMixedArgument {
       private static final String helpstr=
"\nUse the `-quantity` qualifier followed by one or more quantities comma seperated which you wish \n"+
"to select. Use the -list qualifier to get a list of Quantities for each image datasets in this file. \n"+
"The quantities can be specified by the name or by an \n"+
"index given when the -list qualifier is used.\r\n"+
"  If no quanitity is given a default quantity will be used\r\n"+
".\r\n";


		public QuantityArgument(){
			super( new String[]{"q", "quantity"}, null , Integer.MAX_VALUE, Integer.MIN_VALUE, helpstr);
		}

        //check that the quantitites given are a valid quantity for this image
        public Integer[] verifyQuantities(ImageDataSet imageDataSet) throws IllegalArgumentException{
        	// Returns null when no quantity was given. Otherwise it turns the given indices and
        	// names into quantity indices: the numeric ones come first, then the names in the
        	// order given.
        	if (getValues()==null) return (null);
        	Object[] obj=(Object[])getValues();
        	// Slot 0 holds the numeric indices and slot 1 the names, and either one may be null.
        	int[] intarray=(int[])obj[0];
        	String[] strarray=(String[])obj[1];
        	int len=0;
        	if (intarray!=null){
        		len+=intarray.length;
        	}
            if (strarray!=null){
        		len+=strarray.length;
        	}
        	Integer[] quantities=new Integer[len];
        	int p=0;
        	int maxQuantity = imageDataSet.getQuantityCount();
            if (intarray!=null){
   	           for (int i=0; i<intarray.length; i++){
   	              // An index equal to or above getQuantityCount is rejected. With 3 quantities,
   	              // index 3 fails.
   	              if (intarray[i]>=maxQuantity){
   	              	 throw new IllegalArgumentException("Quantity index "+intarray[i]+" is not a valid index");
   	              }
   	              quantities[p]=new Integer(intarray[i]);
   	              p++;
   	           }
            }
            if (strarray!=null){
               for (int i=0; i<strarray.length; i++){
   	              boolean found=false;
   	              // Names are matched with exact, case-sensitive equals, and the search stops at
   	              // the first match.
   	              for (int w=0;w<maxQuantity && ! found; w++){
                     if (imageDataSet.getQuantityName(w).equals( strarray[i])){
   	                    found=true;
   	                    quantities[p]=new Integer(w);
   	              		p++;
   	                 }
   	              }
   	              if (! found){
                      throw new IllegalArgumentException("Quantity "+strarray[i]+" is not a valid quantity");
   	              }
   	           }
            }
		    //check that no quatities are repeated
            for (int i=0; i<quantities.length; i++){
               for (int w=0; w<quantities.length; w++){
	              if (i!=w && quantities[i].equals( quantities[w])) {
	                  throw new IllegalArgumentException(imageDataSet.getQuantityName(quantities[i].intValue())+" repeated in quantity list");
	              }
               }
            }
            return (quantities);
		}

   }


	/**
	 * Collects single pixels from a text file, caching them in points once the file has been read.
	 */
	public static class SinglePixelFileArgument extends Argument {
		File file;
        /**
         * Set after the first successful read, so later getPoints calls return the cached points
         * without reading the file again.
         */
        boolean fileRead=false;
        ArrayBuilder points=new ArrayBuilder(Point.class, 20);

	    private static final String helpstr =
"\nUse -input to specify the input file which contains the list of pixels\n"+
"The pixels should be stored in the file as a list of image pixel co-ordinates or \n"+
"as geolocation format.\n"+
"For example (pixel format):-\n\n"+
"125 256\n"+
"569 6\n"+
"1256 186\n"+
"15 59\n\n"+
"or as geolocation\n\n"+
"25.678 -45.689\n"+
"28.159 -42.745 \n"+
"29.851 -41.684\n"+
"30.529 -39.380\n\n";

		public SinglePixelFileArgument() {
			super( new String[] {"input"}, helpstr);
		}

        /**
         * Takes the next token as a file path and checks only that the file exists; the contents
         * are read later in getPoints. The return value 1 matches the single token consumed.
         */
        public int parseArguments(String[] args, int current_args_index, ArgumentGroup[] argumentGroup) throws IllegalArgumentException {
			if (current_args_index >= args.length) {
				throw new IllegalArgumentException("No pixel input file given");
			}
			file=new File(args[ current_args_index ] );
			if (! file.exists()){
		       throw new IllegalArgumentException("File :: "+ file.getPath() + " does not exist. ");
            }
			setValues(file);
		   return 1;
		}

        /**
         * The tie-point dataset and stream are used only on the first call, when the file is read.
         */
        public Point[] getPoints(ImageTiePointDataSet tpDataSet, PrintStream outStream){
          if (! fileRead){
			readFile(tpDataSet, outStream);
			fileRead=true;
          }
          return ((Point[])points.getArray());
        }

        /**
         * Each line needs at least two whitespace-separated tokens, and extra tokens are ignored.
         * An integer pair such as "125 256" becomes Point(125,256). Otherwise the pair is read as
         * a geolocation, such as "25.678 -45.689", and interpolated to a pixel.
         */
        private void readFile(ImageTiePointDataSet tpDataSet, PrintStream outStream){
        	try {
            BufferedReader in = new BufferedReader( new FileReader( file ));
            try {
            String str;
            while ((str = in.readLine()) != null) {
            	StringTokenizer tokenizer=new StringTokenizer(str);
            	try{
            		String firstToken=tokenizer.nextToken();
            		String secondToken=tokenizer.nextToken();
            		Point p;
            		try {
            			p=new Point(Integer.parseInt(firstToken), Integer.parseInt(secondToken));
            		}
            		catch (NumberFormatException e){ //could be geolocation input
            			try{
	            			GeoLocation geo= new GeoLocation(Double.valueOf(firstToken).doubleValue(), Double.valueOf(secondToken).doubleValue());
            				p=((GeographicTiePointDataSet)tpDataSet).interpolatedPoint(geo);
            				// A geolocation outside the image gives a null point; a message is
            				// printed and the line is skipped.
            				if (p==null){
							   outStream.println("GeoLocation "+geo+" is not a valid point within the image, ignoring point");
            				}
            			}
                        catch (NumberFormatException numE){
                            throw new IllegalArgumentException("can not convert one of the tokens into pixel or geolocation co-ordinates, "+firstToken+" and "+secondToken);
            			}
            		}
                    if (p!=null){
            		   points.add(p);
                    }
            	}
            	catch (NoSuchElementException e){
                   // A line with fewer than two tokens, including a blank line, stops the read
                   // with an error.
                   throw new IllegalArgumentException("There should be 2 values on each line in the pixel input file, "+file.getName());
				}
			}
            }
            finally {
                // The reader is closed whether parsing finishes normally or throws.
                in.close();
            }
	      	}
	      	catch (IOException ioE){
                 // A read failure becomes an IllegalArgumentException that includes the file name
                 // and the original message.
                 throw new IllegalArgumentException("there is a problem in reading the pixel input file, "+file.getName()+"\n"+ioE.getMessage());
			}
			return;
		}

	}

}
