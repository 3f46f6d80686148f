/*
 * Chooses, once per JVM, a strategy that either applies Java 2D settings or ignores them. Chart
 * code can then set antialiasing, hints, composite, stroke and alpha through the shared strategy
 * field without checking the Graphics type itself.
 */
package lt.selmera.chart.util;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.util.HashMap;
import java.util.Map;

import lt.selmera.util.TextPainter;

public final class Graphics2DFallback {

	public static interface Strategy {

		public boolean isGraphics2D(Graphics g);

		public void setAntialiasing(Graphics g, boolean on);

		public void setHints(Graphics g, Object hints);

		public void setComposite(Graphics g, Object composite);

		public void setStroke(Graphics g, Object stroke);

		public TextPainter createVerticalPainter(String text);

		public Color setTransparency(Color color, int alpha);
	}

	/**
	 * The version string is compared as text: "1.1.8" sorts below "1.2" and gets the no-op
	 * strategy; "1.8.0" sorts below "1.9", and "17" does not start with "1.", so both get the Java
	 * 2D strategy.
	 */
	public static final Strategy strategy = System
			.getProperty("java.version")
			.compareTo("1.2") >= 0
			&& (System.getProperty("java.version")
		    .compareTo("1.9") < 0
			|| !System.getProperty("java.version").startsWith("1."))
			? new Java12Strategy()
			: (Strategy) new Java11Strategy();

	/**
	 * GIFEncoderPlugin reads this flag to skip its scaled output.
	 */
	public static boolean fallbackEnabled = false;

	/*
	 * Strategy implementation
	 */

	private static class Java11Strategy 
		implements Strategy {

		/**
		 * Every method here ignores the graphics argument; colors come back unchanged, and
		 * vertical text is stacked rather than rotated.
		 */
		public boolean isGraphics2D(Graphics g) {
			return false;
		}

		public void setAntialiasing(Graphics g, boolean on) {
		}

		public void setHints(Graphics g, Object hints) {
		}

		public void setComposite(Graphics g, Object composite) {
		}

		public void setStroke(Graphics g, Object stroke) {
		}

		public TextPainter createVerticalPainter(final String text) {
			return new StackedTextPainter(text);
		}

		public Color setTransparency(Color color, int alpha) {
			return color;
		}
    	
	}

	private static class Java12Strategy implements Strategy {

		private final static Stroke defaultStroke = new BasicStroke();
		/**
		 * Passing null to setHints, setComposite or setStroke restores these defaults: empty
		 * hints, SrcOver, and a default BasicStroke.
		 */
		private final static RenderingHints defaultHints =
			new RenderingHints(new HashMap());

		public boolean isGraphics2D(Graphics g) {
			return g instanceof Graphics2D;
		}

		/**
		 * Adds the antialiasing hint to the existing hints instead of replacing them; a non-2D
		 * graphics is left untouched.
		 */
		public void setAntialiasing(Graphics g, boolean on) {
			if (g instanceof Graphics2D) {
				Map hintsMap = new HashMap();
				hintsMap.put(
					RenderingHints.KEY_ANTIALIASING,
					on ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
				((Graphics2D) g).addRenderingHints(hintsMap);
			}
		}

		public void setHints(Graphics g, Object hints) {
			if (g instanceof Graphics2D) {
				((Graphics2D) g).setRenderingHints(
					hints == null ? defaultHints : (RenderingHints) hints);
			}
		}

		public void setComposite(Graphics g, Object composite) {
			if (g instanceof Graphics2D) {
				((Graphics2D) g).setComposite(
					composite == null ? AlphaComposite.SrcOver : (Composite) composite);
			}
		}

		public void setStroke(Graphics g, Object stroke) {
			if (g instanceof Graphics2D) {
				((Graphics2D) g).setStroke(stroke == null ? defaultStroke : (Stroke) stroke);
			}
		}

		public TextPainter createVerticalPainter(final String text) {
			return new Rotated90TextPainter(text);
		}

		/**
		 * Returns a new color with the same RGB and the given alpha, which Color limits to 0..255.
		 */
		public Color setTransparency(Color color, int alpha) {
			return new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha);
		}
    	
	}

}
