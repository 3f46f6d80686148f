/*
 * Paints the 3D chart as a single composite image unless draft mode is on. It renders the chart
 * twice into one offscreen image with the projector tilted by plus and minus 0.014, and grabs each
 * render as a bitmap. Each output pixel takes the left render's gray level in one channel and the
 * right render's in the other two. Draft mode paints the chart only once.
 */
package lt.selmera.chart.chart3D;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;

import lt.selmera.image.FramedImageProducer;
import lt.selmera.image.RGBBitmap;
import lt.selmera.image.SingleFrameGrabber;
import lt.selmera.util.ColorUtil;

public class Chart3DS extends Chart3D {

  public Chart3DS() {
    super(new SimpleProjector3DS());
    setBackground(Color.gray);
  }

  protected void paintChart(Graphics g) {
    if (draftMode) {
      super.paintChart(g);
    } else {
      // Anaglyph
      try {
        Rectangle area = projector.getProjectionArea();

        Image image = container().getComponent().createImage(area.width, area.height);
        Graphics ig = image.getGraphics();
        SimpleProjector3DS projector = (SimpleProjector3DS) projector();

        double a = 0.014;

        projector.setTiltAngle(a);
        projector.prepare();
        // The same image is reused, so it is cleared before each render to keep the first view out
        // of the second.
        ig.setColor(style.getBackground());
        ig.fillRect(0, 0, area.width, area.height);
        super.paintChart(ig);

        RGBBitmap leftBitmap = SingleFrameGrabber.grab(image.getSource());

        projector.setTiltAngle(-a);
        projector.prepare();
        ig.setColor(style.getBackground());
        ig.fillRect(0, 0, area.width, area.height);
        super.paintChart(ig);
        RGBBitmap rightBitmap = SingleFrameGrabber.grab(image.getSource());

        ig.dispose();
        image.flush();

        int[] pixels = leftBitmap.pixels();
        int n = pixels.length;
        for (int i = 0; i < n; i++) {
          int left = ColorUtil.gray(leftBitmap.get(i));
          int right = ColorUtil.gray(rightBitmap.get(i));

          // The result overwrites the left bitmap in place, which is then drawn scaled to the
          // projection area.
          leftBitmap.set(i, ColorUtil.rgbv(left, right, right));
        }
        g.drawImage(container().getComponent().createImage(
            new FramedImageProducer(leftBitmap)),
            area.x, area.y, area.width, area.height, null);
      }
      catch (InterruptedException ignore) {
      }
    }
  }
}
