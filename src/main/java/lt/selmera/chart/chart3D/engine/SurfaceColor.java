/*
 * Holds a base colour and its HSB and RGB parts, returning that colour unchanged for any normal.
 * Subclasses override getColor to shade with the environment and normal.
 */
package lt.selmera.chart.chart3D.engine;

import java.awt.Color;

public class SurfaceColor {

    protected Color baseColor;
    protected float hsbH;
    protected float hsbS;
    protected float hsbB;
    /**
     * The RGB parts are stored as fractions from 0 to 1 rather than 0 to 255.
     */
    protected float rgbR;
    protected float rgbG;
    protected float rgbB;

    public SurfaceColor(Color baseColor) {
        this.baseColor = baseColor;
        float[] z = new float[3];
        Color.RGBtoHSB(baseColor.getRed(), baseColor.getGreen(), baseColor.getBlue(), z);
        hsbH = z[0];
        hsbS = z[1];
        hsbB = z[2];
        rgbR = baseColor.getRed() / 255f;
        rgbG = baseColor.getGreen() / 255f;
        rgbB = baseColor.getBlue() / 255f;
    }

    public Color getColor(Environment3D env, Vector3D nVector) {
        return baseColor;
    }

}
