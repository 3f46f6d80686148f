/*
 * Draws a 2D series as a 3D ribbon. leftMapper and rightMapper place each value on two planes, the
 * chart's Projector3D transforms both points, and each consecutive pair is joined by a shaded quad
 * drawn immediately in data order, without depth sorting. If a wall color is set, the right-hand
 * points, closed down to zero at both ends, also form a filled wall polygon drawn after the quads.
 * A base line is then also drawn along zero on the left plane. The style composite and stroke stay
 * applied to the graphics for the whole drawing.
 */
package lt.selmera.chart.chart3D;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Point;

import lt.selmera.chart.AbstractChartSeries;
import lt.selmera.chart.AxisMapper;
import lt.selmera.chart.ChartDataModel2D;
import lt.selmera.chart.NormalizedPoint;
import lt.selmera.chart.PlaneMapper;
import lt.selmera.chart.chart3D.engine.AmbientSurfaceColor;
import lt.selmera.chart.chart3D.engine.Environment3D;
import lt.selmera.chart.chart3D.engine.Point3D;
import lt.selmera.chart.chart3D.engine.Point3DArray;
import lt.selmera.chart.chart3D.engine.Polygon3D;
import lt.selmera.chart.chart3D.engine.Rectangle3D;
import lt.selmera.chart.chart3D.engine.Vector3D;
import lt.selmera.chart.legend.LegendBoxSymbol;
import lt.selmera.chart.legend.LegendSymbol;
import lt.selmera.chart.util.Graphics2DFallback;

/**
 * Ribbon 3D data series.
 */
public class RibbonSeries 
	extends AbstractChartSeries
{
	protected final ChartDataModel2D	model;

	protected final PlaneMapper			leftMapper;
	protected final PlaneMapper			rightMapper;
	
	protected final AxisMapper			xMapper;
	protected final AxisMapper			yMapper;


	public RibbonSeries(
		ChartDataModel2D 			model,
		PlaneMapper	 				leftMapper, 
		PlaneMapper					rightMapper,
		AxisMapper 					xMapper,
		AxisMapper					yMapper)
	{
		super(model);
		this.style.setTag("ribbon3D");
		this.model 			= model;
		this.leftMapper 	= leftMapper;
		this.rightMapper 	= rightMapper;
		this.xMapper 		= xMapper;
		this.yMapper 		= yMapper;
	}
	

	/**
	 * The legend box uses the foreground, which is the ribbon face color.
	 */
	public LegendSymbol createLegendSymbol()
	{
		LegendSymbol leg = new LegendBoxSymbol(this.style, "foreground");
		leg.setReferencedEntity(this);
		return leg;
	}
	
	
	public void setOutlineColor(Color color)
	{
		this.style.setColor("outline", color);
	}


	public void setFillColor(Color color)
	{
		this.style.setForeground(color);
	}


	/**
	 * Setting the "fill" color is what turns on the wall polygon and its base line in drawRibbons.
	 */
	public void setWallColor(Color color)
	{
		this.style.setColor("fill", color);
	}
	

	public void setFillComposite(Composite composite)
	{
		this.style.setComposite(composite);
	}
	

	public void draw(Graphics g) 
	{
		Graphics2DFallback.strategy.setHints(g, this.style.getRenderingHints());
		if(chart().isDraftMode()) {
			Graphics2DFallback.strategy.setAntialiasing(g, false);
		}
		drawRibbons(g);
	}


	public void drawRibbons(Graphics g)
	{
		Projector3D				projector = (Projector3D) this.chart().projector();

		Environment3D 			environment = 
			new Environment3D(projector);
		environment.setLightVector(new Vector3D(-2.0, 0.0, 1.00));

		AmbientSurfaceColor 	side0Color = null;
		// Ribbon faces always use the foreground with ambient 0.3.
		AmbientSurfaceColor 	side1Color = new AmbientSurfaceColor(this.style.getForeground(), 0.3f);
		if(this.style.getColor("fill") != null) {
			side0Color = new AmbientSurfaceColor(this.style.getColor("fill"), 0.3f);
		}

		Graphics2DFallback.strategy.setComposite(g, this.style.getComposite());
		Graphics2DFallback.strategy.setStroke(g, this.style.getStroke());
		Color outline 	= this.style.getColor("outline");

		// The base line and the loop read indices 0 and size - 1, so the model is expected to hold
		// at least one value.
		int size = this.model.getValueCount();

		// base line of the wall
		if(side0Color != null) {
			Point start2D = new Point();
			Point end2D = new Point();
			double x = xMapper.map(this.model.getXValueAt(0));
			NormalizedPoint point = this.leftMapper.map(x, 0.0);
			projector.project(point, start2D);
			x = xMapper.map(this.model.getXValueAt(size - 1));
			point = this.leftMapper.map(x, 0.0);
			projector.project(point, end2D);
			g.setColor(this.style.getColor("outline")); 
			g.drawLine(start2D.x, start2D.y, end2D.x, end2D.y);
		}

		// indices -1 and size close the ribbon down to the zero level
		Point3DArray	array = new Point3DArray();
		Point3D			p3 = null;
		Point3D			p3right = null;
		Point3D			p4left = null;
		Point3D			p4right = null;
		for(int i = -1; i <= size; i++) {
			double x, y;
			if(i == -1) {
				x = xMapper.map(this.model.getXValueAt(0));
				y = 0.0;
			} else if(i == size) {
				x = xMapper.map(this.model.getXValueAt(size - 1));
				y = 0.0;
			} else {
				x = xMapper.map(this.model.getXValueAt(i));
				y = yMapper.map(this.model.getYValueAt(i));
			}

			p3 = (Point3D) this.leftMapper.map(x, y);
			projector.transform(p3);
			p3right = (Point3D) this.rightMapper.map(x, y);
			projector.transform(p3right);

			// Every right-hand point, including the two zero-level ends, feeds the wall polygon.
			array.addPoint(p3right);
			// With a wall, quads are drawn for i from 0 to size, which includes the end caps down
			// to zero. Without a wall, quads appear only between real values. For size 3 that is
			// four quads against two.
			if( (side0Color != null && i >= 0) || (side0Color == null && i > 0 && i < size) ) {
				// Corners are current right, current left, previous left and previous right. The
				// previous pair comes from p4left and p4right, which are updated just below.
				Rectangle3D r = new Rectangle3D(p3right, p3, p4left, p4right, side1Color, outline);
				r.draw(g, environment);
			}
			p4left = p3;
			p4right = p3right;
		}
		if(side0Color != null) {
			Polygon3D p = new Polygon3D(array.toArray(), side0Color, outline);
			p.draw(g, environment);
		}
	}

}
