/*
 * Draws a 3D data series as a line through its points in data order, with markers and an optional
 * filled strip hanging from the line to a projection plane. draw clears this series' hot spots. In
 * draft mode it draws a flat polyline and the markers. Otherwise, and also in draft mode when
 * BarSeries3D.useLegacyPath is set, it draws markers and the full rendering. drawFull maps each
 * value to normalized 3D, transforms it and its plane projection, builds one quad per consecutive
 * pair, sorts the quads and draws fill, line and markers for each.
 */
package lt.selmera.chart.chart3D;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Stroke;

import lt.selmera.chart.AxisMapper;
import lt.selmera.chart.ChartDataModel3D;
import lt.selmera.chart.Marker;
import lt.selmera.chart.NormalizedPoint;
import lt.selmera.chart.Projector;
import lt.selmera.chart.chart3D.engine.AmbientSurfaceColor;
import lt.selmera.chart.chart3D.engine.Area3D;
import lt.selmera.chart.chart3D.engine.Area3DSet;
import lt.selmera.chart.chart3D.engine.Environment3D;
import lt.selmera.chart.chart3D.engine.Point3D;
import lt.selmera.chart.chart3D.engine.Rectangle3D;
import lt.selmera.chart.chart3D.engine.Vector3D;
import lt.selmera.chart.legend.LegendLineSymbol;
import lt.selmera.chart.legend.LegendSymbol;
import lt.selmera.chart.util.Graphics2DFallback;

/**
 * Connected 3D data series.
 */
public class ConnectedSeries3D 
	extends ScatterSeries3D {

	/**
	 * The plane the strip below the line is flattened onto; when it is null, no strip is filled.
	 */
	protected ProjectionPlane projectionPlane;


	public ConnectedSeries3D(
		ChartDataModel3D 		model,
		AxisMapper 				xMapper, 
		AxisMapper				yMapper,
		AxisMapper				zMapper)
	{
		super(model, xMapper, yMapper, zMapper);
		this.style.setTag("connected3D");
	}


	/**
	 * The color becomes the style's "fill" color, which drawFull uses for the strip.
	 */
	public void showProjection(ProjectionPlane plane, Color color)
	{
		this.projectionPlane = plane;
		this.style.setColor("fill", color);
	}


	public void setFillComposite(Composite composite)
	{
		this.style.setComposite(composite);
	}


	public void setStroke(Stroke stroke)
	{
		this.style.setStroke(stroke);
	}


	public LegendSymbol createLegendSymbol()
	{
		LegendSymbol leg = new LegendLineSymbol(this.style);
		leg.setReferencedEntity(this);
		return leg;
	}


	public void draw(Graphics g)
	{
		Graphics2DFallback.strategy.setHints(g, this.style.getRenderingHints());
		// Draft repaints, such as during rotation, turn antialiasing off after the style hints are
		// applied.
		if(chart().isDraftMode()) {
			Graphics2DFallback.strategy.setAntialiasing(g, false);
		}

		this.chart().container().getHotSpotMap().clearEntity(this);
		if(chart().isDraftMode()) {
			this.drawDraft(g); 
			this.drawMarkers(g);
			if(!lt.selmera.chart.chart3D.BarSeries3D.useLegacyPath) {
				return;
			}
		}

		this.drawMarkers(g);
		this.drawFull(g); 
	}


	/**
	 * Reuses one Point3D and one Point for every value, so only the polygon keeps coordinates; the
	 * stroke is reset to null after drawing.
	 */
	public void drawDraft(Graphics g)
	{
		Projector 		projector = 
			(Projector3D) chart().projector();
		Point3D			p3 = new Point3D();
		Point 			p = new Point();
		Polygon 		polygon = new Polygon();
		int 			count = model.getValueCount();
		for(int i = 0; i < count; i++) {
			p3.x = this.xMapper.map(model.getXValueAt(i));
			p3.y = this.yMapper.map(model.getYValueAt(i));
			p3.z = this.zMapper.map(model.getZValueAt(i));
			projector.project(p3, p);
			polygon.addPoint(p.x, p.y);
		}
		Graphics2DFallback.strategy.setStroke(g, this.style.getStroke());
		g.setColor(this.style.getForeground());
		g.drawPolyline(
			polygon.xpoints, polygon.ypoints, polygon.npoints);
		Graphics2DFallback.strategy.setStroke(g, null);
	}	
	

	public void drawFull(Graphics g)
	{
		Projector3D 	projector = (Projector3D) this.chart().projector();

		Environment3D 	environment = 
			new Environment3D(projector);
		environment.setLightVector(new Vector3D(-2.0, 0.0, 1.00));

		AmbientSurfaceColor color  = null;
		// Without a fill color the strip color stays null; the strip is only drawn when a
		// projection plane is set, which showProjection pairs with a color.
		if(this.style.getColor("fill") != null) {
			color = new AmbientSurfaceColor(this.style.getColor("fill"), 0.7f);
		}
		Point3D 		p3last 		= null;
		Point3D 		p3Right		= null;

		Area3DSet 		polygons = new Area3DSet();
		int 			count = this.model.getValueCount();
		for(int i = 0; i < count; i++) {
			Point3D 	p3 = new Point3D(
						this.xMapper.map(model.getXValueAt(i)),
						this.yMapper.map(model.getYValueAt(i)),
						this.zMapper.map(model.getZValueAt(i)));
			// The plane point is copied before projection so p3 keeps its data position; with no
			// plane both stay equal and the quad is flat.
			Point3D		p3Plane = new Point3D(p3);
			if(this.projectionPlane != null) {
				projectionPlane.project(p3Plane);
			}
			projector.transform(p3);
			projector.transform(p3Plane);
			// With n values this builds n - 1 quads from the previous point, current point,
			// current plane point and previous plane point. Fewer than two values draw nothing
			// here, markers included.
			if(p3last != null) {
				Area3D area = new Rectangle3D(p3last, p3, p3Plane, p3Right, color, null);
				// The quad's avgY is the mean y of its two plane-side corners; 0.2 and 0.4 give
				// 0.3.
				area.avgY = (p3Plane.y + p3Right.y) / 2.0;
				polygons.addPolygon(area);
			}
			p3last = p3;
			p3Right = p3Plane;
		}
		Area3D[] primitives = polygons.toZSortedArray();

		// points passed to the markers are already transformed
        ProxyProjector3D proxyProjector = new ProxyProjector3D(projector) {
			public Point project(NormalizedPoint np, Point p) {
				return this.projectTo2D((Point3D) np, p);
			}
			public Point project(NormalizedPoint np) {
				return this.projectTo2D((Point3D) np);
			}
        	public void transform(Point3D p3) {}
        	public void untransform(Point3D p3) {}
        };

		Point 			p1 = new Point();
		Point 			p2 = new Point();
		Object 			composite = this.style.getComposite();
		Object 			stroke = this.style.getStroke();
		Color 			foreground = this.style.getForeground();
		Marker 			marker = (Marker) this.style.getObject("marker");
		for(int i = 0; i < primitives.length; i++) {
			Rectangle3D area = (Rectangle3D) primitives[i];
			// The strip is filled first with the style composite, and the composite is reset to
			// null before the line is drawn.
			if(this.projectionPlane != null) {
				Graphics2DFallback.strategy.setComposite(g, composite);
				area.draw(g, environment);
				Graphics2DFallback.strategy.setComposite(g, null);
			}
			Graphics2DFallback.strategy.setStroke(g, stroke);
			projector.projectTo2D(area.p1, p1);
			projector.projectTo2D(area.p2, p2);
			g.setColor(foreground);
			g.drawLine(p1.x, p1.y, p2.x, p2.y);
			Graphics2DFallback.strategy.setStroke(g, null);

			// Markers go at both ends of every segment, so each interior point gets its marker
			// drawn twice, once for each adjoining segment.
			if(marker != null) {
				marker.setLocation(proxyProjector, area.p1);
				marker.prepare(g);
				marker.draw(g);
				marker.reset();
				marker.setLocation(proxyProjector, area.p2);
				marker.prepare(g);
				marker.draw(g);
				marker.reset();
			}
		}
	}

}
