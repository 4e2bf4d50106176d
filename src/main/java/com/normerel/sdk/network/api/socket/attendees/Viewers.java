/*
 * Keeps the current viewers sorted by name and tracks the highest number present at once. Adds,
 * removals, bulk replacement and lookups lock on the list itself, and each change re-sorts it
 * through AttendeeComparator. Duplicates are detected with Viewer.equals, so each id appears only
 * once.
 */
package com.normerel.sdk.network.api.socket.attendees;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class Viewers {

    /**
     * Peak viewer count: raised on add and replace, never lowered on remove.
     */
    private int statsPeekNumberOfViewers = 0;

    public void addAttendee(Viewer viewer) {
        synchronized (viewers){
            if (!viewers.contains(viewer)) {
                viewers.add(viewer);
                sort();
                if (viewers.size() > statsPeekNumberOfViewers) {
                    statsPeekNumberOfViewers = viewers.size();
                }
            }
        }
    }

    public boolean areThereAnyViewers() {
        return viewers.size() > 0;
    }

    /**
     * Returns the internal list itself after sorting, not a copy, so callers share it and see
     * later changes.
     */
    public List<Viewer> attendees() {
        sort();
        return viewers;
    }

    public int getNumberOfViewers() {
        synchronized (viewers) {
            return viewers.size();
        }
    }

    private final List<Viewer> viewers = new ArrayList<>();

    void removeAttendee(Viewer viewer) {
        synchronized (viewers) {
            viewers.remove(viewer);
        }
        sort();
    }

    private void sort() {
        synchronized (viewers) {
            Collections.sort(viewers, new AttendeeComparator());
        }
    }

    /**
     * Example: a source holding a, b and a second object with a's id yields [a, b]; the first
     * occurrence wins and the peak becomes at least 2.
     */
    void replaceAttendees(Viewers viewersNew) {
        synchronized (viewers) {
            Iterator<Viewer> it = viewersNew.viewers.iterator();
            viewers.clear();
            while (it.hasNext()) {
                Viewer viewer = it.next();
                if (!viewers.contains(viewer)) {
                    viewers.add(viewer);
                    if (viewers.size() > statsPeekNumberOfViewers) {
                        statsPeekNumberOfViewers = viewers.size();
                    }
                }
            }
            sort();
        }
    }

    /**
     * Linear scan under the list lock; id must be non-null, and null is returned when no viewer
     * matches.
     */
    Viewer findAttendeeById(String id) {
        synchronized (viewers) {
            for (Viewer viewer : viewers) {
                if (id.equals(viewer.getId())) {
                    return viewer;
                }
            }
        }
        return null;
    }


}
