/*
 * Draws stock quotes from a StockDataModel as OHLC bars, candlesticks or a close-price line.
 * drawStock estimates a bar width from the spacing of the first entries and, outside draft mode,
 * falls back to a line when bars would be only a few pixels wide. It then maps each in-range
 * entry's time and prices through the axis mappers and hands them to the helper for the mode. All
 * helpers share the scratch points dataPoint, pixelStart and pixelEnd, so each projection
 * overwrites the last. Candles register hot-spot rectangles, and the mode finally used is
 * remembered for draft redraws.
 */
package lt.selmera.chart.chart2D;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Date;

import lt.selmera.chart.AbstractChartSeries;
import lt.selmera.chart.AxisMapper;
import lt.selmera.chart.ChartDataModelUtils;
import lt.selmera.chart.ChartEntity;
import lt.selmera.chart.HotSpotMap;
import lt.selmera.chart.IndexedChartElementEntity;
import lt.selmera.chart.util.Graphics2DFallback;
import lt.selmera.util.IntArray;

public class StockSeries extends AbstractChartSeries {
	public static final int QUOTE_OHLC = 0;
	public static final int QUOTE_CANDLE = 1;
	public static final int QUOTE_LINE = 2;
	
	/**
	 * Mode last used by drawStock, after any fallback to a line; draw reuses it in draft mode
	 * instead of the style flag.
	 */
	private int mode = QUOTE_OHLC;
	
	protected final StockDataModel model;
    protected final AxisMapper xMapper;
	protected final AxisMapper yMapper;

	/**
	 * Scratch points reused by every projection in this class; their values hold only until the
	 * next project call.
	 */
	private Point pixelStart;
	private Point pixelEnd;
	private Point2D dataPoint;
    
    public StockSeries(StockDataModel model, AxisMapper xMapper, AxisMapper yMapper) {
    	super(model);
        style.setTag("stock");
    	this.pixelStart = new Point();
    	this.pixelEnd = new Point();
    	this.dataPoint = new Point2D();
        this.model = model;
        this.xMapper = xMapper;
        this.yMapper = yMapper;
    }

    public StockSeries(StockDataModel model, Axis2D xAxis, Axis2D yAxis) {
    	this(model, xAxis.getMapper(), yAxis.getMapper());
    }

    public void setLineColor(Color color) {
        style.setForeground(color);
    }

	/**
	 * Stores the mode in the style flag that draw reads outside draft mode; the mode field is set
	 * only by drawStock.
	 */
	public void setDrawMode(int mode) {
        style.setFlag("mode", mode);
	}
    
    public void draw(Graphics g) {
        Graphics2DFallback.strategy.setHints(g, style.getRenderingHints());

        // Draft mode turns antialiasing off and reuses the last resolved mode, so a chart that
        // fell back to a line keeps drawing a line.
        if (chart().isDraftMode()) {
            Graphics2DFallback.strategy.setAntialiasing(g, false);
        }

        drawStock(g, chart().isDraftMode() ? mode : style.getFlag("mode"));
	}

    // draws only the min-max line, the bar width is ignored
	protected void drawStock_RAW(Graphics g,
            double p, double w,
            double open, double min, double max, double close) {
        // A quote closing below its open is drawn red, otherwise black.
        boolean down = close < open;

        g.setColor(down ? Color.red : Color.black);
        dataPoint.x = p;
        dataPoint.y = min;
        chart().projector().project(dataPoint, pixelStart);
        dataPoint.y = max;
        chart().projector().project(dataPoint, pixelEnd);
        g.drawLine(pixelStart.x, pixelStart.y, pixelEnd.x, pixelEnd.y);
	}
    
	protected void drawStock_OHLC(Graphics g,
            double p, double w,
            double open, double min, double max, double close) {
        // After halving, the open tick reaches half a bar left of p and the close tick half a bar
        // right, so the whole bar spans the given width.
        w /= 2;

        boolean down = close < open;

        g.setColor(down ? Color.red : Color.black);
        dataPoint.x = p;
        dataPoint.y = min;
        chart().projector().project(dataPoint, pixelStart);
        dataPoint.y = max;
        chart().projector().project(dataPoint, pixelEnd);
        g.drawLine(pixelStart.x, pixelStart.y, pixelEnd.x, pixelEnd.y);

        dataPoint.x = p - w;
        dataPoint.y = open;
        chart().projector().project(dataPoint, pixelStart);
        dataPoint.x = p;
        chart().projector().project(dataPoint, pixelEnd);
        g.drawLine(pixelStart.x, pixelStart.y, pixelEnd.x, pixelEnd.y);

        dataPoint.x = p;
        dataPoint.y = close;
        chart().projector().project(dataPoint, pixelStart);
        dataPoint.x = p + w;
        chart().projector().project(dataPoint, pixelEnd);
        g.drawLine(pixelStart.x, pixelStart.y, pixelEnd.x, pixelEnd.y);
	}
    
	protected void drawStock_CANDLE(Graphics g,
            double p, double w,
            double open, double min, double max, double close) {
        w /= 2;

        // The body spans open to close, whichever is higher. It is filled red when the close is
        // lower and white otherwise, then outlined in black.
        double yMin = Math.min(open, close);
        double yMax = Math.max(open, close);

        dataPoint.x = p - w;
        dataPoint.y = yMax;
        chart().projector().project(dataPoint, pixelStart);
        dataPoint.x = p + w;
        dataPoint.y = yMin;
        chart().projector().project(dataPoint, pixelEnd);

        g.setColor(close < open ? Color.red : Color.white);
        g.fillRect(pixelStart.x, pixelStart.y,
                pixelEnd.x - pixelStart.x, pixelEnd.y - pixelStart.y);
        g.setColor(Color.black);
        g.drawRect(pixelStart.x, pixelStart.y,
                pixelEnd.x - pixelStart.x, pixelEnd.y - pixelStart.y);

        // Wicks run from the maximum to the body's top and from the body's bottom to the minimum.
        dataPoint.x = p;
        dataPoint.y = max;
        chart().projector().project(dataPoint, pixelStart);
        dataPoint.y = yMax;
        chart().projector().project(dataPoint, pixelEnd);

        g.drawLine(pixelStart.x, pixelStart.y, pixelEnd.x, pixelEnd.y);

        dataPoint.x = p;
        dataPoint.y = yMin;
        chart().projector().project(dataPoint, pixelStart);
        dataPoint.y = min;
        chart().projector().project(dataPoint, pixelEnd);

        g.drawLine(pixelStart.x, pixelStart.y, pixelEnd.x, pixelEnd.y);
    }

    public ChartEntity getSegmentEntity(int i) {
		return new IndexedChartElementEntity(this, model, i);
    }

	public void drawStock(Graphics g, int mode) {
        // Hot spots of this series are cleared first and re-added per candle, so the map holds
        // only the entities of the latest draw.
        HotSpotMap hotSpots = chart().container().getHotSpotMap();

        hotSpots.clearEntity(this);

        Rectangle r = chart().projector().getProjectionArea();

        g.clipRect(r.x + 1, r.y + 1, r.width - 1, r.height - 1);

        // barWidth starts at 1, the full normalized width, and shrinks to two thirds of the
        // smallest step among at most the first 10 gaps. For mapped times 0.10, 0.13 and 0.19 the
        // steps 0.03 and 0.06 give widths 0.02 and 0.04, so barWidth is 0.02.
        double barWidth = 1;
        int total = model.getValueCount();
    	
        {{
            int i;

            // estimate the bar width from the smallest step among the first points
	    	i = 0;
	    	while ((i < total - 1) && (i < 10)) {
                double x1 = xMapper.map(model.getValueTime(i + 1));
                double x0 = xMapper.map(model.getValueTime(i + 0));

                double newWidth = (x1 - x0) * 2 / 3;

                if (newWidth < barWidth) {
	    		// update
                	barWidth = newWidth;

                	dataPoint.x = x1;
                	dataPoint.y = 0;
		    	chart().projector().project(dataPoint, pixelStart);

                	dataPoint.x = x0;
                	dataPoint.y = 0;
		    	chart().projector().project(dataPoint, pixelEnd);
                }
                ++i;
			}

    	    // pixelStart and pixelEnd hold the projected ends of the step that last narrowed
    	    // barWidth, so this compares that step in pixels; 4 pixels or less switches to a line
    	    // outside draft mode.
    	    if (((pixelStart.x - pixelEnd.x) <= 4) && !chart().isDraftMode()) {
    	    	// bars would be too narrow, draw a line instead
    	    	mode = QUOTE_LINE;
            }
		}}

        IntArray xPoints = new IntArray();
        IntArray yPoints = new IntArray();

		// Remembered so draft-mode redraws pass the resolved mode back into drawStock.
		this.mode = mode;

        int lastX = Integer.MIN_VALUE;
        for (int i = 0; i < total; ++i) {
	    	Object xValue = model.getValueTime(i);
	    	// drawElement accepts every entry here. A non-null time that is not a Date fails the
	    	// cast with a ClassCastException.
	    	if (!drawElement((Date)xValue)) {
	    	    continue;
	    	}

	    	double x = xMapper.map(xValue);

	    	// Entries more than half a bar left of the plane are skipped, so a bar partly inside
	    	// still draws. The break below ends the loop at the first entry past the right edge,
	    	// which relies on the model's times ascending.
	    	if (x < 0 - barWidth / 2) {
	    	    continue;
	    	}
	    	// the remaining values lie beyond the right edge
	    	if (x > 1 + barWidth / 2) {
	    	    break;
	    	}

            ChartDataModelUtils.MutableDouble mutable =
                new ChartDataModelUtils.MutableDouble();
	    	double open = yMapper.map(mutable.asDouble(model.getOpenValue(i)));
	    	double min = yMapper.map(mutable.asDouble(model.getMinimumValue(i)));
	    	double max = yMapper.map(mutable.asDouble(model.getMaximumValue(i)));
	    	double close = yMapper.map(mutable.asDouble(model.getCloseValue(i)));

	    	switch (mode) {
	    	case QUOTE_OHLC:
                    drawStock_OHLC(g, x, barWidth, open, min, max, close);
	                break;
	            case QUOTE_CANDLE:
                    drawStock_CANDLE(g, x, barWidth, open, min, max, close);

                    // Only candles register hot spots, and only outside draft mode, with the body
                    // rectangle from candleBounds as the hit area.
                    if (!chart().isDraftMode()) {{
                        hotSpots.mapEntity(
                            getSegmentEntity(i),
                            candleBounds(x, barWidth, open, min, max, close));
                    }}
                    break;
	            case QUOTE_LINE:
                    dataPoint.x = x;
                    dataPoint.y = close;
		    	    chart().projector().project(dataPoint, pixelStart);
                    
                    // Consecutive closes that project to the same pixel column keep only the first
                    // one, so the polyline gets one point per column run.
                    if (lastX != pixelStart.x) {{
                        xPoints.addElement(pixelStart.x);
                        yPoints.addElement(pixelStart.y);
                        lastX = pixelStart.x;
                    }}
                    break;
	    	}
		}

		// The line is drawn once after the loop; the stroke is reset to null afterwards.
		if (mode == QUOTE_LINE) {
		    Graphics2DFallback.strategy.setStroke(g, style.getStroke());
		    g.setColor(style.getForeground());
		    g.drawPolyline(xPoints.toArray(), yPoints.toArray(), xPoints.size());
		    Graphics2DFallback.strategy.setStroke(g, null);
		}
    }

    /**
     * Returns true for every date; being public and non-final, it can be overridden in a subclass
     * to skip entries.
     */
    public boolean drawElement(Date date) {
    	return true;
    }
    
    /**
     * Computes the same body rectangle that drawStock_CANDLE fills, overwriting the shared scratch
     * points as it does.
     */
    private Rectangle candleBounds(double p, double w, double open, double min, double max, double close) {
	Rectangle r = new Rectangle();
        w /= 2;

        double yMin = Math.min(open, close);
        double yMax = Math.max(open, close);

        dataPoint.x = p - w;
        dataPoint.y = yMax;
        chart().projector().project(dataPoint, pixelStart);
        dataPoint.x = p + w;
        dataPoint.y = yMin;
        chart().projector().project(dataPoint, pixelEnd);

        r.setBounds(
            pixelStart.x, pixelStart.y,
            pixelEnd.x - pixelStart.x, pixelEnd.y - pixelStart.y);

        return r;
    }
}
