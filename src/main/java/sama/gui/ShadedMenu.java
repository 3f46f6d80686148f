/*
 * A popup menu that draws its own window instead of the native one: each shown PopupWindow is a
 * ShadedWindow that lays out and paints the menu items itself. Item labels are cached in a vector
 * with a parallel array of per-row dirty flags, both rebuilt together and guarded by the menu's
 * monitor. Mouse input arrives from the window's own events and from listeners it attaches to the
 * parent frame and component while shown; it moves a highlight and, on selection, fires an
 * ActionEvent through the menu. A short chain of self-posted EnableEvents must finish before a
 * mouse release can select or a popdown can close the window.
 */
package sama.gui;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Vector;

import sama.gui.glyph.StyledSymbol;
import sama.gui.symbol.Symbol;
import sama.util.Debug;

public class ShadedMenu extends PopupMenu {
    /**
     * Both fonts start as the same shared popup font; checkFont is static, so any instance's
     * constructor can replace it for all instances.
     */
    private static Font defaultFont = Awt.getPopupMenuFont();
    private static Font checkFont = Awt.getPopupMenuFont();

    private FontMetrics fontM;
    private PopupWindow menuWindow = null;
    private Vector labels = null;
    private int highlightedIndex = -1;
    private boolean[] dirty = null;
    private StyledSymbol checkMark;

    public ShadedMenu(String label) {
        super(label);
	super.setFont(defaultFont);

	// The tick is drawn with a plain-style copy of the font so a bold or italic menu font does not
	// change the check mark.
	if (checkFont.getStyle() != Font.PLAIN) {
	    checkFont = new Font(checkFont.getName(),
				 Font.PLAIN, checkFont.getSize());
	}
	checkMark = new StyledSymbol(Symbol.TICK,
				     true,
				     checkFont);
    }

    /**
     * With no window created yet the menu counts as neither visible nor valid.
     */
    public boolean isVisible() {
	if (menuWindow == null)
	    return false;
	return menuWindow.isVisible();
    }

    public boolean isValid() {
	if (menuWindow == null)
	    return false;
	return menuWindow.isValid();
    }

    public void invalidate() {
	if (menuWindow != null) {
	    menuWindow.invalidate();
	}
    }

    // MenuComponent overrides
    public Font getFont() {
	Font f = super.getFont();
	if (f == null) f = defaultFont;
	return f;
    }

    /**
     * Clears the cached metrics so the next size or paint measures with the new font.
     */
    public void setFont(Font f) {
	super.setFont(f);
	fontM = null;
	if (menuWindow != null)
	    menuWindow.setFont(f);
    }

    public int getItemIndex(MenuItem item) {
	for (int i=0; i < getItemCount(); i++) {
	    MenuItem it = getItem(i);
	    if (item == it)
		return i;
	}
	return -1;
    }

    public void highlight(int itemIndex) {
	menuWindow.highlight(itemIndex);
    }

    /**
     * Forcing countdown to 0 and ready to true lets popdown's isReady guard pass even if the
     * enable chain has not finished, so a visible window is always closed here.
     */
    public void hide() {
	if (menuWindow != null) {
	    menuWindow.countdown = 0;
	    menuWindow.ready = true;
	    menuWindow.popdown();
	}
    }

    public void show(Component origin, int x, int y) {
	// popup might not have had addNotify called yet.
	if (menuWindow == null) { 
	    addNotify();
 	}
 
	// Computed before popup: a window already on screen whose layout is stale needs an explicit
	// repaint, since popup does not re-show a visible window.
	boolean repaint = menuWindow.isVisible() && !isValid();
 
	Point p = origin.getLocationOnScreen();
	p.translate(x, y);
	// x and y are relative to origin; they are turned into screen coordinates because the window
	// is top-level.
	menuWindow.setLocation(p.x, p.y);
	menuWindow.popup((Component)getParent());

	if (repaint)
	    menuWindow.repaint();
    }

    /**
     * Creates the popup window lazily, disposing any earlier one first so only one window exists
     * per menu.
     */
    public void addNotify() {
	// The previous window is closed and disposed before it is replaced.
	if (menuWindow != null) {
	    hide();
	    menuWindow.dispose();
	}
	Frame parent = Awt.getParentFrame(this);
	menuWindow = new PopupWindow(parent);
	invalidate();
    }

    public void removeNotify() {
	if (menuWindow != null) {
	    hide();
	    menuWindow.dispose();
	}
	menuWindow = null;
	invalidate();
    }

    protected Object newLabel(MenuItem mi) {
	String label = mi.getLabel();
	// A label of exactly "-" becomes null, which layout, paint and hit testing treat as a
	// separator row.
	if (label.length() == 1 && label.charAt(0) == '-') {
	    return null;
	}
	return label;
    }

    protected int getLabelHeight(Object label) {
	FontMetrics fontM = getFontMetrics();
	// Every text row has the same height regardless of label: font height plus leading above and
	// below.
	return fontM.getHeight() + 2*fontM.getLeading();
    }

    protected int getLabelWidth(Object label) {
	FontMetrics fontM = getFontMetrics();
	return fontM.stringWidth((String)label);
    }

    protected void drawLabel(Graphics g, Object label,
			     int x, int y) {
	int yB = y + getLabelBaseline(g, label);
	g.drawString((String)label, x, yB);
    }

    protected void drawCheck(Graphics g, Object label,
			     int x, int y) {
	int yB = y + getLabelBaseline(g, label);
	checkMark.draw(g, x, yB);
    }

    protected int getLabelBaseline(Graphics g, Object label) {
	FontMetrics fontM = getFontMetrics();
	return fontM.getAscent();
    }

    protected FontMetrics getFontMetrics() {
	// Metrics are cached until setFont clears them.
	if (fontM != null) return fontM;
	return fontM = getFontMetrics(getFont());
    }

    protected FontMetrics getFontMetrics(Font f) {
	// Returns the cached metrics whatever font is passed; otherwise it needs a window to measure
	// with, so one is created on demand.
	if (fontM != null) return fontM;
	if (menuWindow == null)
	    addNotify();
	return menuWindow.getFontMetrics(f);
    }

    /**
     * Dropping both caches and then calling getDirtyItems rebuilds labels from the current items
     * and marks every row dirty.
     */
    protected synchronized void updateLabels() {
	labels = null;
    	dirty = null;

	getDirtyItems(); // - this refreshes labels and dirty flags
    }

    protected synchronized Vector getLabels() {
	if (labels == null) {
	    labels = new Vector();
	    int nitems = getItemCount();
	    for (int i=0; i < nitems; i++) {
		labels.addElement(newLabel(getItem(i)));
	    }
	}
	return labels;
    }

    /**
     * The dirty array is rebuilt whenever either cache is missing, so its length always matches
     * the label vector.
     */
    private synchronized boolean[] getDirtyItems() {
	if (dirty == null || labels == null) {
	    getLabels();
	    dirty = new boolean [labels.size()];
	    for (int i=0; i < labels.size(); i++) {
		dirty[i] = true;
	    }
	}
	return dirty;
    }

    /**
     * Hands the ActionEvent, whose source is the chosen item, to the menu's inherited
     * processEvent.
     */
    private void dispatchEvent(ActionEvent e) {
	processEvent(e);
    }

    //
    // Inner class - PopupWindow
    //

    private class PopupWindow
	extends ShadedWindow
	implements MouseListener, MouseMotionListener 
    {
	/**
	 * Number of EnableEvent round trips through the event queue before the window accepts a
	 * selecting release.
	 */
	final private int COUNTDOWN_START = 3;
	final private int SEPARATOR_HEIGHT = 6;
	private Frame parent;
	private Component parentComponent;
	private WindowListener parentWindowHandler =
	new WindowHandler();
	private boolean ready = false;
	private int countdown = COUNTDOWN_START;
	/**
	 * Space kept around the rows: 3 pixels top and bottom, 2 left and right.
	 */
	private Insets menuInsets = new Insets(3, 2, 3, 2);


	public PopupWindow(Frame parent) {
	    super(parent);
	    this.parent = parent;
	    setSpaceInsets(menuInsets);
	    enableEvents(AWTEvent.MOUSE_EVENT_MASK);
	    enableEvents(AWTEvent.MOUSE_MOTION_EVENT_MASK);
	    enableEvents(AWTEvent.FOCUS_EVENT_MASK);
	    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
	}

	public Dimension getPreferredSize() {
	    return getMinimumSize();
	}

	public Dimension getMinimumSize() {
	    // fall back to a small default size if the labels can't be built yet
		try {
		    getLabels();
		}
		catch (NullPointerException e) {
		    return new Dimension(10, 10);
		}

	    int width = 5;
	    int height = 0;
	    Graphics g = getGraphics();
	    int checkWidth = checkMark.getWidth(g);
	    if (g != null)
		g.dispose();
	    // Separators add SEPARATOR_HEIGHT; text rows add their height and widen to the longest
	    // label, starting from a minimum of 5.
	    for (int i=0; i < labels.size(); i++) {
		Object label = labels.elementAt(i);
		if (label == null) {
		    height += SEPARATOR_HEIGHT;
		}
		else {
		    height += getLabelHeight(label);
		    width = Math.max(width, getLabelWidth(label));
		}
	    }
	    Insets i = getInsets();
	    // Two check widths are reserved; for example labels up to 80 wide, insets 2 and 2, and a
	    // 10-pixel tick give 80 + 4 + 20 = 104.
	    Dimension minSize =
		new Dimension(width + i.left + i.right + 2* checkWidth,
			      height + i.top + i.bottom);
	    return minSize;
	}

	public boolean isReady() {
	    if (ready && isVisible())
		return true;
	    return false;
	}

	public void setReady() {
	    // Starting from 3: popup takes it to 2 and posts an event, the events take it to 1 and 0
	    // posting each time, and the third event finds 0 and sets ready.
	    if (countdown != 0) {
		countdown--;
		Awt.postEvent(new EnableEvent(this));
		return;
	    }
	    ready = true;
	}

	// Component overrides
	public Font getFont() {
	    return ShadedMenu.this.getFont();
	}

	public void setFont(Font f) {
	    super.setFont(f);
	    invalidate();
	}


	public void validate() {
	    // Rebuilds labels and resizes before the normal validation so layout uses the current
	    // items.
	    revalidate();
	    super.validate();
	}

	public void revalidate() {
	    updateLabels();
	    setSize(getPreferredSize());
	}

	public void paint(Graphics g) {
	    Debug.println("ShMw valid :" + (isValid() ? "Y" : "n"));
	    if (!isValid())
		validate();

	    super.paint(g);
	    int checkWidth = checkMark.getWidth(g);

	    // Holds the menu's monitor so labels and dirty flags cannot be rebuilt by updateLabels
	    // mid-loop.
	    synchronized(ShadedMenu.this) {
		Vector labels = getLabels();

		Insets insets = getInsets();
		Dimension s = getSize();
		boolean dirty[] = getDirtyItems();
	
		int y = insets.top;
		int sh = SEPARATOR_HEIGHT;
		int x1 = insets.left;
		// Used as a width for fillRect from x1, so rows span the area between the side insets.
		int x2 = s.width - (insets.right + insets.left);
	
		Awt.setGraphicsDefaults(this, g);
		g.setColor(Shaded.getTextColor());
  		for (int i=0; i < labels.size(); i++) {
		    Object label = labels.elementAt(i);
		    if (label == null) {
			// After drawing a separator the text colour is restored, since drawPanelSeparator may
			// change it.
			Shaded.drawPanelSeparator(g, x1, y + 1, x2, y + 1);
			y+= sh;
			g.setColor(Shaded.getTextColor());
			continue;
		    }
 		    int h = getLabelHeight(label);
			
 		    // The highlighted row is always filled with the selection background; other rows are
 		    // cleared only when marked dirty, then each is marked clean.
 		    if (i == highlightedIndex) {
 			g.setColor(Shaded.getTextSelectionBackground());
 			g.fillRect(x1, y, x2, h);
  			g.setColor(Shaded.getTextSelectionColor());
 			dirty[i] = false;
 		    }
 		    else if (dirty[i]) {
 			g.setColor(getBackground());
 			g.fillRect(x1, y, x2, h);
 			g.setColor(Shaded.getTextColor());
 			dirty[i] = false;
 		    }

 		    // Text starts one check width in from the left inset so the tick fits before it.
 		    drawLabel(g, label, insets.left + checkWidth, y);
		    MenuItem item = ShadedMenu.this.getItem(i);
		    if (item instanceof GlyphMenuItem 
			&& ((GlyphMenuItem)item).isChecked()) {
 			drawCheck(g, label, insets.left, y);
		    }
 		    if (i == highlightedIndex) {
  			g.setColor(Shaded.getTextColor());
 		    }
		    y += h;
		}
	    }
	}
	
	// Mouse motion listener methods implementation
	public void mouseDragged(MouseEvent e) {
	    // Events come from the parent frame or component, so coordinates are moved into this
	    // window's space before hit testing.
	    Awt.translateMouseEvent((Component)e.getSource(), this, e);
	    highlight(e.getX(), e.getY());
	}
	
	public void mouseMoved(MouseEvent e) {
	    Awt.translateMouseEvent((Component)e.getSource(), this, e);
	    highlight(e.getX(), e.getY());
	}
	
	// Mouse listener methods implementation
	public void mouseReleased(MouseEvent e) {
	    // Releases are ignored until the enable countdown ends, so the release that opened the
	    // menu does not select an item.
	    if (!isReady())
		return;
	    
	    Awt.translateMouseEvent((Component)e.getSource(), this, e);
	    highlight(e.getX(), e.getY());
	    select();
	    
	}
	
	public void mouseClicked(MouseEvent e) {}
	public void mousePressed(MouseEvent e) {}
	public void mouseEntered(MouseEvent e) {}
	public void mouseExited(MouseEvent e) {}


	protected void popup(Component parentComponent) {
	    ready = false;
	    countdown = COUNTDOWN_START;
	    
	    // Listeners are attached only on the first popup of a showing, so repeated calls while
	    // visible do not register them twice.
	    if (!ShadedMenu.this.menuWindow.isVisible()) {
		parent.addWindowListener(parentWindowHandler);
		parent.addMouseListener(this);
		
		if (parentComponent != null) {
		    this.parentComponent = parentComponent;
		    parentComponent.addMouseListener(this);
		    parentComponent.addMouseMotionListener(this);
		}
		setVisible(true);
		requestFocus();
	    }
	    setReady();
	}
	

	protected void popdown() {
	    // Does nothing unless ready and visible; popdown detaches exactly the listeners popup
	    // attached.
	    if (ShadedMenu.this.menuWindow.isReady()) {
		ready = false;
		setVisible(false);
		if (parentComponent != null) {
		    parentComponent.removeMouseListener(this);
		    parentComponent.removeMouseMotionListener(this);
		    parentComponent = null;
		}
		parent.removeMouseListener(this);
		parent.removeWindowListener(parentWindowHandler);
	    }
	}

	protected void processEvent(AWTEvent e) {
	    if (e instanceof EnableEvent) {
		setReady();
	    }
	    else if (e instanceof MouseEvent) {
		MouseEvent me = (MouseEvent)e;
		// Mouse events on the window itself are consumed and handled here; super.processEvent is
		// not reached for them.
		me.consume();
		switch (me.getID()) {
		case MouseEvent.MOUSE_CLICKED:
		    highlight(me.getX(), me.getY());
		    select();
		    break;
		case MouseEvent.MOUSE_PRESSED:
		case MouseEvent.MOUSE_MOVED:
		case MouseEvent.MOUSE_ENTERED:
		case MouseEvent.MOUSE_EXITED:
		case MouseEvent.MOUSE_DRAGGED:
		    // only highlight when no release or further motion is pending
		    MouseEvent mn;
		    // Highlighting is skipped when Awt.peekEvent reports a queued release, move or drag,
		    // so only the newest position repaints.
		    if ((mn = (MouseEvent)Awt.peekEvent(MouseEvent.MOUSE_RELEASED)) != null) {
			return;
		    }
		    if ((mn = (MouseEvent)Awt.peekEvent(MouseEvent.MOUSE_MOVED)) != null) {
			return;
		    }
		    if ((mn = (MouseEvent)Awt.peekEvent(MouseEvent.MOUSE_DRAGGED)) != null) {
			return;
		    }
		    highlight(me.getX(), me.getY());
		    break;
		case MouseEvent.MOUSE_RELEASED:
		    // A release over no enabled item calls select with no highlight, which only closes the
		    // menu.
		    highlight(me.getX(), me.getY());
		    if (highlightedIndex == -1)
			select();
		    break;
		default:
		    break;
		}
	    }
	    else {
		super.processEvent(e);
	    }
	}

	private void select() {
	    if (!ShadedMenu.this.menuWindow.isVisible()) return;
	    
	    // With no highlighted row no action is fired; the window is closed either way.
	    int i = highlightedIndex;
 	    if (i >= 0) {
 		MenuItem item = getItem(i);
 		ActionEvent ae = new ActionEvent(item,
 						 ActionEvent.ACTION_PERFORMED,
 						 item.getActionCommand());
		ShadedMenu.this.dispatchEvent(ae);
		highlightedIndex = -1;
 	    }
	    popdown();
	}


	private void highlight(int itemIndex) {
	    synchronized(ShadedMenu.this) {
		getDirtyItems(); // - refresh labels and dirty flags
		
		// Remembers whether a row was highlighted so the old row is marked dirty for repainting.
		boolean isHiglighted = highlightedIndex >= 0 && isVisible();
		if (itemIndex == highlightedIndex) 
		    return;
		
		if (isHiglighted) {
		    dirty[highlightedIndex] = true;
		}
		// Intercept dummy messages (item -1 means no item)
		if (itemIndex == -1 || !getItem(itemIndex).isEnabled()) {
		    // Index -1 or a disabled item clears the highlight; if nothing was highlighted before,
		    // there is nothing to repaint.
		    highlightedIndex = -1;
		    if (!isHiglighted)
			return;
		} else {
		    highlightedIndex = itemIndex;
		}
	    }
	    repaint();
	}
	
	private void highlight(int x, int y) {
	    if (!ShadedMenu.this.menuWindow.isVisible()) return;
	    
	    highlight(ShadedMenu.this.menuWindow.findItem(x, y));
	}
	
	/**
	 * Walks rows top down, subtracting heights: with top inset 3 and rows 16 high, y 20 becomes
	 * 17, then 1, then -15 on row 1, which is returned. A point inside a separator or below the
	 * last row gives -1.
	 */
	private int findItem(int x, int y) {
	    Dimension size = getSize();
	    if (x < 0 || x > size.width)
		return -1;

	    // account for inset
	    Insets insets = getInsets();
	    y -= insets.top;
	    if (y < 0)
		return -1;
	    
	    Vector labels = getLabels();
	    for (int i=0; i < labels.size(); i++) {
		Object label = labels.elementAt(i);
		if (label == null) {
		    y -= SEPARATOR_HEIGHT;
		    if (y < 0)
			return -1;
		}
		else {
		    y -= getLabelHeight(label);
		    if (y < 0)
			return i;
		}
	    }
	    return -1;
	}
    }

    //
    // Auxiliary event class
    //
    private static class EnableEvent extends AWTEvent {
	/**
	 * Uses an id above AWTEvent.RESERVED_ID_MAX, the range left for application event types.
	 */
	final static int ENABLE_EVENT = 2087;
	
	public EnableEvent(Object source) {
	    super(source, ENABLE_EVENT);
	    // Marked consumed at creation; processEvent reacts to its type alone.
	    consumed = true;
	}
    }

    //
    // Others
    //

    // hide window when you change to other app./whatever
    private class WindowHandler extends WindowAdapter {

	private void report(WindowEvent e) {
	    Debug.println("WE:" + e);
	    Debug.println("  Menu window visible : " + 
				menuWindow.isVisible() + 
				"  ready :" + menuWindow.isReady());
			
	}

 	/**
 	 * Any activation change, iconify, deiconify or closing of the parent frame closes a ready
 	 * menu.
 	 */
 	private void close(WindowEvent e) { 
 	    menuWindow.popdown();
 	}

	public void windowActivated(WindowEvent e) { close(e); }
	public void windowDeactivated(WindowEvent e) { close(e); }
	public void windowIconified(WindowEvent e) { close(e); }
	public void windowDeiconified(WindowEvent e) { close(e); }
	public void windowClosing(WindowEvent e) { close(e); }
	
    }

}
