package sama.gui.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SwingWorkerTest {

    @Test
    public void aWorkerRunsAsSoonAsItIsMadeWithItsArgument() {
        SwingWorker w = new SwingWorker("doc") {
            public Object construct() { return getWorkerArgument() + " built"; }
        };
        assertEquals("doc built", w.get());
        assertEquals("doc built", w.getValue());
    }

    @Test
    public void aLazyWorkerWaitsForStartAndInitialisesFirst() {
        final StringBuffer order = new StringBuffer();
        LazySwingWorker w = new LazySwingWorker() {
            public void initialise() { order.append("i"); }
            public Object construct() { order.append("c"); return order.toString(); }
        };
        assertNull(w.get());
        w.start();
        assertEquals("ic", w.get());
    }
}
