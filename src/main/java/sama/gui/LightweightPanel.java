package sama.gui;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.LayoutManager;

/**
 * A lightweight (peerless) panel: a Container that lays out its children
 * like java.awt.Panel, but is drawn in its heavyweight parent, so that
 * subclasses can paint borders and shading behind transparent children.
 */
public class LightweightPanel extends Container
{
	private boolean opaque = false;

	/** a panel with a FlowLayout, as java.awt.Panel */
	public LightweightPanel()
	{
		this(new FlowLayout());
	}

	public LightweightPanel(LayoutManager layout)
	{
		setLayout(layout);
	}

	/**
	 * An opaque panel fills its background before its children are drawn;
	 * a transparent one (the default) shows what lies beneath.
	 */
	public void setOpaque(boolean opaque)
	{
		this.opaque = opaque;
	}

	public boolean isOpaque()
	{
		return opaque;
	}

	public void paint(Graphics g)
	{
		if (opaque && getBackground() != null) {
			Dimension size = getSize();
			g.setColor(getBackground());
			g.fillRect(0, 0, size.width, size.height);
		}
		super.paint(g);
	}
}
