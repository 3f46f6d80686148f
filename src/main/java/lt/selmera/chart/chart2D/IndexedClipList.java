/*
 * Keeps one screen rectangle per event index and grows it with extendAt. The whole list or index
 * ranges can be queried for their union, inserted or deleted, so that the rectangles follow the
 * model's index changes.
 */
package lt.selmera.chart.chart2D;

import java.awt.Rectangle;

import lt.selmera.util.UnboundedArray;

class IndexedClipList
{
	private final UnboundedArray rects = new UnboundedArray();
	
	public void clear()
	{
		rects.removeAll();
	}
	
	public int firstIndex()
	{
		return rects.getFirstIndex();
	}
	
	public int lastIndex()
	{
		return rects.getLastIndex();
	}
	
	/**
	 * Clamps the range to the stored indices, skips empty slots, and returns the union of the
	 * rest, or null if none are stored.
	 */
	public Rectangle getRangeBounds(int startIndex, int endIndex)
	{
		boolean compatibilityMode = Axis2D.fallbackLayout;
		startIndex = Math.max(firstIndex(), startIndex);
		endIndex = Math.min(lastIndex(), endIndex);
		Rectangle bounds = null;
		int i = startIndex;
		for (;;)
		{
			Rectangle rect;
			if (i > endIndex)
			{
				rect = bounds;
				return rect;
			}
			else
				rect = (Rectangle)rects.get(i);
			
			if (rect != null)
				if (bounds == null)
				{
					bounds = new Rectangle(rect);
					if (compatibilityMode)
						bounds.add(rect);
				}
				else
					bounds.add(rect);
			i++;
		}
	}

	public void removeRange(int startIndex, int endIndex)
	{		
		rects.deleteRange(startIndex, endIndex);
	}

	public void insertRange(int startindex, int endindex)
	{
		rects.insertRange(startindex, endindex);
	}

	/**
	 * The first rectangle stored at an index is a copy, so later changes to the caller's rectangle
	 * do not affect it. Later calls grow the stored copy in place.
	 */
	public void extendAt(int index, Rectangle r)
	{
		Rectangle orig = (Rectangle)rects.get(index);
		if (orig == null)
		{
			rects.set(index, new Rectangle(r));
			return;
		}
		orig.add(r);
	}
}
