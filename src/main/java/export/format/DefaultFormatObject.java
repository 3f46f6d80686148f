package export.format;

import export.entity.common.InstrumentElement;
import export.update.GenericUpdate;

import java.util.List;

/**
 * The default format regiment that is inherited by all formats.
 * 
 * This object provides the behaviour for getting the different 
 * level of the formatters object graph.
 */
public class DefaultFormatObject {

	/**
	 * This method returns the highest substructure level of any DPL file
	 * 
	 * @param ele
	 * @return
	 */
	protected List getSubStructureLevel(InstrumentElement ele) {
		List list =
			GenericUpdate.resolvePath(
				"/" + ele.getName() + "/*[last()]/*/*/*/*/*/*/*",
				ele.getRoot());
		return list;
	}

	/**
	 * This method returns the structure level of any DPL file.
	 * 
	 * @param ele
	 * @return
	 */
	protected List getStructureLevel(InstrumentElement ele) {
		// Five levels below that last child.
		List list =
			GenericUpdate.resolvePath(
				"/" + ele.getName() + "/*[last()]/*/*/*/*/*",
				ele.getRoot());
		return list;
	}

	/**
	 * This method returns the record level of any DPL file
	 * 
	 * @param ele
	 * @return
	 */
	protected List getRecordLevel(InstrumentElement ele) {
		// Two levels below that last child.
		List list =
			GenericUpdate.resolvePath(
				"/" + ele.getName() + "/*[last()]/*/*",
				ele.getRoot());
		return list;
	}

	/**
	 * This method returns the product level of any DPL file
	 * 
	 * @param ele
	 * @return
	 */
	protected List getProductLevel(InstrumentElement ele) {
		// Direct children of that last child.
		List list =
			GenericUpdate.resolvePath(
				"/" + ele.getName() + "/*[last()]/*",
				ele.getRoot());
		return list;
	}
}
