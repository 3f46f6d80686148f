/*
 * Defines a callback for warnings and yes/no confirmations, with three fixed implementations: two
 * that ignore warnings and answer every confirmation false or true, and one that prints to
 * standard output.
 */
package sama.util;

public interface UserInterfaceFeedback
{
  void warning(String message);
  boolean confirm(String message);

  final class NullFalse implements UserInterfaceFeedback
  {
    public void warning(String message)
    {
    }
    public boolean confirm(String message)
    {
      return false;
    }
  }

  final class NullTrue implements UserInterfaceFeedback
  {
    public void warning(String message)
    {
    }
    public boolean confirm(String message)
    {
      return true;
    }
  }

  final class ConsoleFeedback implements UserInterfaceFeedback
  {
    public void warning(String message)
    {
      System.out.println(message);
    }

    public boolean confirm(String message)
    {
      // Prints the message and a Y/N prompt, then answers true.
      System.out.println(message);
      System.out.println("Y/N ?");
      return true;
    }
  }
}
