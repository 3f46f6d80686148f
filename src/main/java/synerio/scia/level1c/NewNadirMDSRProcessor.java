/*
 * Builds nadir-specific calibration and geolocation data for a level-1c MDSR processor. The
 * radiometric and polarisation routines first average the scan mirror position over one
 * repetition's geolocations. They use that position to pick two neighbouring GADS records and
 * combine their per-pixel values for 8 channels of 1024 pixels. Each channel is then either copied
 * as is or remapped onto the caller's wavelength grid. getClusterGeo writes 108-byte geolocation
 * records, averaging or sampling several input geolocations per output record. All scratch arrays
 * are instance fields reused on every call, so calls on one instance must not overlap.
 */
package synerio.scia.level1c;

import synerio.types.GeoCoordinate;
import synerio.types.Geolocation;

import java.io.IOException;
import java.io.RandomAccessFile;

import sama.dataset.DataSetRecord;
import sama.dataset.Field;
import sama.dataset.types.FloatFl;

public class NewNadirMDSRProcessor extends NewMDSRProcessor {

    /**
     * Reused to turn an averaged float into its 4 output bytes, so each setValue must come
     * directly before its getValueAsBytes.
     */
    private final FloatFl tempFl = new FloatFl();

    public NewNadirMDSRProcessor(GADSHolder gads, DataSetRecord datasetRecord,
                                 UserSelection userSelection, RandomAccessFile outFile) {
        super(gads, datasetRecord, userSelection, outFile);
    }

    /**
     * Averages NadirGeo.pos_esm over the geolocations of one repetition. Example: dur_scan_phase
     * 80 and num_dsr 4 give rep_coeff 20; intgTime 5 gives 4 repetitions; num_rep_geo 32 gives 8
     * geolocations per DSR, so 2 per repetition, and indices repitionFactor and repitionFactor+1
     * are averaged. If rep_coeff is below intgTime, repitions is 0 and the integer division below
     * throws ArithmeticException.
     */
    private final float getESMPosition(MDSR recordHandle, GADSHolder gads, int repitionFactor, int intgTime) {
        float pos_esm = 0;

        GADSHolder.StatesGADS stateAds = gads.stateGADS;

        int rep_coeff = stateAds.dur_scan_phase / stateAds.num_dsr;
        int repitions = getRepition(rep_coeff, intgTime, stateAds, null);

        int no_of_repsGeo = stateAds.num_rep_geo;
        int no_of_dsrs = stateAds.num_dsr;

        int no_of_geos_per_dsr = no_of_repsGeo / no_of_dsrs;

        int noOfGeosForRep = (no_of_geos_per_dsr / repitions);

        // Mean scan mirror position over the geolocations of this repetition
        for (int i = repitionFactor; i < noOfGeosForRep + repitionFactor; i++) {
            // setIndex reloads every field of the shared geo object, so the value must be read
            // before the next index is set.
            recordHandle.geo.setIndex(i);
            NadirGeo temp = (NadirGeo) recordHandle.geo;
            pos_esm += temp.pos_esm;
        }

        // Float division, so a repetition with zero geolocations yields NaN rather than an
        // exception.
        pos_esm /= noOfGeosForRep;

        return pos_esm;
    }

    @Override
    protected final int getType() {
        return NADIR;
    }

    @Override
    protected final int getRepition(int rep_coeff, int integ_time, GADSHolder.StatesGADS stateAds,
                                    GADSHolder.ClusterCon clus) {
        // For nadir, the repetition count depends only on the two integers; the state and cluster
        // arguments are ignored, so clus may be null.
        return rep_coeff / integ_time;
    }

    /**
     * Per-channel working copies of 1024 values, overwritten on every channel pass and every call.
     */
    private final float[] sunref = new float[1024];

    private final float[] mu2 = new float[1024];
    private final float[] mu3 = new float[1024];

    private final float[] sunref_radresponse = new float[1024];

    /**
     * Its full length of 1024 is passed to c_interpol, so it must stay the size of one channel.
     */
    private final double[] lam = new double[1024];

    @Override
    protected final void getRadiometricParams(MDSR recordHandle, int intg_time, double[] lambda, GADSHolder gads, float[] rad_response, int repitionIndex) throws IOException {

        int i = 0;

        // The record lookup below depends on the averaged mirror position, so it must be computed
        // first.
        float eSMpos = getESMPosition(recordHandle, gads, repitionIndex, intg_time);

        i = gads.getRadioMetricRecordIndexForESMPositionNadir(eSMpos);


        // Records i and i+1 are both read, so the index lookup must leave room for a following
        // record.
        GADSHolder.GhostNadirRadiometricGADS firstNad = gads.getGhostNadirRadiometricGADS(i);
        GADSHolder.GhostNadirRadiometricGADS secNad = gads.getGhostNadirRadiometricGADS(i + 1);

        elev_pos_array[0] = firstNad.elev_mirr_pos;
        elev_pos_array[1] = secNad.elev_mirr_pos;

        // Fills all 8192 entries of mu2fitted from the two records' rad_sen, using the ES value
        // for this mirror position and the two elevation positions stored just above.
        LMath.inter(gads.getES(eSMpos), elev_pos_array, firstNad.rad_sen, secNad.rad_sen, mu2fitted);

        for (int ch = 0; ch < 8; ch++) {
            int no = 0;
            int start_pix = 1024 * ch;

            // The do_pixelwise string needs at least 8 characters; a 't' at a channel's position
            // keeps that channel's fitted values unchanged.
            if (gads.staticGADS.do_pixelwise.toCharArray()[ch] == 't') {
                System.arraycopy(mu2fitted, start_pix, rad_response, start_pix, 1024);
            } else {

                // Otherwise the channel slice of sun-reference wavelengths, fitted values and
                // lambda is copied to offset 0 of the scratch arrays, passed to c_interpol, and
                // its 1024 results are written back at start_pix. Example: channel 3 covers
                // entries 3072 to 4095.
                System.arraycopy(gads.sunReferenceGADS.wvlen_sun_meas, start_pix, sunref, no, 1024);
                System.arraycopy(mu2fitted, start_pix, mu2, no, 1024);


                System.arraycopy(lambda, start_pix, this.lam, no, 1024);

                LMath.c_interpol(sunref, mu2, lam, lam.length, sunref_radresponse);
                System.arraycopy(sunref_radresponse, no, rad_response, start_pix, 1024);
            }
        }
    }

    private final float[] sunref_mu2 = new float[1024];
    private final float[] sunref_mu3 = new float[1024];

    @Override
    protected final void getPolarSensitivityParameters(double[] lambda, MDSR recordHandle, int integration_time, GADSHolder gads, float[][] polar_sens, int repitionFactor) throws IOException {
        float eSMpos = getESMPosition(recordHandle, gads, repitionFactor, integration_time);

        int i = gads.getPolarRecordIndexForESMPositionNadir(eSMpos);

        GADSHolder.GhostPolarSensNadirGADS firstNad = gads.getGhostPolarSensNadirGADS(i);
        GADSHolder.GhostPolarSensNadirGADS secNad = gads.getGhostPolarSensNadirGADS(i + 1);

        // Elevation positions are stored in reverse order to the radiometric case, and the u2 and
        // u3 arguments below are swapped to match, so each position stays paired with its own
        // record's values.
        elev_pos_array[1] = firstNad.elev_mirr_pos;
        elev_pos_array[0] = secNad.elev_mirr_pos;

        // mu2fitted and mu3fitted each receive the combined values for all 8 channels before the
        // per-channel loop divides them.
        LMath.inter(gads.getES(eSMpos), elev_pos_array, secNad.u2_nad, firstNad.u2_nad, mu2fitted);

        LMath.inter(gads.getES(eSMpos), elev_pos_array, secNad.u3_nad, firstNad.u3_nad, mu3fitted);

        for (int ch = 0; ch < 8; ch++) {
            int no = 0;
            int start_pix = 1024 * ch;

            if (gads.staticGADS.do_pixelwise.toCharArray()[ch] == 't') {
                // polar_sens[0] receives the u2 results and polar_sens[1] the u3 results; each
                // must hold at least 8192 entries.
                System.arraycopy(mu2fitted, start_pix, polar_sens[0], start_pix, 1024);
                System.arraycopy(mu3fitted, start_pix, polar_sens[1], start_pix, 1024);
            } else {

                System.arraycopy(gads.sunReferenceGADS.wvlen_sun_meas, start_pix, sunref, no, 1024);
                System.arraycopy(mu2fitted, start_pix, mu2, no, 1024);
                System.arraycopy(mu3fitted, start_pix, mu3, no, 1024);

                System.arraycopy(lambda, start_pix, this.lam, no, 1024);

                // Each of u2 and u3 uses its own output scratch array, yet both read the same
                // sunref and lam copies made for this channel.
                LMath.c_interpol(sunref, mu2, lam, lam.length, sunref_mu2);
                System.arraycopy(sunref_mu2, no, polar_sens[0], start_pix, 1024);

                LMath.c_interpol(sunref, mu3, lam, lam.length, sunref_mu3);
                System.arraycopy(sunref_mu3, no, polar_sens[1], start_pix, 1024);
            }
        }
    }

    @Override
    protected final int getGeoLength() {
        return NewNadirMDSRProcessor.NADIR_GEOLENGTH;
    }


    private final GeoCoordinate coorpsub_sat_point_lat = new GeoCoordinate();
    private final GeoCoordinate coorpsub_sat_point_long = new GeoCoordinate();

    private final GeoCoordinate coorpcenter_coord_lat = new GeoCoordinate();
    private final GeoCoordinate coorpcenter_coord_long = new GeoCoordinate();

    @Override
    protected final byte[] getClusterGeo(MDSR recordHandle, GADSHolder.StatesGADS stateAds, GADSHolder.ClusterCon clus) {

        // Computes the same repetition count as getESMPosition, but from the cluster's integration
        // time.
        int rep_coeff = stateAds.dur_scan_phase / stateAds.num_dsr;
        int repitions = getRepition(rep_coeff, clus.intgr_time, stateAds, clus);

        // One 108-byte record per output repetition.
        byte[] geoBuffer = new byte[repitions * getGeoLength()];

        int offset = 0;


        int no_of_repsGeo = stateAds.num_rep_geo;
        int no_of_dsrs = stateAds.num_dsr;

        // When each repetition has exactly one input geolocation, the raw geolocation bytes are
        // copied unchanged; the offset increment here has no later reader.
        if (repitions == (no_of_repsGeo / no_of_dsrs)) {

            System.arraycopy(recordHandle.dsData, recordHandle.fldgeo.getOffset(),
                    geoBuffer, 0, repitions * getGeoLength());

            offset += getGeoLength();
        } else {
            int no_of_geos_per_dsr = no_of_repsGeo / no_of_dsrs;

            int no_of_output_dsrs = repitions;

            // Integer division, so leftover geolocations are dropped. Example: 10 per DSR and 3
            // outputs give size_factor 3, and geolocation 9 is never read.
            int size_factor = no_of_geos_per_dsr / no_of_output_dsrs;

            // Each output record combines size_factor consecutive input geolocations
            for (int p = 0; p < no_of_output_dsrs; p++) {

                int start = (size_factor * p);

                // For size_factor 4 and p 1, start is 4, middle is 5 and end is 7.
                int middle = (size_factor * p) + (size_factor / 2) - 1;
                int end = (size_factor * p) + size_factor - 1;

                float pesm_pos = 0;

                float psat_h = 0;
                float pearth_rad = 0;

                // Coordinates are summed in double, and the other values in float.
                double psub_sat_point_lat = 0;
                double psub_sat_point_long = 0;
                double pcenter_coord_lat = 0;
                double pcenter_coord_long = 0;

                for (int w = start; w <= end; w++) {
                    recordHandle.geo.setIndex(w);
                    NadirGeo temp = (NadirGeo) recordHandle.geo;

                    psub_sat_point_lat += temp.sub_sat_point.getLatitude().doubleValue();
                    psub_sat_point_long += temp.sub_sat_point.getLongitude().doubleValue();

                    pcenter_coord_lat += temp.center_coord.getLatitude().doubleValue();
                    pcenter_coord_long += temp.center_coord.getLongitude().doubleValue();

                    pesm_pos += temp.pos_esm;

                    psat_h += temp.sat_h;
                    pearth_rad += temp.earth_rad;
                }


                // Geolocation 0 is loaded only to reach its field references. Their offsets are
                // treated as those of the first geolocation, and each copy below adds index ×
                // NADIR_GEOLENGTH to reach another one.
                recordHandle.geo.setIndex(0);
                NadirGeo temp = (NadirGeo) recordHandle.geo;


                pesm_pos /= size_factor;
                psat_h /= size_factor;

                pearth_rad /= size_factor;

                psub_sat_point_lat /= size_factor;
                psub_sat_point_long /= size_factor;

                coorpsub_sat_point_lat.setValue(psub_sat_point_lat);
                coorpsub_sat_point_long.setValue(psub_sat_point_long);

                pcenter_coord_lat /= size_factor;
                pcenter_coord_long /= size_factor;

                coorpcenter_coord_lat.setValue(pcenter_coord_lat);
                coorpcenter_coord_long.setValue(pcenter_coord_long);


                // averaged scan mirror position
                tempFl.setValue(pesm_pos);
                tempFl.getValueAsBytes(geoBuffer, offset, 4);
                offset += 4;


                // solar zenith angles
                System.arraycopy(recordHandle.dsData, temp.fldsol_zen_ang.getOffset() + (start * NewNadirMDSRProcessor.NADIR_GEOLENGTH),
                        geoBuffer, offset, 4);
                offset += 4;

                System.arraycopy(recordHandle.dsData, temp.fldsol_zen_ang.getOffset() + (middle * NewNadirMDSRProcessor.NADIR_GEOLENGTH) + 8,
                        geoBuffer, offset, 4);
                offset += 4;

                System.arraycopy(recordHandle.dsData, temp.fldsol_zen_ang.getOffset() + (end * NewNadirMDSRProcessor.NADIR_GEOLENGTH) + 8,
                        geoBuffer, offset, 4);
                offset += 4;


                // solar azimuth angles
                System.arraycopy(recordHandle.dsData, temp.fldsol_azi_ang.getOffset() + (start * NewNadirMDSRProcessor.NADIR_GEOLENGTH),
                        geoBuffer, offset, 4);
                offset += 4;

                System.arraycopy(recordHandle.dsData, temp.fldsol_azi_ang.getOffset() + (middle * NewNadirMDSRProcessor.NADIR_GEOLENGTH) + 8,
                        geoBuffer, offset, 4);
                offset += 4;

                System.arraycopy(recordHandle.dsData, temp.fldsol_azi_ang.getOffset() + (end * NewNadirMDSRProcessor.NADIR_GEOLENGTH) + 8,
                        geoBuffer, offset, 4);
                offset += 4;


                // line of sight nadir angles
                System.arraycopy(recordHandle.dsData, temp.fldlos_zen_ang.getOffset() + (start * NewNadirMDSRProcessor.NADIR_GEOLENGTH),
                        geoBuffer, offset, 4);
                offset += 4;

                System.arraycopy(recordHandle.dsData, temp.fldlos_zen_ang.getOffset() + (middle * NewNadirMDSRProcessor.NADIR_GEOLENGTH) + 8,
                        geoBuffer, offset, 4);
                offset += 4;

                System.arraycopy(recordHandle.dsData, temp.fldlos_zen_ang.getOffset() + (end * NewNadirMDSRProcessor.NADIR_GEOLENGTH) + 8,
                        geoBuffer, offset, 4);
                offset += 4;


                // line of sight azimuth angles
                System.arraycopy(recordHandle.dsData, temp.fldlos_azi_ang.getOffset() + (start * NewNadirMDSRProcessor.NADIR_GEOLENGTH),
                        geoBuffer, offset, 4);
                offset += 4;

                System.arraycopy(recordHandle.dsData, temp.fldlos_azi_ang.getOffset() + (middle * NewNadirMDSRProcessor.NADIR_GEOLENGTH) + 8,
                        geoBuffer, offset, 4);
                offset += 4;

                System.arraycopy(recordHandle.dsData, temp.fldlos_azi_ang.getOffset() + (end * NewNadirMDSRProcessor.NADIR_GEOLENGTH) + 8,
                        geoBuffer, offset, 4);
                offset += 4;


                // Averaged satellite height and earth radius take bytes 52 to 59 of the record.
                tempFl.setValue(psat_h);
                tempFl.getValueAsBytes(geoBuffer, offset, 4);
                offset += 4;

                tempFl.setValue(pearth_rad);
                tempFl.getValueAsBytes(geoBuffer, offset, 4);
                offset += 4;


                // Averaged sub-satellite latitude and longitude take bytes 60 to 67.
                coorpsub_sat_point_lat.getValueAsBytes(geoBuffer, offset, 4);
                offset += 4;


                coorpsub_sat_point_long.getValueAsBytes(geoBuffer, offset, 4);
                offset += 4;

                // corner coordinates
                System.arraycopy(recordHandle.dsData, temp.fldcorner_coord.getOffset() + (start * NewNadirMDSRProcessor.NADIR_GEOLENGTH),
                        geoBuffer, offset, 8);
                offset += 8;


                System.arraycopy(recordHandle.dsData, temp.fldcorner_coord.getOffset() + (start * NewNadirMDSRProcessor.NADIR_GEOLENGTH) + 8,
                        geoBuffer, offset, 8);
                offset += 8;


                System.arraycopy(recordHandle.dsData, temp.fldcorner_coord.getOffset() + (end * NewNadirMDSRProcessor.NADIR_GEOLENGTH) + 16,
                        geoBuffer, offset, 8);
                offset += 8;


                System.arraycopy(recordHandle.dsData, temp.fldcorner_coord.getOffset() + (end * NewNadirMDSRProcessor.NADIR_GEOLENGTH) + 24,
                        geoBuffer, offset, 8);
                offset += 8;


                // The averaged centre coordinate closes the record at bytes 100 to 107, bringing
                // each output record to exactly NADIR_GEOLENGTH bytes.
                coorpcenter_coord_lat.getValueAsBytes(geoBuffer, offset, 4);
                offset += 4;


                coorpcenter_coord_long.getValueAsBytes(geoBuffer, offset, 4);
                offset += 4;

            }
        }


        return geoBuffer;
    }

    /**
     * 8192 entries hold 8 channels of 1024 fitted values from the last LMath.inter call.
     */
    private final float[] mu2fitted = new float[8192];

    private final float[] mu3fitted = new float[8192];

    /**
     * Holds the two records' elevation positions passed to LMath.inter; its order differs between
     * the radiometric and polarisation paths.
     */
    private final float[] elev_pos_array = new float[2];

    @Override
    protected final Geo getDefaultGeo(DataSetRecord dataSetRecord) {
        return new NadirGeo(dataSetRecord);
    }

    /**
     * Holds one nadir geolocation at a time, filled by setIndex from field references resolved
     * once per dataset record.
     */
    private final class NadirGeo extends Geo {
        float pos_esm;
        float[] sol_zen_ang = new float[3];
        float[] sol_azi_ang = new float[3];
        float[] los_zen_ang = new float[3];
        float[] los_azi_ang = new float[3];
        float sat_h;
        float earth_rad;
        Geolocation sub_sat_point;

        Geolocation[] corner_coord = new Geolocation[4];
        Geolocation center_coord;

        private final Field.Reference fldpos_esm;
        private final Field.Reference fldsol_zen_ang;
        private final Field.Reference fldsol_azi_ang;

        private final Field.Reference fldlos_zen_ang;
        private final Field.Reference fldlos_azi_ang;
        private final Field.Reference fldsat_h;
        private final Field.Reference fldearth_rad;
        private final Field.Reference fldsub_sat_point;
        private final Field.Reference fldcorner_coord;
        private final Field.Reference fldcenter_coord;

        protected NadirGeo(DataSetRecord datasetrecord) {
            fldpos_esm = datasetrecord.getField("geo", "pos_esm");
            fldsol_zen_ang = datasetrecord.getField("geo", "sol_zen_ang");
            fldsol_azi_ang = datasetrecord.getField("geo", "sol_azi_ang");
            // los_zen_ang is bound to the field named los_nad_ang.
            fldlos_zen_ang = datasetrecord.getField("geo", "los_nad_ang");
            fldlos_azi_ang = datasetrecord.getField("geo", "los_azi_ang");
            fldsat_h = datasetrecord.getField("geo", "sat_h");
            fldearth_rad = datasetrecord.getField("geo", "earth_rad");
            fldsub_sat_point = datasetrecord.getField("geo", "sub_sat_point");
            fldcorner_coord = datasetrecord.getField("geo", "corner_coord");
            fldcenter_coord = datasetrecord.getField("geo", "center_coord");
        }

        protected void setIndex(int index) {

            // The second argument selects the element within a multi-valued field: 3 per angle and
            // 4 corners.
            pos_esm = (float) fldpos_esm.getDoubleValue(index, 0);
            for (int i = 0; i < 3; i++) {
                sol_zen_ang[i] = (float) fldsol_zen_ang.getDoubleValue(index, i);
                sol_azi_ang[i] = (float) fldsol_azi_ang.getDoubleValue(index, i);
                los_zen_ang[i] = (float) fldlos_zen_ang.getDoubleValue(index, i);
                los_azi_ang[i] = (float) fldlos_azi_ang.getDoubleValue(index, i);
            }
            sat_h = (float) fldsat_h.getDoubleValue(index, 0);
            earth_rad = (float) fldearth_rad.getDoubleValue(index, 0);
            sub_sat_point = (Geolocation) fldsub_sat_point.getValue(index, 0);

            for (int i = 0; i < 4; i++) {
                corner_coord[i] = (Geolocation) fldcorner_coord.getValue(index, i);
            }

            center_coord = (Geolocation) fldcenter_coord.getValue(index, 0);
        }

    }

    /**
     * Returns the nadir cluster selection stored in the user selection.
     */
    protected boolean[] getClusterIndexs(UserSelection userSelection) {
        return userSelection.nadirclus_indexs;
    }

    /**
     * Byte size of one nadir geolocation, matching the 108-byte layout getClusterGeo writes.
     */
    private static final int NADIR_GEOLENGTH = 108;
}
