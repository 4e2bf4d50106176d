/*
 * Static entry points that apply attendee events to a Viewers list. Join, leave, full replacement
 * and connection-statistics updates each forward to the matching Viewers method. A connection
 * update for an id that is not in the list is ignored.
 */
package com.normerel.sdk.network.api.socket.attendees;

import com.normerel.sdk.network.socket.dto.Connection;

public class AttendeeHelper {

    public static void attendeeJoined(Viewers viewers, Viewer viewer) {
        viewers.addAttendee(viewer);
    }

    public static void attendeeLeft(Viewers viewers, Viewer viewer) {
        viewers.removeAttendee(viewer);
    }

    public static void updateAttendeesInfo(Viewers viewers, Viewers viewersNew) {
        viewers.replaceAttendees(viewersNew);
    }

    public static void updateConnectionInfo(String id, Connection connection, Viewers viewers) {
        Viewer viewer = viewers.findAttendeeById(id);
        if (viewer != null) {
            viewer.applyConnection(connection);
        }
    }


}
