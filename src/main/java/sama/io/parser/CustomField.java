/*
 * Holds the property arguments of one field definition and the string values they produce once
 * evaluated. The constructor only sorts the arguments by name, rejecting unknown ones. runRules
 * must run before the value getters give evaluated results. Until then every value is null, and
 * most getters fall back to defaults such as bit offset 0, size 1 and element count 1.
 */
package sama.io.parser;

import java.util.Vector;

/** This class represents a custom field definition. */
public class CustomField extends ParserObject {
	private static final boolean DEBUG = false;
	
	// property arguments
	private Argument bitoffset;
	private Argument size;
	private Argument type;
	private Argument elementCount;
	private Argument units;
	private Argument description;

	// subfields
	private java.util.Vector subFields;

	// values
	private String bitoffsetValue;
	private String sizeValue;
	private String typeValue;
	private String elementCountValue;
	private String unitsValue;
	private String descriptionValue;
	
	private String parentValue;

	/** Creates a new instance of CustomField */
	public CustomField(Argument[] args) throws ParserException {
		super(args);
		subFields = new java.util.Vector();
		bitoffsetValue = null;
		sizeValue = null;
		typeValue = null;
		elementCountValue = null;
		unitsValue = null;
		descriptionValue = null;
		parentValue = null;

		// set up the properties found
		for (int i = 0; i < args.length; i++) {
			String argName = args[i].getName();
			if (argName.equals("bitoffset"))
				bitoffset = args[i];
			else if (argName.equals("size"))
				size = args[i];
			else if (argName.equals("type"))
				type = args[i];
			else if (argName.equals("elementCount"))
				elementCount = args[i];
			else if (argName.equals("units"))
				units = args[i];
			else if (argName.equals("description"))
				description = args[i];
			else if (argName.equals("name"))
				;
			else
				throw new ParserException("Field property name '" +
						argName + "' not recognised");
		}
	}

	/**
	 * Returns 1 when no elementCount argument was given at all. Returns 0 when one was given but
	 * runRules has not evaluated it yet, or when its value is not numeric. Otherwise the value is
	 * parsed as a double and truncated, so "3.7" gives 3.
	 */
	public int getElementCountValueAsInt() {
		if ((elementCountValue==null)&&(elementCount==null)) return 1;
		try {
			if (elementCountValue==null) return 0;
			int eleCount = (int)Double.parseDouble(elementCountValue);
			return eleCount;
		} catch (NumberFormatException e) {
			return 0;
		}
	}
	
	// evaluates the property arguments against the given variables
	public void runRules(Vector variables) throws ParserException {
		super.runRules(variables);
		if (bitoffset != null)
			bitoffsetValue = bitoffset.execute(variables);
		if (size != null)
			sizeValue = size.execute(variables);
		if (type != null)
			typeValue = type.execute(variables);
		if (elementCount != null)
			elementCountValue = elementCount.execute(variables);
		if (units != null)
			unitsValue = units.execute(variables);
		if (description != null)
			descriptionValue = description.execute(variables);

		if (subFields.size() != 0) {
			for (int i = 0; i < subFields.size(); i++) {
				Assignment a = (Assignment)subFields.elementAt(i);
				a.getVariable();
			}
		}
	}

	public String getParentValue() {return parentValue;}

  public String getBitOffSetValue() {
    if (bitoffsetValue == null)
      return "0";
    return bitoffsetValue;
  }
  
  public int getBitOffSetValueAsInt() {
    if (bitoffsetValue == null)
      return 0;
    
    try {
      return Integer.parseInt(bitoffsetValue);
    } catch (NumberFormatException e) {
      // use the leading number of the value
      String number = bitoffsetValue;
      
      boolean finished = false;
      for (int i = 0; (!finished) && (i < bitoffsetValue.length()); i++) {
        char c = bitoffsetValue.charAt(i);
        if (((i == 0) && ((c < '0') || (c > '9')) && (c != '+')) ||
          ((i != 0) && ((c < '0') || (c > '9')))) {
          finished=true;
          number = bitoffsetValue.substring(0,i);
        }
      }
      
      return  Integer.parseInt(number);
    }
  }    
  
  public String getSizeValue() {
    if (sizeValue == null)
      return "1";
    return sizeValue;
  }
  
  public int getSizeValueAsInt() {
    try {
      // Parsing as a double accepts sizes such as "8.0" and truncates them to 8. A value that is
      // not numeric yields the same 1 as an absent size.
      return (int)Double.parseDouble(getSizeValue());
    } catch (NumberFormatException e) {
      return 1;
    }
  }
  
  public String getTypeValue() {
    // The surrounding quotes are stripped and the result is written back to typeValue, so later
    // calls see the unquoted text. A value of length 1, such as a lone quote, is left as it is.
    if ((typeValue!=null)&&(typeValue.length() > 1)&&(typeValue.charAt(0) == '"') &&
        (typeValue.charAt(typeValue.length() - 1) == '"'))
      typeValue=typeValue.substring(1,typeValue.length() - 1);
    
    return typeValue;
  }
  
  public String getElementCountValue() {
    if (elementCountValue == null)
      return "1";
    return elementCountValue;
  }
  
  public String getUnitsValue() {
    return unitsValue;
  }
  
  public String getDescriptionValue() {
    return descriptionValue;
  }
}
