package com.garsanix.browser_module;

import java.util.ArrayList;
import java.util.ListIterator;

/**
 * A ring of reusable items. next() hands out the item at the write position when the policy says it
 * is free, and otherwise grows the ring by a new item placed after the newest one, so that reading the
 * ring from the oldest item still gives the items in the order they were handed out.
 */
public class CyclicList<T> {
    public interface ItemPolicy<T> {
        boolean matches(T item);
        T newItem();
    }

    private final ArrayList<T> items = new ArrayList<>();
    private final ItemPolicy<T> policy;
    private int writeIndex;

    public CyclicList(ItemPolicy<T> policy) {
        this.policy = policy;
    }

    public T next() {
        int size = items.size();
        if (size > 0 && policy.matches(items.get(writeIndex))) {
            T item = items.get(writeIndex);
            writeIndex = (writeIndex + 1) % size;
            return item;
        }
        // The ring is full: the item at the write position is the oldest one, so it keeps its index
        // and the new item goes last in reading order
        ArrayList<T> ordered = new ArrayList<>(items.subList(writeIndex, size));
        ordered.addAll(items.subList(0, writeIndex));
        T item = policy.newItem();
        ordered.add(item);
        items.add(item);
        for (int index = 0; index <= size; index++) {
            items.set((writeIndex + index) % (size + 1), ordered.get(index));
        }
        return item;
    }

    public ListIterator<T> iteratorAt(int index) {
        return items.listIterator(index);
    }

    public int size() {
        return items.size();
    }
}
