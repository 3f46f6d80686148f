package lt.selmera.image.png;

/**
 * Receives an image line by line from ImageScanLineGrabber. The line buffer is reused for the
 * next line, so it must be used or copied before returning.
 */
public interface ImageScanLineConsumer {

    public void processScanLine(int[] line);

    public void imageComplete();
}
