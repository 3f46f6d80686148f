package synerio.io;

import synerio.scia.level1c.MDSProcessor;
import synerio.scia.level1c.UserSelection;

import java.io.RandomAccessFile;

import pds.io.ChildMaker;
import pds.io.Dsd;
import pds.io.Granule;
import pds.io.MphRecord;
import pds.io.PdsProductFile;
import pds.io.ProductFilter;
import pds.io.SphRecord;

import sama.dataset.DataSetLocation;
import sama.dataset.ProductSubset;
import sama.util.Debug;
import sama.util.ProgressWatcher;

/**
 * The L1/c product creator.
 */
public class SciaL1CMaker extends ChildMaker {

	private static final boolean DEBUG = false;

	/**
	 * @param prf the product file from where the L1/c product will be generated
	 * @param filter the filters containing the user selection
	 */
	public SciaL1CMaker(PdsProductFile prf, ProductFilter[] filter) {
		// The DSD list has to be built by a static helper because it is an argument to the super
		// constructor, which runs before any instance code.
		super(prf, filter, getL1CDsds(prf));
	}

	/**
	 * Filters all the relevant scia data sets from the L1/b input and for each state maps also
	 *  on the correspondent MDS granules.
	 * @param outF the output random access file
	 * @param pw a progress watcher
	 * @param prf the input product file
	 * @param dsds the already created output dsds (only names!)
	 * @param filters the filters containing the user selection
	 * @return always 0
	 */
	public int writeAdditionalDataSets(RandomAccessFile outF, ProgressWatcher pw, PdsProductFile prf, Dsd[] dsds, ProductFilter[] filters) {
	    try {
		    // The message of an IllegalArgumentException is printed before it is rethrown. Any other
		    // exception is passed on to the caller as a RuntimeException.
		    UserSelection us = new UserSelection(filters, outF, dsds, prf);

		    // Call with parent matched Granules and states anc. 
		    new MDSProcessor(prf, outF, us, getGranules(), dsds, pw);
	    }
	    catch (IllegalArgumentException iae) {Debug.println(iae.getMessage()); throw iae;}
	    catch (Exception e) {throw new RuntimeException(e);}
	    
	    // Returned only when the processing above completed.
	    return 0;
	}
	
	/**
	 * Creates a DataSetSubSet that can be used to write out a copy of a product file, with some
	 * DataSets omitted or with only certain records included.
	 * @param prf the PdsProductFile containing the DataSets
	 * @param filtered an array containing the filtered granules
	 * @param loc the locations of the data sets
	 * @return the ProductSubset
	 */
	protected ProductSubset getProductSubset(PdsProductFile prf, Granule[] filtered, DataSetLocation[] loc) {
	    ProductSubset ss = new ProductSubset(prf);
	    Debug.println("Filtered Granules :"+filtered.length);
	    for (int i = 0; i < loc.length; i++) { 
	    	Dsd dsd = prf.getDsd(loc[i]);
	    	// A GADS is copied whole. All other data sets are reduced to the records of the
	    	// selected granules.
	    	if (dsd.isGAds)
	    		ss.addDataSet(dsd.getLocation(), dsd.name);
	    	else
	    		addSciaGranules(ss, filtered, loc[i], dsd);
	    }
	    return ss;
	}	

	
	/**
	 * The empty body means no SPH field is changed for the L1/c output.
	 */
	protected void updateSph(SphRecord sph) { 
	}
	
	protected void updateMph(MphRecord mph, long size, int NumDSR) {
		// Index 15 of the MPH data is set to 'C' before the parent update runs, so the parent
		// works on the altered header.
		mph.getData()[15] = 'C';
		super.updateMph(mph, size, NumDSR);
	}

	
	/**
	 * Creates an array of DSDs for a SCIA Level 1/c product. Fills in all the values of the field, 
	 * except for the ds_offset, which must be recalculated when writing the output DS files.
	 * @param prf a product file to get the DSDs from
	 * @return a Dsd[] array for the SCIA L1/c product
	 */
	private static Dsd[] getL1CDsds(PdsProductFile prf) {
	    Dsd[] b = prf.copyAllDsd();
	    int i=0;

	    // Search the PMD_PACKETS descriptor, the following descriptors are reconfigured for L1/c
	    int N = b.length;
	    // This finds the first non-null PMD_PACKETS entry. If there is none, i ends at N and
	    // b[i++] below throws ArrayIndexOutOfBoundsException.
	    for (i=0; i<N; i++)
	    	if (b[i] == null || !"PMD_PACKETS".equals(b[i].name))
	    		continue;
	    	else
	    		break;

	    // A mismatch is only logged. The renaming still starts wherever PMD_PACKETS was found.
	    if (i!= 19)
	    	Debug.println("WARNING ! PMD_PACKETS not at DSD 19");	    	

	    // Starting at PMD_PACKETS itself, seven consecutive descriptors are renamed and marked not
	    // used. This depends on the L1/b DSD order.
	    Dsd dsd = b[i++];
	    dsd.setNotUsed();
	    dsd.setTypeGAds();
	    dsd.name = "CAL_OPTIONS";
				
	    dsd = b[i++];
	    dsd.setNotUsed();
	    dsd.setTypeMds();
	    dsd.name = "NADIR_PMD";
				
	    dsd = b[i++];
	    dsd.setNotUsed();
	    dsd.setTypeMds();
	    dsd.name = "LIMB_PMD";
				
	    dsd = b[i++];
	    dsd.setNotUsed();
	    dsd.setTypeMds();
	    dsd.name = "OCCULTATION_PMD";
				
	    dsd = b[i++];
	    dsd.setNotUsed();
	    dsd.setTypeMds();
	    dsd.name = "NADIR_FRAC_POL";
				
	    dsd = b[i++];
	    dsd.setNotUsed();
	    dsd.setTypeMds();
	    dsd.name = "LIMB_FRAC_POL";
				
	    dsd = b[i++];
	    dsd.setNotUsed();
	    dsd.setTypeMds();
	    dsd.name = "OCCULTATION_FRAC_POL";

	    // NADIR is expected seven slots after PMD_PACKETS, which is 26 when PMD_PACKETS is at 19.
	    // A null entry here throws NullPointerException.
	    if (!"NADIR".equals(b[i].name))
	    	Debug.println("WARNING ! NADIR not at DSD "+i);
	    // This slot and the next two are marked not used but keep their names.
	    dsd = b[i++];
	    dsd.setNotUsed();

	    dsd = b[i++];
	    dsd.setNotUsed();

	    dsd = b[i++];
	    dsd.setNotUsed();

	    // MONITORING is expected ten slots after PMD_PACKETS, which is 29 in the usual layout.
	    if (!"MONITORING".equals(b[i].name))
	    	Debug.println("WARNING ! MONITORING not at DSD "+i);

	    dsd = b[i++];
	    dsd.setNotUsed();

	    // The returned array is a copy with renamed entries. ds_offset values are left for the
	    // writer to recompute.
	    return b;
	}
	
	/**
	 * This method adds to the product subset of the user selected SciaGranules the relevant data sets.
	 * As filters NOT to be used are already excluded here all relevant data sets are added. Those states which 
	 * are to be filtered are handled within MDSProcessor.
	 *  
	 * @param ps product subset where the information is added
	 * @param granules the list of user selected MDS granules
	 * @param loc the location of the data set
	 * @param dsd the data set descriptor
	 */
	private static void addSciaGranules(ProductSubset ps, Granule[] granules, DataSetLocation loc, Dsd dsd) {
	    if (dsd.isGAds)
			return;
	    
	    // The STATES record count is used to decide whether an ADS has one record per state.
	    SciaStatesDataSet states = (SciaStatesDataSet)((PdsProductFile)loc.getDataFile()).getAds("STATES");
	    
	    int nStates = states.getRecordCount();
	    if (dsd.isAds) {
			int recCount = loc.getRecordCount();
			// Each granule contributes its own packet record range. Granules with no packet
			// records are skipped.
			if ("PMD_PACKETS".equals(dsd.name) || "AUXILLIARY_PACKETS".equals(dsd.name)) {
				// Copy instrument_packets, auxillary_packets of corresponding granules
				for (int i=0; i<granules.length; i++) {
					SciaGranule sg = (SciaGranule)granules[i];
					if (sg.getPacketRecordCount() > 0)
						ps.addDataSet(dsd.getLocation(), dsd.name, sg.getFirstPacketRecord(),
						sg.getPacketRecordCount());
				}
			}
			else if ((recCount != nStates)  ||
					 "NEW_LEAKAGE".equals(dsd.name) || 
					 "NEW_SPECTRAL_CALIBRATION".equals(dsd.name) ||
					 "NEW_PPG_ETALON".equals(dsd.name) ||
					 "NEW_SUN_REFERENCE".equals(dsd.name)) {
				// It is no 1 to 1 data set or may be the partial calibration ADS
				if (loc.getRecordCount() > 0)
					ps.addDataSet(dsd.getLocation(), dsd.name);
			}
			else {
				// Copy 1:1 record of corresponding granules
				for (int i=0; i<granules.length; i++)
					ps.addDataSet(dsd.getLocation(), dsd.name, granules[i].getIndex(), 1);
			} 
		}
		else {
		// MDS
		    int mdsT = -1;
		    // For any other name mdsT stays -1, so only a granule whose getMdsType() returns -1
		    // would be added.
		    if ("NADIR".equals(dsd.name)) 
				mdsT = SciaGranule.NADIR_STATE;
		    else if ("LIMB".equals(dsd.name)) 
				mdsT = SciaGranule.LIMB_STATE;
		    else if ("OCCULTATION".equals(dsd.name)) 
				mdsT = SciaGranule.OCCULTATION_STATE;
		    else if ("MONITORING".equals(dsd.name)) 
				mdsT = SciaGranule.MONITORING_STATE;
		    
		    for (int i=0; i<granules.length; i++) {
		    	SciaGranule sg = (SciaGranule)granules[i];
		    	if (sg.getMdsType() == mdsT)
		    		ps.addDataSet(dsd.getLocation(), dsd.name, sg.getFirstMdsRecord(),
				    sg.getMdsRecordCount());
		    }
		}
	}
	
}
