package lt.selmera.image;

/**
 * Receives the frames of a FrameProducer. A null frame means no more frames will come.
 */
public interface FrameConsumer {

    public void updateFrame(RGBBitmap frame);
}
