/*
 * Contract for placing labels along one axis: a layouter is given a visible pixel range and a
 * sparse mode, and moves an array of labels. Each label reports its level, its extent in both
 * directions and a preferred width.
 */
package lt.selmera.chart.chart2D;

public interface LinearLabelLayouter extends Cloneable
{	
	
	public void setVisibleRange(int visibleStart, int visibleEnd);
	
	public void layout(Label[] labels);

	public void setSparseMode(boolean mode);
	
	public int getMaxLevel();
	
	public Object clone();

	public interface Label
	{
		public int level();
		public int position();
		public int startPos();
		public int endPos();
		public void moveTo(int pos);
		public void moveToY(int pos);
		public int startPosY();
		public int endPosY();
		public void setPreferredWidth(int width);	
	}
}
