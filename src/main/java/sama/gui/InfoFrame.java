/*
 * Abstract frame whose content comes from newPanelComponents. That method runs inside this
 * constructor, before a subclass's own fields are assigned. Showing always refreshes through
 * updateInfo first, and the frame centers on parent only when it is not already visible.
 */
package sama.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public abstract class InfoFrame
  extends ShadedFrame
  implements ActionListener
{
  protected Frame parent;

  public InfoFrame(Frame parent, String title)
  {
    super(title);
    this.parent = parent;
    setLayout(new BorderLayout());
    setFont(Awt.getDialogFont());
    add(newPanelComponents(), "Center");
    addWindowListener(HideWindowHandler.handler);
  }

  public abstract void updateInfo();

  public void actionPerformed(ActionEvent evt) {}

  /**
   * Routes the inherited show through showInfo, so content is refreshed before every display.
   */
  public void show()
  {
    showInfo();
  }

  public final void showInfo()
  {
    updateInfo();
    if (!isVisible())
      Awt.centerWindow(this, parent);
    super.show();
  }

  protected abstract Component newPanelComponents();
}
