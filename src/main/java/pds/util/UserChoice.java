package pds.util;

/**  UserChoice defines a choice for a user in form of a human readable string
 *  and an action keyword. The action keyword is presumably meant to be used as
 *  action command by buttons
 */
public class UserChoice {
  private String message;
  private String actionCommand;
  
  public UserChoice (String _message, String _actionCommand) {
    message = _message;
    actionCommand = _actionCommand;
  }
  
  public String getMessage () {
    return message;
  }
  
  public String getActionCommand () {
    return actionCommand;
  }
  
  public boolean equals (Object o) {
    if ( (o != null) && (o instanceof UserChoice) ) {
      UserChoice uc = (UserChoice) o;
      // Both the message and the action command must match; choices differing only in displayed
      // text are not equal.
      return (uc.message.equals (message) && uc.actionCommand.equals (actionCommand) );
    } else {
      return false;
    }
  }
  
  public int hashCode () {
    int h = (message == null) ? 0 : message.hashCode ();
    return 31 * h + ((actionCommand == null) ? 0 : actionCommand.hashCode ());
  }
}
