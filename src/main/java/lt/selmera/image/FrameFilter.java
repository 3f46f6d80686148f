package lt.selmera.image;

/**
 * Filter of frames: initialize allocates the target for a source frame, filterFrame fills it.
 */
public interface FrameFilter {

    public RGBBitmap initialize(RGBBitmap source);

    public void filterFrame(RGBBitmap source, RGBBitmap target);
}
