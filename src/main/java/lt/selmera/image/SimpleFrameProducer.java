package lt.selmera.image;

/**
 * Producer of one fixed frame. Each consumer receives the frame as soon as it is added.
 */
public class SimpleFrameProducer extends AbstractFrameProducer {

    protected RGBBitmap frame;

    public SimpleFrameProducer(RGBBitmap frame) {
        this.frame = frame;
    }

    /**
     * Registers the consumer and delivers the frame to it at once; a null frame tells it that
     * nothing more will come.
     */
    public void addConsumer(FrameConsumer consumer) {
        super.addConsumer(consumer);
        consumer.updateFrame(frame);
    }
}
