/*
 * Turns one state of MDSR records into corrected output written at caller-given positions of a
 * random-access file. For each selected cluster it writes a header, float data, float errors and
 * geolocation, and it can also write PMD and fractional polarisation sections. processGranule
 * drives the work: it sizes the sections, builds the wavelength grid and writes the headers. It
 * then decodes every record's pixels, applies the user-selected corrections in a fixed order and
 * buffers the results. Subclasses supply repetition counts, geolocation and sensitivity parameters
 * for each measurement type. The GADS holders, the cluster cursor and the record handle are shared
 * cursors that setIndex moves in place.
 */
package synerio.scia.level1c;

import synerio.io.SciaGranule;
import synerio.types.BooleanFlag;
import synerio.types.UtcTransport;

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

	private static final boolean OOC_BUG = false;

	private static final boolean TEST = false;

	/**
	 * Calibration tables. Its stateGADS, clusterCon, spectralGADS and leakageVarGADS are cursors
	 * moved in place by setIndex, so each method re-selects the state index before reading them.
	 */
	private final GADSHolder gads;


	/**
	 * Record source handed to MDSR. The second constructor leaves it null.
	 */
	protected DataSetRecord datasetRecord;

	/**
	 * Switches that choose which corrections and output sections run. They are read for every
	 * pixel in processRecord.
	 */
	private final UserSelection userSelection;

	/**
	 * Destination of all output. Every write follows a seek, so sections can be filled in any
	 * order.
	 */
	private final RandomAccessFile outFile;

	/**
	 * Pixels over all channels: NO_CHANNELS × ONE_CHANNEL = 8 × 1024. Spectrum-wide arrays are
	 * indexed by (chan_num - 1) * ONE_CHANNEL + start_pix + pixel.
	 */
	protected final static int WHOLE_SPECTRUM = 8192;

	protected final static int ONE_CHANNEL = 1024;

	protected final static int NO_CHANNELS = 8;

	protected final static int NO_PMD = 14;

	/**
	 * Bytes in one fractional polarisation entry, copied from a record into the frac-pol section.
	 */
	protected final static int SIZE_FRACPOL = 256;

	/**
	 * Row indices of the [row][point] tables that populateFractionPolarValues builds: wavelength,
	 * q, u. POL_SIZE is the row count.
	 */
	private final static int WAVE_INDEX = 0;

	private final static int Q_INDEX = 1;

	private final static int U_INDEX = 2;

	private final static int POL_SIZE = 3;

	/**
	 * Length of the header that writePMDHeader builds: 12 + 4 + 1 + 4 + 2 + 2 + 2 + 2 + 2 = 31.
	 * calLengthPMD counts the same bytes.
	 */
	private final static int PMD_HEADER_SIZE = 31;

	/**
	 * Length of the header that writeFracPolHeader builds: 12 + 4 + 1 + 4 + 6 × 2 + 128 + 128 =
	 * 289. This equals the fixed part summed in calLengthFrac.
	 */
	private final static int FRAC_POL_HEADER_SIZE = 289;

	/**
	 * Number of polarisation points read for one polarisation index. do_pol_point must have at
	 * least this many characters.
	 */
	private final static int NO_POL_POINTS = 12;

	/**
	 * Marks an unavailable GDF parameter. A record with all three parameters at this value gives
	 * no GDF curve.
	 */
	private final static int GDF_ERROR_VALUE = -99;

	/**
	 * Single record cursor reused for every record of the granule. setIndex reloads its data, so
	 * values read from it are valid only until the next setIndex.
	 */
	protected MDSR rec_handle;

	/** Define the possible values for the MDSR types */

	public final static int NADIR = 0;

	/**
	 * Possible results of getType(). The code compares against LIMB, OCCULTATION and MONITORING.
	 */
	public final static int LIMB = 1;

	public final static int OCCULTATION = 3;

	public final static int MONITORING = 4;

	public final static int ALL = 5;

	/** Temp variables **/
	private final IntegerS1 temps1 = new IntegerS1();

	/**
	 * Kept apart from getType(). processGranule's first two length checks and applyLeakage read
	 * this field, while most other checks call getType(), so the two must agree.
	 */
	protected int type = NADIR;

	/**
	 * Reusable converters between numbers and the record byte layouts. Each setValue must be
	 * followed by its getValueAsBytes before the converter is used again.
	 */
	private final IntegerS2 temps2 = new IntegerS2();

	private final IntegerU2 tempU2 = new IntegerU2();

	private final IntegerU4 tempU4 = new IntegerU4();

	private final BooleanFlag tempBool = new BooleanFlag();

	private final FloatFl tempfl = new FloatFl();

	/**
	 * Decoders for the 4-byte pixel layout: 1 signed byte of memory effect, 2 unsigned bytes of
	 * counts, 1 unsigned byte of stray light.
	 */
	private final IntegerS1 mem_eff_Int = new IntegerS1();

	private final IntegerU2 pixel_Int = new IntegerU2();

	private final IntegerU1 stray_Int = new IntegerU1();

	/**
	 * Decoder for the leading 4-byte word of the 5-byte pixel layout.
	 */
	private final IntegerU4 tempIntU4 = new IntegerU4();

	private SciaDebug sciaDebug = null;

	/**
	 * Output pair of applyLeakage: [0] is the corrected data and [1] its error.
	 */
	private final double[] ret_val = new double[2];

	/**
	 * Wavelength of each detector pixel, filled by processSpectral. It keeps its earlier contents
	 * when spectral calibration is not selected.
	 */
	private final double[] lambdaGrid = new double[WHOLE_SPECTRUM];

	/**
	 * Scratch space for calculateGDF's curve points. The filled prefix is copied out before
	 * returning, so these arrays are reused on each call.
	 */
	private final double[] GDF_Q = new double[2 * ONE_CHANNEL];

	private final double[] GDF_U = new double[2 * ONE_CHANNEL];

	private final double[] GDF_lambda = new double[2 * ONE_CHANNEL];

	/**
	 * Per-pixel q and u, filled by interpolateFractionPolar and read straight afterwards by
	 * getPolarisationResponse.
	 */
	private final double[] q = new double[WHOLE_SPECTRUM];

	private final double[] u = new double[WHOLE_SPECTRUM];

	/**
	 * Polarisation sensitivity filled by the subclass. Row 0 is paired with q and row 1 with u.
	 */
	private final float[][] mus = new float[2][WHOLE_SPECTRUM];

	/**
	 * Eight 4-character tokens cut from do_stray_lc_cha, one per channel. applyLeakage compares
	 * them with "LIMB" and "ALL".
	 */
	private final String[] strayLightInd = new String[8];

	/**
	 * One channel's wavelengths and Akima results, used in interpolateFractionPolar.
	 */
	private final double[] qchan = new double[ONE_CHANNEL];

	private final double[] uchan = new double[ONE_CHANNEL];

	private final double[] lamchan = new double[ONE_CHANNEL];

	/**
	 * For each cluster number, whether that cluster is selected for output. Every cluster loop
	 * skips unselected clusters but still steps over their bytes.
	 */
	private final boolean[] clus_indexs;

	/**
	 * True keeps all cluster output in memory until the granule ends. False (occultation) streams
	 * each record's cluster values to scratch files instead.
	 */
	private boolean buffer = true;

	/**
	 * Starting number for scratch file names, picked at random from 0 to 9 for occultation.
	 * createScratchFile counts upward from it past names already on disk.
	 */
	private int randData = 0;

	/**
	 * do_stray_lc_cha must hold at least 32 characters (8 tokens of 4), otherwise substring
	 * throws.
	 */
	public NewMDSRProcessor(GADSHolder gads,
			DataSetRecord datasetRecord, UserSelection userSelection,
			RandomAccessFile outFile) {
		this.gads = gads;
		this.datasetRecord = datasetRecord;
		this.userSelection = userSelection;
		this.outFile = outFile;
		// Built here because MDSR's constructor calls getDefaultGeo.
		this.rec_handle = new MDSR(datasetRecord);
		for (int i = 0; i < NO_CHANNELS; i++) {
			strayLightInd[i] = gads.staticGADS.do_stray_lc_cha.substring(
					i * 4, (i + 1) * 4);
		}
		// This getType() call runs before the subclass constructor body, so its answer must not
		// depend on subclass fields.
		if (getType() == OCCULTATION) {
			buffer = false;
			randData = (int) Math.floor(Math.random() * 10);
		}
		// Filled last, after gads and userSelection are set, because the subclass may read them.
		this.clus_indexs = getClusterIndexs(userSelection);
	}

	/**
	 * Leaves datasetRecord and rec_handle null and keeps buffering on whatever getType() returns.
	 * rec_handle must be assigned before processGranule runs.
	 */
	public NewMDSRProcessor(GADSHolder gads,
			UserSelection userSelection, RandomAccessFile outFile) {
		this.gads = gads;
		this.userSelection = userSelection;
		this.outFile = outFile;
		for (int i = 0; i < NO_CHANNELS; i++) {
			strayLightInd[i] = gads.staticGADS.do_stray_lc_cha.substring(
					i * 4, (i + 1) * 4);
		}
		this.clus_indexs = getClusterIndexs(userSelection);
	}

	/**
	 * Number of repetitions of a readout with the given integration time within one record. clus
	 * is null when the count is asked per integration time rather than per cluster. Sizes,
	 * headers, the pixel walk and the polar table rows all rely on the same inputs giving the same
	 * count.
	 */
	protected abstract int getRepition(int repitionCoeff, int intgTime,
			GADSHolder.StatesGADS stateAds, GADSHolder.ClusterCon clus);

	/**
	 * Bytes in one geolocation entry. It is multiplied by repetitions and records to get sizes and
	 * buffer lengths.
	 */
	protected abstract int getGeoLength();

	/**
	 * In the buffered path exactly repetitions × getGeoLength() bytes are copied from the returned
	 * array, so it must hold at least that many.
	 */
	protected abstract byte[] getClusterGeo(MDSR recordHandle,
			GADSHolder.StatesGADS stateAds, GADSHolder.ClusterCon clus);

	protected abstract int getType();

	/**
	 * Fills retValues with the per-pixel radiometric sensitivity for one repetition. processRecord
	 * divides the data by it.
	 */
	protected abstract void getRadiometricParams(MDSR recordHandle,
			int intgTime, double[] lambda, GADSHolder gads, float[] retValues,
			int repNo) throws IOException;

	/**
	 * Fills rows 0 and 1 of mus for one repetition. It is called only when polarisation values
	 * were found.
	 */
	protected abstract void getPolarSensitivityParameters(double[] lambda,
			MDSR recordHandle, int intgTime, GADSHolder gads, float[][] mus,
			int repNo) throws IOException;

	protected abstract Geo getDefaultGeo(DataSetRecord datasetRecord);

	/**
	 * The returned array needs at least stateAds.num_clus entries.
	 */
	protected abstract boolean[] getClusterIndexs(UserSelection userSelection);

	/**
	 * Geolocation view that is moved to a record index. MDSR builds it through getDefaultGeo.
	 */
	protected abstract class Geo {
		protected abstract void setIndex(int index);
	}

	/**
	 * Returns {frac-pol section length, PMD section length, total cluster section length, number
	 * of selected clusters}. A state without records, or any exception, returns all zeros. On an
	 * exception the scratch files are deleted, but bytes already written stay in the file.
	 */
	protected long[] processGranule(SciaGranule granule, long pmd_file_pos,
			long fracpol_file_pos, long mds_file_pos) throws IOException {
		System.out.println("Processing State Index " + granule.getIndex());
		GADSHolder.StatesGADS stateAds = null;
		ClusterDataBuffer[] clusData = null;
		try {
			long file_pos[];
			byte[] geoBuffer = null;
			Vector frac_polBuffer = null;
			long pmd_file_len = 0;
			long fracpol_file_len = 0;
			// Lengths are computed first because the headers written below store them.
			if (this.userSelection.isPMD() && this.type != MONITORING) {
				pmd_file_len = calLengthPMD(granule);
			}
			if (this.userSelection.isFracPol() && this.type != MONITORING) {
				fracpol_file_len = calLengthFrac(granule);
			}
			// The shared grid is always passed on. With spectral calibration off it still holds
			// its earlier contents.
			double[] lambda = this.lambdaGrid;
			if (this.userSelection.isSpectral()) {
				// processSpectral reads stateGADS.orb_phase, so the state index must be set first.
				this.gads.stateGADS.setIndex(granule.getIndex());
				processSpectral(lambda);
			}

			final int record_count = granule.getMdsRecordCount();
			final int record_index = granule.getFirstMdsRecord();
			int record_iter = record_index;
			// calLength* and processSpectral may have moved the cursor, so it is set again before
			// stateAds is taken.
			this.gads.stateGADS.setIndex(granule.getIndex());
			stateAds = this.gads.stateGADS;
			// Returning here also avoids the division by num_dsr below.
			if (stateAds.num_dsr == 0) {
				/* GADS problem - no MDSRs */
				return new long[] { 0, 0, 0, 0 };
			}
			/* MAIN STATE LOOP */
			int no_of_polar = 0;
			/* SPECTRAL INTENSITY FILTER LOOP */

			final int repitioncoeff = stateAds.dur_scan_phase
					/ stateAds.num_dsr;
			// repitioncoeff is the scan duration per record. no_of_polar counts rows of the
			// per-record polar and radiometric tables, one per repetition of each integration
			// time. Example: times 16 and 32 with 4 and 2 repetitions give 6 rows.
			for (int i = 0; i < stateAds.num_diff_intg_times; i++) {
				no_of_polar += getRepition(repitioncoeff,
						stateAds.intg_times[i], stateAds, null);
			}
			double[][] polar_correctionfactors = null;
			float[][] rad_values = null;	
			if (this.userSelection.isPolarisation()
					&& getType() != MONITORING) {
				// Rows with no polarisation data are set to null later, and processRecord then
				// skips the polarisation factor.
				polar_correctionfactors = new double[no_of_polar][WHOLE_SPECTRUM];
			}
			if (this.userSelection.isRadiometric()
					&& getType() != MONITORING) {
				rad_values = new float[no_of_polar][WHOLE_SPECTRUM];
			}
			// Must run after processSpectral, because cluster headers contain wavelengths.
			// file_pos holds, for each selected cluster, the position where its data block starts.
			file_pos = writeHeaderInformation(stateAds, pmd_file_pos,
					pmd_file_len, fracpol_file_pos, fracpol_file_len,
					mds_file_pos, lambda, gads);
			// Moves both section positions past the headers just written, so PMD values and
			// frac-pol entries follow directly.
			pmd_file_pos += PMD_HEADER_SIZE;
			fracpol_file_pos += FRAC_POL_HEADER_SIZE;
			// One buffer per selected cluster, in the same order as file_pos.
			clusData = new ClusterDataBuffer[file_pos.length];
			if (this.userSelection.isFracPol() && getType() != MONITORING) {
				// One byte array per integration time, sized for the polarisation entries of all
				// records with that time.
				frac_polBuffer = new Vector(stateAds.num_diff_intg_times);
				for (int i = 0; i < stateAds.num_diff_intg_times; i++) {
					frac_polBuffer
							.addElement(new byte[stateAds.num_pol_per_intg[i] * SIZE_FRACPOL]);
				}
			}
			if (this.userSelection.isFracPol()
					|| this.userSelection.isPMD()) {
				// Collects the geolocation of all records for the PMD and frac-pol sections:
				// num_rep_geo entries of getGeoLength() bytes.
				geoBuffer = new byte[stateAds.num_rep_geo * getGeoLength()];
			}
			// p counts selected clusters only, so clusData[p] lines up with file_pos[p].
			int p = 0;
			/* MAIN CLUSTER LOOP */
			for (int i = 0; i < stateAds.num_clus; i++) {
				if (this.clus_indexs[i]) {
					stateAds.clusterCon.setIndex(i);
					int repitions = getRepition(repitioncoeff,
							stateAds.clusterCon.intgr_time, stateAds,
							stateAds.clusterCon);
					// Capacity is one 4-byte float per pixel, per repetition, per record. geo
					// holds one entry per repetition per record.
					clusData[p] = new ClusterDataBuffer(
							stateAds.clusterCon.clus_len * 4
									* repitions * stateAds.num_dsr,
							getGeoLength() * repitions
									* stateAds.num_dsr, this.buffer, i);
					p++;
				}
			}
			GADSHolder.LeakageVarGADS[] leakage_response = null;
			if (this.userSelection.isLeakage()) {
				leakage_response = getLeakageResponse(stateAds);
			}
			Object[] darkMeasurment = null;
			// When set, the limb dark readings replace the leakage model in applyLeakage for every
			// record of the state.
			if (this.gads.staticGADS.do_use_limb_dark.equals("t")
					&& getType() == LIMB) {
				// Moves rec_handle to the last record. The loop below re-positions it for each
				// record.
				darkMeasurment = getLimbDarkMeasurment(granule,
						this.rec_handle, stateAds);
			}
			/* MAIN MDSR LOOP */
			while (record_iter < record_index + record_count) {
				// 0-based record number within the granule.
				final int mdsr_iter = record_iter - record_index;										
				this.rec_handle.setIndex(record_iter);
				if (this.userSelection.isFracPol()
						&& getType() != MONITORING) {
					writeFractionalPolarisation(frac_polBuffer, mdsr_iter,
							this.rec_handle, stateAds);
				}
				if (this.userSelection.isPMD()
						&& getType() != MONITORING) {
					// PMD values go straight to the file, and the returned position moves past the
					// bytes written.
					pmd_file_pos = writePMDValues(pmd_file_pos,
							this.rec_handle, stateAds);
				}
				// Decodes and corrects every selected cluster of this record into clusData.
				processRecord(record_iter - record_index, this.rec_handle,
						stateAds, leakage_response, lambda, clusData,
						polar_correctionfactors, rad_values, granule,
						darkMeasurment);

				if (this.userSelection.isFracPol()
						|| this.userSelection.isPMD()) {
					// One record's geolocation is num_rep_geo / num_dsr entries, stored at that
					// record's slot. Example: 32 entries over 4 records with 32-byte entries
					// copies 256 bytes at 256 × mdsr_iter.
					int no_of_geo_per_rec = (stateAds.num_rep_geo / stateAds.num_dsr)
							* getGeoLength();
					System.arraycopy(this.rec_handle.dsData, this.rec_handle.fldgeo
							.getOffset(), geoBuffer, no_of_geo_per_rec
							* mdsr_iter, no_of_geo_per_rec);
				}
				record_iter++;
			}
			// A second pass over the clusters, in the same selection order, writes each block
			// after its header: data floats, error floats, then geolocation, as getClusterSize
			// lays them out.
			p = 0;
			for (int i = 0; i < stateAds.num_clus; i++) {
				if (this.clus_indexs[i]) {
					if (this.buffer) {
						this.outFile.seek(file_pos[p]);
						this.outFile.write(clusData[p].data, 0,
								clusData[p].len); // The data
						this.outFile.write(clusData[p].error_data, 0,
								clusData[p].len); // the accuracy
						this.outFile.write(clusData[p].geo, 0,
								clusData[p].geolen);
						p++;
					} else {
						// The writers are closed before the files are reopened for reading, so
						// every byte has been handed to the file.
						clusData[p].dataTempFileWriter.close();
						clusData[p].errorTempFileWriter.close();
						clusData[p].geoTempFileWriter.close();
						this.outFile.seek(file_pos[p]);
						FileInputStream dataStream = new FileInputStream(
								clusData[p].dataTempFile);
						FileInputStream errorStream = new FileInputStream(
								clusData[p].errorTempFile);
						FileInputStream geoStream = new FileInputStream(
								clusData[p].geoTempFile);
						// Copied in 1024-byte blocks. read returns -1 at end of file, which ends
						// each loop.
						int block = 1024;
						byte[] byteBlock = new byte[block];
						int read = 0;
						while ((read = dataStream.read(byteBlock)) > 0) {
							this.outFile.write(byteBlock, 0, read);
						}
						while ((read = errorStream.read(byteBlock)) > 0) {
							this.outFile.write(byteBlock, 0, read);
						}
						while ((read = geoStream.read(byteBlock)) > 0) {
							this.outFile.write(byteBlock, 0, read);
						}
						dataStream.close();
						errorStream.close();
						geoStream.close();
						// Scratch files are removed once their contents are copied.
						clusData[p].dataTempFile.delete();
						clusData[p].errorTempFile.delete();
						clusData[p].geoTempFile.delete();
						p++;
					}
				}
			}
			if (this.userSelection.isFracPol()
					&& getType() != MONITORING) {
				// Frac-pol body: each integration time's array in order, followed by the
				// geolocation of all records.
				this.outFile.seek(fracpol_file_pos);
				for (int i = 0; i < stateAds.num_diff_intg_times; i++) {
					byte[] arr = (byte[]) frac_polBuffer.elementAt(i);
					this.outFile.write(arr, 0, arr.length);
				}
				this.outFile.write(geoBuffer);
			}
			if (this.userSelection.isPMD()
					&& getType() != MONITORING) {
				// pmd_file_pos now points past the last record's PMD values, so the geolocation
				// follows them.
				this.outFile.seek(pmd_file_pos);
				this.outFile.write(geoBuffer);

			}
			long[] a = { fracpol_file_len, pmd_file_len,
					calLengthClus(granule), get_no_of_MDSRs(granule) };
			return a;
		} catch (Exception e) {
			// Repeats the selection walk so p matches the buffers created before the failure.
			// Entries not yet created are null and skipped.
			int p = 0;
			if (stateAds != null) {
				for (int i = 0; i < stateAds.num_clus; i++) {
					if (clusData == null || clus_indexs == null
							|| !clus_indexs[i]) {
						continue;
					}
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
			System.out.println(" Error processing State Number "
					+ granule.getIndex());
			return new long[] { 0, 0, 0, 0 };
		}
	}

	/**
	 * Used during cleanup, where a failing close must not stop the remaining cleanup.
	 */
	private static void closeQuietly(OutputStream stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				// nothing more can be done for this stream
			}
		}
	}

	/**
	 * Reads the last record of the granule and, for each selected cluster, keeps the counts of its
	 * last repetition, stored at the loop position; unselected clusters get null. The byte walk
	 * mirrors processRecord: 5 bytes per pixel for data types other than 1 and 3, otherwise 4.
	 * Skipped repetitions and clusters must still advance offSet so later clusters stay aligned.
	 */
	private final Object[] getLimbDarkMeasurment(SciaGranule granule,
			MDSR record, GADSHolder.StatesGADS stateAds) throws IOException {
		double data = 0;
		int straylight;
		final int lastRecord = granule.getFirstMdsRecord()
				+ granule.getMdsRecordCount() - 1;
		record.setIndex(lastRecord);
		final int repitioncoeff = stateAds.dur_scan_phase
				/ stateAds.num_dsr;
		int offSet = record.clusterOffset;
		Object[] darkMeasurement = new Object[stateAds.num_clus];
		for (int i = 0; i < stateAds.num_clus; i++) {
			int pixel_id;
			GADSHolder.ClusterCon clus = stateAds.clusterCon;
			clus.setIndex(i);
			int repitions = getRepition(repitioncoeff,
					clus.intgr_time, stateAds, clus);
			if (this.clus_indexs[i]) {
				int mem_eff = 0;
				final int start_pixel = clus.start_pix
						+ ((clus.chan_num - 1) * ONE_CHANNEL);
				for (int rep = 0; rep < repitions; rep++) {
					if (rep == repitions - 1) {
						/* Read the last repetition of the cluster */
						double[] values = new double[clus.clus_len];
						for (pixel_id = 0; pixel_id < clus.clus_len; pixel_id++) {
							int pixel;
							int bytemask;
							if (clus.clus_data_type != 1
									&& clus.clus_data_type != 3) {
								this.tempIntU4.setValueFromBytes(
										record.dsData, offSet, 4);
								pixel = this.tempIntU4.intValue();
								// The top byte is the memory-effect value and the low 24 bits are
								// the counts. Example: word 0x05000123 gives mem_eff 5 and data
								// 291. The fifth byte is stray light.
								mem_eff = (pixel & 0xff000000) >> 24;
								// keep only the lower 24 bits
								bytemask = 0x00ffffff;
								data = pixel & bytemask;
								this.stray_Int.setValueFromBytes(
										record.dsData, offSet + 4, 1);
								straylight = this.stray_Int.intValue();
								offSet += 5;
							} else {
								this.mem_eff_Int.setValueFromBytes(
										record.dsData, offSet, 1);
								mem_eff = this.mem_eff_Int.intValue();
								this.pixel_Int.setValueFromBytes(
										record.dsData, offSet + 1, 2);
								data = this.pixel_Int.intValue();
								this.stray_Int.setValueFromBytes(
										record.dsData, offSet + 3, 1);
								straylight = this.stray_Int.intValue();
								offSet += 4;
							}
							// Memory-effect correction applies only to channels 1 to 5. With
							// mem_eff 5 and coadd_factor 2 it subtracts 20.
							if (this.userSelection.isMemEff()
									&& clus.chan_num <= 5) {
								data = data
										- ((double) (mem_eff * 2 * clus.coadd_factor));
							}
							values[pixel_id] = data;
						}
						darkMeasurement[i] = values;
					} else {
						if (clus.clus_data_type != 1
								&& clus.clus_data_type != 3) {
							offSet += (5 * clus.clus_len);
						} else {
							offSet += (4 * clus.clus_len);
						}
					}
				}
			} else {
				darkMeasurement[i] = null;
				if (clus.clus_data_type != 1
						&& clus.clus_data_type != 3) {
					offSet += (5 * (repitions * clus.clus_len));
				} else {
					offSet += (4 * (repitions * clus.clus_len));
				}
			}
		}
		return darkMeasurement;
	}

	/**
	 * The fixed part sums to 289 bytes, the frac-pol header. Then come 256 bytes per polarisation
	 * entry and the geolocation block. Example: num_pol 8 and 32 geolocation entries of 32 bytes
	 * give 289 + 2048 + 1024 = 3361.
	 */
	protected long calLengthFrac(SciaGranule granule) throws IOException {
		int stateindex = granule.getIndex();
		this.gads.stateGADS.setIndex(stateindex);
		if (this.gads.stateGADS.num_dsr == 0) {
			return 0;
		}
		final int repitioncoeff = this.gads.stateGADS.dur_scan_phase
				/ this.gads.stateGADS.num_dsr;
		long size_of_Frac = 0;
		size_of_Frac += 12;
		size_of_Frac += 4;
		size_of_Frac += 1;
		size_of_Frac += 4;
		size_of_Frac += 2;
		size_of_Frac += 2;
		size_of_Frac += 2;
		size_of_Frac += 2;
		size_of_Frac += 2;
		size_of_Frac += 2;
		size_of_Frac += 256;
		size_of_Frac += (SIZE_FRACPOL * this.gads.stateGADS.num_pol);
		size_of_Frac += (getGeoLength() * this.gads.stateGADS.num_rep_geo);
		return size_of_Frac;
	}

	/**
	 * The 31 header bytes, plus 28 bytes (7 four-byte values) per PMD value, plus the geolocation
	 * block. A state without records gives length 0.
	 */
	protected long calLengthPMD(SciaGranule granule) throws IOException {
		int stateindex = granule.getIndex();
		this.gads.stateGADS.setIndex(stateindex);
		if (this.gads.stateGADS.num_dsr == 0) {
			return 0;
		}
		long size_of_PMDS = 0;
		size_of_PMDS += 12; // dsr_time
		size_of_PMDS += 4; // record length
		size_of_PMDS += 1; // flag
		size_of_PMDS += 4; // orb_phase
		size_of_PMDS += 2; // measurement category
		size_of_PMDS += 2; // state id
		size_of_PMDS += 2; // scan duration
		size_of_PMDS += 2; // number of PMD values
		size_of_PMDS += 2; // geolocation points
		size_of_PMDS += (4 * this.gads.stateGADS.num_pmd * 7);
		size_of_PMDS += (getGeoLength() * this.gads.stateGADS.num_rep_geo);
		return size_of_PMDS;
	}

	/**
	 * Counts the selected clusters among this state's num_clus, which equals the number of cluster
	 * sections written. It is 0 when the state has no records.
	 */
	protected int get_no_of_MDSRs(SciaGranule granule) throws IOException {
		int size_of_MDS = 0;
		int count = 0;
		int stateindex = granule.getIndex();
		this.gads.stateGADS.setIndex(stateindex);
		if (this.gads.stateGADS.num_dsr == 0) {
			return 0;
		}
		for (int i = 0; i < this.gads.stateGADS.num_clus; i++) {
			if (this.clus_indexs[i]) {
				size_of_MDS += 1;
			}
		}
		return size_of_MDS;
	}

	/**
	 * Sum of the per-cluster sizes over the selected clusters. It must list the same fields as
	 * getClusterSize, which writeHeaderInformation uses to space the clusters.
	 */
	protected long calLengthClus(SciaGranule granule) throws IOException {
		long size_of_MDS = 0;
		int stateindex = granule.getIndex();
		this.gads.stateGADS.setIndex(stateindex);
		GADSHolder.StatesGADS stateAds = this.gads.stateGADS;
		if (this.gads.stateGADS.num_dsr == 0) {
			return 0;
		}
		final int repitioncoeff = stateAds.dur_scan_phase
				/ stateAds.num_dsr;
		for (int i = 0; i < stateAds.num_clus; i++) {
			if (this.clus_indexs[i]) {
				GADSHolder.ClusterCon clus = stateAds
						.getCluster(i);
				int repitions = getRepition(repitioncoeff,
						clus.intgr_time, stateAds, clus);
				// bytes req
				size_of_MDS += 12; // dsr_time
				size_of_MDS += 4; // record length
				size_of_MDS += 1; // flag
				size_of_MDS += 4; // orb_Phase
				size_of_MDS += 2; // meas cat
				size_of_MDS += 2; // state id
				size_of_MDS += 2; // cluster id
				size_of_MDS += 2; // no_dsr *
				// repitions(mdsrPerCluster)
				size_of_MDS += 2; // clus_len
				size_of_MDS += 1; // radiometric flag
				size_of_MDS += (clus.clus_len * 2); // clus_samples
				size_of_MDS += clus.clus_len * 4; // wavelen
				size_of_MDS += clus.clus_len * 4; // cal_errs
				size_of_MDS
						+= (clus.clus_len * 4
								* repitions * stateAds.num_dsr); // clus_data
																 // in
																 // floats
				size_of_MDS
						+= (clus.clus_len * 4
								* repitions * stateAds.num_dsr); // clus_data_error
																 // in
																 // floats
				size_of_MDS += (getGeoLength() * repitions
						* stateAds.num_dsr);
			}
		}
		return size_of_MDS;
	}

	/**
	 * Walks the record's cluster bytes in cluster order, then repetition order, and decodes each
	 * pixel. It applies memory effect, leakage or limb dark, pixel gain, etalon, stray light,
	 * polarisation and radiometric corrections in that order. Data and error are then stored as
	 * 4-byte floats. The polarisation and radiometric tables are recomputed for this record first.
	 */
	private void processRecord(int record_iter, MDSR recordHandle,
			GADSHolder.StatesGADS stateAds,
			GADSHolder.LeakageVarGADS[] leakage_response, double[] lambda,
			ClusterDataBuffer[] clusData, double[][] polar_correctionfactors,
			float[][] rad_values, SciaGranule granule, Object[] darkMeasurment) throws IOException {
		double data = 0;
		double error_on_data = 0;
		int p = 0;
		int offSet = recordHandle.clusterOffset;
		byte[] clusBuffer = null;
		byte[] errorBuffer = null;
		byte[] geoBuffer = null;
		final int repitioncoeff = stateAds.dur_scan_phase
				/ stateAds.num_dsr;
		if (this.userSelection.isPolarisation()
				&& getType() != MONITORING) {
			getPolarisationResponse(recordHandle, stateAds, lambda,
					polar_correctionfactors);
		}
		if (this.userSelection.isRadiometric() && getType() != MONITORING) {
			getRadiometricResponse(recordHandle, stateAds, lambda, rad_values);
		}
			/* MAIN CLUSTER LOOP */
		for (int i = 0; i < stateAds.num_clus; i++) {
			GADSHolder.ClusterCon clus = stateAds.clusterCon;
			clus.setIndex(i);
			final int repitions = getRepition(repitioncoeff,
					clus.intgr_time, stateAds, clus);
			// True only on the last record of a limb state, where record_count - record_iter is 1.
			// inlimbdark then marks that record's last repetition, the dark readings, which skip
			// leakage, gain, etalon, polarisation and radiometric steps.
			boolean limbdark = granule.getMdsRecordCount() - record_iter < 2
					&& getType() == LIMB;
			if (this.clus_indexs[i]) {
				int bufOffSet = 0;
				if (!this.buffer) {
					// Per-record arrays for this cluster, written to the scratch files once all
					// repetitions are decoded.
					clusBuffer = new byte[clus.clus_len * 4
							* repitions];
					errorBuffer = new byte[clus.clus_len * 4
							* repitions];
					geoBuffer = new byte[clus.clus_len * 4
							* repitions];
				}
				// Table row for this cluster: the repetitions of every integration time listed
				// before the cluster's own. Example: with times 16 (4 reps) and 32 (2 reps), a
				// cluster with time 32 starts at row 4 and uses rows 4 and 5.
				int w = 0;
				int pol_position = 0;
				while (w < stateAds.num_diff_intg_times
						&& clus.intgr_time != stateAds.intg_times[w]) {
					pol_position += getRepition(repitioncoeff,
							stateAds.intg_times[w], stateAds, null);
					w++;
				}
				// Warned only on the first record, so each unmatched cluster is reported once per
				// state.
				if (w >= stateAds.num_diff_intg_times
						&& record_iter == 0) {
					System.out
							.println(" WARNING cluster integration time :: "
									+ clus.intgr_time
									+ "s not in the list of \n"
									+ " integration times for state "
									+ granule.getIndex() + " cluster no "
									+ i);
				}
				int mem_eff = 0;
				int straylight = 0;
				final int start_pixel = clus.start_pix
						+ ((clus.chan_num - 1) * ONE_CHANNEL);
				// sqr_coadd would scale the fixed-pattern error. realIt, pet times coadd_factor,
				// is the total exposure that the radiometric step divides by.
				final double sqr_coadd = LMath.sqrt(clus.coadd_factor);
				final double realIt = clus.pet * clus.coadd_factor;
				for (int rep = 0; rep < repitions; rep++) {
					int pixel_id;
					final boolean inlimbdark = (limbdark && repitions
							- rep < 2);
					for (pixel_id = 0; pixel_id < clus.clus_len; pixel_id++) {
						int pixel;
						int bytemask;
						error_on_data = 0;
						if (clus.clus_data_type != 1
								&& clus.clus_data_type != 3) {
							this.tempIntU4.setValueFromBytes(recordHandle.dsData,
									offSet, 4);
							pixel = this.tempIntU4.intValue();
							mem_eff = (pixel & 0xff000000) >> 24;
							// keep only the lower 24 bits
							bytemask = 0x00ffffff;
							data = pixel & bytemask;
							this.stray_Int.setValueFromBytes(recordHandle.dsData,
									offSet + 4, 1);
							straylight = this.stray_Int.intValue();
							offSet += 5;
						} else {
							this.mem_eff_Int.setValueFromBytes(recordHandle.dsData,
									offSet, 1);
							mem_eff = this.mem_eff_Int.intValue();
							this.pixel_Int.setValueFromBytes(recordHandle.dsData,
									offSet + 1, 2);
							data = this.pixel_Int.intValue();
							this.stray_Int.setValueFromBytes(recordHandle.dsData,
									offSet + 3, 1);
							straylight = this.stray_Int.intValue();
							offSet += 4;
						}
						if (this.userSelection.isMemEff()
								&& clus.chan_num <= 5) {
							data = data
									- ((double) (mem_eff * 2 * clus.coadd_factor));
						}
						// applyLeakage reads data and error_on_data and returns the new pair
						// through ret_val.
						if (this.userSelection.isLeakage()
								&& !inlimbdark) {
							applyLeakage(pixel_id, data, error_on_data,
									leakage_response, clus, ret_val,
									sqr_coadd, darkMeasurment);
							data = ret_val[0];
							error_on_data = ret_val[1];
						}
						// Gain divides the counts. Its error adds in quadrature with ppg_error
						// times the corrected value.
						if (this.userSelection.isPPG()
								&& !inlimbdark) {
							data = data
									/ (double) this.gads.ppgGADS.pix_gain_fac[start_pixel
											+ pixel_id];
							error_on_data = LMath
									.sqrt((error_on_data * error_on_data)
											+ Math
													.pow(
															(this.gads.staticGADS.ppg_error * data),
															2));
						}
						if (this.userSelection.isElaton()
								&& !inlimbdark) {
							data = data
									/ (double) this.gads.ppgGADS.etal_corr_fac[start_pixel
											+ pixel_id];
						}
						if (this.userSelection.isStraylight()) {
							// Stray light is the stray byte times the channel's scale factor over
							// 10, e.g. 12 × 5 / 10 = 6 counts. Unlike most steps it also applies
							// to the dark readings.
							final double stray = ((((double) straylight) * recordHandle.scale_factor[clus.chan_num - 1]) / 10.0);
							data = data - stray;
							error_on_data = LMath
									.sqrt((error_on_data * error_on_data)
											+ Math
													.pow(
															(this.gads.staticGADS.stray_error * stray),
															2));

						}
						// A null row means that repetition had no usable polarisation values, so
						// the factor is skipped.
						if (this.userSelection.isPolarisation()
								&& getType() != MONITORING
								&& !inlimbdark
								&& polar_correctionfactors[pol_position] != null) {
							data = data
									* polar_correctionfactors[pol_position][start_pixel
											+ pixel_id];
						}
						if (this.userSelection.isRadiometric()
								&& getType() != MONITORING
								&& !inlimbdark) {
							// Divides by the sensitivity and then by the total exposure.
							data = (data / rad_values[pol_position][start_pixel
									+ pixel_id])
									/ realIt;
						}
						// The buffered path appends to the cluster's whole-granule arrays. Data
						// and error share one offset because each holds one float per pixel.
						if (this.buffer) {
							this.tempfl.setValue(data);
							this.tempfl.getValueAsBytes(clusData[p].data,
									clusData[p].offset, 4);
							this.tempfl
									.setValue(error_on_data);
							this.tempfl.getValueAsBytes(
									clusData[p].error_data, clusData[p].offset,
									4);
							clusData[p].offset += 4;
						} else {
							this.tempfl.setValue(data);
							this.tempfl.getValueAsBytes(clusBuffer, bufOffSet,
									4);
							this.tempfl.setValue(error_on_data);
							this.tempfl.getValueAsBytes(errorBuffer,
									bufOffSet, 4);
							bufOffSet += 4;
						}
					}
					// Moves to the next table row, one row per repetition.
					pol_position++;
				}
				if (this.buffer) {
					// Geolocation of all repetitions of this cluster for this record.
					System.arraycopy(getClusterGeo(recordHandle, stateAds, clus),
							0, clusData[p].geo, clusData[p].geoOffset, repitions
									* getGeoLength());
					clusData[p].geoOffset += repitions * getGeoLength();
				} else {
					clusData[p].dataTempFileWriter.write(clusBuffer);
					clusData[p].errorTempFileWriter.write(errorBuffer);
					clusData[p].geoTempFileWriter.write(getClusterGeo(
							recordHandle, stateAds, clus));
				}
				p++;
			} else {
				// Unselected clusters are skipped by their full byte length, so the next cluster
				// decodes from the right place.
				if (clus.clus_data_type != 1
						&& clus.clus_data_type != 3) {
					offSet += (5 * (repitions * clus.clus_len));
				} else {
					offSet += (4 * (repitions * clus.clus_len));
				}
			}
		}
	}

	/**
	 * Picks the two leakage-variation records, numbered from 1, around the state's orbit phase:
	 * the first whose phase is not below the state's, and its predecessor. Before the first record
	 * both are record 1. At or past the last record, including no match, both are the last.
	 * Example: 4 records at 0.1, 0.3, 0.5 and 0.7 with state phase 0.4 give i = 3, so records 2
	 * and 3.
	 */
	private final GADSHolder.LeakageVarGADS[] getLeakageResponse(
			GADSHolder.StatesGADS stateAds) throws IOException {
		int first_index = 0;
		int second_index = 0;

		int i = 0;
		for (i = 1; i <= this.gads.leakageVarGADS.no_of_records; i++) {
			if (stateAds.orb_phase <= this.gads.leakageVarGADS
					.getOrbPhase(i)) {
				break;
			}
		}
		if (i == 1) {
			first_index = 1;
			second_index = 1;
		} else if (i >= this.gads.leakageVarGADS.no_of_records) {
			first_index = this.gads.leakageVarGADS.no_of_records;
			second_index = this.gads.leakageVarGADS.no_of_records;
		} else {
			first_index = i - 1;
			second_index = i;
		}
		// copy() is called before the holder moves to second_index. The second entry is the holder
		// itself, so any later setIndex on leakageVarGADS changes it.
		this.gads.leakageVarGADS.setIndex(first_index);
		final GADSHolder.LeakageVarGADS firstleakageVarGADS = this.gads.leakageVarGADS
				.copy();
		this.gads.leakageVarGADS.setIndex(second_index);
		final GADSHolder.LeakageVarGADS secleakageVarGADS = this.gads.leakageVarGADS;
		final GADSHolder.LeakageVarGADS[] retvals = { firstleakageVarGADS,
				secleakageVarGADS };
		return retvals;
	}

	/**
	 * With limb dark readings it subtracts the dark value of the same pixel and keeps the error as
	 * it is. Otherwise it subtracts a modelled dark signal: fixed pattern times coadd, plus
	 * constant leakage times exposure. Orbit-interpolated leakage variation and solar stray terms
	 * are optional extras. Error terms add linearly, plus a shot-noise term. Results go into
	 * ret_val.
	 */
	private final void applyLeakage(int index, double data,
			double error_on_data,
			GADSHolder.LeakageVarGADS[] leakVarGads, GADSHolder.ClusterCon clus,
			double[] ret_val, double sqr_coadd, Object[] darkMeasurment) {
		if (darkMeasurment != null) {
			// Dark values are looked up by cluster_id - 1, one table entry per cluster.
			double[] values = (double[]) darkMeasurment[clus.cluster_id - 1];
			ret_val[0] = data - values[index];
			ret_val[1] = error_on_data;
		} else {
			int first_index = 0;
			int second_index = 0;
			
			float fpn, el_noise;
			double e_shot;
			final int start_pix = clus.start_pix
					+ ((clus.chan_num - 1) * ONE_CHANNEL);
			final int pix_ind = index + start_pix;
			double leakage_filter = 0;
			double error_filter = 0;
			final GADSHolder.LeakageVarGADS firstleakageVarGADS = leakVarGads[0];
			final GADSHolder.LeakageVarGADS secleakageVarGADS = leakVarGads[1];
			float fact_phase = 1f;
			// Linear weight between the two leakage records. Equal phases, as when both are the
			// same record, give 1. Example: records at 0.2 and 0.4 with the state at 0.25 give
			// 0.25.
			if ((secleakageVarGADS.orb_phase - firstleakageVarGADS.orb_phase) != 0f) {
				fact_phase = (this.gads.stateGADS.orb_phase - firstleakageVarGADS.orb_phase)
						/ (secleakageVarGADS.orb_phase - firstleakageVarGADS.orb_phase);
			}
			final int channel_no = clus.chan_num;
			final float coadd = (clus.coadd_factor);
			// Integration time in units of 16, so intgr_time 16 gives 1.0.
			double int_time = ((double) (clus.intgr_time)) / 16.0;
			boolean doStray = false;
			boolean doLeakVar = false;
			//Leakage Current Scaling
			if (this.type == LIMB) {
				if (this.strayLightInd[channel_no - 1].equals("LIMB")) {
					doStray = true;
				}
			}
			// Leakage variation only applies to channels 6 to 8. Token "ALL" (after trim) enables
			// it for every type, and "LIMB" only for limb states.
			if (channel_no >= 6) {
				if (this.strayLightInd[channel_no - 1].trim().equals("ALL")) {
					doLeakVar = true;
				} else if (this.type == LIMB) {
					if (this.strayLightInd[channel_no - 1].equals("LIMB")) {
						doLeakVar = true;
					}
				}
			}
			leakage_filter = (coadd * this.gads.leakageConstantGADS.fpn_const[pix_ind])
					+ (float) (this.gads.leakageConstantGADS.leak_const[pix_ind] * int_time);
			error_filter += (sqr_coadd * this.gads.leakageConstantGADS.err_fpn_const[pix_ind])
					+ (int_time * this.gads.leakageConstantGADS.err_leak_const[pix_ind]);
			if (doLeakVar) {
				// The leak_var tables start at the first pixel of channel 6, 5120 = 5 × 1024.
				// Channel 6 pixel 10 reads entry 10.
				leakage_filter += int_time
						* (firstleakageVarGADS.leak_var[pix_ind - 5120] + ((secleakageVarGADS.leak_var[pix_ind - 5120] - firstleakageVarGADS.leak_var[pix_ind - 5120]) * fact_phase));
				error_filter += int_time
						* (firstleakageVarGADS.err_leak_var[pix_ind - 5120] + ((secleakageVarGADS.err_leak_var[pix_ind - 5120] - firstleakageVarGADS.err_leak_var[pix_ind - 5120]) * fact_phase));
			}
			if (doStray) {
				leakage_filter += int_time
						* (firstleakageVarGADS.sol_stray[pix_ind] + ((secleakageVarGADS.sol_stray[pix_ind] - firstleakageVarGADS.sol_stray[pix_ind]) * fact_phase));
				error_filter += int_time
						* (firstleakageVarGADS.err_sol_stray[pix_ind] + ((secleakageVarGADS.err_sol_stray[pix_ind] - firstleakageVarGADS.err_sol_stray[pix_ind]) * fact_phase));
			}
			fpn = this.gads.leakageConstantGADS.fpn_const[pix_ind];
			el_noise = this.gads.leakageConstantGADS.mean_noise[pix_ind];
			// Shot noise is the square root of |coadd × noise² + (data − coadd × fpn) / the
			// channel's electrons_bu|.
			e_shot = Math.abs(coadd * (el_noise * el_noise)
					+ ((data - (coadd * fpn)) / this.gads.staticGADS.electrons_bu[channel_no - 1]));
			e_shot = LMath.sqrt(e_shot);
			error_filter += e_shot;
			ret_val[0] = data - leakage_filter;
			ret_val[1] = error_on_data + error_filter;
		}
		return;
	}

	/**
	 * Copies this record's frac-pol entries, grouped by integration time, into each time's array
	 * at this record's slot. Example: 8 entries for one time over 4 records gives 2 per record,
	 * 512 bytes, so record 3 is written at byte 1536.
	 */
	private void writeFractionalPolarisation(Vector frac_polBuffer,
			int record_index, MDSR mdsr, GADSHolder.StatesGADS stateAds) {
		int position = 0;
		for (int i = 0; i < stateAds.num_diff_intg_times; i++) {
			byte[] arr = (byte[]) frac_polBuffer.elementAt(i);
			int len = SIZE_FRACPOL
					* (stateAds.num_pol_per_intg[i] / stateAds.num_dsr);
			final int no_of_prev = len * record_index;
			System.arraycopy(mdsr.dsData, mdsr.fldfrac_pol.getOffset()
					+ position, arr, no_of_prev, len);
			position += len;
		}
	}

	/**
	 * Fills rows in the same order that no_of_polar counted them: integration time first, then
	 * repetition. ret_values must have that many rows.
	 */
	private final void getRadiometricResponse(MDSR recordHandle,
			GADSHolder.StatesGADS stateAds, double[] lambda, float[][] ret_values)
			throws IOException {
		int p = 0;
		final int repitioncoeff = stateAds.dur_scan_phase
				/ stateAds.num_dsr;
		for (int i = 0; i < stateAds.num_diff_intg_times; i++) {
			int repitions = getRepition(repitioncoeff,
					stateAds.intg_times[i], stateAds, null);
			for (int rep = 0; rep < repitions; rep++) {
				getRadiometricParams(recordHandle, stateAds.intg_times[i],
						lambda, this.gads, ret_values[p++], rep);
			}
		}
	}

	/**
	 * Writes this record's PMD block straight from the record bytes: num_pmd / num_dsr values of
	 * 28 bytes each. Example: num_pmd 40 over 4 records writes 280 bytes.
	 */
	private final long writePMDValues(long pmd_file_pos, MDSR recordHandle,
			GADSHolder.StatesGADS stateAds) throws IOException {
		this.outFile.seek(pmd_file_pos);
		final int tre = ((stateAds.num_pmd / stateAds.num_dsr
				* 4 * 7));
		this.outFile.write(recordHandle.dsData, recordHandle.fldint_pmd
				.getOffset(), tre);
		return pmd_file_pos + tre;
	}

	/**
	 * Builds the 31-byte PMD header from stateGADS raw bytes and the section length. The flag byte
	 * is 0 and the value count is num_pmd × 7.
	 */
	private final byte[] writePMDHeader(int file_len) {
		final byte[] header = new byte[PMD_HEADER_SIZE];
		final byte[] stateData = this.gads.stateGADS.dsData;
		int offset = 0;
		System.arraycopy(stateData, this.gads.stateGADS.flddsr_time
				.getOffset(), header, offset, 12);
		offset += 12;
		this.tempU4.setValue(file_len);
		this.tempU4.getValueAsBytes(header, offset, 4);
		offset += 4;
		this.tempBool.setValue(0);
		this.tempBool.getValueAsBytes(header, offset, 1);
		offset += 1;
		System.arraycopy(stateData, this.gads.stateGADS.fldorb_phase.getOffset(),
				header, offset, 4);
		offset += 4;
		System.arraycopy(stateData, this.gads.stateGADS.fldmeas_cat.getOffset(),
				header, offset, 2);
		offset += 2;
		System.arraycopy(stateData, this.gads.stateGADS.fldstate_id.getOffset(),
				header, offset, 2);
		offset += 2;
		System.arraycopy(stateData, this.gads.stateGADS.flddur_scan_phase
				.getOffset(), header, offset, 2);
		offset += 2;
		this.tempU2.setValue(this.gads.stateGADS.num_pmd * 7);
		this.tempU2.getValueAsBytes(header, offset, 2);
		offset += 2;
		this.tempU2.setValue(this.gads.stateGADS.num_rep_geo);
		this.tempU2.getValueAsBytes(header, offset, 2);
		return header;
	}

	/**
	 * Builds the 289-byte frac-pol header. Its last 256 bytes copy the raw integration-time list
	 * and the per-time polarisation counts from the state record.
	 */
	private final byte[] writeFracPolHeader(int file_len) {

		final byte[] header = new byte[FRAC_POL_HEADER_SIZE];
		int offset = 0;
		final byte[] stateData = this.gads.stateGADS.dsData;
		System.arraycopy(stateData, this.gads.stateGADS.flddsr_time
				.getOffset(), header, offset, 12);
		offset += 12;
		this.tempU4.setValue(file_len);
		this.tempU4.getValueAsBytes(header, offset, 4);
		offset += 4;
		this.tempBool.setValue(0);
		this.tempBool.getValueAsBytes(header, offset, 1);
		offset += 1;
		System.arraycopy(stateData, this.gads.stateGADS.fldorb_phase.getOffset(),
				header, offset, 4);
		offset += 4;
		System.arraycopy(stateData, this.gads.stateGADS.fldmeas_cat.getOffset(),
				header, offset, 2);
		offset += 2;
		System.arraycopy(stateData, this.gads.stateGADS.fldstate_id.getOffset(),
				header, offset, 2);
		offset += 2;
		System.arraycopy(stateData, this.gads.stateGADS.flddur_scan_phase
				.getOffset(), header, offset, 2);
		offset += 2;
		this.tempU2.setValue(this.gads.stateGADS.num_rep_geo);
		this.tempU2.getValueAsBytes(header, offset, 2);
		offset += 2;
		this.tempU2.setValue(this.gads.stateGADS.num_pol);
		this.tempU2.getValueAsBytes(header, offset, 2);
		offset += 2;
		System.arraycopy(stateData, this.gads.stateGADS.fldnum_diff_intg_times
				.getOffset(), header, offset, 2);
		offset += 2;
		System.arraycopy(stateData, this.gads.stateGADS.fldintg_times.getOffset(),
				header, offset, 128);
		offset += 128;
		System.arraycopy(stateData, this.gads.stateGADS.fldnum_pol_per_intg
				.getOffset(), header, offset, 128);
		offset += 128;
		return header;
	}

	/**
	 * Writes the PMD and frac-pol headers, then each selected cluster's header one after another
	 * from mds_file_pos, with each cluster taking getClusterSize bytes. Returns, for each selected
	 * cluster, the position just after its header, where its data goes.
	 */
	private final long[] writeHeaderInformation(
			GADSHolder.StatesGADS stateAds, long pmd_file_pos,
			long pmd_file_len, long fracpol_file_pos, long fracpol_file_len,
			long mds_file_pos, double[] lambda, GADSHolder gads)
			throws IOException {
		if (this.userSelection.isPMD() && getType() != MONITORING) {
			this.outFile.seek(pmd_file_pos);
			this.outFile.write(writePMDHeader((int) pmd_file_len));
		}
		if (this.userSelection.isFracPol() && getType() != MONITORING) {
			this.outFile.seek(fracpol_file_pos);
			this.outFile.write(writeFracPolHeader((int) fracpol_file_len));
		}
		long[] filepos = new long[stateAds.num_clus];
		int p = 0;
		for (int i = 0; i < stateAds.num_clus; i++) {
			if (this.clus_indexs[i])
			{
				stateAds.clusterCon.setIndex(i);
				// The size is needed first because the cluster header stores it.
				final int file_len = getClusterSize(
						stateAds.clusterCon, stateAds);
				this.outFile.seek(mds_file_pos);
				final byte[] headbytes = writeClusterHeader(
						stateAds.clusterCon, lambda, file_len, stateAds, gads);
				this.outFile.write(headbytes, 0, headbytes.length);
				// Example: a 10-pixel cluster header is 32 + 100 = 132 bytes, so its data starts
				// 132 bytes after the cluster's start.
				filepos[p] = mds_file_pos + headbytes.length;
				mds_file_pos += file_len;
				p++;
			}
		}
		final long[] sizedfilepos = new long[p];
		System.arraycopy(filepos, 0, sizedfilepos, 0, p);
		return sizedfilepos;
	}

	/**
	 * The header has 32 fixed bytes: 12 time, 4 length, 1 flag, 4 orbit phase, five 2-byte ids and
	 * counts, and 1 radiometric flag. Then come 10 bytes per pixel: a 2-byte pixel number, a
	 * 4-byte wavelength and a 4-byte calibration error.
	 */
	private final byte[] writeClusterHeader(GADSHolder.ClusterCon clus,
			double[] lambda, int file_len, GADSHolder.StatesGADS stateADS,
			GADSHolder gads) {
		final byte[] header = new byte[32 + (clus.clus_len * 10)];
		final byte[] stateData = stateADS.dsData;
		final int repitioncoeff = stateADS.dur_scan_phase
				/ stateADS.num_dsr;
		final int repitions = getRepition(repitioncoeff,
				clus.intgr_time, stateADS, clus);
		int offset = 0;
		System.arraycopy(stateData, stateADS.flddsr_time.getOffset(), header,
				offset, 12);
		offset += 12;
		this.tempU4.setValue(file_len);
		this.tempU4.getValueAsBytes(header, offset, 4);
		offset += 4;
		this.tempBool.setValue(0);
		this.tempBool.getValueAsBytes(header, offset, 1);
		offset += 1;
		System.arraycopy(stateData, stateADS.fldorb_phase.getOffset(), header,
				offset, 4);
		offset += 4;
		System.arraycopy(stateData, stateADS.fldmeas_cat.getOffset(), header,
				offset, 2);
		offset += 2;
		System.arraycopy(stateData, stateADS.fldstate_id.getOffset(), header,
				offset, 2);
		offset += 2;
		this.tempU2.setValue(clus.cluster_id);
		this.tempU2.getValueAsBytes(header, offset, 2);
		offset += 2;
		this.tempU2.setValue(repitions * stateADS.num_dsr);
		this.tempU2.getValueAsBytes(header, offset, 2);
		offset += 2;
		this.tempU2.setValue(clus.clus_len);
		this.tempU2.getValueAsBytes(header, offset, 2);
		offset += 2;
		// Written as -1 when radiometric correction is applied, otherwise 0.
		int rad_flag = (this.userSelection.isRadiometric() && getType() != MONITORING) ? -1
				: 0;
		this.tempBool.setValue(rad_flag);
		this.tempBool.getValueAsBytes(header, offset, 1);
		offset += 1;
		// Pixel numbers are counted within the channel, start_pix + i, with no channel offset.
		int spix = clus.start_pix;
		for (int i = 0; i < clus.clus_len; i++) {
			this.tempU2.setValue(spix + i);
			this.tempU2.getValueAsBytes(header, offset, 2);
			offset += 2;
		}
		// Wavelengths are read at the spectrum-wide index. They are zero when spectral calibration
		// is off.
		if (this.userSelection.isSpectral()) {
			final int start_pix = clus.start_pix
					+ ((clus.chan_num - 1) * ONE_CHANNEL);
			for (int i = 0; i < clus.clus_len; i++) {
				this.tempfl.setValue(lambda[i + start_pix]);
				this.tempfl.getValueAsBytes(header, offset, 4);
				offset += 4;
			}
		} else {
			for (int i = 0; i < clus.clus_len; i++) {
				this.tempfl.setValue(0f);
				this.tempfl.getValueAsBytes(header, offset, 4);
				offset += 4;
			}
		}
		if (this.userSelection.isSpectral()) {
			// The channel's single calibration error is repeated for every pixel.
			this.tempfl
					.setValue(gads.spectralGADS.cal_err[clus.chan_num - 1]);
			for (int i = 0; i < clus.clus_len; i++) {
				this.tempfl.getValueAsBytes(header, offset, 4);
				offset += 4;
			}
		} else {
			for (int i = 0; i < clus.clus_len; i++) {
				this.tempfl.setValue(0f);
				this.tempfl.getValueAsBytes(header, offset, 4);
				offset += 4;
			}
		}
		return header;
	}

	/**
	 * Same field sum as calLengthClus, for one cluster.
	 */
	private final int getClusterSize(GADSHolder.ClusterCon clus,
			GADSHolder.StatesGADS stateAds) {
		final int repitioncoeff = stateAds.dur_scan_phase
				/ stateAds.num_dsr;
		final int repitions = getRepition(repitioncoeff,
				clus.intgr_time, stateAds, clus);
		int size_of_MDS = 0;
		size_of_MDS += 12; // dsr_time
		size_of_MDS += 4; // record length
		size_of_MDS += 1; // flag
		size_of_MDS += 4; // orb_Phase
		size_of_MDS += 2; // meas cat
		size_of_MDS += 2; // state id
		size_of_MDS += 2; // cluster id
		size_of_MDS += 2; // no_dsr * repitions
		// (mdsrPerCluster)
		size_of_MDS += 2; // clus_len
		size_of_MDS += 1; // radiometric flag
		size_of_MDS += (clus.clus_len * 2); // clus_samples
		size_of_MDS += (clus.clus_len * 4); // wavelen
		size_of_MDS += (clus.clus_len * 4); // cal_errs
		size_of_MDS += (clus.clus_len * 4
				* repitions * stateAds.num_dsr); // clus_data in
												 // floats
		size_of_MDS += (clus.clus_len * 4
				* repitions * stateAds.num_dsr); // clus_data_error
												 // in floats
		size_of_MDS += (getGeoLength() * repitions * stateAds.num_dsr);
		return size_of_MDS;
	}

	/**
	 * Searches spectral entries 1 to sp_n_phases for the first whose orbit phase is at least the
	 * state's, provided the state's phase is above 0. A zero phase after entry 1 ends the search
	 * at the previous entry. With no match the index becomes sp_n_phases + 1, so the last entry
	 * supplies the coefficients.
	 */
	private final void processSpectral(double[] lambda) throws IOException {
		int orbit_phase_index = -1;
		float last_orbit_phase = 0;
		int index;

		for (int i = 1; i <= this.gads.staticGADS.sp_n_phases; i++) {
			this.gads.spectralGADS.setIndex(i);
			if (i != 1 && this.gads.spectralGADS.orb_phase == 0) {
				orbit_phase_index = i - 1;
				break;
			}
			if (this.gads.stateGADS.orb_phase > last_orbit_phase
					&& this.gads.stateGADS.orb_phase <= this.gads.spectralGADS.orb_phase) {
				orbit_phase_index = i;
				break;
			}
		}
		if (orbit_phase_index == -1) {
			orbit_phase_index = this.gads.staticGADS.sp_n_phases + 1;
		}

		float[] coeffs = new float[5];
		float[] inv_coeff = new float[5];
		// The entry before the bracketing one supplies the coefficients, or the first entry when
		// the bracketing one is the first.
		this.gads.spectralGADS.setIndex(Math.max(orbit_phase_index - 1, 1));
		index = 0;
		// For each of the 8 channels, its 5 coefficients, in reversed order, are evaluated by
		// LMath.poly at pixel numbers 0 to 1023. The precise per-pixel wavelength term is then
		// added.
		for (int i = 0; i < NO_CHANNELS; i++) {
			System.arraycopy(this.gads.spectralGADS.coeff, i * 5, coeffs, 0, 5);
			for (int w = 0; w < 5; w++) {
				inv_coeff[w] = coeffs[4 - w];
			}
			for (int m = 0; m < ONE_CHANNEL; m++) {
				lambda[index] = LMath.poly(m, inv_coeff)
						+ this.gads.preciseSpectralGADS.wvlen_det_pix[index];
				index++;
			}
		}
	}

	/**
	 * For each integration time and repetition, interpolates q and u over the spectrum. It fills
	 * row p with 1 / (1 + mu0·q + mu1·u), or sets the row to null when there are no polarisation
	 * values.
	 */
	private final void getPolarisationResponse(MDSR recordHandle,
			GADSHolder.StatesGADS stateAds, double[] lambda, double[][] polar_correctionfactors)
			throws IOException {
		int p = 0;
		final int repitioncoeff = stateAds.dur_scan_phase
				/ stateAds.num_dsr;
		for (int w = 0; w < stateAds.num_diff_intg_times; w++) {
			int repitions = getRepition(repitioncoeff,
					stateAds.intg_times[w], stateAds, null);
			for (int rep = 0; rep < repitions; rep++) {
				if (interpolateFractionPolar(stateAds, recordHandle,
						stateAds.intg_times[w], lambda, q, u, rep)) {
					getPolarSensitivityParameters(lambda, recordHandle,
							stateAds.intg_times[w], this.gads, this.mus, rep);
					for (int no = 0; no < WHOLE_SPECTRUM; no++) {
						if (polar_correctionfactors[p] == null) {
							polar_correctionfactors[p] = new double[WHOLE_SPECTRUM];
						}
						// Example: mu0 0.5, q 0.1 and u 0 give 1 / 1.05 ≈ 0.952.
						polar_correctionfactors[p][no] = 1
								/ (1 + (this.mus[0][no] * (double) this.q[no]) + (this.mus[1][no] * this.u[no]));
					}
				} else {
					polar_correctionfactors[p] = null;
				}
				p++;
			}
		}
	}

	/**
	 * Collects polarisation points for one integration time and repetition and returns a
	 * [row][point] table. It returns null with no points and no GDF curve. One or two points
	 * without GDF are returned as they are. Otherwise GDF points and measured points are merged,
	 * sorted by wavelength and padded with two constant points at each end.
	 */
	private final double[][] populateFractionPolarValues(
			GADSHolder.StatesGADS stateAds, int integ_time,
			MDSR recordHandle, double[] lambda, int repNo) {
		int i;
		int integrationTimeIndex = 0;
		int noOfPrevPollV = 0;
		int noOfPollVForIntTime = 0;
		int noValidPolPoints = 0;
		Polpoint[] polPoints = new Polpoint[12];
		for (i = 0; i < 12; i++) {
			polPoints[i] = new Polpoint();
		}
		Polpoint[] validPolpoint = null;

		GdfValue gdfValue = new GdfValue();

		// 1.find the correct integration time in the list
		for (i = 0; i < stateAds.num_diff_intg_times; i++) {
			if (integ_time == stateAds.intg_times[i]) {
				integrationTimeIndex = i;
				break;
			}
			// Polarisation entries per record for every integration time listed before the
			// requested one. Together with repNo this picks the entry to load.
			noOfPrevPollV += (stateAds.num_pol_per_intg[i] / stateAds.num_dsr);
		}
		noOfPollVForIntTime = stateAds.num_pol_per_intg[integrationTimeIndex]
				/ stateAds.num_dsr;
		recordHandle.setPolIndex(noOfPrevPollV + repNo);
		getPolV(recordHandle, polPoints);
		gdfValue.addTo(recordHandle);
		for (i = 0; i < 12; i++) {
			// Points with zero wavelength are dropped.
			if (polPoints[i].used && polPoints[i].rep_wave != 0) {
				noValidPolPoints++;
			}
		}
		validPolpoint = new Polpoint[noValidPolPoints];
		int p = 0;
		for (i = 0; i < 12; i++) {
			if (polPoints[i].used && polPoints[i].rep_wave != 0) {
				validPolpoint[p++] = polPoints[i];
			}
		}
		Object[] gdfvals = null;
		if (gdfValue.used) {
			gdfvals = calculateGDF(recordHandle, lambda, gdfValue.beta,
					gdfValue.p_bar, gdfValue.w0, gdfValue.x0,
					gdfValue.frac_pol_vals_q, gdfValue.frac_pol_vals_u);
		}

		if (noValidPolPoints == 0 && gdfvals == null) {
			return null;
		}

		double[][] values = null;
		// Returned unpadded, so interpolateFractionPolar handles them as constant or straight-line
		// cases.
		if (noValidPolPoints == 1 && gdfvals == null) {
			values = new double[POL_SIZE][noValidPolPoints];
			values[WAVE_INDEX][0] = validPolpoint[0].rep_wave;
			values[Q_INDEX][0] = validPolpoint[0].q_value;
			values[U_INDEX][0] = validPolpoint[0].u_value;
			return values;
		} else if (noValidPolPoints == 2 && gdfvals == null) {
			values = new double[POL_SIZE][noValidPolPoints];
			values[WAVE_INDEX][0] = validPolpoint[0].rep_wave;
			values[Q_INDEX][0] = validPolpoint[0].q_value;
			values[U_INDEX][0] = validPolpoint[0].u_value;
			values[WAVE_INDEX][1] = validPolpoint[1].rep_wave;
			values[Q_INDEX][1] = validPolpoint[1].q_value;
			values[U_INDEX][1] = validPolpoint[1].u_value;
			LMath.sortSpecial(values, values[WAVE_INDEX].length);
			return values;
		} else if (gdfvals != null) {
			Gdf_bounds gdf_bounds = (Gdf_bounds) gdfvals[0];
			double[] gdf_q = (double[]) gdfvals[1];
			double[] gdf_u = (double[]) gdfvals[2];
			double[] gdf_lambda = (double[]) gdfvals[3];
			values = new double[POL_SIZE][gdf_bounds.n_points
					+ noValidPolPoints];
			System.arraycopy(gdf_lambda, 0, values[WAVE_INDEX], 0,
					gdf_bounds.n_points);
			System.arraycopy(gdf_q, 0, values[Q_INDEX], 0, gdf_bounds.n_points);
			System.arraycopy(gdf_u, 0, values[U_INDEX], 0, gdf_bounds.n_points);
			p = 0;
			for (i = gdf_bounds.n_points; i < noValidPolPoints
					+ gdf_bounds.n_points; i++, p++) {
				values[WAVE_INDEX][i] = validPolpoint[p].rep_wave;
				values[Q_INDEX][i] = validPolpoint[p].q_value;
				values[U_INDEX][i] = validPolpoint[p].u_value;
			}
		} else {
			values = new double[POL_SIZE][noValidPolPoints];
			for (i = 0; i < noValidPolPoints; i++) {
				values[WAVE_INDEX][i] = validPolpoint[i].rep_wave;
				values[Q_INDEX][i] = validPolpoint[i].q_value;
				values[U_INDEX][i] = validPolpoint[i].u_value;
			}
		}
		// Example: points at 350, 450 and 550 become 310, 330, 350, 450, 550, 570, 590, with q and
		// u at the ends copied from the nearest point.
		LMath.sortSpecial(values, values[WAVE_INDEX].length);
		double[][] ext_values = new double[POL_SIZE][values[WAVE_INDEX].length + 4];
		System.arraycopy(values[WAVE_INDEX], 0, ext_values[WAVE_INDEX], 2,
				values[WAVE_INDEX].length);
		System.arraycopy(values[Q_INDEX], 0, ext_values[Q_INDEX], 2,
				values[WAVE_INDEX].length);
		System.arraycopy(values[U_INDEX], 0, ext_values[U_INDEX], 2,
				values[WAVE_INDEX].length);
		ext_values[WAVE_INDEX][1] = values[WAVE_INDEX][0] - 20.0;
		ext_values[WAVE_INDEX][0] = values[WAVE_INDEX][0] - 40.0;
		ext_values[Q_INDEX][1] = values[Q_INDEX][0];
		ext_values[Q_INDEX][0] = values[Q_INDEX][0];
		ext_values[U_INDEX][1] = values[U_INDEX][0];
		ext_values[U_INDEX][0] = values[U_INDEX][0];
		ext_values[WAVE_INDEX][ext_values[WAVE_INDEX].length - 2] = values[WAVE_INDEX][values[WAVE_INDEX].length - 1] + 20.0;
		ext_values[WAVE_INDEX][ext_values[WAVE_INDEX].length - 1] = values[WAVE_INDEX][values[WAVE_INDEX].length - 1] + 40.0;
		ext_values[Q_INDEX][ext_values[WAVE_INDEX].length - 2] = values[Q_INDEX][values[WAVE_INDEX].length - 1];
		ext_values[Q_INDEX][ext_values[WAVE_INDEX].length - 1] = values[Q_INDEX][values[WAVE_INDEX].length - 1];
		ext_values[U_INDEX][ext_values[WAVE_INDEX].length - 2] = values[U_INDEX][values[WAVE_INDEX].length - 1];
		ext_values[U_INDEX][ext_values[WAVE_INDEX].length - 1] = values[U_INDEX][values[WAVE_INDEX].length - 1];
		return ext_values;
	}

	/**
	 * Takes point i only when do_pol_point has 'f' at i and its q error is not -1.
	 */
	private final void getPolV(MDSR recordHandle, Polpoint[] polPoints) {
		for (int i = 0; i < NO_POL_POINTS; i++) {
			if (this.gads.staticGADS.do_pol_point.toCharArray()[i] == 'f'
					&& recordHandle.err_q[i] != -1) {
				polPoints[i].addTo(i, recordHandle.frac_pol_vals_q[i],
						recordHandle.frac_pol_vals_u[i],
						recordHandle.rep_wavlen[i]);
			}
		}
	}

	/**
	 * Fills q and u for all 8192 pixels from the table. One point gives constants. Two points are
	 * handled per cluster, by copying one point's values or fitting a line through both. Pixels
	 * outside every cluster keep their earlier values. Longer tables use Akima interpolation per
	 * channel. Returns false when there is no table.
	 */
	private final boolean interpolateFractionPolar(
			GADSHolder.StatesGADS stateAds, MDSR recordHandle,
			int integ_time, double[] lambda, double[] q, double[] u,
			int repNo) {
		double[][] values = populateFractionPolarValues(stateAds,
				integ_time, recordHandle, lambda, repNo);
		if (values == null) {
			return false;
		}
		if (values[WAVE_INDEX].length == 1) {
			for (int i = 0; i < WHOLE_SPECTRUM; i++) {
				q[i] = values[Q_INDEX][0];
				u[i] = values[U_INDEX][0];
			}
			return true;
		} else if (values[WAVE_INDEX].length == 2) {
			// Loops over every cluster of the state, selected or not.
			GADSHolder.ClusterCon clus = stateAds.clusterCon;
			for (int i = 0; i < stateAds.num_clus; i++) {
				clus.setIndex(i);
				int start_pix = ((clus.chan_num - 1) * ONE_CHANNEL)
						+ clus.start_pix;
				int end_pix = start_pix + clus.clus_len - 1;
				if (values[WAVE_INDEX][0] > lambda[end_pix]) {
					for (int w = start_pix; w <= end_pix; w++) {
						u[w] = values[U_INDEX][0];
						q[w] = values[Q_INDEX][0];
					}
				} else if (values[WAVE_INDEX][0] >= lambda[start_pix]
						&& values[WAVE_INDEX][1] >= lambda[end_pix]) {
					for (int w = start_pix; w <= end_pix; w++) {
						u[w] = values[U_INDEX][0];
						q[w] = values[Q_INDEX][0];
					}
				} else if (values[WAVE_INDEX][0] <= lambda[start_pix]
						&& values[WAVE_INDEX][1] >= lambda[end_pix]) {
					double[] templambda = new double[clus.clus_len];
					double[] tempcurve = new double[clus.clus_len];
					System.arraycopy(lambda, start_pix, templambda, 0,
							clus.clus_len);
					LMath.lineFit(values[WAVE_INDEX][0],
							values[WAVE_INDEX][1], values[Q_INDEX][0],
							values[Q_INDEX][1], templambda, tempcurve);
					int p = 0;
					for (int w = start_pix; w <= end_pix; w++) {
						q[w] = tempcurve[p++];
					}
					p = 0;
					LMath.lineFit(values[WAVE_INDEX][0],
							values[WAVE_INDEX][1], values[U_INDEX][0],
							values[U_INDEX][1], templambda, tempcurve);
					for (int w = start_pix; w <= end_pix; w++) {
						u[w] = tempcurve[p++];
					}
				} else if (values[WAVE_INDEX][0] <= lambda[start_pix]
						&& values[WAVE_INDEX][1] <= lambda[end_pix]) {
					for (int w = start_pix; w <= end_pix; w++) {
						u[w] = values[U_INDEX][1];
						q[w] = values[Q_INDEX][1];
					}
				} else if (values[WAVE_INDEX][1] < lambda[start_pix]) {
					for (int w = start_pix; w <= end_pix; w++) {
						u[w] = values[U_INDEX][0];
						q[w] = values[Q_INDEX][0];
					}
				}
			}
			return true;
		}
		// Each channel is interpolated over its own 1024 wavelengths.
		for (int ch = 0; ch < NO_CHANNELS; ch++) {
			int start_pix = ONE_CHANNEL * ch;
			System.arraycopy(lambda, start_pix, lamchan, 0, ONE_CHANNEL);
			LMath.c_akima(values[WAVE_INDEX], values[Q_INDEX], lamchan,
					qchan);
			LMath.c_akima(values[WAVE_INDEX], values[U_INDEX], lamchan,
					uchan);
			System.arraycopy(qchan, 0, q, start_pix, ONE_CHANNEL);
			System.arraycopy(uchan, 0, u, start_pix, ONE_CHANNEL);
		}
		return true;
	}

	/**
	 * Returns null when any of beta, p_bar or w0 is -99, or when no points fall before the end
	 * wavelength. Otherwise returns {bounds, Q, U, lambda}. U is Q scaled by u/q, or 0 when q is
	 * 0.
	 */
	private final Object[] calculateGDF(MDSR recordHandle, double[] lambda,
			float beta, float p_bar, float w0, double x0,
			float frac_pol_vals_q, float frac_pol_vals_u) {
		int i_ch, i_pix;
		double lambda_gdf;

		Gdf_bounds gdf_bounds = new Gdf_bounds();
		int lambda0 = 0;
		gdf_bounds.start_channel = -1;
		gdf_bounds.start_pix = -1;
		gdf_bounds.n_points = 0;
		if (beta == GDF_ERROR_VALUE || p_bar == GDF_ERROR_VALUE
				|| w0 == GDF_ERROR_VALUE) {
			return null;
		} else {
			double u_ratio = 0.0;
			if (frac_pol_vals_q != 0) {
				u_ratio = frac_pol_vals_u / frac_pol_vals_q;
			}
			final double lambda_end = x0 + this.gads.staticGADS.lambda_end_gdf;
			// Example: lambda_end_gdf 300 gives a step of 300 / 15 = 20, so points at x0 + 0.01,
			// x0 + 20.01, up to x0 + 280.01, 15 in all.
			final double lambda_step = (lambda_end - x0) / (2 * NO_CHANNELS - 1);
			lambda_gdf = x0 + 0.01;
			/* -- calculate GDF points between Lambda 0 and end of array -- */
			while (lambda_gdf < lambda_end) {
				final double fw = Math.exp(-(lambda_gdf - x0) * beta);
				// Near x0, fw is about 1, so Q is about p_bar + w0 / 4. Far above x0, fw tends to
				// 0 and Q tends to p_bar.
				this.GDF_Q[gdf_bounds.n_points] = p_bar + ((w0 * fw) / ((1.0 + fw) * (1.0 + fw)));
				this.GDF_U[gdf_bounds.n_points] = this.GDF_Q[gdf_bounds.n_points]
						* u_ratio;
				this.GDF_lambda[gdf_bounds.n_points] = lambda_gdf;
				gdf_bounds.n_points++;
				lambda_gdf += lambda_step;
			}
			if (gdf_bounds.n_points == 0) {
				return null;
			}
			double[] Qtemp = new double[gdf_bounds.n_points];
			System.arraycopy(this.GDF_Q, 0, Qtemp, 0, gdf_bounds.n_points);
			double[] Utemp = new double[gdf_bounds.n_points];
			System.arraycopy(this.GDF_U, 0, Utemp, 0, gdf_bounds.n_points);
			double[] lambdatemp = new double[gdf_bounds.n_points];
			System.arraycopy(this.GDF_lambda, 0, lambdatemp, 0, gdf_bounds.n_points);
			return new Object[] { gdf_bounds, Qtemp, Utemp, lambdatemp };
		}
	}

	/**
	 * Output store for one selected cluster over the whole granule. Buffered, it holds byte arrays
	 * with running offsets. Unbuffered, the arrays are null, the lengths are 0, and three scratch
	 * files with open streams take the data instead.
	 */
	private final class ClusterDataBuffer {
		private final byte[] data, error_data, geo;

		private final int len, geolen;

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
		 * The name is name + number + "_" + cluster index + ".tmp", in the working directory. An
		 * existing name moves on to number + 1 until a free one is found.
		 */
		private File createScratchFile(int randNumber, String name, int index) {
			File file = new File(name + randNumber + "_" + index + ".tmp");
			if (file.exists()) {
				// try the next number until a free file name is found
				return createScratchFile(randNumber + 1, name, index);
			}
			return file;
		}
	}

	/**
	 * Only n_points is read. It counts the filled GDF points.
	 */
	private final class Gdf_bounds {
		private int n_points;

		private int start_channel;

		private int end_channel;

		private int start_pix;

		private int end_pix;
	}

	/**
	 * GDF parameters and the first polarisation point of one record. A fresh instance is filled
	 * once per table build, so each field is the record's value divided by 1. A second call would
	 * average with it, since reps becomes 2. Fields stay 0 where the record marks them
	 * unavailable.
	 */
	private class GdfValue {
		private boolean used = false;

		private float beta;

		private float p_bar;

		private float w0;

		private float x0;

		private float frac_pol_vals_q;

		private float frac_pol_vals_u;

		private int reps = 1;

		private final void addTo(MDSR recordHandle) {
			if (recordHandle.gdf_para[1] == GDF_ERROR_VALUE
					&& recordHandle.gdf_para[0] == GDF_ERROR_VALUE
					&& recordHandle.gdf_para[2] == GDF_ERROR_VALUE) {
				return;
			}
			if (recordHandle.gdf_para[1] != GDF_ERROR_VALUE) {
				beta = ((beta + recordHandle.gdf_para[1]) / reps);
			}
			if (recordHandle.gdf_para[0] != GDF_ERROR_VALUE) {
				p_bar = ((p_bar + recordHandle.gdf_para[0]) / reps);
			}
			if (recordHandle.gdf_para[2] != GDF_ERROR_VALUE) {
				w0 = ((w0 + recordHandle.gdf_para[2]) / reps);
			}
			if (recordHandle.rep_wavlen[0] != 0.0f) {
				x0 = ((x0 + recordHandle.rep_wavlen[0]) / reps);
			}
			if (recordHandle.err_q[0] != -1.0) {
				frac_pol_vals_q = ((frac_pol_vals_q + recordHandle.frac_pol_vals_q[0]) / reps);
			}
			if (recordHandle.err_u[0] != -1.0) {
				frac_pol_vals_u = ((frac_pol_vals_u + recordHandle.frac_pol_vals_u[0]) / reps);
			}
			reps = 2;
			used = true;
		}
	}

	/**
	 * One polarisation point. As in GdfValue, the first addTo stores values divided by 1, later
	 * calls average with them, and zero inputs are ignored.
	 */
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

		void addTo(int index, float q_value, float u_value, float rep_wave) {
			if (q_value != 0) {
				this.q_value = ((this.q_value + q_value) / reps);
			}
			if (u_value != 0) {
				this.u_value = ((this.u_value + u_value) / reps);
			}
			if (rep_wave != 0) {
				this.rep_wave = ((this.rep_wave + rep_wave) / reps);
			}
			this.index = ((this.index + index) / reps);
			reps = 2;
			used = true;
		}
	}

	/**
	 * View onto the current record's bytes and its frac-pol fields. setIndex must be called before
	 * the byte offsets or values are used.
	 */
	protected class MDSR {

		/** The dataset record holding the data */
		protected DataSetRecord dsr;

		/** The raw data of the current record */
		protected byte[] dsData;

		/** The position where the cluster data starts in the dataset buffer */
		protected int clusterOffset = 0;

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
		int[] scale_factor = new int[NO_CHANNELS];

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

		float[] frac_pol_vals_q = new float[12];

		private final Field.Reference fldfrac_pol_vals_q;

		float[] err_q = new  float[12];

		private final Field.Reference flderr_q;

		float[] frac_pol_vals_u = new float[12];

		private final Field.Reference fldfrac_pol_vals_u;

		float[] err_u = new float[12];

		private final Field.Reference flderr_u;

		float[] rep_wavlen = new float[13];

		private final Field.Reference fldrep_wavlen;

		float[] gdf_para = new float[3];

		private final Field.Reference fldgdf_para;

		/**
		 * Constructor
		 * 
		 * @param datasetrecord
		 *            the dataset record holding the MDSRs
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
			fldfrac_pol_vals_q = datasetrecord.getField("frac_pol",
					"frac_pol_vals_q");
			fldfrac_pol_vals_u = datasetrecord.getField("frac_pol",
					"frac_pol_vals_u");
			flderr_q = datasetrecord.getField("frac_pol", "err_q");
			flderr_u = datasetrecord.getField("frac_pol", "err_u");
			this.geo = getDefaultGeo(datasetrecord);
		}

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
		 * Moves the shared DataSetRecord to the record and refreshes the cluster offset, record
		 * length, the 8 scale factors and the raw bytes. Offsets from the Field references are
		 * used as positions in dsData.
		 */
		protected void setIndex(int index) throws IOException {
			this.dsr.setRecordIndex(index);
			this.clusterOffset = fldclusterOffset.getOffset();
			this.dsr_length = ((IntegerNumber) (flddsr_length.getValue(0)))
					.intValue();

			for (int i = 0; i < NO_CHANNELS; i++) {
				this.scale_factor[i] = ((IntegerNumber) fldscale_factor
						.getValue(i)).intValue();
			}
			this.dsData = dsr.getData();
		}

		/**
		 * Loads polarisation entry index: 13 representative wavelengths, 3 GDF parameters, and 12
		 * q, u and error values.
		 */
		private void setPolIndex(int index) {
			for (int i = 0; i < 13; i++) {
				this.rep_wavlen[i] = (float) fldrep_wavlen.getDoubleValue(index,
						i);
			}
			for (int i = 0; i < 3; i++) {
				this.gdf_para[i] = (float) fldgdf_para.getDoubleValue(index, i);
			}
			for (int i = 0; i < 12; i++) {
				// q is stored with its sign flipped, so every later use of frac_pol_vals_q sees
				// the negated value.
				this.frac_pol_vals_q[i] = (float) fldfrac_pol_vals_q
						.getDoubleValue(index, i) * -1;
				this.frac_pol_vals_u[i] = (float) fldfrac_pol_vals_u
						.getDoubleValue(index, i);
				this.err_q[i] = (float) flderr_q.getDoubleValue(index, i);
				this.err_u[i] = (float) flderr_u.getDoubleValue(index, i);
			}
		}
	}
}
