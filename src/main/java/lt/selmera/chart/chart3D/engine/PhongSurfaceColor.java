package lt.selmera.chart.chart3D.engine;

import java.awt.Color;

/**
 * The Phong shading model, with customizable diffuse and specular weights.
 */

public class PhongSurfaceColor extends SurfaceColor {
    /**
     * The weight of the diffuse light factor (must be between 0 and 1).
     * A higher value increases the importance of this factor relative to
     * the other factors (ambient+specular).
     */
    private float diffuseWeight=0.5f;
    
    private float specularWeight=0.5f;
    
    public PhongSurfaceColor (Color color, float diffuseWeight, 
     float specularWeight) {
       super(color);
       this.diffuseWeight=diffuseWeight;
       this.specularWeight=specularWeight;
    }

    //@require light!=null && light.isNormalized()
    public Color getColor (Environment3D env3D, Vector3D normal) {

       double dot=Vector3D.dotProduct(normal, env3D.light);
       //light value for specular component
       double lObs=normal.x*((0+env3D.light.x)/2)+normal.y*((0+env3D.light.y)/2)+
       normal.z*((1+env3D.light.z)/2);
       if (lObs<0) lObs=0;

       //a factor between 0 and 1 that is large when facing the light
       //at ideal angle, and small for faces at a tilt from the bisector
       //of the light angle.
         double b=(1-diffuseWeight)+(dot+1)/2*diffuseWeight;
         //add a specular weight
         double specularPart = Math.max(0, lObs*lObs*dot*dot*specularWeight);
         
         //blend current value brightness with coefficient b. Result is brightness between 0 and 1
         //but make sure we don't go over the limit of 1.
         float red=(float)Math.min(1,b*rgbR+specularPart);
         // Color(float,float,float) throws IllegalArgumentException outside 0..1. Only the upper
         // bound is capped, so b must stay non-negative, which holds while diffuseWeight is at
         // most 1.
         float green=(float)Math.min(1,b*rgbG+specularPart);
         float blue=(float)Math.min(1,b*rgbB+specularPart);         
         return new Color(red, green, blue);
    }
}
