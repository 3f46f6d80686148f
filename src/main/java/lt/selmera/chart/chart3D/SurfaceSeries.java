/*
 * Renders a grid of surface data either as a shaded 3D mesh or, in draft mode, as a wireframe. The
 * model's grid values pass through per-axis mappers into a normalized matrix, which is rebuilt on
 * construction and on every model change. Surface drawing transforms each grid point, averages
 * vertex normals from neighboring triangles, and builds one palette-colored rectangle per grid
 * cell. mapToSurfacePoint tests a screen point against the rectangles kept from the last surface
 * draw, so drawSurface must have run first, and setFillPalette must precede that.
 */
package lt.selmera.chart.chart3D;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;

import lt.selmera.chart.AbstractChartSeries;
import lt.selmera.chart.AxisMapper;
import lt.selmera.chart.ChartDataModelChangeEvent;
import lt.selmera.chart.Matrix;
import lt.selmera.chart.NormalizedPointMatrix;
import lt.selmera.chart.SimpleSurfaceChartDataModel;
import lt.selmera.chart.SurfaceChartDataModel;
import lt.selmera.chart.chart3D.engine.Environment3D;
import lt.selmera.chart.chart3D.engine.Line3D;
import lt.selmera.chart.chart3D.engine.Point3D;
import lt.selmera.chart.chart3D.engine.ShadowedSurfaceColor;
import lt.selmera.chart.chart3D.engine.SurfaceRectangle;
import lt.selmera.chart.chart3D.engine.Vector3D;
import lt.selmera.chart.mapper.NullAxisMapper;
import lt.selmera.chart.util.Graphics2DFallback;

public class SurfaceSeries extends AbstractChartSeries {
    protected NormalizedPointMatrix matrix;
    protected AxisMapper xMapper = new NullAxisMapper();
    protected AxisMapper yMapper = new NullAxisMapper();
    protected final AxisMapper zMapper;
    protected SurfaceChartDataModel model;
    private SurfaceRectangle[] rectangles;
    protected SurfaceCellColor[] palette;

    /**
     * Shaded cell color that returns a separate back color when the normal passed in has a
     * negative y component, so the underside of the surface can be shown differently.
     */
    private static class SurfaceCellColor extends ShadowedSurfaceColor {
        Color backColor;

        public SurfaceCellColor(Color cellColor) {
            super(cellColor, 0.65f);
            // Zero saturation makes the default back color a gray, whatever the hue.
            backColor = Color.getHSBColor(hsbH, 0, hsbB);
        }

        public void setBackColor(Color backColor) {
            this.backColor = backColor;
        }

        public Color getColor(Environment3D environment3D, Vector3D normal) {
            if (normal.y < 0) {
                return backColor;
            }
            return super.getColor(environment3D, normal);
        }
    }

    public SurfaceSeries(SurfaceChartDataModel model, AxisMapper zMapper) {
        super(model);
        style.setTag("surface3D");
        this.model = model;
        this.zMapper = zMapper;
        updateMatrix();
    }

    /**
     * Configures using a {@link SimpleSurfaceChartDataModel} created from the
     * given matrix and a {@link NullAxisMapper} as z axis mapper.
     */
    public SurfaceSeries(Matrix matrix) {
        this(new SimpleSurfaceChartDataModel(matrix), new NullAxisMapper());
    }

    public void setOutlineColor(Color color) {
        style.setColor("outline", color);
    }

    /**
     * Replaces the whole palette, dropping any back colors set earlier; buildRectangles indexes
     * this array, so it must be set before the surface is drawn.
     */
    public void setFillPalette(Color[] palette) {
        this.palette = new SurfaceCellColor[palette.length];
        for (int i = 0; i < this.palette.length; i++) {
            this.palette[i] = new SurfaceCellColor(palette[i]);
        }
    }

    /**
     * Needs setFillPalette to have run, and the given array must be at least as long as the
     * current palette, since colors are matched index by index.
     */
    public void setInversePalette(Color[] palette) {
        for (int i = 0; i < this.palette.length; i++) {
            this.palette[i].setBackColor(palette[i]);
        }
    }

    public void setInverseColor(Color color) {
        for (int i = 0; i < this.palette.length; i++) {
            this.palette[i].setBackColor(color);
        }
    }

    /**
     * Allocates a fresh matrix sized from the model's grid widths. The x and y values go through
     * xMapper and yMapper, which are NullAxisMapper instances here, and z goes through the mapper
     * given to the constructor.
     */
    private void updateMatrix() {
        matrix = new NormalizedPointMatrix(model.getXGridWidth(), model.getYGridWidth());
        for (int x = 0; x < matrix.resolutionX; x++) {
            for (int y = 0; y < matrix.resolutionY; y++) {
                matrix.setXValueAt(x, y, xMapper.map(model.getXValueAt(x, y)));
                matrix.setYValueAt(x, y, yMapper.map(model.getYValueAt(x, y)));
                matrix.setZValueAt(x, y, zMapper.map(model.getZValueAt(x, y)));
            }
        }
    }

    @Override
    protected void handleDataModelChangeEvent(ChartDataModelChangeEvent event) {
        // Rebuilding first means the matrix is current before the base class handles the event.
        updateMatrix();
        super.handleDataModelChangeEvent(event);
    }

    private void computePoints(Point3D[][] points) {
        // The chart's projector must be a Projector3D, or this cast throws; each new point is
        // transformed in place after it is created.
        Projector3D projector3D = (Projector3D) chart().projector();
        int resX = matrix.resolutionX;
        int resY = matrix.resolutionY;
        for (int x = 0; x < resX; x++) {
            for (int y = 0; y < resY; y++) {
                points[x][y] = new Point3D(
                    matrix.getXValueAt(x, y),
                    matrix.getYValueAt(x, y),
                    matrix.getZValueAt(x, y)
                );
                projector3D.transform(points[x][y]);
            }
        }
    }

    /**
     * Each vertex normal is the normalized sum of up to four triangle normals, one for each
     * quadrant the vertex shares with its neighbors. Quadrants off the grid edge are skipped, so
     * an interior vertex sums four, an edge vertex two, and corner (0,0) only the last one.
     * currentNormal is reused as scratch, while n is new for every vertex.
     */
    private void computeNormals(Point3D[][] points, Vector3D[][] normals) {
        Vector3D currentNormal = new Vector3D();
        for (int x = 0; x < matrix.resolutionX; x++) {
            for (int y = 0; y < matrix.resolutionY; y++) {
                Vector3D n = new Vector3D();
                if (!(x == 0 || y == 0)) {
                    currentNormal.normalTo(points[x][y], points[x][y - 1], points[x - 1][y]);
                    n.add(currentNormal);
                }
                if (!(x == matrix.resolutionX - 1 || y == 0)) {
                    currentNormal.normalTo(points[x][y], points[x + 1][y], points[x][y - 1]);
                    n.add(currentNormal);
                }
                if (!(x == 0 || y == matrix.resolutionY - 1)) {
                    currentNormal.normalTo(points[x][y], points[x - 1][y], points[x][y + 1]);
                    n.add(currentNormal);
                }
                if (!(x == matrix.resolutionX - 1 || y == matrix.resolutionY - 1)) {
                    currentNormal.normalTo(points[x][y], points[x][y + 1], points[x + 1][y]);
                    n.add(currentNormal);
                }
                n.normalize();
                normals[x][y] = n;
            }
        }
    }

    private SurfaceRectangle[] buildRectangles() {
        Point3D[][] points = new Point3D[matrix.resolutionX][matrix.resolutionY];
        computePoints(points);
        Vector3D[][] normals = new Vector3D[matrix.resolutionX][matrix.resolutionY];
        computeNormals(points, normals);
        Projector3D projector3D = (Projector3D) chart().projector();
        // Transforms the two ends of the x axis through the grid center to find which way the x
        // axis runs after projection.
        Point3D p0 = new Point3D(0, 0.5, 0.5);
        Point3D p1 = new Point3D(1, 0.5, 0.5);
        projector3D.transform(p0);
        projector3D.transform(p1);
        // When x runs backwards, cells are stored column by column instead of row by row, which
        // changes the order drawSurface paints them in.
        boolean reversed = p0.y - p1.y > 0.5 || p0.z - p1.z > 0.5;
        int gw = matrix.resolutionX - 1;
        int gh = matrix.resolutionY - 1;
        SurfaceRectangle[] rectangles = new SurfaceRectangle[gw * gh];
        Color outlineColor = style.getColor("outline");
        for (int gy = 0; gy != gh; gy++) {
            for (int gx = 0; gx != gw; gx++) {
                double z = (matrix.getZValueAt(gx, gy) +
                            matrix.getZValueAt(gx + 1, gy) +
                            matrix.getZValueAt(gx, gy + 1) +
                            matrix.getZValueAt(gx + 1, gy + 1)) / (double) 4;
                // The palette index scales the cell's average z by the last palette index. For
                // example, corner z values of 0.2, 0.4, 0.6 and 0.8 average to 0.5, and with five
                // colors (int)(0.5*4) gives index 2.
                SurfaceCellColor cellColor = palette[(int) (z * (palette.length - 1))];
                // With gw=3 and gh=2, cell (gx=1, gy=1) goes to slot 1*3+1=4 in row order, or
                // 1*2+1=3 when reversed.
                int index = reversed ? gx * gh + gy : gy * gw + gx;
                rectangles[index] = new SurfaceRectangle(
                    points[gx][gy], points[gx][gy + 1], points[gx + 1][gy + 1],
                    points[gx + 1][gy], normals[gx][gy], normals[gx][gy + 1],
                    normals[gx + 1][gy + 1], normals[gx + 1][gy], cellColor, outlineColor
                );
            }
        }
        return rectangles;
    }

    public void draw(Graphics g) {
        Graphics2DFallback.strategy.setHints(g, style.getRenderingHints());
        // Draft mode skips normals, lighting and rectangle building and only draws grid lines.
        if (chart().isDraftMode()) {
            drawWireframe(g);
        } else {
            drawSurface(g);
        }
    }

    private void drawWireframe(Graphics g) {
        Projector3D projector = (Projector3D) chart().projector();
        int resX = matrix.resolutionX;
        int resY = matrix.resolutionY;
        Point3D[][] points = new Point3D[resX][resY];
        computePoints(points);
        g.setColor(style.getColor("wireframe"));
        Point left = new Point(), right = new Point();
        // Draws every row as a polyline and then every column. Each line's right end is copied
        // into left, so every point is projected only once per pass.
        for (int y = 0; y != resY; y++) {
            projector.projectTo2D(points[0][y], left);
            for (int x = 0; x != resX - 1; x++) {
                projector.projectTo2D(points[x + 1][y], right);
                g.drawLine(left.x, left.y, right.x, right.y);
                left.x = right.x;
                left.y = right.y;
            }
        }
        for (int x = 0; x != resX; x++) {
            projector.projectTo2D(points[x][0], left);
            for (int y = 0; y != resY - 1; y++) {
                projector.projectTo2D(points[x][y + 1], right);
                g.drawLine(left.x, left.y, right.x, right.y);
                left.x = right.x;
                left.y = right.y;
            }
        }
    }

    private void drawSurface(Graphics g) {
        Projector3D projector = (Projector3D) chart().projector();
        Environment3D environment = new Environment3D(projector);
        // The surface shading depends on this fixed light direction.
        environment.setLightVector(new Vector3D(2, 0, -1));
        // Rebuilt on every draw and kept in the field, so later hit tests match what was last
        // painted.
        rectangles = buildRectangles();
        Graphics2DFallback.strategy.setComposite(g, style.getComposite());
        Graphics2DFallback.strategy.setStroke(g, style.getStroke());
        for (SurfaceRectangle rect : rectangles) {
            rect.draw(g, environment);
        }
        // Passing null afterwards resets the composite and stroke for whatever is drawn next.
        Graphics2DFallback.strategy.setComposite(g, null);
        Graphics2DFallback.strategy.setStroke(g, null);
    }

    public Point3D mapToSurfacePoint(Point point) {
        Projector3D projector = (Projector3D) chart().projector();
        new Environment3D(projector);

        // Builds a ray through the screen point, from depth -10 to depth 10, to test against the
        // cells.
        Line3D line = new Line3D(
            projector.projectBackTo3D(point, -10),
            projector.projectBackTo3D(point, 10)
        );

        // Scans from the last rectangle to the first, the reverse of paint order, so the cell
        // painted last, which is the one showing on top, wins. The hit point is untransformed back
        // to matrix space, and null means no cell was hit.
        for (int k = rectangles.length - 1; k >= 0; k--) {
            SurfaceRectangle rectangle = rectangles[k];
            Point3D intersection = rectangle.intersection(line);
            if (intersection != null) {
                projector.untransform(intersection);
                return intersection;
            }
        }
        return null;
    }
}
