/*
 * Adds components to containers laid out with GridBagLayout, building each component's constraints
 * from a per-instance template. Every addTo, addFillTo and direction-named overload fills the
 * values it is not given (span, anchor, fill) from that template and ends in the eight-argument
 * addTo, which clones the template, overrides the given fields, adds the component and registers
 * its constraints. The static setters read, change and write back the constraints of a component
 * already added, and every one of them casts the container's layout to GridBagLayout. The four
 * shared preset instances differ only in default fill.
 */
package sama.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

/**
 * GridBagger is a convienient wrapper for generating GridBagLayouts
 */
public class GridBagger
{
	/**
	 * Template copied for each add; setDefaultConstraints overwrites its fields in place, so this
	 * object and its Insets are never replaced.
	 */
	private GridBagConstraints defaultConstraints = new GridBagConstraints();
	/**
	 * Presets are PrivateBag instances, whose overrides ignore template changes and hide the
	 * template, so callers cannot change defaults they share.
	 */
	public static final GridBagger
		simply = new PrivateBag(),
		col    = new PrivateBag(GridBagConstraints.HORIZONTAL),
		row    = new PrivateBag(GridBagConstraints.VERTICAL),
		fill   = new PrivateBag(GridBagConstraints.BOTH)
	;

	public GridBagger() {}

	public GridBagger(GridBagConstraints defaultConstraints) {
		setDefaultConstraints(defaultConstraints);
	}

	public GridBagger(int fill) {
		defaultConstraints.fill = fill;
	}

	public GridBagger(Insets insets) {
		// Stores the caller's Insets object itself, so later changes to that object also change
		// this template.
		defaultConstraints.insets = insets;
	}

	/**
	 * Reports the same fixed size as both minimum and preferred, so an empty cell can still hold
	 * space in the grid.
	 */
	public static class Spacer
	extends Component
	{
		private Dimension minSize;
	
		public Spacer(int x, int y) {
			minSize = new Dimension(x, y);
		}
	
		public Dimension getMinimumSize() {
			return minSize;
		}
	
		public Dimension getPreferredSize() {
			return minSize;
		}
	}

	private static class PrivateBag
	extends GridBagger
	{
		PrivateBag() {
			super();
		}

		PrivateBag(int fill) {
			super(fill);
		}

		/**
		 * Ignored on purpose, so the shared preset keeps its template; resetDefaultConstraints is
		 * ignored the same way.
		 */
		@Override
		public void setDefaultConstraints(GridBagConstraints defaultConstraints) {}

		@Override
		public GridBagConstraints getDefaultConstraints() {
			return null;
		}

		@Override
		public void resetDefaultConstraints() {}
	}

	public static Component newSpacer(int x, int y) {
		return new Spacer(x, y);
	}

	public static Component setWeights(
		Container p,
		double wx, double wy, Component comp)
	{
		// Throws ClassCastException if p does not use GridBagLayout; comp should already be in p
		// so its constraints can be read and written back.
		GridBagLayout gbl = (GridBagLayout) p.getLayout();
		GridBagConstraints gbc = gbl.getConstraints(comp);
		gbc.weightx = wx;
		gbc.weighty = wy;
		gbl.setConstraints(comp, gbc);
		// Returning comp lets the call wrap an addTo call inline.
		return comp;
	}

	public static Component setInsets(
		Container p, 
		int top, int left, int bottom, int right,
		Component comp)
	{
		GridBagLayout gbl = (GridBagLayout) p.getLayout();
		GridBagConstraints gbc = gbl.getConstraints(comp);
		gbc.insets.top    = top;
		gbc.insets.left   = left;
		gbc.insets.bottom = bottom;
		gbc.insets.right  = right;
		gbl.setConstraints(comp, gbc);
		return comp;
	}

	public static Component setInsets(
		Container p, Insets insetsCopy, Component comp)
	{
		GridBagLayout gbl = (GridBagLayout) p.getLayout();
		GridBagConstraints gbc = gbl.getConstraints(comp);
		gbc.insets.top    = insetsCopy.top;
		gbc.insets.left   = insetsCopy.left;
		gbc.insets.bottom = insetsCopy.bottom;
		gbc.insets.right  = insetsCopy.right;
		gbl.setConstraints(comp, gbc);
		return comp;
	}

	public static Component setGridSpan(
		Container p, int w, int h, Component comp)
	{
		GridBagLayout gbl = (GridBagLayout) p.getLayout();
		GridBagConstraints gbc = gbl.getConstraints(comp);
		gbc.gridwidth  = w;
		gbc.gridheight = h;
		gbl.setConstraints(comp, gbc);
		return comp;
	}

	public void setDefaultConstraints(
		GridBagConstraints defaultConstraints)
	{
		// A null argument resets every field to the GridBagConstraints defaults.
		if(defaultConstraints == null)
			defaultConstraints = new GridBagConstraints();

		// Copies field by field instead of replacing the object, so references returned by
		// getDefaultConstraints stay valid.
		this.defaultConstraints.gridx      = defaultConstraints.gridx;
		this.defaultConstraints.gridy      = defaultConstraints.gridy;
		this.defaultConstraints.gridwidth  = defaultConstraints.gridwidth;
		this.defaultConstraints.gridheight = defaultConstraints.gridheight;
		this.defaultConstraints.weightx    = defaultConstraints.weightx;
		this.defaultConstraints.weighty    = defaultConstraints.weighty;
		this.defaultConstraints.anchor     = defaultConstraints.anchor;
		this.defaultConstraints.fill       = defaultConstraints.fill;
		this.defaultConstraints.insets.top    = defaultConstraints.insets.top;
		this.defaultConstraints.insets.bottom = defaultConstraints.insets.bottom;
		this.defaultConstraints.insets.left   = defaultConstraints.insets.left;
		this.defaultConstraints.insets.right  = defaultConstraints.insets.right;
		this.defaultConstraints.ipadx      = defaultConstraints.ipadx;
		this.defaultConstraints.ipady      = defaultConstraints.ipady;
	}

	public GridBagConstraints getDefaultConstraints() {
		return defaultConstraints;
	}

	public void resetDefaultConstraints() {
		setDefaultConstraints(new GridBagConstraints());
	}

	public Component addTo(
		Container p,
		int x, int y, int w, int h,
    int anchor, int fill, Component comp)
	{
		// Cloned so the per-call values below never leak into the template.
		GridBagConstraints gbc = (GridBagConstraints) defaultConstraints.clone();
		gbc.gridx      = x;
		gbc.gridy      = y;
		gbc.gridwidth  = w;
		gbc.gridheight = h;
		gbc.anchor     = anchor;
		gbc.fill       = fill;
		// Added first and then given constraints; p must use GridBagLayout or the cast throws.
		p.add(comp);
		((GridBagLayout) p.getLayout()).setConstraints(comp, gbc);
		return comp;
	}

	public Component addTo(
		Container p,
		int x, int y, int w, int h, int anchor, Component comp)
	{
		// For example, a template with fill HORIZONTAL makes this call lay comp out as addTo(...,
		// anchor, HORIZONTAL, comp).
		return addTo(p, x, y, w, h, anchor,
			defaultConstraints.fill, comp);
	}

	public Component addTo(
		Container p,
		int x, int y, int anchor, Component comp)
	{
		return addTo(p, x, y,
			defaultConstraints.gridwidth,
			defaultConstraints.gridheight,
			anchor,
			defaultConstraints.fill,
			comp);
	}

	/**
	 * Always fills both ways, whatever the template's fill is.
	 */
	public final Component addFillTo(Container p, int x, int y, Component comp) {
		return addTo(p, x, y,
			defaultConstraints.gridwidth,
			defaultConstraints.gridheight,
			defaultConstraints.anchor,
			GridBagConstraints.BOTH, comp);
	}

	public final Component addFillTo(Container p,
		int x, int y, int w, int h, Component comp)
	{
		return addTo(p, x, y, w, h,
			defaultConstraints.anchor, GridBagConstraints.BOTH, comp);
	}

	public final Component addTo(Container p, int x, int y, Component comp) {
		// Goes through the anchor overload, which then takes span and fill from the template.
		return addTo(p, x, y, defaultConstraints.anchor, comp);
	}

	public final Component addCenterTo(
		Container p, int x, int y, Component comp)
	{
		return addTo(p, x, y, GridBagConstraints.CENTER, comp);
	}

	public final Component addWestTo(
		Container p, int x, int y, Component comp)
	{
		return addTo(p, x, y, GridBagConstraints.WEST, comp);
	}

	public final Component addEastTo(
		Container p, int x, int y, Component comp)
	{
		return addTo(p, x, y, GridBagConstraints.EAST, comp);
	}

	public final Component addWestTo(
		Container p, int x, int y, int w, int h, Component comp)
	{
		return addTo(p, x, y, w, h, GridBagConstraints.WEST, comp);
	}

	public final Component addEastTo(
		Container p, int x, int y, int w, int h, Component comp)
	{
		return addTo(p, x, y, w, h, GridBagConstraints.EAST, comp);
	}
}
