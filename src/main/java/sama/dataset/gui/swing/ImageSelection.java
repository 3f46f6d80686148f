/*
 * A modal dialog shows where a rectangular image selection lies, its pixel statistics and
 * histogram, and exports the selected pixels in one of several formats. showSelectionPanel stores
 * the quantity source, its image data set, tie-point set, value formatter and colour scale in
 * fields that the dialog, the workers and the save methods read later. It then builds the one
 * SelectionPanel on first use and shows it. Showing the panel fills the corner and location labels
 * and, for a colour scale that is not direct RGB, starts a StatisticsThread that scans the
 * selection off the Swing thread and hands its totals and 256-bin histogram back to the panel.
 * Save As maps the chosen menu entry to a format id, asks for a file and hands the write to a
 * SaveThread, which swaps the button for a busy icon while it runs.
 */
package sama.dataset.gui.swing;

import Acme.JPM.Encoders.GifEncoder;
import Acme.JPM.Encoders.ImageEncoder;
import Acme.JPM.Encoders.PpmEncoder;
import Acme.JPM.Encoders.TiffEncoder;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;

import sama.dataset.DataSet;
import sama.dataset.ExtractedFieldValues;
import sama.dataset.ImageDataSet;
import sama.dataset.ImageTiePointDataSet;
import sama.gui.Awt;
import sama.gui.ErrorDialog;
import sama.gui.GridBagger;
import sama.gui.glyph.StyledText;
import sama.gui.plot.CartesianGraphCanvas;
import sama.gui.plot.GraphData;
import sama.gui.swing.LazySwingWorker;
import sama.hdf.GeneralRasterImage;
import sama.hdf.Hdf;
import sama.hdf.HdfFile;
import sama.image.ColorScale;
import sama.image.Colored;
import sama.image.EagerImageProducer;
import sama.image.ImageData;
import sama.image.ImageResourceLoader;
import sama.image.LazyImageProducer;
import sama.io.DelimitedTextWriter;
import sama.lang.DoubleValue;
import sama.util.Debug;
import sama.util.ProgressWatcher;

public class ImageSelection {

    public ImageSelection() {
    }
    /**
     * tip, ids, tp and cs stay null until showSelectionPanel runs; the dialog, the statistics
     * worker and the save methods read them from these fields.
     */
    ImageData.QuantitySource tip = null;
    ImageDataSet ids = null;
    ImageTiePointDataSet tp = null;
    ColorScale cs = null;
    SelectionPanel selectionPanel;
    /**
     * Formatter for the histogram's x-axis labels, taken again from the data set on each call and
     * falling back to INTEGER_FORMATTER when the data set gives none.
     */
    protected DoubleValue.StringFormatter fmt = INTEGER_FORMATTER;

    public void showSelectionPanel(ImageData.QuantitySource ip, Rectangle selection, JFrame parentFrame) {
        try {
            // One dialog is built on first use and reused for later selections, so the parent
            // frame comes only from the first call.
            if (selectionPanel == null) {
                selectionPanel = new SelectionPanel(parentFrame, saveFormatNames);
            }
            tip = ip;
            // The cast requires the source's image data to be an ImageDataSet; if it is not, the
            // exception is caught below.
            ids = (ImageDataSet)tip.getImageData();
            tp = ids.getTiePointDataSet();
            fmt = ids.getPixelValueFormatter();
	    if ( fmt == null) {
		fmt = INTEGER_FORMATTER;
	    }
	    // cs is only replaced when the source is Colored; otherwise it keeps the scale left by an
	    // earlier call.
	    if ( tip instanceof Colored) {
		cs = ((Colored)tip).getColorScale();
	    }
            selectionPanel.showPanel(selection);
        } catch (Throwable th) {
            Debug.printStackTrace(th);
        }
    }
    /**
     * Format ids used by the switch in SaveThread; they are not positions in the arrays below.
     */
    protected static final int TIFF = 0, PPM = 1, GIF = 2, TXT = 3, RAW = 4;
    protected static final int LAST_FORMAT_ID = RAW;
    /**
     * These three arrays are parallel and indexed by menu position, with HDF at 0, so position 1
     * is "tiff", "TIFF" and id TIFF (0), and position 5 is "raw", "Raw Data" and id RAW (4).
     */
    private static final String[] saveFormatExtension = {"hdf", "tiff", "ppm", "gif", "txt", "raw"};
    protected final String[] saveFormatNames = {"HDF GR", "TIFF", "PPM", "GIF", "Tab seperated Text", "Raw Data"};
    protected final int[] saveFormatId = {HDF, TIFF, PPM, GIF, TXT, RAW};
    /**
     * HDF takes the id after RAW, which is 5, so it cannot collide with the other ids; being a
     * compile-time constant it may be used in saveFormatId above.
     */
    protected static final int HDF = LAST_FORMAT_ID + 1;

    protected ImageProducer getImageData(Rectangle area) {
        ImageProducer qip = tip.getImageProducer();
        // Only a lazy producer is narrowed to the area. Any other producer is returned whole, and
        // area is not applied. The area's corners are inclusive, as StatisticsThread counts them.
        if (qip instanceof LazyImageProducer) {
            // Example: area (10, 20) with width 4 and height 2 becomes a 5 by 3 rectangle covering
            // columns 10 to 14 and rows 20 to 22.
            return new EagerImageProducer((LazyImageProducer)qip, new Rectangle(area.x, area.y, area.width + 1, area.height + 1));
        } else {
            return qip;
        }
    }

    public String getLocationString(Point p) {
        return getLocationString(p.x, p.y);
    }

    public String getLocationString(int x, int y) {
        // Without a tie-point set there is no geographic position, and the location labels are
        // given null text.
        if (tp == null) {
            return null;
        } else {
            ImageTiePointDataSet.Location p = tp.interpolatedLocation(x, y);
            return p.toString();
        }
    }

    // The area's corners are inclusive, as for getImageData.
    protected void savePixelValues(Rectangle from, DelimitedTextWriter out) throws IOException {
        ids.savePixelValues(new Rectangle(from.x, from.y, from.width + 1, from.height + 1), out);
    }

    /**
     * The same inclusive widening is used for the RAW export, which writes binary values through a
     * DataOutput instead of delimited text.
     */
    protected void savePixelValues(Rectangle from, DataOutput out) throws IOException {
        ids.savePixelValues(new Rectangle(from.x, from.y, from.width + 1, from.height + 1), out);
    }

    /**
     * Nothing is written unless both the data set and a colour scale are known; the HDF file is
     * opened on the path itself and is closed in the finally block even if the raster write
     * throws.
     */
    protected void savePixelsToHdf(Rectangle from, File file) throws IOException {
        if (ids != null && cs != null) {
            HdfFile hdfFile = new HdfFile(file);
	    try {
		// A direct-index scale passes its IndexColorModel as the palette; otherwise the raster is
		// written without one.
		if ( cs.isDirectIndex() ) {
		    new GeneralRasterImage(hdfFile, ids.getName(), ids, (IndexColorModel)cs.getColorModel(), from);
		} else {
		    new GeneralRasterImage(hdfFile, ids.getName(), ids, from);
		}
	    } finally {
		hdfFile.close();
	    }
        }
    }

    protected void savePixelsToGif(Rectangle area, OutputStream out) throws IOException {
        // Each encoder pulls pixels from the producer that getImageData builds and writes the
        // encoded image to out when encode is called; SaveThread closes out afterwards.
        ImageEncoder ie = new GifEncoder(getImageData(area), out);
        ie.encode();
    }

    protected void savePixelsToTiff(Rectangle area, OutputStream out) throws IOException {
        ImageEncoder ie = new TiffEncoder(getImageData(area), out);
        ie.encode();
    }

    protected void savePixelsToPpm(Rectangle area, OutputStream out) throws IOException {
        ImageEncoder ie = new PpmEncoder(getImageData(area), out);
        ie.encode();
    }

    /**
     * Animated icon shown in place of the Save As button while a save runs; it is loaded once,
     * when the class initialises.
     */
    private static final ImageIcon busyIcon =
    new ImageIcon(ImageResourceLoader.getImage("/resources/icons/workingBarAnim.gif"));

    /**
     * Read-only, right-aligned text field with a lowered bevel, used for every value shown in the
     * dialog.
     */
    public static class SelectionLabel extends JTextField {
        public SelectionLabel() {
            this("0000000000000000000");
        }
        public SelectionLabel(String msg) {
            super(msg);
            setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
            Font fieldFont = Awt.getDialogEntryFont();
            setFont(fieldFont);
            setEditable(false);
            // Twenty columns fix the preferred width, so the value fields line up in width.
            setColumns(20);
            setHorizontalAlignment(RIGHT);
        }
    }

    /**
     * Fallback formatter used when the data set supplies no pixel value formatter.
     */
    protected static final DoubleValue.StringFormatter INTEGER_FORMATTER =
                new DoubleValue.IntegerFormatter();
    private static final boolean DEBUG = false;

    /**
     * Modal dialog laid out in three titled sections, Area, Statistics and Export, which also
     * listens to its own Save As button.
     */
    class SelectionPanel extends JDialog implements ActionListener, ItemListener {

        SelectionLabel pixelFromLabel;
        SelectionLabel geoFromLabel;
        SelectionLabel pixelToLabel;
        SelectionLabel geoToLabel;
        SelectionLabel pixelCountLabel;
        SelectionLabel pixelAvgLabel;
        SelectionLabel pixelSdLabel;
        SelectionLabel pixelMaxLabel;
        SelectionLabel pixelMaxAtLabel;
        JPanel statPanel;
        JComboBox saveFormatChoice;
        Rectangle selection;
        JFrame parent;
        Thread statThread,  histogramThread;
        StatisticsThread statWorker;
        /**
         * Hold the latest mean and standard deviation text; finished() copies it into the matching
         * labels.
         */
        StyledText meanValueText = new StyledText("");
        StyledText sDevValueText = new StyledText("");
        CartesianGraphCanvas graphView = new CartesianGraphCanvas();

        /**
         * Two cards share one slot: the Save As button ("OK", added first) and the busy icon
         * ("BUSY", added last), switched by setSaveBusy.
         */
        CardLayout savePanelLayout = new CardLayout();
        JPanel savePanel = new JPanel(savePanelLayout);

	/**
	 * When true the HDF entry is left out of the combo box, and actionPerformed shifts the
	 * selected index up by one to keep it aligned with the format arrays.
	 */
	boolean noHdf =true;

        public SelectionPanel(JFrame parent, String[] saveFormatNames) {
            super(parent, "Image Selection", true);
            this.parent = parent;
            getContentPane().setLayout(new BorderLayout());
            setFont(Awt.getDialogFont());
            getContentPane().add(newPanelComponents(), BorderLayout.CENTER);
	    noHdf = !Hdf.isAvailable();
	    noHdf = true;
	    if ( ! noHdf) {
		saveFormatChoice.addItem(saveFormatNames[0]);
	    }
            // Entries from position 1 on are always added, keeping combo order equal to array
            // order.
            for (int i = 1; i < saveFormatNames.length; i++) {
                saveFormatChoice.addItem(saveFormatNames[i]);
            }
            setResizable(false);
            pack();
        }

        /**
         * Just before the panel is shown
         */
        void showPanel(Rectangle selection) {
            // The selection is stored before updateInfo reads it, and the dialog is centred only
            // while hidden, so a visible one keeps its place.
            this.selection = selection;
            if (statThread != null) {
                statThread.interrupt();
            }
            updateInfo();
            if (!isVisible()) {
                Awt.centerWindow(this, parent);
            }
            // showInfo runs updateInfo again, so a second StatisticsThread starts for the same
            // selection, and the statWorker check in finished() drops the earlier one's results.
            showInfo();
        }

        public final void showInfo() {
            updateInfo();
            if (!isVisible()) {
                Awt.centerWindow(this, parent);
            }
            // For this modal dialog, super.show() blocks until the dialog is closed.
            super.show();
        }

        public void hide() {
            if (statThread != null) {
                statThread.interrupt();
            }
            super.hide();
        }

        public void dispose() {
            hide();
            super.dispose();
        }

        public void finalize() {
            dispose();
        }

        protected JComponent newPanelComponents() {
            JPanel p = new JPanel(new GridBagLayout());
            p.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            GridBagger gb = new GridBagger(new Insets(3, 3, 3, 3));
            // gx and gy are shared by all three sections and gy keeps counting across them, so
            // each section's rows start where the previous section ended; GridBagLayout gives the
            // unused rows no height.
            int gx = 1, gy = 0;
            Font textFont = Awt.getDialogFont();
            Font fieldFont = Awt.getDialogEntryFont();
            pixelFromLabel = new SelectionLabel("(0, 0)");
            pixelToLabel = new SelectionLabel("(0, 0)");
            geoFromLabel = new SelectionLabel("(0, 0)");
            geoToLabel = new SelectionLabel("(0, 0)");
            pixelCountLabel = new SelectionLabel();
            pixelAvgLabel = new SelectionLabel();
            pixelSdLabel = new SelectionLabel();
            pixelMaxLabel = new SelectionLabel();
            pixelMaxAtLabel = new SelectionLabel();
            saveFormatChoice = new JComboBox();
            JPanel cp = new JPanel(new GridBagLayout());
            cp.setBorder(BorderFactory.createTitledBorder("Area"));
            JLabel l;
            gb.addEastTo(cp, gx, gy, l = new JLabel("Pixel From :"));
            GridBagger.setWeights(cp, 1.0, 0.0, l);
            gb.addEastTo(cp, gx + 1, gy, pixelFromLabel);
            gy++;
            gb.addEastTo(cp, gx, gy, l = new JLabel("To :"));
            GridBagger.setWeights(cp, 1.0, 0.0, l);
            gb.addEastTo(cp, gx + 1, gy, pixelToLabel);
            gy++;
            gb.addEastTo(cp, gx, gy, l = new JLabel("Location From :"));
            GridBagger.setWeights(cp, 1.0, 0.0, l);
            gb.addEastTo(cp, gx + 1, gy, geoFromLabel);
            gy++;
            gb.addEastTo(cp, gx, gy, l = new JLabel("To :"));
            GridBagger.setWeights(cp, 1.0, 0.0, l);
            gb.addEastTo(cp, gx + 1, gy, geoToLabel);
            GridBagger.col.addTo(p, 0, 0, cp);
            cp = new JPanel(new GridBagLayout());
            cp.setBorder(BorderFactory.createTitledBorder("Statistics"));
            statPanel = cp;
            gb.addEastTo(cp, gx, gy, new JLabel("Total Pixels :"));
            gb.addEastTo(cp, gx + 1, gy, pixelCountLabel);
            gy++;
            gb.addEastTo(cp, gx, gy, new JLabel("Average Value :"));
            gb.addEastTo(cp, gx + 1, gy, pixelAvgLabel);
            gy++;
            gb.addEastTo(cp, gx, gy, new JLabel("Standard Deviation :"));
            gb.addEastTo(cp, gx + 1, gy, pixelSdLabel);
            gy++;
            gb.addEastTo(cp, gx, gy, new JLabel("Maximum :"));
            gb.addEastTo(cp, gx + 1, gy, pixelMaxLabel);
            gy++;
            gb.addEastTo(cp, gx, gy, new JLabel("Maximum At:"));
            gb.addEastTo(cp, gx + 1, gy, pixelMaxAtLabel);
            gy++;
            JPanel graphPanel = new JPanel(new BorderLayout());
            graphPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
            graphPanel.setMinimumSize(new Dimension(100, 125));
            graphPanel.setPreferredSize(graphPanel.getMinimumSize());
            graphPanel.add(graphView, BorderLayout.CENTER);
            // The histogram graph sits below the five value rows and spans three columns.
            gb.addFillTo(cp, gx, gy, 3, 1, graphPanel);
            GridBagger.col.addTo(p, 0, 1, GridBagConstraints.NORTHEAST, cp);

            cp = new JPanel(new GridBagLayout());
            cp.setBorder(BorderFactory.createTitledBorder("Export"));
            gb.addEastTo(cp, gx, gy, new JLabel("Export Format :"));
            gb.addTo(cp, gx + 1, gy, GridBagConstraints.CENTER, saveFormatChoice);
            gy++;
            JButton b = new JButton("Save As...");
            b.setActionCommand("SAVE");
            b.addActionListener(this);
            savePanel.add(b, "OK");
            savePanel.add(new JLabel(busyIcon), "BUSY");
            gb.addTo(cp, gx, gy, 3, 1, GridBagConstraints.CENTER, savePanel);
            GridBagger.col.addTo(p, 0, 2, cp);

            // Only the Export section gets vertical weight, so any extra height goes to that
            // section.
            GridBagger.setWeights(p, 0.0, 1.0, cp);
            return p;
        }

        /**
         * Just before the panels contents are displayed
         */
        public void updateInfo() {
            // Nothing is shown before a selection has been set.
            if (selection == null) {
                return;
            }
            Point p = selection.getLocation();
            Point coord = ids.getCoordinate(p);
            pixelFromLabel.setText("(" + coord.x + ", " + coord.y + ")");
            geoFromLabel.setText(getLocationString(coord));
            // Moving the corner by width and height gives the inclusive far corner: a selection at
            // (10, 20) with width 4 and height 2 gives corners (10, 20) and (14, 22) before
            // getCoordinate maps them, and a count of 5 * 3 = 15.
            p.translate(selection.width, selection.height);
            coord = ids.getCoordinate(p);

            pixelToLabel.setText("(" + coord.x + ", " + coord.y + ")");
            geoToLabel.setText(getLocationString(coord));
            pixelCountLabel.setText(Integer.toString((selection.width + 1) * (selection.height + 1)));
            // The statistic fields show a dash until the worker's finished() fills them.
            pixelAvgLabel.setText("-");
            pixelSdLabel.setText("-");
            pixelMaxLabel.setText("-");
            // Statistics are only computed when there is a source and a colour scale that is not
            // direct RGB.
            // The statistics panel is shown or hidden to match, and pack() resizes the dialog
            // after either change.
            if ((tip != null) && ( cs != null && ! cs.isDirectRGB())) {
                if (!statPanel.isVisible()) {
                    statPanel.setVisible(true);
                    pack();
                }
                // The new worker is stored in statWorker before it starts, which lets finished()
                // ignore any older worker.
                statWorker = new StatisticsThread(selection, ProgressWatcher.Null.WATCHER);
                statWorker.start();
            } else {
                if (statPanel.isVisible()) {
                    statPanel.setVisible(false);
                    pack();
                }
            }
        }

    /**
     * first and last follow the add order in newPanelComponents: last shows the busy icon, and
     * first shows the button again.
     */
    public void setSaveBusy(boolean busy) {
            if (busy) {
                savePanelLayout.last(savePanel);
            } else {
                savePanelLayout.first(savePanel);
            }
        }

        public void itemStateChanged(ItemEvent evt) {
            Object source = evt.getSource();
        }

        public void actionPerformed(ActionEvent evt) {
            String cmd = evt.getActionCommand();
            Object source = evt.getSource();
            Debug.println(evt);
            // With HDF hidden, combo index 0 is TIFF, and adding one gives array position 1,
            // extension "tiff" and id TIFF.
            if ("SAVE".equals(cmd)) {
                int menuIndex = saveFormatChoice.getSelectedIndex();
                if (noHdf) {
                    menuIndex++;
                }
                // saveImageArea shows a file chooser and returns as soon as it has handed the
                // write to a SaveThread.
                saveImageArea(menuIndex, selection, this);
            }
        }

        /**
         * histogram holds the 256 bin counts from StatisticsThread, and max is its largest count,
         * which is at least 1.
         */
        public void displayHistogram(int[] histogram, int max) {
            double[] range = cs.getRange();
            // ExtractedFieldValues supplies the x value for each of the 256 bins spread over the
            // colour scale's range, so the bins and the x axis share that range.
            ExtractedFieldValues xx = new ExtractedFieldValues(1, null, DataSet.histogramEntry);
            int bins = 256;
            xx.initialiseHistogram(range[0], range[1], bins);
            // Auto range is turned off so the x axis stays on the colour scale's range instead of
            // fitting the data.
            graphView.getXAxis().setAutoRange(false);
            graphView.getXAxis().setDataRange(range);
            graphView.getXAxis().setRange(range);
            graphView.getXAxis().setFormatter(fmt);
            double[] yRange = {0.0, max};
            int[][] values = {histogram};
            graphView.getYAxis().setDataRange(yRange, int.class);
            graphView.setData(new GraphData(xx.getValues(), values));
            graphView.enableAxisDialog();
            graphView.repaint();
        }
    }
    /**
     * Asks the user for a file and saves the selected area in the chosen format.
     */

    private void saveImageArea(int menuIndex, Rectangle area, JDialog f) {
        JFileChooser fd = new JFileChooser();
        fd.setDialogTitle("Save Selected Image");
        fd.setDialogType(JFileChooser.SAVE_DIALOG);
        // The proposed name is "image." plus the extension for that menu position, placed in the
        // chooser's current directory.
        fd.setSelectedFile(new File(fd.getCurrentDirectory(), "image." + saveFormatExtension[menuIndex]));
        // Cancelling the chooser, or choosing no file, ends the save with nothing written.
        if (fd.showDialog(f, "Save") != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File file = fd.getSelectedFile();
        if (file == null) {
            return;
        }
        String fileName = file.getName();
        String directory = file.getParent();
        // The menu position becomes a format id here; for example, position 4 gives "txt" and id
        // TXT (3).
        saveImageArea(fileName, directory, saveFormatId[menuIndex], area);
    }

    /**
     * Saves the area to the given file in a background thread.
     */
    protected final void saveImageArea(String file, String directory, int format, Rectangle area) {
        (new SaveThread(file, directory, format, area)).start();
    }

    /**
     * Scans the selection with inclusive corners, gathering sum, sum of squares, the maximum with
     * its position and a 256-bin histogram. The background run writes these fields and finished()
     * reads them on the Swing thread.
     */
    public class StatisticsThread extends LazySwingWorker {

        private Rectangle area;
        private ProgressWatcher pw;
        double sum = 0.0, sumSq = 0.0;
        /**
         * Casting to long makes the pixel-count product a long, so a large selection cannot
         * overflow int; width 4 and height 2 give N = 15.
         */
        long N;
        /**
         * The maximum starts below every finite value, and maxAt stays at (-1, -1) until a pixel
         * exceeds it.
         */
        double max = -Double.MAX_VALUE;
        Point maxAt = new Point(-1, -1);
        int[] histogram = new int[256];
        /**
         * Starts at 1, so the histogram's y axis spans at least 0 to 1.
         */
        int histoMax = 1;

        public StatisticsThread(Rectangle area, ProgressWatcher pw) {
            super();
            this.area = area;
            this.pw = pw;
            N = (((long)area.width + 1) * (area.height + 1));
        }

        /***
         *
         * Just called just before construct
         */
        public void initialise() {
            selectionPanel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }

        /**
         * Do the slow stuff
         * @return nothing...
         */
        public Object construct() {
            // With no source the worker does nothing, and finished() returns early for the same
            // reason.
            if (tip == null) {
                return null;
            }
            int ipix = 0, histo;
            double pixel = 0.0;
            int y = this.area.y, x;
            ImageData.ValueFormatter fmt = tip.getPixelValueFormatter();

            // Progress runs from row 0 to area.height and is reported once per finished row.
            pw.setCompletedValue(area.height);
            for (int r = 0; r <= area.height; r++) {
                x = area.x;
                for (int p = 0; p <= area.width; p++) {
                    ipix = tip.getPixel(x, y);
                    // The bin is the low eight bits of the colour the scale gives the raw pixel,
                    // so it is always 0 to 255; cs is non-null here because updateInfo only starts
                    // a worker when it is.
                    int bin = cs.getRGB(ipix) & 0xff;
                    if ((histo = ++histogram[bin]) > histoMax) {
                        histoMax = histo;
                    }
                    // Statistics use the formatter's value for the raw pixel when there is a
                    // formatter, and the raw integer otherwise.
                    if (fmt != null) {
                        pixel = fmt.doubleValue(ipix);
                    } else {
                        pixel = ipix;
                    }
                    sum += pixel;
                    sumSq += pixel * pixel;
                    // The strict comparison keeps the first maximum found, scanning row by row
                    // from left to right.
                    if (max < pixel) {
                        max = pixel;
                        maxAt.x = x;
                        maxAt.y = y;
                    }
                    x++;
                }
                pw.setProgress(r);
                y++;
            }
            return null;
        }

        /***
         *
         * Called on the Swing thread soon after construct() finishes
         */
        public void finished() {
            if (tip == null) {
                return;
            }
            // Results from a worker that a newer one has replaced are discarded.
            if (selectionPanel.statWorker != this) {
                return;
            }
            selectionPanel.setCursor(Cursor.getDefaultCursor());
            selectionPanel.meanValueText.setText(Float.toString((float)(sum / N)));
            selectionPanel.pixelAvgLabel.setText(selectionPanel.meanValueText.getText());
            // Sample deviation from the running sums: pixels 1, 2 and 3 give sum 6, sumSq 14 and N
            // 3, so (14 - 36 / 3) / 2 = 1 and the deviation is 1.0.
            double standardDeviation = Math.sqrt((sumSq - (sum * sum / N)) / (N - 1));
            selectionPanel.sDevValueText.setText(Float.toString((float)standardDeviation));
            selectionPanel.pixelSdLabel.setText(selectionPanel.sDevValueText.getText());
            // maxAt holds the scanned x and y, which getCoordinate maps in the same way as
            // updateInfo maps the corners.
            Point coord = ids.getCoordinate(maxAt);
            selectionPanel.pixelMaxLabel.setText(Float.toString((float)max));
            selectionPanel.pixelMaxAtLabel.setText("(" + coord.x + "," + coord.y + ")");
            // pack() resizes the dialog for the new text before the histogram is drawn.
            selectionPanel.pack();
            selectionPanel.displayHistogram(histogram, histoMax);
            area = null;
        }
    }

    /**
     * Runs one export off the Swing thread, with the busy icon shown from initialise() until
     * finished().
     */
    private class SaveThread extends LazySwingWorker {

        private File file;
        private int format;
        private Rectangle area;

        SaveThread(String fileName, String directory, int format, Rectangle area) {
            // The path is rebuilt from the directory and name that saveImageArea split out of the
            // chosen file.
            this.file = new File(directory + File.separator + fileName);
            this.format = format;
            this.area = area;
        }

        SaveThread(File file, int format, Rectangle area) {
            this.file = file;
            this.format = format;
            this.area = area;
        }

        /***
         *
         * Just called just before construct
         */
        public void initialise() {
            selectionPanel.setSaveBusy(true);
        }

	/**
         * Do the slow stuff
         * @return nothing...
         */
        public Object construct() {
            saveImageAreaToFile(file, format, area);
            return null;
        }

	/***
         *
         * Called on the Swing thread soon after construct() finishes
         */
        public void finished() {
            selectionPanel.setSaveBusy(false);
        }

        /**
         * Every failure, including an unknown format id, ends in an error dialog instead of
         * propagating, and the stream is then flushed and closed in either case.
         */
        protected void saveImageAreaToFile(File file, int format, Rectangle area) {
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(file);
                switch (format) {
                    case TIFF:
                        savePixelsToTiff(area, out);
                        break;
                    case PPM:
                        savePixelsToPpm(area, out);
                        break;
                    case GIF:
                        savePixelsToGif(area, out);
                        break;
                    case TXT:
                        savePixelValues(area, new DelimitedTextWriter(out));
                        break;
                    case RAW:
                        savePixelValues(area, new DataOutputStream(out));
                        break;
		    // HDF is written by its own file access on the same path instead of through out.
		    case HDF:
                        savePixelsToHdf(area, file);
                        break;
                    default:
                        throw new IOException("Unknown file Format");
                }
            } catch (Exception e) {
                ErrorDialog.show("An error occured while saving the image:\n", e);
                Debug.printStackTrace(e);
            }
            // Errors while flushing or closing are ignored and not reported.
            try {
                if (out != null) {
                    out.flush();
                    out.close();
                }
            } catch (IOException io) {
            }
        }
    }
}
