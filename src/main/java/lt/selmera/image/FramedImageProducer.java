package lt.selmera.image;

import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.util.Vector;

/**
* FramedImageProducer is an <code>ImageProducer</code> that delivers the frames
* of a <code>FrameProducer</code> to its image consumers, so that the generated
* image can be shared by many different viewports.
*/
public class FramedImageProducer implements ImageProducer, FrameConsumer {

    /**
     * ColorModel used to send pixels to image consumers, in
     * cases when direct packed RGB pixels are sent to the consumers.
     */
    public static final ColorModel direct24bit =
            new DirectColorModel(24, 0x00FF0000, 0x0000FF00, 0x000000FF);

    /**
     * Default ColorModel used to send packed ARGB pixels to image
     * consumers.
     */
    public static final ColorModel direct32bit =
            new DirectColorModel(32, 0x00FF0000, 0x0000FF00, 0x000000FF, 0xFF000000);

    /**
     * Frame producer being the source of this image producer.
     * Specified in constructor.
     */
    FrameProducer producer;

    /**
     * Frame drawn as the source image for this image producer.
     * Frame producer should update this when needed. It will
     * be used to send that pixels to all it's consumers.
     */
    RGBBitmap frame;

    /**
     * Whether there will be more images or not. Specified in
     * class constructor. Default value is <code>false</code>.
     */
    boolean multiframe;

    /**
     * Color model used by this ImageProducer.
     */
    ColorModel colorModel = FramedImageProducer.direct32bit;

    /**
     * Vector containing <code>ImageConsumer</code>s registered with
     * this image producer.
     */
    Vector consumers = new Vector();

    /**
     * Vector containing <code>ImageConsumer</code>s to which this
     * image producer has already sent image properties. Consumers
     * are removed from it in <code>removeConsumer</code>.
     */
    Vector initializedConsumers = new Vector();

    /**
     * Creates a new instance of this FramedImageProducer registered
     * with specified frame producer.
     *
     * @param multiframe whether more than one image should be
     *                   expected.
     * @param producer the frame producer to which this image producer
     *                 should register all its consumers OR otherwise
     *                 just communicate with it somehow.
     */
    public FramedImageProducer(boolean multiframe, FrameProducer producer) {
        this.producer = producer;
        this.multiframe = multiframe;
    }

    /**
     * Creates a new single-frame instance of this FramedImageProducer
     * registered with specified frame producer.
     *
     * @param producer the frame producer to which this image producer
     *                 should register all its consumers OR otherwise
     *                 just communicate with it somehow.
     */
    public FramedImageProducer(FrameProducer producer) {
        this(false, producer);
    }

    /**
     * Creates a new instance of this FramedImageProducer having the
     * speficed frame.
     *
     * <b>NOTE:</b>
     * This constructor actually creates an instance of
     * <code>SimpleFrameProducer</code> to set up the image producer.
     */
    public FramedImageProducer(RGBBitmap frame) {
        this(false, new SimpleFrameProducer(frame));
    }

    /**
     * This is a FrameConsumer interface method implementation.
     * It allows this image producer to be a consumer of another
     * FrameProducer. The frame producer shall send its production
     * (image or image content) to this image producer as a complete
     * frame, which is then sent to all registered image consumers.
     */
    public void updateFrame(RGBBitmap frame) {
        // The frame is stored first, so addConsumer, which reads it, serves newcomers the latest
        // frame.
        this.frame = frame;

        // distribution among consumers.
        ImageConsumer consumerList[];

        // Consumers are copied under the lock and updated outside it, since each update may remove
        // its consumer.
        synchronized (consumers) {
            consumerList = new ImageConsumer[consumers.size()];
            consumers.copyInto(consumerList);
        }

        for (int i = consumerList.length - 1; i >= 0; i--) {
            updateConsumer(consumerList[i]);
        }
    }

    /**
     * Updates this image consumer.
     */
    protected void updateConsumer(ImageConsumer ic) {
        try {
            boolean needsInit = false;

            // Setup happens once per consumer. Checking and adding under the lock stops two
            // threads from both initializing it.
            synchronized (consumers) {
                if (!initializedConsumers.contains(ic)) {
                    initializedConsumers.addElement(ic);
                    needsInit = true;
                }
            }

            if (needsInit) {
                // Membership is checked before each callback because a callback may remove the
                // consumer; the remaining calls are then skipped.
                if (isConsumer(ic))
                    ic.setDimensions(frame.width(), frame.height());

                if (isConsumer(ic)) ic.setColorModel(colorModel);

                // SINGLEFRAME is hinted only in single-frame mode.
                if (isConsumer(ic))
                    ic.setHints(ImageConsumer.TOPDOWNLEFTRIGHT |
                                ImageConsumer.COMPLETESCANLINES |
                                ImageConsumer.SINGLEPASS | (multiframe ? 0 : ImageConsumer.SINGLEFRAME));
            }

            // STATICIMAGEDONE ends a single-frame image, while SINGLEFRAMEDONE marks one frame of
            // several.
            if (isConsumer(ic)) {
                sendFrame(ic);
                ic.imageComplete(multiframe ? ImageConsumer.SINGLEFRAMEDONE : ImageConsumer.STATICIMAGEDONE);
            }

            // In single-frame mode the consumer then receives IMAGEERROR and is removed, so it
            // gets the image once per registration.
            if (isConsumer(ic) && !multiframe) {
                ic.imageComplete(ImageConsumer.IMAGEERROR);
                removeConsumer(ic);
            }
        } catch (Exception ex) {
            // A failure ends delivery with IMAGEERROR if the consumer is still registered. It is
            // not removed here.
            System.err.println("FramedImageProducer error: " + ex);
            if (isConsumer(ic)) ic.imageComplete(ImageConsumer.IMAGEERROR);
        }
    }

    /**
     * Whether this image producer should expect frames to arrive
     * one by one or just one image ever. The default value is
     * <code>false</code>.
     */
    public void setMultiframe(boolean multiframe) {
        // Consumers already initialized are not sent new hints.
        this.multiframe = multiframe;
    }

    /**
     * Sets the <code>colorModel</code> associated with this image producer.
     * The colorModel is used to dispatch pixels to image consumers.
     */
    public void setColorModel(ColorModel colorModel) {
        // Used by every later setPixels call. Consumers already initialized are not sent
        // setColorModel again.
        this.colorModel = colorModel;
    }

    /*********************************************************************
     * ImageProducer
     *********************************************************************/

    /**
     * Method returning <code>true</code> if <code>ic</code> is
     * a consumer for this image producer.
     */
    public boolean isConsumer(ImageConsumer ic) {
        synchronized (consumers) {
            return consumers.contains(ic);
        }
    }

    /**
     * Adds ImageConsumer <code>ic</code> to the set of image consumers.
     */
    public void addConsumer(ImageConsumer ic) {
        // Duplicate registrations are ignored.
        synchronized (consumers) {
            if (consumers.contains(ic)) {
                return;
            }
            consumers.addElement(ic);
        }

        // if frame was already assigned
        // initialize the newly added consumer
        // just now
        if (frame != null) {
            // With a frame at hand, the newcomer is served at once. In single-frame mode that
            // finishes it, so it is not registered with the frame producer.
            updateConsumer(ic);

            // a single-frame image is complete,
            // so there is no need to register
            // for further updates
            if (!multiframe) return;
        }
        // Reached for every new consumer in multi-frame mode, or before the first frame has
        // arrived.
        producer.addConsumer(this);
    }

    /**
     * Removes the given consumer from this ImageProducer. When the last
     * consumer is removed, this producer unregisters from its frame producer.
     */
    public void removeConsumer(ImageConsumer ic) {
        synchronized (consumers) {
            // Dropping it from initializedConsumers means a consumer added again receives the
            // setup calls anew.
            initializedConsumers.removeElement(ic);
            consumers.removeElement(ic);

            // When the last consumer leaves, the frame producer is released. A single-frame image
            // keeps its frame so later consumers are served without it.
            if (consumers.size() == 0) {
                producer.removeConsumer(this);
                if (multiframe) frame = null;
            }
        }
    }

    /**
     * Registers consumer and immediately starts production process.
     */
    public void startProduction(ImageConsumer ic) {
        addConsumer(ic);
    }

    /**
     * Defaults to blank implementation.
     */
    public void requestTopDownLeftRightResend(ImageConsumer ic) {
    }

    /**
     * This method sends frame to an image consumer using current color model.
     */
    private void sendFrame(ImageConsumer consumer) {
        // The bitmap's own array is passed from offset 0, with the width as scansize.
        if (isConsumer(consumer))
            consumer.setPixels(0, 0, frame.width(), frame.height(),
                               colorModel,
                               frame.pixels(), 0, frame.width());
    }

    /**
     * Performs <code>setPixels()</code> operation to specified image
     * consumer, thus updating the region of the rectangle specified.
     */
    private void sendRegion(ImageConsumer consumer, Rectangle rect) {
        if (isConsumer(consumer))
            consumer.setPixels(rect.x, rect.y, rect.width, rect.height,
                               colorModel,
                               frame.pixels(), rect.y * frame.width() + rect.x,
                               frame.width());
    }
}
