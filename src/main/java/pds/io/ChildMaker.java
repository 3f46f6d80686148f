package pds.io;

import synerio.types.Utc;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Vector;

import sama.dataset.DataSet;
import sama.dataset.DataSetLocation;
import sama.dataset.DataSetRecord;
import sama.dataset.Field;
import sama.dataset.ProductSubset;
import sama.util.ArrayBuilder;
import sama.util.Debug;
import sama.util.ProgressWatcher;

/**
 * Provides common data set and granule handling  for subclasses to do 
 * the work of writing new product files.
 */
public abstract class ChildMaker
{
    private PdsProductFile product;
    private ProductSubset subset;
    private Dsd[] allDsd;
    private Utc startTime;
    private Utc stopTime;
    private ProductFilter[] prodfilters;
    private Granule[] granules = null;
    static Class granuleClass;
    static Class dataSetLocationClass;
    
    /**
     * Create a new ChildMaker using the specied filters.
     * @param product the product from which filters will select.
     * @param filters a list of product filters.
     */
    public ChildMaker(PdsProductFile product, ProductFilter[] filters)
    {
        this(product, filters, product.copyAllDsd());
    }
    
    /**
     * Create a new ChildMaker using the specied filters, with specified DSDs.
     * @param product the product from which filters will select.
     * @param filters a list of product filters.
     * @param newDsds an explicit set of dsds.
     */
    public ChildMaker(PdsProductFile product, ProductFilter[] filters,
           Dsd[ ] newDsds)
    {
        this.product = product;
        allDsd = newDsds;
        prodfilters = filters;
        
        // Class objects are cached in statics and loaded once. The typed ArrayBuilder is what
        // makes the later cast of getArray() to Granule[] and DataSetLocation[] valid.
        ArrayBuilder granulesVector = new ArrayBuilder(
                granuleClass != null ?
                granuleClass :
                (granuleClass = loadClass("pds.io.Granule")));
        SphRecord sph = product.getSph();
        int numGranules = sph.getGranuleCount();
        // Granules are numbered from 1 to the count, inclusive.
        for (int j = 1; j <= numGranules; j++)
        {
            granulesVector.addElement(sph.getGranule(j));
        }
        ArrayBuilder locationsVector = new ArrayBuilder(
                dataSetLocationClass != null ?
                dataSetLocationClass :
                (dataSetLocationClass =
                    loadClass("sama.dataset.DataSetLocation")));

        // Locations are gathered in this order: aAdsDsd, then gAdsDsd, then mdsDsd.
        for (int i = 0; i < product.aAdsDsd.length; i++)
        {
            locationsVector.addElement(product.aAdsDsd[i].getLocation());
        }
        for (int i = 0; i < product.gAdsDsd.length; i++)
        {
            locationsVector.addElement(product.gAdsDsd[i].getLocation());
        }
        for (int i = 0; i < product.mdsDsd.length; i++)
        {
            locationsVector.addElement(product.mdsDsd[i].getLocation());
        }
        
        // Filters and the time loop below cast each element without a null check, so null granules
        // must be dropped first.
        for(int i=0; i<granulesVector.size(); i++)
        {
        	if (granulesVector.elementAt(i)==null) 
        	{
        	    granulesVector.removeElementAt(i);
        	    System.out.println(" Removed Granule "+i+" Problem with state ");
        	    // recheck this index, which now holds the next granule
        	    i--;
            }
        }

        Debug.println("ChildMaker :Granules before Filter:"+granulesVector.size());
        
        // Apply Filters
        applyFilters(filters, granulesVector, locationsVector);

        Debug.println("Granules after Filter:"+granulesVector.size());
        
        MphRecord mph = product.getMph();
        // The seeds are crossed on purpose: start begins at the sensing stop and stop at the
        // sensing start, so any granule or record can only widen the range. If nothing is selected
        // they stay crossed, and updateMph swaps them back.
        stopTime = new Utc(mph.sensingStart);
        startTime = new Utc(mph.sensingStop);

        // Scroll through and get correct start and end times
        for (int i = 0; i < granulesVector.size(); i++)
        {
            Granule g = (Granule)granulesVector.elementAt(i);
            if (g.getStartTime().doubleValue() < startTime.doubleValue())
            {
                startTime.setValue(g.getStartTime());
            }
            
            if (g.getStopTime().doubleValue() > stopTime.doubleValue())
            {
                stopTime.setValue(g.getStopTime());
            }
        }
        
        granules = (Granule[])granulesVector.getArray();
        DataSetLocation[ ] locations = (DataSetLocation[ ])locationsVector.getArray();
        Debug.println("Childmaker.ChildMaker : locations size : " + locations.length);
        // The subset is built from the filtered granules and locations only.
        subset = getProductSubset(product, granules, locations);
    }

    /**
     * Write the product file.
     * @param outFile the output product file.
     */
    public void writeChildProduct(RandomAccessFile outFile, ProgressWatcher pw)
    {

        try
        {
            // Placeholders reserve room for the MPH, SPH and one blank DSD per slot. updateHeaders
            // later rewrites them in place from offset 0, so the rewritten MPH, SPH and DSD bytes
            // must keep these same lengths, or they would run into the data sets.
            writeHeaders(outFile);
        }
        catch (IOException e)
        {
            pw.getErrorWriter().println("Unable to create file headers :\n" +
                    e.getMessage());
            // If the headers fail, nothing else is written.
            return;
        }

        // Write DS records
        int numDs = writeDataSets(outFile, pw);
        
        // Let subclasses write further data sets after the main write
        numDs += writeAdditionalDataSets(outFile, pw, product, allDsd, prodfilters);

        // Update Required Headers
        try
        {
            // This must run after every data set is written, because file size, counts, offsets
            // and sensing times are only known then.
            updateHeaders(outFile, numDs);
        }
        catch (IOException e)
        {
            pw.getErrorWriter().println(
                "Unable to update file headers and DSD:\n" +
                e.getMessage() + "\nThe file has been created, but " +
                "the headers are corrupt.");

        }

    }
    
    /** 
     * @return the granules in this product.
     */
    public Granule[] getGranules()
    {
        return granules;
    }
    
    /** 
     * @return the start time of this product.
     */
    public Utc getStartTime()
    {
        return startTime;
    }
    
    /** 
     * @return the stop time of this product.
     */
    public Utc getStopTime()
    {
        return stopTime;
    }

    //---------------------------------------------------------------------
    
    /**
     * Get the record subset that this product will contain.
     * @param product the product being filtered.
     * @param granules the list of granules to be used.
     * @param locations the list of possible locations.
     * @return a product subset object that can be used to obtain 
     * records.
     */
    protected abstract ProductSubset getProductSubset(PdsProductFile product, Granule[ ] granules, DataSetLocation[ ] locations);
        
    /**
     * Update the SPH information. 
     */
    protected abstract void updateSph(SphRecord sph);
    
    // Writes extra data sets; returns the number written
    public int writeAdditionalDataSets(RandomAccessFile outFile, ProgressWatcher pw, PdsProductFile product, Dsd[] allDsds, ProductFilter[] filters) {
        return 0;
    }

    //-----------------------------------------------------------------------
    
    /**
     * Update the MPH information.
     */
    protected void updateMph(MphRecord mph, long fileSize, int numDs) 
    {
        // Set up headers
        Field.MutableReference f = (Field.MutableReference)mph.getField("tot_size");
        f.setValue(Long.toString(fileSize));
        
        f = (Field.MutableReference)mph.getField("num_data_sets");
        f.setValue(Integer.toString(numDs));
    
        f = (Field.MutableReference)mph.getField("num_dsd");
        // This counts every DSD slot, including null ones. num_data_sets counts only the data sets
        // written.
        f.setValue(Integer.toString(allDsd.length));
    
        // Swap the start and stop sensing times if they are in the wrong order
        if (startTime.doubleValue() > stopTime.doubleValue())
        {
            double time = startTime.doubleValue();
            startTime.setValue(stopTime);
            stopTime.setValue(time);
        }
        f = (Field.MutableReference)mph.getField("sensing_start");
        f.setValue(startTime.getExternalValue());

        f = (Field.MutableReference)mph.getField("sensing_stop");
        f.setValue(stopTime.getExternalValue());    
        mph.getData()[18] = 0x43;
    }

    
    //-----------------------------------------------------------------------
    // Apply pre-select filters
    private void applyFilters(ProductFilter[] filters, Vector granules, Vector dataSetLocations)
    {
          if(filters!=null)
          {
            for (int i = 0; i < filters.length; i++)
            {
                if(filters[i]!=null) {
                    filters[i].apply(product, granules, dataSetLocations);
                } else {
                    Debug.println("ChildMaker.applyFilters : filter " + i + " is null");
                }
            }
          }
    }
    
    //-----------------------------------------------------------------------
    // Create space for the MPH, SPH and DSDs - must be done first.
    private void writeHeaders(RandomAccessFile outFile) 
    throws IOException
    {
        Debug.println("Write out dummy headers");
        outFile.seek(0);
        MphRecord mph = product.getMph();
        outFile.write(mph.getData());
    
        SphRecord sph = product.getSph();
        outFile.write(sph.getData());
    
        for (int i = 0; i < allDsd.length; i++)
        {    
            Dsd.writeBlankDsd(outFile);
        }
    }

    // Write headers with correct info
    private void updateHeaders(RandomAccessFile outFile, int numDs) 
    throws IOException
    {
        // Write out headers from the start of the file
        Debug.println("Update headers");
        // The whole output length becomes tot_size in the MPH.
        long fileSize = outFile.length();
        Debug.println("File Size =" + fileSize);
        outFile.seek(0);

        MphRecord mph = product.getMph();
        
        updateMph(mph, fileSize, numDs);
        
        outFile.write(mph.getData());

        SphRecord sph = product.getSph();
         
        updateSph(sph);
        
        outFile.write(sph.getData());

        for (int i = 0; i < allDsd.length; i++)
        {
            Dsd dsd = allDsd[i];
            // A null slot still takes one blank DSD, so the DSD count matches what writeHeaders
            // reserved.
            if (dsd == null)
            {    
                Dsd.writeBlankDsd(outFile);
            }
            else
            {
                outFile.write(dsd.getValueAsBytes());
            }
        }
        Debug.println("Done");
    }

    // Write out Data Set records, returns number of DataSets we actually wrote
    private int writeDataSets(RandomAccessFile outFile, ProgressWatcher pw)
    {

        Debug.println("Write Data Sets");
        Debug.println("DSD count =" + allDsd.length);
        int numDs = 0;
    
        for (int i = 0; i < allDsd.length; i++)
        {
            Dsd dsd = allDsd[i];
            // Null or unattached DSDs get no data, but their slot is still rewritten by
            // updateHeaders.
            if (dsd == null || !dsd.isAttached)
            {
                continue;
            }
            Debug.println("DSD : " + dsd.name);
            Debug.println("    : " + dsd.dsrCount);
    
            //
            // write data set record
            //
            DataSetLocation location = dsd.getLocation();
            int dsrCount = 0;
            try
            {
            
                // This is the offset of the first record of this data set, and it becomes
                // dsd.offset.
                long offset = outFile.getFilePointer();
                pw.setHeading("Writing " + dsd.name);
            
                Enumeration e = subset.getDataSets(location);
                try
                {
                    // An interrupt stops between chunks. Counts for what was already written are
                    // still recorded.
                    while (!Thread.currentThread().isInterrupted() && e.hasMoreElements())
                    {
                        ProductSubset.DataSetDetails dd = (ProductSubset.DataSetDetails)e.nextElement();
                        Debug.print("Writing " + dsd.name + " : ");
                        int R = writeDataSetRecords(outFile,
                                                    dsd.getDataSet(),
                                                    dd.getFirstRecord(),
                                                    dd.getRecordCount(),
                                                    pw);
                        Debug.println(R + " records");
                        // This replaces the requested count with the count that passed the
                        // per-record filters.
                        dd.setRecordCount(R);
                        dsrCount += R;
                    }
                    long totalSize = outFile.getFilePointer() - offset;
        
                    //
                    // Deal with Dsd Length here !
                    //
                    if (dsd.totalSize == 0)
                    {
                        dsd.setNotUsed();
                    }
                    else
                    {
                        dsd.dsrCount = dsrCount;
                        dsd.totalSize = totalSize;
                        if (dsrCount == 0)
                        {
                            // An empty data set gets offset 0 instead of a file position.
                            dsd.offset = 0;
                        }
                        else
                        {
                            dsd.offset = offset;
                        }
                        numDs++;
                    }
        
                }
                catch (IOException ioe)
                {
                    pw.getErrorWriter().println("Error writing :" +
                        dsd.name + "\n" + ioe.getMessage());
                    // This rewinds to where this data set began, so the next data set is written
                    // over the partial bytes.
                    outFile.seek(offset);
                    dsd.dsrCount = 0;
                    dsd.totalSize = 0;
                    dsd.offset = 0;
                }
            }
            catch (IOException ioe)
            {
                pw.getErrorWriter().println(
                    "Error accessing the output file\n" + ioe.getMessage());
                dsd.dsrCount = 0;
                dsd.totalSize = 0;
                dsd.offset = 0;
            }
        }
        
        return numDs;
    }
    
    //-----------------------------------------------------------------
    // Write out N data set records starting at record r, keeping those
    // that pass all filters. Returns the number of records written.
    private int writeDataSetRecords(RandomAccessFile outFile, DataSet ds,  
                                    int r, int N,  ProgressWatcher pw)
                                    throws IOException
    {
        DataSetRecord dsr = ds.newDataSetRecord(r);
        dsr.getRecordLength();
        pw.setCompletedValue(N);
        
        int counter = 0;
        int records = 0;
        
        // Progress fires when counter reaches stepSize, so it fires every stepSize+1 records. For
        // example, N=250 gives stepSize 3 and an update every 4 records. N=0 gives 1, but the loop
        // does not run.
        final int stepSize = N/100+1;
        for (int i = 0;
             i < N && !Thread.currentThread().isInterrupted();
             i++)
        {
            // Set DSR record index and write out the record
            dsr.setRecordIndex(r++);
            boolean add = true;
            int f =0;
            if(prodfilters!=null)
            {
                // A record is kept only if every non-null filter accepts it. Checking stops at the
                // first rejection.
                while(add && f < prodfilters.length) 
                {
                    if(prodfilters[f]!=null) {
                        add = prodfilters[f].applyFilterPerRecord(dsr);
                    }
                    f++;
    	        }
            }
            if (add)
            {
                // Only records that are kept can widen the product's sensing times.
                checkTimes(dsr);
                outFile.write(dsr.getData());
                records++;
            }
            if (counter++ == stepSize)
            {
                pw.setProgress(i);
                counter = 0;
            }
        }
        
        // counter is 0 when N is 0, which keeps setProgress(-1) from being called. It is also 0
        // right after a step update.
        if (!Thread.currentThread().isInterrupted() && counter != 0)
        {
            // ensure we get to 100% if we complete the writing
            pw.setProgress(N-1);
        }
        
        return records;
    }
    
    private void checkTimes(DataSetRecord dsr)
    {
        PdsProductFile file =
                (PdsProductFile)dsr.getLocation().getDataFile();
        Dsd dsd = file.getDsd(dsr.getLocation());
        // GADS records are skipped. For other records, field 1 is read as the record time.
        if (!dsd.isGAds)
        {
            double time = dsr.getField(1).getDoubleValue();
            if (time < startTime.doubleValue())
            {
                startTime.setValue(time);
            }
            if (time > stopTime.doubleValue())
            {
                stopTime.setValue(time);
            }
        }
    }
    
    // Load a class by name.
    static Class loadClass(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e)
        {
            // The unchecked error lets the constructors use this without declaring
            // ClassNotFoundException.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
