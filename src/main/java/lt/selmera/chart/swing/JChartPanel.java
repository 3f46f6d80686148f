package lt.selmera.chart.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.ToolTipManager;

import lt.selmera.chart.AbstractChartObject;
import lt.selmera.chart.ChartEntity;
import lt.selmera.chart.HotSpotMap;
import lt.selmera.chart.NullHotSpotMap;
import lt.selmera.chart.SimpleHotSpotMap;
import lt.selmera.chart.View;
import lt.selmera.chart.ViewContainer;

/**
 *  <code>JChartPanel</code> is a double-buffered component that extends {@link
 *  javax.swing.JPanel JPanel} and connects a chart with the Swing UI package.
 */
public class JChartPanel
  extends JPanel
  implements ViewContainer {

  protected Dimension currentChartSize = new Dimension();
  private boolean layoutPending = true;
  protected View chart;
  protected HotSpotMap hotSpotMap;

  public static int instanceCount;

  /**
   *  Creates a <code>JChartPanel</code> with the given chart.
   *
   * @param  chart  the <code>View</code> to visualize
   */
  public JChartPanel(View chart) {
    super();
    setBackground(Color.white);
    setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
    this.hotSpotMap = NullHotSpotMap.instance; 
    this.chart = chart;

    if (AbstractChartObject.changeCount != 0) {
      instanceCount++;
    }
  }

  /**
   *  Returns the current {@link HotSpotMap}.
   *
   * @return  the current <code>HotSpotMap</code>.
   */
  public HotSpotMap getHotSpotMap() {
    return hotSpotMap;
  }

  /**
   * Sets the <code>HotSpotMap</code> to be used in a {@link
   * javax.swing.ToolTipManager}.
   *
   * @param hotSpotMap the HotSpotMap for this chart
   */
  public void setHotSpotMap(HotSpotMap hotSpotMap) {
    this.hotSpotMap = hotSpotMap;
  }

  /**
   * Minimum equals preferred, so layouts never shrink the panel below the chart's measured size.
   */
  public Dimension getMinimumSize() {
    return getPreferredSize();
  }

  /**
   * Measuring the chart needs a Graphics. Until the component is displayable, getGraphics returns
   * null and the JPanel default size is used.
   */
  public Dimension getPreferredSize() {
    Graphics g = this.getGraphics();
    if (g == null)
      return super.getPreferredSize();

    try {
      // The result is the chart's size plus the insets, which come from the 5-pixel empty border
      // by default. The Graphics is disposed because getGraphics creates a new one.
      Dimension d = chart.getPreferredSize(g);
      Insets i = this.getInsets();
      d.width += i.left + i.right;
      d.height += i.top + i.bottom;
      return d;
    } finally {
      g.dispose();
    }
  }

  /**
   * Enables tooltips for this panel. This is equivalent to calling
   * <code>setHotSpotMap(new SimpleHotSpotMap())</code> and
   * <code>ToolTipManager.sharedInstance().registerComponent(this)</code>.
   */
  public void enableToolTips() {
    setHotSpotMap(new SimpleHotSpotMap());
    ToolTipManager.sharedInstance().registerComponent(this);
  }

  /**
   * Disables tooltips for this panel
   */
  public void disableToolTips() {
    ToolTipManager.sharedInstance().unregisterComponent(this);
    setHotSpotMap( NullHotSpotMap.instance );
  }

  /**
   * The chart is resized only when the component size has changed. It is placed inside the insets.
   */
  private synchronized void updateChartBounds() {
    Dimension dim = this.getSize();

    if (!dim.equals(currentChartSize)) {
      currentChartSize = dim;
      Insets i = getInsets();
      chart.setBounds(new Rectangle(i.left, i.top,
                                    dim.width - i.right - i.left,
                                    dim.height - i.bottom - i.top));
    }
  }

  /**
   * Repaints the given area, extended by one pixel in height.
   */
  public void repaint(Rectangle rect) {
    // A null rectangle is ignored.
    if (rect != null) {
      repaint(rect.x, rect.y, rect.width, rect.height + 1);
    }
  }

  /**
   * Repeated calls collapse into one layout. While layoutPending is set, further calls are dropped
   * until doLayout clears the flag. The flag starts true, so calls made before the first layout
   * are ignored.
   */
  public void revalidate() {
    if (layoutPending)
      return;
    layoutPending = true;
    super.revalidate();
  }

  public java.awt.Component getComponent() {
    return this;
  }

  /**
   * Returns the graphics used for chart updates.
   * 
   * @return graphics object for this component
   */
  public Graphics getUpdateGraphics() {
    return getGraphics();
  }

  /**
   * Returning null when no entity is under the mouse suppresses the tooltip.
   */
  public String getToolTipText(MouseEvent e) {
    ChartEntity ent = hotSpotMap.findEntityAt(e.getPoint());
    return ent == null ? null : ent.getDescription();
  }

  /**
   * Updates the chart bounds if the component size changed
   * and validates the chart.
   */
  public synchronized void doLayout() {
    // The flag is cleared first, so a revalidate triggered during chart validation schedules a new
    // layout.
    layoutPending = false;
    updateChartBounds();
    Graphics g = getGraphics();
    if (g == null)
      return;
    chart.validate(g);
    g.dispose();
  }

  public synchronized void paintComponent(Graphics g) {
    super.paintComponent(g);
    // If painting happens before any layout, the bounds and validation are done here with the
    // paint Graphics.
    if (layoutPending) {
      updateChartBounds();
      chart.validate(g);
    }
    chart.render(g);
  }

  /**
   * The chart has this panel as its container only while the panel is in a displayable hierarchy.
   */
  public synchronized void addNotify() {
    super.addNotify();
    chart.setContainer(this);
  }

  public synchronized void removeNotify() {
    super.removeNotify();
    chart.setContainer(null);
  }

}
