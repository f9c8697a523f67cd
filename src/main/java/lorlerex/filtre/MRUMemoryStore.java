/*
 * Bounded in-memory store whose entries expire. The cache map holds each value together with the
 * time it was stored, and mrulist keeps the keys with the most recent first. store evicts from the
 * tail until there is room, then puts the key at the head. get moves a key that has not yet
 * expired to the head, or removes it once expired. The public methods are synchronized, so the map
 * and the list always change together.
 */
package lorlerex.filtre;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * En memoire, MRU taille variable<br>
 * <i>Stockage cle et object</i><br>
 * </p>
 *
 */
public class MRUMemoryStore {

    //cache et liste synchronisees
    private int maxobjects;
    /**
     * Measured in milliseconds from store time. get does not refresh the timestamp, so an entry
     * expires this long after its last store however often it is read.
     */
    private long timeout;
    private Map<String, TimeStampedObject> cache;
    private LinkedList<String> mrulist;

    public MRUMemoryStore(int maxobjects, long timeout) {

        this.maxobjects = maxobjects;
        this.timeout = timeout;
        cache = new HashMap<String, TimeStampedObject>((int) (this.maxobjects * 1.2));
        mrulist = new LinkedList<String>();
    }

    public synchronized void store(String key, Object value) {

        if (key == null) {
            throw new IllegalArgumentException("clé d'enregistrement nulle");
        }

        // liberer de la place si le cache est plein
        while (!mrulist.isEmpty() && mrulist.size() >= maxobjects) {
            free();
        }

        // inserer en tete
        cache.put(key, new TimeStampedObject(value));
        // Removing before addFirst keeps exactly one list entry per key.
        mrulist.remove(key);
        mrulist.addFirst(key);
    }

    public synchronized Object get(String key) {

        TimeStampedObject tsobject = cache.get(key);
        if (tsobject != null) {
            long now = System.currentTimeMillis();
            if ((now - tsobject.timestamp) > this.timeout) {
                remove(key);
                return null;
            }

            // inserer en tete de liste
            mrulist.remove(key);
            mrulist.addFirst(key);
            // Returns the TimeStampedObject wrapper rather than the stored value.
            return tsobject;
        } else {
            return null;
        }
    }

    // methodes privees

    private void remove(Object key) {

        cache.remove(key);
        mrulist.remove(key);
    }

    /**
     * Evicts the least recently used key; exceptions are ignored.
     */
    private void free() {

        try {
            if (cache.size() > 0) {
                Object o = mrulist.getLast();
                cache.remove(o);
                mrulist.removeLast();
            }
        } catch (Exception e) { /*ignore*/ }
    }

    class TimeStampedObject {

        public Object value;
        public long timestamp;

        public TimeStampedObject(Object value) {
            this.value = value;
            this.timestamp = System.currentTimeMillis();
        }
    }
}
