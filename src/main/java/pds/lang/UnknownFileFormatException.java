package pds.lang;

/**
 *  Exception thrown by a converter if the conversion format and/or the file to
 *  convert is unknown
 */
public class UnknownFileFormatException extends Exception {

  private String unknownFormatName;

  /**
   * The message goes to Exception; the format name is stored as given, without checks.
   */
  public UnknownFileFormatException (String message, String _unknownFormatName) {
    super (message);
    unknownFormatName = _unknownFormatName;
  }

	/**
	 * Return the format that is unknown.
	 */
  public String getUnknownFormatName () {
    return unknownFormatName;
  }

}
