package lt.selmera.chart.view;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.Enumeration;

import lt.selmera.chart.AbstractView;
import lt.selmera.chart.View;
import lt.selmera.chart.ViewContainer;
import lt.selmera.chart.ViewListener;
import lt.selmera.util.ObjectArray;

/**
 * A view able to contain other views. It has not distinguishing graphical appearance,
 *  but only useful for composition of other views that are added to it.
 * 
 */
public class CompositeView extends AbstractView implements ViewListener{

	private ObjectArray viewList=new ObjectArray();
	
	/**
	 * The subview takes this view's current container; later container changes reach it through
	 * setContainer.
	 */
	public void addView(View v){
		viewList.addElement(v);
		v.addViewListener(this);
		v.setContainer(container());
	}
	
	public void removeView(View v){
		v.setContainer(null);
		v.removeViewListener(this);
		viewList.removeElement(v);		
	}
	
	public int getViewCount(){
		return viewList.size();
	}
	
	public Enumeration getViews(){
		return viewList.elements();
	}
	
	/**
	 * Any subview invalidation also invalidates this view.
	 */
	public void viewInvalidated(View child){
		invalidate();
	}
	
	
	public void viewActivated(View v){
		
	}
	
	public void viewDeactivated(View v){
		
	}
	
	/**
	 * The container is pushed down to every subview, so the whole subtree shares one container.
	 */
	public void setContainer(ViewContainer container){
		super.setContainer(container);
		for (int i=0;i<viewList.size();i++){
			View v=(View)viewList.elementAt(i);
			v.setContainer(container);
		}
	}
	
	protected void paint(Graphics g){
		Rectangle clip=g.getClipBounds();
		// only subviews touching the clip area are rendered
		for (int i=0;i<viewList.size();i++){
			View v=(View)viewList.elementAt(i);
			if (clip.intersects(v.getBounds())){
				// Each subview paints on its own Graphics copy, so colour, font or clip changes
				// made by one do not carry into the next.
				Graphics gr=g.create();
				v.render(gr);
				gr.dispose();
			}
		}
	}
	
	public void validate(Graphics g){
		super.validate(g);
		for (int i=0;i<viewList.size();i++){
			View v=(View)viewList.elementAt(i);
			Graphics gr=g.create();
			v.validate(gr);
			gr.dispose();
		}
	}
	
	public static int layoutCount=0;
}
