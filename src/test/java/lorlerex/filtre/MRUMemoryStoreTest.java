/*
 * Checks the bounded in-memory store: its least recently used eviction, a capacity of zero, and
 * entry expiry. The constructor takes the capacity and then a lifetime in milliseconds.
 */
package lorlerex.filtre;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MRUMemoryStoreTest {

    @Test
    public void evinceLeMoinsRecemmentUtilise() {
        MRUMemoryStore mru = new MRUMemoryStore(2, 60000);
        mru.store("a", "a");
        mru.store("b", "b");
        // Reading "a" makes it the most recently used, so "b" becomes the oldest entry.
        assertNotNull(mru.get("a"));
        // The third store goes past capacity 2 and evicts "b".
        mru.store("c", "c");
        assertNull(mru.get("b"));
        assertNotNull(mru.get("a"));
        assertNotNull(mru.get("c"));
    }

    /**
     * The timeout fails the test if a store into a zero-capacity cache hangs.
     */
    @Test(timeout = 5000)
    public void unCacheDeTailleNulleNeBloquePas() {
        MRUMemoryStore mru = new MRUMemoryStore(0, 60000);
        mru.store("a", "a");
        mru.store("b", "b");
        // Nothing is kept at capacity zero.
        assertNull(mru.get("a"));
    }

    @Test
    public void oublieLesEntreesExpirees() throws InterruptedException {
        // With a lifetime of 20 ms, the 50 ms sleep makes "a" expire.
        MRUMemoryStore mru = new MRUMemoryStore(2, 20);
        mru.store("a", "a");
        Thread.sleep(50);
        assertNull(mru.get("a"));
    }
}
