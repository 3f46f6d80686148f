package lt.selmera.chart.marker;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

import lt.selmera.chart.Chart;
import lt.selmera.chart.ChartEntity;
import lt.selmera.chart.Marker;
import lt.selmera.chart.NormalizedPoint;
import lt.selmera.chart.Projector;
import lt.selmera.util.TextPainter;

/**
 * Creates label to mark the point. The label is displayed as small rectangle with a text
 * in it; the text is the short description of the marker's entity. Along with the label,
 * LabeledMarker also draws a nested marker and passes entity, location, reset, prepare and
 * draw calls to it.
 */
public class LabeledMarker extends SimpleMarkerBase {
   /**
    * This is the default font to use for displaying the label.
    */
   private static final Font defaultFont = new Font("dialog", Font.PLAIN, 9);
   /**
    * This is the default background color of the label.
    */
   private static final Color defaultFill = new Color(250, 250, 200);

   /**
    * This is the marker that is drawn along with the label.
    */
   protected Marker nestedMarker;
   /**
    * The TextPainter object used to display label text.
    */
   private TextPainter textPainter;
   /**
    * The bounds of the label rectangle.
    */
   private Rectangle labelBounds = new Rectangle();
   /**
    * The chart that this marker is displayed on.
    */
   private Chart chart;
   /**
    * Horizontal offset of label to position of the point.
    */
   private int offsetX = 0;
   /**
    * Vertical offset of label to position of the point.
    */
   private int offsetY = -6;
   /**
    * This is the font used to display the label text.
    */
   private Font font = defaultFont;
   /**
    * This is the color used to display the label text.
    */
   private Color color = Color.black;

   /**
    * Create LabeledMarker with a NullMarker as nested marker.
    */
   public LabeledMarker() {
      this(new NullMarker());
   }

   /**
    * Create label with nested marker.
    *
    * @param nestedMarker the marker drawn along with the label
    */
   public LabeledMarker(Marker nestedMarker) {
      super();
      this.fillColor = defaultFill;
      this.outlineColor = null;
      this.nestedMarker = nestedMarker;
      this.textPainter = new TextPainter(null, 1, 1);
   }

   /**
    * Specifies how label text should be aligned in its rectangle.
    *
    * @param horizontalAlign the horizontal alignment of text,
    * @param verticalAlign the vertical alignment of text,
    */
   public void setTextAlignment(int horizontalAlign, int verticalAlign) {
      textPainter = new TextPainter(null, horizontalAlign, verticalAlign);
   }

   public void setEntity(ChartEntity entity) {
      // A null entity gives an empty label, and null is still passed on to the nested marker.
      String label = (entity == null) ? "" : entity.getShortDescription();
      textPainter.setText(label);
      // Cleared first so a marker reused for another entity does not clamp to the previous
      // entity's chart.
      chart = null;
      // find the chart the entity belongs to, used to keep the label inside its bounds
      for (ChartEntity e = entity; e != null; e = e.getParentEntity())
         if (e instanceof Chart) {
            chart = (Chart) e;
            break;
         }
      nestedMarker.setEntity(entity);
   }

   /**
    * Both markers project the same point, so the label and the nested marker share one anchor.
    */
   public void setLocation(Projector project, NormalizedPoint point) {
      super.setLocation(project, point);
      nestedMarker.setLocation(project, point);
   }

   public void reset() {
      // Only the text is cleared; labelBounds keeps its last value until the next prepare.
      textPainter.setText(null);
      nestedMarker.reset();
   }

   /**
    * Must run after setLocation and setEntity and before draw or getBounds, since it sizes the
    * label from this Graphics' font metrics and places it from projectedLocation.
    */
   public void prepare(Graphics g) {
      FontMetrics metrics = g.getFontMetrics(font);
      Dimension size = textPainter.getMinimumSize(metrics);
      // The label starts centred on the point; a nonzero offset moves it a further half size plus
      // the offset, so its near edge sits offset pixels from the point. With height 12 and the
      // default offsetY of -6, y goes from py-6 to py-18, and the bottom edge lands 6 px above the
      // point.
      labelBounds.x = projectedLocation.x - size.width / 2;
      if (offsetX < 0) labelBounds.x += -size.width / 2 + offsetX;
      if (offsetX > 0) labelBounds.x += size.width / 2 + offsetX;
      labelBounds.y = projectedLocation.y - size.height / 2;
      if (offsetY < 0) labelBounds.y += -size.height / 2 + offsetY;
      if (offsetY > 0) labelBounds.y += size.height / 2 + offsetY;
      labelBounds.width = size.width;
      labelBounds.height = size.height;

      // Keeps the label inside the chart. Right and bottom are checked before left and top, so a
      // label larger than the chart keeps its left and top edges inside.
      if (chart != null) {
         Rectangle r = chart.getBounds();
         if (labelBounds.x + labelBounds.width > r.x + r.width) labelBounds.x = r.x + r.width - labelBounds.width;
         if (labelBounds.x < r.x) labelBounds.x = r.x;
         if (labelBounds.y + labelBounds.height > r.y + r.height) labelBounds.y = r.y + r.height - labelBounds.height;
         if (labelBounds.y < r.y) labelBounds.y = r.y;
      }

      nestedMarker.prepare(g);
   }

   public Rectangle getBounds() {
      // A copy, so growing it by the nested bounds leaves labelBounds untouched.
      Rectangle r = new Rectangle(labelBounds);
      r.add(nestedMarker.getBounds());
      return r;
   }

   public void draw(Graphics g) {
      // The nested marker is drawn first, so the label paints over it where they overlap.
      nestedMarker.draw(g);
      Color col = g.getColor();
      Font ft = g.getFont();

      // label
      if (fillColor != null) {
         g.setColor(fillColor);
         g.fillRect(labelBounds.x, labelBounds.y, labelBounds.width, labelBounds.height);
      }
      g.setColor(col);

      if (outlineColor != null) {
         g.setColor(outlineColor);
         g.drawRect(labelBounds.x, labelBounds.y, labelBounds.width - 1, labelBounds.height - 1);
      }

      // text
      g.setColor(color);
      g.setFont(font);
      textPainter.paint(g, labelBounds);

      // The caller's colour and font are restored so markers drawn later are unaffected.
      g.setColor(col);
      g.setFont(ft);
   }

   /**
    * Set the color of label text.
    *
    * @param col color of the text
    */
   public void setColor(Color col) {
      this.color = col;
   }

   /**
    * Get the color of label text
    *
    * @return the color of the text
    */
   public Color getColor() {
      return color;
   }

   /**
    * Set the font of the label text.
    *
    * @param font the font to use for the text of the label
    */
   public void setFont(Font font) {
      this.font = font;
   }

   /**
    * Get the font used to paint label text with.
    *
    * @return the font used
    */
   public Font getFont() {
      return font;
   }

   /**
    * Set the offset of the label rectangle to the point location. First coordinate is horizontal (X) and the second
    * is
    * vertical (Y)
    *
    * @param x the horizontal offset of the label to the point location
    * @param y the vertical offset of the label to the point location
    */
   public void setOffset(int x, int y) {
      offsetX = x;
      offsetY = y;
   }
}
