/*
 * Base for chart axes: holds an AxisMapper that turns values into positions, an optional title,
 * and label and key label fonts kept in a style tagged "axis". While active, the axis listens to
 * the mapper and invalidates its chart on each mapping change.
 */
package lt.selmera.chart;

import java.awt.Font;

public abstract class Axis extends AbstractChartObject {
  protected final AxisMapper mapper;
  private final AxisMapperListener mapperListener;
  protected String title;

  public Axis(AxisMapper mapper) {
    this.mapperListener = new AxisMapperListener() {
      public void mappingChanged(AxisMapper mapper) {
        // The mapper can report a change while the axis has no chart, and then there is nothing to
        // invalidate.
        if (Axis.this.chart() != null)
          Axis.this.chart().invalidate();
      }
    };
    this.title = null;
    this.mapper = mapper;
    this.style.setTag("axis");
  }

  protected void activate() {
    super.activate();
    // The listener is added only on activation and removed before the parent deactivates, so it is
    // registered only while the axis is active.
    this.mapper.addListener(this.mapperListener);
  }

  protected void deactivate() {
    this.mapper.removeListener(this.mapperListener);
    super.deactivate();
  }

  public AxisMapper getMapper() {
    return this.mapper;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getTitle() {
    return this.title;
  }

  public void setLabelFont(Font font) {
    this.style.setFont("label", font);
  }

  public void setKeyLabelFont(Font font) {
    this.style.setFont("keyLabel", font);
  }

  public Font getFont() {
    return this.style.getFont("label");
  }

  public Font getKeyLabelFont() {
    return this.style.getFont("keyLabel");
  }
}
