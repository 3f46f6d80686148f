/*
 * Lets the user turn a 3D chart by dragging over the chart container with the left mouse button.
 * activate and deactivate add and remove this plugin as a mouse and motion listener. A press
 * inside the chart stores the press point and switches the chart to draft mode. Each drag adds the
 * movement since the last event to the view angles and repaints. Release clears the point and
 * returns to full rendering.
 */
package lt.selmera.chart.chart3D;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import lt.selmera.chart.AbstractChartPlugin;

public class ChartRotator extends AbstractChartPlugin
	implements MouseListener, MouseMotionListener 
{
    private Point pressPoint = null;


	public void 	mouseClicked(MouseEvent e) {}
    public void 	mouseEntered(MouseEvent e) {}
    public void 	mouseExited(MouseEvent e) {}
    
    
	public void activate() 
    {
    	chart().container().addMouseListener(this);
    	chart().container().addMouseMotionListener(this);
	}
 
	
	public void deactivate() 
    {
    	chart().container().removeMouseListener(this);
    	chart().container().removeMouseMotionListener(this);
	}

	
	public void mousePressed(MouseEvent e) 
	{
		// Presses already consumed by another listener, or outside the chart bounds, are ignored.
		// The modifier test is an exact match, so a left press with Shift, Ctrl or another button
		// held does not start rotating.
		if(!e.isConsumed() 	&& chart().getBounds().contains(e.getPoint())) {
			if(e.getModifiers() == MouseEvent.BUTTON1_MASK ) {
				this.pressPoint = e.getPoint();
				chart().setDraftMode(true);
				chart().repaint();
				e.consume();
			}
		}
	}

	
	public void mouseReleased(MouseEvent e)
	{
		if(this.pressPoint != null) {
			this.pressPoint = null;
			chart().setDraftMode(false);
			chart().repaint();
			e.consume();
		}
	}
	
	
	public void mouseMoved(MouseEvent e) {}

	
	public void mouseDragged(MouseEvent e) 
	{
		if(this.pressPoint == null) {
			return;
		}

		// For a BarChart3D, 10 pixels of movement is one degree: a 20-pixel move right adds 20 /
		// 10 * PI / 180, about 0.035, to the elevation angle, and vertical movement goes to the
		// rotation angle.
		if(chart() instanceof BarChart3D) {
			BarChart3D b3 = (BarChart3D) chart();
			float rotation = (float) 
			   ((e.getX() - this.pressPoint.x) / 10.0 * Math.PI / 180.0);
			b3.setElevationAngle(
			    b3.getElevationAngle() + rotation);
			float elevation = (float) 
			   ((e.getY() - this.pressPoint.y) / 10.0 * Math.PI / 180.0);
			b3.setRotationAngle(
			    b3.getRotationAngle() + elevation);
			// The press point moves forward on every drag, so the next delta is measured from here
			// rather than from the original press.
			this.pressPoint = e.getPoint();
			chart().repaint();
			e.consume();
			return;
		}

		if(!(chart().projector() instanceof SimpleProjector3D)) {
			return;
		}

		SimpleProjector3D proj = 
			(SimpleProjector3D) chart().projector();
		// Other charts need a SimpleProjector3D: 250 pixels of movement change an angle by 1.0, so
		// a 25-pixel move adds 0.1. prepare runs after both angles are set and before the repaint.
		double rotation = (e.getX() - this.pressPoint.x) / 250.0;
		proj.setRotationAngle(proj.getRotationAngle() + rotation);
		double elevation =   (e.getY() - this.pressPoint.y) / 250.0;
		proj.setElevationAngle(proj.getElevationAngle() + elevation);
		proj.prepare();
		this.pressPoint = e.getPoint();
		chart().repaint();
		e.consume();
	}

}
