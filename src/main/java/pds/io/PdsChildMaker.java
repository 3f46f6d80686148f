/*
 * Specialises ChildMaker for PDS products: it writes no extra data sets, leaves the SPH untouched,
 * and builds the product subset by mapping each selected location back to its DSD.
 */
package pds.io;

import java.io.RandomAccessFile;

import sama.dataset.DataSetLocation;
import sama.dataset.ProductSubset;
import sama.util.ProgressWatcher;

public class PdsChildMaker extends ChildMaker {

	public PdsChildMaker(PdsProductFile product, ProductFilter[] filters) {
		super(product, filters);
	}

	public int
	writeAdditionalDataSets
	(RandomAccessFile outFile,
	 ProgressWatcher pw,
	 PdsProductFile product, 
	 Dsd[] allDsds,
	 ProductFilter[] filters) {
		return 0; // Nothing to add
	}

	protected ProductSubset 
	getProductSubset(PdsProductFile product, Granule[] gra, DataSetLocation[] locs) {
		ProductSubset pss = new ProductSubset(product);
		for (int ii = 0; ii < locs.length; ++ii) {
			// The subset gets the DSD's own location and name, not the location passed in.
			Dsd dsd = product.getDsd(locs[ii]);
			pss.addDataSet(dsd.getLocation(), dsd.name);
		}
		return pss;
	}

	protected void updateSph(SphRecord sph) {
		// Nothing to do in this Format
	}
}
