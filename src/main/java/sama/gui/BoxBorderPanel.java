package sama.gui;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;

/** shaded panel with outer frame and inner shaped frame 
	with optional 'title'.
	
	@see Shaded */
	
public class BoxBorderPanel extends LightweightPanel {
	
	private BetterInsets insets;
	private BetterInsets borderInsets;
	private BetterInsets clipInsets;
	private String title;
	private int titleWidth;

	/** extra space around the pane */
	private static final Insets spaceInsets = new Insets(5,5,5,5);
	
	/** constructor */
	public BoxBorderPanel(String title) {
		this(null, title);
	}
	
	/** constructor */
	public BoxBorderPanel(LayoutManager layout, String title) {
		super(layout);
		setTitle(title);
	}
	
	public Insets getInsets() {
		// Computed once and cached, like borderInsets, so later font changes do not alter them.
		if (insets != null) return insets;
		
		insets = new BetterInsets(borderInsets());
		insets.add(Shaded.panelInsets());
		// This copy is taken before spaceInsets are added, so paint clips children to the border
		// and shading only. paint needs getInsets to have run first.
		clipInsets = new BetterInsets(insets);
		insets.add(spaceInsets);
		return insets;
	}

	/** same as getInsets() */
	public Insets insets() {
		return getInsets();
	}
	
	/** border insets: font ascent on top, no extra space */
	public Insets borderInsets() {
		if (borderInsets != null) return borderInsets;
		
		FontMetrics fm = getFontMetrics(getFont());
		borderInsets = new BetterInsets(fm.getAscent(), 0, 0, 0);
		return borderInsets;
	}
	
	public String getTitle() {
		return title;
	}

	/** set title. <code>null</code> title is permitted */
	public void setTitle(String title) {
		this.title = title;
		// -1 means the width is not yet measured; titleWidth(fm) fills it in on first paint.
		if (title == null)
			titleWidth = 0;
		else
			titleWidth = -1;
	}

	public void paint(Graphics g) {
		//draw boxed border
		Shaded.drawLightBoxBorder(g,getSize(), borderInsets());
		
		//draw title on background
		if (title != null) {
			Font f = getFont();
			FontMetrics fm = g.getFontMetrics(f); 
		
			int x = borderInsets.left + 10;
			int y = borderInsets.top + 2;
			int w = titleWidth(fm) + 6*2;
			int h = fm.getHeight(); 
			int d = fm.getDescent();
			
			// Filling with the background hides the border line behind the title; the box spans
			// y-h to y+d around the baseline.
			g.setColor(getBackground()); 
			g.fillRect(x, y-h, w, h+d); 
			g.setColor(getForeground());
			g.setFont(f);
			g.drawString(title, x + 6, y); 
		}

		//draw components
		g.setClip(g.getClipBounds().intersection(clipInsets.shrinkRect(getSize())));
		super.paint(g);
	}
	
	private int titleWidth(FontMetrics fm) {
		if (titleWidth != -1) return titleWidth;
		if (title == null) return 0;

		titleWidth = fm.stringWidth(title);
		return titleWidth;
	}
}
