package sama.lang;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Values that can be read as a double.
 *
 * @see IntegerNumber
 * @see FloatNumber
 */
public interface DoubleValue
{
  public double doubleValue();

  /**
   * A DoubleValue whose value can be replaced.
   */
  public interface Mutable extends DoubleValue
  {
    public void setValue(double v);
  }

  /**
   * A DoubleValue with its own text notation, for example a date for a time value.
   * Implementing classes declare the static pair
   * <code>public static String doubleToString(double)</code> and
   * <code>public static Double stringToDouble(String)</code>, which are found by name.
   */
  public interface ToString extends DoubleValue
  {
    /**
     * Finds and calls the static doubleToString of a ToString class.
     */
    public static class Handler
    {
      /**
       * Returns the public static doubleToString(double) of the field class, or null when the
       * class is not a ToString or declares none.
       */
      public static Method doubleToStringMethod(Class fieldClass)
      {
        if (fieldClass == null || !ToString.class.isAssignableFrom(fieldClass)) return null;
        try
        {
          Method m = fieldClass.getMethod("doubleToString", new Class[] { double.class });
          if (!Modifier.isStatic(m.getModifiers()) || m.getReturnType() != String.class) return null;
          return m;
        }
        catch (NoSuchMethodException e)
        {
          return null;
        }
      }

      /**
       * Writes v in the notation of d2s; without one, in the plain Double notation.
       */
      public static String doubleToString(double v, Method d2s)
      {
        if (d2s == null) return Double.toString(v);
        try
        {
          return (String)d2s.invoke(null, new Object[] { new Double(v) });
        }
        catch (IllegalAccessException e)
        {
          throw new IllegalArgumentException(e.getMessage());
        }
        catch (InvocationTargetException e)
        {
          // The notation's own error is passed on, so its message reaches the caller.
          Throwable t = e.getTargetException();
          if (t instanceof RuntimeException) throw (RuntimeException)t;
          if (t instanceof Error) throw (Error)t;
          throw new IllegalArgumentException(t.getMessage());
        }
      }
    }
  }

  /**
   * Converts values to and from text for display, for example on an axis or a colour bar.
   */
  public interface StringFormatter
  {
    /**
     * Formats a raw int value as a string.
     */
    public String intToString(int value);

    /**
     * The double value shown for a raw value.
     */
    public double doubleValue(double value);

    public String doubleToString(double value);

    public double stringToDouble(String expression);
  }

  /**
   * The default formatter: raw values shown as plain integers.
   */
  public static class IntegerFormatter implements StringFormatter
  {
    public String intToString(int value) { return Integer.toString(value); }

    public double doubleValue(double value) { return value; }

    /**
     * Truncated to an integer, so 2.7 gives "2".
     */
    public String doubleToString(double value) { return Integer.toString((int)value); }

    public double stringToDouble(String expression) { return Integer.parseInt(expression.trim()); }
  }
}
