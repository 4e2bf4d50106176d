/*
 * Represents one connected viewer, identified by a connection id and carrying a name plus
 * connection statistics. The constructor takes the id from its first argument and the name from a
 * transport viewer object. Connected time, ping and status keep their defaults until
 * applyConnection copies them from a Connection, and latency is set separately through setLatency.
 * Equality and hash code use only the id, which is what lets the Viewers list treat two objects
 * with the same id as one viewer.
 */
package com.normerel.sdk.network.api.socket.attendees;

import com.normerel.sdk.network.socket.dto.Connection;

public class Viewer {
    private String id;
    private String name;
    private long connectedAt;
    private long connectedFor;
    private float ping;
    private String status;
    private float latency;

    private void setId(String attendeeId) {
        this.id = attendeeId;
    }

    private void setName(String attendeeName) {
        this.name = attendeeName;
    }

    private void setConnectedAt(long connectedAt) {
        this.connectedAt = connectedAt;
    }

    private void setConnectedFor(long connectedFor) {
        this.connectedFor = connectedFor;
    }

    private void setPing(float ping) {
        this.ping = ping;
    }

    private void setStatus(String status) {
        this.status = status;
    }


    public Viewer(String connectionId, com.normerel.sdk.network.socket.dto.Viewer viewer) {
        setId(connectionId);
        setName(viewer.getName());
    }

    /**
     * Overwrites all four connection fields at once; name and latency are left unchanged.
     */
    void applyConnection(Connection connection) {
        setConnectedAt(connection.getConnectedAt());
        setConnectedFor(connection.getConnectedFor());
        setPing(connection.getPing());
        setStatus(connection.getStatus());
    }

    /**
     * id must be non-null, since both equals and hashCode call methods on it.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || Viewer.class != obj.getClass()) return false;
        Viewer sm = (Viewer) obj;
        return this.id.equals(sm.id);

    }

    @Override
    public int hashCode() {
        return this.id.hashCode();
    }

    public long getConnectedAt() {
        return connectedAt;
    }

    public long getConnectedFor() {
        return connectedFor;
    }

    public String getId() {
        return id;
    }

    public float getLatency() {
        return latency;
    }

    public String getName() {
        return name;
    }

    public float getPing() {
        return ping;
    }

    public String getStatus() {
        return status;
    }

    public void setLatency(float latency) {
        this.latency = latency;
    }


}
