package lt.selmera.chart.chart3D.engine;

import java.awt.Color;

public class AmbientSurfaceColor extends SurfaceColor {

   
    //The ambient factor (between 0 and 1, smaller values give less ambient light)
    private float ambientWeight=0.5f;


    public AmbientSurfaceColor (Color color, float ambientWeight) {
        super (color);
        this.ambientWeight = ambientWeight;
    }

    //@require light!=null && light.isNormalized()
    public Color getColor (Environment3D env3D, Vector3D normal) {

        // Maps the cosine between normal and light from -1..1 to 0..1, so a face turned fully away
        // keeps 1-ambientWeight of its brightness; with ambientWeight 0.5 and dot 0, b is 0.5
        // times hsbB.
        double dot = ((double)1+Vector3D.dotProduct(normal, env3D.light))/2;

        float b=(1-ambientWeight)+ambientWeight*(float)dot;
        b*=hsbB;
        
        return Color.getHSBColor(hsbH, hsbS, b);
        }
}
