/*
 * Holds up to three auxiliary product files, set and read through plain setters and getters. As a
 * ProductFilter it changes nothing: apply is empty and applyFilterPerRecord accepts every record.
 */
package synerio.io;

import java.util.Vector;

import pds.io.PdsProductFile;
import pds.io.ProductFilter;

import sama.dataset.DataSetRecord;

public class SciaAuxFileFilter implements ProductFilter {
	/**
	 * Each product stays null until its setter is called, and its getter returns null until then.
	 */
	PdsProductFile lkauxProduct = null;
	PdsProductFile peauxProduct = null;
	PdsProductFile spauxProduct = null;
		
	public void setLkauxProduct(PdsProductFile lkauxProduct) {
		this.lkauxProduct = lkauxProduct;
	}

	public void setPeauxProduct(PdsProductFile peauxProduct) {
		this.peauxProduct = peauxProduct;
	}
	
	public void setSpauxProduct(PdsProductFile spauxProduct) {
		this.spauxProduct = spauxProduct;
	}
		
	public PdsProductFile getLkauxProduct() {
		return lkauxProduct;
	}
	
	public PdsProductFile getPeauxProduct() {
		return peauxProduct;
	}
	
	public PdsProductFile getSpauxProduct() {
		return spauxProduct;
	}
		
	public SciaAuxFileFilter() {
	}

	
	public void apply(PdsProductFile product, Vector granules, Vector dataSetLocations) {
	}

	public boolean applyFilterPerRecord(DataSetRecord dsr) {
		return true;	
	}
	
}
