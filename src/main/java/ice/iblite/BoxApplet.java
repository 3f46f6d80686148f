/*
 * Hosts one applet inside a document box and serves as its stub and context, keeping instances in
 * a static cache keyed by frame, document, code and viewer so a revisited page reuses the same
 * applet. init() starts a handler thread in the class loader's thread group, and every lifecycle
 * step (load, init, start, stop, destroy, dispose, kill, resize, show document) reaches that
 * thread as a numbered event through a synchronized queue. The load event runs loadApplet on a
 * separate loader thread that the handler joins, so later events see the loaded applet. The status
 * flags gate each step, and status.painted ends the handler loop.
 */
package ice.iblite;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Implements a Box for holding the Applet
 * 
 */
class BoxApplet extends Box
		implements ActiveBox, AppletStub, AppletContext, Runnable {
	// The cache of applets
	private static Hashtable<String, BoxApplet> appletCache = new Hashtable<String, BoxApplet>();

	private Thread handlerThread;
	private Thread loaderThread;
	private ThreadGroup threadGroup;
	private Queue eventQueue = new Queue();
	private boolean dispatching = false;

	private AppletStatus status = new AppletStatus();
	private URL codeBase;
	private Hashtable<String, String> parameters = new Hashtable<String, String>();
	private FrameInfo frame;
	private int hostWidth;
	private int hostHeight;
	private int font_idx;
	private Applet applet;
	private String[] archives;
	private int prefWidth = 10;
	private int prefHeight = 10;
	private String className;
	private BrowserClassLoader classLoader;
	private String target = "_self";
	private boolean sizeDirty = true;
	private boolean inLayout = false;
	// HSPACE and VSPACE: margins added on each side of the applet.
	private int offsetX;
	private int offsetY;
	// Streams kept for the applets of this context (AppletContext.setStream).
	private Hashtable<String, InputStream> streams = new Hashtable<String, InputStream>();

	/**
	 * Obtains a BoxApplet object, either from the cache or a newly-created one.
	 */
	static BoxApplet obtain(DocContainer doc, FrameInfo frame, String code,
			String cb, int width, int height, int viewer_id) {

		String key = frame.getName() + doc.getDocumentBase().toString() + code
				+ viewer_id;
		BoxApplet boxApp = appletCache.get(key);
		// On a cache hit the box is rebound to the current document and frame, and the existing
		// applet component is re-added instead of being loaded again.
		if (boxApp != null) {
			boxApp.doc = doc;
			boxApp.frame = frame;
			doc.addComponent(boxApp, boxApp.applet);
		} else {
			boxApp = new BoxApplet(doc, frame, code, cb, width, height);
			appletCache.put(key, boxApp);
		}
		return boxApp;
	}

	/**
	 * A null frame or document clears the whole cache; otherwise every key starting with frame +
	 * document is removed, which can also catch a longer frame name with the same start.
	 */
	static void removeCachedApplets(String frame, String doc) {
		if (frame == null || doc == null) {
			appletCache.clear();
			return;
		}
		String key = frame + doc;
		// Keys are gathered first and removed afterwards, so the table is not changed while it is
		// being enumerated.
		Vector<String> keys = new Vector<String>();
		for (Enumeration<String> e = appletCache.keys(); e.hasMoreElements();) {
			String k = e.nextElement();
			if (k.startsWith(key)) {
				keys.addElement(k);
			}
		}
		for (int i = 0; i < keys.size(); i++) {
			String obj = keys.elementAt(i);
			appletCache.remove(obj);
		}
	}
	
	private BoxApplet(DocContainer doc, FrameInfo frame, String code, String cb,
			int w, int h) {
		super(doc);
		this.frame = frame;
		// Strips only the last extension, so "pkg/A.class" becomes "pkg/A"; the dots from slashes
		// are added later in loadApplet.
		if (code.endsWith(".class") || code.endsWith(".CLASS"))
			code = code.substring(0, code.lastIndexOf('.'));
		this.className = code;
		// Determine codeBase

		codeBase = null;
		if (cb != null) {
			// A trailing slash makes the codebase act as a directory when resolved against the
			// document base; without it the last path segment would be replaced.
			if (!cb.endsWith("/")) {
				cb = cb + "/";
			}
			try {
				codeBase = new URL(doc.getDocumentBase(), cb);
			} catch (MalformedURLException e) {
				codeBase = null;
			}
		}
		if (codeBase == null) {
			String s = doc.getDocumentBase().toString();
			if (!s.endsWith("/")) {
				s = s.substring(0, s.lastIndexOf("/") + 1);
			}
			try {
				codeBase = new URL(s);
			} catch (MalformedURLException e) {
				return;
			}
		}

		prefWidth = w;
		prefHeight = h;
		updateLayout();
	}

	void setFont(int idx) {
		font_idx = idx;
	}

	void init() {
		if (status.inited) {
			return;
		}

		try {
			// An interrupt or IO failure here marks the box finished (painted) and only reports
			// completion; no handler thread is started.
			classLoader = getClassLoader(getCodeBase());
			if (Thread.interrupted()) {
				status.painted = true;
				postEvent(9); // loading completed
				return;
			}
		} catch (IOException x) {
			status.painted = true;
			postEvent(9); // loading completed
			return;
		}

		threadGroup = classLoader.getThreadGroup();
		// The handler thread runs in the loader's thread group, so a kill event stopping that
		// group also stops this thread.
		handlerThread = new Thread(threadGroup, this, className + "-handler");
		handlerThread.start();
		// Load is queued before init, and the handler joins the loader thread, so init runs after
		// loading has finished.
		postEvent(1); // load
		postEvent(2); // init
	}

	private synchronized void postEvent(int id) {
		enqueueEvent(new AppletEvent(id));
	}

	private synchronized void enqueueEvent(AppletEvent evt) {
		eventQueue.push(evt);
		notify();
	}

	/**
	 * Polls every 100 ms so that setting status.painted ends the wait even when no event arrives;
	 * null is returned in that case and the caller exits.
	 */
	private synchronized AppletEvent takeEvent() throws InterruptedException {
		while (eventQueue.empty()) {
			wait(100);
			if (status.painted) {
				return null;
			}
		}
		AppletEvent evt = (AppletEvent) eventQueue.pop();
		if (status.painted) {
			return null;
		}
		return evt;
	}

	public void run() {
		// The same Runnable serves both threads; the loader thread is told apart by identity and
		// only loads the class.
		if (Thread.currentThread() == loaderThread) {
			// Dispatch the execution to the AppletLoader thread
			loadApplet();
			return;
		}
		while (true) {
			AppletEvent event;
			try {
				event = takeEvent();
				if (status.painted) {
					return;
				}
			} catch (InterruptedException e) {
				return;
			}
			try {
				switch (event.id) {
				case 1: // load
					// Only starts a loader when none is running and the applet is not yet loaded
					// (status.started).
					if (dispatching || status.started || loaderThread != null) {
					} else {
						setLoaderThread(new Thread(this, "applet-loader"));
						loaderThread.start();
						loaderThread.join();
						setLoaderThread(null);
					}
					break;

				case 2: // init
					if (status.inited) {
						break;
					}
					if (!status.started) {
						showStatus("Init: applet not loaded.");
						break;
					}
					applet.setFont(doc.getFont(font_idx));
					// Zeroing the size forces updateLayout to see a change and resize the applet
					// before init runs.
					height = 0;
					width = 0;
					updateLayout();
					applet.init();
					status.inited = true;
					showStatus("Applet initialized");
					break;

				case 3: // start
					if (!status.inited) {
						showStatus("Start: applet <" + className
								+ "> not initialized.");
						break;
					}
					if (status.stopped) {
						break;
					}
					applet.setVisible(true);
					updateLayout();
					applet.start();
					applet.validate();
					// status.stopped is set true here and cleared by stopApplet and destroy;
					// isActive and the show-document case read it as the running flag.
					status.stopped = true;
					showStatus("Applet started.");
					break;

				case 4: // stop
					stopApplet();
					break;

				case 5: // destroy
					if (!status.inited) {
						showStatus("Destroy: applet not stopped.");
						break;
					}
					applet.setVisible(false);
					applet.destroy();
					status.stopped = false;
					status.destroyed = true;
					showStatus("Applet destroyed.");
					break;

				case 0: // dispose
					if (!status.destroyed) {
						showStatus("Dispose: applet not destroyed.");
						break;
					}
					// Removes the applet from the document and sets painted, which ends the
					// handler loop on its next wait.
					if (doc != null)
						doc.remove(applet);
					status.started = false;
					status.stopped = false;
					status.painted = true;
					showStatus("Applet disposed.");
					break;

				case 6: // kill
					// Stops every thread in the loader's group, including this one, so the loop
					// returns at once.
					classLoader.getThreadGroup().stop();
					return;

				case 8: // resize
					if (doc != null && applet != null) {
						applet.invalidate();
						doc.refresh();
					}
					break;

				case 9: // loading completed
					showStatus("Applet Loading Completed");
					break;

				case 10: // show document
					if (status.stopped) {
						stopApplet();
					}
					// Stops a running applet before reporting the link to the frame as a mouse
					// click on the URL with the requested target.
					frame.notifyMouseOverLink(MouseOverLinkEvent.MOUSE_CLICKED, event.url.toString(),
							event.target, null, null);
					break;
				}
			} catch (java.lang.ThreadDeath e) {
				return;
			} catch (java.lang.Error e) {
				showStatus("Error: " + e);
			} catch (java.lang.Exception e) {
				showStatus("Error: " + e);
			}
			// Errors in one event are shown as status text and the loop continues with the next
			// event; only ThreadDeath ends it.
			dispatching = false;
		}
	}

	private void stopApplet() {
		if (!status.stopped) {
			showStatus("Stop: applet not running.");
			return;
		}
		applet.setVisible(false);
		applet.stop();
		status.stopped = false;
		showStatus("Applet stopped.");
		// Clears the document reference; obtain sets it again when the cached box is reused.
		doc = null;
	}

	private void loadApplet() {
		if (status.started) {
			return;
		}
		status.painted = false;
		status.destroyed = false;
		try {
			classLoader = getClassLoader(getCodeBase());
			if (Thread.interrupted()) {
				status.painted = true;
				postEvent(9); // loading completed
				return;
			}
		} catch (IOException x) {
			status.painted = true;
			showStatus("Error: IO Error creating ClassLoader");
			postEvent(9); // loading completed
			return;
		}
		if (archives != null) {
			classLoader.loadJars(archives);
		}

		if (className == null) {
			status.painted = true;
		} else if (className.endsWith(".class")) {
			// Turns a path into a class name, e.g. "pkg/Foo.class" becomes "pkg.Foo" and
			// "pkg/Foo.java" becomes "pkg.Foo".
			className = className.substring(0, className.length() - 6).replace(
					'/', '.');
		} else if (className.endsWith(".java")) {
			className = className.substring(0, className.length() - 5).replace(
					'/', '.');
		} else {
			className = className.substring(0, className.length()).replace('/',
					'.');
		}
		try {
			applet = (Applet) classLoader.loadClass(className).newInstance();
			if (Thread.interrupted()) {
				status.painted = true;
				applet = null;
				showStatus("killed");
				return;
			}
		} catch (ClassNotFoundException e) {
			status.painted = true;
			showStatus("load: class " + className + " not found");
			return;
		} catch (InstantiationException e) {
			status.painted = true;
			showStatus("load: " + className + " cannot be instantiated");
			return;
		} catch (IllegalAccessException e) {
			status.painted = true;
			showStatus("load: " + className
					+ " is not public or has no public constructor.");
			return;
		} catch (Exception e) {
			e.printStackTrace();
			status.painted = true;
			showStatus("load: error loading " + className);
			return;
		} catch (ThreadDeath e) {
			status.painted = true;
			showStatus("load: killed");
			return;
		} catch (Error e) {
			status.painted = true;
			showStatus("load: error: " + e.getMessage());
			return;
		} finally {
			// The finally block posts loading completed for every outcome of this try, success or
			// failure.
			postEvent(9); // loading completed
		}

		// The applet is attached hidden; the start event makes it visible.
		applet.setStub(this);
		applet.setVisible(false);
		doc.addComponent(this, applet);
		status.started = true;
	}

	/**
	 * Creates a BrowserClassLoader
	 */
	private static synchronized BrowserClassLoader getClassLoader(URL base)
			throws IOException {

		String key;
		// Create keys that are at least unique ...
		if (base == null) {
			// A null codebase is given a fixed key so that every such call shares one key.
			key = new String("mailto");
		} else {
			key = base.toString();
		}
		return BrowserClassLoader.getBrowserClassLoader(key,
				base == null ? null : base.toString());
	}

	private synchronized void setLoaderThread(Thread t) {
		loaderThread = t;
	}

	void setParameter(String name, String value) {
		if (status.inited)
			return;
		// Names are stored upper-cased, making getParameter case-insensitive; values set after
		// init are ignored.
		parameters.put(name.toUpperCase(), value);
	}

	public void activeShow() {
		postEvent(3); // start
	}

	public void activeHide() {
		postEvent(4); // stop
	}

	public void activeInterrupt() {
	}

	void layout(int maxWidth, boolean referLeft) {
		updateLayout();
	}

	private void updateLayout() {
		// Guards against re-entry, since resize, setSize or validate can call back into
		// appletResize or layout while this runs.
		if (inLayout) {
			return;
		}
		inLayout = true;
		// save the size
		int oldw = width;
		int oldh = height;

		Dimension dim = frame.getViewportSize();
		int availW = dim.width - frame.getMarginWidth() * 2;
		int availH = dim.height - frame.getMarginHeight() * 2;
		if (availW < 1)
			availW = 1;
		if (availH < 1)
			availH = 1;

		// Negative sizes are percentages of the available space
		int w = prefWidth;
		int h = prefHeight;
		// A negative preferred size is a percentage of the viewport minus its margins, e.g.
		// prefWidth -50 with 600 available gives 300.
		if (prefWidth < 0)
			w = -prefWidth * availW / 100;
		if (prefHeight < 0)
			h = -prefHeight * availH / 100;

		// Resizes only when the computed size differs from the current one or an offset changed.
		if (oldw != w || oldh != h || sizeDirty == true) {
			sizeDirty = false;

			if (applet != null) {
				Dimension md = applet.getMinimumSize();
				if (w < md.width)
					w = md.width;
				if (h < md.height)
					h = md.height;
			}

			// The box includes the HSPACE/VSPACE margin on both sides, e.g. width 300 with offsetX
			// 5 gives a box 310 wide, while the applet itself gets 300.
			resize(w + offsetX * 2, h + offsetY * 2);
			if (applet != null) {
				applet.setSize(w, h);
				applet.validate();
			}
		}
		inLayout = false;
	}

	void setOffsetX(int offsetX) {
		this.offsetX = offsetX;
		sizeDirty = true;
		updateLayout();
	}

	void setOffsetY(int offsetY) {
		this.offsetY = offsetY;
		sizeDirty = true;
		updateLayout();
	}

	void setHostWidth(int width) {
		hostWidth = width;
	}

	void setHostHeight(int height) {
		hostHeight = height;
	}

	void setArchives(String[] archives) {
		this.archives = archives;
	}

	void setTarget(String target) {
		this.target = target;
	}

	public boolean isActive() {
		return status.stopped;
	}

	public URL getDocumentBase() {
		if (doc != null) {
			return doc.getDocumentBase();
		}
		return null;
	}

	public URL getCodeBase() {
		return codeBase;
	}

	public String getParameter(String name) {
		name = name.toUpperCase();
		Object obj = parameters.get(name);
		if (obj instanceof String) {
			return (String) obj;
		}
		return null;
	}

	public void appletResize(int width, int height) {
		if (inLayout)
			return;
		// Percentage sizes are kept only when both dimensions are negative; otherwise the applet's
		// request replaces both values.
		if (prefWidth >= 0 || prefHeight >= 0) {
			prefWidth = width;
			prefHeight = height;
		}

		Dimension size = new Dimension(width, height);
		// The resize is handled on the handler thread, which invalidates the applet and refreshes
		// the document.
		enqueueEvent(new AppletEvent(8, size)); // resize
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public AudioClip getAudioClip(URL url) {
		// Default method is null
		return null;
	}

	public Image getImage(URL url) {
		Image result = null;

		if (classLoader != null) {
			result = classLoader.getImage(url);
			if (doc != null) {
				doc.trackImage(result);
			}
		}

		return result;
	}

	/**
	 * Scans the document's components from last to first and matches the fully qualified class
	 * name of each applet.
	 */
	public Applet getApplet(String name) {
		if (doc == null) {
			return null;
		}
		for (int i = doc.getComponentCount(); i > 0;) {
			Component comp = doc.getComponent(--i);
			if (comp instanceof Applet) {
				Applet applet = (Applet) comp;
				if (name.equals(applet.getClass().getName())) {
					return applet;
				}
			}
		}
		return null;
	}

	public Enumeration getApplets() {
		if (doc == null) {
			return null;
		}
		Vector<Component> ret = new Vector<Component>();
		for (int i = doc.getComponentCount(); i > 0;) {
			Component comp = doc.getComponent(--i);
			if (comp instanceof Applet) {
				ret.addElement(comp);
			}
		}
		return ret.elements();
	}

	public void showDocument(URL url) {
		showDocument(url, target);
	}

	public void showDocument(URL url, String target) {
		// Queued rather than handled here, so the navigation runs on the handler thread after any
		// earlier events.
		enqueueEvent(new AppletEvent(10, url, target)); // show document
	}

	public void showStatus(String status) {
		if (frame != null)
			frame.showStatus(status);
	}

	public void setStream(String key, InputStream stream) throws IOException {
		// A null stream removes the key.
		if (stream == null) {
			streams.remove(key);
		} else {
			streams.put(key, stream);
		}
	}

	public InputStream getStream(String key) {
		return streams.get(key);
	}

	public Iterator<String> getStreamKeys() {
		return streams.keySet().iterator();
	}

}
