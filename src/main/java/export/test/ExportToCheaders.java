/*
 * Loads a DatabaseElement from the second and first arguments and builds a CHeaderFormatObject
 * from the third argument for each of its instrument elements.
 */
package export.test;

import export.entity.all.DatabaseElement;
import export.entity.all.InstrumentElement;
import export.format.cheader.CHeaderFormatObject;

import java.util.Iterator;

/** Main class for the translation.
 */
public class ExportToCheaders {

	public ExportToCheaders(String[] args) {
		DatabaseElement eleAth = new DatabaseElement(args[1], args[0]);
		Iterator it = eleAth.iterator();
		while (it.hasNext()) {
			// A failure on one element is printed and the loop moves on to the next.
			try {
				InstrumentElement ins = (InstrumentElement) it.next();
				CHeaderFormatObject oras = new CHeaderFormatObject(args[2],ins);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	public static void main(String[] args) {
		new ExportToCheaders(args);
	}

}
