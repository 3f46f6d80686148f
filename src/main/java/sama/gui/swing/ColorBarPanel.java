/*
 * Shows a vertical colour-bar image drawn from a ColorScale, with draggable threshold markers on
 * its left, a numeric axis on its right, title and units labels above it and a Defaults button
 * below it. The nested Model wraps the scale, the two text documents and a GraphAxis, and
 * registers itself with the scale. Scale updates post change events onto the Swing event queue,
 * and those events make the bar component repaint. Each paint first copies any axis edit into the
 * scale. A mouse press near the bar picks a threshold, a drag previews a clamped position, and the
 * release applies it; call dispose to detach the panel's listeners from the model.
 */
package sama.gui.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.EventListenerList;

import sama.gui.Awt;
import sama.gui.GridBagger;
import sama.gui.plot.AxisDialog;
import sama.gui.plot.GraphAxis;
import sama.gui.swing.text.SmallDocument;
import sama.image.ColorBarProducer;
import sama.image.ColorScale;
import sama.image.Colored;
import sama.image.ImageResourceLoader;
import sama.lang.DoubleValue;
import sama.util.Debug;

/**
 * A Swing GUI panel for displaying colour and adjusting the colour scale.
 */
public class ColorBarPanel extends JPanel {

    private Model model;
    private ColorBarComponent bar;
    /**
     * Created on the first click right of the bar and passed back to AxisDialog.show on later
     * clicks.
     */
    private AxisDialog axisDialog;
    /**
     * Kept so dispose can remove it from both text documents.
     */
    private DocumentListener docListener;

    /**
     * Index 0 is the normal marker and index 1 the selected marker, matching loadImages.
     */
    private final static String[] imageResourceNames = new String[] {
            "/resources/sama/images/collapsed.gif",
            "/resources/sama/images/collapsed_on.gif"
    };
    /**
     * Static and shared by every panel; set to null once loading completes so later loadImages
     * calls do nothing.
     */
    private static ImageResourceLoader imageLoader = new ImageResourceLoader(imageResourceNames);
    private static Image markerImage;
    private static Image selectedMarkerImage;

    private static int markerHeight = 13;
    /**
     * Integer division gives 6, the offset used to centre markers and clear the strips above and
     * below the bar.
     */
    private static int markerHHeight = markerHeight / 2;

    private static Font labelFont = Awt.getDialogAnnotationFont();

    protected static final DoubleValue.StringFormatter INTEGER_FORMATTER = new DoubleValue.IntegerFormatter();

    /**
     * A model for a colour bar GUI component.
     * This class holds the text labels, the colour scale depicted by
     * the bar, and the axis that controls the numerical range of the
     * scale in the GUI.
     *
     * @see ColorScale
     */
    public static class Model implements Colored {

	/**
	 * Rebuilt from the current scale by ColorBarProducer in setColorScale; the previous image is
	 * flushed first.
	 */
	protected Image colorBar;

	protected SmallDocument titleText = new SmallDocument(" ");
	/**
	 * setUnits replaces a null or empty string with this same single space.
	 */
	protected SmallDocument unitsText = new SmallDocument(" ");
	protected Dimension barSize = ColorBarProducer.getBarSize();
	protected GraphAxis cAxis = new GraphAxis(GraphAxis.RIGHT);
	protected ColorScale colorScale;
	/**
	 * Captured in setColorScale and restored by reset.
	 */
	protected double[] defaultRange;
	/**
	 * False for direct-index or direct-RGB scales; in that case axis edits are never synced and
	 * reset restores thresholds instead of the range.
	 */
	protected boolean adjustableScale;

	/**
	 * Snapshot of the axis touch counter; syncRange treats a newer counter as a user edit.
	 */
	protected int axisTouchId;

	/**
	 * Created on first use and reused, since the source is always this model.
	 */
	private ChangeEvent changeEvent;
	protected EventListenerList listenerList = new EventListenerList();

	protected DoubleValue.StringFormatter dataFormatter = INTEGER_FORMATTER;

	/**
	 * Sets the label for the title of the colour scale.
	 *
	 * @param theTitle	The label for the scale.
	 */
	public void setTitle(String theTitle) {
	    titleText.setText(theTitle);
	}

	/**
	 * Sets the label for the units of the colour scale.
	 *
	 * @param theUnits	The label for the units for the scale.
	 */
	public void setUnits(String theUnits) {
	    if(theUnits == null || theUnits.length() == 0) theUnits = " ";
	    unitsText.setText(theUnits);
	}

	/**
	 * Sets up this model to reflect the colour scale of the given object.
	 *
	 * @param ip	An object whose colour scale this instance should depict.
	 */
	public void setColoredObject(Colored ip) {
	    // Only the scale is copied; ip must be non-null.
	    setColorScale(ip.getColorScale());
	}

	/**
	 * Sets the formatter for the threshold information.
	 *
	 * @param fmt	The formatter to use for the value.
	 */
	public void setDataFormatter(DoubleValue.StringFormatter fmt) {
	    if(fmt == null) fmt = INTEGER_FORMATTER;
	    dataFormatter = fmt;
	    // The axis gets the same formatter, so tick labels and threshold labels share one format.
	    cAxis.setFormatter(fmt);
	    fireStateChangedLater();
	}

	/**
	 * Sets the colour scale object.
	 *
	 * @param barColorScale	The colour scale to use for the colour bar.
	 */
	public void setColorScale(ColorScale barColorScale) {
	    // Unregisters from the old scale so it stops notifying this model.
	    if(colorScale != null) colorScale.removeColoredObject(this);
	    colorScale = barColorScale;
	    // A null scale throws NullPointerException here.
	    adjustableScale = !colorScale.isDirectIndex() && !colorScale.isDirectRGB();
	    if(colorBar != null) colorBar.flush();
	    colorBar = Toolkit.getDefaultToolkit().createImage(new ColorBarProducer(colorScale));

	    cAxis.setSpacing(0);
	    defaultRange = colorScale.getRange();
	    cAxis.setDataRange(defaultRange);
	    cAxis.setRange(defaultRange);
	    cAxis.setName("Colour");

	    // Taken after the set calls above, so this setup does not count as a user edit.
	    axisTouchId = cAxis.getTouchId();

	    // Registered last, once the bar image and axis match the new scale.
	    colorScale.addColoredObject(this);
	}

	/**
	 * Returns the ColorScale associated with this scale/gradient.
	 */
	public ColorScale getColorScale() { return colorScale; }

	/** Resets the range to the default */
	protected void reset() {
	    // For an adjustable scale, both the axis and the scale go back to the range captured in
	    // setColorScale.
	    if(adjustableScale) {
		cAxis.setRange(defaultRange);
		colorScale.setRange(defaultRange);
	    }
	    else colorScale.resetColorThresholds();
	}

	protected void finalize() {
	    dispose();
	}

	/**
	 * Unallocates colour resources used by this colour scale object.
	 */
	public void dispose() { colorBar.flush(); }

	protected void syncRange() {
	    // Called from paint. Example: the dialog sets the axis to [0,100] while the scale holds
	    // [0,255]. The scale takes [0,100], and the axis is set back to whatever range the scale
	    // then reports. The counter is re-read afterwards so that write-back is not seen as
	    // another edit.
	    if(adjustableScale && cAxis.isTouchedSince(axisTouchId)) {
		axisTouchId = cAxis.getTouchId();

		double[] newAxRange = cAxis.getRange();
		double[] newCsRange = colorScale.getRange();

		if(newAxRange[0] != newCsRange[0] || newAxRange[1] != newCsRange[1]) {
		    colorScale.setRange(newAxRange);
		    cAxis.setRange(colorScale.getRange());
		    axisTouchId = cAxis.getTouchId();
		}
	    }
	}

	/**
	 * Called when the colour scale this model depends on has been updated.
	 */
	public void updatedColorScale() {
	    fireStateChangedLater();
	}

	public void updatedColorMap() {
	    fireStateChangedLater();
	}


	/**
	 * Notifies listeners that the GUI component representing the
	 * colour scale/gradient should repaint.
	 */
	protected void fireStateChangedLater() {
	    // Deferring with invokeLater runs listeners on the event dispatch thread, whatever thread
	    // reported the change.
	    SwingUtilities.invokeLater(new Runnable() {
		@Override
		public void run() { fireStateChanged(); }
	    });
	}

	protected void fireStateChanged() {
	    Object[] listeners = listenerList.getListenerList();
	    // Walks the type/listener pairs from the end, so listeners are called in reverse order of
	    // adding.
	    for (int i = listeners.length-2; i>=0; i-=2) {
		if (listeners[i]== ChangeListener.class) {
		    if(changeEvent == null) changeEvent = new ChangeEvent(this);
		    ((ChangeListener)listeners[i+1]).stateChanged(changeEvent);
		}
	    }
	}

	/**
	 * Add a listener to be notified when
	 * the ColorScale associated with this scale/panel model is updated.
	 */
	public void addChangeListener(ChangeListener l) {
	    listenerList.add(ChangeListener.class, l);
	}

	/**
	 * Removes a listener previously added to this scale/panel model.
	 */
	public void removeChangeListener(ChangeListener l) {
	    listenerList.remove(ChangeListener.class, l);
	}

    }

    /**
     * Fixed-size component that draws the bar, the markers with their labels and the axis, taking
     * its data from the outer panel's model.
     */
    private class ColorBarComponent extends Component {
	private MouseHandler mh;
	private ChangeListener changeListener;
	private final int verticalSpacing = 8;
	private final Dimension minSize;
	private final Point barAt;

	ColorBarComponent(Model model) {
	    // Width is 120 and height is the bar height plus 8 pixels above and below. Example: a bar
	    // 20 wide gives barAt.x = (120-20)/2 = 50.
	    minSize = new Dimension(2*60, model.barSize.height + 2 * verticalSpacing);
	    barAt = new Point((minSize.width-model.barSize.width)/2,
		    verticalSpacing );

	    // One handler serves presses, releases, clicks and drags, so they share the selection
	    // state.
	    addMouseListener(mh = new MouseHandler());
	    addMouseMotionListener(mh);
	    // Kept in a field so the panel's dispose can remove it from the model.
	    model.addChangeListener(changeListener = new ChangeListener() {
		public void stateChanged(ChangeEvent evt) { repaint(); }
	    });
	}

	// Layout computation methods

	@Override
	public Dimension getMinimumSize() { return minSize; }

	/**
	 * All three sizes are the same fixed size, so the layout cannot stretch the bar.
	 */
	@Override
	public Dimension getPreferredSize() { return minSize; }

	@Override
	public Dimension getMaximumSize() { return minSize; }

	/**
	 * Paints directly and logs any Throwable instead of letting it escape the paint cycle.
	 */
	public void update(Graphics g) {
	    try { paint(g); }
	    catch(Throwable e) { Debug.printStackTrace(e); }
	}

	@Override
	public void paint(Graphics g) {
	    // Nothing is drawn without a scale or for a direct-RGB scale.
	    if(model.colorScale == null || model.colorScale.isDirectRGB()) return;

	    Awt.clipToInsets(g, getInsets());

	    loadImages();
	    // Pending axis edits reach the scale before the bar and labels are drawn.
	    model.syncRange();

	    if(axisDialog != null) axisDialog.updateInfo();

	    g.drawImage(model.colorBar, barAt.x, barAt.y, this);

	    g.setColor(Color.black);
	    g.drawRect(barAt.x-1, barAt.y-1, model.barSize.width+1, model.barSize.height+1);

	    // Clear the spacers around the bar
	    g.setColor(getBackground());
	    // Clears the area left of the bar and the strips above and below it, where markers stick
	    // out by half their height.
	    g.fillRect(0, barAt.y-markerHHeight, barAt.x-1, model.barSize.height + markerHeight);
	    g.fillRect(barAt.x, barAt.y-markerHHeight, model.barSize.width, markerHHeight-1);
	    g.fillRect(barAt.x, barAt.y+model.barSize.height+1, model.barSize.width, markerHHeight-1);


	    // Label the threshold markers...
	    g.setColor(Color.black);
	    g.setFont(labelFont);

	    // Outer pixel y of the lowest marker position; a threshold index t is drawn at y - t.
	    int N = model.colorScale.getThresholdCount();
	    int x = barAt.x - 8;
	    int y = barAt.y + model.barSize.height - markerHHeight - 1;
	    int dy = Awt.getFontAscent(labelFont) / 2;

	    int ny = y - model.colorScale.getThresholdIndex(N - 2);
	    // Inner thresholds N-2 down to 1 are drawn, and the end thresholds are not. ny is the
	    // position of the next lower threshold. A label is drawn only when its marker sits more
	    // than 8 pixels above that position, e.g. yy=40 and ny=45 gives no label. Setting ny to
	    // Integer.MAX_VALUE for i==1 means the lowest inner marker is always labelled.
	    for(int i=N-2; i>0; i--) {
		int yy = ny;
		ny = y - model.colorScale.getThresholdIndex(i-1);
		if(i == 1) ny = Integer.MAX_VALUE;

		g.drawImage(markerImage, x, yy, this);

		if(yy < ny - 8) {
		    String s = model.dataFormatter.intToString(model.colorScale.getIntegerThresholdValue(i));
		    int w = Awt.getStringWidth(labelFont, s) + 1;
		    g.drawString(s, x-w, yy + dy + markerHHeight);
		}
	    }

	    // Label the selected threshold...
	    if(mh.selected != -1) {
		// While dragging, the selected marker is drawn at the pending index, labelled with the
		// colour value at that index.
		int yy = y - mh.index;
		g.drawImage(selectedMarkerImage, x, yy, this);

		final String s = model.dataFormatter.intToString(model.colorScale.getIntegerColorValue(mh.index));
		Debug.println("SELECTED :" + mh.index + " = " + s);

		int w = Awt.getStringWidth(labelFont, s) + 2;
		g.drawString(s, x-w, yy + dy + markerHHeight);
	    }

	    // Draw axis...
	    x = barAt.x + model.barSize.width + 4;
	    y = barAt.y + dy;
	    Dimension size = getSize();

	    // A separate Graphics with its origin at the bar's bottom-right corner, so the axis draws
	    // relative to the bar; it is disposed afterwards.
	    Graphics axg = g.create();
	    axg.translate(barAt.x+model.barSize.width, barAt.y+model.barSize.height);

	    axg.setColor(getBackground());
	    axg.fillRect(0, -(model.barSize.height+markerHHeight), size.width, model.barSize.height+markerHeight);

	    axg.setColor(getForeground());
	    model.cAxis.setBackground(getBackground());
	    model.cAxis.draw(axg, model.barSize);
	    axg.dispose();
	}
    }

    /**
     * selected is the picked threshold number, or -1 if none. firstY is its index plus the press
     * y, so firstY minus the current y follows the mouse. Example: a threshold at index 100
     * pressed at y=60 gives firstY=160, and a drag to y=50 gives 110.
     */
    protected class MouseHandler extends MouseAdapter implements MouseMotionListener {
	private int selected = -1, firstY=0, index;

	@Override
	public void mouseReleased(MouseEvent evt) {
	    if(selected == -1) return;

            int x = evt.getX();
	    int index = selected;
	    selected = -1;

            // Releasing outside the bar's width cancels the drag; the repaint shows the unchanged
            // threshold.
            if(x < 0 || x > bar.minSize.width) {
                repaint();
                return;
            }

	    int y = firstY - evt.getY();
	    Debug.println("Set Threshold ("+index+") to " + y);

	    // Passes firstY minus the release y, not the clamped drag preview.
	    model.colorScale.setColorThreshold(index, y);
	}

	@Override
	public void mouseClicked(MouseEvent evt) {
	    int x = evt.getX();

	    // Clicks right of the bar open the axis dialog only for adjustable scales; otherwise a
	    // triple click resets.
	    if(model.adjustableScale
                    && x > bar.barAt.x + model.barSize.width) {
		axisDialog = AxisDialog.show(axisDialog, model.cAxis, bar, null);
	    }
	    else if(evt.getClickCount() == 3) {
		selected = -1;
		reset();
	    }
	}

	@Override
	public void mousePressed(MouseEvent evt) {
	    if(model.colorScale == null) return;

            int x = evt.getX();
	    // Only presses within 8 pixels of the bar's left edge can pick a marker.
	    if(x < bar.barAt.x - 8 || x > bar.barAt.x + 8) return;

            // The hit tolerance grows the further left the press is. Example: barAt.x=50 and a
            // press at x=44 gives 9; a press at x=55 gives 2.
            x = Math.max(bar.barAt.x + 3 - x, 2);
	    // Converts the press to a bar index counting up from the bottom.
	    int y = model.barSize.height - (evt.getY() - bar.barAt.y);
            int N = model.colorScale.getThresholdCount() - 1;
	    // Tests inner thresholds 1 to count-2 in order; the first one within tolerance is
	    // selected.
	    for(int i=1; i<N; i++) {
		int t = model.colorScale.getThresholdIndex(i);

		Debug.println("threshold ("+i+") to " + t + " ("+y + "\u00b1" + x + ")");

		if(t >= y - x && t <= y + x) {
		    firstY = t + evt.getY();
		    index = t;
		    selected = i;
		    repaint();
		    return;
		}
	    }
	}


	@Override
	public void mouseDragged(MouseEvent evt) {
	    if(selected == -1) return;

            int x = evt.getX();
	    int y = evt.getY();

	    // Dragging outside the bar's width previews the threshold's current position; inside,
	    // limitColorThreshold clamps the candidate index.
	    if(x < 0 || x > bar.minSize.width) {
		index = model.colorScale.getThresholdIndex(selected);
	    }
	    else index = model.colorScale.limitColorThreshold(selected, firstY - y);

	    repaint();
	}

	@Override
        public void mouseMoved(MouseEvent evt) { }
    }

    /**
     * Creates a new GUI colour scale panel.
     */
    public ColorBarPanel(Model theModel) {
	super();

	model = theModel;
	bar = new ColorBarComponent(model);

	setLayout(new GridBagLayout());
	GridBagger gb = new GridBagger(new Insets(3, 3, 3, 3));

	final JLabel titleLabel = new JLabel(model.titleText.getText());
	final JLabel unitsLabel = new JLabel(model.unitsText.getText());

	// The one listener serves both documents, and only insertions refresh the labels.
	DocumentListener docl = new DocumentListener() {
	    public void insertUpdate(DocumentEvent d) {
		titleLabel.setText(model.titleText.getText());
		unitsLabel.setText(model.unitsText.getText());
	    }

	    public void changedUpdate(DocumentEvent d) { }
	    public void removeUpdate(DocumentEvent d) { }
	};

	model.titleText.addDocumentListener(docl);
	model.unitsText.addDocumentListener(docl);
	docListener = docl;

	JButton b = new JButton("Defaults");
	b.setFont(labelFont);
	b.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent evt) { reset(); }
	});

	gb.addTo(this, 0,0, titleLabel);
	gb.addTo(this, 0,1, unitsLabel);
	gb.addFillTo(this, 0,2, bar);

	gb.addTo(this, 0,3, b);


	validate();

	// Starts loading the marker images before the first paint.
	loadImages();
    }

    public Model getModel() { return model; }

    /**
     * Detaches this panel from the model; the model itself stays registered with its scale.
     */
    public void dispose() {
	if(axisDialog != null) {
	    axisDialog.dispose();
	    axisDialog = null;
	}
	if(bar != null) model.removeChangeListener(bar.changeListener);
	if(docListener != null) {
	    model.titleText.removeDocumentListener(docListener);
	    model.unitsText.removeDocumentListener(docListener);
	}
    }

    protected void reset() {
	// model.reset runs in construct, and finished then refreshes an open axis dialog and repaints.
	new SwingWorker(model) {
	    public Object construct() {
		Model model = (Model) getWorkerArgument();
		model.reset();
		return null;
	    }

	    public void finished() {
		if(model.adjustableScale && axisDialog != null)
		    axisDialog.updateInfo();
		repaint();
	    }
	};
    }

    protected void finalize() {
	dispose();
    }

    private void loadImages() {
	if(imageLoader == null) return;
	// Completion is checked before fetching, so the loader is dropped only after images fetched in
	// a completed state.
	boolean loaded = imageLoader.isComplete();
	markerImage = imageLoader.getImage(0);
	selectedMarkerImage = imageLoader.getImage(1);

	if(loaded) imageLoader = null;
    }

}
