/*
 * Draws a 3D scatter series as markers only. Each data triple is mapped through the three axis
 * mappers, turned into view coordinates by the chart's Projector3D, and then placed on screen by a
 * wrapper projector that only flattens points that are already transformed. Hot spots for this
 * series are cleared and rebuilt on every draw. The chart's projector must implement Projector3D,
 * because drawMarkers casts it.
 */
package lt.selmera.chart.chart3D;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

import lt.selmera.chart.AbstractChartSeries;
import lt.selmera.chart.AxisMapper;
import lt.selmera.chart.ChartDataModel3D;
import lt.selmera.chart.ChartEntity;
import lt.selmera.chart.HotSpotMap;
import lt.selmera.chart.IndexedChartElementEntity;
import lt.selmera.chart.Marker;
import lt.selmera.chart.NormalizedPoint;
import lt.selmera.chart.Projector;
import lt.selmera.chart.chart3D.engine.Point3D;
import lt.selmera.chart.legend.LegendMarkerSymbol;
import lt.selmera.chart.legend.LegendSymbol;
import lt.selmera.chart.util.Graphics2DFallback;

public class ScatterSeries3D extends AbstractChartSeries {
    protected final ChartDataModel3D model;
    protected final AxisMapper xMapper;
    protected final AxisMapper yMapper;
    protected final AxisMapper zMapper;

    public ScatterSeries3D(ChartDataModel3D source, AxisMapper xMapper, AxisMapper yMapper, AxisMapper zMapper) {
        super(source);
        style.setTag("connected3D");
        this.model = source;
        this.xMapper = xMapper;
        this.yMapper = yMapper;
        this.zMapper = zMapper;
    }

    public LegendSymbol createLegendSymbol() {
        LegendSymbol ls = new LegendMarkerSymbol(style);
        ls.setReferencedEntity(this);
        return ls;
    }

    public void showMarkers(Marker marker) {
        style.setObject("marker", marker);  // null means no markers
    }

    public void setLineColor(Color color) {
        style.setForeground(color);
    }

    public void draw(Graphics g) {
        // Draft mode switches antialiasing off after the style hints are applied, so those hints
        // cannot switch it back on.
        Graphics2DFallback.strategy.setHints(g, style.getRenderingHints());
        if (chart().isDraftMode())
            Graphics2DFallback.strategy.setAntialiasing(g, false);
        // Drops the hot spots registered by the previous draw, so stale marker areas do not stay
        // clickable.
        chart().container().getHotSpotMap().clearEntity(this);
        drawMarkers(g);
    }

    protected void drawMarkers(Graphics g) {
        HotSpotMap hotSpotMap = chart().container().getHotSpotMap();
        Projector3D projector = (Projector3D) chart().projector();
        int valueCount = model.getValueCount();

        // projects already transformed points straight onto the plane
        Projector projector2D = new ProxyProjector3D(projector) {
            // Routes projection to projectTo2D, because the loop has already called transform on
            // each point; a full project would transform it a second time.
            public Point project(NormalizedPoint p, Point dst) {
                return projectTo2D((Point3D) p, dst);
            }

            public Point project(NormalizedPoint p) {
                return projectTo2D((Point3D) p);
            }

            // No-op so that a marker calling transform or untransform through this wrapper cannot
            // change a point that is already transformed.
            public void transform(Point3D p) {
            }

            public void untransform(Point3D p) {
            }
        };

        Point renderIn3D = new Point();
        Point projected = new Point();

        Marker marker = (Marker) style.getObject("marker");
        for (int i = 0; i < valueCount; i++) {
            // A new Point3D is made for each value because transform overwrites its coordinates in
            // place.
            Point3D p3d = new Point3D(xMapper.map(model.getXValueAt(i)),
                    yMapper.map(model.getYValueAt(i)),
                    zMapper.map(model.getZValueAt(i)));
            projector.transform(p3d);
            if (marker != null) {
                Rectangle projectionArea = projector.getProjectionArea();
                ChartEntity markerEntity = getMarkerEntity(i);
                // The one Marker from the style is reused for every value, so it is positioned,
                // bound to its entity, prepared and drawn for each point in turn.
                marker.setLocation(projector2D, p3d);
                marker.setEntity(markerEntity);
                marker.prepare(g);
                marker.draw(g);
                if (!chart().isDraftMode()) {
                    // Each marker is registered twice: once by its bounds clipped to the
                    // projection area, and once by its projected centre point, so it can still be
                    // hit even when its bounds lie outside the area.
                    hotSpotMap.mapEntity(markerEntity, projectionArea.intersection(marker.getBounds()));
                    hotSpotMap.mapEntity(markerEntity, projector2D.project(p3d));
                }
                // Resets the shared marker so state set for this value does not carry over to the
                // next one.
                marker.reset();
            }
        }
    }

    /**
     * The argument is the value index that drawMarkers passes in; a new entity is created on every
     * call.
     */
    public ChartEntity getMarkerEntity(int seriesIndex) {
        return new IndexedChartElementEntity(this, model, seriesIndex);
    }
}
