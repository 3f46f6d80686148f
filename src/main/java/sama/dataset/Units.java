package sama.dataset;

/**
 * Identified only by name; equals is not overridden, so two Units with the same name are different
 * objects.
 */
public class Units 
{

  public static final Units DEGREES = new Units("degrees");
  
  private String name;
  
  public Units(String name) {
     this.name = name;
  }
  
  public String toString() {
      return name;
   }
  
  /**
   * Documents that this field is naturally a named unit value such as
   * 3.1 feet but can be preconverted by the caller to a different unit
   * such as kilometers.
   */
  public interface Natural {

  	/**
  	 * This value should represent the native name of the units.
  	 * For example if the natural unit is "feet" then the returned
  	 * String should be "feet" without any references to the unit
  	 * the caller has chosen.
  	 */
     public Units getUnits();
  }

}
