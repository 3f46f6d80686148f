package ice.iblite;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.PrintJob;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import javax.swing.JPanel;

/**
 * The HTML browser component. It owns the frame tree, whose root frame is "_top", lays the frame
 * views out over its own area and turns link clicks and form submits from the frames into
 * navigation. Property changes fired: documentBase, documentTitle, statusString,
 * parsingProgress and scrollPosition.
 */
public class Document extends JPanel {
	/**
	 * Bit 4: new frames never show scroll bars.
	 */
	static int layoutFlags = 0;

	/**
	 * Bit 1: optimized drawing is switched off.
	 */
	static int documentFlags = 0;

	/**
	 * The frame whose view last had the focus, in any browser of this program.
	 */
	static FrameInfo activeFrame;

	private static Color defaultBackground = Color.white;

	protected FrameInfo mainFrameInfo;

	/**
	 * True while this component itself changes the location, so a listener that writes the
	 * location back does not start a second navigation.
	 */
	protected boolean locChangeFlag = false;

	private FontInfo fontInfo;
	private String currentFrame = "_top";
	private String encoding;
	private int scrollMode = 0;
	private String statusString = "";
	private String documentTitle = "";

	public Document() {
		super();
		// The frame views are placed by doLayout alone.
		setLayout(null);
		fontInfo = new FontInfo();
		mainFrameInfo = new FrameInfo(this, "_top");
	}

	static Color getDefaultBackground() {
		return defaultBackground;
	}

	/**
	 * Opens the location in the current frame ("_top" unless setCurrentFrame chose another).
	 */
	public void gotoLocation(String uri) {
		gotoLocation(uri, currentFrame, null);
	}

	/**
	 * Opens the location in the named frame. "_top", "_parent", "_blank" and names not found
	 * mean the whole browser, "_self" or null the current frame. postData, when not null, is sent
	 * as the body of a POST request.
	 */
	public void gotoLocation(String uri, String targetFrame, String postData) {
		load(findTarget(targetFrame), uri, postData);
	}

	public void setCurrentLocation(String uri) {
		load(findTarget(currentFrame), uri, null);
	}

	public String getCurrentLocation() {
		return findTarget(currentFrame).getDocumentBaseString();
	}

	public void setCurrentFrame(String name) {
		currentFrame = (name == null) ? "_top" : name;
	}

	public String getCurrentFrame() {
		return currentFrame;
	}

	public URL getDocumentBase() {
		return findTarget(currentFrame).getDocumentBase();
	}

	/**
	 * The source of the page in the current frame, read again from its location, or null when
	 * there is no page or it cannot be read.
	 */
	public Reader getHTMLSource() {
		URL base = getDocumentBase();
		if (base == null) return null;
		try {
			InputStream in = new BrowserURLLoader(base).getInputStream();
			if (encoding != null && encoding.length() > 1) {
				try {
					return new InputStreamReader(in, encoding);
				}
				catch (UnsupportedEncodingException e) {
				}
			}
			return new InputStreamReader(in);
		}
		catch (IOException e) {
			return null;
		}
	}

	/**
	 * Loads the page of the current frame again, from its location (the cache is the caller's
	 * business); its applets are started afresh.
	 */
	public void reload() {
		FrameInfo frame = findTarget(currentFrame);
		String uri = frame.getDocumentBaseString();
		if (uri.length() < 1) return;
		BoxApplet.removeCachedApplets(frame.getName(), uri);
		boolean old = locChangeFlag;
		locChangeFlag = true;
		try {
			frame.htmlClear();
			frame.htmlAppend(uri, null);
		}
		finally {
			locChangeFlag = old;
		}
	}

	public void clearCache() {
		BoxApplet.removeCachedApplets(null, null);
	}

	/**
	 * Stops loading and parsing in every frame.
	 */
	public void htmlInterrupt() {
		Vector names = new Vector();
		mainFrameInfo.collectNames(names);
		for (int i = 0; i < names.size(); i++) {
			FrameInfo frame = mainFrameInfo.findFrame((String) names.elementAt(i));
			if (frame != null) frame.htmlInterrupt();
		}
	}

	/**
	 * Prints the frame that last had the focus, else the current frame. A frame set prints
	 * nothing.
	 */
	public void printDoc(PrintJob printJob) {
		focusedFrame().printDoc(printJob);
	}

	/**
	 * Searches the focused (else current) frame for the words of text, continuing after the match
	 * whose handle is given (-1 starts at the top). Returns the handle of the match, or -1. The
	 * flag is not used: the search ignores case and runs forward.
	 */
	public int search(int handle, String text, boolean flag) {
		if (text == null) return -1;
		return focusedFrame().search(handle, text);
	}

	/**
	 * 0: scroll bars as needed, 1: always, 2: never. Applies to the frames shown now.
	 */
	public int getScrollMode() {
		return scrollMode;
	}

	public void setScrollMode(int scrollMode) {
		this.scrollMode = scrollMode;
		mainFrameInfo.setScrollMode(scrollMode);
	}

	/**
	 * The charset tried when the server names none. Changing it shows the current page again
	 * in the new charset.
	 */
	public void setEncoding(String encoding) {
		this.encoding = encoding;
		if (mainFrameInfo.getDocumentBaseString().length() > 0) reload();
	}

	public String getEncoding() {
		return encoding;
	}

	/**
	 * The selected text of the focused (else current) frame, or null when nothing is selected.
	 * The flag is not used.
	 */
	public String getSelectedText(boolean flag) {
		String text = focusedFrame().getSelectedText();
		if (text == null || text.length() < 1) return null;
		return text;
	}

	/**
	 * Stops every frame and drops the views; the component shows nothing afterwards.
	 */
	public void dispose() {
		if (activeFrame != null && belongsHere(activeFrame)) activeFrame = null;
		mainFrameInfo.dispose();
		removeAll();
	}

	public void doLayout() {
		mainFrameInfo.doLayout(0, 0, getWidth(), getHeight());
	}

	FontInfo getFontInfo() {
		return fontInfo;
	}

	void setDocumentTitle(String title) {
		String old = documentTitle;
		documentTitle = title;
		firePropertyChange("documentTitle", old, title);
	}

	void setStatusString(String status) {
		String old = statusString;
		statusString = status;
		firePropertyChange("statusString", old, status);
	}

	/**
	 * A click (1) on a link or a form submit opens the link in its target frame, with the form's
	 * POST data if any. Moving over a link (2, 3) shows it in the status, leaving it (4) clears
	 * the status.
	 */
	void fireMouseOverLink(MouseOverLinkEvent e) {
		switch (e.getID()) {
		case MouseOverLinkEvent.MOUSE_CLICKED:
			gotoLocation(e.getLink(), e.getTargetFrame(), e.getOutputString());
			break;
		case MouseOverLinkEvent.MOUSE_MOVED:
		case MouseOverLinkEvent.MOUSE_ENTERED:
			setStatusString(e.getLink());
			break;
		case MouseOverLinkEvent.MOUSE_EXITED:
			setStatusString("");
			break;
		default:
		}
	}

	// Redeclared so the frames of this package can fire and forward events.
	protected void firePropertyChange(String name, Object oldValue, Object newValue) {
		super.firePropertyChange(name, oldValue, newValue);
	}

	protected void processEvent(AWTEvent event) {
		super.processEvent(event);
	}

	private void load(FrameInfo frame, String uri, String postData) {
		if (uri == null) return;
		boolean old = locChangeFlag;
		locChangeFlag = true;
		try {
			frame.setCurrentLocation(toLocation(frame, uri), postData);
		}
		finally {
			locChangeFlag = old;
		}
	}

	/**
	 * A location that is no URL and has no page to be relative to is taken as a file path.
	 */
	private static String toLocation(FrameInfo frame, String uri) {
		if (frame.getDocumentBase() != null) return uri;
		try {
			new URL(uri);
			return uri;
		}
		catch (MalformedURLException e) {
			File file = new File(uri);
			if (!file.exists()) return uri;
			try {
				return file.getAbsoluteFile().toURI().toURL().toString();
			}
			catch (MalformedURLException e1) {
				return uri;
			}
		}
	}

	private FrameInfo findTarget(String name) {
		if (name == null || name.equals("_self")) name = currentFrame;
		if (name.equals("_top") || name.equals("_parent") || name.equals("_blank")) {
			return mainFrameInfo;
		}
		FrameInfo frame = mainFrameInfo.findFrame(name);
		return (frame == null) ? mainFrameInfo : frame;
	}

	private FrameInfo focusedFrame() {
		FrameInfo frame = activeFrame;
		if (frame != null && belongsHere(frame)) return frame;
		return findTarget(currentFrame);
	}

	private boolean belongsHere(FrameInfo frame) {
		return mainFrameInfo.findFrame(frame.getName()) == frame;
	}
}
