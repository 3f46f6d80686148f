/*
 * Types exposing a string value, with optional HTML-rendered and settable variants.
 */
package sama.lang;

public interface StringValue{
	public String stringValue();
	interface Html extends StringValue{
		public String toHtmlStringValue();
	}
	interface Mutable extends StringValue{
		public void setValue(String newValue);
	}
}
