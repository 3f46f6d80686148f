package lt.selmera.image;

import java.util.Vector;

/**
 * The skeletal implementation of the <code>FrameProducer</code> interface.
 */
public abstract class AbstractFrameProducer implements FrameProducer {

    /**
     * Vector containing frame consumers registered with this frame producer.
     */
    protected Vector frameConsumers = new Vector();

    /**
     * All access to frameConsumers locks the vector itself. Subclasses that test and then change
     * the list must lock the same object.
     */
    public boolean isConsumer(FrameConsumer consumer) {
        synchronized (frameConsumers) {
            return frameConsumers.contains(consumer);
        }
    }

    public void addConsumer(FrameConsumer consumer) {
        synchronized (frameConsumers) {
            // Duplicates are ignored, so a consumer added twice receives each frame once, and a
            // single removeConsumer call detaches it.
            if (!frameConsumers.contains(consumer))
                frameConsumers.addElement(consumer);
        }
    }

    /**
     * Removes <code>consumer</code> from the set of consumers. This consumer
     * will not receive updates when <code>updateConsumers</code> method
     * is called.
     */
    public void removeConsumer(FrameConsumer consumer) {
        synchronized (frameConsumers) {
            frameConsumers.removeElement(consumer);
        }
    }

    /**
     * Updates all frame consumers registered with this frame producer
     * that it has a new production generated, be it <code>null</code>.
     * Here is how implementations should use this method depending on
     * situation:<br>
     *
     * <ul>
     *   <li> When new production is generated, <code>updateConsumers(frame)</code>
     * should be called instead of updating each consumer separately; </li>
     *   <li> When production is generated from source frame, i.e. <code>filter</code>,
     * <code>transformation</code>, <code>compositing</code>, <code>color manipulation</code>,
     * etc, just construct an <code>RGBBitmap</code> containing the influence of operation
     * and call <code>updateConsumers(generated_frame)</code> method;</li>
     *   <li> When producer was activated to deliver frames <b>immediately or
     * lazily</b>, call <code>updateConsumers(initial_content)</code> method so that
     * consumers know what to expect.</li>
     *   <li> When all frame consumers are no longer interested in production, but
     * producer is currently running and production generation is one-time only, call
     * <code>updateConsumers(null)</code> method to let consumers know not to wait for
     * more frames.</li>
     *   <li> When unexpected error occurs and delivery of frames should stop, again, call
     * <code>updateConsumers(null)</code> to prevent consumers from waiting
     * on infinite production.</li>
     * </ul>
     *
     * <b>NOTE:</b>
     * There is no need to provide a separate method that initializes consumer with
     * initial production, i.e. after registering consumer with <code>addConsumer</code>
     * method. This should be handled inside the FrameProducer itself, i.e. in
     * <code>addConsumer</code> method, to deliver initial production immediately or
     * on the next <code>updateConsumers</code> method call.
     */
    protected void updateConsumers(RGBBitmap frame) {
        FrameConsumer[] frameConsumerList;

        // The list is copied under the lock and consumers are called outside it. A consumer may
        // add or remove consumers, itself included, from updateFrame; such changes apply from the
        // next call.
        synchronized (frameConsumers) {
            frameConsumerList = new FrameConsumer[frameConsumers.size()];
            frameConsumers.copyInto(frameConsumerList);
        }

        // The last registered consumer is notified first. A null frame is passed on unchanged.
        for (int i = frameConsumerList.length - 1; i >= 0; i--) {
            frameConsumerList[i].updateFrame(frame);
        }
    }
}
