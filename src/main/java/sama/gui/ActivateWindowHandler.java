/*
 * Window listener with no overrides, so every WindowAdapter callback does nothing.
 */
package sama.gui;

import java.awt.event.WindowAdapter;

public class ActivateWindowHandler extends WindowAdapter {

}
