/*
 * Opens an Image View on the radiance MDS of a generated MERIS sample and checks it against values
 * SampleProducts computes: the rendered pixels and colour bar, the corner labels after rotating,
 * and the GIF, text and raw files the Image Selection dialog saves. The panel and its radiance
 * quantity source are set up once in @BeforeClass and shared by the first three tests. The last
 * test builds its own format database and product in the temporary folder instead. recordValue
 * maps a view position to the expected record value, allowing for bottom-up line order.
 * selectWholeImage and save drive the selection dialog with synthetic mouse events and the
 * program's file chooser.
 */
package pds.gui.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pds.gui.swing.ProductViewDriver.find;
import static pds.gui.swing.ProductViewDriver.onEdt;
import static pds.gui.swing.ProductViewDriver.waitFor;
import static pds.gui.swing.ProductViewDriver.window;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pds.io.Dsd;

import sama.dataset.gui.swing.ImageScrollPane;
import sama.gui.swing.ColorBarPanel;
import sama.image.ColorScale;
import sama.image.EagerImageProducer;
import sama.image.Colored;
import sama.image.ImageData;
import synerio.io.SampleProducts;

/** View > New Image View on the MER_RR__1P sample's radiance MDS. */
public class ImageViewPanelTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static ImageViewPanel panel;
    static ImageData.QuantitySource radiance;
    /**
     * W samples per line by H lines gives the image's size in pixels.
     */
    static int W = SampleProducts.MER_WIDTH, H = SampleProducts.MER_LINES;

    @BeforeClass
    public static void openImageView() throws Exception {
        ProductViewDriver w = new ProductViewDriver(SampleProducts.writeMerisL1b(tmp.getRoot(), SampleProducts.REF_DOC));
        panel = w.openView("New Image View", ImageViewPanel.class);
        // Polls until the model has both its data set and its image producer. The producer is then
        // cast to QuantityArbiter, and its first quantity source is the radiance.
        radiance = waitFor(() -> panel.model.ids != null && panel.model.ip != null
                ? ((ImageData.QuantityArbiter) panel.model.ip).getQuantitySource(0) : null);
    }

    /** Record value shown at view position (x, y): the data set may show its lines bottom up. */
    static int recordValue(int x, int y) {
        return SampleProducts.merRadiance(panel.model.ids.getBottomUp() ? H - 1 - y : y, x);
    }

    @Test
    public void imagePixelsAreTheRecordValuesInTheColourBarsScale() throws Exception {
        ColorScale cs = ((Colored) radiance).getColorScale();
        int[] rgb = new int[W * H];
        // Grabs the whole W by H image into rgb in row-major order, so pixel (x, y) sits at index
        // y * W + x.
        PixelGrabber pg = new PixelGrabber(new EagerImageProducer(panel.model.ip, new Rectangle(0, 0, W, H)), 0, 0, W, H, rgb, 0, W);
        // grabPixels returns false if the pixels are not all delivered within 20000 ms.
        assertTrue(pg.grabPixels(20000));
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                assertEquals(recordValue(x, y), radiance.getPixel(x, y));
                // Both sides have their alpha byte forced to ff, so only the RGB bytes are
                // compared.
                assertEquals(cs.getRGB(recordValue(x, y)) | 0xff000000, rgb[y * W + x] | 0xff000000);
            }
        }
        ColorBarPanel bar = find(panel, ColorBarPanel.class);
        assertEquals(cs, bar.getModel().getColorScale());
        assertEquals("Data Set : " + panel.model.ids.getDescription(), panel.titleLabel.getText());
        // The model must have built an overview icon with a positive width.
        assertTrue(panel.model.getOverviewImageIcon().getIconWidth() > 0);
    }

    @Test
    public void rotateButtonTurnsTheViewAndItsCornerLabels() throws Exception {
        // The labels are first set from the empty view the image starts with; once the model has a
        // viewable area, the labels set with it (same event) are those of the settled view.
        String[] corners = waitFor(() -> onEdt(() -> panel.model.imageScrollPaneModel.getViewableImageArea(null).isEmpty() ? null
                : new String[] {panel.topLeftPixelLabel.getText(), panel.bottomRightPixelLabel.getText()}));
        String topLeft = corners[0], bottomRight = corners[1];
        // The rotation state before the click is recorded, so the test holds whichever way the
        // view starts.
        boolean rotated = panel.model.imageScrollPaneModel.isRotated180();
        JToggleButton rotate = find(panel, JToggleButton.class, b -> b.getModel() == panel.model.rotateModel);
        SwingUtilities.invokeAndWait(rotate::doClick);
        // One click turns the view by 180 degrees: the old bottom-right text now shows top left
        // and the old top-left text bottom right.
        waitFor(() -> panel.model.imageScrollPaneModel.isRotated180() != rotated
                && bottomRight.equals(panel.topLeftPixelLabel.getText()) && topLeft.equals(panel.bottomRightPixelLabel.getText()));
        // A second click must bring the rotation flag and the top-left label back to where they
        // started.
        SwingUtilities.invokeAndWait(rotate::doClick);
        waitFor(() -> panel.model.imageScrollPaneModel.isRotated180() == rotated
                && topLeft.equals(panel.topLeftPixelLabel.getText()));
    }

    @Test
    public void savedSelectionHoldsThePixelsTheDialogCounts() throws Exception {
        File out = new File(tmp.getRoot(), "image.gif"), txt = new File(tmp.getRoot(), "image.txt"), raw = new File(tmp.getRoot(), "image.raw");
        // The modal dialog stays open across all three saves and is disposed only after its pixel
        // count has been read.
        Window dialog = selectWholeImage();
        save(dialog, "GIF", out);
        save(dialog, "Tab seperated Text", txt);
        save(dialog, "Raw Data", raw);
        JLabel total = find(dialog, JLabel.class, l -> "Total Pixels :".equals(l.getText()));
        // The count's text field is the component at the index right after its label within the
        // same parent.
        String count = onEdt(() -> ((JTextField) total.getParent().getComponent(total.getParent().getComponentZOrder(total) + 1)).getText());
        SwingUtilities.invokeAndWait(dialog::dispose);
        BufferedImage img = ImageIO.read(out);
        // All three values are compared in one string, so a mismatch shows them together; with W =
        // 4 and H = 3 the expected text is "12 4x3".
        assertEquals(W * H + " " + W + "x" + H, count + " " + img.getWidth() + "x" + img.getHeight());
        List<String> rows = Files.readAllLines(txt.toPath());
        byte[] bytes = Files.readAllBytes(raw.toPath());
        // The text file has one row per line, and the raw file has two bytes per pixel; with W = 4
        // and H = 3 this is "3 24".
        assertEquals(H + " " + 2 * W * H, rows.size() + " " + bytes.length);
        for (int y = 0; y < H; y++) {
            String[] values = rows.get(y).split("\t");
            assertEquals(W, values.length);
            for (int x = 0; x < W; x++) {
                assertEquals(((Colored) radiance).getColorScale().getRGB(recordValue(x, y)) | 0xff000000, img.getRGB(x, y) | 0xff000000);
                assertEquals(panel.model.ids.getPixelValueString(recordValue(x, y)), values[x]);
                // Raw pixels are read big-endian: bytes 0x01 and 0x2c give (1 << 8) | 44 = 300.
                assertEquals(recordValue(x, y), ((bytes[2 * (y * W + x)] & 0xff) << 8) | (bytes[2 * (y * W + x) + 1] & 0xff));
            }
        }
    }

    /** A view made for a chosen image data set starts on it, here the second of two bands. */
    @Test
    public void aModelMadeForADataSetStartsOnIt() throws Exception {
        // the shipped format database with a band 2 ...
        Path from = Paths.get(getClass().getResource("/formats").toURI()), to = tmp.newFolder("formats").toPath();
        // Files.walk yields a Stream; casting its iterator method to Iterable lets the for-each
        // loop walk it.
        for (Path p : (Iterable<Path>) Files.walk(from)::iterator) {
            // Only regular files are copied, each to the same relative path; createDirectories
            // makes the parent directories first, so directories themselves need no copy.
            if (!Files.isDirectory(p)) Files.copy(p, Files.createDirectories(to.resolve(from.relativize(p).toString()).getParent()).resolve(p.getFileName()));
        }
        Path mer = to.resolve("synerio/products/MER_RR__1P.xml");
        // Adds a linkToRecord entry just before the closing product tag, declaring "Radiance
        // MDS(2)" as a data set read by MerisL1ImageDataSet.
        Files.write(mer, new String(Files.readAllBytes(mer), "UTF-8").replace("</product>", "<linkToRecord name=\"Radiance MDS(2)\" "
                + "link=\"synerio/records/MER_RADIANCE_MDS.xml\" class=\"synerio.io.MerisL1ImageDataSet\"/></product>").getBytes("UTF-8"));
        // ... and a sample of 89 lines whose 31 tie point records of 37 bytes are read as 37 lines of band 2, ahead of band 1
        File f = SampleProducts.writeMerisL1b(tmp.newFolder(), SampleProducts.REF_DOC, 89);
        // ISO-8859-1 maps each byte to one char and back, so the binary parts of the product
        // survive the string round trip unchanged.
        String s = new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
        // Renames the tie point data set, which the pattern finds as its quoted name followed by a
        // space, and changes its type letter from A to M. It also swaps the record count and size;
        // 31 × 37 and 37 × 31 are both 1147 bytes, so the data's length is unchanged.
        Files.write(f.toPath(), s.replace("\"" + SampleProducts.MER_TIE_ADS + " ", "\"Radiance MDS(2)").replace("DS_TYPE=A", "DS_TYPE=M")
                .replace("NUM_DSR=+0000000031", "NUM_DSR=+0000000037").replace("DSR_SIZE=+0000000037", "DSR_SIZE=+0000000031").getBytes("ISO-8859-1"));

        // Uses the copied format database directory; the trailing separator matches the directory
        // form the driver accepts.
        ProductViewDriver w = new ProductViewDriver(f, to + File.separator);
        Dsd band1 = w.document.getPdsProductFile().getDsd(SampleProducts.MER_RADIANCE_MDS);
        // Builds the model on the EDT and passes band 1's descriptor explicitly, although band 2
        // comes first in the file.
        ImageViewPanel.Model m = onEdt(() -> new ImageViewPanel.Model(w.document, new ImageViewGroup.DataLoaderArbitrator(w.document), band1));
        assertEquals(band1.name, m.dsm.getDsdCBModel().getSelectedDsd().name);
    }

    /** Save As... in the chosen format to the file, through the program's file chooser. */
    private static void save(Window dialog, String format, File file) throws Exception {
        JComboBox kind = find(dialog, JComboBox.class);
        // The format is chosen by the combo box item's exact text.
        SwingUtilities.invokeAndWait(() -> kind.setSelectedItem(format));
        JButton save = find(dialog, JButton.class, b -> "Save As...".equals(b.getText()));
        // invokeLater is used because the click opens a modal chooser, and invokeAndWait would not
        // return until that chooser closed.
        SwingUtilities.invokeLater(save::doClick);
        JFileChooser chooser = waitFor(() -> {
            Window fd = window("Save Selected Image");
            // Yields null, and so keeps waitFor polling, until a dialog with the chooser's title
            // is showing.
            return fd == null || !fd.isShowing() ? null : find(fd, JFileChooser.class);
        });
        SwingUtilities.invokeAndWait(() -> { chooser.setSelectedFile(file); chooser.approveSelection(); });
        waitFor(() -> file.length() > 0 && onEdt(save::isShowing)); // the Save button is back once the file is written
    }

    /** Drags over the image in the scroll pane; the program opens its modal Image Selection dialog. */
    private Window selectWholeImage() throws Exception {
        JViewport vp = find(panel, ImageScrollPane.class).getViewport();
        SwingUtilities.invokeAndWait(() -> {
            // Press and drag are dispatched on the EDT and waited for; the drag runs from the
            // viewport's origin to (W - 1, H - 1).
            vp.dispatchEvent(new MouseEvent(vp, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 0, 0, 1, false, MouseEvent.BUTTON1));
            vp.dispatchEvent(new MouseEvent(vp, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, W - 1, H - 1, 1, false, MouseEvent.BUTTON1));
        });
        // The release opens the modal Image Selection dialog, so it is posted with invokeLater
        // rather than waited for.
        SwingUtilities.invokeLater(() ->
            vp.dispatchEvent(new MouseEvent(vp, MouseEvent.MOUSE_RELEASED, 0, 0, W - 1, H - 1, 1, false, MouseEvent.BUTTON1)));
        return waitFor(() -> window("Image Selection"));
    }
}
