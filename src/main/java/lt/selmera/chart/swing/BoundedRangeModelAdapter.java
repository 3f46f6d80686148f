/*
 * Presents a chart axis range, held as fractions, to Swing as an integer BoundedRangeModel over
 * minimum to minimum + span. Getters and setters convert between the two by the span. The bounds
 * live only in this adapter, while value, extent and the adjusting flag live in the range. Change
 * events flow the other way: the adapter listens to the range while it has at least one
 * ChangeListener and passes every range notification on to them.
 */
package lt.selmera.chart.swing;

import javax.swing.BoundedRangeModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import lt.selmera.chart.AbstractChartObject;
import lt.selmera.chart.AxisMapperRange;
import lt.selmera.chart.AxisMapperRangeListener;

/**
 * Converts between {@link javax.swing.BoundedRangeModel} and 
 * {@link AxisMapperRange}.
 */
public class BoundedRangeModelAdapter
  implements BoundedRangeModel, AxisMapperRangeListener {

  protected final AxisMapperRange range;
  /**
   * The defaults give a 0..1000 integer scale; setBounds keeps the span at zero or above.
   */
  private int minimum = 0, span = 1000;
  private int listenerCount;

  /**
   * The lasteChangeEvent object.
   */
  protected transient ChangeEvent         changeEvent = null;
  
  /**
   * The EventListenerList
   */
  protected final EventListenerList listenerList = new EventListenerList();

  /**
   * Creates an adapter.
   *
   * @param range axis mapper range to be adapted
   */
  public BoundedRangeModelAdapter(AxisMapperRange range) {
    this.range = range;
  }

  public int getValue() {
    double r0 = range.getMinimum();
    // Range minimum 0.25 with minimum 0 and span 1000 gives a value of 250.
    return minimum + (int) Math.round(span * r0);
  }

  public int getExtent() {
    double span = range.getMaximum() - range.getMinimum();
    return (int) Math.round(span * this.span);
  }

  public int getMinimum() {
    return minimum;
  }

  public int getMaximum() {
    return minimum + span;
  }

  public void setValue(int newValue) {
    // Inverse of getValue: value 250 on 0..1000 sets the range minimum to 0.25.
    double r0 = (double) (newValue - minimum) / span;
    range.setMinimum(r0);
  }

  public void setExtent(int newExtent) {
    double r1 = (double) newExtent / span;
    range.setExtent(r1);
  }

  public void setMinimum(int newMinimum) {
    // Keeps the current span and moves the maximum along with the minimum.
    setBounds(newMinimum, newMinimum + span);
    fireStateChanged();
  }

  public void setMaximum(int newMaximum) {
    setBounds(minimum, newMaximum);
    fireStateChanged();
  }

  protected void setBounds(int m, int max) {
    minimum = m;
    span = Math.max(0, max - m);
  }

  public void setValueIsAdjusting(boolean b) {
    range.setIsAdjusting(b);
  }

  public boolean getValueIsAdjusting() {
    return range.isAdjusting();
  }

  public void setRangeProperties(int value, int extent, int min, int max,
                                 boolean adjusting) {
    setBounds(min, max);

    // Value and extent are scaled by the span just set, so value 100 and extent 50 on 0..200 give
    // the range 0.5 to 0.75.
    double r0 = (double) (value - min) / span;
    double r1 = (double) extent / span;

    // The adjusting flag is raised before the range moves and cleared only afterwards, so range
    // listeners see the move under the adjusting state the caller asked for.
    if (adjusting) {
      range.setIsAdjusting(adjusting);
    }
    range.setRange(r0, r0 + r1);
    if (!adjusting) {
      range.setIsAdjusting(adjusting);
    }
    if (JChartPanel.instanceCount != 0) {
      AbstractChartObject.changeCount++;
    }
  }

  public void addChangeListener(ChangeListener x) {
    // The adapter registers on the range only for the first listener and unregisters when the
    // count drops back to zero, so the range holds at most one reference to it.
    if (listenerCount++ == 0) {
      range.addListener(this);
    }
    listenerList.add(ChangeListener.class, x);
  }

  public void removeChangeListener(ChangeListener x) {
    listenerList.remove(ChangeListener.class, x);
    if (--listenerCount == 0) {
      range.removeListener(this);
    }
  }

  /**
   * Notify all listeners that have registered interest for
   * notification on this event type.  The listener list is
   * processed last to first.
   */
  protected void fireStateChanged() {
    // Guaranteed to return a non-null array
    Object[] listeners = listenerList.getListenerList();

    // Process the listeners last to first, notifying
    // those that are interested in this event
    for (int i = listeners.length - 2; i >= 0; i -= 2) {
      // The listener array alternates class and listener, hence the step of two; one ChangeEvent
      // is created lazily and reused.
      if (listeners[i] == ChangeListener.class) {
        if (changeEvent == null) {
          changeEvent = new ChangeEvent(this);
        }
        ((ChangeListener) listeners[i + 1]).stateChanged(changeEvent);
      }
    }
  }

  /**
   * Shift, change and adjusting notifications from the range all lead to the same refire.
   */
  public void rangeShifted(AxisMapperRange arg0) {
    this.fireStateChanged();
  }

  public void rangeChanged(AxisMapperRange arg0) {
    this.fireStateChanged();
  }

  public void rangeAdjusting(AxisMapperRange arg0) {
    this.fireStateChanged();
  }
}
