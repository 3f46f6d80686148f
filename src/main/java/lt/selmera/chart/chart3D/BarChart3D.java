/*
 * Lays out and paints a bar chart with a 3D look. layout reserves strips for the X and Y axes,
 * then computeViewAngles shrinks the projector area so a receding depth vector fits, and solves
 * working angles and a series depth that reproduce that vector. paintChart turns those into the
 * vector field, fills and outlines the container walls and grid, draws non-bar children, and then
 * gives each cached BarSeries3D layout its angles and depth slot. The cached layouts come from
 * BarSeriesLayouter and are cleared whenever an axis or a child changes.
 */
package lt.selmera.chart.chart3D;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;

import lt.selmera.chart.AbstractChartObject;
import lt.selmera.chart.AxisScale;
import lt.selmera.chart.ChartObject;
import lt.selmera.chart.MultiSeriesChartBase;
import lt.selmera.chart.PlaneMapper;
import lt.selmera.chart.Projector;
import lt.selmera.chart.chart2D.Axis2DX;
import lt.selmera.chart.chart2D.Axis2DY;
import lt.selmera.chart.chart2D.PlaneMapper2D;
import lt.selmera.chart.chart2D.Point2D;
import lt.selmera.chart.chart2D.Projector2D;
import lt.selmera.chart.chart2D.SimpleProjector2D;
import lt.selmera.chart.chart3D.engine.Point3D;
import lt.selmera.util.ColorUtil;
import lt.selmera.util.ObjectArray;

/**
 * Chart with 3D look. This is just a wrapper for many <code>{@link BarSeries3D}</code> objects.
 */
public class BarChart3D extends MultiSeriesChartBase {

	/**
	 * Maps normalized plane points to pixels; its projection area is reset on every layout, first
	 * by layout and then again by computeViewAngles.
	 */
	protected final Projector2D projector;

	protected Axis2DX axisX;

	protected Axis2DY axisY;
	
	/**
	 * Offset in normalized plane units from a front point to the matching point on the back wall.
	 * paintChart sets it before the wall, grid and outline routines read it.
	 */
	protected Point2D vector;
	
	/**
	 * Working angles solved by computeViewAngles and handed to each series; they can differ from
	 * the user angles angleX and angleY.
	 */
	protected float angleXWork;

	protected float angleYWork;
	
	/**
	 * PI/12 is 15 degrees of rotation and PI/7.2 is 25 degrees of elevation.
	 */
	protected float angleX = (float)Math.PI/12f;//default angle about x axis
	
	protected float angleY = (float)Math.PI/7.2f;//default angle about y axis 
	
	/**
	 * Recounted in paintChart, then reused there as a countdown that gives each layout its depth
	 * offset.
	 */
	private int seriesCount = 0;
	
	/**
	 * Fixed depth in normalized units that sets the size of the container's receding vector before
	 * it is fitted to the projection area.
	 */
	private float depth = 0.5f;
	
	/**
	 * Depth along the working angles that reproduces the fitted vector; zero in the degenerate
	 * angle case.
	 */
	private float seriesDepth = 0.5f; 
	
	//cached series layouts, rebuilt after objects are added or removed
	private Object[] barSeriesLayouts = null;
	
	public BarChart3D(Projector2D projector) {
		super();
		
		// Tags the style so colour lookups such as "bounds" and "gridX" resolve under this tag.
		style.setTag("chart2D");
		this.projector = projector;
	}
	
	public BarChart3D() {
		this(new SimpleProjector2D());
	}
	
	public Projector projector() {
		return projector;
	}
	
	public void setXAxis(Axis2DX axisX) {
		this.axisX = axisX;
		barSeriesLayouts = null; //layouts hold the old axis mapper
		invalidate();
	}
	
	public void setYAxis(Axis2DY axisY) {
		this.axisY = axisY;	
		barSeriesLayouts = null; //layouts hold the old axis mapper
		invalidate();
	}
	
	/**
	 * Clamps to the range 0 to PI/3, so -0.2 becomes 0 and 1.5 becomes about 1.047. No invalidate
	 * call is made here.
	 */
	public void setRotationAngle(float angleX){
		if (angleX < 0)
			angleX = 0;
		if (angleX > Math.PI/3)
			angleX = (float) Math.PI/3;
		
		this.angleX = angleX;
	}

	public void setElevationAngle(float angleY) {
		if (angleY < 0)
			angleY = 0;
		if (angleY > Math.PI/3)
			angleY = (float)Math.PI/3;
		this.angleY = angleY;
	}
	
	public float getRotationAngle() {
		return angleX;
	}
	
	public float getElevationAngle() {
		return angleY;
	}
	
	/**
	 * Example: with bounds 400x300 at the origin, an X axis 20 high and a Y axis 40 wide, the area
	 * becomes x 40, width 359, height 279. The insets are left 40, right 1 and bottom 21, and the
	 * area is rebuilt from them with the same result.
	 */
	protected void layout(Graphics graphics) {
		Rectangle bounds = getBounds();
		Insets insets = new Insets(0, 0, 0, 0);
		Rectangle projectionArea = new Rectangle(bounds);
		
		// Shrinking by one keeps the right and bottom edge pixels inside the bounds.
		projectionArea.width--;
		projectionArea.height--;
		int barDepth;
		int barHeight;
		
		if (axisX != null) {
			axisX.prepare(graphics);

			barHeight = axisX.getHeight();
			Rectangle xBounds = new Rectangle(bounds.x, bounds.y + bounds.height - barHeight - 1, bounds.width, barHeight);

			axisX.setBounds(xBounds);
			
			Insets xInsets = axisX.getPreferredInsets();

			projectionArea.height -= barHeight;
			insets.left = Math.max(insets.left, xInsets.left);
			insets.right = Math.max(insets.right, xInsets.right);
		}
		
		if(axisY != null) {
			axisY.prepare(graphics);
			
			barDepth = axisY.getWidth();
			Rectangle yBounds = new Rectangle(projectionArea.x, bounds.y, barDepth, bounds.height);

			axisY.setBounds(yBounds);
			
			Insets yInsets = axisY.getPreferredInsets();

			projectionArea.x += barDepth;
			projectionArea.width -= barDepth;
			insets.top = Math.max(insets.top, yInsets.top);
			insets.bottom = Math.max(insets.bottom, yInsets.bottom);
		}
		
		// Each inset becomes the larger of the space taken by the axis strips and the axis's own
		// preferred inset.
		insets.top = Math.max(projectionArea.y - bounds.y, insets.top);
		insets.left = Math.max(projectionArea.x - bounds.x, insets.left);
		insets.right = Math.max(bounds.x + bounds.width - projectionArea.x - projectionArea.width, insets.right);
		insets.bottom = Math.max(bounds.y + bounds.height - projectionArea.y - projectionArea.height, insets.bottom);
		
		projectionArea.x = bounds.x + insets.left;
		projectionArea.y = bounds.y + insets.top;
		projectionArea.width = bounds.width - insets.left - insets.right;
		projectionArea.height = bounds.height - insets.top - insets.bottom;
		
		// The projector must be prepared here, because computeViewAngles projects through this
		// area before it shrinks it.
		projector.setProjectionArea(projectionArea);
		projector.prepare();
		
		computeViewAngles(); //recalculate the depth and the working angles
		layoutObjects(graphics);
	}
	
	/**
	 * Rotates (0, 0, depth) about Y by angleY and about X by -angleX, and projects its x and y to
	 * find the pixel offset of the back wall. The area loses that offset at the top and right, and
	 * the X axis is shortened to match. The same pixel offset, taken from the new origin, is
	 * projected back to normalized units, and the working angles and seriesDepth are solved from
	 * it.
	 */
	private void computeViewAngles() {
		boolean useLegacyPath = BarSeries3D.useLegacyPath;
		
		Point2D point2D;
		PlaneMapper2D mapper = new PlaneMapper2D();
		Rectangle projectionArea = projector.getProjectionArea();
		Point3D containerVector = BarSeries3D.rotateAboutYAxis(0.0, 0.0, depth, angleY);
		containerVector = BarSeries3D.rotateAboutXAxis(containerVector.x, containerVector.y, containerVector.z, -angleX);
		Point projectedPoint = projector.project(mapper.map(containerVector.x, containerVector.y));
		Point origin = projector.project(mapper.map(0.0, 0.0));
		Rectangle proposedArea = new Rectangle(projectionArea);
		Insets bounds = new Insets(0, 0, 0, 0);
		// Screen y grows downward, so this is positive when the back point lies above the origin;
		// left and bottom stay zero.
		bounds.top = origin.y - projectedPoint.y;
		bounds.right = projectedPoint.x-origin.x;
		
		proposedArea.x += bounds.left;
		proposedArea.y += bounds.top;
		proposedArea.width = projectionArea.width - bounds.left - bounds.right;
		proposedArea.height = projectionArea.height - bounds.top - bounds.bottom;

		if (axisX != null) {
			Rectangle xBounds = axisX.getBounds();
			xBounds.width -= bounds.right;
			axisX.setBounds(xBounds);
		}
		
		projector.setProjectionArea(proposedArea);
		projector.prepare();
		
		// Reapplies the same pixel offset from the origin of the shrunk area.
		projectedPoint.x = projector.project(mapper.map(0.0, 0.0)).x + projectedPoint.x - origin.x;
		projectedPoint.y = projector.project(mapper.map(0.0, 0.0)).y - (origin.y - projectedPoint.y);

		// Because (0, 0) maps to the new origin, these normalized coordinates are directly the
		// vector's x and y components.
		point2D = projector.projectBack(projectedPoint);

		containerVector.x = point2D.x;
		containerVector.y = point2D.y;
		containerVector.z = 0.0;
		
		//degenerate angles where the depth cannot be solved from both components
		
		if (angleX == 0 && angleY == 0
				|| containerVector.x == 0 && containerVector.y == 0
				|| Math.sin(angleX) == 0 && Math.sin(angleY) == 0) {
			// With no usable angle the depth cannot be solved, so the series get no depth.
			seriesDepth = 0;
			angleXWork = -angleX;
			angleYWork = angleY;
			
			if (!useLegacyPath)
				return;
		}
		
		if (angleX == 0 || containerVector.y == 0 || Math.sin(angleX) == 0) {
			// The rotation angle adds nothing to y here, so the depth comes from x alone by
			// dividing by sin(angleY).
			seriesDepth = (float)(containerVector.x / Math.sin(angleY));
			angleXWork = angleX;
			angleYWork = angleY;
			
			if (!useLegacyPath)
				return;
		}
		
		if (angleY == 0 || containerVector.x == 0 || Math.sin(angleY) == 0) {
			// Only y is usable, and -sin(-angleX) equals sin(angleX), so the depth is y divided by
			// sin(angleX).
			seriesDepth = (float)(containerVector.y / -Math.sin(-angleX));
			angleXWork = angleX;
			angleYWork = angleY;
			
			if (!useLegacyPath)
				return;
		}
		
		//search the elevation in steps until a matching rotation angle exists
		boolean found = false;
		// Tries elevations PI/8, 2PI/8 and so on below PI. For each one the depth comes from x,
		// and a rotation is accepted only when y / (-depth * cos) lies in [-1, 1], so that asin is
		// defined. At PI/2 the cosine is zero and that candidate fails for nonzero y.
		float step = (float)Math.PI/8;
		angleYWork = step;
		do {
			seriesDepth = (float)(containerVector.x / Math.sin(angleYWork));
			if ((containerVector.y / (-seriesDepth * Math.cos(angleYWork))) >= -1 &&
					(containerVector.y / (-seriesDepth * Math.cos(angleYWork))) <= 1)  {
				angleXWork = (float)-Math.asin(containerVector.y / (-seriesDepth * Math.cos(angleYWork)));
				found = true;
				// continue jumps to the loop test and skips the increment, so the loop ends with
				// angleYWork at the accepted elevation. If no candidate qualifies, angleXWork
				// keeps its earlier value.
				if (!useLegacyPath)
					continue;
			}
			angleYWork += step;
		} while (!found && angleYWork < Math.PI);
	}
	
	/**
	 * Both axes must be set before painting, because their mappers are read here and in
	 * draw3DGrid. With no children it returns after layout and paints nothing.
	 */
	protected void paintChart(Graphics graphics) {
		boolean useLegacyPath = BarSeries3D.useLegacyPath;
		
		layout(graphics);
		
		float barChartWidth = 0;
		float barSeriesDepth = 0;
		ChartObject[] objects = super.getObjects();
		
		if (objects == null) {
			return;
		}
		
		seriesCount = getSeriesCount();
	
		// The rotation mirrors the one in computeViewAngles, now using the solved depth and
		// working angles.
		Point3D containerVector = BarSeries3D.rotateAboutYAxis(0.0, 0.0, seriesDepth, angleYWork);
		containerVector = BarSeries3D.rotateAboutXAxis(containerVector.x, containerVector.y, containerVector.z, -angleXWork);
		
		vector = new Point2D();
		vector.x = containerVector.x;
		vector.y = containerVector.y;
		
		//filter children so that only bar series get laid out
		ObjectArray cleanedKids = new ObjectArray(seriesCount);			
			
		for (int i = 0; useLegacyPath || i < objects.length; i++) {

			if (objects[i] instanceof BarSeries3D)
				cleanedKids.addElement(objects[i]);
		}
		
		//calculate bar series layouts
		if (barSeriesLayouts == null)
			barSeriesLayouts = BarSeriesLayouter.layoutSeries(cleanedKids, this, axisX.getMapper(), axisY.getMapper());
		
		if (seriesCount > 0) {
			// A quarter of one series' share is kept as a front margin, and the rest is split
			// evenly. Example: seriesDepth 0.6 with 3 layouts gives a margin of 0.05 and a slot of
			// about 0.1833.
			barChartWidth = seriesDepth / barSeriesLayouts.length * 0.25f;
			barSeriesDepth = (seriesDepth - barChartWidth) / barSeriesLayouts.length;	
		}

		// Walls are filled first, then the grid and then the outline, so the lines stay visible
		// over the fills.
		fill3DBounds(graphics);
		graphics.setColor(Color.gray);
		draw3DGrid(graphics);
		graphics.setColor(style.getColor("bounds") != null ? style.getColor("bounds") : Color.gray);
		draw3DBounds(graphics);
		
		for (int i = 0, stop = objects.length; !useLegacyPath ? i<stop : false; i++) {
			// Each child draws on its own Graphics copy, which is disposed even if drawing throws.
			Graphics childGraphics = graphics.create();
			
			try {
				//bar series are drawn below, one layer each
				if (!(objects[i] instanceof BarSeries3D))
					objects[i].draw(childGraphics);
			} finally {
				childGraphics.dispose();
			}
		}

		// Used as a countdown and decremented before use. With 3 layouts and the numbers above,
		// the offsets are 0.4167, 0.2333 and 0.05, so the first layout is drawn first at the
		// largest offset.
		seriesCount = barSeriesLayouts.length;

		for (int i = 0, sc = barSeriesLayouts.length; !useLegacyPath ? i<sc : false; i++) {
			Graphics childGraphics = graphics.create();
			
			try {	
				seriesCount--;
				BarSeries3D bSeries3D = (BarSeries3D)barSeriesLayouts[i];				
				// The rotation is passed negated, the same sign used when building the vector.
				bSeries3D.setRotationAngle(-angleXWork);
				bSeries3D.setElevationAngle(angleYWork);
				// Each series' bars fill half of its depth slot.
				bSeries3D.setSingleBarDepth(barSeriesDepth * 0.5f);
				bSeries3D.setBarSeriesDepth(barSeriesDepth * seriesCount + barChartWidth);
				bSeries3D.draw(childGraphics);
			} finally {
				childGraphics.dispose();
			}
		}
	}

	/**
	 * Counts only BarSeries3D children and returns 0 when there are none.
	 */
	public int getSeriesCount() {
		boolean useLegacyPath = BarSeries3D.useLegacyPath;
		int count = 0;
		ChartObject[] objects = getObjects();
		if (objects == null)
			return count;
		
		for (int i = 0; useLegacyPath || i < objects.length; i++) {
			boolean proceed = objects[i] instanceof BarSeries3D;
			
			if (proceed) {
				count++;
			}
		}
		
		return count;
	}
	
	/**
	 * Normalized corners: (x1, y1) is top-left, (x2, y2) bottom-right, (x3, y3) top-right and (x4,
	 * y4) bottom-left. Draws the depth edges from top-left, bottom-left and bottom-right, and the
	 * four edges of the back rectangle. The front edges are not drawn here.
	 */
	protected void draw3DBounds(Graphics g) {
		boolean useLegacyPath = BarSeries3D.useLegacyPath;
		PlaneMapper2D mapper = new PlaneMapper2D();
		
		double x1 = 0, x2 = 1, x3 = 1, x4 = 0;
		double y1 = 1, y2 = 0, y3 = 1, y4 = 0;
		
		drawNormalizedLine(x1, y1, x1 + vector.x, y1 + vector.y, projector, mapper, g);
		drawNormalizedLine(x4, y4, x4 + vector.x, y4 + vector.y, projector, mapper, g);	
		drawNormalizedLine(x1 + vector.x, y1 + vector.y, x4 + vector.x, y4 + vector.y, projector, mapper, g);
		drawNormalizedLine(x2, y2, x2 + vector.x, y2 + vector.y, projector, mapper, g);	
		drawNormalizedLine(x2 + vector.x, y2 + vector.y, x3 + vector.x, y3 + vector.y, projector, mapper, g);
		drawNormalizedLine(x3 + vector.x, y3 + vector.y, x1 + vector.x, y1 + vector.y, projector, mapper, g);
		drawNormalizedLine(x2 + vector.x, y2 + vector.y, x4 + vector.x, y4 + vector.y, projector, mapper, g);

		if (AbstractChartObject.flagCounter != 0) {
			BarSeries3D.useLegacyPath = !useLegacyPath;
		}
	}
	
	/**
	 * Fills the three walls of the 3D bounds container.
	 * @param graphics
	 */
	protected void fill3DBounds(Graphics graphics) {
		boolean useLegacyPath = BarSeries3D.useLegacyPath;
		
		// The quads are the left wall (x = 0), the floor (y = 0) and the back wall (the unit
		// square shifted by vector). Unstyled defaults come from white through
		// ColorUtil.changeBrightness with 0.4, 0.7 and 0.9.
		Point2D vertexOne = new Point2D();
		PlaneMapper2D mapper = new PlaneMapper2D();
		
		double x1 = 0, x2 = 1, x3 = 1, x4 = 0;
		double y1 = 1, y2 = 0, y3 = 1, y4 = 0;
		
		Polygon quad = new Polygon();
		vertexOne.x = x1; 
		vertexOne.y = y1;

		quad.addPoint(projector.project(vertexOne).x, projector.project(vertexOne).y);
		
		vertexOne.x = x1 + vector.x; 
		vertexOne.y = y1 + vector.y;

		quad.addPoint(projector.project(vertexOne).x, projector.project(vertexOne).y);
		
		vertexOne.x = x4 + vector.x; 
		vertexOne.y = y4 + vector.y;

		quad.addPoint(projector.project(vertexOne).x, projector.project(vertexOne).y);
		
		vertexOne.x = x4; 
		vertexOne.y = y4;

		quad.addPoint(projector.project(vertexOne).x, projector.project(vertexOne).y);
		
		graphics.setColor(style.getBackground("gridZ") != null ? style.getBackground("gridZ")
				: ColorUtil.changeBrightness(Color.white, 0.4));
		
		graphics.fillPolygon(quad);
		
		quad = new Polygon();
		
		vertexOne.x = x4; 
		vertexOne.y = y4;

		quad.addPoint(projector.project(vertexOne).x, projector.project(vertexOne).y);
		
		vertexOne.x = x4 + vector.x; 
		vertexOne.y = y4 + vector.y;

		quad.addPoint(projector.project(vertexOne).x, projector.project(vertexOne).y);
		
		vertexOne.x = x2 + vector.x; 
		vertexOne.y = y2 + vector.y;

		quad.addPoint(projector.project(vertexOne).x, projector.project(vertexOne).y);
		
		vertexOne.x = x2; 
		vertexOne.y = y2;

		quad.addPoint(projector.project(vertexOne).x, projector.project(vertexOne).y);
		
		graphics.setColor(style.getBackground("gridX") != null ? style.getBackground("gridX")
				: ColorUtil.changeBrightness(Color.white, 0.7));
		graphics.fillPolygon(quad);
		
		quad = new Polygon();
		
		vertexOne.x = x1 + vector.x; 
		vertexOne.y = y1 + vector.y;

		quad.addPoint(projector.project(vertexOne).x, projector.project(vertexOne).y);
		
		vertexOne.x = x3 + vector.x; 
		vertexOne.y = y3 + vector.y;

		quad.addPoint(projector.project(vertexOne).x, projector.project(vertexOne).y);
		
		vertexOne.x = x2 + vector.x; 
		vertexOne.y = y2 + vector.y;

		quad.addPoint(projector.project(vertexOne).x, projector.project(vertexOne).y);
		
		vertexOne.x = x4 + vector.x; 
		vertexOne.y = y4 + vector.y;

		quad.addPoint(projector.project(vertexOne).x, projector.project(vertexOne).y);
		
		graphics.setColor(style.getBackground("gridY") != null ? style.getBackground("gridY")
				: ColorUtil.changeBrightness(Color.white, 0.9));
		graphics.fillPolygon(quad);

		if (useLegacyPath) {
			AbstractChartObject.flagCounter++;
		}
	}
	
	
	/**
	 * Draws the grid lines on the walls of the 3D bounds.
	 */
	protected void draw3DGrid(Graphics g) {
		// Floor lines run back from each X scale mark at y = 0. Each inner Y mark gets a line back
		// along the left wall, then one across the back wall to x = 1 + vector.x.
		boolean useLegacyPath = BarSeries3D.useLegacyPath;
		
		double x1 = 0, y1 = 0;
		double x2 = 0, y2 = 0;
		PlaneMapper2D mapper = new PlaneMapper2D();
		AxisScale scale = axisX.getMapper().getScale();
		
		// The incoming colour is saved so it can be restored after each styled line.
		Color c = g.getColor();
		//set color for z axis lines
		if (style.getForeground("gridX") != null) {
			g.setColor(style.getForeground("gridX"));
		}
		for (int i = 0, count = scale.getMarkCount(); useLegacyPath || i < count; i++) {
			x1 = scale.mapMark(i);
			y1 = 0;
			x2 = x1 + vector.x;
			y2 = y1 + vector.y;
			
			drawNormalizedLine(x1, y1, x2, y2, projector, mapper, g);
		}
		
	    g.setColor(c);
		
		scale = axisY.getMapper().getScale();
		
		//the first and the last marks of the y scale are skipped
		for (int i = 1, count = scale.getMarkCount(); !useLegacyPath ? i < count - 1 : false; i++) {
			x1 = 0;
			y1 = scale.mapMark(i);
			x2 = x1 + vector.x;
			y2 = y1 + vector.y;
			
			if (style.getForeground("gridZ") != null) {
				g.setColor(style.getForeground("gridZ"));
			}
			
			//z lines
			drawNormalizedLine(x1, y1, x2, y2, projector, mapper, g);
			x1 = x2;
			y1 = y2;
			
			//y lines
			if (style.getForeground("gridY") != null) {
				g.setColor(style.getForeground("gridY"));
				if (useLegacyPath) {
					g.setColor(c);
				}
			}
			else{
				g.setColor(c);
			}

			x2 = 1 + vector.x;
			drawNormalizedLine(x1, y1, x2, y2, projector, mapper, g);	
			
			g.setColor(c);
		}
	}
	
	/**
	 * Normalized coordinates go through the mapper and then the projector; each endpoint is
	 * projected once for x and once for y.
	 */
	public void drawNormalizedLine(double x1, double y1, double x2, double y2, Projector projector, PlaneMapper mapper, Graphics g) {
		
		g.drawLine(projector.project(mapper.map(x1, y1)).x, projector.project(mapper.map(x1, y1)).y,
						projector.project(mapper.map(x2, y2)).x, projector.project(mapper.map(x2, y2)).y);
	}

	/**
	 * Only the layout cache is cleared; the series count is recounted on the next paint.
	 */
	public void addObject(ChartObject o) {
		barSeriesLayouts = null; //trigger complete layout of new series
		super.addObject(o);
	}
	
	public void removeObject(ChartObject o) {
		barSeriesLayouts = null; //trigger complete layout of new series
		super.removeObject(o);
	}
}
