package lt.selmera.chart;

/**
 * A grid of resolutionX x resolutionY samples; each cell has an x, y and z value.
 */
public abstract class Matrix {
    public final int resolutionX;
    public final int resolutionY;

    public Matrix(int resolutionX, int resolutionY) {
        this.resolutionX = resolutionX;
        this.resolutionY = resolutionY;
    }

    public abstract double getXValueAt(int ix, int iy);

    public abstract double getYValueAt(int ix, int iy);

    public abstract double getZValueAt(int ix, int iy);
}
