package sama.gui;

import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.LayoutManager;

/**
 * A lightweight (peerless) panel: a Container that lays out its children
 * like java.awt.Panel, but is drawn in its heavyweight parent, so that
 * subclasses can paint borders and shading behind transparent children.
 */
public class LightweightPanel extends Container
{
	/** a panel with a FlowLayout, as java.awt.Panel */
	public LightweightPanel()
	{
		this(new FlowLayout());
	}

	public LightweightPanel(LayoutManager layout)
	{
		setLayout(layout);
	}
}
