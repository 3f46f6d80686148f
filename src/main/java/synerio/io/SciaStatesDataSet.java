/*
 * Reads every state record once at construction and builds a SciaGranule per state, sorting nadir,
 * limb, occultation and monitoring states into their own arrays with running record and byte
 * offsets per type. Those arrays then map a record number of a measurement data set back to its
 * state index, and define one segment per state on a DataSetLocation. createMdsMap runs in the
 * constructor, so all lookups can be used right after construction. Geographic bounds of a state
 * come from a lazily created GEOLOCATION record that is cached and repositioned on each call.
 */
package synerio.io;

import synerio.types.Utc;

import java.io.IOException;
import java.util.NoSuchElementException;

import pds.io.Granule;
import pds.io.PdsProductFile;

import sama.dataset.DataSet;
import sama.dataset.DataSetLocation;
import sama.dataset.DataSetRecord;
import sama.dataset.Field;
import sama.dataset.geo.GeoLocation;
import sama.dataset.geo.GeographicArea;
import sama.dataset.meta.DataFileFormatEntry;
import sama.dataset.types.IntegerS1;
import sama.lang.IntegerNumber;
import sama.util.Debug;

/**
 * Dataset of the SCIAMACHY states. It builds an index of the
 * measurement data set records of each state, grouped by measurement type.
 */

public class SciaStatesDataSet extends DataSet {

    /**
     * Per-state values indexed by state index minus one, all filled by createMdsMap: nAux is the
     * longest integration time divided by the shortest (integer division), nIntPmd is twice the
     * longest, nPol is derived from num_pol or, for nadir, from the integration times, and nClus
     * is the cluster count.
     */
    protected int[] nAux;
    protected int[] nIntPmd;
    protected int[] nPol;
    protected int[] nClus;

    /**
     * Each per-type array keeps, in state order, only the states of that type whose MDS record
     * length is positive; it is trimmed to that count at the end of createMdsMap.
     */
    private SciaGranule[] nadirGranules;
    private SciaGranule[] limbGranules;
    private SciaGranule[] occultationGranules;
    private SciaGranule[] monitoringGranules;
    /**
     * Holds one entry per state, including dark states, and null for states of an unknown type.
     */
    private SciaGranule[] granules;

    /**
     * Created on the first call to getGeographicArea and reused afterwards, so every call moves
     * the same record cursor.
     */
    private DataSetRecord geoDsr = null;

    /**
     * Creates the states dataset and builds the granule index
     * of its measurement data sets.
     */

    public SciaStatesDataSet(DataFileFormatEntry dataFileFormat, DataSetLocation fileLocation) throws java.io.IOException {
        super(dataFileFormat, fileLocation);
        // The index is built only after super has set up the data set, because createMdsMap reads
        // records through newDataSetRecord.
        createMdsMap(fileLocation);
    }

    /**
     * Returns the granule of the state with the given 1-based index
     */
    public Granule getGranule(int granuleIndex) {
        // Index 0 or one past getGranuleCount throws ArrayIndexOutOfBoundsException, and a state
        // of unknown type returns null.
        return granules[granuleIndex - 1];
    }

    /**
     * Return the number of states in this file
     * @return the number of states in this file
     */
    public int getGranuleCount() {
        return granules.length;
    }

    /**
     * Return the State Index of the nadir granule containing the
     * given Record Index
     */
    public int getNadirStateIndex(int recordIndex) {
        // recordIndex counts nadir MDS records from 1 across all nadir states; an index outside
        // every nadir granule throws NoSuchElementException.
        int ix = getSegmentIndex(nadirGranules, recordIndex);
        return nadirGranules[ix].getIndex();
    }

    /**
     * Same lookup as for nadir, over the limb granules and their own record numbering.
     */
    public int getLimbStateIndex(int recordIndex) {
        int ix = getSegmentIndex(limbGranules, recordIndex);
        return limbGranules[ix].getIndex();
    }

    public int getOccultationStateIndex(int recordIndex) {
        int ix = getSegmentIndex(occultationGranules, recordIndex);
        return occultationGranules[ix].getIndex();
    }

    public int getMonitoringStateIndex(int recordIndex) {
        int ix = getSegmentIndex(monitoringGranules, recordIndex);
        return monitoringGranules[ix].getIndex();
    }

    /**
     * Defines the nadir segments in the given location map.
     */

    protected void createNadirRecordMap(DataSetLocation location) {
        createRecordMap(nadirGranules, location);
    }

    /**
     * Defines the limb segments in the given location map.
     */

    protected void createLimbRecordMap(DataSetLocation location) {
        createRecordMap(limbGranules, location);
    }

    /**
     * Defines the occultation segments in the given location map.
     */

    protected void createOccultationRecordMap(DataSetLocation location) {
        createRecordMap(occultationGranules, location);
    }

    /**
     * Defines the monitoring segments in the given location map.
     */

    protected void createMonitoringRecordMap(DataSetLocation location) {
        createRecordMap(monitoringGranules, location);
    }

    /**
     * Get the geo graphic position of this state
     */

    protected GeographicArea getGeographicArea(int stateIndex) {

        DataSetRecord geoDsr = getGeoDsr();

        try {
            // The state index is used directly as the record index in the geolocation data set.
            geoDsr.setRecordIndex(stateIndex);
        } catch (IOException e) {
            // The checked IOException becomes an unchecked exception, so callers do not declare
            // it.
            throw new IllegalArgumentException("Unable to read Geo information for state :" + stateIndex);
        }

        Field.Reference fRef = geoDsr.getField("coord_grd");
        fRef.getFormat();

        GeoLocation[] gl = new GeoLocation[4];

        // Sub-field 1 gives latitudes and sub-field 2 longitudes; index i picks one of the four
        // corner points.
        for (int i = 0; i < 4; ++i) {
            Field.Reference feLat = Field.newIndexedSubField(fRef.getSubField(1), i);
            Field.Reference feLong = Field.newIndexedSubField(fRef.getSubField(2), i);

            gl[i] = new GeoLocation((GeoLocation.Coordinate) feLat.getValue(), (GeoLocation.Coordinate) feLong.getValue());
        }

        // The returned area is the bounds spanned by the four corner locations.
        GeographicArea.Bounds bounds = new GeographicArea.Bounds(gl);

        Debug.println(
                new StringBuffer("Geos (").append(stateIndex).append(") :").append(gl[0]).append(", ").append(gl[1]).append(", ").append(gl[2]).append(", ").append(gl[3]).append(", ").toString());

        return bounds;
    }

    private void createRecordMap(SciaGranule[] index, DataSetLocation location) {
        for (int i = 0; i < index.length; ++i) {
            // Defines one segment per granule in array order, using its first MDS record, record
            // count and record length.
            location.defineSegment(index[i].getFirstMdsRecord(), index[i].getMdsRecordCount(), index[i].getMdsRecordLength());
        }
    }

    private int getSegmentIndex(SciaGranule[] index, int recordIndex) throws NoSuchElementException {

        // Record numbers are 1-based, so zero and negative values are rejected before the scan.
        if (recordIndex < 1) {
            throw new NoSuchElementException(new StringBuffer("Invalid Record Index 1>").append(recordIndex).toString());
        }

        // Linear scan; a granule whose first record is 11 with 5 records covers 11 to 15, so
        // record 13 gives offset 2 and matches.
        for (int i = 0; i < index.length; i++) {
            int ix = recordIndex - index[i].getFirstMdsRecord();
            if (ix >= 0 && ix < index[i].getMdsRecordCount()) {
                return i;
            }
        }

        throw new NoSuchElementException(new StringBuffer("Invalid Record Index (No Segment Found) ").append(recordIndex).toString());
    }

    // Reads all state records and sorts their granules by measurement type
    private void createMdsMap(DataSetLocation location) throws java.io.IOException {
        // Counters per type: N*mds counts states, N*mdsr sums MDS records and sets the next first
        // record, P* holds the byte offset of the next state, and Ppackets is the 1-based position
        // of the next packet.
        int recordCount = location.getRecordCount();
        int Nnmds = 0, Nlmds = 0, Nomds = 0, Nmmds = 0, Ndm = 0, Nu = 0;
        int Nnmdsr = 0, Nlmdsr = 0, Nomdsr = 0, Nmmdsr = 0;
        long Pnmds = 0, Plmds = 0, Pomds = 0, Pmmds = 0;
        int Ppackets = 1;

        nAux = new int[recordCount];
        nIntPmd = new int[recordCount];
        nPol = new int[recordCount];
        nClus = new int[recordCount];
        // Every array is sized to the record count as an upper bound, since a state can fall into
        // at most one type.
        granules = new SciaGranule[recordCount];
        nadirGranules = new SciaGranule[recordCount];
        limbGranules = new SciaGranule[recordCount];
        occultationGranules = new SciaGranule[recordCount];
        monitoringGranules = new SciaGranule[recordCount];

        // A single record is reused; the field references read whatever record setRecordIndex last
        // selected.
        DataSetRecord record = newDataSetRecord();

        Field.Reference stateTimeField = record.getField("dsr_time");
        Field.Reference attachFlagField = record.getField("attach_flag");
        Field.Reference mdsTypeField = record.getField("mds_type");
        Field.Reference measCatField = record.getField("meas_cat");
        Field.Reference numClus = record.getField("num_clus");
        Field.Reference numDsr = record.getField("num_dsr");
        Field.Reference lenDsr = record.getField("len_dsr");
        Field.Reference tDurField = record.getField("dur_scan_phase");
        Field.Reference tMaxField = record.getField("longest_intg_time");
        Field.Reference nIntTimField = record.getField("num_diff_intg_times");
        Field.Reference intTimesField = record.getField("intg_times");
        Field.Reference num_polField = record.getField("num_pol");

        for (int i = 1; i <= recordCount; ++i) {
            record.setRecordIndex(i);

            nClus[i - 1] = ((IntegerNumber) numClus.getValue()).intValue();

            int clus = nClus[i - 1];
            int mdsType = ((IntegerNumber) mdsTypeField.getValue()).intValue();
            int measCat = ((IntegerNumber) measCatField.getValue()).intValue();
            int nDsr = ((IntegerNumber) numDsr.getValue()).intValue();
            int tDur = ((IntegerNumber) tDurField.getValue()).intValue();
            int tMax = ((IntegerNumber) tMaxField.getValue()).intValue();
            int tMin = tMax;
            int num_pol = ((IntegerNumber) num_polField.getValue()).intValue();
            int nPolfromRecord = 0;
            // Without this guard a state with zero records would divide by zero; for num_pol 30
            // and 10 records the value is 3.
            if (nDsr != 0) nPolfromRecord = num_pol / nDsr;

            int nInt = ((IntegerNumber) nIntTimField.getValue()).intValue();
            int[] intTimes = new int[nInt];
            int intTimesSum = 0;
            double intInvertTimerSum = 0;

            // Sums the integration times and their reciprocals, and lowers tMin, which starts at
            // tMax, to the shortest time.
            for (int j = 0; j < nInt; ++j) {
                intTimes[j] = ((IntegerNumber) intTimesField.getValue(j)).intValue();
                intTimesSum = intTimesSum + intTimes[j];
                intInvertTimerSum = intInvertTimerSum + (1.0 / intTimes[j]);
                if (intTimes[j] < tMin) tMin = intTimes[j];
            }

            // With tMax 80 and times 10 and 40, tMin is 10 and nAux is 8; with no times listed
            // tMin stays tMax and nAux is 1.
            if (tMin != 0) nAux[i - 1] = tMax / tMin;

            nIntPmd[i - 1] = 2 * tMax;

            // The scan-phase duration is divided by this constant before it is handed to Utc.
            double duration = tDur / 1.3824E06;
            Utc stateStartTime = (Utc) stateTimeField.getValue();
            Utc stateEndTime = new Utc(duration);

            // The end time is built from the duration and then shifted by the start time.
            stateEndTime.add(stateStartTime);

            // The state counts as attached when the flag byte is 0.
            boolean attachFlag = ((IntegerS1) attachFlagField.getValue()).byteValue() == 0;
            // Rounds tDur/80 to the nearest integer: tDur 1000 gives 12.5 plus 0.5, so 13 packets.
            int packetCount = (int) (0.5 + tDur / 80.0);

            if (!attachFlag) packetCount = 0;

            SciaGranule gr = null;

            switch (mdsType) {
                // Dark states get a granule built from the current nadir offsets, but are not
                // added to any per-type array and do not advance any counter.
                case SciaGranule.DARK_MEASUREMENT_STATE:
                    gr = new SciaGranule(stateStartTime, stateEndTime, attachFlag, i, Nnmdsr + 1, nDsr, ((IntegerNumber) lenDsr.getValue()).intValue(), Pnmds, Ppackets, packetCount, mdsType, measCat, this);
                    Ndm++;
                    break;
                case SciaGranule.NADIR_STATE:
                    // For tDur 1000, 10 records and times 10 and 40 the reciprocal sum is 0.125,
                    // so 100 times 0.125 gives 12.5, truncated to 12.
                    nPol[i - 1] = (int) (((float) tDur) / ((float) nDsr) * intInvertTimerSum);

                    gr = new SciaGranule(stateStartTime, stateEndTime, attachFlag, i, Nnmdsr + 1, nDsr, ((IntegerNumber) lenDsr.getValue()).intValue(), Pnmds, Ppackets, packetCount, mdsType, measCat, this);
                    // A state with zero record length keeps its granule in granules but takes no
                    // record numbers, bytes or packets.
                    if (gr.getMdsRecordLength() > 0) {
                        // The product is computed in long, so large record counts times lengths do
                        // not overflow int.
                        Pnmds += (long) gr.getMdsRecordCount() * gr.getMdsRecordLength();
                        Nnmdsr += gr.getMdsRecordCount();
                        nadirGranules[Nnmds] = gr;
                        Debug.println(gr);
                        Nnmds++;
                        Ppackets += packetCount;
                    }
                    break;

                case SciaGranule.LIMB_STATE:
                    nPol[i - 1] = nPolfromRecord;
                    gr = new SciaGranule(stateStartTime, stateEndTime, attachFlag, i, Nlmdsr + 1, nDsr, ((IntegerNumber) lenDsr.getValue()).intValue(), Plmds, Ppackets, packetCount, mdsType, measCat, this);
                    if (gr.getMdsRecordLength() > 0) {
                        Plmds += (long) gr.getMdsRecordCount() * gr.getMdsRecordLength();
                        Nlmdsr += gr.getMdsRecordCount();
                        limbGranules[Nlmds] = gr;
                        Ppackets += packetCount;
                        Nlmds++;
                    }
                    break;

                case SciaGranule.OCCULTATION_STATE:
                    nPol[i - 1] = nPolfromRecord;
                    gr = new SciaGranule(stateStartTime, stateEndTime, attachFlag, i, Nomdsr + 1, nDsr, ((IntegerNumber) lenDsr.getValue()).intValue(), Pomds, Ppackets, packetCount, mdsType, measCat, this);
                    if (gr.getMdsRecordLength() > 0) {
                        Pomds += (long) gr.getMdsRecordCount() * gr.getMdsRecordLength();
                        Nomdsr += gr.getMdsRecordCount();
                        occultationGranules[Nomds] = gr;
                        Ppackets += packetCount;
                        Nomds++;
                    }
                    break;

                case SciaGranule.MONITORING_STATE:
                    // Monitoring granules get packet position 0 and count 0 and never advance
                    // Ppackets.
                    gr = new SciaGranule(stateStartTime, stateEndTime, attachFlag, i, Nmmdsr + 1, nDsr, ((IntegerNumber) lenDsr.getValue()).intValue(), Pmmds, 0, 0, mdsType, measCat, this);
                    if (gr.getMdsRecordLength() > 0) {
                        Pmmds += (long) gr.getMdsRecordCount() * gr.getMdsRecordLength();
                        Nmmdsr += gr.getMdsRecordCount();
                        monitoringGranules[Nmmds] = gr;
                        Nmmds++;
                    }
                    break;

                default:
                    // Unknown types leave gr null, which is stored in granules below.
                    Nu++;
            }

            granules[i - 1] = gr;
        }

        Debug.println("States :");
        Debug.println(" Nadir           : " + Nnmds + " MDSR: " + Nnmdsr + " Size: " + Pnmds);
        Debug.println(" Limb            : " + Nlmds + " MDSR: " + Nlmdsr + " Size: " + Plmds);
        Debug.println(" Occultation     : " + Nomds + " MDSR: " + Nomdsr + " Size: " + Pomds);
        Debug.println(" Monitoring      : " + Nmmds + " MDSR: " + Nmmdsr + " Size: " + Pmmds);
        Debug.println(" Dark Measurment : " + Ndm);
        Debug.println(" Unknown         : " + Nu);
        // Ppackets started at 1, so one less is the total packet count.
        Debug.println(" AuxPackets      : " + (Ppackets - 1));

        // Trims each array to the states actually added, so lengths equal the per-type counts.
        nadirGranules = resizeArray(nadirGranules, Nnmds);
        limbGranules = resizeArray(limbGranules, Nlmds);
        occultationGranules = resizeArray(occultationGranules, Nomds);
        monitoringGranules = resizeArray(monitoringGranules, Nmmds);
    }

    private SciaGranule[] resizeArray(SciaGranule[] arr, int N) {
        SciaGranule[] t = new SciaGranule[N];
        System.arraycopy(arr, 0, t, 0, N);
        return t;
    }

    private DataSetRecord getGeoDsr() {
        if (geoDsr == null) {
            // Requires the data file to be a PdsProductFile; the cast fails otherwise.
            DataSet geoDs = ((PdsProductFile) getDataFile()).getAds("GEOLOCATION");
            geoDsr = geoDs.newDataSetRecord();
        }
        return geoDsr;
    }

}
