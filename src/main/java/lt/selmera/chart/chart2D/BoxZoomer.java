/*
 * Lets the user zoom a 2D chart by dragging a box over the plot area, and zoom out by clicking.
 * mousePressed records the start point, mouseDragged clamps the end point to the plot and redraws
 * an XOR outline, and mouseReleased erases that outline and narrows both mappers' view ranges to
 * the box. Screen points become 0..1 plot fractions, which are snapped to the finest axis marks
 * when axes are set. The plot rectangle is cached between paints.
 */
package lt.selmera.chart.chart2D;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import lt.selmera.chart.AbstractChartPlugin;
import lt.selmera.chart.AxisMapperRange;
import lt.selmera.chart.AxisScale;
import lt.selmera.chart.Projector;
import lt.selmera.chart.ScrollableAxisMapper;

/**
 * Chart2D plugin to zoom with a rectangular selection box.
 */

public class BoxZoomer
	extends AbstractChartPlugin
	implements MouseListener, MouseMotionListener
{
	/**
	 * Null unless enableDigitization has run; while null, normalized coordinates are used without
	 * snapping.
	 */
	private  Axis2DX xAxis;
	private  Axis2DY yAxis;

	private final ScrollableAxisMapper xMapper;
	private final ScrollableAxisMapper yMapper;
	/**
	 * Screen rectangle of the normalized unit square; null means it is recomputed from the
	 * projector on next use.
	 */
	private Rectangle plotBounds;
	/**
	 * Non-null only between a matching press and the next release; dragEnd stays null until the
	 * first drag event.
	 */
	private Point dragStart = null;
	private Point dragEnd = null;


	public BoxZoomer(Axis2DX xAxis, Axis2DY yAxis)
	{
		// Each axis mapper must be a ScrollableAxisMapper, or the cast throws ClassCastException.
		this(
			(ScrollableAxisMapper) xAxis.getMapper(),
			(ScrollableAxisMapper) yAxis.getMapper());

		enableDigitization(xAxis, yAxis);
	}

	public BoxZoomer(
		ScrollableAxisMapper xMapper, ScrollableAxisMapper yMapper)
	{
		super();

		this.xMapper = xMapper;
		this.yMapper = yMapper;
	}

	public void enableDigitization(Axis2DX xAxis, Axis2DY yAxis)
	{
		this.xAxis = xAxis;
		this.yAxis = yAxis;
	}

	public void activate()
	{
		chart().container().addMouseListener(this);
		chart().container().addMouseMotionListener(this);
	}

	public void deactivate()
	{
		chart().container().removeMouseListener(this);
		chart().container().removeMouseMotionListener(this);
	}

	public void mouseClicked(MouseEvent event)
	{
		// Reads the same flag as mousePressed; modifiers must match exactly, so holding any extra
		// key prevents zooming out.
		int zoomOutModifiers = chart().getStyle().getFlag(".", "zoomModifiers");

		if (
			!event.isConsumed() &&
			event.getModifiers() == zoomOutModifiers &&
			getPlotBounds().contains(event.getPoint()))
		{
			zoomOut();
			event.consume();
		}
	}

	public void mouseEntered(MouseEvent event)
	{
	}

	public void mouseExited(MouseEvent event)
	{
	}

	public void mousePressed(MouseEvent event)
	{
		int zoomModifiers = chart().getStyle().getFlag(".", "zoomModifiers");

		if (
			!event.isConsumed() &&
			event.getModifiers() == zoomModifiers &&
			getPlotBounds().contains(event.getPoint()))
		{
			// The first outline has zero size, but the start dot is visible at once.
			dragStart = event.getPoint();

			Graphics g = chart().container().getUpdateGraphics();
			drawZoomRectangle(g, dragStart, dragStart);
			g.dispose();

			event.consume();
		}
	}

	public void mouseReleased(MouseEvent event)
	{
		// A press and release with no drag leaves dragEnd null, so nothing zooms; the state is
		// reset either way.
		if (dragStart != null && dragEnd != null)
		{
			Graphics g = chart().container().getUpdateGraphics();
			// Drawing the same rectangle again in XOR mode erases the outline left by the last
			// drag.
			drawZoomRectangle(g, dragStart, dragEnd);
			g.dispose();

			zoomToBox(dragStart, dragEnd);
			event.consume();
		}

		dragEnd = null;
		dragStart = null;
	}

	public void mouseMoved(MouseEvent event)
	{
	}

	public void mouseDragged(MouseEvent event)
	{
		if (dragStart == null)
		{
			return;
		}

		// The end point is clamped into the plot; with the plot at x 50..250, a drag to x 300
		// becomes 250.
		Point oldDragEnd = dragEnd;
		dragEnd = event.getPoint();
		Rectangle pBounds = getPlotBounds();

		if (dragEnd.x < pBounds.x)
		{
			dragEnd.x = pBounds.x;
		}

		if (dragEnd.y < pBounds.y)
		{
			dragEnd.y = pBounds.y;
		}

		if (dragEnd.x > pBounds.x + pBounds.width)
		{
			dragEnd.x = pBounds.x + pBounds.width;
		}

		if (dragEnd.y > pBounds.y + pBounds.height)
		{
			dragEnd.y = pBounds.y + pBounds.height;
		}

		// The old outline is XOR-drawn again to erase it; the redraw is skipped when the point has
		// not moved, because two draws would cancel out.
		if (oldDragEnd == null || !dragEnd.equals(oldDragEnd))
		{
			Graphics g = chart().container().getUpdateGraphics();

			if (oldDragEnd != null)
			{
				drawZoomRectangle(g, dragStart, oldDragEnd);
			}

			drawZoomRectangle(g, dragStart, dragEnd);
			g.dispose();
		}

		event.consume();
	}

	/**
	 * Invert color, construct rectangle.
	 */
	public void drawZoomRectangle(Graphics g, Point p1, Point p2)
	{
		Projector projector = chart().projector();

		// Both corners are normalized and projected back, so the outline follows the snapped marks
		// rather than the raw mouse position.
		Point screenP1 =
			projector.project(
				new Point2D(normalizeX(p1), normalizeY(p1)));

		Point screenP2 =
			projector.project(
				new Point2D(normalizeX(p2), normalizeY(p2)));

		g.setXORMode(Color.darkGray);
		g.setColor(Color.white);

		g.drawRect(
			Math.min(screenP1.x, screenP2.x),
			Math.min(screenP1.y, screenP2.y),
			Math.abs(screenP1.x - screenP2.x),
			Math.abs(screenP1.y - screenP2.y));

		g.setPaintMode();
		g.setColor(Color.darkGray);
		// The start dot is drawn in paint mode, so repeated draws do not toggle it.
		g.fillOval(screenP1.x - 3, screenP1.y - 3, 6, 6);
	}

	public void paint(Graphics g)
	{
		if (dragStart != null && dragEnd != null)
		{
			drawZoomRectangle(g, dragStart, dragEnd);
		}

		// Dropping the cache makes the next event recompute bounds after any layout change.
		plotBounds = null;
	}

	private double normalizeX(Point p)
	{
		Rectangle pRect = getPlotBounds();
		// With the plot at x 50, width 200, a point at x 150 gives 0.5.
		double x = (p.x - pRect.x) / (double) pRect.width;

		if (xAxis != null)
		{
			// to support digitization we round event coordinates to axis
			// values

			AxisScale axisScale = xAxis.getFinestScale();

			if (axisScale != null)
			{
				x = axisScale.mapMark(axisScale.findNearestMark(x));
			}
		}

		return x;
	}

	private double normalizeY(Point p)
	{
		Rectangle pRect = getPlotBounds();
		// Screen y grows downward, so the bottom edge maps to 0 and the top edge to 1.
		double y = (pRect.y + pRect.height - p.y) / (double) pRect.height;

		if (yAxis != null)
		{
			AxisScale axisScale = yAxis.getFinestScale();

			if (axisScale != null)
			{
				y = axisScale.mapMark(axisScale.findNearestMark(y));
			}
		}

		return y;
	}

	private Rectangle getPlotBounds()
	{
		if (plotBounds == null)
		{
			Projector proj = chart().projector();
			Point sp = proj.project(new Point2D(0.0, 0.0));
			// A Rectangle built from one point has zero size; adding the opposite corner grows it
			// to cover the plot.
			plotBounds = new Rectangle(sp);
			sp = proj.project(new Point2D(1.0, 1.0));
			plotBounds.add(sp);
		}

		return plotBounds;
	}

	private void zoomToBox(Point p1, Point p2)
	{
		double x1 = normalizeX(p1);
		double x2 = normalizeX(p2);
		double y1 = normalizeY(p1);
		double y2 = normalizeY(p2);

		// A box with zero width or height on either axis leaves both view ranges unchanged.
		if (x1 != x2 && y1 != y2)
		{
			AxisMapperRange xViewRange = xMapper.getViewRange();

			double xRange = xViewRange.getMaximum() - xViewRange.getMinimum();

			// With a view of 10..30 and box fractions 0.25 and 0.75, the new range is 15..25.
			xViewRange.setRange(
				xViewRange.getMinimum() + xRange * Math.min(x1, x2),
				xViewRange.getMinimum() + xRange * Math.max(x1, x2));
		}

		if (x1 != x2 && y1 != y2)
		{
			AxisMapperRange yViewRange = yMapper.getViewRange();

			double yRange = yViewRange.getMaximum() - yViewRange.getMinimum();

			yViewRange.setRange(
				yViewRange.getMinimum() + yRange * Math.min(y1, y2),
				yViewRange.getMinimum() + yRange * Math.max(y1, y2));
		}

		if (chart() != null)
		{
			chart().repaint();
		}
	}

	private void zoomOut()
	{
		AxisMapperRange xViewRange = xMapper.getViewRange();

		double xRange = xViewRange.getMaximum() - xViewRange.getMinimum();

		// Each view's span is tripled around its center, so 10..30 becomes -10..50.
		xViewRange.setRange(
			xViewRange.getMinimum() - xRange,
			xViewRange.getMaximum() + xRange);

		AxisMapperRange yViewRange = yMapper.getViewRange();

		double yRange = yViewRange.getMaximum() - yViewRange.getMinimum();

		yViewRange.setRange(
			yViewRange.getMinimum() - yRange,
			yViewRange.getMaximum() + yRange);

		if (chart() != null)
		{
			chart().repaint();
		}
	}
}
