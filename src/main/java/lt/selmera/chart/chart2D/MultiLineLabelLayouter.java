/*
 * Stacks labels into several rows when they would overlap in one row. The labels are dealt into
 * rows in turn, the row count grows until no two neighbours within a row overlap or the maximum is
 * reached, and then each label is shifted down by its row number and given a preferred width.
 */
package lt.selmera.chart.chart2D;

import java.util.Vector;

public class MultiLineLabelLayouter extends SimpleLinearLabelLayouter 
{
	protected int minRowCount = 1;
	protected int maxRowCount = 1;
	protected int preferredWidth;
	/**
	 * Reused on each layout call and rebuilt on every attempt.
	 */
	private Vector rows = new Vector();
	

	public void layout(LinearLabelLayouter.Label[] labels)
	{
		levels = SimpleLinearLabelLayouter.findMaxLevel(labels);
		createRows(labels);
	}
	
	protected void createRows(LinearLabelLayouter.Label[] labels)
	{
		// With the default minimum and maximum of 1, exactly one pass is made, whatever the
		// overlaps.
		int rowCount = minRowCount;
		boolean rowsFit;
		// add rows until no labels overlap within a row or the maximum row count is exceeded
		do
		{
			rows.removeAllElements();
			for (int i = 0; i < rowCount; i++)
				rows.addElement(new Vector());
			// distribute labels among rows in turn, starting from the last one
			int rowIndex = 0;
			// Dealt from the last label backwards. Five labels over two rows put indices 4, 2 and
			// 0 in row 0 and indices 3 and 1 in row 1. Null entries are skipped without using up a
			// turn.
			for (int j = labels.length - 1; j >= 0; j--)
			{
				if (labels[j] != null)
				{
					((Vector)rows.elementAt(rowIndex)).addElement(labels[j]);
					if (++rowIndex == rowCount)
						rowIndex = 0;
				}
			}
			rowsFit = true;
			for (int j = 0; j < rows.size(); j++)
			{
				Vector row = (Vector)rows.elementAt(j);
				for (int k = 0; k < row.size() - 1; k++)
				{
					LinearLabelLayouter.Label l1 = (LinearLabelLayouter.Label)row.elementAt(k);
					LinearLabelLayouter.Label l2 = (LinearLabelLayouter.Label)row.elementAt(k + 1);
					// Compares only neighbours within the same row. Touching ends also count as
					// overlap.
					if (l1.endPos() >= l2.startPos())
						rowsFit = false;
				}
			}
			// This is incremented even after a fit, so the loop condition sees the next count. It
			// ends once the rows fit or the count passes maxRowCount.
			rowCount++;
		}
		while (!rowsFit && rowCount <= maxRowCount);

		int dim = 0;
		for (int i = 0; i < rows.size(); i++)
		{
			Vector row = (Vector)rows.elementAt(i);
			if (row.size() > 0)
				dim = preferredWidth * rows.size();
			for (int j = 0; j < row.size(); j++)
			{
				LinearLabelLayouter.Label element = (LinearLabelLayouter.Label)row.elementAt(j);
				// Each label moves down by its own height per row. With startPosY 10 and endPosY
				// 24, a label in row 2 moves to 38.
				element.moveToY(element.startPosY() + i * (element.endPosY() - element.startPosY()));
				element.setPreferredWidth(dim);
			}
		}
	}
	
	public void setMinRowCount(int count)
	{
		this.minRowCount = count;
	}
	
	public void setMaxRowCount(int count)
	{
		this.maxRowCount = count;
	}
	
	public void setPreferredLabelWidth(int width)
	{
		this.preferredWidth = width;
	}
	

}
