/*
 * Converts the measurement records of one instrument state into calibrated output records, each
 * written at a computed position of a random-access output file. processGranule drives the work.
 * It sizes and writes the cluster, PMD and fractional-polarisation headers, then runs
 * processRecord on each record of the state; processRecord decodes every selected cluster's pixels
 * and applies the corrections the user selection enables. Corrected values are gathered per
 * cluster, in memory or in scratch files, and copied behind their headers once all records are
 * read. Subclasses supply repetition counts, geolocation bytes, radiometric and
 * polarisation-sensitivity parameters and the cluster selection. Most methods read the shared
 * gads.stateGADS and clusterCon cursors, so their results depend on the setIndex call made just
 * before them.
 */
package synerio.scia.level1c;

import synerio.io.SciaGranule;
import synerio.scia.level1c.GADSHolder.ClusterCon;
import synerio.scia.level1c.GADSHolder.LeakageVarGADS;
import synerio.scia.level1c.GADSHolder.StatesGADS;
import synerio.types.BooleanFlag;
import synerio.types.UtcTransport;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Vector;

import sama.dataset.DataSetRecord;
import sama.dataset.Field;
import sama.dataset.types.FloatFl;
import sama.dataset.types.IntegerS1;
import sama.dataset.types.IntegerS2;
import sama.dataset.types.IntegerU1;
import sama.dataset.types.IntegerU2;
import sama.dataset.types.IntegerU4;
import sama.lang.IntegerNumber;

/**
 * The basic and common processing for all the MDSR records.
 */
public abstract class NewMDSRProcessor {

	private static final boolean DEBUG = false;

	private static final boolean OOC_BUG = DEBUG;
	private static final boolean TEST = false;
	/**
	 * Calibration and state tables. Its stateGADS, clusterCon, spectralGADS and leakageVarGADS
	 * members act as cursors moved by setIndex, so every read depends on the index set last.
	 */
	private final GADSHolder gads;
	protected DataSetRecord datasetRecord;
	/**
	 * Decides which outputs are written and which correction steps run; processRecord checks each
	 * step once per pixel.
	 */
	private final UserSelection userSelection;
	/**
	 * Destination of all output; every write here is preceded by a seek to a position computed by
	 * the caller or by writeHeaderInformation.
	 */
	private final RandomAccessFile outFile;
	/**
	 * The full spectrum is 8 channels of 1024 pixels (8 * 1024 = 8192), so a global pixel index is
	 * (chan_num - 1) * 1024 + start pixel throughout.
	 */
	protected static final int WHOLE_SPECTRUM = 8192;
	protected static final int ONE_CHANNEL = 1024;
	protected static final int NO_CHANNELS = 8;
	protected static final int NO_PMD = 14;
	/**
	 * Bytes per fractional-polarisation entry. Also the width of the header block holding
	 * intg_times and num_pol_per_intg, which writeFracPolHeader copies as two 128-byte parts.
	 */
	protected static final int SIZE_FRACPOL = 256;
	/**
	 * Row numbers of the three-row polarisation arrays: wavelength, Q, U. POL_SIZE is the row
	 * count.
	 */
	private static final int WAVE_INDEX = 0;
	private static final int Q_INDEX = 1;
	private static final int U_INDEX = 2;
	private static final int POL_SIZE = 3;
	/**
	 * Sum of the field widths writeless PMD header fields written by writePMDHeader: 12 + 4 + 1 +
	 * 4 + 2 + 2 + 2 + 2 + 2 = 31 bytes.
	 */
	private static final int PMD_HEADER_SIZE = 12 + 4 + 1 + 4 + 2 + 2 + 2 + 2 + 2;
	/**
	 * Matches writeFracPolHeader: 33 bytes of scalar fields plus two 128-byte blocks gives 289.
	 * calLengthFrac counts the same header bytes.
	 */
	private static final int FRAC_POL_HEADER_SIZE = 289;
	/**
	 * Polarisation points per entry. do_pol_point, frac_pol_vals_q/u and err_q/u are read at
	 * indices 0 to 11.
	 */
	private static final int NO_POL_POINTS = 12;

	/**
	 * Marker for a missing GDF parameter. It is compared with float values, so only an exact -99
	 * counts as missing.
	 */
	private static final int GDF_ERROR_VALUE = -99;
	/**
	 * Cursor over the source records; setIndex refreshes its raw bytes, cluster offset and scale
	 * factors.
	 */
	protected MDSR rec_handle;

	/**
	 * Measurement-type codes compared with getType() and with the type field. MONITORING skips the
	 * PMD, fractional-polarisation, polarisation and radiometric outputs.
	 */
	public static final int NADIR = 0;

	public static final int LIMB = 1;

	public static final int OCCULTATION = 3;

	public static final int MONITORING = 4;

	public static final int ALL = 5;

	/** Temp variables **/
	private final IntegerS1 temps1 = new IntegerS1();
	/**
	 * Read directly by the PMD and frac-pol size checks in processGranule and by applyLeakage;
	 * every other mode check calls getType() instead.
	 */
	protected int type = NADIR;

	/**
	 * Reusable codecs for fixed-width values. They are shared across methods to avoid allocations,
	 * and each use overwrites the previous value.
	 */
	private final IntegerS2 temps2 = new IntegerS2();
	private final IntegerU2 tempU2 = new IntegerU2();
	private final IntegerU4 tempU4 = new IntegerU4();

	private final BooleanFlag tempBool = new BooleanFlag();

	private final FloatFl tempfl = new FloatFl();

	/**
	 * Decoders for the 4-byte pixel layout: a 1-byte memory-effect count, a 2-byte signal and a
	 * 1-byte straylight value.
	 */
	private final IntegerS1 mem_eff_Int = new IntegerS1();
	private final IntegerU2 pixel_Int = new IntegerU2();
	private final IntegerU1 stray_Int = new IntegerU1();
	private final IntegerU4 tempIntU4 = new IntegerU4();
	private SciaDebug sciaDebug = null;
	/**
	 * Output pair of applyLeakage: [0] is the corrected signal and [1] is its error.
	 */
	private final double[] ret_val = new double[2];
	/**
	 * Wavelength of every pixel. processSpectral fills it, and it is reused for each granule
	 * instead of being reallocated.
	 */
	private final double[] lambdaGrid = new double[WHOLE_SPECTRUM];
	/**
	 * Scratch space for calculateGDF samples. It has 2 * 8192 / 8 = 2048 slots, far more than the
	 * roughly 15 points the sampling loop produces.
	 */
	private final double[] GDF_Q = new double[2 * WHOLE_SPECTRUM / 8];
	private final double[] GDF_U = new double[2 * WHOLE_SPECTRUM / 8];
	private final double[] GDF_lambda = new double[2 * WHOLE_SPECTRUM / 8];
	/**
	 * Interpolated Q and U per pixel for the repetition being handled. interpolateFractionPolar
	 * writes them and getPolarisationResponse reads them straight after.
	 */
	private final double[] q = new double[WHOLE_SPECTRUM];
	private final double[] u = new double[WHOLE_SPECTRUM];
	/**
	 * Polarisation sensitivities per pixel: row 0 pairs with Q and row 1 with U.
	 * getPolarSensitivityParameters fills them.
	 */
	private final float[][] mus = new float[2][WHOLE_SPECTRUM];
	/**
	 * One four-character stray-light mode per channel, cut from do_stray_lc_cha. applyLeakage
	 * compares these with "LIMB" and "ALL".
	 */
	private final String[] strayLightInd = new String[NO_CHANNELS];
	/**
	 * One-channel scratch arrays for the Akima interpolation in interpolateFractionPolar.
	 */
	private final double[] qchan = new double[ONE_CHANNEL];
	private final double[] uchan = new double[ONE_CHANNEL];
	private final double[] lamchan = new double[ONE_CHANNEL];
	/**
	 * Whether each cluster of the state is selected. Output slots p count true entries only, so
	 * every loop that fills or reads clusData or file_pos must skip false entries the same way.
	 */
	private final boolean[] clus_indexs;
	/**
	 * True keeps cluster output in memory. Occultation instances set it false and route output
	 * through scratch files.
	 */
	private boolean buffer = true;
	/**
	 * Starting number for scratch file names; createScratchFile raises it until the name is
	 * unused.
	 */
	private int randData = 0;

	/**
	 * Splits the stray-light string into eight 4-character fields, so do_stray_lc_cha needs at
	 * least 32 characters. getType(), getClusterIndexs() and, through MDSR, getDefaultGeo() run
	 * before subclass field initialisers, so their results can depend only on constants or
	 * arguments.
	 */
	public NewMDSRProcessor(GADSHolder gads, DataSetRecord datasetRecord, UserSelection userSelection,
			RandomAccessFile outFile) {
		this.gads = gads;
		this.datasetRecord = datasetRecord;
		this.userSelection = userSelection;
		this.outFile = outFile;

		rec_handle = new MDSR(datasetRecord);
		for (int i = 0; i < NO_CHANNELS; i++) {
			strayLightInd[i] = gads.staticGADS.do_stray_lc_cha.substring(i * 4, (i + 1) * 4);
		}

		// Occultation output goes through scratch files. The random start number from 0 to 9
		// varies the file names between runs.
		if (getType() == OCCULTATION) {
			buffer = false;
			randData = (int) Math.floor(Math.random() * 10);
		}
		clus_indexs = getClusterIndexs(userSelection);
	}

	/**
	 * Leaves datasetRecord and rec_handle unset, and buffer stays true for every type.
	 * processGranule dereferences rec_handle, so a subclass using this constructor must assign it.
	 */
	public NewMDSRProcessor(GADSHolder gads, UserSelection userSelection, RandomAccessFile outFile) {
		this.gads = gads;
		this.userSelection = userSelection;
		this.outFile = outFile;

		for (int i = 0; i < NO_CHANNELS; i++) {
			strayLightInd[i] = gads.staticGADS.do_stray_lc_cha.substring(i * 4, (i + 1) * 4);
		}
		clus_indexs = getClusterIndexs(userSelection);
	}

	/**
	 * Returns how many readouts of an integration time one record holds. It is called with clus
	 * null for per-integration-time counts and with the cluster for per-cluster counts. Both forms
	 * must agree, because pol_position indexes table rows built from the null form.
	 */
	protected abstract int getRepition(int repitioncoeff, int intg_time, GADSHolder.StatesGADS stateAds,
			GADSHolder.ClusterCon clus);

	/**
	 * Bytes of one geolocation entry; used to size every geo buffer and output section.
	 */
	protected abstract int getGeoLength();

	/**
	 * Geolocation bytes of one cluster in the current record. In memory mode processRecord copies
	 * repitions * getGeoLength() bytes from the result; in scratch mode it writes the whole array.
	 */
	protected abstract byte[] getClusterGeo(MDSR recordHandle, GADSHolder.StatesGADS stateAds,
			GADSHolder.ClusterCon clus);

	protected abstract int getType();

	/**
	 * Fills retValues with per-pixel radiometric sensitivities (WHOLE_SPECTRUM entries) for one
	 * integration time and repetition. processRecord divides the signal by these values.
	 */
	protected abstract void getRadiometricParams(MDSR recordHandle, int integTime, double[] lambda, GADSHolder gads,
			float[] retValues, int rep) throws IOException;

	/**
	 * Fills mus rows 0 and 1 with the Q and U sensitivity of each pixel, for the same integration
	 * time and repetition as the current q and u.
	 */
	protected abstract void getPolarSensitivityParameters(double[] lambda, MDSR recordHandle, int integTime,
			GADSHolder gads, float[][] mus, int rep) throws IOException;

	protected abstract Geo getDefaultGeo(DataSetRecord datasetRecord);

	/**
	 * Must return at least num_clus entries for every state processed, because it is indexed by
	 * cluster number without a bounds check.
	 */
	protected abstract boolean[] getClusterIndexs(UserSelection userSelection);

	/**
	 * Cursor over one source record. setIndex loads the raw bytes, cluster offset, record length
	 * and scale factors; setPolIndex then decodes one fractional-polarisation entry of that
	 * record. Field references are resolved once in the constructor.
	 */
	protected class MDSR {
		/** The dataset record holding the data */
		protected DataSetRecord dsr;
		/** The raw data of the current record */
		protected byte[] dsData;
		/** The position where the cluster data starts in the dataset buffer */
		protected int clusterOffset = 0;
		/**
		 * Its offset in the current record marks where the cluster pixel data begins.
		 */
		protected Field.Reference fldclusterOffset;

		/** The TIME_DATE record object */
		UtcTransport dsr_time = null;

		protected Field.Reference flddsr_time;
		/** GEO_EARTH array */
		protected Field.Reference fldgeo;

		/** The record length */
		int dsr_length = 0;
		protected Field.Reference flddsr_length;
		/** The GEO_EARTH record object */
		protected Geo geo;
		/** Quality flag */
		boolean quality_flag;
		protected Field.Reference fldquality_flag = null;
		/** Scale factors */
		int[] scale_factor = new int[8];
		protected Field.Reference fldscale_factor;
		/** Saturation flag */
		boolean sat_flag;
		protected Field.Reference fldsat_flag = null;
		/** Red grass flag */
		boolean red_grass_flag;
		protected Field.Reference fldred_grass_flag = null;
		/** Integrated PMD Values */
		float[] int_pmd;
		protected Field.Reference fldint_pmd;
		/** Solar glint present */
		boolean sun_glint_flag;
		protected Field.Reference fldsun_glint_flag = null;
		/** Repeated Fractional Polarisation values */
		float[] frac_pol;
		private final Field.Reference fldfrac_pol;
		/**
		 * Twelve polarisation points per entry. rep_wavlen holds 13 values, but only the first 12
		 * feed points and index 0 also feeds the GDF.
		 */
		float[] frac_pol_vals_q = new float[12];
		private final Field.Reference fldfrac_pol_vals_q;
		float[] err_q = new float[12];
		private final Field.Reference flderr_q;
		float[] frac_pol_vals_u = new float[12];
		private final Field.Reference fldfrac_pol_vals_u;
		float[] err_u = new float[12];
		private final Field.Reference flderr_u;
		float[] rep_wavlen = new float[13];
		private final Field.Reference fldrep_wavlen;
		/**
		 * GDF parameters in the order p_bar, beta, w0, as GdfValue.addTo reads them.
		 */
		float[] gdf_para = new float[3];
		private final Field.Reference fldgdf_para;

		/**
		 * A two-name getField addresses a sub-field of the repeated frac_pol structure;
		 * setPolIndex reads those references with an entry index.
		 */
		protected MDSR(DataSetRecord datasetrecord) {
			dsr = datasetrecord;
			fldgeo = datasetrecord.getField("geo");
			fldint_pmd = datasetrecord.getField("int_pmd");
			flddsr_time = datasetrecord.getField("dsr_time");
			fldclusterOffset = datasetrecord.getField("clus_dat");
			fldscale_factor = datasetrecord.getField("scale_factor");
			flddsr_length = datasetrecord.getField("dsr_length");

			fldfrac_pol = datasetrecord.getField("frac_pol");
			fldrep_wavlen = datasetrecord.getField("frac_pol", "rep_wavlen");
			fldgdf_para = datasetrecord.getField("frac_pol", "gdf_para");
			fldfrac_pol_vals_q = datasetrecord.getField("frac_pol", "frac_pol_vals_q");
			fldfrac_pol_vals_u = datasetrecord.getField("frac_pol", "frac_pol_vals_u");
			flderr_q = datasetrecord.getField("frac_pol", "err_q");
			flderr_u = datasetrecord.getField("frac_pol", "err_u");

			geo = getDefaultGeo(datasetrecord);
		}

		/**
		 * Leaves all references unset. setPolIndex needs the final polarisation references, so it
		 * cannot run on an instance built this way.
		 */
		protected MDSR() {
			fldfrac_pol = null;
			fldrep_wavlen = null;
			fldgdf_para = null;
			fldfrac_pol_vals_q = null;
			fldfrac_pol_vals_u = null;
			flderr_q = null;
			flderr_u = null;
		}

		/**
		 * Moves the dataset to record index and caches its values. It must run before anything
		 * reads dsData or clusterOffset. Only the first eight scale factors are read, one per
		 * channel.
		 */
		protected void setIndex(int index) throws IOException {
			dsr.setRecordIndex(index);
			clusterOffset = fldclusterOffset.getOffset();

			dsr_length = ((IntegerNumber) flddsr_length.getValue(0)).intValue();

			for (int i = 0; i < NO_CHANNELS; i++) {
				scale_factor[i] = ((IntegerNumber) fldscale_factor.getValue(i)).intValue();
			}
			// Raw bytes of the record; pixels are decoded from here starting at clusterOffset.
			dsData = dsr.getData();

		}

		/**
		 * Loads entry index of the frac_pol structure of the record selected by setIndex, which
		 * must have run first.
		 */
		private void setPolIndex(int index) {
			for (int i = 0; i < 13; i++) {
				rep_wavlen[i] = (float) fldrep_wavlen.getDoubleValue(index, i);
			}
			for (int i = 0; i < 3; i++) {
				gdf_para[i] = (float) fldgdf_para.getDoubleValue(index, i);
			}
			for (int i = 0; i < 12; i++) {
				// Q is negated on read, so every later use of Q, including GdfValue and the
				// interpolation, sees the sign-flipped value.
				frac_pol_vals_q[i] = (float) fldfrac_pol_vals_q.getDoubleValue(index, i) * -1;
				frac_pol_vals_u[i] = (float) fldfrac_pol_vals_u.getDoubleValue(index, i);
				err_q[i] = (float) flderr_q.getDoubleValue(index, i);
				err_u[i] = (float) flderr_u.getDoubleValue(index, i);
			}
		}

	}

	// ####################### Start of the Main method
	// Processing#########################
	protected long[] processGranule(SciaGranule granule, long pmd_file_pos, long fracpol_file_pos, long mds_file_pos)
			throws IOException {

		// Processes one state. Returns {frac-pol length, PMD length, cluster-section length,
		// selected cluster count}, or four zeros when the state has no records or any exception is
		// caught. Headers are written first, then the per-record data, then the cluster sections.
		System.out.println("Processing State Index " + granule.getIndex());
		StatesGADS stateAds = null;
		ClusterDataBuffer[] clusData = (ClusterDataBuffer[]) null;
		try {

			byte[] geoBuffer = (byte[]) null;
			Vector frac_polBuffer = null;
			long pmd_file_len = 0;
			long fracpol_file_len = 0;

			// Lengths are computed before the headers so writeHeaderInformation can store them;
			// the calls also move gads.stateGADS to this state.
			if (userSelection.isPMD() && type != MONITORING) {
				pmd_file_len = calLengthPMD(granule);
			}

			if (userSelection.isFracPol() && type != MONITORING) {
				fracpol_file_len = calLengthFrac(granule);
			}

			double[] lambda = lambdaGrid; // N.B. Do not use new array to avoid
											// costly memory
											// allocation

			if (userSelection.isSpectral()) {
				// Computes the wavelength scale for each pixel.
				gads.stateGADS.setIndex(granule.getIndex());
				// Picks the spectral calibration by the state's orbit phase, which is why
				// stateGADS is set just before.
				processSpectral(lambda);
			}

			// The records of this state occupy a contiguous index range starting at
			// getFirstMdsRecord.
			int record_count = granule.getMdsRecordCount();
			int record_index = granule.getFirstMdsRecord();
			int record_iter = record_index;

			gads.stateGADS.setIndex(granule.getIndex());
			// stateAds is the shared cursor itself, so later setIndex calls on its clusterCon
			// affect every reader.
			stateAds = gads.stateGADS;

			// A state without records would divide by zero in repitioncoeff, so it returns zeros
			// first.
			if (stateAds.num_dsr == 0) {
				return new long[4];
			}
			int no_of_polar = 0;
			// Example: dur_scan_phase 64 and num_dsr 4 give 16. Integer division drops any
			// remainder.
			int repitioncoeff = stateAds.dur_scan_phase / stateAds.num_dsr;
			// no_of_polar counts the readouts of all integration times in one record. It sets the
			// number of rows in the per-repetition correction tables that processRecord indexes by
			// pol_position.
			for (int i = 0; i < stateAds.num_diff_intg_times; i++) {
				no_of_polar = no_of_polar + getRepition(repitioncoeff, stateAds.intg_times[i], stateAds, null);

			}

			double[][] polar_correctionfactors = (double[][]) null;
			float[][] rad_values = (float[][]) null;

			// Each row covers the whole spectrum. getPolarisationResponse may later replace a row
			// with null when it has no polarisation data.
			if (userSelection.isPolarisation() && getType() != MONITORING) {
				polar_correctionfactors = new double[no_of_polar][WHOLE_SPECTRUM];
			}
			if (userSelection.isRadiometric() && getType() != MONITORING) {
				rad_values = new float[no_of_polar][WHOLE_SPECTRUM];
			}

			// Writes every header and returns, for each selected cluster in order, where its data
			// section starts.
			long[] file_pos = writeHeaderInformation(stateAds, pmd_file_pos, pmd_file_len, fracpol_file_pos,
					fracpol_file_len, mds_file_pos, lambda, this.gads);

			// Per-record PMD values and the frac-pol data are placed directly after their headers.
			pmd_file_pos = pmd_file_pos + PMD_HEADER_SIZE;
			fracpol_file_pos = fracpol_file_pos + FRAC_POL_HEADER_SIZE;

			clusData = new ClusterDataBuffer[file_pos.length];

			if (userSelection.isFracPol() && getType() != MONITORING) {
				// One buffer per integration time, sized for its entries across all records.
				// writeFractionalPolarisation fills one slice per record, and the whole set is
				// written after the loop.
				frac_polBuffer = new Vector(stateAds.num_diff_intg_times);
				for (int i = 0; i < stateAds.num_diff_intg_times; i++) {
					frac_polBuffer.addElement(new byte[stateAds.num_pol_per_intg[i] * SIZE_FRACPOL]);
				}
			}
			// Shared by the PMD and frac-pol outputs; holds num_rep_geo entries for the whole
			// state.
			if (userSelection.isFracPol() || userSelection.isPMD()) {

				geoBuffer = new byte[stateAds.num_rep_geo * getGeoLength()];

			}

			// p counts selected clusters only, giving each a slot. The same counting runs in the
			// flush loop, in processRecord and in writeHeaderInformation, so the slots line up.
			int p = 0;
			for (int i = 0; i < stateAds.num_clus; i++) {
				if (clus_indexs[i]) {
					stateAds.clusterCon.setIndex(i);

					int repitions = getRepition(repitioncoeff, stateAds.clusterCon.intgr_time, stateAds,
							stateAds.clusterCon);

					// Example: clus_len 10, 2 repetitions and 4 records give 10 * 4 * 2 * 4 = 320
					// bytes each for data and errors, plus getGeoLength() * 8 bytes of geo.
					clusData[p] = new ClusterDataBuffer(stateAds.clusterCon.clus_len * 4 * repitions
							* stateAds.num_dsr, getGeoLength() * repitions * stateAds.num_dsr, buffer, i);
					p++;
				}
			}

			LeakageVarGADS[] leakage_response = (LeakageVarGADS[]) null;

			if (userSelection.isLeakage()) {
				leakage_response = getLeakageResponse(stateAds);
			}

			Object[] darkMeasurment = (Object[]) null;
			// Limb states may use the last readout of the last record as a dark signal.
			// applyLeakage then subtracts that signal instead of the modelled leakage.
			if (gads.staticGADS.do_use_limb_dark.equals("t") && getType() == LIMB) {
				darkMeasurment = getLimbDarkMeasurment(granule, rec_handle, stateAds);
			}

			// index is the 0-based record number within the state. It positions each record's
			// slice in the frac-pol and geo buffers.
			for (; record_iter < record_index + record_count; record_iter++) {
				int index = record_iter - record_index;
				// Must precede every read of the record, including the frac-pol copy, the PMD copy
				// and the geo copy below.
				this.rec_handle.setIndex(record_iter);

				if (userSelection.isFracPol() && getType() != MONITORING) {
					writeFractionalPolarisation(frac_polBuffer, index, rec_handle, stateAds);
				}
				if (userSelection.isPMD() && getType() != MONITORING) {

					// Returns the advanced position, so the PMD values of consecutive records
					// follow each other.
					pmd_file_pos = writePMDValues(pmd_file_pos, rec_handle, stateAds);
				}

				processRecord(record_iter - record_index, this.rec_handle, stateAds, leakage_response, lambda, clusData,
						polar_correctionfactors, rad_values, granule, darkMeasurment);

				if (userSelection.isFracPol() || userSelection.isPMD()) {
					// Each record holds num_rep_geo / num_dsr entries. Example: 8 entries over 4
					// records gives 2 per record, copied to offset index * 2 * getGeoLength().
					int no_of_geo_per_rec = stateAds.num_rep_geo / stateAds.num_dsr * getGeoLength();
					System.arraycopy(this.rec_handle.dsData, this.rec_handle.fldgeo.getOffset(), geoBuffer, index
							* no_of_geo_per_rec, no_of_geo_per_rec);

				}
			}
			// Copies each selected cluster's data, then its errors, then its geo, starting at the
			// position returned by writeHeaderInformation.
			p = 0;
			for (int i = 0; i < stateAds.num_clus; i++) {
				if (clus_indexs[i]) {
					// Scratch mode: streams the three files in 1024-byte blocks, then closes the
					// writers and deletes the files.
					if (!buffer) {
						outFile.seek(file_pos[p]);
						FileInputStream dataStream = null;
						FileInputStream errorStream = null;
						FileInputStream geoStream = null;
						try {
							dataStream = new FileInputStream(clusData[p].dataTempFile);
							errorStream = new FileInputStream(clusData[p].errorTempFile);
							geoStream = new FileInputStream(clusData[p].geoTempFile);
						int block = 1024;
						byte[] byteBlock = new byte[block];

						int read = 0;

						while ((read = dataStream.read(byteBlock)) > 0) {
							outFile.write(byteBlock, 0, read);

						}
						while ((read = errorStream.read(byteBlock)) > 0) {
							outFile.write(byteBlock, 0, read);
						}
						while ((read = geoStream.read(byteBlock)) > 0) {
							outFile.write(byteBlock, 0, read);

						}
						} finally {
							closeQuietly(dataStream);
							closeQuietly(errorStream);
							closeQuietly(geoStream);
						}
						clusData[p].dataTempFileWriter.close();
						clusData[p].errorTempFileWriter.close();
						clusData[p].geoTempFileWriter.close();
						clusData[p].dataTempFile.delete();
						clusData[p].errorTempFile.delete();
						clusData[p].geoTempFile.delete();
						p++;
					} else {
						outFile.seek(file_pos[p]);

						// len and geolen equal the full buffer sizes, so whole buffers are
						// written.
						outFile.write(clusData[p].data, 0, clusData[p].len);
						outFile.write(clusData[p].error_data, 0, clusData[p].len);
						outFile.write(clusData[p].geo, 0, clusData[p].geolen);
						p++;
					}
				}
			}

			// Writes the integration-time buffers in order, followed by the geo buffer, at the
			// position just past the header.
			if (userSelection.isFracPol() && getType() != MONITORING) {

				outFile.seek(fracpol_file_pos);
				for (int i = 0; i < stateAds.num_diff_intg_times; i++) {
					byte[] arr = (byte[]) frac_polBuffer.elementAt(i);
					outFile.write(arr, 0, arr.length);
				}
				outFile.write(geoBuffer);
			}

			if (userSelection.isPMD() && getType() != MONITORING) {

				// pmd_file_pos now points past the last record's PMD values, so the geolocation
				// follows them.
				outFile.seek(pmd_file_pos);

				outFile.write(geoBuffer);
			}

			return new long[] { fracpol_file_len, pmd_file_len, calLengthClus(granule), get_no_of_MDSRs(granule) };
		} catch (Exception e) {
			// On failure, closes and deletes any scratch files already created. It walks the
			// selected clusters with the same slot counting as above and skips slots that were
			// never built.
			int p = 0;
			if (stateAds != null) {
				for (int i = 0; i < stateAds.num_clus; i++) {

					if (clusData != null) {
						if (clus_indexs != null) {
							if (clus_indexs[i]) {
								if (clusData[p] != null) {
									closeQuietly(clusData[p].dataTempFileWriter);
									closeQuietly(clusData[p].errorTempFileWriter);
									closeQuietly(clusData[p].geoTempFileWriter);
									if (clusData[p].dataTempFile != null) {
										clusData[p].dataTempFile.delete();
									}

									if (clusData[p].errorTempFile != null) {
										clusData[p].errorTempFile.delete();
									}

									if (clusData[p].geoTempFile != null) {
										clusData[p].geoTempFile.delete();
									}

								}
								p++;
							}

						}

					}

				}
			}
			System.out.println(" Error processing State Number " + granule.getIndex());

			return new long[4];
		}

	}

	/**
	 * Reads the last readout of each selected cluster in the state's final record, decoding pixels
	 * the same way processRecord does and applying the memory-effect correction if selected.
	 * Returns one double[] per cluster index, with null for unselected clusters. It leaves record
	 * on the last record, and the main loop moves it again.
	 */
	private final Object[] getLimbDarkMeasurment(SciaGranule granule, MDSR record, StatesGADS stateAds)
			throws IOException {
		double data = 0;

		int lastRecord = granule.getFirstMdsRecord() + granule.getMdsRecordCount() - 1;
		record.setIndex(lastRecord);

		int repitioncoeff = stateAds.dur_scan_phase / stateAds.num_dsr;
		int offSet = record.clusterOffset;

		Object[] darkMeasurement = new Object[stateAds.num_clus];
		for (int i = 0; i < stateAds.num_clus; i++) {

			ClusterCon clus = stateAds.clusterCon;
			clus.setIndex(i);

			int repitions = getRepition(repitioncoeff, clus.intgr_time, stateAds, clus);
			if (clus_indexs[i]) {

				int mem_eff = 0;
				int straylight = 0;
				int start_pixel = clus.start_pix + (clus.chan_num - 1) * 1024;

				for (int rep = 0; rep < repitions; rep++) {

					// Earlier repetitions are skipped by byte count: 5 bytes per pixel for data
					// types other than 1 and 3, and 4 bytes for types 1 and 3.
					if (rep == (repitions - 1)) {
						double[] values = new double[clus.clus_len];
						for (int pixel_id = 0; pixel_id < clus.clus_len; pixel_id++) {
							// Types other than 1 and 3 store a 4-byte word and then a straylight
							// byte. The top byte of the word is the memory-effect count and the
							// low 24 bits are the signal; for example, 0x02000100 gives mem_eff 2
							// and signal 256.
							if (clus.clus_data_type != 1 && clus.clus_data_type != 3) {
								tempIntU4.setValueFromBytes(record.dsData, offSet, 4);
								int pixel = tempIntU4.intValue();
								mem_eff = (pixel & 0xFF000000) >> 24;
								int bytemask = 0x00FFFFFF;
								data = (double) (pixel & bytemask);
								stray_Int.setValueFromBytes(record.dsData, offSet + 4, 1);
								straylight = stray_Int.intValue();
								offSet += 5;
							} else {
								mem_eff_Int.setValueFromBytes(record.dsData, offSet, 1);
								mem_eff = mem_eff_Int.intValue();
								pixel_Int.setValueFromBytes(record.dsData, offSet + 1, 2);
								data = (double) pixel_Int.intValue();

								stray_Int.setValueFromBytes(record.dsData, offSet + 3, 1);
								straylight = stray_Int.intValue();
								offSet += 4;

							}
							if (userSelection.isMemEff()) {
								// Only channels 1 to 5 are corrected. The correction subtracts 2 *
								// mem_eff * coadd_factor; for example, mem_eff 3 with coadd 2
								// removes 12.
								if (clus.chan_num <= 5) {
									data -= 2 * mem_eff * clus.coadd_factor;
								}
							}
							values[pixel_id] = data;
						}
						darkMeasurement[i] = values;
					} else {
						if (clus.clus_data_type != 1 && clus.clus_data_type != 3) {
							offSet += +5 * clus.clus_len;
						} else {
							offSet += 4 * clus.clus_len;
						}
					}

				}
			} else {
				darkMeasurement[i] = null;
				// Unselected clusters are skipped whole, so offSet reaches the next cluster's
				// first pixel.
				if (clus.clus_data_type != 1 && clus.clus_data_type != 3) {
					offSet += 5 * (repitions * clus.clus_len);
				} else {
					offSet += 4 * (repitions * clus.clus_len);
				}
			}
		}

		return darkMeasurement;
	}

	/**
	 * Size of the state's frac-pol output: the 289-byte header, SIZE_FRACPOL bytes per entry, and
	 * the geolocation. Example: num_pol 12, num_rep_geo 4 and 40-byte geo give 289 + 3072 + 160 =
	 * 3521. Returns 0 for a state without records, and leaves stateGADS on this state.
	 */
	protected long calLengthFrac(SciaGranule granule) throws IOException {

		int stateindex = granule.getIndex();
		gads.stateGADS.setIndex(stateindex);

		if (gads.stateGADS.num_dsr == 0) {
			return 0;
		}
		int repitioncoeff = gads.stateGADS.dur_scan_phase / gads.stateGADS.num_dsr;
		long size_of_Frac = 0;
		size_of_Frac = size_of_Frac + 12; // dsr_time 12
		size_of_Frac = size_of_Frac + 4; // dsr_len 4
		size_of_Frac = size_of_Frac + 1; // quality_flag 1
		size_of_Frac = size_of_Frac + 4; // orb_phase 4
		size_of_Frac = size_of_Frac + 2; // meas_cat_id 2
		size_of_Frac = size_of_Frac + 2; // state_id 2
		size_of_Frac = size_of_Frac + 2; // dur_scan_phase 2
		size_of_Frac = size_of_Frac + 2; // num_rep_geo 2
		size_of_Frac = size_of_Frac + 2; // num_pol 2
		size_of_Frac = size_of_Frac + 2; // num_diff_intg_times 2
		size_of_Frac = size_of_Frac + SIZE_FRACPOL; // intg_times and num_pol_per_intg 256
		size_of_Frac = size_of_Frac + SIZE_FRACPOL * gads.stateGADS.num_pol; // frac_pol_vals
		size_of_Frac = size_of_Frac + getGeoLength() * gads.stateGADS.num_rep_geo; // geo
		return size_of_Frac;

	}

	/**
	 * Size of the PMD output: the 31-byte header, 4 bytes for each of the num_pmd * 7 values, and
	 * the geolocation. Example: num_pmd 8 gives 224 value bytes. Returns 0 for a state without
	 * records.
	 */
	protected long calLengthPMD(SciaGranule granule) throws IOException {

		int stateindex = granule.getIndex();
		gads.stateGADS.setIndex(stateindex);
		if (gads.stateGADS.num_dsr == 0) {
			return 0;
		}

		long size_of_PMDS = 0;
		size_of_PMDS = size_of_PMDS + 12; // dsr_time 12
		size_of_PMDS = size_of_PMDS + 4; // dsr_len 4
		size_of_PMDS = size_of_PMDS + 1; // quality_flag 1
		size_of_PMDS = size_of_PMDS + 4; // orb_phase 4
		size_of_PMDS = size_of_PMDS + 2; // meas_cat_id 2
		size_of_PMDS = size_of_PMDS + 2; // state_id 2
		size_of_PMDS = size_of_PMDS + 2; // dur_scan_phase 2
		size_of_PMDS = size_of_PMDS + 2; // num_pmd 2
		size_of_PMDS = size_of_PMDS + 2; // num_rep_geo 2
		size_of_PMDS = size_of_PMDS + 4 * gads.stateGADS.num_pmd * 7; // int_pmd
		size_of_PMDS = size_of_PMDS + getGeoLength() * gads.stateGADS.num_rep_geo; // geo

		return size_of_PMDS;

	}

	/**
	 * Counts the selected clusters of the state, returning 0 when the state has no records.
	 */
	protected int get_no_of_MDSRs(SciaGranule granule) throws IOException {
		int size_of_MDS = 0;

		int count = 0;

		int stateindex = granule.getIndex();
		gads.stateGADS.setIndex(stateindex);
		if (gads.stateGADS.num_dsr == 0) {
			return 0;
		}

		for (int i = 0; i < gads.stateGADS.num_clus; i++) {
			if (clus_indexs[i]) {
				size_of_MDS++;
			}
		}

		return (size_of_MDS);
	}

	/**
	 * Same sum as getClusterSize over all selected clusters. It reads clusters through
	 * getCluster(i) rather than moving clusterCon.
	 */
	protected long calLengthClus(SciaGranule granule) throws IOException {

		long size_of_MDS = 0;
		int stateindex = granule.getIndex();
		gads.stateGADS.setIndex(stateindex);
		StatesGADS stateAds = gads.stateGADS;

		if (gads.stateGADS.num_dsr == 0) {
			return 0;
		}

		int repitioncoeff = stateAds.dur_scan_phase / stateAds.num_dsr;

		for (int i = 0; i < stateAds.num_clus; i++) {
			if (clus_indexs[i]) {
				ClusterCon clus = stateAds.getCluster(i);
				int repitions = getRepition(repitioncoeff, clus.intgr_time, stateAds, clus);

				size_of_MDS = size_of_MDS + 12; // dsr_time 12
				size_of_MDS = size_of_MDS + 4; // dsr_len 4
				size_of_MDS = size_of_MDS + 1; // quality_flag 1
				size_of_MDS = size_of_MDS + 4; // orb_phase 4
				size_of_MDS = size_of_MDS + 2; // meas_cat_id 2
				size_of_MDS = size_of_MDS + 2; // state_id 2
				size_of_MDS = size_of_MDS + 2; // cluster_id 2
				size_of_MDS = size_of_MDS + 2; // num_rep_clus 2
				size_of_MDS = size_of_MDS + 2; // clus_len 2
				size_of_MDS = size_of_MDS + 1; // radiometric_cal_performed 1
				size_of_MDS = size_of_MDS + clus.clus_len * 2; // pixel_id 2*clus_len
				size_of_MDS = size_of_MDS + clus.clus_len * 4; // wavelength 4*clus_len
				size_of_MDS = size_of_MDS + clus.clus_len * 4; // error on wavelength 4*clus_len
				size_of_MDS = size_of_MDS + clus.clus_len * 4 * repitions * stateAds.num_dsr; // data
				size_of_MDS = size_of_MDS + clus.clus_len * 4 * repitions * stateAds.num_dsr; // error_on_data

				size_of_MDS = size_of_MDS + getGeoLength() * repitions * stateAds.num_dsr; // geo

			}
		}

		return size_of_MDS;

	}

	/**
	 * Walks every cluster of the current record in storage order. For selected clusters it
	 * corrects each pixel and appends float data and error values to the cluster's slot. The
	 * correction order is memory effect, leakage, pixel gain, etalon, straylight, polarisation,
	 * radiometric. Unselected clusters are skipped by byte count so offSet stays aligned.
	 */
	private void processRecord(int record_iter, MDSR recordHandle, StatesGADS stateAds,
			LeakageVarGADS[] leakage_response, double[] lambda, ClusterDataBuffer[] clusData,
			double[][] polar_correctionfactors, float[][] rad_values, SciaGranule granule, Object[] darkMeasurment)
			throws IOException {

		double data = 0;
		double error_on_data = 0;

		int p = 0;
		int offSet = recordHandle.clusterOffset;
		byte[] clusBuffer = (byte[]) null;
		byte[] errorBuffer = (byte[]) null;
		byte[] geoBuffer = (byte[]) null;

		int repitioncoeff = stateAds.dur_scan_phase / stateAds.num_dsr;

		// Both tables are rebuilt for each record because they take this record as input.
		if (userSelection.isPolarisation() && getType() != MONITORING) {
			getPolarisationResponse(recordHandle, stateAds, lambda, polar_correctionfactors);

		}

		if (userSelection.isRadiometric() && getType() != MONITORING) {
			getRadiometricResponse(recordHandle, stateAds, lambda, rad_values);

		}

		for (int i = 0; i < stateAds.num_clus; i++) {

			ClusterCon clus = stateAds.clusterCon;
			clus.setIndex(i);
			int repitions = getRepition(repitioncoeff, clus.intgr_time, stateAds, clus);
			// True only for the last record of a limb state: for example, with 5 records, count -
			// iter < 2 holds only at iter 4.
			boolean limbdark = (((granule.getMdsRecordCount() - record_iter) < 2) && getType() == LIMB);
			if (clus_indexs[i]) {
				int bufOffSet = 0;
				if (!buffer) {
					// Scratch mode collects one record's values per cluster and writes them to the
					// files after the pixel loop.
					clusBuffer = new byte[clus.clus_len * 4 * repitions];
					errorBuffer = new byte[clus.clus_len * 4 * repitions];
					geoBuffer = new byte[clus.clus_len * 4 * repitions];
				}

				// Find the first integration time index in the polarisation
				// state scheme that corresponds
				// to this particular integration time
				int w = 0;
				int pol_position = 0;
				// pol_position becomes the sum of the repetitions of earlier integration times,
				// which is the first table row for this cluster's time. Example: times with 2 and
				// 4 repetitions put a cluster with the second time at row 2.
				for (; w < stateAds.num_diff_intg_times; w++) {

					if (clus.intgr_time != stateAds.intg_times[w]) {
						pol_position = pol_position + getRepition(repitioncoeff, stateAds.intg_times[w], stateAds, null);
					} else {
						break;
					}
				}

				// If the time is not listed, pol_position ends past the rows of every listed time.
				// Only a warning is printed, and only for the first record.
				if (w >= stateAds.num_diff_intg_times) {
					if (record_iter == 0) {
						System.out.println(" WARNING cluster integration time :: " + clus.intgr_time + "s not in the "
								+ "list of " + "\n integration times for state " + granule.getIndex() + " cluster no "
								+ i);
					}
				}

				int mem_eff = 0;
				int straylight = 0;
				int start_pixel = clus.start_pix + (clus.chan_num - 1) * 1024;
				// sqr_coadd feeds the leakage error. realIt, pet times coadd, is the exposure used
				// to normalise the radiometric result.
				double sqr_coadd = LMath.sqrt((double) clus.coadd_factor);
				double realIt = clus.pet * clus.coadd_factor;
				for (int rep = 0; rep < repitions; rep++) {

					// The final readout of the final limb record is the dark measurement itself.
					// Leakage, gain, etalon, polarisation and radiometric steps skip it, but
					// memory effect and straylight still apply.
					boolean inlimbdark = (limbdark && (repitions - rep) < 2);

					for (int pixel_id = 0; pixel_id < clus.clus_len; pixel_id++) {
						if (clus.clus_data_type != 1 && clus.clus_data_type != 3) {

							tempIntU4.setValueFromBytes(recordHandle.dsData, offSet, 4);
							int pixel = tempIntU4.intValue();
							mem_eff = (pixel & 0xFF000000) >> 24;
							int bytemask = 0x00FFFFFF;
							data = (double) (pixel & bytemask);

							stray_Int.setValueFromBytes(recordHandle.dsData, offSet + 4, 1);
							straylight = stray_Int.intValue();
							offSet = offSet + 5;
						} else {

							mem_eff_Int.setValueFromBytes(recordHandle.dsData, offSet, 1);
							mem_eff = mem_eff_Int.intValue();
							pixel_Int.setValueFromBytes(recordHandle.dsData, offSet + 1, 2);
							data = (double) pixel_Int.intValue();

							stray_Int.setValueFromBytes(recordHandle.dsData, offSet + 3, 1);
							straylight = stray_Int.intValue();
							offSet = offSet + 4;

						}

						// The error starts at 0, and only the leakage, gain and straylight steps
						// add to it.
						error_on_data = 0;
						// No of electrons have now been extracted
						if (userSelection.isMemEff()) {
							if (clus.chan_num <= 5) {
								data -= 2 * mem_eff * clus.coadd_factor;
							}
						}

						if (userSelection.isLeakage() && !inlimbdark) {
							applyLeakage(pixel_id, data, error_on_data, leakage_response, clus, ret_val, sqr_coadd,
									darkMeasurment);
							data = ret_val[0];
							error_on_data = ret_val[1];
						}

						if (userSelection.isPPG() && !inlimbdark) {
							// Gain and etalon factors are indexed by the global pixel. The error
							// combines in quadrature; for example, an error of 3 with ppg_error *
							// data of 4 gives 5.
							data = data / gads.ppgGADS.pix_gain_fac[start_pixel + pixel_id];
							error_on_data = LMath.sqrt(error_on_data * error_on_data
									+ Math.pow(gads.staticGADS.ppg_error * data, 2));
						}

						if (userSelection.isElaton() && !inlimbdark) {
							data = data / gads.ppgGADS.etal_corr_fac[start_pixel + pixel_id];
						}
						if (userSelection.isStraylight()) {
							// The straylight byte is scaled by the channel's scale factor over 10;
							// for example, 20 * 5 / 10 = 10.
							double stray = ((double) straylight) * recordHandle.scale_factor[clus.chan_num - 1] / 10;
							data = data - stray;
							error_on_data = LMath.sqrt(error_on_data * error_on_data
									+ Math.pow(gads.staticGADS.stray_error * stray, 2));
						}
						if (userSelection.isPolarisation() && getType() != MONITORING && !inlimbdark) {
							// A null row means that repetition had no polarisation data, so the
							// signal is left uncorrected.
							if (polar_correctionfactors[pol_position] != null) {
								data *= polar_correctionfactors[pol_position][start_pixel + pixel_id];
							}
						}

						if (userSelection.isRadiometric() && getType() != MONITORING && !inlimbdark) {
							// Divides by the pixel sensitivity and then by the exposure; for
							// example, 1000 / 2 / 0.5 gives 1000.
							data = (data / rad_values[pol_position][start_pixel + pixel_id]) / realIt;
						}
						if (buffer) {
							tempfl.setValue(data);
							// In memory mode data and error share offset, which advances 4 bytes
							// per pixel across all records of the state.
							tempfl.getValueAsBytes(clusData[p].data, clusData[p].offset, 4);
							tempfl.setValue(error_on_data);
							tempfl.getValueAsBytes(clusData[p].error_data, clusData[p].offset, 4);
							clusData[p].offset += 4;
						} else {
							tempfl.setValue(data);
							tempfl.getValueAsBytes(clusBuffer, bufOffSet, 4);

							tempfl.setValue(error_on_data);
							tempfl.getValueAsBytes(errorBuffer, bufOffSet, 4);
							bufOffSet += 4;
						}

					}
					// Each repetition moves to the next table row, because the rows were built in
					// the same repetition order.
					pol_position++;
				}
				if (buffer) {
					// The geo offset advances by this record's share, so successive records fill
					// the buffer in order.
					System.arraycopy(getClusterGeo(recordHandle, stateAds, clus), 0, clusData[p].geo,
							clusData[p].geoOffset, repitions * getGeoLength());
					clusData[p].geoOffset += repitions * getGeoLength();
				} else {

					clusData[p].dataTempFileWriter.write(clusBuffer);
					clusData[p].errorTempFileWriter.write(errorBuffer);
					clusData[p].geoTempFileWriter.write(getClusterGeo(recordHandle, stateAds, clus));
				}

				p++;
			} else {
				// Skips the unselected cluster's bytes using the same per-type sizes as the
				// decoding.
				if (clus.clus_data_type != 1 && clus.clus_data_type != 3) {
					offSet += 5 * (repitions * clus.clus_len);
				} else {
					offSet += 4 * (repitions * clus.clus_len);
				}
			}
		}
	}

	private final LeakageVarGADS[] getLeakageResponse(StatesGADS stateAds) throws IOException {

		// Returns the two leakage records that bracket the state's orbit phase, for interpolation
		// in applyLeakage. Example: phases 0.1, 0.3 and 0.5 with a state at 0.4 stop at i = 3 and
		// select records 2 and 3.
		int first_index = 0;
		int second_index = 0;

		int i = 0;

		// Finds the first 1-based leakage record whose orbit phase is at or past the state's.
		// Before the first record, or after the last one, both entries use that end record.
		for (i = 1; i <= gads.leakageVarGADS.no_of_records; i++) {
			if (stateAds.orb_phase <= gads.leakageVarGADS.getOrbPhase(i)) {
				break;
			}
		}

		if (i == 1) {
			first_index = 1;
			second_index = 1;
		} else if (i > gads.leakageVarGADS.no_of_records) {
			first_index = gads.leakageVarGADS.no_of_records;
			second_index = gads.leakageVarGADS.no_of_records;
		} else {
			first_index = i - 1;
			second_index = i;
		}

		gads.leakageVarGADS.setIndex(first_index);

		// The first record is copied because the second entry is the shared cursor itself, and
		// moving the cursor would otherwise change both entries.
		LeakageVarGADS firstleakageVarGADS = gads.leakageVarGADS.copy();

		gads.leakageVarGADS.setIndex(second_index);

		LeakageVarGADS secleakageVarGADS = gads.leakageVarGADS;

		LeakageVarGADS[] retvals = { firstleakageVarGADS, secleakageVarGADS };

		return retvals;

	}

	/**
	 * Closes a stream if present and ignores close failures, so cleanup of the other streams
	 * continues.
	 */
	private static void closeQuietly(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Returns in ret_val the signal minus a dark or leakage estimate, and its error. With a limb
	 * dark measurement, the stored dark value for that pixel is subtracted and the error passes
	 * through unchanged. That path assumes cluster_id - 1 is the position the cluster had when the
	 * dark values were built.
	 */
	private final void applyLeakage(int index, double data, double error_on_data, LeakageVarGADS[] leakVarGads,
			ClusterCon clus, double[] ret_val, double sqr_coadd, Object[] darkMeasurment) {

		if (darkMeasurment != null) {
			double[] values = (double[]) darkMeasurment[clus.cluster_id - 1];
			ret_val[0] = data - values[index];
			ret_val[1] = error_on_data;
			return;
		}

		int first_index = 0;
		int second_index = 0;
		int i = 0;
		float fpn = 0;
		float el_noise = 0;
		double e_shot = 0;

		// Global index of the cluster's first pixel, used for every per-pixel constant below.
		int start_pix = clus.start_pix + ((clus.chan_num - 1) * 1024);
		int pix_ind = index + start_pix;

		double leakage_filter = 0;
		double error_filter = 0;

		LeakageVarGADS firstleakageVarGADS = leakVarGads[0];
		LeakageVarGADS secleakageVarGADS = leakVarGads[1];

		// Fraction of the way between the two leakage records. Example: phases 0.2 and 0.6 with a
		// state at 0.3 give 0.25. Equal phases keep 1, so the second record's value is used.
		float fact_phase = 1f;
		if ((secleakageVarGADS.orb_phase - firstleakageVarGADS.orb_phase) != 0) {
			fact_phase = (gads.stateGADS.orb_phase - firstleakageVarGADS.orb_phase)
					/ (secleakageVarGADS.orb_phase - firstleakageVarGADS.orb_phase);
		}
		int channel_no = clus.chan_num;
		float coadd = clus.coadd_factor;
		// Example: an integration time of 8 gives 0.5.
		double int_time = clus.intgr_time / 16.0; // integration time in seconds
		boolean doStray = false;
		boolean doLeakVar = false;

		// Solar straylight is added only for limb instances whose channel mode is exactly "LIMB".
		if ((type == LIMB) && strayLightInd[channel_no - 1].equals("LIMB")) {
			doStray = true;
		}

		// Variable leakage applies only to channels 6 to 8. "ALL" is compared after trimming,
		// while "LIMB" must match exactly and needs a limb instance.
		if (channel_no >= 6) {
			if (strayLightInd[channel_no - 1].trim().equals("ALL")) {
				doLeakVar = true;
			} else if ((type == LIMB) && strayLightInd[channel_no - 1].equals("LIMB")) {
				doLeakVar = true;
			}
		}

		// Constant part of the estimate: coadd * fixed-pattern offset + leakage current * seconds;
		// for example, 2 * 100 + 5 * 0.5 = 202.5.
		leakage_filter = (double) (coadd * gads.leakageConstantGADS.fpn_const[pix_ind] + (float) (gads.leakageConstantGADS.leak_const[pix_ind] * int_time));
		error_filter = error_filter + sqr_coadd * gads.leakageConstantGADS.err_fpn_const[pix_ind] + int_time
				* gads.leakageConstantGADS.err_leak_const[pix_ind];

		if (doLeakVar) {
			// leak_var starts at channel 6, so its index is the global pixel minus 5120, which is
			// (6 - 1) * 1024.
			leakage_filter = leakage_filter
					+ int_time
					* (firstleakageVarGADS.leak_var[pix_ind - 5120] + (secleakageVarGADS.leak_var[pix_ind - 5120] - firstleakageVarGADS.leak_var[pix_ind - 5120])
							* fact_phase);

			error_filter = error_filter + int_time
					* (firstleakageVarGADS.err_leak_var[pix_ind - 5120] + (secleakageVarGADS.err_leak_var[pix_ind - 5120] - firstleakageVarGADS.err_leak_var[pix_ind - 5120])
							* fact_phase);

		}
		if (doStray) {
			leakage_filter = leakage_filter
					+ int_time
					* (firstleakageVarGADS.sol_stray[pix_ind] + (secleakageVarGADS.sol_stray[pix_ind] - firstleakageVarGADS.sol_stray[pix_ind]) * fact_phase);

			error_filter = error_filter + int_time
					* (firstleakageVarGADS.err_sol_stray[pix_ind] + (secleakageVarGADS.err_sol_stray[pix_ind] - firstleakageVarGADS.err_sol_stray[pix_ind])
							* fact_phase);

		}

		// Shot noise

		fpn = gads.leakageConstantGADS.fpn_const[pix_ind];

		el_noise = gads.leakageConstantGADS.mean_noise[pix_ind];

		// Shot noise is the square root of |coadd * noise^2 + (signal - coadd * fpn) / electrons
		// per unit| for the channel. It is added linearly to the error.
		e_shot = Math.abs(coadd
				* (el_noise * el_noise)
				+ (data - coadd * fpn) / gads.staticGADS.electrons_bu[channel_no - 1]);

		e_shot = LMath.sqrt(e_shot);

		error_filter = error_filter + e_shot;

		// The corrected value and its error are returned in ret_val

		ret_val[0] = data - leakage_filter;
		// Errors are summed linearly here, unlike the quadrature sums in processRecord.
		ret_val[1] = error_on_data + error_filter;

	}

	/**
	 * Copies this record's entries for each integration time from its frac_pol field into the
	 * matching buffer at slot record_index. Example: 8 entries per state over 4 records gives len
	 * 512, so record 3 lands at byte 1536. position walks the entries of all integration times in
	 * the record back to back.
	 */
	private void writeFractionalPolarisation(Vector frac_polBuffer, int record_index, MDSR mdsr, StatesGADS stateAds) {
		int position = 0;
		for (int i = 0; i < stateAds.num_diff_intg_times; i++) {
			byte[] arr = (byte[]) frac_polBuffer.elementAt(i);
			int len = SIZE_FRACPOL * (stateAds.num_pol_per_intg[i] / stateAds.num_dsr);
			int no_of_prev = len * record_index;

			System.arraycopy(mdsr.dsData, mdsr.fldfrac_pol.getOffset() + position, arr, no_of_prev, len);
			position += len;
		}

	}

	/**
	 * Fills one sensitivity row per repetition of each integration time, in the same order as
	 * pol_position counts rows.
	 */
	private final void getRadiometricResponse(MDSR recordHandle, StatesGADS stateAds, double[] lambda,
			float[][] ret_values) throws IOException
	{
		int p = 0;
		int repitioncoeff = stateAds.dur_scan_phase / stateAds.num_dsr;
		for (int i = 0; i < stateAds.num_diff_intg_times; i++) {
			int repitions = getRepition(repitioncoeff, stateAds.intg_times[i], stateAds, null);
			for (int rep = 0; rep < repitions; rep++) {
				getRadiometricParams(recordHandle, stateAds.intg_times[i], lambda, this.gads, ret_values[p++], rep);
			}
		}

	}

	/**
	 * Copies this record's integrated PMD block, which is num_pmd / num_dsr entries of 7 four-byte
	 * values. Example: num_pmd 40 over 4 records gives 10 * 28 = 280 bytes. Returns the next write
	 * position.
	 */
	private final long writePMDValues(long pmd_file_pos, MDSR recordHandle, StatesGADS stateAds) throws IOException {

		outFile.seek(pmd_file_pos);

		int pmd_len = stateAds.num_pmd / stateAds.num_dsr * 4 * 7;
		outFile.write(recordHandle.dsData, recordHandle.fldint_pmd.getOffset(), pmd_len);

		return (pmd_file_pos + pmd_len);
	}

	/**
	 * Builds the 31-byte PMD header from raw state fields, the section length, a zero quality flag
	 * and the value count num_pmd * 7. stateGADS must point at the current state.
	 */
	private final byte[] writePMDHeader(int file_len) {

		byte[] header = new byte[PMD_HEADER_SIZE];
		int offset = 0;
		byte[] stateData = gads.stateGADS.dsData;
		System.arraycopy(stateData, gads.stateGADS.flddsr_time.getOffset(), header, offset, 12);
		offset += 12;
		tempU4.setValue(file_len);
		tempU4.getValueAsBytes(header, offset, 4);
		offset += 4;
		tempBool.setValue(0);
		tempBool.getValueAsBytes(header, offset, 1);
		offset++;
		System.arraycopy(stateData, gads.stateGADS.fldorb_phase.getOffset(), header, offset, 4);
		offset += 4;
		System.arraycopy(stateData, gads.stateGADS.fldmeas_cat.getOffset(), header, offset, 2);
		offset += 2;
		System.arraycopy(stateData, gads.stateGADS.fldstate_id.getOffset(), header, offset, 2);
		offset += 2;
		System.arraycopy(stateData, gads.stateGADS.flddur_scan_phase.getOffset(), header, offset, 2);
		offset += 2;
		tempU2.setValue(gads.stateGADS.num_pmd * 7);
		tempU2.getValueAsBytes(header, offset, 2);
		offset += 2;
		tempU2.setValue(gads.stateGADS.num_rep_geo);
		tempU2.getValueAsBytes(header, offset, 2);

		return header;
	}

	/**
	 * Builds the 289-byte frac-pol header in the same way, adding num_rep_geo, num_pol and the raw
	 * integration-time tables copied as two 128-byte blocks.
	 */
	private final byte[] writeFracPolHeader(int file_len) {

		int offset = 0;
		byte[] header = new byte[FRAC_POL_HEADER_SIZE];
		byte[] stateData = gads.stateGADS.dsData;
		System.arraycopy(stateData, gads.stateGADS.flddsr_time.getOffset(), header, offset, 12);
		offset += 12;
		tempU4.setValue(file_len);
		tempU4.getValueAsBytes(header, offset, 4);
		offset += 4;
		tempBool.setValue(0);
		tempBool.getValueAsBytes(header, offset, 1);
		offset++;
		System.arraycopy(stateData, gads.stateGADS.fldorb_phase.getOffset(), header, offset, 4);
		offset += 4;
		System.arraycopy(stateData, gads.stateGADS.fldmeas_cat.getOffset(), header, offset, 2);
		offset += 2;
		System.arraycopy(stateData, gads.stateGADS.fldstate_id.getOffset(), header, offset, 2);
		offset += 2;
		System.arraycopy(stateData, gads.stateGADS.flddur_scan_phase.getOffset(), header, offset, 2);
		offset += 2;
		tempU2.setValue(gads.stateGADS.num_rep_geo);
		tempU2.getValueAsBytes(header, offset, 2);
		offset += 2;
		tempU2.setValue(gads.stateGADS.num_pol);
		tempU2.getValueAsBytes(header, offset, 2);
		offset += 2;
		System.arraycopy(stateData, gads.stateGADS.fldnum_diff_intg_times.getOffset(), header, offset, 2);
		offset += 2;
		System.arraycopy(stateData, gads.stateGADS.fldintg_times.getOffset(), header, offset, 128);
		offset += 128;
		System.arraycopy(stateData, gads.stateGADS.fldnum_pol_per_intg.getOffset(), header, offset, 128);
		offset += 128;

		return header;
	}

	/**
	 * Writes the PMD and frac-pol headers at their positions, then one header per selected cluster
	 * starting at mds_file_pos. Each cluster advances the position by its full size, so clusters
	 * follow each other. Returns each cluster's data start, just past its header, and leaves
	 * clusterCon on the last selected cluster.
	 */
	private final long[] writeHeaderInformation(StatesGADS stateAds, long pmd_file_pos, long pmd_file_len,
			long fracpol_file_pos, long fracpol_file_len, long mds_file_pos, double[] lambda, GADSHolder gads)
			throws IOException {

		if (userSelection.isPMD() && getType() != MONITORING) { // PMDS
			// header

			this.outFile.seek(pmd_file_pos);
			this.outFile.write(writePMDHeader((int) pmd_file_len));
		}

		if (userSelection.isFracPol() && getType() != MONITORING) {
			this.outFile.seek(fracpol_file_pos);
			this.outFile.write(writeFracPolHeader((int) fracpol_file_len));
		}
		long[] filepos = new long[stateAds.num_clus];
		int p = 0;
		for (int i = 0; i < stateAds.num_clus; i++) {
			if (clus_indexs[i]) {
				stateAds.clusterCon.setIndex(i);
				int file_len = getClusterSize(stateAds.clusterCon, stateAds);
				this.outFile.seek(mds_file_pos);
				byte[] headbytes = writeClusterHeader(stateAds.clusterCon, lambda, file_len, stateAds, gads);
				this.outFile.write(headbytes, 0, headbytes.length);

				filepos[p] = mds_file_pos + headbytes.length;

				mds_file_pos = mds_file_pos + file_len;
				p++;
			}
		}
		// Trims the positions to the number of selected clusters.
		long[] sizedfilepos = new long[p];
		System.arraycopy(filepos, 0, sizedfilepos, 0, p);

		return sizedfilepos;
	}

	/**
	 * The header is 32 fixed bytes (12 + 4 + 1 + 4 + 2 + 2 + 2 + 2 + 2 + 1) plus 10 bytes per
	 * pixel: a 2-byte id, a 4-byte wavelength and a 4-byte wavelength error. Example: clus_len 10
	 * gives 132.
	 */
	private final byte[] writeClusterHeader(ClusterCon clus, double[] lambda, int file_len, StatesGADS stateADS,
			GADSHolder gads) {
		byte[] header = new byte[32 + clus.clus_len * 10];

		byte[] stateData = stateADS.dsData;

		int repitioncoeff = stateADS.dur_scan_phase / stateADS.num_dsr;
		int repitions = getRepition(repitioncoeff, clus.intgr_time, stateADS, clus);
		int offset = 0;
		System.arraycopy(stateData, stateADS.flddsr_time.getOffset(), header, offset, 12);
		offset += 12;
		tempU4.setValue(file_len);
		tempU4.getValueAsBytes(header, offset, 4);
		offset += 4;
		tempBool.setValue(0);
		tempBool.getValueAsBytes(header, offset, 1);
		offset++;
		System.arraycopy(stateData, stateADS.fldorb_phase.getOffset(), header, offset, 4);
		offset += 4;
		System.arraycopy(stateData, stateADS.fldmeas_cat.getOffset(), header, offset, 2);
		offset += 2;
		System.arraycopy(stateData, stateADS.fldstate_id.getOffset(), header, offset, 2);
		offset += 2;
		tempU2.setValue(clus.cluster_id);
		tempU2.getValueAsBytes(header, offset, 2);
		offset += 2;
		// Total readouts of the cluster in the state: repetitions per record times the record
		// count.
		tempU2.setValue(repitions * stateADS.num_dsr);
		tempU2.getValueAsBytes(header, offset, 2);
		offset += 2;
		tempU2.setValue(clus.clus_len);
		tempU2.getValueAsBytes(header, offset, 2);
		offset += 2;

		// Written as -1 when radiometric calibration runs for this instance and as 0 otherwise.
		int rad_flag = (userSelection.isRadiometric() && getType() != MONITORING) ? -1 : 0;
		tempBool.setValue(rad_flag);
		tempBool.getValueAsBytes(header, offset, 1);
		offset++;

		int spix = clus.start_pix;

		for (int i = 0; i < clus.clus_len; i++) {
			// Pixel ids are relative to the channel, whereas the wavelengths below use the global
			// index.
			tempU2.setValue(spix + i);
			tempU2.getValueAsBytes(header, offset, 2);
			offset += 2;
		}

		if (userSelection.isSpectral()) {
			// Raw pixel wavelength
			int start_pix = clus.start_pix + ((clus.chan_num - 1) * 1024);
			for (int i = 0; i < clus.clus_len; i++) {
				tempfl.setValue(lambda[i + start_pix]);

				tempfl.getValueAsBytes(header, offset, 4);
				offset += 4;
			}
		} else {
			for (int i = 0; i < clus.clus_len; i++) {
				tempfl.setValue(0.0F);
				tempfl.getValueAsBytes(header, offset, 4);
				offset += 4;
			}
		}

		// Wavelength error
		if (userSelection.isSpectral()) {
			// Every pixel of a channel gets the same wavelength error.
			tempfl.setValue(gads.spectralGADS.cal_err[clus.chan_num - 1]);
			for (int i = 0; i < clus.clus_len; i++) {
				tempfl.getValueAsBytes(header, offset, 4);
				offset += 4;
			}
		} else {
			for (int i = 0; i < clus.clus_len; i++) {
				tempfl.setValue(0.0F);
				tempfl.getValueAsBytes(header, offset, 4);
				offset += 4;
			}
		}

		return header;

	}

	/**
	 * Full output size of one cluster, including its header. Example: clus_len 10, 2 repetitions,
	 * 4 records and a 40-byte geo give 32 + 100 + 320 + 320 + 320 = 1092.
	 */
	private final int getClusterSize(ClusterCon clus, StatesGADS stateAds) {

		int repitioncoeff = stateAds.dur_scan_phase / stateAds.num_dsr;
		int repitions = getRepition(repitioncoeff, clus.intgr_time, stateAds, clus);
		int size_of_MDS = 0;
		size_of_MDS = size_of_MDS + 12; // dsr_time 12
		size_of_MDS = size_of_MDS + 4; // dsr_len 4
		size_of_MDS = size_of_MDS + 1; // quality_flag 1
		size_of_MDS = size_of_MDS + 4; // orb_phase 4
		size_of_MDS = size_of_MDS + 2; // meas_cat_id 2
		size_of_MDS = size_of_MDS + 2; // state_id 2
		size_of_MDS = size_of_MDS + 2; // cluster_id 2
		size_of_MDS = size_of_MDS + 2; // num_rep_clus 2
		size_of_MDS = size_of_MDS + 2; // clus_len 2
		size_of_MDS = size_of_MDS + 1; // radiometric_cal_performed 1
		size_of_MDS = size_of_MDS + clus.clus_len * 2; // pixel_id 2*clus_len
		size_of_MDS = size_of_MDS + clus.clus_len * 4; // wavelength 4*clus_len
		size_of_MDS = size_of_MDS + clus.clus_len * 4; // error on wavelength 4*clus_len
		size_of_MDS = size_of_MDS + clus.clus_len * 4 * repitions * stateAds.num_dsr; // data
		size_of_MDS = size_of_MDS + clus.clus_len * 4 * repitions * stateAds.num_dsr; // error_on_data
		size_of_MDS = size_of_MDS + getGeoLength() * repitions * stateAds.num_dsr; // geo

		return size_of_MDS;

	}

	/**
	 * Chooses a spectral calibration entry by the state's orbit phase and evaluates each channel's
	 * polynomial at pixel numbers 0 to 1023, adding the per-pixel detector wavelength. The scan
	 * stops at the first 1-based entry whose phase is at or past the state's, or at a zero phase
	 * after the first entry, which takes the previous entry.
	 */
	private final void processSpectral(double[] lambda) throws IOException {
		int orbit_phase_index = -1;
		float last_orbit_phase = 0;

		for (int i = 1; i <= gads.staticGADS.sp_n_phases; i++) {
			gads.spectralGADS.setIndex(i);
			if (i != 1) {
				if (gads.spectralGADS.orb_phase == 0) {
					orbit_phase_index = i - 1;
					break;
				}
			}
			if (gads.stateGADS.orb_phase > last_orbit_phase
					&& gads.stateGADS.orb_phase <= gads.spectralGADS.orb_phase) {
				orbit_phase_index = i;
				break;
			}

		}

		/* First index is at 1 */

		if (orbit_phase_index == -1) {
			// When no entry matches, the value sp_n_phases + 1 makes the selection below use the
			// last entry.
			orbit_phase_index = gads.staticGADS.sp_n_phases + 1;
		} /* Use Last Index */
		// The entry actually used is max(found - 1, 1). For example, a match at entry 3 uses entry
		// 2, and a match at entry 1 uses entry 1.
		float[] coeffs = new float[5];
		float[] inv_coeff = new float[5];
		/* FORTRAN a(5,8) = C++ a[8][5] */
		gads.spectralGADS.setIndex(Math.max(orbit_phase_index - 1, 1));
		int index = 0;
		for (int i = 0; i < NO_CHANNELS; i++) {
			// coeff holds 5 coefficients per channel, consecutively.
			System.arraycopy(gads.spectralGADS.coeff, i * 5, coeffs, 0, 5);
			/* Reverse to send last coeff first */
			for (int w = 0; w < 5; w++) {
				inv_coeff[w] = coeffs[4 - w];
			}
			for (int m = 0; m < ONE_CHANNEL; m++) {
				// index runs over all 8192 pixels, channel by channel.
				lambda[index] = LMath.poly(m, inv_coeff) + gads.preciseSpectralGADS.wvlen_det_pix[index];
				index++;
			}
		}

	}

	/**
	 * For each repetition of each integration time, interpolates Q and U and stores 1 / (1 + muQ *
	 * Q + muU * U) per pixel. For example, mu 0.5, Q 0.2 and U 0 give 1 / 1.1, about 0.909. Rows
	 * without polarisation data are set to null, and a null row is reallocated when data returns.
	 */
	private final void getPolarisationResponse(MDSR recordHandle, StatesGADS stateAds, double[] lambda,
			double[][] polar_correctionfactors) throws IOException {

		int p = 0;

		int repitioncoeff = stateAds.dur_scan_phase / stateAds.num_dsr;

		for (int w = 0; w < stateAds.num_diff_intg_times; w++) {
			int repitions = getRepition(repitioncoeff, stateAds.intg_times[w], stateAds, null);
			for (int rep = 0; rep < repitions; rep++) {

				if (interpolateFractionPolar(stateAds, recordHandle, stateAds.intg_times[w], lambda, q, u, rep)) {

					getPolarSensitivityParameters(lambda, recordHandle, stateAds.intg_times[w], gads, mus, rep);
					for (int no = 0; no < WHOLE_SPECTRUM; no++) {
						if (polar_correctionfactors[p] == null) {
							polar_correctionfactors[p] = new double[WHOLE_SPECTRUM];
						}

						polar_correctionfactors[p][no] = 1.0 / (1.0 + mus[0][no] * q[no] + mus[1][no] * u[no]);

					}
				} else {
					polar_correctionfactors[p] = (double[]) null;
				}
				p++;
			}

		}

	}

	/*
	 * Collects the valid polarisation points and GDF values of one integration time and repetition. Returns null
	 * when there are none. One or two points are returned as they are; otherwise the sorted values are extended at
	 * both ends by two points 20 and 40 nm away holding the edge Q and U values.
	 */
	private final double[][] populateFractionPolarValues(StatesGADS stateAds, int integ_time, MDSR recordHandle,
			double[] lambda, int repNo) {
		int integrationTimeIndex = 0;
		int noOfPrevPollV = 0;
		int noOfPollVForIntTime = 0;
		int noValidPolPoints = 0;
		Polpoint[] polPoints = new Polpoint[NO_POL_POINTS];
		for (int i = 0; i < NO_POL_POINTS; i++) {
			polPoints[i] = new Polpoint();
		}
		Polpoint[] validPolpoint = (Polpoint[]) null;
		GdfValue gdfValue = new GdfValue();

		// Counts the entries per record of the earlier integration times to find where this time's
		// entries start. Example: 8 and 4 entries per state over 4 records put the second time at
		// entry 2. If no time matches, integrationTimeIndex stays 0 while the count covers all
		// times.
		for (int i = 0; i < stateAds.num_diff_intg_times; i++) {
			if (integ_time == stateAds.intg_times[i]) {
				integrationTimeIndex = i;
				break;
			}
			noOfPrevPollV += stateAds.num_pol_per_intg[i] / stateAds.num_dsr;
		}
		noOfPollVForIntTime = stateAds.num_pol_per_intg[integrationTimeIndex] / stateAds.num_dsr;

		// Reads the entry of this repetition within the record.
		recordHandle.setPolIndex(noOfPrevPollV + repNo);
		getPolV(recordHandle, polPoints);
		gdfValue.addTo(recordHandle);

		for (int i = 0; i < NO_POL_POINTS; i++) {
			// A point counts only if getPolV filled it and its wavelength is non-zero.
			if (polPoints[i].used && polPoints[i].rep_wave != 0) {
				noValidPolPoints++;
			}
		}
		validPolpoint = new Polpoint[noValidPolPoints];
		int p = 0;
		for (int i = 0; i < NO_POL_POINTS; i++) {
			if (polPoints[i].used && polPoints[i].rep_wave != 0) {
				validPolpoint[p++] = polPoints[i];
			}
		}

		Object[] gdfvals = (Object[]) null;
		if (gdfValue.used) {
			gdfvals = calculateGDF(recordHandle, lambda, gdfValue.beta, gdfValue.p_bar, gdfValue.w0, gdfValue.x0,
					gdfValue.frac_pol_vals_q, gdfValue.frac_pol_vals_u);
		}

		if (noValidPolPoints == 0 && gdfvals == null) {
			return null;
		}

		double[][] values = (double[][]) null;
		// Without GDF samples, one or two points are returned without the edge extension.
		if (noValidPolPoints == 1 && gdfvals == null) {
			values = new double[POL_SIZE][noValidPolPoints];
			values[0][0] = validPolpoint[0].rep_wave;
			values[1][0] = validPolpoint[0].q_value;
			values[2][0] = validPolpoint[0].u_value;
			return values;
		}
		if (noValidPolPoints == 2 && gdfvals == null) {
			values = new double[POL_SIZE][noValidPolPoints];
			values[0][0] = validPolpoint[0].rep_wave;
			values[1][0] = validPolpoint[0].q_value;
			values[2][0] = validPolpoint[0].u_value;
			values[0][1] = validPolpoint[1].rep_wave;
			values[1][1] = validPolpoint[1].q_value;
			values[2][1] = validPolpoint[1].u_value;
			LMath.sortSpecial(values, values[0].length);
			return values;
		}

		// GDF samples come first and the points follow; the combined set is sorted below.
		if (gdfvals != null) {
			Gdf_bounds gdf_bounds = (Gdf_bounds) gdfvals[0];
			double[] gdf_q = (double[]) gdfvals[1];
			double[] gdf_u = (double[]) gdfvals[2];
			double[] gdf_lambda = (double[]) gdfvals[3];
			values = new double[POL_SIZE][gdf_bounds.n_points + noValidPolPoints];
			System.arraycopy(gdf_lambda, 0, values[0], 0, gdf_bounds.n_points);
			System.arraycopy(gdf_q, 0, values[1], 0, gdf_bounds.n_points);
			System.arraycopy(gdf_u, 0, values[2], 0, gdf_bounds.n_points);
			p = 0;
			for (int i = gdf_bounds.n_points; i < noValidPolPoints + gdf_bounds.n_points; i++, p++) {
				values[0][i] = validPolpoint[p].rep_wave;
				values[1][i] = validPolpoint[p].q_value;
				values[2][i] = validPolpoint[p].u_value;
			}
		} else {
			values = new double[POL_SIZE][noValidPolPoints];
			for (int i = 0; i < noValidPolPoints; i++) {
				values[0][i] = validPolpoint[i].rep_wave;
				values[1][i] = validPolpoint[i].q_value;
				values[2][i] = validPolpoint[i].u_value;
			}
		}
		LMath.sortSpecial(values, values[0].length);

		// Example: a first wavelength of 400 adds nodes at 360 and 380 that carry the first Q and
		// U, and the top end is extended the same way.
		double[][] ext_values = new double[POL_SIZE][values[0].length + 4];
		System.arraycopy(values[0], 0, ext_values[0], 2, values[0].length);
		System.arraycopy(values[1], 0, ext_values[1], 2, values[0].length);
		System.arraycopy(values[2], 0, ext_values[2], 2, values[0].length);

		ext_values[0][1] = values[0][0] - 20.0;
		ext_values[0][0] = values[0][0] - 40.0;
		ext_values[1][1] = values[1][0];
		ext_values[1][0] = values[1][0];
		ext_values[2][1] = values[2][0];
		ext_values[2][0] = values[2][0];

		ext_values[0][ext_values[0].length - 2] = values[0][values[0].length - 1] + 20.0;
		ext_values[0][ext_values[0].length - 1] = values[0][values[0].length - 1] + 40.0;
		ext_values[1][ext_values[0].length - 2] = values[1][values[0].length - 1];
		ext_values[1][ext_values[0].length - 1] = values[1][values[0].length - 1];
		ext_values[2][ext_values[0].length - 2] = values[2][values[0].length - 1];
		ext_values[2][ext_values[0].length - 1] = values[2][values[0].length - 1];

		return ext_values;
	}

	/**
	 * Fills point i when the i-th character of do_pol_point is 'f' and its Q error is not -1.
	 * do_pol_point therefore needs at least 12 characters.
	 */
	private final void getPolV(MDSR recordHandle, Polpoint[] polPoints) {
		for (int i = 0; i < NO_POL_POINTS; i++) {
			if (gads.staticGADS.do_pol_point.toCharArray()[i] == 'f' && recordHandle.err_q[i] != -1) {
				polPoints[i].addTo(i, recordHandle.frac_pol_vals_q[i], recordHandle.frac_pol_vals_u[i],
						recordHandle.rep_wavlen[i]);
			}
		}
	}

	/*
	 * Interpolates the fractional polarisation Q and U over the whole spectrum. Returns false when no valid
	 * polarisation points or GDF values exist. With one point Q and U are constant for all wavelengths. With two
	 * points each cluster gets constant values or a straight line between the points. With more points each
	 * channel is interpolated with an Akima spline.
	 */
	private final boolean interpolateFractionPolar(StatesGADS stateAds, MDSR recordHandle, int integ_time,
			double[] lambda, double[] q, double[] u, int repNo) {
		double[][] values = populateFractionPolarValues(stateAds, integ_time, recordHandle, lambda, repNo);
		if (values == null) {
			return false;
		}

		if (values[0].length == 1) {
			for (int i = 0; i < WHOLE_SPECTRUM; i++) {
				q[i] = values[1][0];
				u[i] = values[2][0];
			}
			return true;
		}

		// Two points give per-cluster cases: constant first values when the points lie at or above
		// the cluster, a straight line when they bracket it, and constant second values when both
		// lie at or below its range. Pixels outside every cluster, and clusters matching no case,
		// keep the values of the previous call.
		if (values[0].length == 2) {
			ClusterCon clus = stateAds.clusterCon;
			for (int i = 0; i < stateAds.num_clus; i++) {
				clus.setIndex(i);
				int start_pix = (clus.chan_num - 1) * 1024 + clus.start_pix;
				int end_pix = start_pix + clus.clus_len - 1;
				if (values[0][0] > lambda[end_pix]) {
					for (int w = start_pix; w <= end_pix; w++) {
						u[w] = values[2][0];
						q[w] = values[1][0];
					}
				} else if (values[0][0] >= lambda[start_pix] && values[0][1] >= lambda[end_pix]) {
					for (int w = start_pix; w <= end_pix; w++) {
						u[w] = values[2][0];
						q[w] = values[1][0];
					}
				} else if (values[0][0] <= lambda[start_pix] && values[0][1] >= lambda[end_pix]) {
					double[] templambda = new double[clus.clus_len];
					double[] tempcurve = new double[clus.clus_len];
					System.arraycopy(lambda, start_pix, templambda, 0, clus.clus_len);
					// The line through both points is evaluated at the cluster's own wavelengths,
					// first for Q and then for U.
					LMath.lineFit(values[0][0], values[0][1], values[1][0], values[1][1], templambda, tempcurve);
					int p = 0;
					for (int w = start_pix; w <= end_pix; w++) {
						q[w] = tempcurve[p++];
					}
					p = 0;
					LMath.lineFit(values[0][0], values[0][1], values[2][0], values[2][1], templambda, tempcurve);
					for (int w = start_pix; w <= end_pix; w++) {
						u[w] = tempcurve[p++];
					}
				} else if (values[0][0] <= lambda[start_pix] && values[0][1] <= lambda[end_pix]) {
					for (int w = start_pix; w <= end_pix; w++) {
						u[w] = values[2][1];
						q[w] = values[1][1];
					}
				} else if (values[0][1] < lambda[start_pix]) {
					for (int w = start_pix; w <= end_pix; w++) {
						u[w] = values[2][0];
						q[w] = values[1][0];
					}
				}
			}
			return true;
		}

		// Reached only after the edge extension, so at least five nodes feed the Akima
		// interpolation of each channel.
		for (int ch = 0; ch < NO_CHANNELS; ch++) {
			int start_pix = ONE_CHANNEL * ch;
			System.arraycopy(lambda, start_pix, lamchan, 0, ONE_CHANNEL);
			LMath.c_akima(values[0], values[1], lamchan, qchan);
			LMath.c_akima(values[0], values[2], lamchan, uchan);
			System.arraycopy(qchan, 0, q, start_pix, ONE_CHANNEL);
			System.arraycopy(uchan, 0, u, start_pix, ONE_CHANNEL);
		}
		return true;
	}

	/**
	 * Samples Q = p_bar + w0 * f / (1 + f)^2, with f = exp(-(lambda - x0) * beta), from x0 + 0.01
	 * up to x0 + lambda_end_gdf in steps of one fifteenth of that span. Example: near x0, f is
	 * about 1, so p_bar 0.1 and w0 0.4 give about 0.2. U is Q times the first point's U/Q, or 0
	 * when that Q is 0.
	 */
	private final Object[] calculateGDF(MDSR recordHandle, double[] lambda, float beta, float p_bar, float w0,
			double x0, float frac_pol_vals_q, float frac_pol_vals_u) {
		Gdf_bounds gdf_bounds = new Gdf_bounds();
		int i_ch = 0;
		int i_pix = 0;
		int lambda0 = 0;
		gdf_bounds.start_channel = -1;
		gdf_bounds.start_pix = -1;
		gdf_bounds.n_points = 0;

		if (beta != GDF_ERROR_VALUE && p_bar != GDF_ERROR_VALUE && w0 != GDF_ERROR_VALUE) {
			double u_ratio = 0;
			if (frac_pol_vals_q != 0) {
				u_ratio = frac_pol_vals_u / frac_pol_vals_q;
			}
			double lambda_gdf = x0;
			double lambda_end = x0 + gads.staticGADS.lambda_end_gdf;
			double lambda_step = (lambda_end - x0) / 15.0;
			lambda_gdf += 0.01;
			for (; lambda_gdf < lambda_end; lambda_gdf += lambda_step) {
				double fw = Math.exp(-(lambda_gdf - x0) * beta);
				GDF_Q[gdf_bounds.n_points] = p_bar + w0 * fw / ((1.0 + fw) * (1.0 + fw));
				GDF_U[gdf_bounds.n_points] = GDF_Q[gdf_bounds.n_points] * u_ratio;
				GDF_lambda[gdf_bounds.n_points] = lambda_gdf;
				gdf_bounds.n_points = gdf_bounds.n_points + 1;
			}
			// No samples occur when lambda_end_gdf is 0.01 or less.
			if (gdf_bounds.n_points == 0) {
				return null;
			}
			// Copies the samples to right-sized arrays so the shared scratch arrays can be reused.
			double[] Qtemp = new double[gdf_bounds.n_points];
			System.arraycopy(GDF_Q, 0, Qtemp, 0, gdf_bounds.n_points);
			double[] Utemp = new double[gdf_bounds.n_points];
			System.arraycopy(GDF_U, 0, Utemp, 0, gdf_bounds.n_points);
			double[] lambdatemp = new double[gdf_bounds.n_points];
			System.arraycopy(GDF_lambda, 0, lambdatemp, 0, gdf_bounds.n_points);
			return new Object[] { gdf_bounds, Qtemp, Utemp, lambdatemp };
		}
		return null;
	}

	/**
	 * Inner class used to hold data
	 * 
	 */

	private final class ClusterDataBuffer {
		/**
		 * Memory mode holds data and error arrays of len bytes plus a geo array, filled at offset
		 * and geoOffset. Scratch mode leaves the arrays null and opens three files instead, named
		 * for example data7_2.tmp for number 7 and cluster 2 in the working directory.
		 */
		private final byte[] data;
		private final byte[] error_data;
		private final byte[] geo;
		private final int len;
		private final int geolen;
		int offset = 0;
		int geoOffset = 0;
		File dataTempFile;
		File geoTempFile;
		File errorTempFile;
		OutputStream dataTempFileWriter;
		OutputStream geoTempFileWriter;

		OutputStream errorTempFileWriter;

		ClusterDataBuffer(int len, int geolen, boolean buffer, int index) throws IOException {
			if (buffer) {
				data = new byte[len];
				error_data = new byte[len];
				geo = new byte[geolen];
				this.len = len;
				this.geolen = geolen;
			} else {
				data = null;
				error_data = null;
				geo = null;
				this.len = 0;
				this.geolen = 0;

				dataTempFile = createScratchFile(randData, "data", index);
				geoTempFile = createScratchFile(randData, "geo", index);
				errorTempFile = createScratchFile(randData, "error", index);

				dataTempFileWriter = new FileOutputStream(dataTempFile);
				geoTempFileWriter = new FileOutputStream(geoTempFile);
				errorTempFileWriter = new FileOutputStream(errorTempFile);

			}

		}

		/**
		 * Tries name + number + "_" + index + ".tmp" and, while that file exists, the next number.
		 */
		private File createScratchFile(int randNumber, String name, int index) {

			File file = new File(name + randNumber + "_" + index + ".tmp");
			if (file.exists()) {
				return createScratchFile(randNumber + 1, name, index);
			} else {
				return file;
			}

		}

	}

	private final class Gdf_bounds {
		/**
		 * Only n_points is read; it counts the GDF samples produced.
		 */
		private int n_points;
		private int start_channel;
		private int end_channel;
		private int start_pix;
		private int end_pix;
	}

	/**
	 * Geolocation view of a record, selected by setIndex; getDefaultGeo creates one for each
	 * record handle.
	 */
	protected abstract class Geo {
		protected abstract void setIndex(int index);
	}

	/**************************************************************************
	 * Polarisation point
	 *************************************************************************/

	private class Polpoint {
		private int index;
		private float q_value;
		private float u_value;
		private float rep_wave;
		private int reps = 1;
		private boolean used = false;

		Polpoint() {
		}

		Polpoint(int i) {
			this.index = i;
		}

		/**
		 * The first call stores the values as given, since reps is 1, then sets reps to 2 so a
		 * second call averages with the stored values. Zero inputs leave a field unchanged.
		 * populateFractionPolarValues creates fresh points on each call, so each point is filled
		 * at most once there.
		 */
		void addTo(int index, float q_value, float u_value, float rep_wave) {
			if (q_value != 0) {
				this.q_value = (this.q_value + q_value) / reps;
			}

			if (u_value != 0) {
				this.u_value = (this.u_value + u_value) / reps;
			}

			if (rep_wave != 0) {
				this.rep_wave = (this.rep_wave + rep_wave) / reps;
			}
			this.index = (this.index + index) / reps;
			this.reps = 2;
			this.used = true;

		}

	}

	/**************************************************************************
	 * GDF values
	 *************************************************************************/
	private class GdfValue {

		private boolean used = false;

		private float beta;
		private float p_bar;
		private float w0;
		private float x0;
		private float frac_pol_vals_q;
		private float frac_pol_vals_u;
		private int reps = 1;

		GdfValue() {
		}

		/**
		 * Takes the parameters when at least one of the three is valid, storing on the first call
		 * and averaging on a second like Polpoint. An invalid parameter leaves its field at 0. x0
		 * and the Q and U values come from the first polarisation point, unless its wavelength is
		 * 0 or its error is -1.
		 */
		private final void addTo(MDSR recordHandle) {
			if ((recordHandle.gdf_para[1] != GDF_ERROR_VALUE) || (recordHandle.gdf_para[0] != GDF_ERROR_VALUE)
					|| (recordHandle.gdf_para[2] != GDF_ERROR_VALUE)) {

				if (recordHandle.gdf_para[1] != GDF_ERROR_VALUE) {
					this.beta = (this.beta + recordHandle.gdf_para[1]) / reps;
				}
				if (recordHandle.gdf_para[0] != GDF_ERROR_VALUE) {
					this.p_bar = (this.p_bar + recordHandle.gdf_para[0]) / reps;
				}
				if (recordHandle.gdf_para[2] != GDF_ERROR_VALUE) {
					this.w0 = (this.w0 + recordHandle.gdf_para[2]) / reps;
				}
				if (recordHandle.rep_wavlen[0] != 0) {
					this.x0 = (this.x0 + recordHandle.rep_wavlen[0]) / reps;
				}
				if (recordHandle.err_q[0] != -1) {
					this.frac_pol_vals_q = (this.frac_pol_vals_q + recordHandle.frac_pol_vals_q[0]) / reps;
				}
				if (recordHandle.err_u[0] != -1) {
					this.frac_pol_vals_u = (this.frac_pol_vals_u + recordHandle.frac_pol_vals_u[0]) / reps;
				}
				this.reps = 2;
				this.used = true;
			}
		}
	}
}
