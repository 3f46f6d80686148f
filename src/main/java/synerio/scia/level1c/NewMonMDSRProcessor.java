/*
 * Processes monitoring-state measurement records. A MonMDSR handle moves across dataset records,
 * and a MonGeo view reads the per-repetition geolocation values of the current record.
 * getClusterGeo works out how many repetitions a cluster yields from the state's scan duration,
 * its DSR count and the cluster's integration settings. It then either copies the record's
 * geolocation bytes unchanged or averages groups of geolocations into 20-byte entries. The record
 * handle must be positioned with setIndex before its dsData or geo fields are read.
 */
package synerio.scia.level1c;

import synerio.types.GeoCoordinate;
import synerio.types.Geolocation;

import java.io.IOException;
import java.io.RandomAccessFile;

import sama.dataset.DataSetRecord;
import sama.dataset.Field;
import sama.dataset.types.FloatFl;

public final class NewMonMDSRProcessor extends NewMDSRProcessor {

	private static final boolean INT_BUG = false;
	
	// ***** Render properties as fields *******************
	private final FloatFl tempFl = new FloatFl();
	private final GeoCoordinate coorpsub_sat_point_lat= new GeoCoordinate();
	private final GeoCoordinate coorpsub_sat_point_long= new GeoCoordinate();
	// *****************************************************

	public NewMonMDSRProcessor(GADSHolder gads, DataSetRecord datasetRecord,
			UserSelection userSelection, RandomAccessFile outFile) {
		super(gads, userSelection, outFile);
		this.datasetRecord = datasetRecord;
		// datasetRecord is assigned first; MonMDSR then resolves its field references from the
		// record and builds the MonGeo view through getDefaultGeo.
		this.rec_handle = new MonMDSR(this.datasetRecord); 
	}

	/**
	 * With a cluster, the integration time is recomputed in 1/16 units from the cluster's pet
	 * (floored at 0.0625) times its coadd factor, replacing integ_time; e.g. pet 0.5 and coadd 2
	 * give 16, so rep_coeff 64 yields 4. The cast and the division both truncate.
	 */
	protected final int getRepition(int rep_coeff, int integ_time, GADSHolder.StatesGADS stateAds, GADSHolder.ClusterCon clus) {
		if (clus != null) {
			integ_time = (int) (Math.max(clus.pet, 0.0625) * clus.coadd_factor * 16.);
		}
		return rep_coeff / integ_time;
	}

	@Override
	protected final int getType() {
		return MONITORING;
	}

	@Override
	protected final int getGeoLength() {
		// Five 4-byte values per geolocation: ESM position, ASM position, solar zenith angle,
		// sub-satellite latitude and longitude, in the order getClusterGeo writes them.
		return 20;
	}

	@Override
	protected void getRadiometricParams(MDSR recordHandle, int intg_time,
			double[] lambda, GADSHolder gads, float[] rad_response,int repitionIndex) throws IOException {
	}

	@Override
	protected Geo getDefaultGeo(DataSetRecord dataSetRecord) {
		return new MonGeo(dataSetRecord);
	}

	@Override
	protected byte[] getClusterGeo(MDSR recordHandle, GADSHolder.StatesGADS stateAds,
			GADSHolder.ClusterCon clus) {
		final int reptitoncoeff = stateAds.dur_scan_phase / stateAds.num_dsr;
		final int repitioncoeff = stateAds.dur_scan_phase / stateAds.num_dsr;
		int repitions = 0;
		int offset = 0;
		int no_of_repsGeo = 0;
		int no_of_dsrs = 0;
		no_of_repsGeo = stateAds.num_rep_geo;
		no_of_dsrs = stateAds.num_dsr;
		// Total repetitions over all DSRs of the state; the buffer is sized to hold one 20-byte
		// entry per repetition.
		repitions = this.getRepition(repitioncoeff, clus.intgr_time,stateAds,clus)* stateAds.num_dsr;
		byte[] geoBuffer = new byte[repitions * this.getGeoLength()];
		// When the cluster's repetition count equals the stored geolocation count, the raw geo
		// bytes are copied as they stand, with no averaging.
		if (repitions == no_of_repsGeo) {
			System.arraycopy(recordHandle.dsData, recordHandle.fldgeo.getOffset(), geoBuffer, 0, repitions * this.getGeoLength());
			offset=offset+this.getGeoLength();
		} 
		else {
			// average each group of size_factor geolocations into one output geolocation
			final int no_of_geos_per_dsr =no_of_repsGeo / no_of_dsrs;
			final int no_of_output_dsrs =repitions / no_of_dsrs;
			// Example: 32 stored geolocations over 2 DSRs give 16 per DSR; 8 repetitions give 4
			// outputs per DSR, so each output averages 4 consecutive geolocations.
			final int size_factor = no_of_geos_per_dsr / no_of_output_dsrs;
			int start = 0;
			int middle = 0;
			int end = 0;


			for (int p = 0; p < no_of_output_dsrs; p++) {
				start = size_factor * p;
				middle = size_factor * p + (size_factor / 2)- 1;
				end = size_factor * p + size_factor - 1;
				float pesm_pos = 0f;
				float ppos_asm = 0f;
				float psol_zen_ang = 0f;
				double psub_sat_point_lat = 0.;
				double psub_sat_point_long = 0.;
				// Sums the window from start to end inclusive, moving the shared MonGeo view to
				// each index in turn.
				for (int w = start; w <= end; w++) {
					recordHandle.geo.setIndex(w);
					final MonGeo temp = (MonGeo) recordHandle.geo;
					psub_sat_point_lat += temp.sub_sat_point.getLatitude().doubleValue();
					psub_sat_point_long += temp.sub_sat_point.getLongitude().doubleValue();
					pesm_pos += temp.pos_esm;
					ppos_asm += temp.pos_asm;
					psol_zen_ang += temp.sol_zen_ang;
				}
				// Puts the view back on index 0 once the window has been summed.
				recordHandle.geo.setIndex(0);
				final MonGeo temp = (MonGeo) recordHandle.geo;
				pesm_pos = pesm_pos / size_factor;
				ppos_asm = ppos_asm / size_factor;
				psol_zen_ang = psol_zen_ang / size_factor;
				psub_sat_point_lat = psub_sat_point_lat / size_factor;
				psub_sat_point_long = psub_sat_point_long / size_factor;
				coorpsub_sat_point_lat.setValue(psub_sat_point_lat);
				coorpsub_sat_point_long.setValue(psub_sat_point_long);
				tempFl.setValue(pesm_pos);
				// Writes the five averages in layout order, advancing offset by 4 bytes after each
				// one.
				tempFl.getValueAsBytes(geoBuffer, offset, 4);
				offset=offset+4;
				tempFl.setValue(ppos_asm);
				tempFl.getValueAsBytes(geoBuffer, offset, 4);
				offset=offset+4;
				tempFl.setValue(psol_zen_ang);
				tempFl.getValueAsBytes(geoBuffer, offset, 4);
				offset=offset+4;
				
				coorpsub_sat_point_lat.getValueAsBytes(geoBuffer, offset, 4);
				offset=offset+4;
				
				coorpsub_sat_point_long.getValueAsBytes(geoBuffer, offset, 4);
				offset=offset+4;
				
			}
		}
		
		
		
		
		return geoBuffer;
	}

	@Override
	protected void getPolarSensitivityParameters(double[] lambda,
			MDSR recordHandle, int integration_time, GADSHolder gads,
			float[][] ret_vals, int repition_factor) throws IOException {

	}

	@Override
	protected boolean[] getClusterIndexs(UserSelection userSelection) {
		return userSelection.monitoringclus_indexs;
	}

	/**
	 * Field references are resolved once from the "geo" field of the record. setIndex then copies
	 * one geolocation's values into the plain fields that getClusterGeo reads.
	 */
	private final class MonGeo extends Geo {

		float pos_esm;
		Field.Reference fldpos_esm;
		float pos_asm;
		Field.Reference fldpos_asm;
		float sol_zen_ang;
		Field.Reference fldsol_zen_ang;
		Geolocation sub_sat_point;
		Field.Reference fldsub_sat_point;

		protected MonGeo(DataSetRecord recordHandle) {
			fldpos_esm = recordHandle.getField("geo", "pos_esm");
			fldpos_asm = recordHandle.getField("geo", "pos_asm");
			fldsol_zen_ang = recordHandle.getField("geo", "sol_zen_ang");
			fldsub_sat_point = recordHandle.getField("geo", "sub_sat_point");
		}

		@Override
		protected void setIndex(int index) {
			pos_esm = (float) fldpos_esm.getDoubleValue(index, 0);
			pos_asm = (float) fldpos_asm.getDoubleValue(index, 0);
			sol_zen_ang = (float) fldsol_zen_ang.getDoubleValue(index, 0);
			sub_sat_point = (Geolocation) fldsub_sat_point.getValue(index, 0);
		}
	}

	final private class MonMDSR extends MDSR {

		protected MonMDSR(DataSetRecord dataSetRecord) {
			this.dsr = dataSetRecord;
			this.fldgeo = dataSetRecord.getField("geo");
			this.flddsr_time = dataSetRecord.getField("dsr_time");
			this.fldclusterOffset = dataSetRecord.getField("clus_dat");
			this.flddsr_length = dataSetRecord.getField("dsr_length");
			this.geo = getDefaultGeo(dataSetRecord);
		}

		/**
		 * The dataset record is moved first, so that the cluster offset, DSR length and data are
		 * all read from the new record.
		 */
		protected void setIndex(int index) throws IOException {
			this.dsData = null;
			this.dsr.setRecordIndex(index);
			this.clusterOffset = this.fldclusterOffset.getOffset();
			this.dsr_length = (int) flddsr_length.getDoubleValue(0);
			this.dsData = this.dsr.getData();

		}

	}

}
