/*
 * Produces an image of fixed size that carries no pixels: registering a consumer runs the whole
 * image protocol at once, sending dimensions, empty properties, a 32-bit ARGB color model and
 * hints, then STATICIMAGEDONE without any setPixels call. The consumer is then sent IMAGEERROR and
 * removed, so no registration outlives the call.
 */
package lt.selmera.image;

import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.util.Hashtable;
import java.util.Vector;

/**
* This ImageProducer produces an empty image of
* specified size.
*/
public class EmptyImageProducer implements ImageProducer {

    /**
     * <code>ColorModel</code> used to send pixels to image consumers.
     */

    public static final ColorModel direct32bit =
            new DirectColorModel(32, 0x00FF0000, 0x0000FF00, 0x000000FF, 0xFF000000);

    int width;
    int height;
    Hashtable properties;
    Vector consumers = new Vector();

    public EmptyImageProducer(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public synchronized void addConsumer(ImageConsumer ic) {
        if (consumers.contains(ic))
            return;

        consumers.addElement(ic);

        // Membership is checked again before each callback, because a consumer may call
        // removeConsumer from inside one, and the later steps are then skipped.
        try {
            if (consumers.contains(ic))
                ic.setDimensions(width, height);

            if (consumers.contains(ic))
                ic.setProperties(new Hashtable());

            if (consumers.contains(ic))
                ic.setColorModel(direct32bit);

            if (consumers.contains(ic))
                ic.setHints(ImageConsumer.TOPDOWNLEFTRIGHT|
                            ImageConsumer.COMPLETESCANLINES|
                            ImageConsumer.SINGLEPASS|
                            ImageConsumer.SINGLEFRAME);

            if (consumers.contains(ic))
                ic.imageComplete(ImageConsumer.STATICIMAGEDONE);

            // Removing the consumer here means a later addConsumer or startProduction with the
            // same consumer passes the duplicate check and receives the image again.
            if (consumers.contains(ic)) {
                ic.imageComplete(ImageConsumer.IMAGEERROR);
                removeConsumer(ic);
            }
        } catch (Exception ex) {
            // On a callback failure the consumer is told IMAGEERROR but stays registered.
            if (consumers.contains(ic))
                ic.imageComplete(ImageConsumer.IMAGEERROR);
        }
    }

    public boolean isConsumer(ImageConsumer ic) {
        return consumers.contains(ic);
    }

    public synchronized void removeConsumer(ImageConsumer ic) {
        consumers.removeElement(ic);
    }

    public void startProduction(ImageConsumer ic) {
        addConsumer(ic);
    }

    public void requestTopDownLeftRightResend(ImageConsumer ic) {
    }
}
