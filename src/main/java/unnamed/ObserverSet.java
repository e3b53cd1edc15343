package unnamed;

import androidx.collection.MutableScatterSet;

/** androidx.collection's MutableScatterSet with its storage as the code walks it: keys = metadata, values = elements. */
public class ObserverSet {
    public final MutableScatterSet<Object> set = new MutableScatterSet<>();
    public Object[] values = set.elements;
    public long[] keys = set.metadata;

    public boolean add(Object element) {
        boolean added = set.add(element);
        values = set.elements;
        keys = set.metadata;
        return added;
    }

    public void insert(Object element) {
        add(element);
    }
}
