/*
 * Pairs a string with an int code stored as an Integer.
 */
package ice.iblite;

final class StringCode {
	String value;
	Integer code;

	StringCode(String value, int code) {
		this.value = value;
		this.code = new Integer(code);
	}
}
