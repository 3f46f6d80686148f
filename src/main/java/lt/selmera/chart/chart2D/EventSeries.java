/*
 * Draws an event series, where each event is a horizontal segment from its start to its end at its
 * value's height, with optional start and end markers. draw maps each event through the x and y
 * axis mappers, the plane mapper and the chart's projector, paints it, and records its screen area
 * in clips and in the hot spot map. On data model changes, dirtyBounds repeats the same geometry
 * without painting, and the result is combined with the rectangles stored in clips to repaint only
 * the affected area. The clips rectangles are valid only after a full draw.
 */
package lt.selmera.chart.chart2D;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

import lt.selmera.chart.AbstractChartSeries;
import lt.selmera.chart.AxisMapper;
import lt.selmera.chart.ChartDataModelChangeEvent;
import lt.selmera.chart.ChartEntity;
import lt.selmera.chart.HotSpotMap;
import lt.selmera.chart.IndexedChartElementEntity;
import lt.selmera.chart.IndexedDataModelChangeEvent;
import lt.selmera.chart.Marker;
import lt.selmera.chart.NormalizedPoint;
import lt.selmera.chart.PlaneMapper;
import lt.selmera.chart.Projector;
import lt.selmera.chart.legend.LegendSegmentSymbol;
import lt.selmera.chart.legend.LegendSymbol;
import lt.selmera.chart.util.Graphics2DFallback;

public class EventSeries extends AbstractChartSeries
{
	/**
	 * Screen rectangles from the last draw, kept per model index. Change events shift or drop them
	 * so they stay aligned with the model.
	 */
	transient IndexedClipList	clips = new IndexedClipList();
	protected final EventChartDataModel model;
	protected final PlaneMapper mapper;
	protected final AxisMapper xMapper, yMapper;
	
	public EventSeries(EventChartDataModel model, PlaneMapper mapper, 
			AxisMapper xMapper, AxisMapper yMapper)
	{
		super(model);
		style.setTag("eventSeries");
		this.model = model;
		this.mapper = mapper;
		this.xMapper = xMapper; 
		this.yMapper = yMapper; 
	}
	
	/**
	 * Uses each axis's own mapper and a new PlaneMapper2D.
	 */
	public EventSeries(EventChartDataModel model, Axis2D xAxis, Axis2D yAxis)
	{
		this(model, new PlaneMapper2D(), xAxis.getMapper(), yAxis.getMapper());	
	}
	
	public LegendSymbol createLegendSymbol()
	{
		LegendSymbol s = new LegendSegmentSymbol(style);
		s.setReferencedEntity(this);
		return s;
	}
	
	/**
	 * The markers are stored in the style under the keys that draw and dirtyBounds read back.
	 * Passing null for either one turns that marker off.
	 */
	public void showMarkers(Marker startMarker, Marker endMarker)
	{
		style.setObject("startMarker", startMarker);
		style.setObject("endMarker", endMarker);	
	}
	
	public void setColor(Color color)
	{
		style.setForeground(color);
	}

	/**
	 * Only indexed events with a known action get a partial repaint. Anything else falls through
	 * to a full repaint().
	 */
	protected void handleDataModelChangeEvent(ChartDataModelChangeEvent evt)
	{
		if (evt instanceof IndexedDataModelChangeEvent)
			{
				IndexedDataModelChangeEvent ievt = (IndexedDataModelChangeEvent)evt;
				switch (ievt.getAction())
				{
					case IndexedDataModelChangeEvent.INSERTED:
						// The new events' area comes from the model, so it is computed before
						// insertRange shifts the stored rectangles to open room for the new
						// indices.
						repaint(dirtyBounds(ievt.getFirstIndex(), ievt.getLastIndex()));
						clips.insertRange(ievt.getFirstIndex(), ievt.getLastIndex());
						return;
					case IndexedDataModelChangeEvent.DELETED:
					  // The deleted events no longer exist in the model, so their old screen area
					  // must be read from clips before removeRange discards it.
					  repaint(clips.getRangeBounds(ievt.getFirstIndex(), ievt.getLastIndex()));
					  clips.removeRange(ievt.getFirstIndex(), ievt.getLastIndex());
					return;
					case IndexedDataModelChangeEvent.CHANGED:
						// Repaints both where the changed events were drawn and where they will
						// now be drawn.
						Rectangle area = unionRect(clips.getRangeBounds(ievt.getFirstIndex(), ievt.getLastIndex()),
					           				 		         dirtyBounds(ievt.getFirstIndex(), ievt.getLastIndex()));
					  repaint(area);
					  return;
				}
			}
		repaint();
	}
	
	/**
	 * Repeats draw's geometry for the events in the given range without painting, and returns the
	 * union of their areas, or null when none would be drawn. It takes its own update Graphics, so
	 * that markers can measure themselves with the series' rendering hints, and disposes it before
	 * returning.
	 */
	Rectangle dirtyBounds(int startIndex, int endIndex)
	{
		boolean compatibilityMode = Axis2D.fallbackLayout;
		Graphics g = chart().container().getUpdateGraphics();
		Graphics2DFallback.strategy.setHints(g, style.getRenderingHints());
		Projector projector = (Projector2D)chart().projector();
		Marker startMarker = (Marker)style.getObject("startMarker");
		Marker endMarker = (Marker)style.getObject("endMarker");
		
		// Clamps the range to the model, so an end index past the last value is safe.
		startIndex = Math.max(0, startIndex);
		endIndex = Math.min(model.getValueCount() - 1, endIndex);
		Point p1 = new Point();
		Point p2 = new Point();
		NormalizedPoint np1 = mapper.map(0.0,0.0);
		NormalizedPoint np2 = mapper.map(0.0,0.0);
		Rectangle markerBounds = new Rectangle();
		
		Rectangle bounds = null;
		int i = startIndex;
		for (;;)
		{
			if (i > endIndex)
				break;
			Object start = model.getEventStart(i);
			// Same skip rules as draw: an event needs a start and an end, and it needs a value
			// unless fallback layout is on.
			if ((start == null || model.getEventEnd(i) == null) || 
					(model.getEventValue(i) == null && !compatibilityMode))
			{
				i++;
				continue;
			}
			double t1 = xMapper.map(model.getEventStart(i));
			double t2 = xMapper.map(model.getEventEnd(i));
			double v  = yMapper.map(model.getEventValue(i));
			// Normalized coordinates: an event ending left of the visible range (t2 < 0) or lying
			// outside the vertical range is skipped.
			if (t2 < 0 || v < 0 || v > 1)
			{
				i++;
				continue;
			}
			// Stops at the first event that starts right of the visible range, so no later index
			// is examined.
			if (t1 > 1)
				break;
			// The segment is clipped to [0,1] horizontally. For example, t1 = -0.2 and t2 = 0.5
			// draw from 0 to 0.5, and no start marker is drawn because t1 < 0.
			projector.project(mapper.map(Math.max(t1, 0), v, np1), p1);
			projector.project(mapper.map(Math.min(t2, 1), v, np2), p2);
			ChartEntity entity = getEventEntity(i);
			
			// A 3-pixel-high strip around the line. p1 = (10,50) and p2 = (40,50) give x 10, y 49,
			// width 30, height 3.
			markerBounds.x = p1.x;
			markerBounds.y = p1.y - 1;
			markerBounds.width = p2.x - p1.x;
			markerBounds.height = 3;		
			if (startMarker != null && t1 >= 0)
			{
				mapper.map(t1, v, np1);
				startMarker.setLocation(projector, np1);
				startMarker.setEntity(entity);
				// The same marker objects are reused for every event, so each one is positioned,
				// prepared, measured and then reset within one iteration.
				startMarker.prepare(g);
				markerBounds.add(startMarker.getBounds());
				startMarker.reset();
			}
			if (endMarker != null && t2 <= 1)
			{
				mapper.map(t2, v, np2);			
				endMarker.setLocation(projector, np2);
				endMarker.setEntity(entity);
				endMarker.prepare(g);
				markerBounds.add(endMarker.getBounds());
				endMarker.reset();
			}				
			if (bounds == null)
				bounds = new Rectangle(markerBounds);
			bounds.add(markerBounds);
			i++;
		}
		g.dispose();	
		return bounds;
	}
	
	/**
	 * Clears this series' hot spots and stored clips first, because both are rebuilt from scratch
	 * for each visible event.
	 */
	public void draw(Graphics g)
	{
		boolean compatibilityMode = Axis2D.fallbackLayout;
		Graphics2DFallback.strategy.setHints(g, style.getRenderingHints());
		HotSpotMap hotSpotMap = chart().container().getHotSpotMap();
		hotSpotMap.clearEntity(this);
		clips.clear();
		Marker startMarker = (Marker)style.getObject("startMarker");
		Marker endMarker = (Marker)style.getObject("endMarker");
		Projector projector = chart().projector();
		Rectangle clip = projector.getProjectionArea();
		Point p1 = new Point();
		Point p2 = new Point();
		NormalizedPoint np1 = mapper.map(0.0,0.0);
		NormalizedPoint np2 = mapper.map(0.0,0.0);
		g.setColor(style.getForeground());
		Object stroke = style.getStroke(); 
		Color lineColor = style.getForeground();
		Rectangle markerBounds = new Rectangle();
		
		for (int i = 0, cnt = model.getValueCount(); i < cnt;
					i++)
		{
			if (model.getEventStart(i) == null || model.getEventEnd(i) == null)
				continue;
			if (model.getEventValue(i) == null && !compatibilityMode)
				continue;
			double t1 = xMapper.map(model.getEventStart(i));
			double t2 = xMapper.map(model.getEventEnd(i));
			double v  = yMapper.map(model.getEventValue(i));
			if (t2 < 0 || v < 0 || v > 1)
				continue;
			if (t1 > 1)
				break;
			projector.project(mapper.map(Math.max(t1, 0), v, np1), p1);
			projector.project(mapper.map(Math.min(t2, 1), v, np2), p2);
			// The series stroke applies only to the segment line. It is cleared before the markers
			// paint.
			Graphics2DFallback.strategy.setStroke(g, stroke);
			g.setColor(lineColor);
			g.drawLine(p1.x, p1.y, p2.x, p2.y);
			Graphics2DFallback.strategy.setStroke(g, null);			
			ChartEntity entity = getEventEntity(i);
			
			markerBounds.x = p1.x;
			markerBounds.y = p1.y - 1;
			markerBounds.width = p2.x - p1.x;
			markerBounds.height = 3;		
			if (startMarker != null && t1 >= 0)
			{
				mapper.map(t1, v, np1);
				startMarker.setLocation(projector, np1);
				startMarker.setEntity(entity);
				startMarker.prepare(g);
				startMarker.draw(g);
				markerBounds.add(startMarker.getBounds());
				startMarker.reset();
			}
			if (endMarker != null && t2 <= 1)
			{
				mapper.map(t2, v, np2);			
				endMarker.setLocation(projector, np2);
				endMarker.setEntity(entity);
				endMarker.prepare(g);
				endMarker.draw(g);
				markerBounds.add(endMarker.getBounds());
				endMarker.reset();
			}				
			// Records this event's area for later partial repaints. extendAt copies the rectangle,
			// which matters because markerBounds is reused on the next iteration.
			clips.extendAt(i, markerBounds);
			// In draft mode no hot spots are registered. Otherwise each hot spot is limited to the
			// projection area.
			if (!chart().isDraftMode())
				hotSpotMap.mapEntity(entity, clip.intersection(markerBounds));
		}		
	}

	public ChartEntity getEventEntity(int index)
	{
		// Builds a new entity on each call, tied to this series, the model and the index.
		return new IndexedChartElementEntity(this, model, index);
	}
	
	static Rectangle unionRect(Rectangle r1, Rectangle r2)
	{
		return (r1 == null) ? r2 : ((r2 == null) ? r1 : r1.union(r2));
	}
}
