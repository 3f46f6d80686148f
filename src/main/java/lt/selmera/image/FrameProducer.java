package lt.selmera.image;

/**
 * Source of RGBBitmap frames delivered to registered FrameConsumers.
 */
public interface FrameProducer {

    public void addConsumer(FrameConsumer consumer);

    public void removeConsumer(FrameConsumer consumer);
}
