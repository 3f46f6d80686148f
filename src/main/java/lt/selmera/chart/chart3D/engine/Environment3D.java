package lt.selmera.chart.chart3D.engine;

import java.awt.Point;

import lt.selmera.chart.chart3D.Projector3D;

/**
 * 3D data related to a chart - currently includes a Projector3D object
 * and an illumination vector.
 */

public class Environment3D {
    /**
     * The Projector3D used to convert between 2D and 3D coordinates.
     */
    public final Projector3D projector;

    /**
     * The illumination vector (must be a normalized vector to work
     * correctly).
     */
    public Vector3D light=new Vector3D(3,0,2);
    
    //scratch objects for faster graphics
   public int[] xBuffer=new int[25];
   /**
    * Scratch buffers shared by all drawing that uses this environment, so one instance should not
    * be drawn from concurrently.
    */
   public int[] yBuffer=new int[25];
   public Point pt2D=new Point();
   public Vector3D nVector=new Vector3D();

    /**
     * Creates a new environment 3D from a Projector3D object.
     */
    //@require projector!=null
    public Environment3D(Projector3D projector) {
        this.projector = projector;
        light.normalize();
    }

    /**
     * Sets the light direction; the vector is normalized.
     */
//@require v!=null
    public void setLightVector(Vector3D v) {
        // Keeps the caller's Vector3D object, not a copy, and normalize is called on that same
        // object, so later changes to it by the caller alter the light.
        light=v;
        light.normalize();
    }
}
