/*
 * Shows a colour scale as a vertical image with draggable threshold markers on its left, a value
 * axis on its right and a "Defaults" button below. ColorBarComponent paints the bar, markers and
 * axis. MouseHandler turns presses and drags near the marker column into threshold changes on the
 * shared ColorScale, and turns clicks right of the bar into an axis dialog. Painting copies the
 * axis range into the scale whenever the axis's touch id has moved past the one last recorded.
 * reset restores either the starting range or the thresholds, depending on the kind of scale.
 */
package sama.gui;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import sama.gui.plot.AxisDialog;
import sama.gui.plot.GraphAxis;
import sama.image.ColorBarProducer;
import sama.image.ColorScale;
import sama.image.Colored;
import sama.image.ImageResourceLoader;
import sama.lang.DoubleValue;
import sama.util.Debug;

public class ColorBar
    extends IndentedBorderPanel
    implements Colored {

    private Image colorBar;
    private Dimension barSize = ColorBarProducer.getBarSize();
    private ColorScale colorScale;
    private ColorBarComponent bar = new ColorBarComponent(this);
    private AxisDialog axisDialog;
    private GraphAxis cAxis = new GraphAxis(GraphAxis.RIGHT);
    /**
     * Range read from the scale right after its default thresholds are set; reset puts it back on
     * both axis and scale.
     */
    private double[] defaultRange;
    /**
     * Last axis touch id seen; paint compares it with the axis to detect edits made through the
     * axis dialog.
     */
    private int axisTouchId;
    /**
     * True only when the scale is neither direct-index nor direct-RGB; it gates range syncing, the
     * axis dialog and which kind of reset runs.
     */
    private boolean adjustableScale;

    private static final String[] imageResourceNames = {
        "/resources/sama/images/collapsed.gif",
        "/resources/sama/images/collapsed_on.gif"
    };
    private static ImageResourceLoader imageLoader = new ImageResourceLoader(imageResourceNames);
    private static Image markerImage, selectedMarkerImage;
    private static int markerHeight = 13;
    /**
     * Integer division gives 6 for a height of 13; the value is used to centre markers on
     * threshold rows and to size the cleared strips.
     */
    private static int markerHHeight = markerHeight / 2;
    private static Font labelFont = Awt.getDialogAnnotationFont();

    static Class integerValueClass;

    public ColorBar(Colored ip) {
	this(ip.getColorScale());
    }

    public ColorBar(ColorScale barColorScale) {
	colorScale = barColorScale;
	adjustableScale = !colorScale.isDirectIndex() && !colorScale.isDirectRGB();
	colorBar = createImage(new ColorBarProducer(colorScale));
	cAxis.setSpacing(0);
	cAxis.setMinRange(255.0);
	// Defaults are applied before getRange so that defaultRange reflects them.
	colorScale.setDefaultThresholds();
	cAxis.setDataRange(defaultRange = colorScale.getRange());
	cAxis.setRange(defaultRange);
	// The class is looked up by name once and cached in the static field; classForName turns a
	// failed lookup into NoClassDefFoundError.
	cAxis.setDataType(integerValueClass == null ?
			  (integerValueClass = classForName("sama.gui.ColorBar$IntegerValue")):
			  integerValueClass);
	cAxis.setName("Colour");
	// The id is taken after the axis is configured, so the first paint does not treat this setup
	// as a user edit.
	axisTouchId = cAxis.getTouchId();
	setLayout(new GridBagLayout());
	GridBagger gb = new GridBagger(new Insets(3, 3, 3, 3));
	Button b = new Button("Defaults");
	b.setFont(labelFont);
	b.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent evt) {
		    reset();
		}
	    });
	gb.addFillTo(this, 0, 0, bar);
	gb.addTo(this, 0, 1, b);
	validate();
	// The marker images may still be loading here; paint calls loadImages again until they are
	// complete.
	loadImages();
    }

    public ColorScale getColorScale() {
	return colorScale;
    }

    public void updatedColorScale() {
	repaint();
    }

    public void updatedColorMap() {
	repaint();
    }

    public void dispose() {
	if (axisDialog != null) {
	    axisDialog.dispose();
	    axisDialog = null;
	}
	colorBar.flush();
    }

    /**
     * For range-based scales the axis is set first and the dialog refreshed before the scale, so
     * all three agree; other scales only restore their thresholds.
     */
    protected void reset() {
	if (adjustableScale) {
	    cAxis.setRange(defaultRange);
	    if (axisDialog != null) {
		axisDialog.updateInfo();
	    }
	    colorScale.setRange(defaultRange);
	} else {
	    colorScale.resetColorThresholds();
	}
	repaint();
    }

    protected void finalize() {
	dispose();
    }

    /**
     * Completion is checked before the fetch, so the images are fetched once more after loading
     * ends; the loader is then dropped for every instance, and later calls return at once.
     */
    private void loadImages() {
	if (imageLoader == null) {
	    return;
	}
	boolean loaded = imageLoader.isComplete();

	markerImage = imageLoader.getImage(0);
	selectedMarkerImage = imageLoader.getImage(1);
	if (loaded) {
	    imageLoader = null;
	}
    }

    private static class ColorBarComponent
	extends Component {

	private MouseHandler mh;
	private final int verticalSpacing;
	private final Dimension minSize;
	private final Point barAt;
	private final ColorBar owner;

	ColorBarComponent(ColorBar owner) {
	    this.owner = owner;
	    this.verticalSpacing = 8;

	    // Width is fixed at 120 and height is the bar plus 8 pixels above and below; a bar 20 wide
	    // would give barAt.x = (120 - 20) / 2 = 50.
	    minSize = new Dimension(120,
				    this.owner.barSize.height + verticalSpacing * 2);
	    barAt = new Point((minSize.width - this.owner.barSize.width) / 2, verticalSpacing);
	    addMouseListener(mh = new MouseHandler(this.owner));
	    addMouseMotionListener(mh);
	}

	public Dimension getMinimumSize() {
	    return minSize;
	}

	public Dimension getPreferredSize() {
	    return minSize;
	}

	public Dimension getMaximumSize() {
	    return minSize;
	}

	/**
	 * Overridden so repaints skip the background clear; any failure while painting is logged
	 * rather than propagated.
	 */
	public void update(Graphics g) {
	    try {
		paint(g);
	    } catch (Throwable e) {
		Debug.printStackTrace(e);
	    }
	}

	public void paint(Graphics g) {
	    Awt.clipToInsets(g, owner.getInsets());
	    owner.loadImages();

	    // The scale's range is read back after setting it, in case the scale changes it. The touch
	    // id is re-read because that second setRange can touch the axis again.
	    if (owner.adjustableScale && owner.cAxis.isTouchedSince(owner.axisTouchId)) {
		owner.axisTouchId = owner.cAxis.getTouchId();
		owner.colorScale.setRange(owner.cAxis.getRange());
		owner.cAxis.setRange(owner.colorScale.getRange());

		owner.axisTouchId = owner.cAxis.getTouchId();
		if (owner.axisDialog != null) {
		    owner.axisDialog.updateInfo();
		}
	    }

	    g.drawImage(owner.colorBar, barAt.x, barAt.y, this);
	    g.setColor(Color.black);
	    g.drawRect(barAt.x - 1, barAt.y - 1,
		       owner.barSize.width + 1, owner.barSize.height + 1);

	    // Clear away extra space
	    g.setColor(getBackground());
	    // These fills clear the left margin and the strips above and below the bar, where markers
	    // from an earlier paint may remain.
	    g.fillRect(0, barAt.y - markerHHeight, barAt.x - 1, owner.barSize.height + markerHeight);
	    g.fillRect(barAt.x, barAt.y - markerHHeight, owner.barSize.width, markerHHeight - 1);
	    g.fillRect(barAt.x, barAt.y + owner.barSize.height + 1, owner.barSize.width, markerHHeight - 1);

	    g.setColor(Color.black);
	    g.setFont(labelFont);

	    int N = owner.colorScale.getThresholdCount();
	    int x = barAt.x - 8;
	    // y is the screen row of threshold index 0 at the bottom of the bar, less half a marker,
	    // so each marker is drawn centred on y minus its index.
	    int y = barAt.y + owner.barSize.height - markerHHeight - 1;
	    int dy = Awt.getFontAscent(labelFont) / 2;
	    int ny = y - owner.colorScale.getThresholdIndex(N - 2);

	    // Thresholds 0 and N-1 are skipped. A label is drawn only when the next lower marker is
	    // more than 8 pixels away; threshold 1 has no lower neighbour, so its label is always
	    // drawn.
	    for (int i = N - 2, yy; i > 0; i--) {
		yy = ny;
		ny = y - owner.colorScale.getThresholdIndex(i - 1);
		if (i == 1) {
		    ny = Integer.MAX_VALUE;
		}
		g.drawImage(markerImage, x, yy, this);
		if (yy < ny - 8) {
		    String s = Integer.toString(owner.colorScale.getIntegerThresholdValue(i));
		    int w = Awt.getStringWidth(labelFont, s) + 1;
		    g.drawString(s, x - w, yy + dy + markerHHeight);
		}
	    }
	    // While a drag is in progress, the selected marker is drawn at the dragged row and
	    // labelled with the colour value at that row.
	    if (mh.selected != -1) {
		int yy = y - mh.index;
		g.drawImage(selectedMarkerImage, x, yy, this);
		String s = Integer.toString(owner.colorScale.getIntegerColorValue(mh.index));
		Debug.println("SELECTED :" + mh.index + " = " + s);
		int w = Awt.getStringWidth(labelFont, s) + 2;
		g.drawString(s, x - w, yy + dy + markerHHeight);
	    }
	    
	    x = barAt.x + owner.barSize.width + 4;
	    y = barAt.y + dy;

	    Dimension size = getSize();
	    // The origin is moved to the bar's bottom-right corner so the axis draws in its own
	    // coordinates; the background fill spans the bar plus the marker overhang.
	    g.translate(barAt.x + owner.barSize.width, barAt.y + owner.barSize.height);
	    Color oldCol = g.getColor();
	    g.setColor(getBackground());
	    g.fillRect(0, -(owner.barSize.height + markerHHeight), size.width, owner.barSize.height + markerHeight);
	    g.setColor(getForeground());
	    owner.cAxis.setBackground(getBackground());
	    owner.cAxis.draw(g, owner.barSize);
	    g.setColor(oldCol);
	    g.translate(-barAt.x - owner.barSize.width, -barAt.y - owner.barSize.height);
	}
    }

    static Class classForName(String className) {
	try {
	    return Class.forName(className);
	} catch (ClassNotFoundException e) {
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }

    protected static class MouseHandler
	extends MouseAdapter
	implements MouseMotionListener {

	private int selected;
	/**
	 * firstY is the threshold row plus the press y, so firstY minus the current y follows the
	 * mouse. For example, a threshold at 100 pressed at y=60 gives 160, and dragging to y=50 gives
	 * row 110.
	 */
	private int firstY;
	private int index;
	private final ColorBar owner;

	protected MouseHandler(ColorBar owner) {
	    this.owner = owner;
	    selected = -1;
	    firstY = 0;
	}

	public void mouseReleased(MouseEvent evt) {
	    if (selected == -1) {
		return;
	    }
	    int x = evt.getX();
	    int index = selected;

	    selected = -1;
	    // A release inside the component's width commits the threshold; outside it, the drag is
	    // abandoned and a repaint shows the unchanged marker.
	    if (x >= 0 && x <= owner.bar.minSize.width) {
		int y = firstY - evt.getY();

		Debug.println("Set Threshold (" + index + ") to " + y);
		owner.colorScale.setColorThreshold(index, y);
	    } else {
		owner.repaint();
	    }
	}

	public void mouseClicked(MouseEvent evt) {
	    int x = evt.getX();

	    if (owner.adjustableScale && x > owner.bar.barAt.x + owner.barSize.width) {
		// An open dialog is passed in, so it can be reused rather than opening a second one.
		owner.axisDialog = AxisDialog.show(owner.axisDialog, owner.cAxis, owner.bar, null);
		return;
	    }
	    // A triple click restores defaults just as the button does.
	    if (evt.getClickCount() == 3) {
		selected = -1;
		owner.reset();
	    }
	}

	public void mouseMoved(MouseEvent evt) {
	}

	public void mousePressed(MouseEvent evt) {
	    int c = 0;

	    if (owner.colorScale == null) {
		return;
	    }
	    int x = evt.getX();

	    // Only presses near the marker column can pick a threshold
	    if (x < owner.bar.barAt.x - 8 || x > owner.bar.barAt.x + 8) {
		return;
	    }
	    // The hit tolerance grows as the press moves left of the bar. With barAt.x = 50, a press
	    // at x=42 gives 11, and any press at x=51 or further right gives 2.
	    x = Math.max(owner.bar.barAt.x + 3 - x, 2);
	    // Converts the press to a bar row counted upward from the bottom, matching
	    // getThresholdIndex.
	    int y = owner.barSize.height - (evt.getY() - owner.bar.barAt.y);
	    int N = owner.colorScale.getThresholdCount() - 1;

	    // Thresholds 1 to count-2 are tested in order and the first within tolerance wins; the end
	    // thresholds cannot be dragged.
	    for (int i = 1; i < N; i++) {
		int t = owner.colorScale.getThresholdIndex(i);

		Debug.println("threshold (" + i + ") to " + t + " (" + y + "\u00b1" + x + ")");

		if (t >= y - x && t <= y + x) {
		    firstY = t + evt.getY();
		    index = t;
		    selected = i;
		    owner.repaint();
		    return;
		}
	    }
	}

	public void mouseDragged(MouseEvent evt) {
	    if (selected == -1) {
		return;
	    }
	    int x = evt.getX();
	    int y = evt.getY();

	    if (x >= 0 && x <= owner.bar.minSize.width) {
		// The value returned by limitColorThreshold is shown instead of the raw mouse row. A drag
		// outside the width snaps the marker back to its current threshold.
		index = owner.colorScale.limitColorThreshold(selected, firstY - y);
	    } else {
		index = owner.colorScale.getThresholdIndex(selected);
	    }
	    owner.repaint();
	}
    }

    static public class IntegerValue
	implements DoubleValue.ToString {

	public double doubleValue() {
	    return 0;
	}

	/**
	 * Casting truncates toward zero, so 3.9 and -3.9 show as 3 and -3.
	 */
	public static String doubleToString(double value) {
	    return Integer.toString((int)value);
	}

	/**
	 * Non-integer text such as "2.5" makes parseInt throw NumberFormatException.
	 */
	public static Double stringToDouble(String stringValue) {
	    return new Double(Integer.parseInt(stringValue));
	}
    }
}
