/*
 * Orders viewers by name for sorting: a null name comes before a non-null one, two null names
 * compare equal, and all others use case-sensitive String.compareTo.
 */
package com.normerel.sdk.network.api.socket.attendees;

import com.normerel.sdk.domain.entity.session.Viewer;

import java.util.Comparator;

class AttendeeComparator implements Comparator<Viewer> {

    @Override
    public int compare(Viewer o1, Viewer o2) {

        if ((o1.getName() == null) ^ (o2.getName() == null)) {
            return o1.getName() == null ? -1 : 1;
        }

        if (o1.getName() == null && o2.getName() == null) {
            return 0;
        }

        return o1.getName().compareTo(o2.getName());
    }
}
