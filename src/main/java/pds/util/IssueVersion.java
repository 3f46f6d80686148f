/*
 * Holds an issue letter and a version number parsed from strings, with '0' and -1 as the "not set"
 * values that the isInitialized checks test; toString joins them, e.g. "B/3".
 */
package pds.util;

/**
 *  IssueVersion stores the couple Issue letter/Version number 
 */
public class IssueVersion {
  private final static String DELIMITER = "/";
  private char issue;
  private int version;
  
  public IssueVersion () {
    issue = '0';
    version = -1;
  }
  
  public IssueVersion (String _issue, String _version) {
    this ();
    if ( (_issue != null) && (_issue.length () > 0)) {
      // Only the first character is kept, upper-cased, so "beta" gives 'B'.
      issue = _issue.toUpperCase ().charAt (0);
    }
    // A leading sign or letter leaves version at -1, and an overflowing value such as
    // "99999999999" falls back to -1 through the catch.
    if ( (_version != null) && (_version.length () > 0) && (Character.isDigit (_version.charAt (0)) ) ) {
      try {
        version = Integer.valueOf (_version).intValue ();
      } catch (NumberFormatException e) {
        version = -1;
      }
    }
  }
  
  public String toString () {
    return ""+issue+DELIMITER+version;
  }
  
  public char getIssue () {
    return issue;
  }
  
  public void setIssue (char _issue) {
    if (Character.isLowerCase (_issue) ) {
      // Lower-case letters are shifted by the ASCII case offset, so 'c' becomes 'C'.
      issue = (char)(_issue + 'A' - 'a');
    } else {
      issue = _issue;
    }
  }
  
  public int getVersion () {
    return version;
  }
  
  public void setVersion (int _version) {
    version = _version;
  }

  public boolean isIssueInitialized () {
    return (issue != '0');
  }
  
  public boolean isVersionInitialized () {
    return (version != -1);
  }
  
}
