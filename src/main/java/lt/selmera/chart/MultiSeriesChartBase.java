/*
 * Chart base that holds a list of chart objects and attaches each one to itself, but only while
 * its container is not NullViewContainer.instance. It detaches them again on reset, removal and
 * deactivate. Painting first lays out the chart, then lays out each object on its own Graphics
 * copy, then draws every object except BarSeries3D instances. Legend entries come only from
 * objects that are ChartSeries.
 */
package lt.selmera.chart;

import java.awt.Graphics;

import lt.selmera.chart.chart2D.BarSeries;
import lt.selmera.chart.chart3D.BarSeries3D;
import lt.selmera.chart.legend.Legend;
import lt.selmera.util.ObjectArray;

public abstract class MultiSeriesChartBase extends AbstractChart {

	/**
	 * Null until setObjects runs, and set back to null by reset; legend building, layout and paint
	 * treat null as an empty list.
	 */
	private ObjectArray chartObjects = null;

	/**
	 * Walks the objects in order and keeps only the non-null entries returned by ChartSeries
	 * objects; with no objects the result is an empty array.
	 */
	public Legend.Entry[] createLegendEntries() {
		/*
		 * gather up all the series in chartObjects and create the legend entries
		 */
		ObjectArray legendEntries = new ObjectArray(
				chartObjects == null ? 0 : chartObjects.size());

		for (int i = 0, count = chartObjects == null ? 0 : chartObjects.size(); i < count; i++) {
			if (chartObjects.elementAt(i) instanceof ChartSeries) {
				Legend.Entry entry = ((ChartSeries) chartObjects.elementAt(i))
						.createLegendEntry();
				if (entry != null)
					legendEntries.addElement(entry);
			}
		}

		Legend.Entry[] result = new Legend.Entry[legendEntries.size()];
		legendEntries.toArray(result);

		return result;
	}

	public void setObjects(ChartObject[] newObjects) {
		// Detaches the previous objects first, so none of them is left pointing at this chart.
		reset();

		chartObjects = new ObjectArray(newObjects);

		// Objects are attached only when the chart sits in a real container; otherwise activate
		// attaches them later.
		if (container() != NullViewContainer.instance) {
			for (int i = 0; i < chartObjects.size(); i++)
				((ChartObject) (chartObjects.elementAt(i))).setChart(this);
		}

		invalidate();
	}

	public void addObject(ChartObject newObject) {

		chartObjects.addElement(newObject);
		if (container() != NullViewContainer.instance)
			newObject.setChart(this);

		invalidate();
	}

	public void removeObject(ChartObject object) {
		chartObjects.removeElement(object);
		object.setChart(null);
		invalidate();
	}

	public ChartObject[] getObjects() {
		ChartObject[] dataSerieses = new ChartObject[chartObjects.size()];
		for (int i = 0; i < dataSerieses.length; i++)
			dataSerieses[i] = (ChartObject) (chartObjects.elementAt(i));
		return dataSerieses;
	}

	/**
	 * Detaches every object and drops the list entirely.
	 */
	public void reset() {
		if (chartObjects != null) {
			for (int i = 0; i < chartObjects.size(); i++)
				((ChartObject) (chartObjects.elementAt(i))).setChart(null);
		}
		chartObjects = null;
	}

	/**
	 * Unlike reset, this keeps the list so that activate can attach the same objects again.
	 */
	public void deactivate() {
		if (chartObjects != null) {
			for (int i = 0; i < chartObjects.size(); i++)
				((ChartObject) (chartObjects.elementAt(i))).setChart(null);
		}
		super.deactivate();
	}

	public void activate() {
		super.activate();
		if (chartObjects != null) {
			for (int i = 0; i < chartObjects.size(); i++)
				((ChartObject) (chartObjects.elementAt(i))).setChart(this);
		}

	}

	protected void layout(Graphics g) {
		super.layout(g);
		layoutObjects(g);

	}

	protected void layoutObjects(Graphics g) {
		for (int i = 0; chartObjects != null && i < chartObjects.size(); i++) {
			// Each object gets its own Graphics copy, disposed afterwards, so colour or clip
			// changes do not leak into the next object.
			Graphics objectGraphics = g.create();
			ChartObject object = (ChartObject) (chartObjects.elementAt(i));
			object.layout(objectGraphics);
			objectGraphics.dispose();
		}
	}

	protected void paintChart(Graphics g) {
		// Static bar layout for this chart runs before the general layout pass.
		BarSeries.layout(this);

		layout(g);

		if (chartObjects == null) {
			return;
		}

		// Paint everything except 3D bar series.

		for (int i = 0; i < chartObjects.size(); i++) {
			ChartObject object = (ChartObject) (chartObjects.elementAt(i));
			// BarSeries3D objects are not drawn by this loop.
			if (!(object instanceof BarSeries3D)) {
				Graphics graphics = g.create();
				object.draw(graphics);
				graphics.dispose();
			}
		}
	}

}
