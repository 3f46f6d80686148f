/*
 * Panel framed by the shaded inner border. Its insets come from Shaded.panelInsets() on first
 * request and are cached as a BetterInsets for every later call, so layout and painting use one
 * value.
 */
package sama.gui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;

public class IndentedBorderPanel extends LightweightPanel
{
  private BetterInsets panelInsets;

  public IndentedBorderPanel() {
    this(null);
  }

    public IndentedBorderPanel(LayoutManager layout) {
        super(layout);
    }

  public Insets getInsets()
  {
    if (panelInsets != null)
      return panelInsets;
    panelInsets = new BetterInsets(Shaded.panelInsets());
    return panelInsets;
  }

  public Insets insets() //JDK 1.0.x compatibility
  {
    return getInsets();
  }

  // draws the border, then clips children to the area inside the insets
  public void paint(Graphics g)
  {
    Dimension size = getSize();
    Shaded.drawPanelInnerBorder(g, size);
    // insets() returns the cached BetterInsets, so this cast holds unless a subclass overrides
    // getInsets.
    g.setClip(g.getClipBounds().intersection(((BetterInsets) insets()).shrinkRect(size)));
    super.paint(g);
  }
}
