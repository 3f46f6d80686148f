package export.test;

import export.entity.common.DatabaseElement;
import export.operations.AttachDatabase;

/** Tests are on extraction to ath.
 */
public class TestExtraction {

	/**
	 * Needs four arguments; each pair goes to DatabaseElement second-then-first, and both results
	 * go to AttachDatabase.
	 */
	public TestExtraction(String[] args) {
		DatabaseElement ele = new DatabaseElement(args[1], args[0]);
		DatabaseElement eleAth = new DatabaseElement(args[3], args[2]);
		AttachDatabase attach = new AttachDatabase(ele, eleAth);
	}

	public static void main(String[] args) {
		new TestExtraction(args);
	}

}
