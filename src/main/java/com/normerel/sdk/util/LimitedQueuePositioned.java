package com.normerel.sdk.util;

/**
 * Queue of at most capacity entries with a cursor, used as an undo/redo history: add drops the
 * entries after the cursor, evicts the oldest past the capacity and puts the cursor on the new
 * entry; previous and next move the cursor and return the entry it lands on.
 */
public class LimitedQueuePositioned<T> extends LimitedQueue<T> {

    /**
     * Index of the current entry, -1 while the queue is empty.
     */
    private int position = -1;

    public LimitedQueuePositioned(int capacity) {
        super(capacity);
    }

    @Override
    public boolean add(T item) {
        while (size() > position + 1) {
            removeLast();
        }
        super.add(item);
        position = size() - 1;
        return true;
    }

    public boolean hasPrevious() {
        return position > 0;
    }

    public T previous() {
        position--;
        return get(position);
    }

    public boolean hasNext() {
        return position < size() - 1;
    }

    public T next() {
        position++;
        return get(position);
    }
}
