package lt.selmera.image;

import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.util.Hashtable;

/**
* FrameGrabber enables using of classes implementing
* {@link ImageProducer} interface as {@link FrameProducer}.
* Complete frame is sent to each image consumer registered.
*/
public class FrameGrabber extends AbstractFrameProducer implements ImageConsumer, FrameProducer {

    /**
     * The source of production.
     */
    protected ImageProducer source;

    /**
     * Temporary frame to store incoming pixels.
     */
    protected RGBBitmap frame = null;

    /**
     * Last complete frame received from the encapsulated
     * producer.
     */
    protected RGBBitmap completeFrame = null;

    /**
     * Status flag used to determine current state of
     * grabber: whether it is grabbing or not.
     */
    protected boolean grabbing = false;

    /**
     * Whether the source is a static image. This flag
     * is set upon receiving the STATICIMAGEDONE signal
     * from the source.
     */

    protected boolean singleFrame = false;

    /**
     * Creates a new software frame grabber using image
     * producer <code>source</code> as the base for grabber.
     * Note that FrameGrabber does not provide any
     * synchronization guarantees, i.e. making several
     * FrameGrabbers to use the same source image producer
     * produces unpredictable results including lost frames
     * or mixed frame content.
     *
     * @param source the image producer base. Must be initialized
     *               already with Image Properties already assigned.
     */
    public FrameGrabber(ImageProducer source) {
        this.source = source;
    }

    /**
     * Adds consumer to the set of frame consumers.
     * Consumers should use <code>removeConsumer()</code>
     * method to unregister from the frame provider.
     * @param consumer the consumer to add.
     */
    public void addConsumer(FrameConsumer consumer) {
        // A repeated add is ignored.
        if (isConsumer(consumer)) return;

        super.addConsumer(consumer);

        // A consumer added late gets the last complete frame straight away.
        if (completeFrame != null) {
            consumer.updateFrame(completeFrame);
        }

        // Grabbing restarts unless a static image has already been captured. startGrabbing does
        // nothing while a grab is running.
        if (!singleFrame || completeFrame == null)
            startGrabbing();
    }

    /**
     * Implementation of {@link ImageConsumer#setDimensions}.
     * Should not be called by applications otherwise than
     * with a purpose of passing {@link FrameGrabber} as a
     * continuing ImageConsumer interface to some endpoint.
     */
    public void setDimensions(int width, int height) {
        // A fresh bitmap is allocated on each call, so completeFrame keeps the previously finished
        // frame while the new one fills.
        frame = new RGBBitmap(width, height);
    }

    /**
     * Implementation of {@link ImageConsumer#setProperties}.
     * Should not be called by applications otherwise than
     * with a purpose of passing {@link FrameGrabber} as a
     * continuing ImageConsumer interface to some endpoint.
     */
    public void setProperties(Hashtable props) {
    }

    /**
     * Implementation of {@link ImageConsumer#setColorModel}.
     * Should not be called by applications otherwise than
     * with a purpose of passing {@link FrameGrabber} as a
     * continuing ImageConsumer interface to some endpoint.
     */
    public void setColorModel(ColorModel cm) {
    }

    /**
     * Implementation of {@link ImageConsumer#setHints}.
     * Should not be called by applications otherwise than
     * with a purpose of passing {@link FrameGrabber} as a
     * continuing ImageConsumer interface to some endpoint.
     */
    public void setHints(int hintflags) {
    }

    /**
     * Implementation of {@link ImageConsumer#setPixels}.
     * Should not be called by applications otherwise than
     * with a purpose of passing {@link FrameGrabber} as a
     * continuing ImageConsumer interface to some endpoint.
     */
    public void setPixels(int x, int y, int width, int height, ColorModel model,
                          int pixels[], int off, int scansize) {
        // Requires setDimensions first. frame is null before that and after an error.
        frame.setPixels(x, y, width, height, model, pixels, off, scansize);
    }

    /**
     * Implementation of {@link ImageConsumer#setPixels}.
     * Should not be called by applications otherwise than
     * with a purpose of passing {@link FrameGrabber} as a
     * continuing ImageConsumer interface to some endpoint.
     */
    public void setPixels(int x, int y, int width, int height, ColorModel model,
                          byte pixels[], int off, int scansize) {
        frame.setPixels(x, y, width, height, model, pixels, off, scansize);
    }

    /**
     * Implementation of {@link ImageConsumer#imageComplete}.
     * Should not be called by applications otherwise than
     * with a purpose of passing {@link FrameGrabber} as a
     * continuing ImageConsumer interface to some endpoint.
     */
    public void imageComplete(int status) {
        // Errors clear both frames and send null so consumers stop waiting.
        switch (status) {
            case IMAGEABORTED:
            case IMAGEERROR:
                frame = null;
                completeFrame = null;
                stopGrabbing();
                updateConsumers(null);
                break;
            case SINGLEFRAMEDONE:
                // The bitmap is handed over, and the next frame fills a copy of it, so later
                // setPixels calls do not write into the published frame.
                completeFrame = frame;
                frame = new RGBBitmap(completeFrame);
                updateConsumers(completeFrame);
                break;
            case STATICIMAGEDONE:
                // singleFrame is never reset, so a static image is grabbed once and its frame kept
                // for later consumers.
                singleFrame = true;
                completeFrame = frame;
                stopGrabbing();
                updateConsumers(completeFrame);
                break;
            default:
                break;
        }
    }

    /**
     * Starts grabbing frames from the source producer.
     * If the source image producer is a static image
     * grabber will stop too.
     */
    protected void startGrabbing() {
        // The flag keeps startProduction from being called twice, and removeConsumer from being
        // called while not registered.
        if (!grabbing) {
            grabbing = true;
            source.startProduction(this);
        }
    }

    /**
     * Stops grabbing frames from the source producer.
     */
    protected void stopGrabbing() {
        if (grabbing) {
            grabbing = false;
            source.removeConsumer(this);
        }
    }

    /**
     * Updates frame consumers that a new frame is available.
     * If <code>frame</code> parameter is <code>null</code>,
     * all frame consumers shall stop their processing.
     * Default implementation issues a call to
     * <code>stopGrabbing()</code> method when no frame
     * consumers are left.
     * @param frame the frame to which all frame consumers
     *        should update.
     */
    protected void updateConsumers(RGBBitmap frame) {
        // After notifying, the source is released if no consumers remain. A static image's frame
        // is kept so later consumers get it without grabbing again.
        super.updateConsumers(frame);
        synchronized (frameConsumers) {
            if (frameConsumers.size() == 0) {
                stopGrabbing();

                // drop grabbed frames, but keep
                // the frame of a static image
                if (!singleFrame) completeFrame = null;
            }
        }
    }
}
