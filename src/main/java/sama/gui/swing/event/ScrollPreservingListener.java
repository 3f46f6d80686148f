/*
 * A pair of callbacks for scroll-preserving events: one before a size change and one after it.
 */
package sama.gui.swing.event;

import java.util.EventListener;

public interface ScrollPreservingListener extends EventListener {
   
   public void sizeChangeImminent (ScrollPreservingEvent e);
   
   public void sizeChangeComplete (ScrollPreservingEvent e);
}
