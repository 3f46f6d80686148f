package pds.util;

/**
 *  DocumentOpeningPolicy lets application control how to  cope with invalid
 *  files
 */
public class DocumentOpeningPolicy {

  /**  If a file is invalid, fail with an exception   */
  public final static DocumentOpeningPolicy FAIL_IF_ERROR = new DocumentOpeningPolicy (0);
  /**  If a file is invalid, override it using the provided value  */
  public final static DocumentOpeningPolicy OVERRIDE_VALUE = new DocumentOpeningPolicy (1);
  /**  If a file is invalid, use a telemetry dictionary compliant  */
  public final static DocumentOpeningPolicy SELECT_COMPATIBLE = new DocumentOpeningPolicy (2);
  /**
   * Identifies the policy; equals compares only this number, so the user value never affects
   * equality.
   */
  private int num;

  /**
   * Private, so the three constants above are the only instances.
   */
  private DocumentOpeningPolicy (int _num) {
    num = _num;
  }

  private Object userValue;

	/**
	* Set a user value (used as parameter for the policy <code>OVERRIDE_VALUE</code>)
	* Do nothing for other policies
	*/
	public void setUserValue (Object v) {
		userValue = v;
	}

	/**
	*	Get user value
	*/
	public Object getUserValue () {
		return userValue;
	}

  public boolean equals (Object o) {
    if (! (o instanceof DocumentOpeningPolicy)) {
      return false;
    }
    DocumentOpeningPolicy policy = (DocumentOpeningPolicy) o;
    return (policy.num == num);
  }
  
}
