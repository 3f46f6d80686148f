/*
 * Loads a DatabaseElement from the second and first arguments and builds an IECFFormatObject from
 * the third argument for selected instrument elements.
 */
package export.test;

import export.entity.all.DatabaseElement;
import export.entity.all.InstrumentElement;
import export.format.iecf.IECFFormatObject;

import java.util.Iterator;

/** Class to translate from ath to iecf.
 */
public class ExportToIecf {

    public ExportToIecf(String[] args) {
        DatabaseElement eleAth = new DatabaseElement(args[1], args[0]);
        Iterator it = eleAth.iterator();
        while (it.hasNext()) {
            try {
                InstrumentElement ins = (InstrumentElement) it.next();
                // Only the two instrument names tested here are exported; all other elements are
                // skipped, and an exception on one element is printed without stopping the loop.
                if (ins.getName().equals("AUX_AUXDATA") || ins.getName().equals("RA2MWR_PRODUCT")) {
                    IECFFormatObject oras = new IECFFormatObject(args[2], ins);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public static void main(String[] args) {
        new ExportToIecf(args);
    }
}
