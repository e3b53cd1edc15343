package unnamed;

import androidx.collection.MutableScatterMap;

/** A MutableScatterMap from a state object to its Subscriber, walked by its storage: keys = metadata, values = the map's keys. */
public final class HashTable {
    public final MutableScatterMap<Object, Subscriber> map = new MutableScatterMap<>();
    public Object[] values = map.keys;
    public long[] keys = map.metadata;

    public void put(Object state, Subscriber subscriber) {
        map.set(state, subscriber);
        values = map.keys;
        keys = map.metadata;
    }
}
