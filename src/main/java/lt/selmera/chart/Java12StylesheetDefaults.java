/*
 * Layers a second set of stylesheet defaults on top of those installed by
 * Java11StylesheetDefaults.fill: antialiasing hints, strokes, transparency composites and two
 * background colours, each keyed by a selector name such as "." or "legend". The inherited fill
 * runs first, so any selector and property set here replaces the inherited value.
 */
package lt.selmera.chart;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.RenderingHints;
import java.util.HashMap;

public class Java12StylesheetDefaults extends Java11StylesheetDefaults {

	public static void fill(Stylesheet styleSheet) {

		// Must run before the assignments below, so that they override the inherited defaults
		// instead of being overwritten by them.
		Java11StylesheetDefaults.fill(styleSheet);

		// A fresh hints object that holds only the antialiasing setting.
		RenderingHints renderingHints = new RenderingHints(new HashMap());
		renderingHints.put(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		styleSheet.setRenderingHints(".", renderingHints);
		// "surface3D" gets null here, not the antialiasing hints given to ".".
		styleSheet.setRenderingHints("surface3D", null);

		// One-pixel stroke under "."; the selectors below get their own widths, from 0.5 up to 3.
		styleSheet.setStroke(".", new BasicStroke(1));

		styleSheet.setStroke("eventSeries", new BasicStroke(3, BasicStroke.CAP_BUTT,
				BasicStroke.JOIN_BEVEL));
		styleSheet.setStroke("connected2D", new BasicStroke(2, BasicStroke.CAP_ROUND,
				BasicStroke.JOIN_ROUND));
		styleSheet.setStroke("connected3D", new BasicStroke(2, BasicStroke.CAP_ROUND,
				BasicStroke.JOIN_ROUND));
		styleSheet.setStroke("radarArea", new BasicStroke(3, BasicStroke.CAP_ROUND,
				BasicStroke.JOIN_ROUND));
		styleSheet.setStroke("surface3D", new BasicStroke(0.5f, BasicStroke.CAP_SQUARE,
				BasicStroke.JOIN_BEVEL));
		styleSheet.setStroke("contourMap", new BasicStroke(0.8f,
				BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		styleSheet.setStroke("pie3D", new BasicStroke(0.7f, BasicStroke.CAP_SQUARE,
				BasicStroke.JOIN_BEVEL));
		styleSheet.setStroke("ribbon3D", new BasicStroke(0.9f,
				BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL));
		styleSheet.setStroke("markerLine", new BasicStroke(1.5f));

		// ORIENTATION_VERTICAL is used unqualified, so it comes from the inherited type hierarchy.
		styleSheet.setFlag("label", "orientation", ORIENTATION_VERTICAL);

		// SRC_OVER at alpha 0.55 draws pie3D at 55% opacity, so shapes behind it show through; the
		// 0.4 entries below are more transparent.
		styleSheet.setComposite("pie3D", AlphaComposite.getInstance(
				AlphaComposite.SRC_OVER, 0.55f));

		styleSheet.setComposite("ribbon3D", AlphaComposite.getInstance(
				AlphaComposite.SRC_OVER, 0.7f));
		styleSheet.setComposite("connected2D", AlphaComposite.getInstance(
				AlphaComposite.SRC_OVER, 0.7f));
		styleSheet.setComposite("connected3D", AlphaComposite.getInstance(
				AlphaComposite.SRC_OVER, 0.4f));
		styleSheet.setComposite("radarArea", AlphaComposite.getInstance(
				AlphaComposite.SRC_OVER, 0.4f));
		styleSheet.setComposite("legend", AlphaComposite.getInstance(
				AlphaComposite.SRC_OVER, 0.8f));
		// Stored as a general object under the "shadowComposite" key, not through setComposite.
		styleSheet.setObject(".", "shadowComposite", AlphaComposite.getInstance(
				AlphaComposite.SRC_OVER, 0.4f));

		// Pale yellow, RGB 255, 255, 220.
		styleSheet.setBackground("legend", new Color(255, 255, 220));
		styleSheet.setBackground("shadow", Color.black);
	}

}
