package com.normerel.sdk.util;

import java.util.LinkedList;

/**
 * A queue that keeps at most limit entries: adding past the limit drops the oldest ones.
 */
public class LimitedQueue<E> extends LinkedList<E> {

    private final int limit;

    public LimitedQueue(int limit) {
        this.limit = limit;
    }

    @Override
    public boolean add(E e) {
        super.add(e);
        while (size() > limit) {
            super.remove();
        }
        return true;
    }
}
