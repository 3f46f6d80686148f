package lt.selmera.chart.chart2D;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;

import lt.selmera.chart.AxisMapper;
import lt.selmera.chart.AxisScale;
import lt.selmera.chart.ChartObject;
import lt.selmera.chart.ChartSeries;
import lt.selmera.chart.MultiSeriesChartBase;
import lt.selmera.chart.NormalizedPoint;
import lt.selmera.chart.PlaneMapper;
import lt.selmera.chart.Projector;
import lt.selmera.chart.legend.Legend;
import lt.selmera.util.ObjectArray;

/**
 * A base class for two-dimensional charts. Chart2D provides
 * basic "layout manager" functionality for axes i.e. it sizes and places
 * axis components along the borders of the draw area.
 * <p>
 * Axes are added to a Chart2D instance by means of the <code>setXAxis</code>,
 * <code>addLeftYAxis</code>, and <code>addRightYAxis</code> methods.
 *
 * @see Projector
 */

public class Chart2D extends MultiSeriesChartBase
{
	/**
	 * Plugins reach this through projector(). Layout sets its projection area on every pass.
	 */
	protected final Projector2D projector;
	protected Axis2DX axisB;
	protected Axis2DY[] axisL;
	protected Axis2DY[] axisR;
	private Axis2DY xAxisAnchor;
	private Object xAxisAnchorValue;
	private int plotHeight;

	/**
	 * Returns the Projector instance for the Chart2D.
	 */
	public Projector projector()
	{
		return this.projector;
	}

	/**
	 * Constructs <code>Chart2D</code> instance with the specified
	 * projector. Which projector implementation should be used
	 * depends on the specific visualization technique. Certain
	 * projectors provide implicit transformations like rotation,
	 * skewing, zooming, etc.
	 * <p>
	 * Classes deriving from Chart2D should provide more convenient
	 * constructors which provide a projector instance to the
	 * base class implicitly.
	 */
	public Chart2D(Projector2D projector)
	{
		style.setTag("chart2D");
		this.projector = projector;
	}

	/**
	 * Constructs a Chart2D using a SimpleProjector2D
	 * instance as data projection strategy.
	 * Chart represented by this kind of projector is an
	 * orthogonal projection in 2D coordinate system.
	 */
	public Chart2D()
	{
		this(new SimpleProjector2D());
	}

	/**
	 * Add an x-axis component along the bottom of the draw area.
	 *
	 * @see #addLeftYAxis
	 * @see #addRightYAxis
	 */
	public void setXAxis(Axis2DX axis)
	{
		axisB = axis;
		invalidate();
	}

	/**
	 * Add an y-axis component along the left side of the draw area.
	 * It is a shortcut to <code>setLeftYAxis</code>.
	 *
	 * @see #setLeftYAxis
	 * @see #setXAxis
	 * @see #addRightYAxis
	 */
	public void setYAxis(Axis2DY axis)
	{
		setLeftYAxis(axis);
	}

	/**
	 * Add an y-axis component along the left side of the draw area.
	 *
	 * @see #setXAxis
	 */
	public void setLeftYAxis(Axis2DY axis)
	{
		// Replaces every left axis with this one; addLeftYAxis keeps the existing ones.
		axisL = null;
		addLeftYAxis(axis);
	}

	/**
	 * Add a y-axis component along the right side of the draw area.
	 *
	 * @see #setXAxis
	 * @see #addLeftYAxis
	 */
	public void setRightYAxis(Axis2DY axis)
	{
		axisR = null;
		addRightYAxis(axis);
	}

	/**
	 * Add a y-axis component along the left side of the draw area.
	 *
	 * @see #setXAxis
	 * @see #addRightYAxis
	 */
	public void addLeftYAxis(Axis2DY axis)
	{
		// alignRight tells the axis which side it sits on. An instance added to the other side is
		// flagged again.
		axis.alignRight = false;
		axisL = appendAxis(axisL, axis);
		invalidate();
	}

	/**
	 * Add an y-axis component along the right side of the draw area.
	 *
	 * @see #setXAxis
	 * @see #addLeftYAxis
	 */
	public void addRightYAxis(Axis2DY axis)
	{
		axis.alignRight = true;
		axisR = appendAxis(axisR, axis);
		invalidate();
	}

	/**
	 * Always returns a new array one longer than old, so earlier references to the array are
	 * unchanged. A null old array starts a one-element array.
	 */
	private Axis2DY[] appendAxis(Axis2DY[] old, Axis2DY axis)
	{
		Axis2DY[] array;

		if (old == null)
		{
			array = new Axis2DY[1];
		}
		else
		{
			array = new Axis2DY[old.length + 1];
			System.arraycopy(old, 0, array, 0, old.length);
		}

		array[array.length - 1] = axis;

		return array;
	}

	protected void layout(Graphics g)
	{
		// The anchored x axis is used only when both the anchor and its value are set; otherwise
		// the axis stays at the bottom.
		if (xAxisAnchor != null && xAxisAnchorValue != null)
		{
			this.layoutWithXAxisPosition(g);

			return;
		}

		Rectangle bounds = getBounds();
		Insets insets = new Insets(0, 0, 0, 0);
		Rectangle adjustedBounds = new Rectangle(bounds);
		// Taking one pixel off the width and height keeps the right and bottom edges inside the
		// component.
		adjustedBounds.width--;
		adjustedBounds.height--;

		if (axisB != null)
		{
			axisB.prepare(g);

			int height = axisB.getHeight();

			// The bottom axis takes the full width and sits one pixel above the bottom edge.
			Rectangle axisRect =
				new Rectangle(
					bounds.x,
					bounds.y + bounds.height - height - 1,
					bounds.width,
					height);

			axisB.setBounds(axisRect);

			Insets ins = axisB.getPreferredInsets();
			adjustedBounds.height -= height;
			insets.left = Math.max(insets.left, ins.left);
			insets.right = Math.max(insets.right, ins.right);
		}

		if (axisR != null)
		{
			for (
				int axisIndex = 0;
				axisIndex < axisR.length;
				++axisIndex)
			{
				axisR[axisIndex].prepare(g);

				int width = axisR[axisIndex].getWidth();

				// Right axes stack inward from the right edge in array order, so index 0 is
				// outermost.
				Rectangle axisRect =
					new Rectangle(
						adjustedBounds.x +
						adjustedBounds.width -
						width,
						bounds.y,
						width,
						bounds.height);

				axisR[axisIndex].setBounds(axisRect);

				Insets ins = axisR[axisIndex].getPreferredInsets();
				adjustedBounds.width -= width;
				insets.top = Math.max(insets.top, ins.top);
				insets.bottom = Math.max(insets.bottom, ins.bottom);
			}
		}

		if (axisL != null)
		{
			for (int axisIndex = 0; axisIndex < axisL.length; ++axisIndex)
			{
				axisL[axisIndex].prepare(g);

				int width = axisL[axisIndex].getWidth();

				// Left axes stack inward the same way: index 0 is leftmost, and each one pushes
				// the plot area right.
				Rectangle axisRect =
					new Rectangle(
						adjustedBounds.x,
						bounds.y,
						width,
						bounds.height);

				axisL[axisIndex].setBounds(axisRect);

				Insets ins = axisL[axisIndex].getPreferredInsets();
				adjustedBounds.x += width;
				adjustedBounds.width -= width;
				insets.top = Math.max(insets.top, ins.top);
				insets.bottom = Math.max(insets.bottom, ins.bottom);
			}
		}

		// Each inset is the larger of the space the axes consumed and the largest preferred inset
		// any axis asked for. Example: bounds of 400x300 with a 30-pixel bottom axis leave a
		// height of 299-30=269, so the bottom inset is 300-269=31.
		insets.top = Math.max(adjustedBounds.y - bounds.y, insets.top);
		insets.left = Math.max(adjustedBounds.x - bounds.x, insets.left);

		insets.right =
			Math.max(
				bounds.x + bounds.width -
				adjustedBounds.x -
				adjustedBounds.width,
				insets.right);

		insets.bottom =
			Math.max(
				bounds.y + bounds.height -
				adjustedBounds.y -
				adjustedBounds.height,
				insets.bottom);

		// The plot area is rebuilt from the insets, so the one-pixel shrink survives only through
		// them.
		adjustedBounds.x = bounds.x + insets.left;
		adjustedBounds.y = bounds.y + insets.top;
		adjustedBounds.width = bounds.width - insets.left - insets.right;
		adjustedBounds.height = bounds.height - insets.top - insets.bottom;

		// Objects are laid out only after the projector has its final area.
		projector.setProjectionArea(adjustedBounds);
		projector.prepare();
		layoutObjects(g);
	}

	public Legend.Entry[] createLegendEntries()
	{
		ChartObject[] objects = getObjects();
		// No objects yields an empty array.
		int objectCount = objects == null ? 0 : objects.length;
		ObjectArray legendEntries = new ObjectArray(objectCount);
		boolean firstPackedBar = true;

		for (int i = 0; i < objectCount; ++i)
		{
			if (!(objects[i] instanceof ChartSeries))
			{
				continue;
			}

			ChartSeries series = (ChartSeries) objects[i];

			// Only the first PackedBarSeries contributes its full set of entries. Later ones fall
			// through and add one entry each, like any other series.
			if (series instanceof PackedBarSeries && firstPackedBar)
			{
				firstPackedBar = false;

				Legend.Entry[] entries =
					((PackedBarSeries) series).createLegendEntries();

				if (entries != null)
				{
					for (int j = 0; j < entries.length; ++j)
					{
						legendEntries.addElement(entries[j]);
					}
				}
			}
			else
			{
				Legend.Entry entry = series.createLegendEntry();

				if (entry != null)
				{
					legendEntries.addElement(entry);
				}
			}
		}

		Legend.Entry[] entries = new Legend.Entry[legendEntries.size()];
		legendEntries.toArray(entries);

		return entries;
	}

	/**
	 * Returns false if any PackedBarSeries lacks bar names, or if a later one differs from the
	 * first in name count, names or colors. With no packed bar series at all it returns true.
	 */
	public boolean isValidPackedBarSeries()
	{
		ChartObject[] objects = getObjects();

		//todo: check if Chart2D has axis at left and right
		//then count it as invalid case. Not only one PackedBar

		PackedBarSeries firstPb = null;

		for (int i = 0; i < objects.length; i++)
		{
			if (objects[i] instanceof PackedBarSeries)
			{
				if (firstPb == null)
				{
					firstPb = (PackedBarSeries) objects[i];

					if (firstPb.getBarNames() == null)
					{
						return false;
					}
				}
				else
				{
					PackedBarSeries pb2 = (PackedBarSeries) objects[i];

					if (pb2.getBarNames() == null)
					{
						return false;
					}

					if (
						firstPb.getBarNames().length !=
						pb2.getBarNames().length)
					{
						return false;
					}

					for (int j = 0; j < firstPb.getBarNames().length; j++)
					{
						if (firstPb.getBarNames()[j] == null ?
								pb2.getBarNames()[j] != null :
								!firstPb.getBarNames()[j].equals(pb2.getBarNames()[j]))
						{
							return false;
						}

						if (
							!firstPb.getBarColor(j).equals(
								pb2.getBarColor(j)))
						{
							return false;
						}
					}
				}
			}
		}

		return true;
	}

	/**
	 * Takes effect on the next layout; nothing is invalidated here. A null in either argument
	 * keeps the default bottom placement.
	 */
	public void setXAxisPosition(Axis2DY anchor, Object anchorValue)
	{
		xAxisAnchor = anchor;
		xAxisAnchorValue = anchorValue;
	}

	/**
	 * Returns the screen y of the anchor axis mark nearest anchorValue, at normalized x 0. If the
	 * anchor has no mapper, the point stays at (0,0) and 0 is returned.
	 */
	private int computeXAxisY(
		Axis2DY anchor, Object anchorValue, Rectangle bounds, Graphics g)
	{
		AxisMapper mapper = anchor.getMapper();
		PlaneMapper pm = new PlaneMapper2D();
		NormalizedPoint anchorPoint = pm.map(0.0, 0.0);
		Point result = new Point();

		if (mapper != null)
		{
			AxisScale scale = mapper.getScale();

			double mark =
				scale.mapMark(
					scale.findNearestMark(mapper.map(anchorValue)));

			projector.project(pm.map(0.0, mark, anchorPoint), result);
		}

		plotHeight = bounds.height;

		return result.y;
	}

	private void layoutWithXAxisPosition(Graphics g)
	{
		Rectangle bounds = getBounds();
		Insets insets = new Insets(0, 0, 0, 0);
		Rectangle adjustedBounds = new Rectangle(bounds);
		adjustedBounds.width--;
		adjustedBounds.height--;

		if (axisB != null)
		{
			axisB.prepare(g);

			// Only the title height is reserved here, because the axis body goes at the anchor
			// line, not at the bottom.
			int height = axisB.getTitleHeight(g);
			adjustedBounds.height -= height;

			Insets ins = axisB.getPreferredInsets();
			insets.left = Math.max(insets.left, ins.left);
			insets.right = Math.max(insets.right, ins.right);
		}

		if (axisR != null)
		{
			for (
				int axisIndex = 0;
				axisIndex < axisR.length;
				++axisIndex)
			{
				axisR[axisIndex].prepare(g);

				int width = axisR[axisIndex].getWidth();
				adjustedBounds.width -= width;

				Insets ins = axisR[axisIndex].getPreferredInsets();
				insets.top = Math.max(insets.top, ins.top);
				insets.bottom = Math.max(insets.bottom, ins.bottom);
			}
		}

		if (axisL != null)
		{
			for (int axisIndex = 0; axisIndex < axisL.length; ++axisIndex)
			{
				axisL[axisIndex].prepare(g);

				int width = axisL[axisIndex].getWidth();
				adjustedBounds.x += width;
				adjustedBounds.width -= width;

				Insets ins = axisL[axisIndex].getPreferredInsets();
				insets.top = Math.max(insets.top, ins.top);
				insets.bottom = Math.max(insets.bottom, ins.bottom);
			}
		}

		insets.top = Math.max(adjustedBounds.y - bounds.y, insets.top);
		insets.left = Math.max(adjustedBounds.x - bounds.x, insets.left);

		insets.right =
			Math.max(
				bounds.x + bounds.width -
				adjustedBounds.x -
				adjustedBounds.width,
				insets.right);

		insets.bottom =
			Math.max(
				bounds.y + bounds.height -
				adjustedBounds.y -
				adjustedBounds.height,
				insets.bottom);

		adjustedBounds.x = bounds.x + insets.left;
		adjustedBounds.y = bounds.y + insets.top;
		adjustedBounds.width = bounds.width - insets.left - insets.right;
		adjustedBounds.height = bounds.height - insets.top - insets.bottom;

		// A first projection is needed before the anchor line can be found in screen coordinates.
		projector.setProjectionArea(adjustedBounds);
		projector.prepare();

		if (axisB != null)
		{
			// The anchor axis is prepared before its mapper and scale are used to place the x
			// axis.
			xAxisAnchor.prepare(g);

			int titleHeight = axisB.getTitleHeight(g);

			int xAxisY =
				computeXAxisY(
					xAxisAnchor, xAxisAnchorValue, adjustedBounds, g);

			int height = axisB.getHeight();

			// This is the space from the anchor line to the plot bottom, plus the title height.
			int availableHeight =
				adjustedBounds.y + adjustedBounds.height -
				xAxisY +
				titleHeight;

			// shrink the plot area so the x axis fits below the anchor line
			if (availableHeight < height)
			{
				// Example: with the plot bottom at 210, the anchor at 200 and a title of 15, the
				// space is 25, so a 40-pixel axis shrinks the plot by 15. The anchor is then
				// recomputed because the projection changed.
				int difference = height - availableHeight;
				adjustedBounds.height -= difference;
				projector.setProjectionArea(adjustedBounds);
				projector.prepare();

				xAxisY =
					computeXAxisY(
						xAxisAnchor,
						xAxisAnchorValue,
						adjustedBounds,
						g);
			}

			// The x axis starts at the anchor line and runs to the bottom of the component,
			// spanning only the plot width.
			Rectangle axisRect =
				new Rectangle(
					adjustedBounds.x,
					xAxisY,
					adjustedBounds.width,
					bounds.y + bounds.height - xAxisY);

			axisB.setBounds(axisRect);
		}

		// Y axes are placed only now, against the final plot area. Axes on each side stack
		// outward from the plot edge, so index 0 is outermost.
		if (axisR != null)
		{
			int axisX = adjustedBounds.x + adjustedBounds.width;

			for (
				int axisIndex = axisR.length - 1;
				axisIndex >= 0;
				--axisIndex)
			{
				int width = axisR[axisIndex].getWidth();

				Rectangle axisRect =
					new Rectangle(
						axisX,
						bounds.y,
						width,
						bounds.height);

				axisR[axisIndex].setBounds(axisRect);
				axisX += width;
			}
		}

		if (axisL != null)
		{
			int axisX = adjustedBounds.x;

			for (int axisIndex = axisL.length - 1; axisIndex >= 0; --axisIndex)
			{
				int width = axisL[axisIndex].getWidth();
				axisX -= width;

				Rectangle axisRect =
					new Rectangle(
						axisX,
						bounds.y,
						width,
						bounds.height);

				axisL[axisIndex].setBounds(axisRect);
			}
		}

		layoutObjects(g);
	}
}
