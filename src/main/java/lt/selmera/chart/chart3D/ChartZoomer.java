/*
 * Lets the user pan and zoom a 3D chart drawn through a SimpleProjector3D with the right mouse
 * button. A right press inside the chart, alone or with Shift, starts the gesture in draft mode,
 * and release ends it. Plain drags pan and Shift drags zoom. Scale and translation live in this
 * plugin across gestures and are pushed to the projector; they are not read back from it.
 */
package lt.selmera.chart.chart3D;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import lt.selmera.chart.AbstractChartPlugin;

public class ChartZoomer extends AbstractChartPlugin
	implements MouseListener, MouseMotionListener 
{
    private Point pressPoint = null;
	private double zoomScale = 1.0;
	private int translateX = 0;
	private int translateY = 0;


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
		if(!e.isConsumed() 	&& chart().getBounds().contains(e.getPoint())) {
			if(
				  (e.getModifiers() == MouseEvent.BUTTON3_MASK)
				|| (e.getModifiers() == (MouseEvent.BUTTON3_MASK | MouseEvent.SHIFT_MASK))
			) {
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
		// Bar charts ignore drags here, and the press point stays set until release.
		if(chart() instanceof BarChart3D) {
			return;
		}

		if(!(chart().projector() instanceof SimpleProjector3D)) {
			return;
		}

		if(this.pressPoint == null) {
			return;
		}

		SimpleProjector3D proj = 
			(SimpleProjector3D) chart().projector();
		if(e.isShiftDown()) {
			// Vertical movement changes the zoom by 1.0 per 200 pixels; dragging down 50 pixels
			// adds 0.25. The scale is clamped so it never goes below zero.
			this.zoomScale += (e.getY() - this.pressPoint.y) / 200.0;
			if(this.zoomScale < 0.0) {
				this.zoomScale = 0.00;
			}
			proj.setScaling(this.zoomScale);

			// Under BarSeries3D.useLegacyPath, a Shift drag also pans by the same movement.
			if(lt.selmera.chart.chart3D.BarSeries3D.useLegacyPath) {
				this.translateX += e.getX() - this.pressPoint.x;
				this.translateY += e.getY() - this.pressPoint.y;
				proj.set2DTranslation(this.translateX, this.translateY);
			}
		} else {
			// Translations add up across drags and gestures because translateX and translateY are
			// never reset.
			this.translateX += e.getX() - this.pressPoint.x;
			this.translateY += e.getY() - this.pressPoint.y;
			proj.set2DTranslation(this.translateX, this.translateY);
		}
		proj.prepare();
		this.pressPoint = e.getPoint();
		chart().repaint();
		e.consume();
	}

}
