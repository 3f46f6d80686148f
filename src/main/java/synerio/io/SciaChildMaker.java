package synerio.io;

import pds.io.ChildMaker;
import pds.io.Dsd;
import pds.io.Granule;
import pds.io.PdsProductFile;
import pds.io.ProductFilter;
import pds.io.SphRecord;

import sama.dataset.DataSetLocation;
import sama.dataset.ProductSubset;
import sama.util.Debug;

/**
 * SCIA has a wide range of product types. To avoid product-specific
 * information in the parent class ChildMaker, each new product type
 * should provide its own class derived from ChildMaker.
 */
public class SciaChildMaker extends ChildMaker
{
    public SciaChildMaker(PdsProductFile product, ProductFilter[] filters)
    {
		super(product, filters);
    }

    /**
     * Creates a filtered product out of a filtered list
     * of records.
     */
    protected ProductSubset getProductSubset(PdsProductFile product,
						Granule[] granules, DataSetLocation[] dataSets)
    {
		ProductSubset output = new ProductSubset(product);
   
		Debug.println("Filtered Granules :" + granules.length);
		// GADS datasets are copied whole. All other datasets are cut down to the records of the
		// granules that survived filtering.
		for (int i = 0;i < dataSets.length; ++i)
		{
			Dsd dsd = product.getDsd(dataSets[i]);
	    	if (dsd.isGAds)
			{
				output.addDataSet(dsd.getLocation(), dsd.name);
	    	}
			else
			{
				addSciaGranules(output, granules, dataSets[i], dsd);
	    	}
		}
		return output;
    }
    
		/**
		 * The SPH is intentionally left unchanged for SCIA subsets.
		 */
		protected void updateSph(SphRecord sph)
		{
			return;
		}

    /**
     * Adds records for SCIA ADS and MDS DataSets
     */
    private static void addSciaGranules(ProductSubset out, Granule[] granules,
				      							DataSetLocation location, Dsd dsd)
    {
		// This mirrors the caller's check, so GADS datasets are never split per granule.
		if (dsd.isGAds) return;
	 
		// The product must contain a STATES ADS of type SciaStatesDataSet, and its record count is
		// used to spot per-state datasets.
		SciaStatesDataSet statesAds = (SciaStatesDataSet) ((PdsProductFile) location.getDataFile()).getAds("STATES");
		int stateCount = statesAds.getRecordCount();

		// Annotation datasets
		if (dsd.isAds)
		{
			int recordCount = location.getRecordCount();

			// Packet datasets take each granule's packet range. Granules with no packets add
			// nothing.
			if ("PMD_PACKETS".equals(dsd.name) || "AUXILLIARY_PACKETS".equals(dsd.name))
			{
			   for (int i = 0;i < granules.length; ++i)
			   {
					SciaGranule g = (SciaGranule) granules[i];
					if (g.getPacketRecordCount()>0)
						out.addDataSet(dsd.getLocation(), dsd.name,
								 g.getFirstPacketRecord(),
								 g.getPacketRecordCount());
			   }
			}
			// Datasets with one record per state
			else if (recordCount == stateCount
				&& !"NEW_LEAKAGE".equals(dsd.name)
				&& !"NEW_SPECTRAL_CALIBRATION".equals(dsd.name)
				&& !"NEW_PPG_ETALON".equals(dsd.name)
				&& !"NEW_SUN_REFERENCE".equals(dsd.name)
				)
			{
				// A record count equal to the state count means record i belongs to state i, so
				// each granule keeps only the record at its own index. The four NEW_ datasets skip
				// this step and are copied whole, even when their count matches.
				for (int i = 0;i < granules.length; ++i)
				{
					out.addDataSet(dsd.getLocation(), dsd.name, granules[i].getIndex(), 1);
				}
			}
			else
			{
				// Empty annotation datasets are left out of the subset.
				if ( location.getRecordCount() >0)
					out.addDataSet(dsd.getLocation(), dsd.name);
			}
		}
		// MDS datasets
		else
		{
			// A name not listed here keeps -1.
			int mdsType = -1;
			if ("NADIR".equals(dsd.name)) mdsType = SciaGranule.NADIR_STATE;
			else if ("LIMB".equals(dsd.name)) mdsType = SciaGranule.LIMB_STATE;
			else if ("OCCULTATION".equals(dsd.name)) mdsType = SciaGranule.OCCULTATION_STATE;
			else if ("MONITORING".equals(dsd.name)) mdsType = SciaGranule.MONITORING_STATE;
	
			for (int i = 0;i  < granules.length; ++i)
			{
				SciaGranule g = (SciaGranule) granules[i];
				// Each MDS takes records only from granules of its own measurement type.
				if (g.getMdsType() == mdsType)
				{
					out.addDataSet(dsd.getLocation(), dsd.name,
						 g.getFirstMdsRecord(),
						 g.getMdsRecordCount());
				}
			}
		}
    }
}
