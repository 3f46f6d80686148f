package ice.iblite;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

/**
 * Lays out a linked list of Box objects into lines, on its own thread when a frame is given, and
 * paints and hit-tests them using 100-pixel control points.
 */
class VisDocument implements Runnable {

	private int width;
	private int minWidth;
	private int boxCount;
	private int baseline;
	private int pendingWidth;
	private Box firstBox;
	private Box pendingFirstBox;
	private Vector controlPoints;
	private Thread thread;
	private DocumentFrame frame;
	private int margin;
	private int topMargin;
	private Dimension size;
	private Dimension naturalSize;
	/**
	 * Set by invalidate on this VisDocument to force its next layout.
	 */
	private boolean layoutDirty=true;
	private boolean layoutPending=false;
	private boolean stopRequested=false;
	private Box searchBox;
	/**
	 * -1 means no press is recorded; otherwise the point tells a click from a drag.
	 */
	private int pressX=-1;
	private int pressY=-1;
	private Box dragStartBox;
	private Box dragEndBox;
	/**
	 * False switches on the cell-by-cell table handling in mouseDragged.
	 */
	private boolean tableSelectionEnabled=true;

	//-- store text so multiple words can be drawn together --//

	private int textEndX;
	private int textStartX;
	private int textY;
	private boolean underline=false;
	private boolean overline=false;
	private boolean emphasis=false;
	private Font font;
	private Color color;
	private String pendingText;

	VisDocument () {

		controlPoints=new Vector();
		frame=null;
		size=new Dimension(0,0);
		naturalSize=null;
	}

	VisDocument (DocumentFrame frame, int margin, int topMargin) {
		this();
		this.margin=margin;
		this.topMargin=topMargin;
		this.frame=frame;
		thread=new Thread(this,"visdoc");
		thread.setPriority(Thread.NORM_PRIORITY);
		thread.start();
	}

	/**
	 * Both flags are set before notify so run(), awaitNextBox and layoutContent all leave their
	 * loops, and join returns once the current box is done.
	 */
	void stop() {

		if (thread!=null) {

			stopRequested=true;
			layoutPending=true;

			synchronized (this) {
				notify();
			}

			try {
				thread.join();
			}
			catch (Exception e) {
				System.out.println(e);
			}

			thread=null;
		}
	}

	/**
	 * With no frame or worker thread the layout runs at once on the caller's thread. Otherwise the
	 * request is stored for run(), and setting layoutPending abandons any layout in progress.
	 */
	void doLayout (Box firstBox, int boxCount, int width, int baseline) {

		// An empty list changes nothing; the frame only refreshes its scroll area.
		if (boxCount==0) {
			if (frame!=null)
				frame.layoutScroll(false);
			return;
		}

		// Same width and box count as the last completed pass with nothing invalidated, so the
		// previous layout still holds.
		if (width==this.width && boxCount==this.boxCount && layoutDirty==false) {
			if (frame!=null)
				frame.layoutScroll(false);
			return;
		}

		//-- shortcut for computing minimum size when already computed --//

		if (width==0 && boxCount==this.boxCount && naturalSize!=null && layoutDirty==false) {
			this.width=width;
			size=new Dimension(naturalSize);
			return;
		}

		pendingFirstBox=firstBox;
		pendingWidth=width;
		this.baseline=baseline;

		if (frame==null || thread==null) {
			VisDocument.this.firstBox=firstBox;
			this.width=width;
			// The baseline argument also seeds the minimum content width.
			this.minWidth=baseline;
			layoutContent();
		}
		else {

			layoutPending=true;
			frame.markScrollPending();

			synchronized (this) {
				notify();
			}
		}
	}

	/**
	 * Takes the pending box and width, then clears the flag before laying out. A request made
	 * during the pass aborts it, and the outer loop starts over with the newer values.
	 */
	public void run () {

		while (stopRequested==false) {

			synchronized (this) {

				while (layoutPending==false && stopRequested==false) {
					try {
						this.wait();
					} catch (InterruptedException ie) {}
				}
			}

			firstBox=pendingFirstBox;
			width=pendingWidth;
			this.minWidth=baseline;
			layoutPending=false;
			layoutContent();
		}
	}

	/**
	 * Without a frame the list end is final and null is returned. With a frame the wait has no
	 * timeout, so the condition is rechecked only after a notify on this object.
	 */
	private Box awaitNextBox (Box box) {

		if (box.getNext()==null) {

			if (frame==null)
				return null;

			//-- wait for box to load --//

			synchronized (this) {
				while (box.getNext()==null && frame.isLoading()==false && layoutPending==false && stopRequested==false) {
					try {
						this.wait();
					} catch (InterruptedException ie) {}
				}
			}

			return (box.getNext());
		}
		else
			return (box.getNext());
	}


	/**
	 * Places each box from firstBox into lines within width, honouring float, clear, indent and
	 * justification attributes. It checks layoutPending and stopRequested once per box, and an
	 * aborted pass leaves size and layoutDirty untouched.
	 */
	private void layoutContent () {

		//-- default left (1), centered is 2 and right is 3; changes as attributes change --//

		int justify=1;

		//-- metrics of current line --//

		int ascent=0;
		int lineWidth=0;
		int lineHeight=0;

		//-- metrics of content --//

		int maxWidth=minWidth;
		int maxHeight=topMargin;

		//-- current position and floating regions --//

		int x;
		int y=topMargin;
		int leftFloatWidth=0;
		int rightFloatWidth=0;
		int leftFloatY=0;
		int rightFloatY=0;
		int indent=0;

		//-- get first element from box list --//

		Box box=firstBox;
		controlPoints.removeAllElements();

		//-- first line starts with first box --//

		Box lineFirst=box;
		Box lineLast=null;
		int lineLastWidth=0;
		int availableWidth;
		boxCount=0;

		while (box!=null && layoutPending==false && stopRequested==false) {

			//-- check for line break on word wrap --//

			if (lineFirst!=box && (box.isBreakBefore() || (lineLast==null && lineFirst instanceof BoxLineBreak))) {
				// lineLast marks the latest point where the line may wrap, and lineLastWidth is
				// the line width before it. A box after a leading BoxLineBreak is also such a
				// point.
				lineLast=box;
				lineLastWidth=lineWidth;
			}

			//-- check for and clear out finished floating boxes --//

			if (y>=leftFloatY)
				leftFloatWidth=0;
			if (y>=rightFloatY)
				rightFloatWidth=0;

			//-- get next box, using blank space to end of line as available --//

			availableWidth=(width-leftFloatWidth-rightFloatWidth-indent-margin*2);

			//-- if no space available, advance below the floating boxes --//

			if (availableWidth<=0 && (leftFloatY>y || rightFloatY>y)) {

				if (leftFloatY>y)
					y=leftFloatY;
				if (rightFloatY>y)
					y=rightFloatY;

				//-- update available space --//

				availableWidth=(width-indent-margin*2);
				leftFloatWidth=0;
				rightFloatWidth=0;
			}

			//-- compute size of next box --//

			box.layout(availableWidth,lineFirst==box);

			//-- get box info --//

			Dimension size=box.size();
			int velocity=box.getAttrib();

			//-- word breaks to wrap text if no more space --//

			if (lineWidth>0 && lineLast!=null && (box instanceof BoxLineBreak || lineWidth+size.width>availableWidth)) {

				// On overflow or a BoxLineBreak, the boxes from lineFirst up to but excluding
				// lineLast go on this line. The new line starts at lineLast and keeps the width of
				// the boxes after the break point.
				x=leftFloatWidth+indent+margin;

				//-- care for paragraph justification --//

				if (lineLastWidth<availableWidth) {

					if (justify==2)
						x+=(availableWidth-lineLastWidth)/2;
					else if (justify==3)
						x+=(availableWidth-lineLastWidth);
				}

				//-- loop through boxes in line to adjust position --//

				Box b=lineFirst;

				while (b!=lineLast && b!=null) {

					// Aligns baselines, since ascent is the largest getHeight2 on the line. A box
					// with getHeight2 10 on a line of ascent 15 sits 5 pixels lower.
					b.setOffset(x,y+ascent-b.getHeight2());
					x+=b.size().width;
					b=b.getNext();
				}

				y=y+lineHeight;
				if (y>maxHeight)
					maxHeight=y;
				lineWidth=lineWidth-lineLastWidth;

				//-- reset ascent of new line --//

				ascent=0;

				//-- next line starts at the break box --//

				lineHeight=0;
				lineFirst=lineLast;
				// The break box is laid out again as the first box of a line. size is re-read
				// below because the current box may be that same box.
				lineLast.layout(availableWidth,true);
				lineLast=null;

				//-- compute floating regions for next line again --//

				if (y>=leftFloatY)
					leftFloatWidth=0;
				if (y>=rightFloatY)
					rightFloatWidth=0;

				// Recomputed for the new y, since the old value was still needed to justify the
				// finished line.
				availableWidth=(width-leftFloatWidth-rightFloatWidth-indent-margin*2);

				if (availableWidth<=0 && (leftFloatY>y || rightFloatY>y)) {

					if (leftFloatY>y)
						y=leftFloatY;
					if (rightFloatY>y)
						y=rightFloatY;

					//-- update available space --//

					availableWidth=(width-indent-margin*2);
					leftFloatWidth=0;
					rightFloatWidth=0;
				}

				size=box.size();
			}

			//-- floating and hanging boxes leave the block early and are not part of the line --//

			positioned: {

				switch (velocity) {

					case 1:
					case 2:
					case 3:

						//-- justification change --//

						justify=velocity;
					break;

					// A left float that fits narrows the following lines until leftFloatY, and one
					// too wide takes the whole band with y moved below it. Either way it is not
					// part of a line, and the line restarts at the next box.
					case 4:

						//-- floating left --//

						box.setOffset(leftFloatWidth+margin,y);

						//-- check for fit in margin remaining --//

						if (size.width<width-margin*2-leftFloatWidth) {

							leftFloatWidth=leftFloatWidth+size.width;
							leftFloatY=y+size.height;
							maxHeight=leftFloatY;// assume float is sole box in this region
						}
						else {
							if (maxWidth<size.width)
								maxWidth=size.width;
							y=y+size.height;
							if (maxHeight<y)
								maxHeight=y;
						}

						lineFirst=awaitNextBox(box);
						lineLast=null;
						addControlPoints(box,boxCount,y+size.height);
					break positioned;

					// rightFloatWidth is replaced, not added to, so only the latest right float
					// narrows the lines.
					case 5:

						//-- floating right, check for fit in margin remaining --//

						if (size.width<width-margin*2) {

							x=width-size.width-margin;
							box.setOffset(x,y);
							rightFloatWidth=size.width;
							rightFloatY=y+size.height;
							maxHeight=rightFloatY;// assume float is sole box in this region
						}
						else {

							x=margin;
							box.setOffset(x,y);
							if (maxWidth<size.width)
								maxWidth=size.width;
							y=y+size.height;
							if (maxHeight<y)
								maxHeight=y;
						}

						lineFirst=awaitNextBox(box);
						lineLast=null;
						addControlPoints(box,boxCount,y+size.height);
					break positioned;

					case 6:

						//-- clear left floating region --//

						if (leftFloatY>y)
							y=leftFloatY;
					break;

					case 7:

						//-- clear right floating region --//

						if (rightFloatY>y)
							y=rightFloatY;
					break;

					case 8:

						//-- move y clear of both floating regions --//

						if (leftFloatY>y)
							y=leftFloatY;
						if (rightFloatY>y)
							y=rightFloatY;
					break;

					// Each indent level is 40 pixels, and the box is laid out again with the
					// narrower width.
					case 9:

						//-- indent --//

						indent=indent+40;
						box.layout(width-leftFloatWidth-rightFloatWidth-indent-margin*2,lineFirst==box);
						size=box.size();
					break;

					case 10:

						//-- unindent --//

						indent=indent-40;
						box.layout(width-leftFloatWidth-rightFloatWidth-indent-margin*2,lineFirst==box);
						size=box.size();
					break;

					case 11:

						// Hangs the box in the indent, left of where text starts: margin 10,
						// indent 40 and width 20 give x=30. Without an indent it is treated as an
						// ordinary line box.
						if (indent>0) {

							//-- set x corner of box as if other text were next to it --//

							x=margin+leftFloatWidth+indent-size.width;

							//-- safety check --//

							if (x<margin)
								x=margin;
							box.setOffset(x,y);
							lineFirst=awaitNextBox(box);
							lineLast=null;
							addControlPoints(box,boxCount,y+size.height);
							break positioned;
						}
					break;
				}

				// Raising ascent also raises lineHeight by the same amount. With ascent 10 and
				// lineHeight 14, a box with getHeight2 15 and height 20 gives ascent 15, then
				// lineHeight 20.
				int adjust=box.getHeight2()-ascent;

				if (adjust>0) {
					ascent=ascent+adjust;
					lineHeight=lineHeight+adjust;
					adjust=0;
				}

				if (-adjust+size.height>lineHeight)
					lineHeight=-adjust+size.height;

				// Line break boxes count in lineWidth but never widen the content.
				lineWidth=lineWidth+size.width;

				//-- don't include word wrap box in available width --//

				if (box instanceof BoxLineBreak==false) {

					int line=lineWidth+leftFloatWidth+indent+margin*2;
					if (maxWidth<line)
						maxWidth=line;
				}

				//-- update display only during loading --//

				if (frame!=null) {

					frame.updateScrollBars(maxWidth,y);
					Thread.yield();
				}

				addControlPoints(box,boxCount,y+size.height);
			}

			//-- advance to next box in list, waiting for it if necessary --//

			box=awaitNextBox(box);
			boxCount++;
		}

		//-- compute position for last line --//

		if (lineWidth>0) {

			// Sets the last line, which never overflowed. The loop below stops at box, which is
			// null after the full list, or the box an aborted pass stopped on.
			availableWidth=(width-leftFloatWidth-rightFloatWidth-indent-margin*2);
			x=leftFloatWidth+indent+margin;

			//-- check for justification --//

			if (lineWidth<availableWidth) {

				if (justify==2)
					x+=(availableWidth-lineWidth)/2;
				else if (justify==3)
					x+=(availableWidth-lineWidth);
			}

			Box b=lineFirst;

			while (b!=box) {

				b.setOffset(x,y+ascent-b.getHeight2());
				x+=b.size().width;
				b=b.getNext();
			}

			int line=y+lineHeight;
			if (line>maxHeight)
				maxHeight=line;
		}

		//-- if user requested a relayout, skip this update --//

		if (layoutPending==false && stopRequested==false) {

			//-- save info for next time --//

			maxHeight=maxHeight+topMargin;
			// topMargin is added again so the bottom gets the same margin as the top.
			size=new Dimension(maxWidth,maxHeight);

			// Width 0 measures the unwrapped size, which doLayout reuses while layoutDirty is
			// false and the box count matches.
			if (width==0)
				naturalSize=new Dimension(size);

			//-- update scroll pane sizes if available --//

			if (frame!=null)
				frame.layoutScroll(true);

			layoutDirty=false;
		}
	}

	void invalidate () {

		layoutDirty=true;
	}

	//-- compute preferred size for a window based solely on box stream --//

	Dimension computePreferredSize (Box box) {

		// Measures without wrapping or floats. A BoxLineBreak or a break-before box ends a line,
		// tables use computeSize, and other boxes are laid out at width 0. Each indent level adds
		// 40 to tab.
		int tab=0;
		int maxWidth=0;
		int maxHeight=0;
		int lineWidth=0;
		int lineHeight=0;

		while (box!=null) {

			//-- update tab position for left indent (9) and unindent (10) --//

			if (box.getAttrib()==9)
				tab=tab+40;
			else if (box.getAttrib()==10)
				tab=tab-40;

			if (box instanceof BoxLineBreak) {

				if (maxHeight<lineHeight+tab)
					maxHeight=lineHeight+tab;

				lineHeight=0;

				if (maxWidth<lineWidth+tab)
					maxWidth=lineWidth+tab;

				lineWidth=0;
			}
			else {

				//-- get box size --//

				int width;

				if (box instanceof BoxTable) {

					Dimension size=((BoxTable)box).computeSize();
					lineHeight+=size.height;
					width=size.width;
				}
				else {

					box.layout(0,lineHeight==0);
					width=box.size().width;
					lineHeight=lineHeight+width;
				}

				//-- check for word wrap --//

				if (box.isBreakBefore()){

					if (maxWidth<lineWidth+tab)
						maxWidth=lineWidth+tab;

					lineWidth=width;
				}
				else
					lineWidth=lineWidth+width;
			}

			//-- advance to next element --//

			box=box.getNext();
		}

		//-- get best answer and return as preferred size --//

		if (lineWidth+tab>maxWidth)
			maxWidth=lineWidth+tab;

		if (lineHeight+tab>maxHeight)
			maxHeight=lineHeight+tab;

		return (new Dimension(maxWidth,maxHeight));
	}

	synchronized Dimension getSize () {

		return (new Dimension(size));
	}

	/**
	 * Entry k of controlPoints records the first box, with its list index, whose bottom passed
	 * k*100. A box whose bottom is at 250, added to an empty list, fills entries 0, 1 and 2 with
	 * that same box.
	 */
	private void addControlPoints (Box box,int index,int y) {

		//-- add control points at thresholds --//

		int threshold=controlPoints.size()*100;

		while (y>threshold) {

			controlPoints.addElement(new VisControlPoint(box,index));
			threshold+=100;
		}
	}

	private int findBoxIndex (int y) {

		//-- use coordinates of screen to find first box --//
		//-- and use that to find the final box for the screen --//

		Box box=firstBox;
		int index=0;
		// Each slot covers 100 pixels, so y=250 starts from entry 2, the first box whose bottom
		// passed 200. A y outside the recorded slots starts from firstBox at index 0.
		int slot=y/100;

		if (slot>=0 && slot<controlPoints.size()) {

			VisControlPoint cp=(VisControlPoint)controlPoints.elementAt(slot);

			box=cp.getBox();
			index=cp.getIndex();
		}

		while (box!=null && (box.getOffset().y+box.size().height)<=slot) {

			box=box.getNext();
			index++;
		}

		searchBox=box;

		return (index);
	}

	/**
	 * penalty moves the search start up by that many pixels. Without an exact hit, bestHit ends as
	 * the last box in list order that spans y and whose left edge is left of x. With no box
	 * spanning y, lastBox is the last box at or above y.
	 */
	private Box findBoxAt (int x,int y,int penalty,boolean needExactHit) {

		//-- first perform a search for the y ordinate --//
		//-- access steps forward until boundaries are reached --//

		int index=findBoxIndex(y-penalty);
		Box box=searchBox;
		Box bestBox=null;
		Box bestHit=null;
		Box lastBox=searchBox;
		boolean wayOff=false;

		while (box!=null && index<boxCount && bestBox==null) {

			//-- get position of box to verify whether it is in bounds --//

			Point loc=box.getOffset();
			Dimension size=box.size();

			//-- stop after two negative x positions without a box at or above y in between --//

			if (loc.x<0) {

				if (wayOff)
					break;
				else
					wayOff=true;
			}

			if (y>=loc.y) {

				//-- seek both the bounding box and hit box --//

				if (y<loc.y+size.height) {

					if (bestHit==null || x>loc.x)
						bestHit=box;

					if (x>=loc.x && x<loc.x+size.width)
						bestBox=box;
				}

				//-- keep track of last viable candidate to break the tie for exact vs. inexact hits --//

				lastBox=box;
				wayOff=false;
			}

			//-- advance to next element --//

			box=box.getNext();
			index++;
		}

		//-- if no exact hit, use best to find --//

		if (bestBox==null && needExactHit==false) {

			//-- return last best candidate based on x,y --//

			if (bestHit!=null)
				bestBox=bestHit;
			else
				bestBox=lastBox;
		}

		return (bestBox);
	}

	void startSelection (Box box) {

		Point point=box.getOffset();
		// The press point is put one pixel inside the box so a later search lands on it.
		pressX=point.x+1;
		pressY=point.y+1;
		dragStartBox=dragEndBox=box;
	}

	//-- generate mouse click event for entire document using y coordinate search --//

	Box mouseClicked (int x,int y) {

		return (mouseClicked(x,y,0));
	}

	Box mouseClicked (int x,int y,int margin) {

		// A release 3 or more pixels from the press ends a drag, not a click, and returns null.
		// The press is cleared either way.
		if (pressX>=0) {
			if (Math.abs(pressX-x)>=3 || Math.abs(pressY-y)>=3) {
				pressX=-1;
				return (null);
			}
			pressX=-1;
		}

		//-- find box and generate mouse click within --//

		Box box=findBoxAt(x,y,margin,true);

		if (box!=null) {

			Point point=box.getOffset();
			box=box.mouseClicked(x-point.x,y-point.y);
		}

		return (box);
	}

	Box mouseMoved (int x,int y) {

		return (mouseMoved(x,y,0));
	}

	Box mouseMoved (int x,int y,int margin) {

		pressX=-1;

		//-- find box and generate mouse moved within --//

		Box box=findBoxAt(x,y,margin,true);

		if (box!=null) {

			Point point=box.getOffset();
			box=box.mouseMoved(x-point.x,y-point.y);
		}

		return (box);
	}

	void mouseDragged (int x,int y) {

		// The flag is false only during this call, enabling cell-by-cell table selection.
		tableSelectionEnabled=false;
		mouseDragged(x,y,0);
		tableSelectionEnabled=true;
	}

	void mouseDragged (int x,int y,int margin) {

		// The first drag event without a recorded press only records the press point and forgets
		// the previous extents.
		if (pressX<0) {

			pressX=x;
			pressY=y;
			dragEndBox=dragStartBox=null;

			return;
		}

		//-- if distance from press point is small, do nothing --//

		if (Math.abs(pressX-x)<3 && Math.abs(pressY-y)<3)
			return;

		//-- find boxes for start and end --//

		int startX=pressX;
		int startY=pressY;
		int endX=x;
		int endY=y;

		// Orders the points by y so start is the upper one; list order is checked next.
		if (y<pressY) {
			startX=x;
			startY=y;
			endX=pressX;
			endY=pressY;
		}

		Box startBox=findBoxAt(startX,startY,margin,false);
		Box endBox=findBoxAt(endX,endY,margin,false);
		Box traceStart;
		Box traceEnd;
		BoxTable cellTable;

		if (startBox==null)
			return;

		int startAttr=startBox.getAttrib();
		int endAttr=0;

		if (endBox!=null)
			endAttr=endBox.getAttrib();

		//-- no drag selection when either end is a floating box (4 left, 5 right) --//

		if (startAttr==4 || startAttr==5 || endAttr==4 || endAttr==5)
			return;

		//-- if end is null then the selection runs to the first box below the end point --//

		if (endBox!=null && startBox!=null) {

			//-- determine if end box is not behind start box in page stream --//

			traceEnd=startBox;

			// Walks the list from startBox. If endBox is never reached, it comes earlier in the
			// list and the two are swapped.
			while (traceEnd!=null && traceEnd!=endBox)
				traceEnd=traceEnd.getNext();

			//-- if not found then endBox must be behind start box, so swap them --//

			if (traceEnd==null) {

				Box temp=endBox;
				endBox=startBox;
				startBox=temp;
			}
		}

		//-- when starting in a table, forget the old start extent if it is passed within the new range --//

		if (tableSelectionEnabled==false && startBox instanceof BoxTable) {

			for (traceEnd=startBox.getNext();traceEnd!=null && (dragStartBox!=null || dragEndBox!=null);traceEnd=traceEnd.getNext()) {

				if (traceEnd==dragStartBox)
					dragStartBox=null;

				Point point=traceEnd.getOffset();

				if ((endBox==null && point.y>endY) || (endBox!=null && traceEnd==endBox.getNext()))
					break;
			}
		}

		//-- trace all nodes in sequence from start to end --//

		for (traceStart=startBox;traceStart!=null;traceStart=traceStart.getNext()) {

			Point point=traceStart.getOffset();

			//-- stop when reach column limit --//

			if ((endBox==null && point.y>endY) || (endBox!=null && traceStart==endBox.getNext()))
				break;

			//-- tables are selected cell by cell --//

			if (tableSelectionEnabled==false && traceStart instanceof BoxTable) {

				cellTable=(BoxTable)traceStart;
				// Cell coordinates come from the current pointer, not from the start or end point.
				int cellX=x-traceStart.getOffset().x;
				int cellY=y-traceStart.getOffset().y;

				//-- floating tables are skipped --//

				int velocity=traceStart.getAttrib();

				if (velocity!=4 && velocity!=5) {

					// In the branches below, startX==x && startY==y holds when the pointer is the
					// upper end, so the drag moves the selection start.
					if (traceStart==startBox && traceStart==endBox) {

						//-- generate single drag event --//

						cellTable.mouseDragged(cellX,cellY);
					}
					else if (traceStart==startBox) {

						//-- edge triggers activated by growing selection only --//

						if (startX==x && startY==y) {

							//-- three cases: 1) no edge, 2) already on and same place (do nothing), 3) already on and different place --//

							if (dragStartBox==null) {
								cellTable.mouseMoved(-1,-1);
								cellTable.focusEdge(true);
							}
							else if (dragStartBox!=traceStart) {
								cellTable.mouseMoved(-1,-1);
								cellTable.focusEdge(true);
								cellTable.focusEdge(false);
							}

							//-- update size of selection --//

							cellTable.mouseDragged(cellX,cellY);
						}
						else {

							//-- clear left edge for shrinking selection --//

							cellTable.focusEdge(true);
						}
					}
					else if (traceStart==endBox) {

						if (endX==x && endY==y) {


							if (dragEndBox==null) {
								cellTable.mouseMoved(-1,-1);
								cellTable.focusEdge(false);
							}
							else if (dragEndBox!=traceStart) {
								cellTable.mouseMoved(-1,-1);
								cellTable.focusEdge(false);
								cellTable.focusEdge(true);
							}

							cellTable.mouseDragged(cellX,cellY);
						}
						else {

							//-- clear right edge for shrinking selection --//

							cellTable.focusEdge(false);
						}
					}
					else if (traceStart==dragStartBox) {

						//-- cleanup after old edge --//

						cellTable.focusEdge(false);
					}
					else if (traceStart==dragEndBox) {

						//-- cleanup after old edge --//

						cellTable.focusEdge(true);
					}
					else {
						traceStart.setSelected(true);
					}
				}
			}
			else {

				traceStart.setSelected(true);
			}

			//-- check if updating old selection extent and remove those marks as it is reached --//

			if (traceStart==dragStartBox)
				dragStartBox=null;
			if (traceStart==dragEndBox)
				dragEndBox=null;
		}

		//-- if no end box, the loop ended on the first box past the end point, so use it as end box --//

		if (traceStart!=null && endBox==null)
			endBox=traceStart;

		//-- clean old selection between old and new start --//

		if (dragStartBox!=null) {

			// Boxes are cleared only when startBox follows the old start, so a start that moved
			// forward deselects the boxes it left.
			for (traceEnd=dragStartBox;traceEnd!=null && traceEnd!=startBox;traceEnd=traceEnd.getNext())
				;

			//-- make sure start of old region was seen --//

			if (traceEnd==startBox) {

				for (traceEnd=dragStartBox;traceEnd!=null && traceEnd!=startBox;traceEnd=traceEnd.getNext())
					traceEnd.setSelected(false);
			}
		}

		//-- clean old selection between new and old end --//

		if (dragEndBox!=null && endBox!=null && dragEndBox!=endBox) {

			// Likewise, boxes after the new end through the old end are deselected only when the
			// old end follows the new one.
			for (traceStart=endBox;traceStart!=null && traceStart!=dragEndBox;traceStart=traceStart.getNext())
				;

			//-- make sure end of old region was seen --//

			if (traceStart==dragEndBox) {

				//-- start search past prev to get next box --//

				traceEnd=endBox.getNext();

				//-- clear from next to old end --//

				while (traceEnd!=dragEndBox.getNext()) {

					traceEnd.setSelected(false);
					traceEnd=traceEnd.getNext();
				}
			}
		}

		//-- save region --//

		dragStartBox=startBox;
		dragEndBox=endBox;
	}

	void paint(Graphics g,int x,int y) {

		//-- clip coordinates in this window --//

		Rectangle clipBox=g.getClipBounds();
		// Clip bounds are in window coordinates; adding the offset x,y gives document coordinates.
		int clipX1=x+clipBox.x;
		int clipX2=clipX1+clipBox.width;
		int clipY1=y+clipBox.y;
		int clipY2=clipY1+clipBox.height;

		//-- find first box in stacking order with y ordinate --//

		int index;

		// Without a frame the search uses the clip top without the offset.
		if (frame==null)
			index=findBoxIndex(clipBox.y);
		else
			index=findBoxIndex(clipY1);

		Box box=searchBox;
		boolean wayOff=false;
		int minX=0;

		// Boxes paint at document coordinates. The final flushText runs before the translation is
		// undone, so pending text uses the same translation.
		g.translate(-x,-y);

		while (box!=null && index<boxCount) {

			Point loc=box.getOffset();
			Dimension size=box.size();

			//-- stop when x goes backwards twice without a box above the clip bottom in between --//

			if (minX>loc.x) {

				if (wayOff)
					break;
				else
					wayOff=true;
			}

			minX=loc.x;

			//-- render all boxes that start above the clip bottom and overlap it horizontally --//

			if (loc.y<clipY2) {

				wayOff=false;

				if (loc.x<clipX2 && loc.x+size.width>clipX1) {

					// Words are batched through drawText. Any other box first flushes pending text
					// so drawing keeps list order, then paints on its own translated copy of g.
					if (box instanceof BoxWord)
						((BoxWord)box).paint(g,this);
					else {

						//-- must flush text before painting other boxes --//

						flushText(g);

						Graphics graphics=g.create();
						graphics.translate(loc.x,loc.y);
						box.paint(graphics);

						graphics.dispose();
					}
				}
			}

			box=box.getNext();
			index++;
		}

		flushText(g);

		g.translate(x,y);
	}

	/**
	 * Joins a word to the pending run when it starts exactly where the run ends, on the same
	 * baseline with the same flags. A run ending at x=30 followed by a word at 30 with size 12
	 * ends at 42. Font and color are compared by reference, so equal but distinct objects start a
	 * new run.
	 */
	void drawText (Graphics graphics,String word,Font font,Color color,int x,int y,int size,boolean bold,boolean italics,boolean superscript) {

		//-- if same end x, baseline and style as before, append --//

		if (textEndX==x && textY==y && pendingText!=null && underline==bold && overline==italics && emphasis==superscript && this.font==font && this.color==color) {

			pendingText=(pendingText+word);
			textEndX+=size;

		}

		//-- otherwise flush current text and start new text --//

		else {

			flushText(graphics);
			textStartX=x;
			textEndX=x+size;
			textY=y;
			pendingText=word;
			this.font=font;
			this.color=color;
			underline=bold;
			overline=italics;
			emphasis=superscript;
		}
	}

	/**
	 * Draws the run as one string, with underline 1 pixel below the baseline and overline 4 above,
	 * from textStartX to textEndX. emphasis is not drawn here.
	 */
	private void flushText (Graphics graphics) {

		//-- draw pending text, if any --//

		if (pendingText!=null) {

			graphics.setFont(font);
			graphics.setColor(color);
			graphics.drawString(pendingText,textStartX,textY);

			if (underline) {
				graphics.drawLine(textStartX,textY+1,textEndX,textY+1);
				underline=false;
			}

			if (overline) {
				graphics.drawLine(textStartX,textY-4,textEndX,textY-4);
				overline=false;
			}

			pendingText=null;
		}
	}
}
