package lt.selmera.image;

/**
 * The skeletal implementation of the <code>FrameFilter</code> interface.
 */
public abstract class AbstractFrameFilter implements FrameFilter {

    /**
     * Creates a new <code>RGBBitmap</code> whose width and height are
     * initialized according to those of source frame. Subclasses may
     * override this method to allocate a different target frame.
     */
    public RGBBitmap initialize(RGBBitmap sourceFrame) {
        // Called again for every new source frame by FilteredFrameProducer, so the target's size
        // always follows the source. filterFrame receives this bitmap as its target.
        return new RGBBitmap(sourceFrame.width(), sourceFrame.height());
    }

    /**
     * Filter frame <code>sourceFrame</code> and store the result into
     * <code>targetFrame</code>. There should be at least as much room
     * allocated in <code>targetFrame</code> as in <code>sourceFrame</code>
     * to accomodate the frame filtered. Applications of this interface should
     * provide an implementation for this method.
     */
    public abstract void filterFrame(RGBBitmap sourceFrame, RGBBitmap targetFrame);
}
