/*
 * Keeps a MutableScatterSet together with public references to its raw element and metadata
 * arrays, so callers can walk the set's storage directly.
 */
package unnamed;

import androidx.collection.MutableScatterSet;

/** androidx.collection's MutableScatterSet with its storage (metadata and elements) as the code walks it. */
public class ObserverSet {
    public final MutableScatterSet<Object> set = new MutableScatterSet<>();
    public Object[] elements = set.elements;
    public long[] metadata = set.metadata;

    public boolean add(Object element) {
        boolean added = set.add(element);
        // Both arrays are read again after every add because a resize replaces them, and a stale
        // reference would miss the new element.
        elements = set.elements;
        metadata = set.metadata;
        return added;
    }

    public void insert(Object element) {
        add(element);
    }
}
