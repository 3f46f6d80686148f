package lt.selmera.chart.view;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.Enumeration;

import lt.selmera.chart.AbstractChartObject;
import lt.selmera.chart.View;

/**
 * Provides grid-like placement of component views.
 * Views are put into cells row by row.
 * Ordinary view width and height are maximized to take as much space as possible.
 *  Row spacing can be adjusted by {@link #setHgap(int)} and {@link #getHgap()} for horizontal spacings,
 *  and {@link #setVgap(int)} and {@link #getVgap()} for vertical spacings.
 *  Also one can define, whether cell row or column can compensate
 *  empty grid cells by taking more space,
 *  using {@link #setRowWeight(int,int)},{@link #setColumnWeight(int,int)}. 
 */
public class ViewGrid extends CompositeView {

	private int columns,rows;
	private int vgap,hgap;
	/**
	 * Each sum must equal the total of its weight array; the setters keep them in step. A zero sum
	 * makes layout divide by zero.
	 */
	private int[] columnWeights,rowWeights;
	private int columnWeightSum,rowWeightSum;
	
	/**
	 * Constructs a grid of views
	 */
	public ViewGrid(int columns,int rows){
		style.setTag("viewGrid");
		this.columns=columns;
		this.rows=rows;
		
		vgap=5;
		hgap=5;
		
		columnWeights=new int[columns];
		for (int i=0;i<columns;i++)
				columnWeights[i]=1;
		rowWeights=new int[rows];
		for (int i=0;i<rows;i++)
				rowWeights[i]=1;
		rowWeightSum=rows;
		columnWeightSum=columns;
	}
	
	public void setRowWeight(int row,int weight){
		// The sum changes by the difference between the new and old weight. An out-of-range row
		// throws before the sum is touched.
		rowWeightSum+=weight-rowWeights[row];
		rowWeights[row]=weight;
	}
	
	public void setColumnWeight(int column,int weight){
		columnWeightSum+=weight-columnWeights[column];
		columnWeights[column]=weight;
	}
	
	/**
	 * Inserts view into the grid.
	 */
	public void addView(View v){
		// The grid holds at most columns*rows views.
		if (getViewCount()>=columns*rows)
			throw new IllegalStateException("Number of subviews exceeds grid size");
		super.addView(v);
	}
	
	public void setVgap(int gap){
		vgap=gap;
	}
	
	public void setHgap(int gap){
		hgap=gap;
	}
	
	public int getVgap(){
		return vgap;
	}
	
	public int getHgap(){
		return hgap;
	}
	
	/**
	 * Invalidation of subviews is ignored.
	 */
	public void viewInvalidated(View v){
	}
	
	
	protected void layout(Graphics g) {
		Rectangle bounds=getBounds();
		// size of a cell with weight 1
		int cellWidth=(bounds.width-hgap*(columns-1))/columnWeightSum;
		int cellHeight=(bounds.height-vgap*(rows-1))/rowWeightSum;

		// the remainder left by the integer division is split evenly around the grid
		int x0=bounds.x+(bounds.width-cellWidth*columnWeightSum-hgap*(columns-1))/2;
		int y0=bounds.y+(bounds.height-cellHeight*rowWeightSum-vgap*(rows-1))/2;

		Enumeration ve=getViews();
		for (int i=0;ve.hasMoreElements();i++){
			View v= (View)ve.nextElement();

			// Views fill cells row by row in insertion order.
			int column=i%columns;
			int row=i/columns;
			int columnX=0;
			for (int j=0;j<column;j++)columnX+=columnWeights[j];
			int rowY=0;
			for (int j=0;j<row;j++)rowY+=rowWeights[j];
									 
			// A cell of weight w is w*cellWidth wide. The next column starts w*(cellWidth+hgap)
			// further on. Example: weights 2,1, cellWidth 71, hgap 5 give the second column
			// x0+152.
			bounds=new Rectangle(columnX*(cellWidth+hgap)+x0
								 ,rowY*(cellHeight+vgap)+y0
								 ,cellWidth*columnWeights[column]
								 ,cellHeight*rowWeights[row]
								 );
			v.setBounds(bounds);
		}
		if (AbstractChartObject.layoutCounter!=0)layoutCount++;
	}
	
}
