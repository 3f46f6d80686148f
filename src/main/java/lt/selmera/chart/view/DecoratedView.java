package lt.selmera.chart.view;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import lt.selmera.chart.AbstractChartObject;
import lt.selmera.chart.View;

/**
 * A view class that provides functionality to set additional subviews backing 
 *  up a view. Currently there are there can be four backing views at sides
 *  of the main view:
 *  <ul>
 *  <li>topView to backup top side</li>
 *  <li>leftView to backup left side</li>
 *  <li>rightView to backup right side</li>
 *  <li>bottomView to backup bottom side</li>
 *  </ul>
 * Form a little geometrical point of view when backing view is present
 *  contentView is condensed. The thickness of condensing is
 *  controlled by parameters X and Y passed at view setting time.Parameter X increases (by X percent)
 *  view area to the left of right, and parameter Y increases view area up and down.
 * 
 * @see lt.selmera.chart.view.LabeledChart
 */
public class DecoratedView extends CompositeView{
	
	/**
	 * Gaps are percentages of a side view's preferred size that the content may overlap. With 0
	 * the content gives up the full size; with 100 it gives up none.
	 */
	private int topGap,leftGap,bottomGap,rightGap;
    private View contentView,topView,leftView,bottomView,rightView;
	
	public DecoratedView(View v){
		style.setTag("decoratedView");
		contentView=v;
		addView(contentView);
	}
	
		
	public void setTopView(View v){
		setTopView(v,0);
	}

	public void setBottomView(View v){
		setBottomView(v,0);
	}

	public void setLeftView(View v){
		setLeftView(v,0);
	}

	public void setRightView(View v){
		setRightView(v,0);
	}
	
	/**
	 * A previous top view is detached before the new one is added, so at most one top view is ever
	 * in the view list.
	 */
	public void setTopView(View v,int percent){
		if (topView!=null)removeView(topView);
		topView=v;
		topGap=percent;
		addView(topView);
	}

	public void setBottomView(View v,int percent){
		if (bottomView!=null)removeView(bottomView);
		bottomView=v;
		bottomGap=percent;
		addView(bottomView);
	}

	public void setLeftView(View v,int percent){
		if (leftView!=null)removeView(leftView);
		leftView=v;
		leftGap=percent;
		addView(leftView);
	}

	public void setRightView(View v,int percent){
		if (rightView!=null)removeView(rightView);
		rightView=v;
		rightGap=percent;
		addView(rightView);
	}
	
	
		
	/**
	 * Left and right views are placed first at full height. Top and bottom views then get only the
	 * narrowed width between them.
	 */
	protected void layout(Graphics g){
		Rectangle bounds=getBounds();
		// This copy is used only for preferred-size queries and is disposed at the end.
		Graphics G=g.create();
		
		Dimension d=new Dimension(0,0);
		// side views get the full area before their preferred size is asked
		if (leftView!=null){
			leftView.setBounds(bounds);
		}
		if (rightView!=null){
			rightView.setBounds(bounds);
		}
		Dimension leftD=leftView==null?d:leftView.getPreferredSize(G);
		Dimension rightD=rightView==null?d:rightView.getPreferredSize(G);

		// part (in percent) of the side view width taken from the content
		int Cleft=100-leftGap,Cright=100-rightGap;
		
		if (leftView!=null){
			leftView.setBounds(new Rectangle(bounds.x,bounds.y,leftD.width,bounds.height));
		}
		if (rightView!=null){
			rightView.setBounds(new Rectangle(bounds.x+bounds.width-rightD.width
									 ,bounds.y,rightD.width,bounds.height));
		}
		
		// Example: x 0, width 400, left preferred width 40 with leftGap 25, right width 20 with
		// rightGap 0. The content x moves by 40*75/100 = 30, and the width becomes 400-30-20 =
		// 350.
		bounds.x+=leftD.width*Cleft/100;
		bounds.width+=-leftD.width*Cleft/100-rightD.width*Cright/100;
		if (topView!=null){
			topView.setBounds(bounds);
		}
		if (bottomView!=null){
			bottomView.setBounds(bounds);
		}
		Dimension topD=topView==null?d:topView.getPreferredSize(G);
		Dimension bottomD=bottomView==null?d:bottomView.getPreferredSize(G);
		// part (in percent) of the top/bottom view height taken from the content
		int Ctop=100-topGap,Cbottom=100-bottomGap;
		// Top and bottom views use the already narrowed x and width.
		if (topView!=null){
			topView.setBounds(new Rectangle(bounds.x,bounds.y,bounds.width,topD.height));
		}
		if (bottomView!=null){
			bottomView.setBounds(new Rectangle(bounds.x,bounds.y+bounds.height-bottomD.height
								,bounds.width,bottomD.height));
		}
		
		bounds.y+=topD.height*Ctop/100;
		bounds.height+=-topD.height*Ctop/100-bottomD.height*Cbottom/100;
		contentView.setBounds(bounds);
		G.dispose();
		if (layoutCount!=0)AbstractChartObject.layoutCounter++;
	}


}
