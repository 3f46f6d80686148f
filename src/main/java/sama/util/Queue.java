package sama.util;

import java.util.EmptyStackException;

/**
 * This class implements a first-in, first-out queue: items are
 * posted at the end and popped from the front.
 *
 * Examples:
 * <pre>
 * Queue q = new Queue();
 * q.post("first");
 * q.post("second");
 * // .. later
 * while (!q.empty()) {
 *     System.out.println("Wrapping up: " + q.pop());
 * }
 * </pre>
 *
 */
public final class Queue {
    /**
     * queue is the head and lastItem the tail; both are null exactly when the queue holds no
     * items.
     */
    private Queue.QueueItem queue = null;
    private Queue.QueueItem lastItem = null;
    private int count = 0;

    /**
     * Answers the number of items currently stored in the queue.
     */
    public final synchronized int getSize() {
        return this.count;
    }

    /**
     * Answers whether the queue holds no items.
     */
    public final synchronized boolean empty() {
        // Tests the head rather than count.
        return this.queue == null;
    }

    public final synchronized void post(Object item) {
        Queue.QueueItem previousItem = this.lastItem;
        this.lastItem = new Queue.QueueItem(item);
        // On an empty queue the new node becomes both head and tail.
        if (previousItem == null)
            this.queue = this.lastItem;
        else
            previousItem.next = this.lastItem;
        this.count++;
    }

    public final synchronized Object pop() {
        Queue.QueueItem thisItem = this.queue;
        if (thisItem != null) {
            // if last item delink last link
            if (thisItem == this.lastItem) {
                this.lastItem = null;
                this.queue = null;
            }
            else {
                // advance the head to the next link
                this.queue = thisItem.next;
            }
            count--;
            // delink this item
            thisItem.next = null;
            return thisItem.item;
        }
        else
            throw new EmptyStackException();
    }

    public final synchronized Object peek() {
        if (this.queue != null)
            return this.queue.item;
        else
            throw new EmptyStackException();
    }

    public final synchronized void clear() {
        // Pops under the same lock, so count returns to 0.
        while (this.queue != null)
            pop();
    }

    /**
     * Walks the list like pop but without the lock, unlinking each node from the next.
     */
    protected void finalize() throws Throwable {

        /* Unlink all the items on the queue */
        while (this.queue != null) {
            Queue.QueueItem thisItem = this.queue;
            // if last item delink last link
            if (thisItem == this.lastItem) {
                this.lastItem = null;
                this.queue = null;
            }
            else {
                // advance the head to the next link
                this.queue = thisItem.next;
            }

            // delink this item
            thisItem.next = null;
        }
    }

    /**
     * This class implements a single item in a linked list queue.
     * Only a next reference is defined.
     */
    private static class QueueItem {
        Object item;
        /**
         * Null next marks the tail.
         */
        QueueItem next;

        /**
         * Creates a new QueueItem containing the specified
         * item, that has no next link.
         */
        QueueItem (Object item) {
            this.item = item;
            this.next = null;
        }
    }

}
