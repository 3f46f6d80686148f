/*
 * Models one node of a frame tree: either a frameset that lays out child nodes in a grid of
 * columns and rows, or a leaf that owns a DocumentFrame added to the parent Document. Parsing
 * builds the tree through pushFrameset, addFrame and popFrameset. These use frameStack so that
 * nested framesets attach to the innermost open one, and the outermost set replaces this node's
 * own content when it is popped. doLayout walks the tree assigning bounds, while saveHistory
 * writes the tree into a Queue in pre-order and restoreHistory rebuilds it from one. Loading goes
 * through htmlAppend, which resolves the address against documentBase and reads from the cache
 * when it has an entry.
 */
package ice.iblite;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.PrintJob;
import java.awt.event.MouseEvent;
import java.io.Reader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Stack;
import java.util.Vector;

/**
 * Class FrameInfo contains all information regarding a frame set or frame.
 * frameset is a flag to indicate whether a frame info is a frame set or a frame.
 * name is the frame name.
 * documentBase and previousBase are the base location for this frame/frame set.
 * doc is used to show document on a frame.
 * children is the child frames of this frame set.
 * frameStack is used when parsing.
 *
 */

class FrameInfo {
	/**
	 * Holds framesets opened by pushFrameset but not yet closed by popFrameset; the top entry is
	 * where addFrame and nested framesets attach.
	 */
	private Stack frameStack = new Stack();
	private boolean frameset;
	private String name;
	private Document parent;

	private URL documentBase;
	private URL previousBase;
	/**
	 * True only while setDocumentBase fires its property change, so any setDocumentBaseString call
	 * made during that event returns at once instead of re-resolving the base.
	 */
	private boolean updatingBase = false;
	/**
	 * Suffix for the next generated child name; generateName increments it on the parent node and
	 * clearFrames resets it to zero.
	 */
	private int nameCounter;
	/**
	 * Text sent as the parsingProgress property; setParsingProgress writes it as read count,
	 * length and frame name separated by spaces.
	 */
	private String parsingProgress = "_self 0 0";

	private DocumentFrame doc;
	private int marginWidth = 10;
	private int marginHeight = 10;

	/**
	 * Grid tracks, each size paired with a type code: 1 is a percentage, 2 a relative weight, and
	 * any other value absolute pixels, as layoutChildren reads them; the default is one column and
	 * one row at 100 percent.
	 */
	private int colSizes [] = {100};
        private int colTypes [] = {1};
	private int rowSizes [] = {100};
        private int rowTypes [] = {1};

	/**
	 * Child nodes in row-major cell order; addChild caps their number at columns times rows.
	 */
	private Vector children = new Vector();

        /**
         * Starts as an empty frameset with no DocumentFrame, so the first load goes through
         * htmlClear, which creates one.
         */
        FrameInfo (Document parent, String name) {
		this.parent = parent;
		this.name = name;
		frameset = true;
        }

        /**
         * Used by pushFrameset for a nested set whose grid comes from the parsed tag; it is not
         * attached to any parent here.
         */
        private FrameInfo (Document parent, String name, int cols [], int colTypes [], int rows [], int rowTypes []) {
		this.parent = parent;
		this.name = name;
		this.colSizes = cols;
		this.colTypes = colTypes;
		this.rowSizes = rows;
		this.rowTypes = rowTypes;
		frameset = true;
        }

        /**
         * Builds a leaf: creates its DocumentFrame, adds it to the Document, stores the margins
         * and starts loading the address.
         */
        private FrameInfo (Document parent, String address, String name, String encoding,
	  int marginWidth, int marginHeight, int scrolling) {
		this.parent = parent;
		this.name = name;
		frameset = false;
		doc = new DocumentFrame(this, scrolling);
		parent.add(doc);

		this.marginWidth = marginWidth;
		this.marginHeight = marginHeight;
		htmlAppend(address, encoding);
        }

	/**
	 * Adds names depth-first, this node before its children; a leaf adds only its own name.
	 */
	void collectNames(Vector v) {
		v.addElement(name);
		if (frameset) {
			if (children.size() < 1) return;
			for (int i = 0; i < children.size(); i++) {
				((FrameInfo) children.elementAt(i)).collectNames(v);
			}
		}
	}

	/**
	 * A frameset record carries its grid and child count, so restoreHistory knows how many of the
	 * following records belong to it; a frameset with no children adds nothing.
	 */
	void saveHistory(Queue queue) {
		if (frameset) {
			if (children.size() < 1) return;
			queue.push(new FrameHistory(getDocumentBaseString(), name,
				colSizes, colTypes, rowSizes, rowTypes, children.size()));
			for (int i = 0; i < children.size(); i++) {
				((FrameInfo) children.elementAt(i)).saveHistory(queue);
			}
		}
		else {
			queue.push(new FrameHistory(getDocumentBaseString(),
				name, doc.getScrollPosition()));
		}
	}

	/**
	 * Reads the frameset or leaf record at the head of the queue. A frameset record with the same
	 * child count and base as this node restores only the children; otherwise this node is cleared
	 * and rebuilt with f.index new children, and each child then restores from the queue in turn.
	 * A leaf record reloads its address and scroll position.
	 */
	void restoreHistory(Queue queue) {
		if (queue.empty()) return;
		FrameHistory f = (FrameHistory) queue.pop();
		queue.push(f);
		name = f.name;

		if (f.isFrameset) {
			/* for frame sets, just change the bounds if they are similar */
			if (frameset && f.index == children.size() &&
				f.url.equals(getDocumentBaseString())) {
				for (int i = 0; i < children.size(); i++) {
					((FrameInfo) children.elementAt(i)).restoreHistory(queue);
				}
				return;
			}
			clearFrames();
			frameset = true;
			colSizes = f.colSizes;
			colTypes = f.colTypes;
			rowSizes = f.rowSizes;
			rowTypes = f.rowTypes;
			try {
				setDocumentBaseString(f.url);
			}
			catch (MalformedURLException e) {
			}
			for (int i = 0; i < f.index; i++) {
				FrameInfo cf = new FrameInfo(parent, "temp");
				children.addElement(cf);
				cf.restoreHistory(queue);
			}
		}
		else {
			setCurrentLocation(f.url, null, f.position);
		}
	}

	/**
	 * Depth-first search that stops at the first match, so with duplicate names the earliest node
	 * in tree order wins; returns null when none matches.
	 */
	FrameInfo findFrame(String name) {
		if (name.equals(this.name)) return this;
		FrameInfo fi = null;
		if (frameset) {
			int i = 0;
			int n = children.size();
			while (i < n && fi == null) {
				fi = ((FrameInfo) children.elementAt(i)).findFrame(name);
				i++;
			}
		}
		return fi;
        }

	FontInfo getFontInfo() {
	    return parent.getFontInfo();
        }

        String getEncoding() {
	    return parent.getEncoding();
        }

	String getName() {
		return name;
        }

	/**
	 * Only the frame named "_top" passes its title on to the Document.
	 */
	void setDocumentTitle(String title) {
		if ("_top".equals(name)) {
			parent.setDocumentTitle(title);
		}
        }

	URL getDocumentBase() {
		return documentBase;
        }

	void setDocumentBase(URL documentBase) {
		this.documentBase = documentBase;
		updatingBase = true;
		if ("_top".equals(name)) {
			parent.firePropertyChange("documentBase",
			    null, getDocumentBaseString());
        	}
        	updatingBase = false;
        }

	String getDocumentBaseString() {
		if (documentBase == null) return "";
		return documentBase.toString();
        }

	/**
	 * Resolves the address against the current base, so a relative path only works once a base
	 * exists; the first address must be absolute. The old base is kept in previousBase.
	 */
	void setDocumentBaseString(String url) throws MalformedURLException {
		if (updatingBase) return;
		previousBase = documentBase;
		if (documentBase == null) documentBase = new URL(url);
		else documentBase = new URL(documentBase, url);
		setDocumentBase(documentBase);
        }

        void reset() {
		clearFrames();
		frameset = true;
        }

        /**
         * A leaf staying in the same document with no forced encoding only moves to the new anchor
         * and re-lays out its scroll, without reloading; any other case clears the content and
         * reloads. A frameset is replaced by a single leaf through htmlAppend.
         */
        private void setCurrentLocation(String url, String encoding, Point position) {
		if (frameset) {
			/* clean up the frameset here when backing from frameset */
			htmlAppend(url, encoding);
			if (position != null) doc.setPendingScroll(position);
                }
		else {
			URL u = null;
			try {
				u = new URL(documentBase, url);
			}
			catch (MalformedURLException e) { }

			// u stays null if the address cannot be resolved, and that result is passed to
			// isSameDocument as is.
			if (encoding == null && BrowserTools.isSameDocument(u, documentBase)) {
				previousBase = documentBase;
				setDocumentBase(u);
				doc.rememberAnchor(documentBase);
				if (position != null) doc.setPendingScroll(position);
				doc.layoutScroll(false);
			}
			else {
				htmlClear();
				htmlAppend(url, encoding);
				if (position != null) doc.setPendingScroll(position);
			}
                }
        }

        void setCurrentLocation(String url, String encoding) {
		setCurrentLocation(url, encoding, null);
        }

	/** Actually clears the HTML Document structure */
	void htmlClear() {
		// A frameset becomes a single leaf with a fresh DocumentFrame; an existing leaf is emptied
		// and scrolled to the top instead.
		if (frameset) {
			/* clean up the frameset here when backing from frameset */
			clearFrames();
			frameset = false;
			doc = new DocumentFrame(this, 0);
			parent.add(doc);
			parent.validate();
                }
		else {
			doc.clearContent();
			doc.scrollToTop();
		}
		setDocumentTitle("empty");
        }

	void dispose() {
		clearFrames();
        }

	void htmlAppend(String htmlText) {
		if (frameset) {
			htmlClear();
		}
		// The string's length is passed as the content length, so progress for inline HTML is
		// known in advance; the reader variant below passes -1 for unknown.
		doc.htmlAppend(new StringReader(htmlText), "text/html", htmlText.length());
        }

	void htmlAppend(Reader reader, String encoding) {
		if (frameset) {
			htmlClear();
		}
		doc.htmlAppend(reader, encoding, -1);
        }

	/**
	 * A malformed address shows an inline error page instead of throwing.
	 */
	void htmlAppend(String url, String encoding) {
		if (frameset) {
			htmlClear();
		}
		try {
			setDocumentBaseString(url);
		}
		catch (MalformedURLException e) {
			htmlAppend("Malformed URL :" + url + "<br>cannot load");
			return;
		}
		setDocumentTitle(getDocumentBaseString());
		LexCache cache = Browser.getCache();
		// The cache is looked up by address only, so it is skipped whenever an encoding is forced.
		if (cache != null && documentBase != null && encoding == null) {
			LexCacheCell cell = cache.getCell(documentBase);
			if (cell != null) {
				doc.htmlAppend(cell, cell.getKey(), cell.getLength());
				doc.rememberAnchor(documentBase);
				return;
			}
		}
		doc.htmlAppend(documentBase, encoding);
        }

	void htmlWait(boolean wait) {
		if (doc != null) doc.htmlWait(wait);
        }

	void htmlInterrupt() {
		if (doc != null) doc.htmlInterrupt();
        }

	void printDoc(PrintJob printJob) {
		if (frameset || doc == null) return;
		doc.printDoc(printJob);
        }

	void setScrollMode(int scrollMode) {
		if (doc != null) doc.setScrollMode(scrollMode);
		for (int i = 0; i < children.size(); i++) {
			((FrameInfo) children.elementAt(i)).setScrollMode(scrollMode);
		}
        }

	void setScrollPosition(int x, int y) {
		if (frameset || doc == null) return;
		doc.setScrollPosition(x, y);
        }

	Point getScrollPosition() {
		if (frameset || doc == null) return new Point(0, 0);
		return doc.getScrollPosition();
        }

	Dimension getDocumentSize() {
		if (frameset || doc == null) return new Dimension(0, 0);
		return doc.getDocumentSize();
        }

	Dimension getViewportSize() {
		if (frameset || doc == null) return new Dimension(0, 0);
		return doc.getViewportSize();
        }

        /**
         * The new set is named after the innermost open set, or this node when none is open, but
         * it is only attached when popFrameset closes it.
         */
        void pushFrameset (int [] colSizes, int [] colTypes, int [] rowSizes, int [] rowTypes) {
		FrameInfo parent = this;
		if (!frameStack.empty()) parent = (FrameInfo) frameStack.peek();
		FrameInfo child = new FrameInfo(
			this.parent, generateName(parent), colSizes, colTypes, rowSizes, rowTypes);
		frameStack.push(child);
        }

        /**
         * Closing a nested set attaches it to the enclosing open set. Closing the outermost one
         * adds it to this node's children, after clearing any earlier ones, and removes a leaf's
         * DocumentFrame from the Document.
         */
        void popFrameset () {
		if (!frameStack.empty()) {
			FrameInfo child = (FrameInfo) frameStack.pop();
			if (!frameStack.empty()) {
				((FrameInfo) frameStack.peek()).addChild(child);
	        	}
			else {
				if (frameset) clearFrames();
				frameset = true;
				children.addElement(child);
				if (doc != null) {
					parent.remove(doc);
					// doc is nulled and the layout validated before clearContent, so the frame
					// being cleared is already detached.
					DocumentFrame df = doc;
					doc = null;
					parent.validate();
					df.clearContent();
				}
			}
	        }
        }

        /**
         * Negative scrolling becomes 0; if both margins are negative both default to 10, otherwise
         * each negative margin becomes 0. A frame beyond the grid's capacity is dropped: with 2
         * columns and 3 rows, the seventh frame is ignored.
         */
        void addFrame (String src, String name, int marginWidth, int marginHeight, int scrolling) {
		FrameInfo parent = this;
		if (!frameStack.empty()) parent = (FrameInfo) frameStack.peek();

		URL url = null;
		try {
			if (scrolling < 0) scrolling = 0;
			if (marginWidth < 0 && marginHeight < 0) {
				marginWidth = marginHeight = 10;
			}
			else {
				if (marginWidth < 0) marginWidth = 0;
				if (marginHeight < 0) marginHeight = 0;
        		}
			url = new URL(getDocumentBase(), src);

			/* if the number of ocurrences is greater than */
			/* the number of cols and rows */
			if (parent.children.size() >= (parent.colSizes.length *
				parent.rowSizes.length)) return;

			if (name == null) name = generateName(parent);

			final FrameInfo child = new FrameInfo(
			    this.parent, url.toString(), name, null,
			    marginWidth, marginHeight, scrolling);

			parent.addChild(child);
		}
		catch (MalformedURLException e) {
			/* keep the grid cell; the frame itself shows the load error */
			if (parent.children.size() >= (parent.colSizes.length *
				parent.rowSizes.length)) return;
			if (name == null) name = generateName(parent);
			parent.addChild(new FrameInfo(this.parent, src, name, null,
			    marginWidth, marginHeight, scrolling));
		}
        }

	/**
	 * Ignored on a leaf and once every grid cell is taken.
	 */
	private void addChild(FrameInfo child) {
		if (!frameset) return;
		if (children.size() < (colSizes.length * rowSizes.length)) {
		    children.addElement(child);
                }
        }

        /**
         * Recursively removes each leaf's DocumentFrame from the Document and empties every child
         * list.
         */
        private void clearFrames () {
		if (frameset) {
			int n = children.size();
			for (int i = 0; i < n; i++) {
				((FrameInfo) children.elementAt(i)).clearFrames();
			}
			children = new Vector();
		}
		else {
			if (doc != null) {
				doc.clearContent();
				parent.remove(doc);
				doc = null;
			}
		}
		nameCounter = 0;
	}

	void doLayout(int x, int y, int w, int h) {
		if (frameset) {
			layoutChildren(x, y, w, h);
        	}
		else {
			if (doc != null) doc.setBounds(x, y, w, h);
		}
        }

	/**
	 * Percentage and pixel tracks are sized first. The remaining width is split among relative
	 * tracks by weight; if there are none, or nothing is left, the remainder is added to or taken
	 * from the other tracks in proportion to their size. Example: w=400 with 100 pixels, 25%,
	 * weight 1 and weight 3 gives 100, 100, 50 and 150.
	 */
	private void layoutChildren(int x, int y, int w, int h) {
		int [] colw = new int[colSizes.length];
		int [] rowh = new int[rowSizes.length];

		int w1 = w;
		int sum = 0; //for relative cols.
		//compute percentage and absolute sizes first
                for (int i = 0; i < colSizes.length; i++) {
			if (colTypes[i] == 1) { // percentage
				int iw = (colSizes[i] * w) / 100;
				w1 -= iw;
				colw[i] = iw;
                        } else if (colTypes[i] == 2) { // relative
				sum += colSizes[i];
				colw[i] = 0;
			} else { // absolute pixels
				w1 -= colSizes[i];
				colw[i] = colSizes[i];
			}
		}

		if (w1 > 0 && sum > 0) {
			for (int i = 0; i < colSizes.length; i++) {
				// compute relative
				if (colTypes[i] == 2) {
					colw[i] = (w1 * colSizes[i]) / sum;
				}
			}
		} else if (w1 != 0) {
			/* spread the remaining space proportionally */
			for (int i = 0; i < colSizes.length; i++) {
				// Example: w=500 with two 50% columns and one 100-pixel column gives 250, 250 and
				// 100, so w1=-100; each 250 changes by -100*250/600 = -41 and the 100 by -16.
				int addition = (w1 * colw[i]) / (w - w1);
				colw[i] = colw[i] + addition;
			}
		}

		int h1 = h;
		sum = 0;
		//compute percentage and absolute sizes first
                for (int i = 0; i < rowSizes.length; i++) {
			if (rowTypes[i] == 1) { // percentage
				int rh = (rowSizes[i] * h) / 100;
				h1 -= rh;
				rowh[i] = rh;
			} else if (rowTypes[i] == 2) { // relative
				sum += rowSizes[i];
				rowh[i] = 0;
			} else { // absolute pixels
				h1 -= rowSizes[i];
				rowh[i] = rowSizes[i];
			}
		}
		if (h1 > 0 && sum > 0) {
			for (int i = 0; i < rowSizes.length; i++) {
				// compute relative
				if (rowTypes[i] == 2)
					rowh[i] = (h1 * rowSizes[i]) / sum;
			}
		} else if (h1 != 0) {
			for (int i = 0; i < rowSizes.length; i++) {
				int addition = (h1 * rowh[i]) / (h - h1);
				rowh[i] = rowh[i] + addition;
			}
		}

                // Children fill cells left to right, moving to the next row after the last column.
                int nc = 0, nr = 0;
		int nx = x;
		int ny = y;
                int len = children.size();
                for (int i = 0; i < len; i++) {
                        ((FrameInfo) children.elementAt(i)).doLayout(nx, ny, colw[nc], rowh[nr]);
			nx += colw[nc];
			nc++;
                        if (nc >= colw.length) {
                                nc = 0;
				nx = x;
				ny += rowh[nr];
                                nr++;
                        }
                }

	}

	int search(int base, String text) {
		if (frameset) return -1;
		return doc.search(base, text);
        }

	String getSelectedText() {
		if (frameset || doc == null) return null;
		return doc.getSelectedText();
        }

        String getParsingProgress() {
		return parsingProgress;
        }

	/**
	 * Repaints once everything is read; the event text has the form "read length name".
	 */
	void setParsingProgress(int totalRead, int contentLength) {
		if (totalRead == contentLength && doc != null) {
			doc.repaint();
        	}
		parsingProgress = (new StringBuffer())
		    .append(totalRead).append(" ").append(contentLength).append(" ").append(name)
		    .toString();
		parent.firePropertyChange("parsingProgress", null, parsingProgress);
        }

	/**
	 * A "_self" target becomes this frame's name, and a bare "#anchor" is prefixed with the
	 * current file before resolving; if resolving fails, href is sent as it was.
	 */
	void notifyMouseOverLink(int type, String href, String target, String tag, MouseEvent e) {
		if (target.equals("_self")) target = name;
		try {
			if (href.startsWith("#")) {
				href = documentBase.getFile() + href;
			}
			href = new URL(documentBase, href).toString();
		}
		catch (MalformedURLException e1) {
		}
		MouseOverLinkEvent ee = new MouseOverLinkEvent(type, href, target, tag, e);
		parent.fireMouseOverLink(ee);
        }

        /**
         * Only the frame the Document reports as current announces its scroll position.
         */
        void fireScrollPosition() {
		if (parent.getCurrentFrame().equals(name)) {
		    parent.firePropertyChange("scrollPosition", null, getScrollPosition());
		}
	}

	void showStatus(String status) {
		parent.setStatusString(status);
        }

	void processEvent(AWTEvent event) {
		parent.processEvent(event);
        }

	URL getPreviousBase() {
		return previousBase;
        }

	int getMarginWidth() {
		return marginWidth;
        }

	int getMarginHeight() {
		return marginHeight;
        }

        /**
         * Names have the form parentName#n, with n counting per parent; for example, children of
         * "_top" get "_top#0", then "_top#1".
         */
        private String generateName (FrameInfo parent) {
		String s =  (new StringBuffer())
			.append(parent.getName()).append("#").append(parent.nameCounter).toString();
		parent.nameCounter++;
		return s;
        }

}
