package synerio.io;

import java.io.IOException;
import java.util.NoSuchElementException;

import pds.io.Dsd;
import pds.io.PdsProductFile;

import sama.dataset.DataSet;
import sama.dataset.DataSetLocation;
import sama.dataset.DataSetRecord;
import sama.dataset.Field;
import sama.dataset.meta.DataFileFormatEntry;

/** 
 * This class represents both - the LIMB DataSets - and the OCCULTATION DataSets
 * NOTE : the "reduced grass spectra" can have a set size.
 * TODO : have to check by StatesAds if either the .. is LIMB or OCCULTATION.
 */

public class SciaLimbDataSet extends DataSet {
  // member attributes

    private SciaStatesDataSet sds;
    private boolean isLimb;

  // construction
    public SciaLimbDataSet(DataFileFormatEntry dffe, 
			   DataSetLocation loc) 
	throws IOException
    {
	super(dffe, loc);
	// Resolving here means a descriptor that is neither LIMB nor OCCULTATION fails at construction
	// with NoSuchElementException.
	getStatesAds(); 
    }

  // inquiry

    public boolean isVariableLengthPerRecord(){
	return true;
    }

  // base class redefinitions

    protected void createRecordMap(){
	// getStatesAds is called first so that sds and isLimb are set whatever order this runs in
	// relative to the constructor.
	getStatesAds();
	if (isLimb)
	    sds.createLimbRecordMap(location);
	else sds.createOccultationRecordMap(location);
    }


    /**
     * This method will be called by the <tt>getRecord(i)</tt> method and 
     * modifies the <tt>DataSetRecord</tt> according to the actual reading.
     * See also class <tt>DataSet</tt>.
     * The following fields are affected : 
     * sat_flag, sun_glint_flag, red_grass_flag, geo, frac_pol, 
     * l0_header, int_pmd, clus_dat
     * @param dsr 
     * @throws java.io.IOException
     *
     * @see	#DataSet
     */
    protected void setFieldSizes(DataSetRecord dsr) throws IOException {
    	
    	// The first record we skip
    	int recordIndex = dsr.getRecordIndex();
    	if (recordIndex == 0) return;
    	
	getStatesAds();

    	// get the line data 
    	int idx;
    	
    	if (isLimb) idx = sds.getLimbStateIndex(recordIndex);
	    else idx = sds.getOccultationStateIndex(recordIndex);
    	
    	// The state index is 1-based. An index of 0 throws ArrayIndexOutOfBoundsException.
    	int Naux = sds.nAux[idx-1];
    	int Npmd = sds.nIntPmd[idx-1];
    	int Npol = sds.nPol[idx-1];
    	int Nclus = sds.nClus[idx-1];
	    	
    	// Flag fields Naux long
    	setFieldSize(dsr.getField("sat_flag"), Naux);
    	setFieldSize(dsr.getField("sun_glint_flag"), Naux);
    	// There is one red grass flag per readout and cluster. For example, Naux=4 and Nclus=10
    	// gives 40.
    	setFieldSize(dsr.getField("red_grass_flag"), Naux*Nclus);
    	
    	// Two Fields Naux long
    	setFieldSize(dsr.getField("geo"), Naux);
    	setFieldSize(dsr.getField("l0_header"), Naux);
    	
    	// 7 Fields Npmd long
    	setFieldSize(dsr.getField("int_pmd"), Npmd*7);
    	
    	// Q length
    	setFieldSize(dsr.getField("frac_pol"), Npol);
    	
    	recalculateFieldMap( dsr ); 
    	
    	// The variable part
    	Field.Reference r = dsr.getField("clus_dat");
    	// clus_dat takes whatever follows its recomputed offset. For example, a record length of
    	// 1000 and an offset of 640 give 360.
    	setFieldSize(r, dsr.getRecordLength()-r.getOffset());
	
    }

    private SciaStatesDataSet getStatesAds(){
	if (sds==null){
	    sds = (SciaStatesDataSet)
		( ((PdsProductFile)getDataFile()).getAds("STATES"));
	    Dsd dsd = ((PdsProductFile)location.getDataFile()).getDsd(this);

	    // With no descriptor found, isLimb stays false and the data set is handled as OCCULTATION
	    // without an exception.
	    if (dsd!=null) {
		isLimb = "LIMB".equals(dsd.name) ? true : false;
		if ( (!isLimb) && (!"OCCULTATION".equals(dsd.name)))
		    throw new NoSuchElementException("This is neither a LIMB or OCCULTATION data set :\n"+dsd.name);
	    }
	}
	return sds;
    }

}
