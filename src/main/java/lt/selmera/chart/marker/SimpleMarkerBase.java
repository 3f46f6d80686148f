package lt.selmera.chart.marker;

import java.awt.Color;
import java.awt.Point;

import lt.selmera.chart.NormalizedPoint;
import lt.selmera.chart.Projector;

/**
 * Base of markers drawn around one projected screen point with a fill and an outline colour.
 * A null colour means the current colour of the Graphics.
 */
public abstract class SimpleMarkerBase extends AbstractMarker {

    protected Point projectedLocation = new Point();
    protected Color fillColor;
    protected Color outlineColor;

    /**
     * Projects the normalized location into projectedLocation.
     */
    public void setLocation(Projector projector, NormalizedPoint loc) {
        projector.project(loc, projectedLocation);
    }

    public void setFillColor(Color fillColor) {
        this.fillColor = fillColor;
    }

    public void setOutlineColor(Color outlineColor) {
        this.outlineColor = outlineColor;
    }
}
