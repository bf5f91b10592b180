/*
 * Replacement for the maker's unpublished Queue (stubs/): a growing first-in first-out queue; get
 * returns null when it is empty. Callers synchronize around it.
 */
package com.zalnoren.mbs.framework.event;

import java.util.ArrayDeque;

public class Queue {

    private final ArrayDeque<Object> items;

    public Queue(int initialCapacity) {
        items = new ArrayDeque<>(initialCapacity);
    }

    public void put(Object item) {
        items.addLast(item);
    }

    public Object get() {
        return items.pollFirst();
    }

    public int size() {
        return items.size();
    }
}
