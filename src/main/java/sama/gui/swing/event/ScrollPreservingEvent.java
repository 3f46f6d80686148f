/*
 * An event that carries its source and one of two fixed type tokens, marking a size change as
 * about to happen or as finished.
 */
package sama.gui.swing.event;

import java.util.EventObject;

public class ScrollPreservingEvent extends EventObject {
   
   public static final EventType CHANGE_IMMINENT = new EventType ("CHANGE_IMMINENT");
   public static final EventType CHANGE_COMPLETE = new EventType ("CHANGE_COMPLETE");
   
   private EventType type;
   
   public ScrollPreservingEvent (Object source, EventType type) {
      super (source);
      this.type = type;
   }
   
   public EventType getEventType () {
      return type;
   }
   
   /**
    * The private constructor makes CHANGE_IMMINENT and CHANGE_COMPLETE the only instances, so
    * types can be compared by identity.
    */
   public static final class EventType {
      private String typeString;
      
      private EventType (String typeName) {
         typeString = typeName;
      }
      
      public String toString () {
         return typeString;
      }
   }
}
