/*
 * Handles occultation states by reusing the limb processor and changing only the repetition count,
 * the state type and which user-selected cluster flags apply.
 */
package synerio.scia.level1c;

import java.io.RandomAccessFile;

import sama.dataset.DataSetRecord;

public final class NewOccMDSRProcessor extends NewLimbMDSRProcessor{


	public NewOccMDSRProcessor(GADSHolder gads, DataSetRecord datasetRecord,
			UserSelection userSelection, RandomAccessFile outFile) {
		super(gads, datasetRecord, userSelection, outFile);
	}


	@Override
	protected final int getRepition(int rep_coeff, int integ_time,GADSHolder.StatesGADS stateAds, GADSHolder.ClusterCon clus) {
		if (clus != null) {
			double intTime = integ_time;
			intTime = Math.max(clus.pet, 1 / 16.) * clus.coadd_factor;
			// With a cluster, both divisions are done in floating point before truncating; e.g.
			// rep_coeff 64, pet 0.5 and coadd 2 give 64/16/1 = 4.
			return (int) (rep_coeff / 16. / intTime);
			
		}
		else
		{
			return rep_coeff/integ_time;
		}
	}

	@Override
	protected final int getType() {
		return OCCULTATION;
	}
	
	@Override
	protected boolean[] getClusterIndexs(UserSelection userSelection) {
		return userSelection.occultationclus_indexs;
	}
}
