/*
 * Darkens a surface facing away from the light by lowering its HSB brightness. With strength 0.5
 * and luminosity -1, brightness falls to half of the base brightness.
 */
package lt.selmera.chart.chart3D.engine;

import java.awt.Color;

public class ShadowedSurfaceColor extends SurfaceColor {

    private float shadowStrength = 0.5f;

    public ShadowedSurfaceColor(Color baseColor, float shadowStrength) {
        super(baseColor);
        this.shadowStrength = shadowStrength;
    }

    public Color getColor(Environment3D env, Vector3D nVector) {
        final double luminosity = Vector3D.dotProduct(nVector, env.light);
        if (luminosity > 0) return baseColor;
        // The formula reduces to hsbB * (1 + shadowStrength * luminosity), so a luminosity of 0
        // keeps full brightness.
        float z = hsbB * (1f - shadowStrength + shadowStrength * (float) (1 + luminosity));
        return Color.getHSBColor(hsbH, hsbS, z);
    }

}
