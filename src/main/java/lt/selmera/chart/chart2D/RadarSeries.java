/*
 * Draws one data model as a closed polygon across the radar axes, which can be filled and gets an
 * outline, a hot spot and optional markers. Vertex positions come from the shared RadarMapper. The
 * series joins the mapper on activation, so its value count adds to the number of axes, and leaves
 * it on deactivation. The chart's projector turns the polar points into pixels.
 */
package lt.selmera.chart.chart2D;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Polygon;

import lt.selmera.chart.AbstractChartSeries;
import lt.selmera.chart.ChartDataModel1D;
import lt.selmera.chart.HotSpotMap;
import lt.selmera.chart.Marker;
import lt.selmera.chart.Projector;
import lt.selmera.chart.legend.LegendLineSymbol;
import lt.selmera.chart.legend.LegendSymbol;
import lt.selmera.chart.util.Graphics2DFallback;

public class RadarSeries extends AbstractChartSeries {
	protected final ChartDataModel1D model;
	protected final RadarMapper mapper;

	public RadarSeries(RadarMapper mapper, ChartDataModel1D model) {
		super(model);
		style.setTag("radarArea");
		this.model = model;
		this.mapper = mapper;
	}

	public LegendSymbol createLegendSymbol() {
		LegendSymbol ls = new LegendLineSymbol(style);
		ls.setReferencedEntity(this);
		return ls;
	}

	public void showMarkers(Marker marker) {
		style.setObject("marker", marker);
	}

	public void setLineColor(Color c) {
		style.setForeground(c);
	}

	public void setFillColor(Color c) {
		style.setColor("fill", c);
	}

	/**
	 * Registers the model after the base activation, so the mapper's axis count includes this
	 * series before it is drawn.
	 */
	protected void activate() {
		super.activate();
		mapper.addModel(model);
	}

	protected void deactivate() {
		mapper.removeModel(model);
		super.deactivate();
	}

	public void draw(Graphics g) {
		Graphics2DFallback.strategy.setHints(g, style.getRenderingHints());
		HotSpotMap hsm = chart().container().getHotSpotMap();
		// Drops this series' previous hot-spot shape; the new polygon is mapped at the end of
		// draw.
		hsm.clearEntity(this);

		Projector p = chart().projector();
		Polygon poly = new Polygon();
		PolarPoint pp = new PolarPoint();
		Point pstart = new Point();

		// Walks the axes from last to first; axes past the model's length or with null values add
		// no vertex, so the polygon skips them and joins the neighbouring points.
		for (int i = mapper.getAxisCount() - 1 ; i >= 0 ; i--) {
			Object v = i < model.getValueCount() ? model.getValueAt(i) : null;
			if (v == null)
				continue;
			if (i < model.getValueCount())
				p.project(mapper.map(i, model.getValueAt(i), pp), pstart);
			poly.addPoint(pstart.x, pstart.y);

		}

		// Fill is optional and drawn first, so the outline stays visible on top.
		if (style.getColor("fill") != null) {
			Graphics2DFallback.strategy.setComposite(g, style.getComposite());
			g.setColor(style.getColor("fill"));
			g.fillPolygon(poly.xpoints, poly.ypoints, poly.npoints);
			Graphics2DFallback.strategy.setComposite(g, null);
		}

		Graphics2DFallback.strategy.setStroke(g, style.getStroke());
		g.setColor(style.getForeground());
		g.drawPolygon(poly.xpoints, poly.ypoints, poly.npoints);
		Graphics2DFallback.strategy.setStroke(g, null);
		// The same polygon used for drawing becomes this series' clickable area.
		hsm.mapEntity(this, poly);

		drawMarkers(g);
	}


	protected void drawMarkers(Graphics g) {
		Marker marker = (Marker)style.getObject("marker");
		if (marker == null)
			return;
		g.setColor(style.getForeground());
		PolarPoint pp = new PolarPoint();
		// Walks the model's own indices rather than the mapper's axis count, reusing one
		// PolarPoint for every marker.
		for (int i = model.getValueCount() - 1 ; i >= 0 ; i--) {
			// note that we map without converting to physical units - marker does this for us
			mapper.map(i, model.getValueAt(i), pp);
			marker.setLocation(chart().projector(), pp );
			marker.prepare(g);
			marker.draw(g);
			marker.reset();
		}
	}
}
