/*
 * Renders a surface data model as a grid of flat coloured cells, one per data cell. The
 * constructor and every model change rebuild a normalized matrix by passing each z value through
 * zMapper. Drawing maps each matrix value to a palette index, z times (palette length - 1), so
 * values are expected between 0 and 1. draw skips draft mode. It uses a one-pixel-per-cell image
 * stretched over the projection area when the mapper is a PlaneMapper2D and a component exists to
 * create it; otherwise it fills a projected quadrilateral for each cell.
 */
package lt.selmera.chart.chart2D;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;

import lt.selmera.chart.AbstractChartSeries;
import lt.selmera.chart.AxisMapper;
import lt.selmera.chart.ChartDataModelChangeEvent;
import lt.selmera.chart.NormalizedMatrix;
import lt.selmera.chart.NormalizedPoint;
import lt.selmera.chart.PlaneMapper;
import lt.selmera.chart.SimpleSurfaceChartDataModel;
import lt.selmera.chart.SurfaceChartDataModel;
import lt.selmera.chart.mapper.NullAxisMapper;
import lt.selmera.chart.util.Graphics2DFallback;

/**
 * Density map is a surface representation that draws every data cell
 * (i.e., no interpolation).
 */
public class DensityMap extends AbstractChartSeries {

    protected final SurfaceChartDataModel model;
    protected final PlaneMapper mapper;

    protected NormalizedMatrix matrix;

    protected final AxisMapper zMapper;

    protected Color[] palette;

    public DensityMap(SurfaceChartDataModel model, PlaneMapper mapper, AxisMapper zMapper) {
        super(model);
        style.setTag("densityMap");
        this.model = model;
        this.mapper = mapper;
        this.zMapper = zMapper;
        // The default palette has 128 entries, so matrix values map to indices 0 to 127.
        setPalette(createDefaultPalette(128));
        updateMatrix();
    }

    public DensityMap(PlaneMapper mapper, NormalizedMatrix matrix) {
        this(new SimpleSurfaceChartDataModel(matrix), mapper, new NullAxisMapper());
    }

    public void setPalette(Color[] palette) {
        this.palette = palette;
    }

    public static Color[] createDefaultPalette(int length) {
        Color[] palette = new Color[length];
        float[] start = new float[]{0.46875f, 0.9765625f, 0.0390625f};
        float[] end = new float[]{0.17578125f, 0.9375f, 0.99609375f};
        float[] color = new float[3];

        for (int i = 0; i < length; i++) {
            // k runs from 0 at the first entry to 1 at the last, so length must exceed 1.
            float k = (float) i / (length - 1);

            // Hue is interpolated from start[0] to end[0] + 1 and wrapped back below 1, so it
            // moves upward round the hue circle past the point where 1 meets 0. Saturation runs
            // from end[1] to start[1], and brightness from start[2] to end[2].
            color[0] = start[0] + (end[0] + 1 - start[0]) * k;
            color[1] = end[1] + (start[1] - end[1]) * k;
            color[2] = start[2] + (end[2] - start[2]) * k;
            if (color[0] > 1) {
                color[0] -= 1;
            }

            palette[i] = Color.getHSBColor(color[0], color[1], color[2]);
        }

        return palette;
    }

    public static Color[] createGrayPalette(int length, float min, float max) {
        Color[] palette = new Color[length];
        for (int i = 0; i < length; i++) {
            // Example with the defaults 0.5 to 1.0 and length 3: grays 127, 191 and 255.
            int gray = (int) (255 * (min + i * (max - min) / (length - 1)));
            palette[i] = new Color(gray, gray, gray);
        }
        return palette;
    }

    public static Color[] createGrayPalette(int length) {
        return createGrayPalette(length, 0.5f, 1.0f);
    }

    private void updateMatrix() {
        // A fresh matrix replaces the old one, sized by the model's grid widths.
        matrix = new NormalizedMatrix(model.getXGridWidth(), model.getYGridWidth());
        for (int i = 0; i < matrix.resolutionX; i++) {
            for (int j = 0; j < matrix.resolutionY; j++) {
                matrix.z[i][j] = zMapper.map(model.getZValueAt(i, j));
            }
        }
    }

    protected void handleDataModelChangeEvent(ChartDataModelChangeEvent evt) {
        // Rebuilt before the event is passed on, so the matrix already matches the model when the
        // event is handled further.
        updateMatrix();
        super.handleDataModelChangeEvent(evt);
    }

    public void draw(Graphics g) {

        if (chart().isDraftMode()) {
            return;
        }

        Graphics2DFallback.strategy.setHints(g, style.getRenderingHints());

        // if the component is available, draw an image;
        // otherwise draw the polygons
        if (mapper instanceof PlaneMapper2D && chart().container().getComponent() != null) {
            drawAsImage(g);
        } else {
            drawPolygons(g);
        }
    }

    private void drawPolygons(Graphics g) {
        NormalizedPoint dest = mapper.map(0.0, 0.0);
        Point pprime = new Point();
        double[] x = new double[2];
        int[] xPoly = new int[4], yPoly = new int[4];
        double xdiv = matrix.resolutionX;
        double ydiv = matrix.resolutionY;
        int colors = palette.length - 1;
        for (int i = 0; i < matrix.resolutionX; i++) {
            x[0] = (i - 0) / xdiv;
            x[1] = (i + 1) / xdiv;

            // Projects the column's corners at y = 0 into slots 2 and 3, so the first row can
            // shift them down as its bottom edge.
            for (int j = 0; j < 2; j++) {
                Point pres = chart().projector().project(mapper.map(x[j], 0, dest), pprime);
                xPoly[2 + j] = pres.x;
                yPoly[2 + j] = pres.y;
            }

            for (int j = 0; j < matrix.resolutionY; j++) {
                double y = (j + 1) / ydiv;

                // The previous row's top edge becomes this row's bottom edge, swapped so the
                // vertices run x1 bottom, x0 bottom, x0 top, x1 top around the cell and the
                // polygon never crosses itself.
                xPoly[0] = xPoly[3];
                yPoly[0] = yPoly[3];
                xPoly[1] = xPoly[2];
                yPoly[1] = yPoly[2];

                for (int k = 0; k < 2; k++) {
                    Point pres = chart().projector().project(mapper.map(x[k], y, dest), pprime);
                    xPoly[2 + k] = pres.x;
                    yPoly[2 + k] = pres.y;
                }
                // Example: with 128 colours, z = 0.5 gives index (int) 63.5 = 63.
                int color = (int) (matrix.z[i][j] * colors);
                g.setColor(palette[color]);
                g.fillPolygon(xPoly, yPoly, 4);
            }
        }
    }

    private void drawAsImage(Graphics g) {
        int xMax = matrix.resolutionX;
        int yMax = matrix.resolutionY;

        byte pixels[] = new byte[xMax * yMax];
        byte r[] = new byte[palette.length];
        byte gg[] = new byte[palette.length];
        byte b[] = new byte[palette.length];

        // The palette is split into byte channel arrays for an 8-bit IndexColorModel, which holds
        // at most 256 entries.
        for (int i = 0; i < palette.length; i++) {
            r[i] = (byte) (palette[i].getRed() & 0xff);
            gg[i] = (byte) (palette[i].getGreen() & 0xff);
            b[i] = (byte) (palette[i].getBlue() & 0xff);
        }

        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 50;
        }

        // Image rows run top to bottom, so the highest y row is written first; k walks the pixel
        // array in row-major order.
        for (int k = 0, y = yMax - 1; y >= 0; y--) {
            for (int x = 0; x < xMax; x++) {
                int color = (int) (matrix.z[x][y] * (palette.length - 1));
                pixels[k++] = (byte) (color & 0xff);
            }
        }

        IndexColorModel cm = new IndexColorModel(8, palette.length, r, gg, b);
        MemoryImageSource src =
                new MemoryImageSource(xMax, yMax, cm, pixels, 0, xMax);
        Image img = chart().container().getComponent().createImage(src);

        // MediaTracker blocks until the image source has produced the image; if interrupted,
        // nothing is drawn.
        MediaTracker tracker = new MediaTracker(chart().container().getComponent());
        tracker.addImage(img, 0);

        try {
            tracker.waitForID(0);
        } catch (InterruptedException e) {
            return;
        }

        tracker.removeImage(img, 0);

        Rectangle projArea = chart().projector().getProjectionArea();
        // The xMax by yMax image is stretched over the projection area plus one pixel each way,
        // then flushed to release its resources.
        g.drawImage(img, projArea.x, projArea.y, projArea.width + 1, projArea.height + 1, null);
        img.flush();
    }
}
