package export.test;

import export.entity.common.DatabaseElement;
import export.format.xml.XmlFormatObject;
import export.operations.AttachDatabase;

/** Tests are on extraction to ath.
 */
public class TestExtraction {

	/**
	 * Needs four arguments; each pair goes to DatabaseElement second-then-first, and both results
	 * go to AttachDatabase. A fifth argument is the directory where XmlFormatObject writes the
	 * first database with what was attached to it.
	 */
	public TestExtraction(String[] args) throws java.io.IOException {
		DatabaseElement ele = new DatabaseElement(args[1], args[0]);
		DatabaseElement eleAth = new DatabaseElement(args[3], args[2]);
		AttachDatabase attach = new AttachDatabase(ele, eleAth);
		if (args.length > 4) new XmlFormatObject(ele, args[4]);
	}

	public static void main(String[] args) throws java.io.IOException {
		new TestExtraction(args);
	}

}
