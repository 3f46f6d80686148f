/*
 * Holds three axes and a Projector3D and paints its bar series as side-by-side 3D slices.
 * paintChart runs the base painting and then lays out the BarSeries3D objects once through
 * BarSeriesLayouter. The cached layout is reused until addObject or removeObject clears it. The z
 * range 0..1 is split into one slice per laid-out entry, and each entry gets plane mappers for its
 * slice before it is drawn.
 */
package lt.selmera.chart.chart3D;

import java.awt.Graphics;

import lt.selmera.chart.ChartObject;
import lt.selmera.chart.MultiSeriesChartBase;
import lt.selmera.chart.Projector;
import lt.selmera.util.ObjectArray;

/**
 * An implementation of  <code>Chart</code> for 3D graphics.
 */

public class Chart3D extends MultiSeriesChartBase {

  // %%%% SETTINGS AND PARAMETERS %%%%

  /**
   * The default projector
   * @serial
   */
  protected Projector3D projector;

  /**
   * Three axis with the same origin
   * @serial
   */

  protected Axis3D axisX, axisY, axisZ;
  private Object[] layoutCache =  null;

  // %%%% CONSTRUCTION %%%%

  public Chart3D() {
    this(new SimpleProjector3D());
  }

  public Chart3D(Projector3D projector3D) {
    super();
    style.setTag("chart3D");
    this.projector = projector3D;
  }

  // %%%% INTERFACE: Z-Dimension %%%%

  public Projector projector() {
    return projector;
  }

  // %%%% CONFIGURATION %%%%

  /**
   * Construction of three main axis which share single origin
   */
  public void setAxis(Axis3D xAxis, Axis3D yAxis, Axis3D zAxis) {
    this.axisX = xAxis;
    this.axisY = yAxis;
    this.axisZ = zAxis;
  }

  protected void paintChart(Graphics g)
  {
      ChartObject[] objs = getObjects();
      if ( objs == null )
          return;

      int sCount = 0;
        for( int i = 0 ; i < objs.length; i++ )
        {
            if (objs[i] instanceof BarSeries3D)
            {
              sCount++;
            }
        }
        int x = 0;
        float dx = 0, dz = 0;
        // Only BarSeries3D objects are passed to the layouter; other chart objects are left to the
        // base painting.
        ObjectArray seriesPacket = new ObjectArray(sCount);
        for( int i = 0 ; i < objs.length; i++ )
        {
            if (objs[i] instanceof BarSeries3D)
            {
              seriesPacket.addElement(objs[i]);
            }
        }

        super.paintChart(g);

        if (layoutCache == null) {
          // Needs setAxis to have been called, since the y and z mappers come from those axes.
          layoutCache = BarSeriesLayouter.layoutSeries(seriesPacket, this, axisY.getMapper(), axisZ.getMapper());
        }
        dx = 1.0f;
        if( sCount > 0)
          dx = 1.0f/ layoutCache.length;

        // Each series gets its own z-slice, inset by a quarter of the slice on both sides
        for (x = 0; x < layoutCache.length; x++)
        {
            // With four entries, dx is 0.25; entry 1 spans 0.25 to 0.5, so its left face is at
            // 0.3125 and its right face at 0.4375.
            float zstart = x * dx;
            float zend = zstart + dx;
            ((BarSeries3D)layoutCache[x]).setLeftPlaneMapper(
                new PlaneMapper3DX(zstart + dx * 0.25) );
            ((BarSeries3D)layoutCache[x]).setRightPlaneMapper(
                new PlaneMapper3DX(zend - dx * 0.25) );
            ((BarSeries3D)layoutCache[x]).draw(g);
        }
  }

  public void addObject(ChartObject o) {
    // Clears the cache so the next paint redoes the stacking layout.
    layoutCache = null;
    super.addObject(o);
  }

  public void removeObject(ChartObject o) {
    layoutCache = null;
    super.removeObject(o);
  }
}
