/*
 * Frame producer that, the first time a consumer is added, fetches one bitmap from an
 * ImageProducer through a FrameGrabber and stores it in the inherited frame. Only after that is
 * registration passed on to SimpleFrameProducer. grab blocks the calling thread until a frame
 * reaches a private one-shot consumer.
 */
package lt.selmera.image;

import java.awt.image.ImageProducer;

/**
 * Frame producer that grabs a single frame from an ImageProducer
 * when the first consumer is added.
 *
 */
public class SingleFrameGrabber extends SimpleFrameProducer {

    private static class SimpleFameConsumer implements FrameConsumer {

        RGBBitmap frame = null;

        public synchronized void updateFrame(RGBBitmap frame) {
            this.frame = frame;
            notify();
        }

        /**
         * Returns at once if updateFrame already ran. Otherwise it waits for that method's notify,
         * and both methods lock the same consumer.
         */
        public synchronized RGBBitmap awaitFrame() throws InterruptedException {
            if (frame == null) {
                wait();
            }
            return frame;
        }

    }

    public static RGBBitmap grab(ImageProducer source) throws InterruptedException {
        FrameGrabber frameGrabber = new FrameGrabber(source);
        SimpleFameConsumer consumer = new SimpleFameConsumer();
        // The consumer is registered before waiting and removed as soon as a frame arrives.
        frameGrabber.addConsumer(consumer);
        RGBBitmap frame = consumer.awaitFrame();
        frameGrabber.removeConsumer(consumer);
        return frame;
    }

    protected ImageProducer source;

    public SingleFrameGrabber(ImageProducer source) {
        super(null);
        this.source = source;
    }

    public void addConsumer(FrameConsumer consumer) {
        try {
            // Later consumers reuse the stored frame without grabbing again.
            if (frame == null) {
                frame = grab(source);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag; frame stays null but the consumer is still added.
            Thread.currentThread().interrupt();
        }
        super.addConsumer(consumer);
    }

}
