package lt.selmera.chart.view;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

import lt.selmera.chart.AbstractView;
import lt.selmera.chart.StylesheetConstants;
import lt.selmera.chart.util.Graphics2DFallback;
import lt.selmera.util.TextPainter;

/**
 *  Labels are text views that paint shapes of the text.
 *	@style attributes:
 *		font			  Font
 *		foreground	  	  Color
 *		renderingHints	  RenderingHints
 */
public class LabelView extends AbstractView implements StylesheetConstants {
	private TextPainter painter;
	private String text;
	
	public LabelView(String text) {
		style.setTag("label");
		this.text=text;
		// Margin 0 makes the preferred size the bare text size.
		painter = new TextPainter(text, ALIGN_CENTER, ALIGN_CENTER);
		painter.setMargin(0);
	}
	
	public LabelView() {
		this("");
	}
	
	/**
	 * The text is also stored so setOrientation can rebuild the painter with it.
	 */
	public void setText(String text) {
		this.text = text;
		painter.setText(text);
	}

	public String getText() {
		return text;
	}
	
	public void setFont(Font font){
		style.setFont(font);
	}
	
	public Font getFont(){
		return style.getFont();
	}
	
	public void setHorizontalAlignment(int val) {
		painter.setHorizontalAlignment(val);
	}
	
	public void setVerticalAlignment(int val) {
		painter.setVerticalAlignment(val);
	}
	
	/**
	 * ORIENTATION_HORIZONTAL builds a plain TextPainter and ORIENTATION_VERTICAL builds the
	 * strategy's vertical painter. Other values keep the current painter. Only text, alignments
	 * and a zero margin carry over to the new painter.
	 */
	public void setOrientation(int orientation) {
		int hAlign=painter.getHorizontalAlignment();
		int vAlign=painter.getVerticalAlignment();
		switch (orientation) {
		case ORIENTATION_HORIZONTAL:
			painter = new TextPainter(text, hAlign, vAlign);
			painter.setMargin(0);
			break;
		case ORIENTATION_VERTICAL:
			painter = Graphics2DFallback.strategy.createVerticalPainter(text);
			painter.setHorizontalAlignment(hAlign);
			painter.setVerticalAlignment(vAlign);
			painter.setMargin(0);
			break;
		}
	}
	
	public Dimension getPreferredSize(Graphics g) {
		// Style rendering hints are applied before measuring because they can change font metrics.
		Graphics2DFallback.strategy.setHints(g,style.getRenderingHints());
		FontMetrics fm=g.getFontMetrics(style.getFont());
		return painter.getMinimumSize(fm);
	}
	
	protected void paint(Graphics g){
		g.setColor(style.getForeground());
		g.setFont(style.getFont());
		painter.paint(g,getBounds());
	}
}
