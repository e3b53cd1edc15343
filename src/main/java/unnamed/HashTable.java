/*
 * Keeps a MutableScatterMap together with its current keys and metadata arrays so callers can walk
 * its storage; put refreshes both fields because set can replace the arrays when the map grows.
 */
package unnamed;

import androidx.collection.MutableScatterMap;

/** A MutableScatterMap from a state object to its Subscriber, walked by its storage (metadata and keys). */
public final class HashTable {
    public final MutableScatterMap<Object, Subscriber> map = new MutableScatterMap<>();
    public Object[] keys = map.keys;
    public long[] metadata = map.metadata;

    public void put(Object state, Subscriber subscriber) {
        map.set(state, subscriber);
        keys = map.keys;
        metadata = map.metadata;
    }
}
