package lt.selmera.image;

/**
* This FrameProducer filters another FrameProducer
* using a certain image filter. Only image filters
* of {@link FrameFilter} type are supported.
*/
public class FilteredFrameProducer extends AbstractFrameProducer implements FrameConsumer, FrameProducer {

    /**
     * FrameProducer source.
     */
    protected FrameProducer sourceProducer;

    /**
     * Picture filter used by this FrameProducer.
     */
    protected FrameFilter frameFilter;

    /**
     * Last source frame. This is stored to be able
     * to refresh target frame on demand.
     */
    private RGBBitmap sourceFrame = null;

    /**
     * Target frame. This is stored to be able to
     * deliver initial content on FrameConsumer
     * registration.
     */
    private RGBBitmap filteredFrame = null;

    /**
     * Creates new FilteredFrameProducer.
     */
    public FilteredFrameProducer(FrameProducer source, FrameFilter frameFilter) {
        sourceProducer = source;
        this.frameFilter = frameFilter;
    }

    /**
     * Adds consumer for this FrameProducer. FilteredFrameProducers
     * automatically register themselfes with the source FrameProducer
     * to know when new frames arrive.
     */
    public void addConsumer(FrameConsumer consumer) {
        // A repeated add is ignored, so an existing consumer is not sent the cached frame again.
        if (isConsumer(consumer)) return;

        super.addConsumer(consumer);

        // A cached filtered frame is delivered at once, and the source is not contacted.
        // Otherwise, registering with the source is what brings the first frame.
        synchronized (this) {
            if (filteredFrame != null) {
                consumer.updateFrame(filteredFrame);
                return;
            }
        }
        sourceProducer.addConsumer(this);
    }

    /**
     * Removes <code>consumer</code> from the set of consumers. This consumer
     * will not receive updates when <code>updateConsumers</code> method
     * is called. If the last consumer is removed, production process is to
     * stop.
     */
    public synchronized void removeConsumer(FrameConsumer consumer) {
        // The locks keep the size check, the release of the source and frame delivery apart. Dropping
        // filteredFrame makes the next consumer wait for a fresh source frame.
        synchronized (frameConsumers) {
            super.removeConsumer(consumer);

            if (frameConsumers.size() == 0) {
                sourceProducer.removeConsumer(this);
                filteredFrame = null;
            }
        }
    }

    /**
     * Updates this FrameProducer. Leads to call of
     * <code>updateConsumers(frame)</code> method.
     */
    public synchronized void updateFrame(RGBBitmap frame) {
        sourceFrame = frame;

        // The target is reallocated for every source frame, so its size follows the source.
        filteredFrame = frameFilter.initialize(sourceFrame);

        refresh();
    }

    /**
     * Forces the update of this FrameProducer.
     */
    public synchronized void refresh() {
        // Needs a prior updateFrame; until then sourceFrame and filteredFrame are null.
        frameFilter.filterFrame(sourceFrame, filteredFrame);

        updateConsumers(filteredFrame);
    }
}
