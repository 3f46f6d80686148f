/*
 * Each writer method builds a Product in memory: an SPH string plus a list of named Records in DSD
 * order. Product.write then writes the 1247-character MPH, the SPH followed by one 280-character
 * DSD per data set, and the record bytes back to back, computing each data set's offset as it
 * goes. Records collects fields through chained calls, so the order of calls in each writer is
 * exactly the record layout. The value formulas are public so readers' tests can recompute any
 * field they read back.
 */
package synerio.io;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes small sample products that match the format database shipped under
 * the classpath root //formats/ : MER_RR__1P, MER_RR__0P, ASA_WVS_1P,
 * GOM_CAT_AX and SCI_NL__1P. Each has a valid MPH, SPH and DSDs and big-endian
 * records whose values are given by the constants and methods below.
 * <p>
 * Run as a program with an output directory to make all of them:
 * <code>java -cp target/classes:target/test-classes synerio.io.SampleProducts DIR</code>
 */
public class SampleProducts {

    /** REF_DOC of the samples; ends in version 4, issue B, as the database lists. */
    public static final String REF_DOC = "PO-RS-MDA-GS-2009_4B";
    /** A REF_DOC whose version the database lacks. */
    public static final String UNKNOWN_REF_DOC = "PO-RS-MDA-GS-2009_9Z";

    /** MJD2000 day of every sample record: 01-JAN-2003. */
    public static final int DAY = 1096;
    /**
     * Text form of DAY, used for the MPH times: 366 + 365 + 365 = 1096 days from 01-JAN-2000.
     * Product.name spells the same date as 20030101.
     */
    public static final String DATE = "01-JAN-2003";

    // MER_RR__1P: 9 pixels by 4 lines, 3 tie points per line every 4 pixels, every 3 lines
    public static final int MER_WIDTH = 9, MER_LINES = 4, MER_TIE_POINTS = 3;
    /**
     * A tie point every 3 lines and every 4 pixels. Tie points at pixels 0, 4 and 8 span the
     * 9-pixel width.
     */
    public static final int MER_LINES_PER_TIE_PT = 3, MER_SAMPLES_PER_TIE_PT = 4;
    /**
     * Data set names written into the DSDs; tests look the data sets up by these exact strings.
     */
    public static final String MER_TIE_ADS = "Tie points ADS", MER_RADIANCE_MDS = "Radiance MDS(1)";

    /** Radiance of a pixel, line and pixel counted from 0. */
    public static int merRadiance(int line, int pixel) { return 100 * line + pixel; }
    /** Latitude in degrees of tie point row (0,1) and column (0..2). */
    public static double merLatitude(int row, int col) { return 45 + row; }
    /**
     * Longitude in degrees: 7 plus the column, the same for every row.
     */
    public static double merLongitude(int row, int col) { return 7 + col; }

    // MER_RR__0P: 3 source packets of 10 data bytes
    public static final String MER_L0_MDS = "MERIS SOURCE PACKETS";
    public static final int L0_PACKETS = 3, L0_DATA_BYTES = 10;
    /** Packet id 0x0C8A: version 0, type 0, secondary header flag 1, apid 1162. */
    public static final int L0_PACKET_ID = 0x0C8A, L0_APID = 1162;
    /**
     * The sequence count equals the 1-based record number. Data byte k of record r is 16r + k, so
     * record 2 byte 3 is 35.
     */
    public static int l0SequenceCount(int record) { return record; }
    public static int l0Data(int record, int k) { return record * 16 + k; }

    // ASA_WVS_1P: 4 wavelength bins by 6 direction bins, half of them stored
    public static final String ASA_SPECTRA_MDS = "CROSS SPECTRA MDS";
    public static final int ASA_WL_BINS = 4, ASA_DIR_BINS = 6, ASA_SPECTRA = 2;
    public static final double ASA_FIRST_DIR_BIN = 5, ASA_DIR_BIN_STEP = 60,
            ASA_FIRST_WL_BIN = 30, ASA_LAST_WL_BIN = 800;
    /**
     * Real byte k of spectrum r is 10r + k, and the imaginary byte adds 100. The largest value,
     * spectrum 2 byte 11, is 131, which still fits in an unsigned byte.
     */
    public static int asaReal(int record, int k) { return 10 * record + k; }
    public static int asaImag(int record, int k) { return 100 + 10 * record + k; }

    // GOM_CAT_AX: 5 stars
    public static final int GOM_STARS = 5;
    /**
     * Star record r (1..5) has id 100 + r, right ascension 10r, declination 10r - 30, magnitude r
     * and temperature 4000 + 1000r. Record 3, for example, is star 103 at magnitude 3.
     */
    public static int gomStarId(int record) { return 100 + record; }
    public static double gomRightAscension(int record) { return 10.0 * record; }
    public static double gomDeclination(int record) { return -30 + 10.0 * record; }
    public static float gomMagnitude(int record) { return record; }
    public static float gomTemperature(int record) { return 4000 + 1000 * record; }

    // SCI_NL__1P: 2 nadir states of 2 records each, 2 clusters, 1 integration time
    public static final int SCI_STATES = 2, SCI_DSR_PER_STATE = 2, SCI_CLUSTERS = 2;
    /**
     * SCI_NADIR_DSR below adds up the nadir record exactly as writeSciaL1b writes it: 12 + 4 + 1 +
     * 8 + 1 + 2 + 1 + 108 + 6 + 56 + 256 + 32 = 487 bytes. A change to these counts or to that
     * writer needs the matching change in the other.
     */
    public static final int SCI_CLUS_DAT = 32, SCI_INT_PMD = 14; // clus_dat: 2 clusters of 4 pixels of 4 bytes
    /** Length of every nadir record (len_dsr). */
    public static final int SCI_NADIR_DSR = 12 + 4 + 1 + 8 + 1 + SCI_CLUSTERS + 1 + 108 + 6 + 4 * SCI_INT_PMD + 256 + SCI_CLUS_DAT;
    /** Seconds from 00:00 of DAY at which each state starts. */
    public static int sciStateSeconds(int state) { return 60 * (state - 1); }
    /** Byte k of clus_dat of nadir record n (1-based over the data set). */
    public static int sciClusDat(int record, int k) { return (SCI_CLUS_DAT * record + k) & 0xff; }
    /**
     * State id and measurement category written into every STATES record; Level1CMakerDialogTest
     * filters on this category.
     */
    public static final int SCI_STATE_ID = 8, SCI_MEAS_CAT = 1;
    /** Detector pixels of the calibration data sets: 8 channels of 1024. */
    public static final int SCI_PIXELS = 8192;
    /** Wavelength in nm of detector pixel k in SPECTRAL_BASE and SUN_REFERENCE. */
    public static float sciWavelength(int k) { return 240 + 0.2f * k; }
    /** Records of the POL_SENS and RAD_SENS nadir and limb GADS, at these elevation mirror positions (deg). */
    public static final int SCI_SENS_RECORDS = 3;
    /**
     * ESM angles of the 3 sensitivity records: -30, 0 and 30 degrees.
     */
    public static float sciSensEsm(int record) { return -30 + 30 * record; }
    /** Full list of DSDs of the Level 1b product: PMD_PACKETS at 19, NADIR at 26, as the Level 1c maker expects. */
    public static final String[] SCI_DSDS = {
        "SUMMARY_QUALITY", "GEOLOCATION", "INSTRUMENT_PARAMS", "LEAKAGE_CONSTANT", "LEAKAGE_VARIABLE",
        "PPG_ETALON", "SPECTRAL_BASE", "SPECTRAL_CALIBRATION", "SUN_REFERENCE", "POL_SENS_NADIR",
        "POL_SENS_LIMB", "POL_SENS_OCC", "RAD_SENS_NADIR", "RAD_SENS_LIMB", "RAD_SENS_OCC",
        "ERRORS_ON_KEY_DATA", "SLIT_FUNCTION", "SMALL_AP_SLIT_FUNCTION", "STATES", "PMD_PACKETS",
        "AUXILLIARY_PACKETS", "NEW_LEAKAGE", "NEW_PPG_ETALON", "NEW_SPECTRAL_CALIBRATION", "NEW_SUN_REFERENCE",
        "NEW_POL_SENSITIVITY", "NADIR", "LIMB", "OCCULTATION", "MONITORING" };

    /**
     * With no argument the samples go into the current directory. The path of each written file is
     * printed.
     */
    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : ".");
        dir.mkdirs();
        for (File f : writeAll(dir)) {
            System.out.println(f.getPath());
        }
    }

    /**
     * File names differ by product type, so the six samples sit side by side in dir.
     */
    public static File[] writeAll(File dir) throws IOException {
        return new File[] { writeMerisL1b(dir, REF_DOC), writeMerisL0(dir), writeAsarWave(dir),
                            writeStarCatalogue(dir), writeSciaL1b(dir), writeMipasL1(dir) };
    }

    // ------------------------------------------------------------------ products

    public static File writeMerisL1b(File dir, String refDoc) throws IOException {
        return writeMerisL1b(dir, refDoc, MER_LINES);
    }

    /** The MER_RR__1P sample with the given number of lines (tie point rows to cover them); values as above. */
    public static File writeMerisL1b(File dir, String refDoc, int lines) throws IOException {
        // The duration is lines - 1 seconds, one second per line as rad.utc(y) stamps them, so 4
        // lines give 3 s. It ends up in SENSING_STOP and in the file name.
        Product p = new Product("MER_RR__1P", refDoc, lines - 1);
        p.sph = q("SPH_DESCRIPTOR", "MER_RR__1P SPECIFIC HEADER", 28)
              + i("LINES_PER_TIE_PT", MER_LINES_PER_TIE_PT, 4, "") + i("SAMPLES_PER_TIE_PT", MER_SAMPLES_PER_TIE_PT, 4, "")
              + i("LINE_LENGTH", MER_WIDTH, 6, "<samples>") + blank(20);
        // Each tie point record is 12 UTC bytes, a 1-byte flag, then 3 latitudes and 3 longitudes
        // of 4 bytes each: 37 bytes.
        Records tie = new Records(12 + 1 + 8 * MER_TIE_POINTS);
        for (int r = 0; r < (lines + 1) / MER_LINES_PER_TIE_PT + 1; r++) {
            tie.utc(r * MER_LINES_PER_TIE_PT).u1(0);
            for (int c = 0; c < MER_TIE_POINTS; c++) tie.geo(merLatitude(r, c));
            for (int c = 0; c < MER_TIE_POINTS; c++) tie.geo(merLongitude(r, c));
        }
        p.add(MER_TIE_ADS, 'A', tie);
        // Radiance records are 12 + 1 + 9 * 2 = 31 bytes. The largest radiance, 100 * 3 + 8 = 308,
        // fits in a u2.
        Records rad = new Records(12 + 1 + 2 * MER_WIDTH);
        for (int y = 0; y < lines; y++) {
            rad.utc(y).u1(0);
            for (int x = 0; x < MER_WIDTH; x++) rad.u2(merRadiance(y, x));
        }
        p.add(MER_RADIANCE_MDS, 'M', rad);
        return p.write(dir);
    }

    public static File writeMerisL0(File dir) throws IOException {
        Product p = new Product("MER_RR__0P", REF_DOC, L0_PACKETS);
        p.sph = q("SPH_DESCRIPTOR", "MER_RR__0P SPECIFIC HEADER", 28) + blank(39);
        // 20 bytes of UTC and four u2 fields, a 6-byte packet header, then 10 data bytes: 36 bytes
        // per record.
        Records rec = new Records(20 + 6 + L0_DATA_BYTES);
        for (int r = 1; r <= L0_PACKETS; r++) {
            // The first u2 after the UTC is 6 + 10 = 16, the packet header plus the data bytes.
            rec.utc(r).u2(6 + L0_DATA_BYTES).u2(0).u2(0).u2(0);
            // The sequence count is ORed below 0xC000, so record 2 gives 0xC002. The last u2 holds
            // the data byte count minus one, 9.
            rec.u2(L0_PACKET_ID).u2(0xC000 | l0SequenceCount(r)).u2(L0_DATA_BYTES - 1);
            for (int k = 0; k < L0_DATA_BYTES; k++) rec.u1(l0Data(r, k));
        }
        p.add(MER_L0_MDS, 'M', rec);
        return p.write(dir);
    }

    public static File writeAsarWave(File dir) throws IOException {
        Product p = new Product("ASA_WVS_1P", REF_DOC, ASA_SPECTRA);
        p.sph = q("SPH_DESCRIPTOR", "ASA_WVS_1P SPECIFIC HEADER", 28)
              + i("NUM_DIR_BINS", ASA_DIR_BINS, 6, "") + i("NUM_WL_BINS", ASA_WL_BINS, 6, "")
              + f("FIRST_DIR_BIN", ASA_FIRST_DIR_BIN, "<deg>") + f("DIR_BIN_STEP", ASA_DIR_BIN_STEP, "<deg>")
              + f("FIRST_WL_BIN", ASA_FIRST_WL_BIN, "<m>") + f("LAST_WL_BIN", ASA_LAST_WL_BIN, "<m>") + blank(39);
        // Half of the 4 * 6 = 24 bins, 12, are stored. A record is 12 UTC + 1 flag + 4 floats + 12
        // real + 12 imaginary bytes = 53.
        int n = ASA_WL_BINS * ASA_DIR_BINS / 2;
        Records rec = new Records(12 + 1 + 16 + 2 * n);
        for (int r = 1; r <= ASA_SPECTRA; r++) {
            rec.utc(r).u1(0).fl(0).fl(255).fl(0).fl(255);
            for (int k = 0; k < n; k++) rec.u1(asaReal(r, k));
            for (int k = 0; k < n; k++) rec.u1(asaImag(r, k));
        }
        p.add(ASA_SPECTRA_MDS, 'M', rec);
        return p.write(dir);
    }

    public static File writeStarCatalogue(File dir) throws IOException {
        // Duration 0, so SENSING_STOP equals SENSING_START.
        Product p = new Product("GOM_CAT_AX", REF_DOC, 0);
        p.sph = q("SPH_DESCRIPTOR", "GOM_CAT_AX SPECIFIC HEADER", 28) + blank(39);
        // One 8-byte record: the star count 5, then the value 1.
        Records gen = new Records(8);
        gen.u4(GOM_STARS).u4(1);
        p.add("CAT_GENERAL", 'G', gen);
        // Each star record is a 4-byte id, two 8-byte doubles and two 4-byte floats: 28 bytes.
        Records stars = new Records(28);
        for (int r = 1; r <= GOM_STARS; r++) {
            stars.u4(gomStarId(r)).d(gomRightAscension(r)).d(gomDeclination(r)).fl(gomMagnitude(r)).fl(gomTemperature(r));
        }
        p.add("CAT_STAR_INFORMATION", 'A', stars);
        return p.write(dir);
    }

    public static File writeSciaL1b(File dir) throws IOException {
        // The start second of state 2 plus one, 60 + 1 = 61 s. The last nadir record is stamped at
        // 61 s.
        Product p = new Product("SCI_NL__1P", REF_DOC, sciStateSeconds(SCI_STATES) + 1);
        p.sph = q("SPH_DESCRIPTOR", "SCI_NL__1P SPECIFIC HEADER", 28) + blank(39);
        // STATES, GEOLOCATION and INSTRUMENT_PARAMS have fixed record sizes that bytes() checks.
        // NADIR is variable-length (-1), so its count is set explicitly when it is added.
        Records states = new Records(1385), geo = new Records(49), inst = new Records(213), nadir = new Records(-1);
        for (int s = 1; s <= SCI_STATES; s++) {
            // One STATES record is 28 header bytes, 64 cluster slots of 17 bytes, 7 bytes of
            // counts, two 64-entry u2 tables and 3 u2: 28 + 1088 + 7 + 256 + 6 = 1385, the size
            // declared above.
            states.utc(sciStateSeconds(s)).u1(0).u1(0).fl(0.1f * s).u2(SCI_MEAS_CAT).u2(SCI_STATE_ID)
                  .u2(2).u2(1).u2(SCI_CLUSTERS);
            // Only the first SCI_CLUSTERS slots carry nonzero values. The remaining slots are
            // zero-filled, which keeps every record at its fixed size.
            for (int c = 0; c < 64; c++) {          // clus_config
                boolean used = c < SCI_CLUSTERS;
                states.u1(used ? c + 1 : 0).u1(used ? c + 1 : 0).u2(0).u2(used ? 4 : 0).fl(used ? 0.0625f : 0)
                      .u2(used ? 1 : 0).u2(used ? 1 : 0).u2(used ? 1 : 0).u1(used ? 1 : 0);
            }
            states.u1(1).u2(SCI_DSR_PER_STATE).u2(2 * SCI_DSR_PER_STATE).u2(1); // mds_type nadir, num_rep_geo, num_pmd (per record 1 + 1), num_diff_intg_times
            for (int k = 0; k < 64; k++) states.u2(k == 0 ? 1 : 0);   // intg_times
            for (int k = 0; k < 64; k++) states.u2(k == 0 ? 1 : 0);   // num_pol_per_intg
            states.u2(SCI_DSR_PER_STATE).u2(SCI_DSR_PER_STATE).u2(SCI_NADIR_DSR); // num_pol, num_dsr, len_dsr

            // A geolocation record is 12 + 1 + 4 bytes, then 4 latitude/longitude pairs, 49 bytes
            // in all. State s gives latitudes 50+s, 50+s, 51+s, 51+s and longitudes 10, 11, 10,
            // 11.
            geo.utc(sciStateSeconds(s)).u1(0).fl(0.1f * s);
            for (int c = 0; c < 4; c++) geo.geo(50 + s + c / 2).geo(10 + c % 2);

            for (int j = 0; j < SCI_DSR_PER_STATE; j++) {
                // n numbers the nadir records 1..4 across both states (state 2, j = 1 gives 4) and
                // seeds clus_dat.
                int n = (s - 1) * SCI_DSR_PER_STATE + j + 1;
                // Records of a state are one second apart. The u4 after the UTC is the record's
                // own length, SCI_NADIR_DSR.
                nadir.utc(sciStateSeconds(s) + j).u4(SCI_NADIR_DSR).u1(0);
                for (int c = 0; c < 8; c++) nadir.u1(1);       // scale_factor
                nadir.u1(0);                                   // sat_flag
                for (int c = 0; c < SCI_CLUSTERS; c++) nadir.u1(0); // red_grass_flag
                nadir.u1(0);                                   // sun_glint_flag
                nadir.fl(1.5f);                                // geo: pos_esm, angles, heights, points
                for (int k = 0; k < 3; k++) nadir.fl(30);
                for (int k = 0; k < 3; k++) nadir.fl(120);
                for (int k = 0; k < 3; k++) nadir.fl(10);
                for (int k = 0; k < 3; k++) nadir.fl(90);
                nadir.fl(800).fl(6371).geo(50 + s).geo(10 + j);
                for (int c = 0; c < 4; c++) nadir.geo(50 + s + c / 2).geo(10 + j + c % 2);
                nadir.geo(50 + s).geo(10 + j);
                nadir.u2(j).u4(1000 * s + j);                  // l0_header
                for (int k = 0; k < SCI_INT_PMD; k++) nadir.fl(0.5f * k);
                for (int k = 0; k < 48; k++) nadir.fl(k < 12 ? 0.25f : k < 24 || k >= 36 ? 0.01f : -0.25f); // frac_pol q, err, u, err
                for (int k = 0; k < 13; k++) nadir.fl(300 + 50 * k);
                for (int k = 0; k < 3; k++) nadir.fl(1);
                for (int k = 0; k < SCI_CLUS_DAT; k++) nadir.u1(sciClusDat(n, k));
            }
        }
        // The single INSTRUMENT_PARAMS record adds up to the declared 213 bytes. Its floats and
        // flags are mixed with T and F strings that a() writes one byte per character.
        inst.u1(2);
        for (int k = 0; k < 13; k++) inst.fl(k < 3 ? 0.5f * k : 0);
        inst.fl(0).u1(1).u1(2).a("TTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTT").a("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF").a("TTTTTTTT").a("FFFFFFFF");
        for (int k = 0; k < 8; k++) inst.fl(1.5f);
        inst.fl(0.1f).fl(0.2f).u1(2).fl(1750).a("TTTTTTTTTTTT").a("T").a("TTTTTTTT").fl(197.5f).fl(189.5f);
        // Each size is one record's bytes, so bytes() rejects any data set that is not a whole
        // number of records. PPG_ETALON, for example, is 4 + 4 + 1 = 9 bytes per pixel.
        Records quality = new Records(13), ppg = new Records(9 * SCI_PIXELS), base = new Records(4 * SCI_PIXELS),
                sun = new Records(2 + 8 * SCI_PIXELS), slit = new Records(7);
        for (int s = 1; s <= SCI_STATES; s++) quality.utc(sciStateSeconds(s)).u1(0);
        for (int k = 0; k < SCI_PIXELS; k++) ppg.fl(1);
        for (int k = 0; k < SCI_PIXELS; k++) ppg.fl(1);
        for (int k = 0; k < SCI_PIXELS; k++) ppg.u1(0);
        for (int k = 0; k < SCI_PIXELS; k++) base.fl(sciWavelength(k));
        sun.a("D0");
        for (int k = 0; k < SCI_PIXELS; k++) sun.fl(sciWavelength(k));
        for (int k = 0; k < SCI_PIXELS; k++) sun.fl(1);
        slit.u2(512).u1(1).fl(0.2f);
        // Calibration data for the Level 1c options: no leakage, unit radiance sensitivity, no
        // polarisation sensitivity, spectral polynomials giving sciWavelength for both orbit phases.
        Records leakConst = new Records(4 * (5 * SCI_PIXELS + 28)), leakVar = new Records(4 * (1 + 10 + 2 * 3072 + 2 * SCI_PIXELS + 18)),
                spectral = new Records(4 + 160 + 16 + 32), polNadir = new Records(4 + 8 * SCI_PIXELS), radNadir = new Records(4 + 4 * SCI_PIXELS),
                polLimb = new Records(8 + 8 * SCI_PIXELS), radLimb = new Records(8 + 4 * SCI_PIXELS);
        // The leakage sizes are 4 times the float counts, so these loops of zero floats fill
        // exactly one record each.
        for (int k = 0; k < 5 * SCI_PIXELS + 28; k++) leakConst.fl(0);
        for (int k = 0; k < 1 + 10 + 2 * 3072 + 2 * SCI_PIXELS + 18; k++) leakVar.fl(0);
        // One spectral calibration record for each phase, 0 and 1, of 4 + 160 + 16 + 32 = 212
        // bytes. Each channel starts at sciWavelength(1024 * ch) and steps 0.2 nm per pixel, so
        // channel 1 pixel 0 is 240 + 204.8 = 444.8 nm.
        for (int phase = 0; phase < 2; phase++) {
            spectral.fl(phase);
            for (int ch = 0; ch < 8; ch++) spectral.fl(sciWavelength(1024 * ch)).fl(0.2f).fl(0).fl(0).fl(0);
            for (int ch = 0; ch < 8; ch++) spectral.u2(10);
            for (int ch = 0; ch < 8; ch++) spectral.fl(0.01f);
        }
        // Three records per sensitivity data set, one per ESM angle. The limb records carry a
        // second leading float, hence their extra 4 bytes.
        for (int r = 0; r < SCI_SENS_RECORDS; r++) {
            polNadir.fl(sciSensEsm(r));
            for (int k = 0; k < 2 * SCI_PIXELS; k++) polNadir.fl(0);
            radNadir.fl(sciSensEsm(r));
            for (int k = 0; k < SCI_PIXELS; k++) radNadir.fl(1);
            polLimb.fl(sciSensEsm(r)).fl(0);
            for (int k = 0; k < 2 * SCI_PIXELS; k++) polLimb.fl(0);
            radLimb.fl(sciSensEsm(r)).fl(0);
            for (int k = 0; k < SCI_PIXELS; k++) radLimb.fl(1);
        }
        // DSDs are added in SCI_DSDS order, so each data set keeps its position in that list. A
        // name not built here gets a NOT USED DSD, typed 'M' for LIMB, OCCULTATION and MONITORING
        // and 'G' otherwise. NADIR gets its count of 2 * 2 = 4 explicitly because its record size
        // is -1.
        for (String name : SCI_DSDS) {
            if (name.equals("SUMMARY_QUALITY")) p.add(name, 'A', quality);
            else if (name.equals("PPG_ETALON")) p.add(name, 'G', ppg);
            else if (name.equals("SPECTRAL_BASE")) p.add(name, 'G', base);
            else if (name.equals("SUN_REFERENCE")) p.add(name, 'G', sun);
            else if (name.equals("SLIT_FUNCTION")) p.add(name, 'G', slit);
            else if (name.equals("LEAKAGE_CONSTANT")) p.add(name, 'G', leakConst);
            else if (name.equals("LEAKAGE_VARIABLE")) p.add(name, 'G', leakVar);
            else if (name.equals("SPECTRAL_CALIBRATION")) p.add(name, 'G', spectral);
            else if (name.equals("POL_SENS_NADIR")) p.add(name, 'G', polNadir);
            else if (name.equals("RAD_SENS_NADIR")) p.add(name, 'G', radNadir);
            else if (name.equals("POL_SENS_LIMB")) p.add(name, 'G', polLimb);
            else if (name.equals("RAD_SENS_LIMB")) p.add(name, 'G', radLimb);
            else if (name.equals("GEOLOCATION")) p.add(name, 'A', geo);
            else if (name.equals("INSTRUMENT_PARAMS")) p.add(name, 'G', inst);
            else if (name.equals("STATES")) p.add(name, 'A', states);
            else if (name.equals("NADIR")) p.add(name, 'M', nadir.count(SCI_STATES * SCI_DSR_PER_STATE));
            else p.add(name, name.equals("LIMB") || name.equals("OCCULTATION") || name.equals("MONITORING") ? 'M' : 'G', null);
        }
        return p.write(dir);
    }

    /** MIPAS level 1: spectral points of bands a, ab, b, c, d in the SPH. */
    public static final int[] MIP_POINTS_PER_BAND = { 15001, 2801, 9201, 4801, 12801 };

    /**
     * Only the SPH carries data here. Each band count is formatted %+011d, 11 characters with the
     * sign (15001 becomes +0000015001). No data sets are added, so NUM_DSD is 0.
     */
    public static File writeMipasL1(File dir) throws IOException {
        Product p = new Product("MIP_NL__1P", REF_DOC, 0);
        StringBuilder points = new StringBuilder("NUM_POINTS_PER_BAND=");
        for (int n : MIP_POINTS_PER_BAND) points.append(String.format("%+011d", n));
        p.sph = q("SPH_DESCRIPTOR", "MIP_NL__1P SPECIFIC HEADER", 28) + points + "\n" + blank(39);
        return p.write(dir);
    }

    // ------------------------------------------------------------------ writing

    /** A product: type, header values and its data sets in DSD order. */
    static class Product {
        final String type, refDoc;
        /**
         * Seconds from the start to SENSING_STOP, also printed as 8 digits in the file name.
         */
        final int durationSeconds;
        /**
         * Set by each writer before write(). Its length, plus 280 per DSD, gives SPH_SIZE.
         */
        String sph;
        /**
         * Each entry is {name, DS type as Character, Records or null}. Insertion order is DSD
         * order and data order.
         */
        final List<Object[]> dataSets = new ArrayList<Object[]>();

        Product(String type, String refDoc, int durationSeconds) {
            this.type = type;
            this.refDoc = refDoc;
            this.durationSeconds = durationSeconds;
        }

        /** A data set; records null gives a DSD with no data attached. */
        void add(String name, char dsType, Records records) {
            dataSets.add(new Object[] { name, Character.valueOf(dsType), records });
        }

        /**
         * A 10-character type gives a 62-character name, for example
         * MER_RR__1PNPDE20030101_000000_000000032012_00000_00000_0000.N1 for 3 seconds. This
         * exactly fills the 62-character PRODUCT field of the MPH.
         */
        String name() {
            return type + "NPDE20030101_000000_" + String.format("%08d", durationSeconds) + "2012_00000_00000_0000.N1";
        }

        File write(File dir) throws IOException {
            int nDsd = dataSets.size();
            // SPH_SIZE counts the SPH text and every DSD, including the NOT USED ones.
            int sphSize = sph.length() + 280 * nDsd;
            // The first data set follows the MPH and SPH. In the GOM sample the SPH is 46 + 40 + 2
            // * 280 = 646 characters, so its data starts at 1247 + 646 = 1893.
            long offset = 1247 + sphSize;
            StringBuilder dsds = new StringBuilder();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            int attached = 0;
            for (Object[] ds : dataSets) {
                Records r = (Records) ds[2];
                // An unattached data set gets zero offset, size and counts and adds no bytes. It
                // counts in NUM_DSD but not in NUM_DATA_SETS.
                if (r == null) {
                    dsds.append(dsd((String) ds[0], (Character) ds[1], "NOT USED", 0, 0, 0, 0));
                    continue;
                }
                byte[] b = r.bytes();
                // Each offset advances by the previous data set's byte size, so data sets lie back
                // to back in DSD order. In the GOM sample, CAT_STAR_INFORMATION starts at 1893 + 8
                // = 1901.
                dsds.append(dsd((String) ds[0], (Character) ds[1], "", offset, b.length, r.count(), r.size));
                data.write(b);
                offset += b.length;
                attached++;
            }
            // After the loop, offset is the whole file size, written as TOT_SIZE (2041 for the GOM
            // sample). This is why the MPH is built last.
            String ascii = mph(offset, sphSize, nDsd, attached) + sph + dsds;
            File file = new File(dir, name());
            OutputStream out = new FileOutputStream(file);
            try {
                // The headers are ASCII, so each character is one byte and the character counts
                // above are byte offsets.
                out.write(ascii.getBytes("US-ASCII"));
                data.writeTo(out);
            } finally {
                out.close();
            }
            return file;
        }

        String mph(long totSize, int sphSize, int nDsd, int nDataSets) {
            String t = DATE + " 00:00:00.000000";
            // Minutes and seconds past midnight: 61 s gives 00:01:01. This expects a duration
            // under 3600 s.
            String stop = String.format("%s 00:%02d:%02d.000000", DATE, durationSeconds / 60, durationSeconds % 60);
            String m = q("PRODUCT", name(), 62) + "PROC_STAGE=N\n" + q("REF_DOC", refDoc, 23) + blank(40)
                    + q("ACQUISITION_STATION", "SAMPLE", 20) + q("PROC_CENTER", "TEST", 6)
                    + q("PROC_TIME", t, 27) + q("SOFTWARE_VER", "SAMPLES/1.0", 14) + blank(40)
                    + q("SENSING_START", t, 27) + q("SENSING_STOP", stop, 27) + blank(40)
                    + "PHASE=2\n" + i("CYCLE", 12, 4, "") + i("REL_ORBIT", 0, 6, "") + i("ABS_ORBIT", 0, 6, "")
                    + q("STATE_VECTOR_TIME", t, 27) + "DELTA_UT1=+.000000<s>\n"
                    + "X_POSITION=+0000000.000<m>\nY_POSITION=+0000000.000<m>\nZ_POSITION=+0000000.000<m>\n"
                    + "X_VELOCITY=+0000.000000<m/s>\nY_VELOCITY=+0000.000000<m/s>\nZ_VELOCITY=+0000.000000<m/s>\n"
                    + q("VECTOR_SOURCE", "FP", 2) + blank(40)
                    + q("UTC_SBT_TIME", t, 27) + i("SAT_BINARY_TIME", 0, 11, "") + i("CLOCK_STEP", 0, 11, "<ps>") + blank(32)
                    + q("LEAP_UTC", t, 27) + i("LEAP_SIGN", 0, 4, "") + "LEAP_ERR=0\n" + blank(40)
                    + "PRODUCT_ERR=0\n" + i("TOT_SIZE", totSize, 21, "<bytes>") + i("SPH_SIZE", sphSize, 11, "<bytes>")
                    + i("NUM_DSD", nDsd, 11, "") + i("DSD_SIZE", 280, 11, "<bytes>") + i("NUM_DATA_SETS", nDataSets, 11, "")
                    + blank(40);
            // write() assumes exactly 1247 characters for the data offsets. Since q and i pad but
            // never cut, any value longer than its field, such as a long refDoc, fails here.
            if (m.length() != 1247) throw new IllegalStateException("MPH length " + m.length());
            return m;
        }
    }

    static String dsd(String name, char type, String file, long offset, long size, int num, int dsrSize) {
        String d = q("DS_NAME", name, 28) + "DS_TYPE=" + type + "\n" + q("FILENAME", file, 62)
                 + i("DS_OFFSET", offset, 21, "<bytes>") + i("DS_SIZE", size, 21, "<bytes>")
                 + i("NUM_DSR", num, 11, "") + i("DSR_SIZE", dsrSize, 11, "<bytes>") + blank(32);
        // DSD_SIZE and SPH_SIZE assume 280 characters. A name over 28 characters or an oversized
        // number makes the DSD longer and throws here.
        if (d.length() != 280) throw new IllegalStateException("DSD length " + d.length());
        return d;
    }

    /** KEY="value" padded to n characters. */
    static String q(String key, String value, int n) {
        // Pads but never truncates. q("PROC_CENTER", "TEST", 6) gives PROC_CENTER="TEST  " and a
        // newline.
        StringBuilder b = new StringBuilder(value);
        while (b.length() < n) b.append(' ');
        return key + "=\"" + b + "\"\n";
    }

    /** KEY=+000n with n characters including the sign, then the unit. */
    static String i(String key, long value, int n, String unit) {
        // The width n includes the sign, and zeros pad after it: i("NUM_DSD", 2, 11, "") gives
        // NUM_DSD=+0000000002.
        return key + "=" + String.format("%+0" + n + "d", value) + unit + "\n";
    }

    /** KEY=+NNNNNNN.NNN then the unit. */
    static String f(String key, double value, String unit) {
        // Locale.ROOT keeps the decimal point a dot in any default locale. 60 gives +0000060.000,
        // 12 characters.
        return key + "=" + String.format(java.util.Locale.ROOT, "%+012.3f", value) + unit + "\n";
    }

    /**
     * n spaces and a newline, n + 1 characters in all, so blank(40) adds 41 to the MPH length.
     */
    static String blank(int n) {
        StringBuilder b = new StringBuilder();
        while (b.length() < n) b.append(' ');
        return b + "\n";
    }

    /** Big-endian records of one data set; size -1 for variable-length records. */
    static class Records {
        final int size;
        /**
         * Stays -1 until count(n) is called. After that, count() returns n instead of dividing the
         * byte total by size.
         */
        private int count = -1;
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final DataOutputStream out = new DataOutputStream(bytes);

        Records(int size) { this.size = size; }

        Records count(int n) { count = n; return this; }

        /**
         * Without an explicit count, 140 bytes of 28-byte star records give 5. A variable-length
         * set must call count(n), or the division by -1 gives a negative count.
         */
        int count() { return count >= 0 ? count : bytes.size() / size; }

        byte[] bytes() {
            // A writer that puts out a partial record fails here, instead of writing a product
            // whose record count and data disagree. Variable-length sets skip this check.
            if (size > 0 && bytes.size() % size != 0) throw new IllegalStateException("record size " + size + " / " + bytes.size());
            return bytes.toByteArray();
        }

        /** UtcTransport: MJD2000 days, seconds, microseconds. */
        Records utc(int seconds) throws IOException { out.writeInt(DAY); out.writeInt(seconds); out.writeInt(0); return this; }
        Records u1(int v) throws IOException { out.writeByte(v); return this; }
        /**
         * writeShort keeps the low 16 bits, so 0xC002 is written as bytes C0 02 even though it
         * exceeds Short.MAX_VALUE. u1 likewise keeps the low 8 bits.
         */
        Records u2(int v) throws IOException { out.writeShort(v); return this; }
        /**
         * The cast keeps the low 32 bits of the long.
         */
        Records u4(long v) throws IOException { out.writeInt((int) v); return this; }
        Records fl(float v) throws IOException { out.writeFloat(v); return this; }
        Records d(double v) throws IOException { out.writeDouble(v); return this; }
        /** GeoCoordinate: degrees in units of 1e-6. */
        Records geo(double deg) throws IOException { out.writeInt((int) Math.round(deg * 1e6)); return this; }
        /**
         * writeBytes writes the low byte of each char, one byte per character, so only ASCII text
         * keeps its meaning.
         */
        Records a(String s) throws IOException { out.writeBytes(s); return this; }
    }
}
