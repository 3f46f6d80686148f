/*
 * Stacks the progress panels of several progress instances in one non-modal dialog, each panel
 * followed by a separator. The panel count sets the grid rows and the visibility: the dialog
 * appears when the first instance is added and hides when the count returns to zero.
 */
package sama.gui.swing;

import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;

import sama.gui.GridBagger;

public class ProgressManagerDialog
   extends JDialog
{
  
  GridBagger theGridBagger = null;
  
  int no_ofPanels = 0;
  

  public ProgressManagerDialog()
  {
    super((JFrame)null," Progress ",false);
    getContentPane().setLayout(new java.awt.GridBagLayout());
    theGridBagger = new GridBagger();
    pack();
    setVisible(false);
    setResizable(false);
  }


  public void addProgressInstance(ProgressInstance inProgressInstance)
  {
    if (no_ofPanels == 0)
      setVisible(true);
    // Each instance takes two grid rows, panel at 2n and separator at 2n+1, so the third instance
    // (n=2) fills rows 4 and 5.
    theGridBagger.addTo(getContentPane(),0,2*no_ofPanels,inProgressInstance.getProgressPanel());
    theGridBagger.addFillTo(getContentPane(),0,2*no_ofPanels+1,inProgressInstance.getSeparator());
    no_ofPanels++;
    pack();
    ((JComponent)(getContentPane())).revalidate();
  }

  public void removeProgressInstance(ProgressInstance inProgressInstance)
  {
    getContentPane().remove(inProgressInstance.getProgressPanel());
    getContentPane().remove(inProgressInstance.getSeparator());
    no_ofPanels--;
    if (no_ofPanels == 0)
      setVisible(false);
    pack();
    ((JComponent)(getContentPane())).revalidate();
  }


  // window events are ignored, so the user cannot close the dialog
  public void processWindowEvent(WindowEvent e)
   {}

}
