/*
 * Shows a shrunken copy of a large image with an outline marking the selected area. The
 * constructor measures the source and picks a power-of-two sampling step against a nominal 200x400
 * canvas. It then builds a low-resolution resampledImage through SamplingImageBuffer. setBounds
 * scales that image to fit the real component size, recomputes rescale and maps the stored
 * selection again. setSelectedArea turns source coordinates into canvas ones by dividing by
 * rescale times resampling, the same product getScale returns.
 */
package sama.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.ImageProducer;

import sama.image.ImageInfoGrabber;
import sama.image.LazyImageProducer;
import sama.image.SamplingImageBuffer;
import sama.image.TileFilteredImageProducer;
import sama.image.TiledImageProducer;
import sama.util.Debug;

public class ImageOverViewCanvas
        extends Component
{
    private ImageProducer ip;
    private Image resampledImage /*lo res*/, canvasImage /*scaled canvas res*/;
    private Rectangle selectedArea /*Source coordinates*/;
    private Rectangle scaledSelectedArea /*scaled coordinates*/;
    private Dimension resampledImageSize /*resolution dimension*/, scaledImageSize /*scaled canvas dimension*/, canvasSize, imageSize;
    private int resampling /*step size for image resampling*/;
    /**
     * Source-to-resampled ratio in the constructor; after setBounds, the resampled-to-canvas
     * ratio.
     */
    private float rescale /*scale to scaled res image*/;
    private Dimension minSize = new Dimension(200, 300);

    protected ImageOverViewCanvas(LazyImageProducer ip) {
        if (ip instanceof TiledImageProducer) {
            this.ip = new TileFilteredImageProducer((TiledImageProducer) ip);
        } else {
            this.ip = ip;
        }
        selectedArea = new Rectangle();
        // Placeholder outline drawn until the first setSelectedArea.
        scaledSelectedArea =  new Rectangle(0, 0, 100, 100);
        imageSize = ImageInfoGrabber.getDimensions(ip);
        scaledImageSize = new Dimension();
        resampledImageSize = new Dimension();
        canvasSize = new Dimension(200, 400);
        float xScale = (float)imageSize.width/(float)canvasSize.width;
        float yScale = (float)imageSize.height/(float)canvasSize.height;
        // The larger ratio makes the image fit in both directions. With a 4000x3000 source the
        // ratios are 20 and 7.5, so rescale is 20, the step becomes 2^floor(log2 20)=16 and the
        // resampled size 250x187. A source smaller than the canvas gives a ratio below 1, so the
        // step is 1.
        rescale = xScale > yScale ? xScale : yScale;
        //factor of 2 resampling, at least 1
        resampling = Math.max(1, (int)Math.pow(2,Math.floor(Math.log(rescale)/Math.log(2))));
        resampledImageSize.setSize(imageSize.width/resampling, imageSize.height/resampling);
        if (resampledImage != null)
            resampledImage.flush();
        // diagonal resampling pattern for the overview image
        byte T = -1;
        byte F = 0;
        byte[][] randomPattern = {
                { T,T,T,T,F },
                { T,T,T,F,T },
                { T,T,F,T,T },
                { T,F,T,T,T },
                { F,T,T,T,T },
        };
        // Built from this.ip, the wrapped producer when the source is tiled, while the size above
        // was read from the raw argument.
        resampledImage = createImage(new SamplingImageBuffer(this.ip,resampling,randomPattern,2));
    }

    public Dimension getMinimumSize() {
        return minSize;
    }

    public void setBounds(int x, int y, int width, int height) {
        Debug.println("SET OV BOUNDS "+selectedArea+" "+rescale);
        super.setBounds(x,y,width,height);
        Dimension newSize = getSize();
        // Skips zero sizes and repeated identical bounds, but still runs once if no scaled image
        // has been made yet.
        if(newSize.width > 0 && newSize.height > 0
                && (!newSize.equals(canvasSize) || (canvasImage == null && resampledImage != null))) {
            canvasSize.setSize(newSize);
            float xScale = (float)resampledImageSize.width/(float)canvasSize.width;
            float yScale = (float)resampledImageSize.height/(float)canvasSize.height;
            // For example, 250x187 into 200x300 gives ratios 1.25 and 0.62, so rescale is 1.25 and
            // the scaled image is 200x149.
            rescale = xScale > yScale ? xScale : yScale;
            scaledImageSize.setSize((int)(resampledImageSize.width/rescale),
                                    (int)(resampledImageSize.height/rescale));
            if (canvasImage!= null)
                canvasImage.flush();
            // Rebuilt when the size changes or no scaled image exists yet. Until the first
            // setBounds, paint draws just the outline.
            canvasImage = resampledImage.getScaledInstance(scaledImageSize.width, scaledImageSize.height,Image.SCALE_SMOOTH);
            // rescale has just changed, so the stored selection is mapped again.
            setSelectedArea(selectedArea);
        }
    }

    public void setSelectedArea(Rectangle selectedArea) {
        Debug.println("SELECTED AREA "+selectedArea+" "+rescale);
        // Copied into the canvas's own rectangle, so the caller may reuse its argument; setBounds
        // passes that same rectangle back in.
        this.selectedArea.setBounds(selectedArea);
        // With a step of 16 and rescale 1.25 the scale is 20, so (400,200,800,600) maps to
        // (20,10,40,30); casts truncate toward zero.
        float scale = rescale * resampling;
        scaledSelectedArea.setBounds(
                (int)((float)selectedArea.x/scale),
                (int)((float)selectedArea.y/scale),
                (int)((float)selectedArea.width/scale),
                (int)((float)selectedArea.height/scale));
        Debug.println("ScSELECTED AREA "+scaledSelectedArea +" "+scale);
        repaint();
    }

    /**
     * Returns the internal object, so changes by the caller alter the canvas state.
     */
    public final Dimension getScaledImageSize() {
        return scaledImageSize;
    }

    public final float getScale() {
        return rescale * resampling;
    }

    public void paint(Graphics g) {
        getSize();
        if (canvasImage != null) {
            g.drawImage(canvasImage, 0, 0, this);
        }
        g.setColor(Color.white);
        // White outer outline with a black one inset by a pixel, so it stays visible on light and
        // dark areas alike.
        g.drawRect(scaledSelectedArea.x,scaledSelectedArea.y, scaledSelectedArea.width,scaledSelectedArea.height-1);
        g.setColor(Color.black);
        g.drawRect(scaledSelectedArea.x +1,scaledSelectedArea.y +1, scaledSelectedArea.width -2,scaledSelectedArea.height -3);
    }

    public void dispose() {
        setVisible(false);
        if (canvasImage != null)
            canvasImage.flush();
        if (resampledImage != null)
            resampledImage.flush();
        canvasImage =  resampledImage = null;
        ip = null;
    }

    public final Rectangle getScaledSelectedArea() {
        return scaledSelectedArea;
    }

    /**
     * Flushes the images even when dispose was never called; the null checks make a second run
     * harmless.
     */
    protected void finalize() {
        dispose();
    }
}
