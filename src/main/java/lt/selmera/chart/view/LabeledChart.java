package lt.selmera.chart.view;

import lt.selmera.chart.AbstractView;
import lt.selmera.chart.Chart;

/**
 * This is a specialized version of decorated view for charts with convenience
 *  methods.
 *  It sets the chart view as content view.
 * 
 * @see lt.selmera.chart.view.DecoratedView
 */
public class LabeledChart extends DecoratedView{
	public LabeledChart(Chart chart){
		super(chart);
	}
	
	public void setTitle(String title){
		AbstractView labelView=new LabelView(title);
		// Retagging lets the stylesheet style the title apart from other "label" views.
		labelView.style.setTag("chart.title");
		setTopView(labelView);
	}
	
	public void setFooter(String footer){
		setBottomView(new LabelView(footer));
	}
	
	public void setLeftNote(String leftNote){
		LabelView labelView=new LabelView(leftNote);
		// Alignment must be set before setOrientation, which copies the current alignment into the
		// new painter.
		labelView.setHorizontalAlignment(LabelView.ALIGN_LEFT);
		labelView.setOrientation(LabelView.ORIENTATION_VERTICAL);
		setLeftView(labelView);
	}

	public void setRightNote(String rightNote){
		LabelView labelView=new LabelView(rightNote);
		labelView.setHorizontalAlignment(LabelView.ALIGN_LEFT);
		labelView.setOrientation(LabelView.ORIENTATION_VERTICAL);
		setRightView(labelView);
	}

	
}
