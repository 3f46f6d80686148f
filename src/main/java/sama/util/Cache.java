/*
 * Fixed-size cache of key/value pairs held in two parallel arrays. Each add writes the slot at
 * next and advances it with wrap-around, so once full it overwrites the oldest entry. find and
 * remove scan all slots with equals. The ThreadSafe subclass synchronizes each public operation on
 * the instance.
 */
package sama.util;

public class Cache
{
    protected Object[] keys;
    protected Object[] cache;
    protected int size;
    /**
     * With size 3, the fourth add wraps next back to 0 and replaces the first entry.
     */
    protected int next = 0;

    public Cache(int size)
    {
        this.size = size;
        cache = new Object[size];
        keys  = new Object[size];
    }

    public void clear()
    {
        for (int i = 0; i < size; i++) {
            cache[i] = null;
            keys[i] = null;
        }
    }
    
    public void add(Object key, Object o)
    {
        // Guards against indexing empty arrays when the cache was built with size 0.
        if (size == 0) return;

        cache[next] = o;
        keys[next] = key;
        next++;
        if (next == size) next = 0;
    }

    public Object find(Object key)
    {
        for (int i = 0; i < size; i++) {
            // The key must be non-null; a key added twice fills two slots, and the lowest index
            // wins, which may be the older value.
            if (key.equals(keys[i])) return cache[i];
        }
        return null;
    }
    
    public void remove(Object key)
    {
        for (int i = 0; i < size; i++) {
			if (key.equals(keys[i])) {
                // Every slot holding the key is cleared, but next is untouched, so the freed slots
                // are reused only when the rotation reaches them.
                cache[i] = null;
                keys[i] = null;
            }
        }
    }
    
    protected void finalize()
    	throws Throwable
    {
    	for (int i = 0; i < size; i++) {
            cache[i] = null;
            keys[i] = null;
        }
    }

    
    /**
     * Simple ThreadSafe version of the basic cache.<br>
     * You can use either the original Cache, optimized for single threaded access,
     * or the ThreadSafe version.
     */
    public static class ThreadSafe extends Cache
    {   
        public ThreadSafe(int size) {
            super(size);
        }

        public synchronized void clear() {
            super.clear();
        }

        public synchronized void add(Object key, Object o) {
            super.add(key, o);
        }

        public synchronized Object find(Object key) {
            return super.find(key);
        }

        public synchronized void remove(Object key) {
            super.remove(key);
        }
    }
}
