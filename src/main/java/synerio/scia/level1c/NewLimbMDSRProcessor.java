/*
 * Converts limb-mode measurement records into calibrated output. It works out radiometric and
 * polarisation sensitivity for each averaged mirror position, and packs per-cluster geolocation
 * blocks into a fixed 112-byte layout. getPosition averages the elevation and azimuth mirror
 * positions over a group of geolocation entries. The radiometric and polarisation methods feed
 * that position into a two-stage blend of four GADS records, then either copy the result per
 * channel or resample it onto the measured wavelength grid. All scratch arrays, including the one
 * getPosition returns, are instance fields reused on every call, so calls on one instance must not
 * overlap.
 */
package synerio.scia.level1c;

import synerio.types.GeoCoordinate;
import synerio.types.Geolocation;

import java.io.IOException;
import java.io.RandomAccessFile;

import sama.dataset.DataSetRecord;
import sama.dataset.Field;
import sama.dataset.types.FloatFl;

/**
 * new limb mdsr processing
 *
 */
public class NewLimbMDSRProcessor extends NewMDSRProcessor {
    /**
     * Single float serialiser reused for every averaged scalar written into the geo buffer; each
     * setValue must be followed by its getValueAsBytes before the next value is set.
     */
    private final FloatFl tempFl = new FloatFl();

    public NewLimbMDSRProcessor(GADSHolder gads, DataSetRecord datasetRecord,
            UserSelection userSelection, RandomAccessFile outFile) {
        super(gads, datasetRecord, userSelection, outFile);
    }

    /**
     * Fills rad_response for all 8 channels of 1024 pixels (8192 values) from four radiometric
     * GADS records chosen by the averaged mirror positions.
     */
    protected void getRadiometricParams(MDSR recordHandle, int intg_time,
            double[] lambda, GADSHolder gads, float[] rad_response,
            int repitionIndex) throws IOException {

        // pos is the shared position field, so pos[0] and pos[1] must be read again below before
        // any other getPosition call can overwrite them.
        float[] pos = getPosition(recordHandle, gads.stateGADS, repitionIndex,
                intg_time);

        float esmPos = pos[0];
        float asmPos = pos[1];

        // The four record indices are looked up with the raw averaged positions; the blending
        // below then uses the getES/getAS values instead.
        int[] i = gads.getRadioMetricRecordIndexForPositionLimb(esmPos,
                asmPos);

        // Records 0 and 1 share an azimuth pair for the first elevation blend, records 2 and 3 for
        // the second, and 0 and 2 supply the azimuth grid.
        GADSHolder.GhostRadiometricGADS firstNad = gads.getGhostRadiometricGADS(i[0]);
        GADSHolder.GhostRadiometricGADS secNad = gads.getGhostRadiometricGADS(i[1]);
        GADSHolder.GhostRadiometricGADS thirdNad = gads.getGhostRadiometricGADS(i[2]);
        GADSHolder.GhostRadiometricGADS fourthNad = gads.getGhostRadiometricGADS(i[3]);
        esmPos = gads.getES(pos[0]);
        asmPos = gads.getAS(pos[1]);

        // First stage: with the elevation mirror positions of records 0 and 1 as the two-point
        // grid, LMath.inter combines their rad_sen arrays into mu2fitted.
        elev_pos_array[0] = firstNad.elev_mirr_pos;
        elev_pos_array[1] = secNad.elev_mirr_pos;
        LMath.inter(esmPos, elev_pos_array, firstNad.rad_sen, secNad.rad_sen,
                mu2fitted);

        // Same elevation step for records 2 and 3, into the separate mu2Secfitted so the first
        // result is not overwritten.
        elev_pos_array[0] = thirdNad.elev_mirr_pos;
        elev_pos_array[1] = fourthNad.elev_mirr_pos;
        LMath.inter(esmPos, elev_pos_array, thirdNad.rad_sen,
                fourthNad.rad_sen, mu2Secfitted);

        // Second stage across azimuth writes its output back into mu2fitted, which is also its
        // first input; the next loop reads only this final array.
        azim_array[0] = firstNad.azi_mirr_pos;
        azim_array[1] = thirdNad.azi_mirr_pos;
        LMath.inter(asmPos, azim_array, mu2fitted, mu2Secfitted, mu2fitted);
        int no = 0;
        // Each channel owns pixels 1024*ch to 1024*ch+1023; for example, channel 3 covers 3072 to
        // 4095.
        for (int ch = 0; ch < 8; ch++) {
            int start_pix = 1024 * ch;

            // A 't' at position ch of do_pixelwise keeps the fitted values as they are; any other
            // character sends the channel through wavelength resampling.
            if (gads.staticGADS.do_pixelwise.toCharArray()[ch] == 't') {
                System.arraycopy(mu2fitted, start_pix, rad_response,
                        start_pix, 1024);
            } else {
                // The channel slice is copied into 1024-element scratch arrays because c_interpol
                // works on whole arrays starting at index 0.
                System.arraycopy(gads.sunReferenceGADS.wvlen_sun_meas,
                        start_pix, sunref, 0, 1024);
                System.arraycopy(mu2fitted, start_pix, mu2, 0, 1024);
                System.arraycopy(lambda, start_pix, lam, 0, 1024);
                // Resamples mu2 from the sun-reference wavelengths (sunref) onto this record's
                // wavelengths (lam), then copies the result back into the channel slice.
                LMath.c_interpol(sunref, mu2, lam, lam.length,
                        sunref_radresponse);
                System
                        .arraycopy(sunref_radresponse, 0, rad_response,
                                start_pix, 1024);
            }
        }
    }

    protected int getType() {
        return LIMB;
    }

    /**
     * Byte size of one limb geolocation entry, used both as the stride through dsData and as the
     * size of each packed output entry.
     */
    private static final int LIMB_GEOLENGTH = 112;

    protected final int getGeoLength() {
        return LIMB_GEOLENGTH;
    }

    /**
     * Geo view bound to this record's limb geo fields; getClusterGeo and getPosition cast
     * recordHandle.geo to LimbGeo, so they rely on this factory.
     */
    protected Geo getDefaultGeo(DataSetRecord dataSetRecord) {
        return new LimbGeo(dataSetRecord);
    }

    /**
     * Readouts per 24 units of time: integer division of 24 by integ_time, raised to at least 1.
     * For example, integ_time 6 gives 4 and integ_time 32 gives 1. The other arguments are not
     * used, and integ_time 0 throws ArithmeticException.
     */
    protected int getRepition(int rep_coeff, int integ_time,
            GADSHolder.StatesGADS stateAds, GADSHolder.ClusterCon clus) {
        int temp = 24 / integ_time;
        return temp == 0 ? 1 : temp;
    }
    private final GeoCoordinate coorpsub_sat_point_lat = new GeoCoordinate();
    private final GeoCoordinate coorpsub_sat_point_long = new GeoCoordinate();

    /**
     * Builds repitions packed geo entries of 112 bytes for one cluster, either by a straight copy
     * or by merging groups of source entries.
     */
    protected byte[] getClusterGeo(MDSR recordHandle, GADSHolder.StatesGADS stateAds,
            GADSHolder.ClusterCon clus) {
        int offset = 0;
        int repitioncoeff = stateAds.dur_scan_phase / stateAds.num_dsr;
        int repitions = getRepition(repitioncoeff, clus.intgr_time, stateAds,
                clus);
        // Output size is fixed up front; for example, 4 repetitions give 448 bytes.
        byte[] geoBuffer = new byte[repitions * getGeoLength()];
        int no_of_repsGeo = stateAds.num_rep_geo;
        int no_of_dsrs = stateAds.num_dsr;
        // When the cluster yields exactly one output per stored geo entry, the raw block is copied
        // unchanged and no merging happens.
        if (repitions == no_of_repsGeo / no_of_dsrs) {
            System.arraycopy(recordHandle.dsData, recordHandle.fldgeo
                    .getOffset(), geoBuffer, 0, repitions * getGeoLength());
            return geoBuffer;
        }
        int no_of_geos_per_dsr = no_of_repsGeo / no_of_dsrs;

        int no_of_output_dsrs = repitions;

        // Number of source entries merged per output entry. For example, 24 geo entries per DSR
        // and 4 repetitions give 6; when the division leaves a remainder, the trailing entries are
        // not read.
        int size_factor = no_of_geos_per_dsr / no_of_output_dsrs;

        for (int p = 0; p < no_of_output_dsrs; p++) {
            int start = size_factor * p;
            // With size_factor 6 and p = 1, start is 6, middle is 8 and end is 11.
            int middle = size_factor * p + size_factor / 2 - 1;
            int end = size_factor * p + size_factor - 1;
            float pesm_pos = 0;
            float ppos_asm = 0;
            float psat_h = 0;
            float pearth_rad = 0;
            float pdopp_shift = 0;

            double psub_sat_point_lat = 0;
            double psub_sat_point_long = 0;
            // Computing clus average rep geo
            for (int w = start; w <= end; w++) {
                // setIndex reloads every LimbGeo field for entry w, so each sum reads that entry's
                // values.
                recordHandle.geo.setIndex(w);
                LimbGeo temp = (LimbGeo) recordHandle.geo;

                psub_sat_point_lat += temp.sub_sat_point.getLatitude()
                        .doubleValue();
                psub_sat_point_long += temp.sub_sat_point.getLongitude()
                        .doubleValue();
                pesm_pos += temp.pos_esm;
                ppos_asm += temp.pos_asm;
                psat_h += temp.sat_h;
                pearth_rad += temp.earth_rad;
                pdopp_shift += temp.dopp_shift;
            }

            // The view is reset to entry 0 only to reach the Field.Reference offsets; the copies
            // below index into dsData directly by start, middle or end times 112.
            recordHandle.geo.setIndex(0);
            LimbGeo temp = (LimbGeo) recordHandle.geo;
            // Converting field wise
            // 1
            pesm_pos /= (float) size_factor;
            // 2
            ppos_asm /= (float) size_factor;
            // 7
            psat_h /= (float) size_factor;
            // 8
            pearth_rad /= (float) size_factor;
            // 12
            pdopp_shift /= (float) size_factor;

            // Sub-satellite latitude and longitude are summed and averaged as doubles, while the
            // other scalars use floats.
            psub_sat_point_lat /= (double) size_factor;
            psub_sat_point_long /= (double) size_factor;

            // copy geo start
            // 1
            coorpsub_sat_point_lat.setValue(psub_sat_point_lat);
            coorpsub_sat_point_long.setValue(psub_sat_point_long);

            // Output fields are written in a fixed order: averaged positions, then three angle
            // groups (4 bytes from the start entry, 4 bytes at +8 from the middle entry, 4 bytes
            // at +8 from the end entry), then the averaged height, radius and coordinates, the
            // tangent points (8 bytes each, +16 for middle and end), the tangent heights, and the
            // Doppler shift.
            tempFl.setValue(pesm_pos);
            tempFl.getValueAsBytes(geoBuffer, offset, 4);
            offset += 4;
            // 2
            tempFl.setValue(ppos_asm);
            tempFl.getValueAsBytes(geoBuffer, offset, 4);
            offset += 4;
            // 3
            System.arraycopy(recordHandle.dsData, temp.fldsol_zen_ang
                    .getOffset()
                    + start * getGeoLength(), geoBuffer, offset, 4);
            // offset advances by exactly the bytes just written, so each group lands right after
            // the one before it.
            offset += 4;
            // 4
            System.arraycopy(recordHandle.dsData, temp.fldsol_zen_ang
                    .getOffset()
                    + middle * getGeoLength() + 8, geoBuffer, offset, 4);
            offset += 4;
            // 5
            System.arraycopy(recordHandle.dsData, temp.fldsol_zen_ang
                    .getOffset()
                    + end * getGeoLength() + 8, geoBuffer, offset, 4);
            offset += 4;
            // 6
            System.arraycopy(recordHandle.dsData, temp.fldsol_azi_ang
                    .getOffset()
                    + start * getGeoLength(), geoBuffer, offset, 4);
            offset += 4;
            // 7
            System.arraycopy(recordHandle.dsData, temp.fldsol_azi_ang
                    .getOffset()
                    + middle * getGeoLength() + 8, geoBuffer, offset, 4);
            offset += 4;
            // 8
            System.arraycopy(recordHandle.dsData, temp.fldsol_azi_ang
                    .getOffset()
                    + end * getGeoLength() + 8, geoBuffer, offset, 4);
            offset += 4;
            // 9
            System.arraycopy(recordHandle.dsData, temp.fldlos_zen_ang
                    .getOffset()
                    + start * getGeoLength(), geoBuffer, offset, 4);
            offset += 4;
            // 10
            System.arraycopy(recordHandle.dsData, temp.fldlos_zen_ang
                    .getOffset()
                    + middle * getGeoLength() + 8, geoBuffer, offset, 4);
            offset += 4;
            // 11
            System.arraycopy(recordHandle.dsData, temp.fldlos_zen_ang
                    .getOffset()
                    + end * getGeoLength() + 8, geoBuffer, offset, 4);
            offset += 4;
            // 12
            System.arraycopy(recordHandle.dsData, temp.fldlos_azi_ang
                    .getOffset()
                    + start * getGeoLength(), geoBuffer, offset, 4);
            offset += 4;
            // 13
            System.arraycopy(recordHandle.dsData, temp.fldlos_azi_ang
                    .getOffset()
                    + middle * getGeoLength() + 8, geoBuffer, offset, 4);
            offset += 4;
            // 14
            System.arraycopy(recordHandle.dsData, temp.fldlos_azi_ang
                    .getOffset()
                    + end * getGeoLength() + 8, geoBuffer, offset, 4);
            offset += 4;
            // 15
            tempFl.setValue(psat_h);
            tempFl.getValueAsBytes(geoBuffer, offset, 4);
            offset += 4;
            // 16
            tempFl.setValue(pearth_rad);
            tempFl.getValueAsBytes(geoBuffer, offset, 4);
            offset += 4;
            // 17
            coorpsub_sat_point_lat.getValueAsBytes(geoBuffer, offset, 4);
            offset += 4;
            // 18
            coorpsub_sat_point_long.getValueAsBytes(geoBuffer, offset, 4);
            offset += 4;
            // 19
            System.arraycopy(recordHandle.dsData, temp.fldtang_ground_point
                    .getOffset()
                    + start * getGeoLength(), geoBuffer, offset, 8);
            offset += 8;
            // 20
            System.arraycopy(recordHandle.dsData, temp.fldtang_ground_point
                    .getOffset()
                    + middle * getGeoLength() + 16, geoBuffer, offset, 8);
            offset += 8;
            // 21
            System.arraycopy(recordHandle.dsData, temp.fldtang_ground_point
                    .getOffset()
                    + end * getGeoLength() + 16, geoBuffer, offset, 8);
            offset += 8;
            // 22
            System.arraycopy(recordHandle.dsData, temp.fldtan_h.getOffset()
                    + start * getGeoLength(), geoBuffer, offset, 4);
            offset += 4;
            // 23
            System.arraycopy(recordHandle.dsData, temp.fldtan_h.getOffset()
                    + middle * getGeoLength() + 8, geoBuffer, offset, 4);
            offset += 4;
            // 24
            System.arraycopy(recordHandle.dsData, temp.fldtan_h.getOffset()
                    + end * getGeoLength() + 8, geoBuffer, offset, 4);
            offset += 4;
            // 25
            tempFl.setValue(pdopp_shift);
            tempFl.getValueAsBytes(geoBuffer, offset, 4);
            offset += 4;
        }
        // Each merged entry takes 8+48+16+24+12+4 = 112 bytes, matching getGeoLength, so the
        // buffer is filled exactly.
        return geoBuffer;
    }

    /**
     * Same four-record, two-stage scheme as getRadiometricParams, but run on the u2_limb and
     * u3_limb arrays and written to polar_sens[0] and polar_sens[1].
     */
    protected void getPolarSensitivityParameters(double[] lambda,
            MDSR recordHandle, int integration_time, GADSHolder gads,
            float[][] polar_sens, int repition_factor) throws IOException {

        float[] pos = getPosition(recordHandle, gads.stateGADS,
                repition_factor, integration_time);
        float esmPos = pos[0];
        float asmPos = pos[1];

        // Record indices come from the polarisation-specific lookup, so they can differ from those
        // used for radiometric records at the same position.
        int[] i = gads.getPolarRecordIndexForPositionLimb(esmPos, asmPos);

        GADSHolder.GhostPolarSensLimbGADS firstNad = gads
                .getGhostPolarSensLimbGADS(i[0]);
        GADSHolder.GhostPolarSensLimbGADS secNad = gads.getGhostPolarSensLimbGADS(i[1]);
        GADSHolder.GhostPolarSensLimbGADS thirdNad = gads
                .getGhostPolarSensLimbGADS(i[2]);
        GADSHolder.GhostPolarSensLimbGADS fourthNad = gads
                .getGhostPolarSensLimbGADS(i[3]);
        esmPos = gads.getES(pos[0]);
        asmPos = gads.getAS(pos[1]);

        elev_pos_array[0] = firstNad.elev_mirr_pos;
        elev_pos_array[1] = secNad.elev_mirr_pos;
        // u2 and u3 share one elevation grid, so both are blended before the grid is overwritten
        // with records 2 and 3.
        LMath
                .inter(esmPos, elev_pos_array, firstNad.u2_limb,
                        secNad.u2_limb, mu2fitted);
        LMath
                .inter(esmPos, elev_pos_array, firstNad.u3_limb,
                        secNad.u3_limb, mu3fitted);

        elev_pos_array[0] = thirdNad.elev_mirr_pos;
        elev_pos_array[1] = fourthNad.elev_mirr_pos;
        LMath.inter(esmPos, elev_pos_array, thirdNad.u2_limb,
                fourthNad.u2_limb, mu2Secfitted);
        LMath.inter(esmPos, elev_pos_array, thirdNad.u3_limb,
                fourthNad.u3_limb, mu3Secfitted);

        azim_array[0] = firstNad.azi_mirr_pos;
        azim_array[1] = thirdNad.azi_mirr_pos;
        // Each azimuth blend writes into its own first input array, as in the radiometric path.
        LMath.inter(asmPos, azim_array, mu2fitted, mu2Secfitted, mu2fitted);
        LMath.inter(asmPos, azim_array, mu3fitted, mu3Secfitted, mu3fitted);

        for (int ch = 0; ch < 8; ch++) {
            int start_pix = 1024 * ch;

            // The do_pixelwise flag applies to both polarisation arrays of a channel together.
            if (gads.staticGADS.do_pixelwise.toCharArray()[ch] == 't') {
                System.arraycopy(mu2fitted, start_pix, polar_sens[0],
                        start_pix, 1024);
                System.arraycopy(mu3fitted, start_pix, polar_sens[1],
                        start_pix, 1024);
            } else {
                System.arraycopy(gads.sunReferenceGADS.wvlen_sun_meas,
                        start_pix, sunref, 0, 1024);
                System.arraycopy(mu2fitted, start_pix, mu2, 0, 1024);
                System.arraycopy(mu3fitted, start_pix, mu3, 0, 1024);
                System.arraycopy(lambda, start_pix, lam, 0, 1024);
                LMath.c_interpol(sunref, mu2, lam, lam.length, sunref_mu2);
                System.arraycopy(sunref_mu2, 0, polar_sens[0], start_pix,
                        1024);
                LMath.c_interpol(sunref, mu3, lam, lam.length, sunref_mu3);
                System.arraycopy(sunref_mu3, 0, polar_sens[1], start_pix,
                        1024);
            }
        }

    }
    /**
     * Full-detector scratch of 8192 values (8 channels times 1024), shared by the radiometric and
     * polarisation paths.
     */
    private final float[] mu2fitted = new float[8192];
    private final float[] mu3fitted = new float[8192];

    private final float[] mu2Secfitted = new float[8192];
    private final float[] mu3Secfitted = new float[8192];

    /**
     * Per-channel scratch slices of 1024 values passed to c_interpol.
     */
    private final float[] sunref = new float[1024];
    private final float[] mu2 = new float[1024];
    private final float[] mu3 = new float[1024];

    private final float[] sunref_radresponse = new float[1024];

    private final float[] sunref_mu2 = new float[1024];
    private final float[] sunref_mu3 = new float[1024];

    private final double[] lam = new double[1024];

    /**
     * Two-point grids refilled before each LMath.inter call.
     */
    private final float[] elev_pos_array = new float[2];
    private final float[] azim_array = new float[2];

    /**
     * Returned by getPosition itself rather than as a copy, so each call overwrites the previous
     * result.
     */
    private final float[] position = new float[2];

    /**
     * Averages pos_esm and pos_asm over noOfGeosForRep consecutive geo entries starting at index
     * repitionFactor.
     */
    protected float[] getPosition(MDSR recordHandle, GADSHolder.StatesGADS stateAds,
            int repitionFactor, int intgTime) {

        float pos_esm = 0;
        float pos_asm = 0;
        // A null cluster is passed; this works because getRepition here ignores that argument.
        int repitions = getRepition(stateAds.dur_scan_phase
                / stateAds.num_dsr, intgTime, stateAds, null);
        // For example, 24 geo entries per DSR and 4 repetitions average 6 entries; with
        // repitionFactor 2 that means indices 2 to 7.
        int noOfGeosForRep = stateAds.num_rep_geo / stateAds.num_dsr
                / repitions;
        for (int i = repitionFactor; i < noOfGeosForRep + repitionFactor; i++) {
            recordHandle.geo.setIndex(i);
            LimbGeo temp = (LimbGeo) recordHandle.geo;
            pos_esm += temp.pos_esm;
            pos_asm += temp.pos_asm;
        }
        // The division is float by int, so a group size of 0 gives NaN instead of an exception.
        pos_esm /= noOfGeosForRep;
        pos_asm /= noOfGeosForRep;

        position[0] = pos_esm;
        position[1] = pos_asm;
        return position;
    }

    /**
     * Selects the limb cluster flags from the user selection.
     */
    protected boolean[] getClusterIndexs(UserSelection userSelection) {
        return userSelection.limbclus_indexs;
    }

    /**
     * Cursor over the limb geo fields of one record: the constructor resolves field references
     * once, and setIndex loads the values of one entry.
     */
    private class LimbGeo extends Geo {
        float pos_esm;

        Field.Reference fldpos_esm;

        float pos_asm;

        Field.Reference fldpos_asm;

        float[] sol_zen_ang = new float[3];

        Field.Reference fldsol_zen_ang;

        float[] sol_azi_ang = new float[3];

        Field.Reference fldsol_azi_ang;

        float[] los_zen_ang = new float[3];

        Field.Reference fldlos_zen_ang;

        float[] los_azi_ang = new float[3];

        Field.Reference fldlos_azi_ang;

        float sat_h;

        Field.Reference fldsat_h;

        float earth_rad;

        Field.Reference fldearth_rad;

        Geolocation sub_sat_point;

        Field.Reference fldsub_sat_point;

        Geolocation[] tang_ground_point = new Geolocation[3];

        Field.Reference fldtang_ground_point;

        float[] tan_h = new float[3];

        Field.Reference fldtan_h;

        float dopp_shift;

        Field.Reference flddopp_shift;

        protected LimbGeo(DataSetRecord theRecord) {
            super();
            fldpos_esm = theRecord.getField("geo", "pos_esm");
            fldpos_asm = theRecord.getField("geo", "pos_asm");
            fldsol_zen_ang = theRecord.getField("geo",
                    "sol_zen_ang");
            fldsol_azi_ang = theRecord.getField("geo",
                    "sol_azi_ang");
            // los_zen_ang is bound to the record field named "los_nad_ang".
            fldlos_zen_ang = theRecord.getField("geo",
                    "los_nad_ang");
            fldlos_azi_ang = theRecord.getField("geo",
                    "los_azi_ang");
            fldsat_h = theRecord.getField("geo", "sat_h");
            fldearth_rad = theRecord.getField("geo",
                    "earth_rad");
            fldsub_sat_point = theRecord.getField("geo",
                    "sub_sat_point");
            fldtang_ground_point = theRecord.getField("geo",
                    "tang_ground_point");
            fldtan_h = theRecord.getField("geo", "tan_h");
            flddopp_shift = theRecord.getField("geo",
                    "dopp_shift");
        }

        /**
         * Reads entry index of each field; the three-element fields take their components 0 to 2.
         */
        protected void setIndex(int index) {
            pos_esm = (float) fldpos_esm.getDoubleValue(index, 0);
            pos_asm = (float) fldpos_asm.getDoubleValue(index, 0);
            for (int i = 0; i < 3; i++) {
                sol_zen_ang[i] = (float) fldsol_zen_ang.getDoubleValue(index,
                        i);
                sol_azi_ang[i] = (float) fldsol_azi_ang.getDoubleValue(index,
                        i);
                los_zen_ang[i] = (float) fldlos_zen_ang.getDoubleValue(index,
                        i);
                los_azi_ang[i] = (float) fldlos_azi_ang.getDoubleValue(index,
                        i);
                tan_h[i] = (float) fldtan_h.getDoubleValue(index, i);
            }
            sat_h = (float) fldsat_h.getDoubleValue(index, 0);
            earth_rad = (float) fldearth_rad.getDoubleValue(index, 0);
            // The Geolocation objects are cast from getValue, whereas the numeric fields are
            // converted to float from getDoubleValue.
            sub_sat_point = (Geolocation) fldsub_sat_point.getValue(index, 0);
            for (int i = 0; i < 3; i++) {
                tang_ground_point[i] = (Geolocation) fldtang_ground_point
                        .getValue(index, i);
            }
            dopp_shift = (float) flddopp_shift.getDoubleValue(index, 0);
        }
    }
}
