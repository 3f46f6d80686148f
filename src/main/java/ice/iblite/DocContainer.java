/*
 * Displays a parsed document as a linked chain of boxes and handles its loading, painting,
 * scrolling, searching, text selection and mouse input. The Parser, fed by parseStream or by a
 * ProcessURL started from loadUrl or addNotify, hands boxes to addBox, which links them into a
 * list headed by firstBox, or passes them to the table on top of the table stack. VisDocument lays
 * out and paints that chain, while this panel tracks the scroll offset, embedded components and
 * background image. The ready flag and waitLock let htmlWait block callers until loading ends.
 * load and unload toggle the loaded/stopped pair, so each only acts when the other ran last.
 */
package ice.iblite;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.IOException;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.RepaintManager;

/**
 * Scroll offsets are in document coordinates: a view point plus (scrollX, scrollY) gives the
 * document point, and a box offset minus them gives its place on screen.
 */
class DocContainer extends JPanel implements MouseListener, MouseMotionListener {
	private boolean loaded = false;
	private boolean stopped = true;
	/**
	 * Box where the previous findBreak scan stopped, so successive page breaks resume there
	 * instead of rescanning from firstBox.
	 */
	private Box scanBox;
	/**
	 * Box of the most recent search hit; its hashCode is the handle that lets search continue from
	 * it.
	 */
	private Box lastMatch;
	private ProcessURL urlProcess;
	private Parser parser;
	private FontInfo fontInfo;
	private Image background;
	private boolean backgroundTiled = false;
	private Color contrastBackground = Color.white;
	private Color contrastForeground = Color.black;
	private Box firstBox;
	private Box tailBox;
	private int boxCount;
	private Vector imageMaps;
	private MediaTracker mediaTracker;
	private Vector loadedImages;
	private Vector componentBoxes;
	private Vector componentList;
	private Box hoverBox;
	private VisDocument visDocument;
	private DocumentFrame frame;
	private FrameInfo frameInfo;
	/**
	 * Target scroll offsets that paintComponent moves scrollX/scrollY towards, copying pixels
	 * already on screen instead of repainting everything.
	 */
	private int targetX;
	private int targetY;
	private int scrollX;
	private int scrollY;
	/**
	 * -10000 marks that no right-button pan drag is in progress; mouseDragged sets it and
	 * mouseReleased resets it.
	 */
	private int dragStartX = -10000;
	private int dragStartY;
	/**
	 * Box whose repaint was last requested by repaintBox; paintComponent paints just that box when
	 * the clip matches its bounds.
	 */
	private Box dirtyBox;
	private boolean optimizedDrawing = true;
	private Stack tableStack;
	private BoxTable currentTable;
	private Box lastAddedBox;
	private Cursor linkCursor;
	private Cursor defaultCursor;
	private Cursor waitCursor;
	private Cursor currentCursor;
	private boolean ready = false;
	private Object waitLock = new Object();
	DocContainer(FrameInfo info, DocumentFrame frame) {
		super();
		setOpaque(true);
		setLayout(null);
		frameInfo = info;
		this.frame = frame;
		fontInfo = info.getFontInfo();
		linkCursor = new Cursor(Cursor.HAND_CURSOR);
		defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);
		waitCursor = new Cursor(Cursor.WAIT_CURSOR);
		currentCursor = defaultCursor;
		addMouseListener(this);
		addMouseMotionListener(this);
		load();
	}
	/**
	 * Resets all per-document state and creates a fresh Parser and VisDocument; it runs only after
	 * unload (or at construction), otherwise it does nothing.
	 */
	void load() {
		if (!loaded && stopped) {
			loaded = true;
			stopped = false;
			firstBox = null;
			tailBox = null;
			boxCount = 0;
			lastAddedBox = null;
			hoverBox = null;
			background = null;
			backgroundTiled = false;
			imageMaps = new Vector();
			tableStack = new Stack();
			currentTable = null;
			componentBoxes = new Vector();
			componentList = new Vector();
			mediaTracker = new MediaTracker(this);
			loadedImages = new Vector();
			targetY = 0;
			targetX = 0;
			scrollY = 0;
			scrollX = 0;
			parser = new Parser(frameInfo, this);
			visDocument = new VisDocument(frame, frameInfo.getMarginWidth(), frameInfo.getMarginHeight());
			urlProcess = null;
			// A new empty document counts as ready, so htmlWait does not block before anything is
			// loaded.
			setReady(true, false);
		}
	}
	/**
	 * Frees tracked images and a tiled background, stops the URL loader, layout and parser, hides
	 * active boxes and removes embedded components; it acts only when load ran last.
	 */
	void unload() {
		if (loaded && !stopped) {
			loaded = false;
			stopped = true;
			if (background != null && backgroundTiled) {
				backgroundTiled = false;
				background.flush();
			}
			for (int i = 0; i < loadedImages.size(); i++) {
				Image image = (Image)loadedImages.elementAt(i);
				mediaTracker.removeImage(image);
				image.flush();
			}
			loadedImages.removeAllElements();
			if (urlProcess != null) {
				urlProcess.stop();
				urlProcess = null;
			}
			visDocument.stop();
			setReady(true, false);
			parser.terminate();
			Box box = firstBox;
			while (box != null) {
				if (box instanceof ActiveBox) {
					((ActiveBox)box).activeHide();
				}
				box = box.getNext();
			}
			removeAll();
		}
	}
	/**
	 * Blocks on waitLock until setReady(true, ...) notifies it, then optionally waits for every
	 * image added through trackImage. Interrupts are swallowed, so the ready loop keeps waiting.
	 */
	void htmlWait(boolean downloadImages) {
		synchronized (waitLock) {
			while (!isReady()) {
				try {
					waitLock.wait();
				} catch (InterruptedException ie) {}
			}
		}
		if (downloadImages) {
			try {
				mediaTracker.waitForAll();
			} catch (InterruptedException ie) {}
		}
	}
	/**
	 * The content type has ';' replaced by a space so that Tag can read the charset parameter as
	 * an attribute, e.g. "text/html; charset=utf-8" yields the encoding "utf-8". If parsing cannot
	 * start, readiness is restored so waiters are released.
	 */
	void parseStream(Reader in, String contentType, int contentLength) {
		try {
			setReady(false, false);
			Tag ct = new Tag(contentType.replace(';', ' '));
			String encoding = ct.getAttribute("charset");
			parser.startParsing(in, contentType, null, contentLength, encoding);
		} catch (IOException ie) {
			setReady(true, false);
		}
		visDocument.invalidate();
		doLayout();
	}
	/**
	 * Shows the wait cursor until setReady(true, ...) restores the default one. The loader starts
	 * at once only when visible; otherwise addNotify starts it once the panel is added.
	 */
	void loadUrl(URL url, String postData) {
		setReady(false, false);
		currentCursor = waitCursor;
		if (getCursor() != currentCursor) {
			setCursor(currentCursor);
		}
		urlProcess = new ProcessURL(frameInfo, this, parser, url, postData);
		if (isVisible()) {
			urlProcess.start();
		}
	}
	/**
	 * Stops the loader and parser, marks the document ready to release waiters, and tells every
	 * active box to interrupt.
	 */
	void htmlInterrupt() {
		if (urlProcess != null) {
			urlProcess.stop();
			urlProcess = null;
		}
		parser.stopParsing();
		setReady(true, false);
		Box box = firstBox;
		while (box != null) {
			if (box instanceof ActiveBox) {
				((ActiveBox)box).activeInterrupt();
			}
			box = box.getNext();
		}
	}
	boolean isReady() {
		return ready;
	}
	/**
	 * Going ready restores the default cursor and wakes threads waiting on both the VisDocument
	 * monitor and waitLock; with startActive, every active box in the chain is also shown. Going
	 * not ready only clears the flag.
	 */
	void setReady(boolean ready, boolean startActive) {
		this.ready = ready;
		if (ready) {
			currentCursor = defaultCursor;
			if (getCursor() != currentCursor) {
				setCursor(currentCursor);
			}
			synchronized (visDocument) {
				visDocument.notifyAll();
			}
			synchronized (waitLock) {
				waitLock.notifyAll();
			}
			if (startActive) {
				Box box = firstBox;
				while (box != null) {
					if (box instanceof ActiveBox) {
						((ActiveBox)box).activeShow();
					}
					box = box.getNext();
				}
			}
		}
	}
	/**
	 * Drawing counts as optimized only if the panel and every layered pane above it report
	 * optimized drawing and bit 1 of Document.documentFlags is clear.
	 */
	public void addNotify() {
		super.addNotify();
		if ((Document.documentFlags & 1) == 0) {
			optimizedDrawing = true;
			JComponent c = this;
			while (c != null) {
				optimizedDrawing &= c.isOptimizedDrawingEnabled();
				c = JLayeredPane.getLayeredPaneAbove(c);
			}
		} else {
			optimizedDrawing = false;
		}
		if (urlProcess != null) {
			urlProcess.start();
		}
	}
	/**
	 * Tables nest through a stack: a non-null table pushes the current one (possibly null) and
	 * becomes current, a null argument pops back to the enclosing table, or to none when the stack
	 * is empty.
	 */
	void setTable(BoxTable table) {
		if (table == null) {
			if (tableStack.empty()) {
				currentTable = null;
			} else {
				currentTable = (BoxTable)tableStack.pop();
			}
		} else {
			tableStack.push(currentTable);
			currentTable = table;
		}
	}
	BoxTable getTable() {
		return currentTable;
	}
	/**
	 * Inside a table the box goes to that table; otherwise it is appended to the top-level chain
	 * in O(1) through tailBox.
	 */
	void addBox(Box newBox) {
		if (currentTable != null) {
			currentTable.addBox(newBox);
		} else {
			if (firstBox == null) {
				tailBox = newBox;
				firstBox = newBox;
				boxCount = 1;
				// The first top-level box triggers an immediate layout so the document starts
				// showing content.
				if (isVisible()) {
					visDocument.invalidate();
					doLayout();
				}
			} else {
				tailBox.setNext(newBox);
				tailBox = newBox;
				boxCount++;
				// True while bit 8 of the count is set, e.g. counts 256 to 511 and 768 to 1023, so
				// during those ranges each added box wakes threads waiting on the VisDocument
				// monitor.
				if ((boxCount & 0x0100) == 256) {
					synchronized (visDocument) {
						visDocument.notifyAll();
					}
				}
			}
		}
		lastAddedBox = newBox;
	}
	Box getLastAddedBox() {
		return lastAddedBox;
	}
	/**
	 * The component is placed at its box's offset minus the scroll offset; componentBoxes and
	 * componentList stay index-aligned so syncComponents can move each one with its box.
	 */
	void addComponent(Box box, Component component) {
		if (component != null) {
			add(component);
			componentBoxes.addElement(box);
			componentList.addElement(component);
			component.setLocation(box.getOffset().x - scrollX, box.getOffset().y - scrollY);
		}
	}
	/**
	 * Maps are keyed by the URL of "#name" against the document base, so findImageMap can match a
	 * usemap value such as "#nav" by resolving it the same way. A malformed URL yields null.
	 */
	ImageMap createImageMap(String name) {
		try {
			URL url = new URL(getDocumentBase(), "#" + name);
			ImageMap imageMap = new ImageMap(url);
			imageMaps.addElement(imageMap);
			return imageMap;
		} catch (MalformedURLException use) {
			return null;
		}
	}
	ImageMap findImageMap(String mapName) {
		try {
			URL url = new URL(getDocumentBase(), mapName);
			for (int i = 0; i < imageMaps.size(); i++) {
				ImageMap imageMap = (ImageMap)imageMaps.elementAt(i);
				if (url.equals(imageMap.getURL())) {
					return imageMap;
				}
			}
		} catch (MalformedURLException ex) {
		}
		return null;
	}
	/**
	 * Loads the background image and registers it for tracking; prepareImage makes imageUpdate on
	 * this panel receive its progress, which later replaces it with a tiled copy. Any failure
	 * leaves no background.
	 */
	void loadImage(String filename) {
		try {
			URL bgURL = new URL(getDocumentBase(), filename);
			background = new BrowserURLLoader(bgURL).getImage();
			backgroundTiled = false;
			trackImage(background);
			prepareImage(background, this);
		} catch (Exception e) {
			background = null;
		}
	}
	Image getBackgroundImage() {
		return background;
	}
	void trackImage(Image image) {
		loadedImages.addElement(image);
		mediaTracker.addImage(image, 0);
	}
	void refresh() {
		visDocument.invalidate();
		doLayout();
	}
	/**
	 * Lays out the box chain at the current viewport width, passed twice to VisDocument.doLayout.
	 */
	public void doLayout() {
		super.doLayout();
		int documentWidth = frame.getViewportSize().width;
		visDocument.doLayout(firstBox, boxCount, documentWidth, documentWidth);
	}
	Dimension getContentSize() {
		return new Dimension(visDocument.getSize());
	}
	URL getDocumentBase() {
		return frameInfo.getDocumentBase();
	}
	Font getFont(int style) {
		return fontInfo.getFont(style);
	}
	public FontMetrics getFontMetrics(int style) {
		return fontInfo.getFontMetrics(style);
	}
	Color getContrastBackground() {
		return contrastBackground;
	}
	Color getContrastForeground() {
		return contrastForeground;
	}
	/**
	 * Returns null when the URL names another file or has no fragment, the offset of the first box
	 * whose findAnchor matches the fragment, and (0,0) when no box matches.
	 */
	Point getAnchorPoint(URL url) {
		if (!url.sameFile(getDocumentBase())) {
			return null;
		}
		String ref = url.getRef();
		if (ref == null) {
			return null;
		}
		Box anchorBox = null;
		Box box = firstBox;
		while ((box != null) && (anchorBox == null)) {
			anchorBox = box.findAnchor(ref);
			box = box.getNext();
		}
		if (anchorBox != null) {
			return anchorBox.getOffset();
		} else {
			return new Point(0,0);
		}
	}
	/**
	 * Moves each embedded component to its box's place for the current scroll offset, then marks
	 * the components and this panel completely clean so RepaintManager does not queue repaints for
	 * those moves.
	 */
	void syncComponents() {
		RepaintManager rm = RepaintManager.currentManager(this);
		if (rm != null && componentBoxes != null) {
			int count = componentBoxes.size();
			for (int i = 0; i < count; i++) {
				Box box = (Box)componentBoxes.elementAt(i);
				Component component = (Component)componentList.elementAt(i);
				component.setLocation(box.getOffset().x - scrollX, box.getOffset().y - scrollY);
				if (component instanceof JComponent) {
					rm.markCompletelyClean((JComponent)component);
				}
			}
			if (count > 0) {
				rm.markCompletelyClean(this);
			}
		}
	}
	Point getScrollPosition() {
		return new Point(scrollX, scrollY);
	}
	/**
	 * Components are realigned before every full repaint so they track the current scroll offset.
	 */
	public void repaint() {
		syncComponents();
		super.repaint();
	}
	/**
	 * Without its own scroll pane, this panel scrolls by updating the offsets, realigning
	 * components and repainting the whole viewport; with a scroll pane it returns at once.
	 * Clearing dirtyBox keeps paintComponent off the single-box path.
	 */
	void scrollTo(int x, int y) {
		dirtyBox = null;
		if (frame.hasScrollPane()) {
			return;
		}
		if (scrollX != x || scrollY != y) {
			targetX = x;
			targetY = y;
			int viewportWidth = frame.getViewportSize().width;
			int viewportHeight = frame.getViewportSize().height;
			Rectangle scrollRect = new Rectangle(0, 0, viewportWidth, viewportHeight);
			Rectangle repaintRect = new Rectangle(scrollRect);
			if (targetY != scrollY) {
				if (targetY > scrollY) {
					int scrollDelta = targetY - scrollY;
					if (scrollDelta < viewportHeight) {
						scrollRect = new Rectangle(0, viewportHeight - scrollDelta, viewportWidth, scrollDelta);
					}
				} else {
					int scrollDelta = scrollY - targetY;
					if (scrollDelta < viewportHeight) {
						scrollRect = new Rectangle(0, 0, viewportWidth, scrollDelta);
					}
				}
			} else if (targetX != scrollX) {
				if (targetX > scrollX) {
					int scrollDelta = targetX - scrollX;
					if (scrollDelta < viewportWidth) {
						scrollRect = new Rectangle(viewportWidth - scrollDelta, 0, scrollDelta, viewportHeight);
					}
				} else {
					int scrollDelta = scrollX - targetX;
					if (scrollDelta < viewportWidth) {
						scrollRect = new Rectangle(0, 0, scrollDelta, viewportHeight);
					}
				}
			}
			int oldScrollX = scrollX;
			scrollX = targetX;
			int oldScrollY = scrollY;
			scrollY = targetY;
			syncComponents();
			repaint(repaintRect);
		}
	}
	/**
	 * Sets both current and target offsets, so paintComponent does no pixel copy and repaints
	 * fully, then reports the new position.
	 */
	void jumpTo(int x, int y) {
		if (frame.hasScrollPane()) {
			return;
		}
		scrollX = x;
		targetX = x;
		scrollY = y;
		targetY = y;
		syncComponents();
		repaint();
		frameInfo.fireScrollPosition();
	}
	/**
	 * A pending dirtyBox is painted alone only when the clip is exactly that box's screen
	 * rectangle; any other clip discards it and paints normally.
	 */
	public void paintComponent(Graphics g) {
		if (dirtyBox != null) {
			Box box = dirtyBox;
			Point offset = box.getOffset();
			Dimension size = box.size();
			int x = offset.x - scrollX;
			int y = offset.y - scrollY;
			Rectangle cullRect = g.getClipBounds();
			if (cullRect.x == x && cullRect.y == y
			&& cullRect.width == size.width
			&& cullRect.height == size.height) {
				Graphics g2 = g.create();
				g2.clipRect(x, y, size.width, size.height);
				paintBackground(g2);
				// The box paints in its own coordinates, so the graphics origin is moved to its
				// screen corner after clipping.
				g2.translate(x, y);
				box.paint(g2);
				g2.dispose();
				dirtyBox = null;
				return;
			}
			dirtyBox = null;
		}
		boolean scrolled = false;
		if (frame.hasScrollPane()) {
			paintBackground(g);
			visDocument.paint(g, scrollX, scrollY);
			return;
		}
		int viewportWidth = frame.getViewportSize().width;
		int viewportHeight = frame.getViewportSize().height;
		// When scrolling down by less than a viewport, the visible pixels are shifted and only the
		// exposed strip is repainted; e.g. with height 400 and a 30 pixel step, rows 30 to 399
		// move up 30 and the clip becomes rows 370 to 399. A step of a viewport or more repaints
		// the whole clip. Vertical movement is handled before horizontal.
		if (scrollY != targetY) {
			if (targetY > scrollY) {
				int scrollDelta = targetY - scrollY;
				if (scrollDelta < viewportHeight) {
					g.copyArea(0, scrollDelta, viewportWidth, viewportHeight - scrollDelta, 0, -scrollDelta);
					g.setClip(new Rectangle(0, viewportHeight - scrollDelta, viewportWidth, scrollDelta));
				}
			} else {
				int scrollDelta = scrollY - targetY;
				if (scrollDelta < viewportHeight) {
					g.copyArea(0, 0, viewportWidth, viewportHeight - scrollDelta, 0, scrollDelta);
					g.setClip(new Rectangle(0, 0, viewportWidth, scrollDelta));
				}
			}
			scrollY = targetY;
			scrolled = true;
		} else if (scrollX != targetX) {
			if (targetX > scrollX) {
				int scrollDelta = targetX - scrollX;
				if (scrollDelta < viewportWidth) {
					g.copyArea(scrollDelta, 0, viewportWidth - scrollDelta, viewportHeight, -scrollDelta, 0);
					g.setClip(new Rectangle(viewportWidth - scrollDelta, 0, scrollDelta, viewportHeight));
				}
			} else {
				int scrollDelta = scrollX - targetX;
				if (scrollDelta < viewportWidth) {
					g.copyArea(0, 0, viewportWidth - scrollDelta, viewportHeight, scrollDelta, 0);
					g.setClip(new Rectangle(0, 0, scrollDelta, viewportHeight));
				}
			}
			scrollX = targetX;
			scrolled = true;
		}
		paintBackground(g);
		visDocument.paint(g, scrollX, scrollY);
		if (scrolled) {
			frameInfo.fireScrollPosition();
		}
	}
	/**
	 * Tiles start at or left of and above the clip so the pattern stays anchored to the document;
	 * e.g. scrollX 100, clip x 0 and width 64 give (-100) % 64 = -36, the first tile starting at x
	 * = -36. Without a tiled image the clip is filled with the background colour.
	 */
	private void paintBackground(Graphics g) {
		Rectangle cullRect = g.getClipBounds();
		if (background != null && backgroundTiled) {
			int width = background.getWidth(this);
			int height = background.getHeight(this);
			int startX = (-scrollX - cullRect.x) % width + cullRect.x;
			int startY = (-scrollY - cullRect.y) % height + cullRect.y;
			for (int y = startY; y < (cullRect.y + cullRect.height); y += height) {
				for (int x = startX; x < (cullRect.x + cullRect.width); x += width) {
					g.drawImage(background, x, y, getBackground(), this);
				}
			}
		} else if (cullRect != null) {
			g.setColor(getBackground());
			g.fillRect(cullRect.x, cullRect.y, cullRect.width, cullRect.height);
		}
	}
	/**
	 * Once the background reports flag bit 0x20, it is replaced by a tiled copy and repainted.
	 * Returning false once any of bits 0x20, 0x40 or 0x80 is present asks the image producer to
	 * stop sending updates for that image.
	 */
	public boolean imageUpdate(Image image, int flags, int x, int y, int width, int height) {
		if (image == background) {
			if ((flags & 0x0020) != 0) {
				background = tileImage(image);
				if (background != null) {
					backgroundTiled = true;
				}
				repaint();
			}
		}
		if ((flags & 0x00e0) != 0) {
			return false;
		}
		return true;
	}
	/**
	 * Images with a side of 64 pixels or less are repeated into one larger image so painting needs
	 * fewer drawImage calls: a side under 64 is repeated 1 + 63/side times, e.g. 10 pixels gives 7
	 * copies, 70 pixels. Images over 64 on both sides are returned as they are, and a non-positive
	 * size returns null.
	 */
	private Image tileImage(Image image) {
		int width = image.getWidth(null);
		int height = image.getHeight(null);
		if (width <= 0 || height <= 0) {
			return null;
		}
		if (width <= 64 || height <= 64) {
			int hscale;
			int vscale;
			if (width < 64) {
				hscale = 1 + 63 / width;
			} else {
				hscale = 1;
			}
			if (height < 64) {
				vscale = 1 + 63 / height;
			} else {
				vscale = 1;
			}
			Image tiled = createImage(hscale * width, vscale * height);
			Graphics g = tiled.getGraphics();
			for (int y = 0; y < vscale; y++) {
				for (int x = 0; x < hscale; x++) {
					g.drawImage(image, x * width, y * height, null);
				}
			}
			g.dispose();
			image.flush();
			image = tiled;
		}
		return image;
	}
	/**
	 * Only boxes overlapping the viewport are repainted; recording dirtyBox lets paintComponent
	 * paint just this box when the repaint clip equals its bounds. A null pointer during the check
	 * is ignored and no repaint is made.
	 */
	void repaintBox(Box box) {
		try {
			if (!isVisible()) {
				return;
			}
			Point point = box.getOffset();
			Dimension dimension = box.size();
			int viewX = point.x - scrollX;
			int viewY = point.y - scrollY;
			if (viewX < frame.getViewportSize().width
			&& viewY < frame.getViewportSize().height
			&& viewX + dimension.width > 0 && viewY + dimension.height > 0) {
				dirtyBox = box;
				if (optimizedDrawing) {
					repaint(viewX, viewY, dimension.width, dimension.height);
				} else {
					repaint(viewX, viewY, dimension.width, dimension.height);
				}
			}
		} catch (NullPointerException ex) {
		}
	}
	/**
	 * The contrast pair follows the brightest channel: e.g. (200, 30, 30) gives 200 > 128, so a
	 * white background and black foreground; (100, 100, 100) gives black and white.
	 */
	public void setBackground(Color color) {
		super.setBackground(color);
		int colorAverage = Math.max(Math.max(color.getRed(), color.getGreen()), color.getBlue());
		if (colorAverage > 128) {
			contrastBackground = Color.white;
			contrastForeground = Color.black;
		} else {
			contrastBackground = Color.black;
			contrastForeground = Color.white;
		}
	}
	/**
	 * Finds a y between start and start + minimum at which to break, preferring the bottom of a
	 * row of boxes. A row ends when a box's x is left of the previous box, and y becomes the
	 * tallest bottom seen so far. The scan stops when a table has a row top inside the range or a
	 * row bottom passes halfway; e.g. start 0 and minimum 1000 stop at the first row bottom over
	 * 500 once a box reaches past 1000. Otherwise, or on an out-of-range result, it falls back to
	 * start + minimum.
	 */
	int findBreak(int start, int minimum) {
		if (start == 0 || scanBox == null) {
			scanBox = firstBox;
		}
		Box box = scanBox;
		int bottom = -1;
		int y = start;
		int left = -1;
		while (box != null) {
			Point offset = box.getOffset();
			Dimension size = box.size();
			if (left > offset.x) {
				if (bottom > y) {
					y = bottom;
				}
				bottom = -1;
			}
			left = offset.x;
			if (offset.y + size.height > bottom || bottom < 0) {
				bottom = offset.y + size.height;
				if (y == start) {
					y = bottom;
				}
			}
			if (bottom > start + minimum) {
				if (box instanceof BoxTable) {
					int tableBreak = ((BoxTable)box).getRowTop(start + minimum);
					if (tableBreak > start && tableBreak < start + minimum) {
						y = tableBreak;
						break;
					}
				}
				if (y > start + minimum / 2) {
					break;
				}
			}
			box = box.getNext();
		}
		scanBox = box;
		if (box == null || y < 0 || y > start + minimum) {
			y = start + minimum;
		}
		return y;
	}
	String getSelectedText() {
		return extractText(firstBox);
	}
	/**
	 * Collects the selected text from box onward, inserting a newline when x moves back left or a
	 * line-break box is met (two for break type 2) and never two newlines in a row. Once selected
	 * text has been met, the first unselected box ends the scan.
	 */
	static String extractText(Box box) {
		StringBuffer buffer = new StringBuffer();
		boolean left = false;
		boolean separator = false;
		int x = -1;
		while (box != null) {
			if (box instanceof BoxTable) {
				buffer.append(((BoxTable)box).getSelectedText());
				if (buffer.length() > 1) {
					left = true;
				}
				separator = false;
			}
			if (box.isSelected()) {
				left = true;
				if (!separator && (x > box.getOffset().x || box instanceof BoxLineBreak)) {
					buffer.append("\n");
					if (box instanceof BoxLineBreak) {
						if (((BoxLineBreak)box).getBreakType() == 2) {
							buffer.append("\n");
						}
					}
					separator = true;
				}
				if (box instanceof BoxWord) {
					buffer.append(((BoxWord)box).getSelectedText());
					separator = false;
				}
			} else {
				if (left) {
					break;
				}
			}
			x = box.getOffset().x;
			box = box.getNext();
		}
		return buffer.toString();
	}
	/**
	 * Returns the first word box at which the search words match or the first table whose own
	 * search matches, or null at the end of the chain.
	 */
	static Box findMatch(Box box, String[] textList) {
		while (box != null) {
			if (box instanceof BoxWord) {
				if (matchesWords((BoxWord)box, textList)) {
					return box;
				}
			} else if (box instanceof BoxTable) {
				if (((BoxTable)box).search(textList)) {
					return box;
				}
			}
			box = box.getNext();
		}
		return box;
	}
	/**
	 * A single word matches as a substring. Several words must span consecutive word boxes: the
	 * first box ends with the first word, middle boxes equal theirs and the last starts with the
	 * last word; e.g. "quick brown fox" matches the boxes "the-quick", "brown", "foxes". Text is
	 * trimmed and lowercased, and search lowercases the words too.
	 */
	private static boolean matchesWords(BoxWord word, String[] textList) {
		int i;
		if (textList.length == 1
		&& word.getSelectedText().trim().toLowerCase().indexOf(textList[0]) >= 0) {
			return true;
		}
		for (i = 0; i < textList.length; i++) {
			String boxText = word.getSelectedText().trim().toLowerCase();
			if (i == 0) {
				if (!boxText.endsWith(textList[i])) {
					return false;
				}
			} else if (i == textList.length - 1) {
				if (!boxText.startsWith(textList[i])) {
					return false;
				}
			} else {
				if (!boxText.equals(textList[i])) {
					return false;
				}
			}
			if (i == textList.length - 1) {
				break;
			}
			if (word.getNext() == null) {
				return false;
			}
			if (!(word.getNext() instanceof BoxWord)) {
				return false;
			}
			word = (BoxWord)word.getNext();
		}
		return true;
	}
	/**
	 * Splits the text on whitespace into lowercased words and returns -1 when there are none. A
	 * handle equal to the last hit's hashCode continues after that hit, wrapping to the document
	 * start when nothing follows; any other handle restarts from the top.
	 */
	int search(int matchHandle, String text) {
		int i;
		setHighlighted(false);
		StringTokenizer tokenizer = new StringTokenizer(text);
		String words[] = new String[tokenizer.countTokens()];
		for (i = 0; tokenizer.hasMoreTokens() && i < words.length; i++) {
			words[i] = tokenizer.nextToken().trim().toLowerCase();
		}
		if (i < 1) {
			return -1;
		}
		if (matchHandle <= 0 || ((lastMatch == null) ||
			(lastMatch.hashCode() != matchHandle))) {
			i = 0;
			lastMatch = null;
		}
		Box box = null;
		if (lastMatch != null) {
			box = lastMatch;
			// A word hit is skipped so the same word is not found again; a table hit is passed
			// back to findMatch as it is.
			if (box instanceof BoxWord) {
				box = box.getNext();
			}
			box = findMatch(box, words);
		}
		if (box == null) {
			box = findMatch(firstBox, words);
		}
		if (box != null) {
			lastMatch = box;
			Point offset = box.getOffset();
			if (box instanceof BoxWord) {
				// One box is highlighted per search word, starting at the hit, and the view
				// scrolls to the hit, or to the table's anchor for table hits.
				for (i = 0; i < words.length && box != null; i++) {
					box.setSelected(true);
					box = box.getNext();
				}
			} else if (box instanceof BoxTable) {
				offset = ((BoxTable)box).getAnchor();
			}
			frame.setScrollPosition(offset.x, offset.y);
		} else {
			return -1;
		}
		return lastMatch.hashCode();
	}
	private void setHighlighted(boolean highlighted) {
		Box box = firstBox;
		while (box != null) {
			box.setSelected(highlighted);
			box = box.getNext();
		}
	}
	/**
	 * Mouse events go to the registered listeners first and are then forwarded to frameInfo.
	 */
	public void processMouseEvent(MouseEvent event) {
		super.processMouseEvent(event);
		frameInfo.processEvent(event);
	}
	public void processMouseMotionEvent(MouseEvent event) {
		super.processMouseMotionEvent(event);
		frameInfo.processEvent(event);
	}
	/**
	 * A release that ends a right-button pan is consumed; otherwise a release over a linked box
	 * reports the pointer leaving the link and then the link being clicked.
	 */
	public void mouseReleased(MouseEvent event) {
		if (dragStartX != -10000) {
			dragStartX = -10000;
			return;
		}
		int mx = event.getX() + scrollX;
		int my = event.getY() + scrollY;
		Box box = visDocument.mouseClicked(mx, my);
		if (box != null && box.getLink() != null) {
			frameInfo.notifyMouseOverLink(MouseOverLinkEvent.MOUSE_EXITED, box.getLink(), box.getLinkTargetFrame(), box.getOutputString(), event);
			frameInfo.notifyMouseOverLink(MouseOverLinkEvent.MOUSE_CLICKED, box.getLink(), box.getLinkTargetFrame(), box.getOutputString(), event);
		}
	}
	/**
	 * Only a press without the middle or right button clears the search or selection highlighting,
	 * and every press cancels any pan in progress.
	 */
	public void mousePressed(MouseEvent event) {
		if ((event.getModifiers() & (InputEvent.BUTTON2_MASK | InputEvent.BUTTON3_MASK)) == 0) {
			setHighlighted(false);
		}
		dragStartX = -10000;
	}
	public void mouseClicked(MouseEvent event) {
	}
	public void mouseEntered(MouseEvent event) {
	}
	public void mouseExited(MouseEvent event) {
	}
	/**
	 * Reports entering a link once per new hovered box and changes the cursor; moves within the
	 * same image-map box are reported too. Leaving all links restores the current cursor and
	 * reports the exit.
	 */
	public void mouseMoved(MouseEvent event) {
		int mx = event.getX() + scrollX;
		int my = event.getY() + scrollY;
		Box box = visDocument.mouseMoved(mx, my);
		if (box != null && box.getLink() != null) {
			if (box != hoverBox) {
				hoverBox = box;
				if (getCursor() != linkCursor) {
					setCursor(linkCursor);
				}
				frameInfo.notifyMouseOverLink(MouseOverLinkEvent.MOUSE_ENTERED, box.getLink(), box.getLinkTargetFrame(), box.getOutputString(), event);
				return;
			}
			if (box instanceof BoxImage) {
				BoxImage boxImage = (BoxImage)box;
				if (boxImage.hasImageMap()) {
					frameInfo.notifyMouseOverLink(MouseOverLinkEvent.MOUSE_MOVED, box.getLink(), box.getLinkTargetFrame(), box.getOutputString(), event);
				}
			}
		} else if (hoverBox != null) {
			box = hoverBox;
			if (getCursor() != currentCursor) {
				setCursor(currentCursor);
			}
			frameInfo.notifyMouseOverLink(MouseOverLinkEvent.MOUSE_EXITED, box.getLink(), box.getLinkTargetFrame(), box.getOutputString(), event);
			hoverBox = null;
		}
	}
	/**
	 * Dragging with the right button pans by the pointer's movement since the last event,
	 * middle-button drags are ignored, and other drags pass the document point to VisDocument for
	 * selection.
	 */
	public void mouseDragged(MouseEvent event) {
		int mx = event.getX();
		int my = event.getY();
		Point scrollPosition = frame.getScrollPosition();
		Dimension viewportSize = frame.getViewportSize();
		if ((event.getModifiers() & InputEvent.BUTTON3_MASK) != 0) {
			if (dragStartX == -10000) {
				dragStartX = mx;
				dragStartY = my;
			} else {
				frame.setScrollPosition(scrollPosition.x - (mx - dragStartX),
					scrollPosition.y - (my - dragStartY));
				dragStartX = mx;
				dragStartY = my;
			}
			return;
		}
		if ((event.getModifiers() & InputEvent.BUTTON2_MASK) != 0) {
			return;
		}
		visDocument.mouseDragged(mx + scrollX, my + scrollY);
		if (mx >= 0 && my >= 0 && mx <= viewportSize.width
		&& my <= viewportSize.height) {
			return;
		}
		// Outside the viewport the view scrolls by how far the pointer is past the edge: with
		// height 400, y 430 scrolls down 30, y -20 scrolls up 20, and y 200 leaves vertical scroll
		// unchanged.
		int sx = mx;
		if (sx > viewportSize.width) {
			sx -= viewportSize.width;
		} else if (sx > 0) {
			sx = 0;
		}
		int sy = my;
		if (sy > viewportSize.height) {
			sy -= viewportSize.height;
		} else if (sy > 0) {
			sy = 0;
		}
		frame.setScrollPosition(scrollPosition.x + sx, scrollPosition.y + sy);
	}
}
