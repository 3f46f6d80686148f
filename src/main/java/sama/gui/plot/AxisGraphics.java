package sama.gui.plot;

import java.awt.Color;
import java.awt.Graphics;

import sama.gui.symbol.Symbol;

/**
 * Draws lines, polygons and symbols given in the screen coordinates of a
 * pair of axes (as computed by GraphAxis.screenPointFromValue) onto the
 * Graphics of a plot, whose origin is the origin of the axes.
 *
 * @see GraphAxis#getAxisGraphics
 */
public abstract class AxisGraphics
{
	protected Graphics g;

	/** the Graphics drawn to next */
	public void setGraphics(Graphics g) { this.g = g; }

	/** x coordinate of the Graphics for the point (a, b) of the axes */
	protected abstract int x(int a, int b);

	/** y coordinate of the Graphics for the point (a, b) of the axes */
	protected abstract int y(int a, int b);

	private int[] xs(int[] a, int[] b, int n)
	{
		int[] r = new int[n];
		for (int i = 0; i < n; i++) r[i] = x(a[i], b[i]);
		return r;
	}

	private int[] ys(int[] a, int[] b, int n)
	{
		int[] r = new int[n];
		for (int i = 0; i < n; i++) r[i] = y(a[i], b[i]);
		return r;
	}

	public void drawPolyline(int[] a, int[] b, int n)
	{
		g.drawPolyline(xs(a, b, n), ys(a, b, n), n);
	}

	public void drawPolygon(int[] a, int[] b, int n)
	{
		g.drawPolygon(xs(a, b, n), ys(a, b, n), n);
	}

	public void fillPolygon(int[] a, int[] b, int n)
	{
		g.fillPolygon(xs(a, b, n), ys(a, b, n), n);
	}

	public void drawSymbols(int[] a, int[] b, int n, Symbol symbol)
	{
		for (int i = 0; i < n; i++) symbol.draw(g, x(a[i], b[i]), y(a[i], b[i]));
	}

	public void fillSymbols(int[] a, int[] b, int n, Symbol symbol)
	{
		for (int i = 0; i < n; i++) symbol.fill(g, x(a[i], b[i]), y(a[i], b[i]));
	}

	/** symbols each in its own color; a null color skips the point */
	public void drawSymbols(int[] a, int[] b, Color[] colors, int n, Symbol symbol)
	{
		for (int i = 0; i < n; i++) {
			if (colors[i] == null) continue;
			g.setColor(colors[i]);
			symbol.draw(g, x(a[i], b[i]), y(a[i], b[i]));
		}
	}

	public void fillSymbols(int[] a, int[] b, Color[] colors, int n, Symbol symbol)
	{
		for (int i = 0; i < n; i++) {
			if (colors[i] == null) continue;
			g.setColor(colors[i]);
			symbol.fill(g, x(a[i], b[i]), y(a[i], b[i]));
		}
	}
}
