/*
 * Turns the records of one PDS product dataset into granules and answers record, granule and
 * location lookups over them. The constructor first reads the species order from the product
 * header, then calls createMdsMap, which needs that order to build dataset names. createMdsMap
 * steps through every record, keeps its per-scan counts in the protected arrays, and builds one
 * MipasL2Granule holding thirteen offset/length pointers into other datasets. It then passes the
 * total size of each of those datasets to MipasL2Granule.determineRecordCounts. getSegmentIndex
 * and createRecordMap work from each granule's first record and record count for a given dataset
 * type. getGeographicArea reads the scan's coordinates through a single geolocation record that is
 * created on first use and then reused.
 */
package synerio.io;

import synerio.types.Utc;

import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import pds.io.Granule;
import pds.io.PdsProductFile;
import pds.io.SphRecord;

import sama.dataset.DataSet;
import sama.dataset.DataSetLocation;
import sama.dataset.DataSetRecord;
import sama.dataset.Field;
import sama.dataset.geo.GeoLocation;
import sama.dataset.geo.GeographicArea;
import sama.dataset.meta.DataSetRecordFormatEntry;
import sama.dataset.meta.DataFileFormatEntry;
import sama.dataset.types.IntegerS1;
import sama.lang.IntegerNumber;
import sama.util.Debug;

public class MipasL2StructureDataSet extends DataSet
{
    /**
     * Set in the constructor to true when the main product header's product type starts with
     * "MIP_NLE_2". createMdsMap uses it to choose which dataset sizes to look up.
     */
    public final boolean isMeteoProduct;

    /**
     * Each array has one entry per record, and entry i-1 belongs to record i. createMdsMap fills
     * them all in one pass.
     */
    protected int[] Nsw;                           //Number of Sweep
    /**
     * A declaration such as int[] Nv[] makes an int[][]. Each row of a nested array holds the six
     * values read for one record, in element order 0 to 5.
     */
    protected int[] Npt, Nv[], FlErr[];            //Number of tangent altitude for P/T, V retrieval and characterization flag error

    protected int[] Ncontpt, Ncontv[];             //Number of continuum parameters per tangent altitude for P/T, V
    protected int[] Noffsetpt, Noffsetv[];         //Number of offset parameter per tangent altitude for P/T, V

    protected int[] Nmwpt, Nmwv[];                 //Number of Microwindow for P/T and V retrieval
    protected int[] Ncgridpt, Ncgridv[];           //Number of Points used for continua representation for P/T and V retrieval

    protected int[] Nevopt, Nevov[];               //Number of Evolution steps
    protected int[] Ntotpt, Ntotv[];               //Total Number of Microwindow P/T and V retrieval
    protected int[] Ntotgridpt, Ntotgridv[];       //Number of Total Points used for continua representation P/T and V retrieval
    protected int[] Npcd;                          //Number of PCD

    /**
     * Holds up to six names, in the order the header lists them. Slots past the last name stay
     * null.
     */
    protected String[] species;

    /**
     * Has one granule per record, stored at position i-1 for record i. It is null until
     * createMdsMap has run.
     */
    private MipasL2Granule[] granules;

    /**
     * A record on the SCAN GEOLOCATION ADS, created by getGeoDsr on first use and then moved from
     * scan to scan.
     */
    private DataSetRecord geoDsr = null;
    
    public MipasL2StructureDataSet(DataFileFormatEntry dffe, DataSetLocation dFLocation) throws IOException
    {
        super(dffe, dFLocation);
        // read species order
        species = getSpeciesList();
        // Construction stops here because createMdsMap builds dataset names from species[0] to
        // species[5].
        if (species == null) throw new IOException("Unable to read order_of_species from product header");
        // Casts the data file to PdsProductFile. Other data file types fail here with a
        // ClassCastException.
        isMeteoProduct = ((PdsProductFile) getDataFile()).getMph().getProductType().startsWith("MIP_NLE_2");
        // create MDS offset map
        createMdsMap(dFLocation);
    }

    /**
     * Takes a 1-based index: index 1 returns granules[0]. An index of 0, or one above
     * getGranuleCount(), throws ArrayIndexOutOfBoundsException.
     */
    public Granule getGranule(int granuleIndex)
    {
        return granules[granuleIndex-1];
    }

    public int getGranuleCount()
    {
        return granules.length;
    }

    /*
     * Returns the granule index containing the given record of the variable dataset type.
     */
    public int getDsStateIndex(int varDsType, int recordIndex)
    {
        //note that these indices are 1-based. Granule indices are also 1-based.
        return getSegmentIndex(varDsType, recordIndex)+1;
    }

    /*
     * Returns the 1-based index of the species name in the species order, or -1 if not found.
     */
    public int getSpeciesIndex(String speciesName)
    {
        if (species == null) return -1;
        for (int i=0; i<species.length; i++)
        {
            // Uses speciesName.equals, so a null name throws NullPointerException, and null slots
            // in species never match. If the header lists three names, asking for the third
            // returns 3.
            if (speciesName.equals(species[i])) return i+1;
        }
        return -1;
    }

    private String[] getSpeciesList()
    {
        try
        {
            SphRecord sph = ((PdsProductFile) getDataFile()).getSph();
            String speciesOrder = sph.getFieldValue("order_of_species").toString();
            // Has room for six names only. A seventh token makes species[i++] throw
            // ArrayIndexOutOfBoundsException. Fewer tokens leave the remaining slots null.
            String[] species = new String[6];
            // Both comma and space act as delimiters, and runs of them produce no empty tokens.
            // For example, "A, B" splits into "A" and "B".
            StringTokenizer st = new StringTokenizer(speciesOrder, ", ");
            int i = 0;
            while (st.hasMoreTokens()) species[i++] = st.nextToken();
            return species;
        }
        catch(IOException e)
        {
            // The failure is logged and null is returned. The constructor turns that null into an
            // IOException.
            Debug.printStackTrace(e);
            return null;
        }
    }

    private static final boolean DEBUG = false;

    /**
     * Defines one segment for each granule that has records of varDsType: its first record, its
     * record count and its record length. Granules with a count of 0 are skipped, so segments
     * exist only for non-empty granules and come in granule order.
     */
    protected void createRecordMap(int varDsType, DataSetLocation location)
    {
        MipasL2Granule[] index = granules;
        for (int i=0; i < index.length; i++)
        {
            if(index[i].getDsRecordCount(varDsType) != 0) location.defineSegment(index[i].getFirstDsRecord(varDsType), index[i].getDsRecordCount(varDsType), index[i].getDsRecordLength(varDsType));
        }
    }

    /**
     * Does a linear scan and returns the 0-based position of the first granule whose range [first,
     * first+count) holds recordIndex. Example: a granule with first record 5 and count 3 covers
     * records 5, 6 and 7. Record 8 gives ix=3, which is not below 3, so the scan moves on. Indices
     * below 1, or outside every granule, throw NoSuchElementException.
     */
    private int getSegmentIndex(int varDsType, int recordIndex) throws java.util.NoSuchElementException
    {
        if (recordIndex < 1) throw new java.util.NoSuchElementException("Invalid Record Index 1>"+recordIndex);
        MipasL2Granule[] index = granules;
        for (int i=0; i< index.length; i++)
        {
            int ix = recordIndex-index[i].getFirstDsRecord(varDsType);
            if((ix >= 0) && (ix < index[i].getDsRecordCount(varDsType))) return i;
        }
        throw new java.util.NoSuchElementException("Invalid Record Index (No Segment Found) "+recordIndex);
    }

    private void createMdsMap(DataSetLocation location) throws IOException
    {
        // The location's record count sets how many granules there are and the size of every
        // per-record array.
        int recordCount = location.getRecordCount();
        granules = new MipasL2Granule[recordCount]; // create granule index

        // to read MDS record header
        DataSetRecord record = newDataSetRecord();
        // Each Field.Reference is resolved once on the shared record and read again after every
        // setRecordIndex call inside the loop.
        Field.Reference stateTimeField = record.getField("dsr_time");
        Field.Reference attachFlagField = record.getField("attach_flag");

        Field.Reference numSweepsField = record.getField("num_sweeps");
        Field.Reference numPtField = record.getField("num_press_temp_pts");
        Field.Reference numVMRField = record.getField("num_vmr_pts");
        Field.Reference flagPTErrField = record.getField("flags_p_t_error_flag");

        Field.Reference numContPtField = record.getField("num_con_params_p_t");
        Field.Reference numContVMRField = record.getField("num_con_params_vmr");

        Field.Reference numOffsetPtField = record.getField("num_instr_offset_p_t");
        Field.Reference numOffsetVMRField = record.getField("num_instr_offset_vmr");

        Field.Reference numMwPtField = record.getField("max_num_micro_p_t");
        Field.Reference numMwVMRField = record.getField("max_num_micro_vmr");
        Field.Reference numTotPtField = record.getField("tot_num_p_t_micro_all_alt");
        Field.Reference numTotVMRField = record.getField("tot_num_vmr_micro_all_alt");

        Field.Reference numTotGridPtField = record.getField("tot_num_spect_grid_p_t");
        Field.Reference numTotGridVMRField = record.getField("tot_num_spect_vmr");
        Field.Reference numCgridPtField = record.getField("num_grid_con_p_t");
        Field.Reference numCgridVMRField = record.getField("num_grid_con_vmr");
        Field.Reference numEvoPtField = record.getField("num_evo_steps_p_t");
        Field.Reference numEvoVMRField = record.getField("num_evo_steps_vmr");

        Field.Reference numPcdField = record.getField("num_pcd_info");

        // The two-argument getField reads one member of a pointer structure. Each record's
        // thirteen pointers go into fixed slots: 0 P/T, 1 to 6 the six vmr pointers, 7 continuum,
        // 8 PCD, 9 microwindow, 10 residual spectra, 11 parameters, 12 scan info. dsLengths uses
        // the same slot order.
        Field.Reference scanInfoOffsetField = record.getField("mds_scan_info_pointer","dsr_offset");
        Field.Reference scanInfoLengthField = record.getField("mds_scan_info_pointer","dsr_length");

        Field.Reference ptMdsOffsetField  = record.getField("mds_p_t_pointer","dsr_offset");
        Field.Reference ptMdsLengthField  = record.getField("mds_p_t_pointer","dsr_length");
        Field.Reference vmr1MdsOffsetField = record.getField("mds_vmr1_pointer","dsr_offset");
        Field.Reference vmr1MdsLengthField = record.getField("mds_vmr1_pointer","dsr_length");
        Field.Reference vmr2MdsOffsetField = record.getField("mds_vmr2_pointer","dsr_offset");
        Field.Reference vmr2MdsLengthField = record.getField("mds_vmr2_pointer","dsr_length");
        Field.Reference vmr3MdsOffsetField = record.getField("mds_vmr3_pointer","dsr_offset");
        Field.Reference vmr3MdsLengthField = record.getField("mds_vmr3_pointer","dsr_length");
        Field.Reference vmr4MdsOffsetField = record.getField("mds_vmr4_pointer","dsr_offset");
        Field.Reference vmr4MdsLengthField = record.getField("mds_vmr4_pointer","dsr_length");
        Field.Reference vmr5MdsOffsetField = record.getField("mds_vmr5_pointer","dsr_offset");
        Field.Reference vmr5MdsLengthField = record.getField("mds_vmr5_pointer","dsr_length");
        Field.Reference vmr6MdsOffsetField = record.getField("mds_vmr6_pointer","dsr_offset");
        Field.Reference vmr6MdsLengthField = record.getField("mds_vmr6_pointer","dsr_length");
        Field.Reference contMdsOffsetField = record.getField("mds_cont_pointer","dsr_offset");
        Field.Reference contMdsLengthField = record.getField("mds_cont_pointer","dsr_length");
        Field.Reference pcdAdsOffsetField  = record.getField("pcd_ads_pointer","dsr_offset");
        Field.Reference pcdAdsLengthField  = record.getField("pcd_ads_pointer","dsr_length");
        Field.Reference mwAdsOffsetField   = record.getField("mw_ads_pointer","dsr_offset");
        Field.Reference mwAdsLengthField   = record.getField("mw_ads_pointer","dsr_length");
        Field.Reference rsAdsOffsetField   = record.getField("res_spect_ads_pointer","dsr_offset");
        Field.Reference rsAdsLengthField   = record.getField("res_spect_ads_pointer","dsr_length");
        Field.Reference paramAdsOffsetField = record.getField("param_ads_pointer","dsr_offset");
        Field.Reference paramAdsLengthField = record.getField("param_ads_pointer","dsr_length");

        // All arrays are sized by recordCount before the loop, so entry i-1 can be written for
        // each record i.
        Nsw = new int[recordCount];
        Npt = new int[recordCount]; Nv = new int[recordCount][]; FlErr = new int[recordCount][];
        Ncontpt = new int[recordCount]; Ncontv = new int[recordCount][];
        Noffsetpt = new int[recordCount]; Noffsetv = new int[recordCount][];
        Nmwpt = new int[recordCount]; Nmwv = new int[recordCount][];
        Ncgridpt = new int[recordCount]; Ncgridv = new int[recordCount][];
        Nevopt = new int[recordCount]; Nevov = new int[recordCount][];
        Ntotpt = new int[recordCount]; Ntotv = new int[recordCount][];
        Ntotgridpt = new int[recordCount]; Ntotgridv = new int[recordCount][];
        Npcd = new int[recordCount];
        
        // READ MDS record
        int[] R = new int[13];
        for (int i = 0; i < 13; i++) R[i] = 1;  // add records counters for MDSs
            for (int i=1; i <= recordCount; i++)
            {
                // Moves every field reference above to record i, using a 1-based index. The read
                // can throw IOException, which ends construction.
                record.setRecordIndex(i);

                Nsw[i-1] = ((IntegerNumber) numSweepsField.getValue()).intValue();
                Npt[i-1] = ((IntegerNumber) numPtField.getValue()).intValue();

                Ncontpt[i-1] = ((IntegerNumber) numContPtField.getValue()).intValue();
                Noffsetpt[i-1] = ((IntegerNumber) numOffsetPtField.getValue()).intValue();

                Nmwpt[i-1] = ((IntegerNumber) numMwPtField.getValue()).intValue();
                Ncgridpt[i-1] = ((IntegerNumber) numCgridPtField.getValue()).intValue();
                Nevopt[i-1] = ((IntegerNumber) numEvoPtField.getValue()).intValue();
                Ntotpt[i-1] = ((IntegerNumber) numTotPtField.getValue()).intValue();
                Ntotgridpt[i-1] = ((IntegerNumber) numTotGridPtField.getValue()).intValue();

                Npcd[i-1] = ((IntegerNumber) numPcdField.getValue()).intValue();

                // Fresh arrays are created for each record, so no two rows of Nv, FlErr and the
                // other nested arrays share storage.
                int[] iNv = new int[6], iFlErr = new int[6];
                int[] icoNv = new int[6], ioNv = new int[6];
                int[] imwNv = new int[6], icgNv = new int[6], ievNv = new int[6], ittNv = new int[6], itgNv = new int[6];

                for (int v=0; v<6; v++)
                {
                    // The getValue(v) calls read element v of an array field. Each record is
                    // assumed to hold six elements in these fields.
                    iNv[v] = ((IntegerNumber) numVMRField.getValue(v)).intValue();
                    iFlErr[v] = ((IntegerNumber) flagPTErrField.getValue(v)).intValue();

                    icoNv[v] = ((IntegerNumber) numContVMRField.getValue(v)).intValue();
                    ioNv[v] = ((IntegerNumber) numOffsetVMRField.getValue(v)).intValue();

                    imwNv[v] = ((IntegerNumber) numMwVMRField.getValue(v)).intValue();
                    icgNv[v] = ((IntegerNumber) numCgridVMRField.getValue(v)).intValue();
                    ievNv[v] = ((IntegerNumber) numEvoVMRField.getValue(v)).intValue();
                    ittNv[v] = ((IntegerNumber) numTotVMRField.getValue(v)).intValue();
                    itgNv[v] = ((IntegerNumber) numTotGridVMRField.getValue(v)).intValue();
                }
                Nv[i-1] = iNv; FlErr[i-1] = iFlErr;
                Ncontv[i-1] = icoNv; Noffsetv[i-1] = ioNv;
                Nmwv[i-1] = imwNv; Ncgridv[i-1] = icgNv; Nevov[i-1] = ievNv; Ntotv[i-1] = ittNv; Ntotgridv[i-1] = itgNv;

                // Builds the end time from a zero validity period and then adds the start time to
                // it, so each granule's time span is built from the record's single dsr_time.
                double validityPeriod = 0.0;
                Utc stateStartTime = (Utc)stateTimeField.getValue();
                Utc stateEndTime = new Utc(validityPeriod);
                stateEndTime.add(stateStartTime);

                int[] recordLength = new int[13];
                long[] byteOffset = new long[13];

                // Get MDS offset and length
                recordLength[0] = ((IntegerNumber)ptMdsLengthField.getValue()).intValue();
                // Offsets are read as int values and widened to long to fit byteOffset.
                byteOffset[0] = ((IntegerNumber)ptMdsOffsetField.getValue()).intValue();

                recordLength[1] = ((IntegerNumber)vmr1MdsLengthField.getValue()).intValue();
                byteOffset[1] = ((IntegerNumber)vmr1MdsOffsetField.getValue()).intValue();

                recordLength[2] = ((IntegerNumber)vmr2MdsLengthField.getValue()).intValue();
                byteOffset[2] = ((IntegerNumber)vmr2MdsOffsetField.getValue()).intValue();

                recordLength[3] = ((IntegerNumber)vmr3MdsLengthField.getValue()).intValue();
                byteOffset[3] = ((IntegerNumber)vmr3MdsOffsetField.getValue()).intValue();

                recordLength[4] = ((IntegerNumber)vmr4MdsLengthField.getValue()).intValue();
                byteOffset[4] = ((IntegerNumber)vmr4MdsOffsetField.getValue()).intValue();

                recordLength[5] = ((IntegerNumber)vmr5MdsLengthField.getValue()).intValue();
                byteOffset[5] = ((IntegerNumber)vmr5MdsOffsetField.getValue()).intValue();

                recordLength[6] = ((IntegerNumber)vmr6MdsLengthField.getValue()).intValue();
                byteOffset[6] = ((IntegerNumber)vmr6MdsOffsetField.getValue()).intValue();

                recordLength[7] = ((IntegerNumber)contMdsLengthField.getValue()).intValue();
                byteOffset[7] = ((IntegerNumber)contMdsOffsetField.getValue()).intValue();

                recordLength[8] = ((IntegerNumber)pcdAdsLengthField.getValue()).intValue();
                byteOffset[8] = ((IntegerNumber)pcdAdsOffsetField.getValue()).intValue();

                recordLength[9] = ((IntegerNumber)mwAdsLengthField.getValue()).intValue();
                byteOffset[9] = ((IntegerNumber)mwAdsOffsetField.getValue()).intValue();

                recordLength[10] = ((IntegerNumber)rsAdsLengthField.getValue()).intValue();
                byteOffset[10] = ((IntegerNumber)rsAdsOffsetField.getValue()).intValue();

                recordLength[11] = ((IntegerNumber)paramAdsLengthField.getValue()).intValue();
                byteOffset[11] = ((IntegerNumber)paramAdsOffsetField.getValue()).intValue();

                recordLength[12] = ((IntegerNumber)scanInfoLengthField.getValue()).intValue();
                byteOffset[12] = ((IntegerNumber)scanInfoOffsetField.getValue()).intValue();

                // attachFlag is true only when the field's byte value is 0. Any non-zero value
                // gives false.
                boolean attachFlag = (((IntegerS1)attachFlagField.getValue()).byteValue() == 0);

                MipasL2Granule gr;
                // Creates a new granule and adds it to the index
                gr = new MipasL2Granule(stateStartTime, stateEndTime, attachFlag, i, recordLength, byteOffset, this);
                granules[i-1] = gr;
            }
        
        // Total size of each target dataset, taken from its descriptor. Slots keep the pointer
        // order above, and a missing descriptor gives 0.
        long[] dsLengths = new long[13];

        if(((PdsProductFile)getDataFile()).getDsd("PT RETRIEVAL MDS") != null)
            dsLengths[0] = ((PdsProductFile)getDataFile()).getDsd("PT RETRIEVAL MDS").totalSize;
        else dsLengths[0] = 0;

        // For meteo products, only the first two species' retrieval datasets are looked up. Slots
        // 3 to 8 and 10 are set to 0, so those datasets count as empty.
        if (isMeteoProduct) {
            if(((PdsProductFile)getDataFile()).getDsd(species[0]+" RETRIEVAL MDS") != null)
                dsLengths[1] = ((PdsProductFile)getDataFile()).getDsd(species[0]+" RETRIEVAL MDS").totalSize;
            else dsLengths[1] = 0;

            if(((PdsProductFile)getDataFile()).getDsd(species[1]+" RETRIEVAL MDS") != null)
                dsLengths[2] = ((PdsProductFile)getDataFile()).getDsd(species[1]+" RETRIEVAL MDS").totalSize;
            else dsLengths[2] = 0;

            dsLengths[3] = 0;
            dsLengths[4] = 0;
            dsLengths[5] = 0;
            dsLengths[6] = 0;
            dsLengths[7] = 0;
            dsLengths[8] = 0;
            dsLengths[10] = 0;
        }
        else {
            // For other products, all six species' datasets are looked up, as are the continuum,
            // PCD and residual spectra datasets. A null entry in species would produce a name
            // starting with "null", which finds no descriptor and gives 0.
            if(((PdsProductFile)getDataFile()).getDsd(species[0]+" RETRIEVAL MDS") != null)
                dsLengths[1] = ((PdsProductFile)getDataFile()).getDsd(species[0]+" RETRIEVAL MDS").totalSize;
            else dsLengths[1] = 0;

            if(((PdsProductFile)getDataFile()).getDsd(species[1]+" RETRIEVAL MDS") != null)
                dsLengths[2] = ((PdsProductFile)getDataFile()).getDsd(species[1]+" RETRIEVAL MDS").totalSize;
            else dsLengths[2] = 0;

            if(((PdsProductFile)getDataFile()).getDsd(species[2]+" RETRIEVAL MDS") != null)
                dsLengths[3] = ((PdsProductFile)getDataFile()).getDsd(species[2]+" RETRIEVAL MDS").totalSize;
            else dsLengths[3] = 0;

            if(((PdsProductFile)getDataFile()).getDsd(species[3]+" RETRIEVAL MDS") != null)
                dsLengths[4] = ((PdsProductFile)getDataFile()).getDsd(species[3]+" RETRIEVAL MDS").totalSize;
            else dsLengths[4] = 0;

            if(((PdsProductFile)getDataFile()).getDsd(species[4]+" RETRIEVAL MDS") != null)
                dsLengths[5] = ((PdsProductFile)getDataFile()).getDsd(species[4]+" RETRIEVAL MDS").totalSize;
            else dsLengths[5] = 0;

            if(((PdsProductFile)getDataFile()).getDsd(species[5]+" RETRIEVAL MDS") != null)
                dsLengths[6] = ((PdsProductFile)getDataFile()).getDsd(species[5]+" RETRIEVAL MDS").totalSize;
            else dsLengths[6] = 0;

            if(((PdsProductFile)getDataFile()).getDsd("CONTINUUM AND OFFSET MDS") != null)
                dsLengths[7] = ((PdsProductFile)getDataFile()).getDsd("CONTINUUM AND OFFSET MDS").totalSize;
            else dsLengths[7] = 0;

            if(((PdsProductFile)getDataFile()).getDsd("PCD INFORMATION ADS") != null)
                dsLengths[8] = ((PdsProductFile)getDataFile()).getDsd("PCD INFORMATION ADS").totalSize;
            else dsLengths[8] = 0;

            if(((PdsProductFile)getDataFile()).getDsd("RESIDUAL SPECTRA ADS") != null)
                dsLengths[10] = ((PdsProductFile)getDataFile()).getDsd("RESIDUAL SPECTRA ADS").totalSize;
            else dsLengths[10] = 0;
        }

        // The microwindow, processing parameters and scan information datasets are looked up for
        // both kinds of product.
        if(((PdsProductFile)getDataFile()).getDsd("MICROWINDOW OCCUPATION ADS") != null)
            dsLengths[9] = ((PdsProductFile)getDataFile()).getDsd("MICROWINDOW OCCUPATION ADS").totalSize;
        else dsLengths[9] = 0;

        if(((PdsProductFile)getDataFile()).getDsd("PROCESSING PARAMETERS ADS") != null)
            dsLengths[11] = ((PdsProductFile)getDataFile()).getDsd("PROCESSING PARAMETERS ADS").totalSize;
        else dsLengths[11] = 0;

        if(((PdsProductFile)getDataFile()).getDsd("SCAN INFORMATION MDS") != null)
            dsLengths[12] = ((PdsProductFile)getDataFile()).getDsd("SCAN INFORMATION MDS").totalSize;
        else dsLengths[12] = 0;

        // Runs only after every granule has been created, so it receives the complete granule
        // array together with all thirteen totals.
        MipasL2Granule.determineRecordCounts(granules, dsLengths);
    }

    /**
     * Returns the area covered by the scan of the given granule, from the matching record of the
     * SCAN GEOLOCATION ADS: the bounds of every latitude/longitude pair in the record.
     */
    protected GeographicArea getGeographicArea(int granuleIndex)
    {
        // Every call repositions the same cached record, so a call replaces the position left by
        // the previous call.
        DataSetRecord geoDsr = getGeoDsr();

        try {
            // Granule n is read from geolocation record n. A read failure becomes an
            // IllegalArgumentException.
            geoDsr.setRecordIndex(granuleIndex);
        } catch (IOException e) {
            throw new IllegalArgumentException("Unable to read Geo information for scan :" + granuleIndex);
        }

        // The first coordinate entry is read as latitude and the second as longitude. A null
        // result means no coordinates were found and throws.
        DataSetRecordFormatEntry[] coords = geoDsr.getDataSet().findGeoCoordinates();
        if (coords == null) throw new IllegalArgumentException("No geo coordinates in SCAN GEOLOCATION ADS");
        Field.Reference lat = geoDsr.getField(coords[0]);
        Field.Reference lon = geoDsr.getField(coords[1]);

        // Creates one point per latitude element and reads longitude at the same index, so the
        // longitude field needs at least as many elements.
        GeoLocation[] gl = new GeoLocation[lat.getElementCount()];
        for (int i = 0; i < gl.length; i++) {
            gl[i] = new GeoLocation(lat.getDoubleValue(i), lon.getDoubleValue(i));
        }
        // The returned bounds cover every point in the record. For example, points at latitudes 10
        // and 20 give a latitude range of 10 to 20.
        return new GeographicArea.Bounds(gl);
    }

    private DataSetRecord getGeoDsr()
    {
        // The geolocation dataset and its record are looked up only on the first call. Later calls
        // return the same record.
        if (geoDsr == null)
        {
            DataSet geoDs = ((PdsProductFile) getDataFile()).getAds("SCAN GEOLOCATION ADS");
            geoDsr = geoDs.newDataSetRecord();
        }
        return geoDsr;
    }
}
