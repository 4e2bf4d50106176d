package com.normerel.sdk.domain.entity.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.normerel.sdk.domain.entity.remotecontrol.RemoteControlRequest;
import com.normerel.sdk.domain.entity.remotecontrol.RemoteControlResponse;
import com.normerel.sdk.domain.entity.rest.ConnectData;
import com.normerel.sdk.domain.entity.rest.SessionConfig;

import org.junit.Test;

/**
 * A viewer's remote-control or laser-pointer request through Session: it stays pending until it
 * is granted (then active) or declined, and both answers name the request's cid and operation.
 */
public class RemoteControlStateTest {

    private Session newSession() {
        SessionConfig config = new Gson().fromJson("{\"id\":\"S1\",\"hostAuthToken\":\"T\","
                + "\"servers\":{\"support\":{\"endpoint\":\"http://127.0.0.1:3000\"}},"
                + "\"sessionfeatures\":{\"remotecontrol\":true,\"laserpointer\":true},"
                + "\"userDescription\":\"Agent\"}", SessionConfig.class);
        return new Session(new ConnectData("ABC123", "", "test"), config);
    }

    @Test
    public void requestIsPendingUntilGrantedThenActive() {
        Session session = newSession();

        RemoteControlRequest request = session.remoteControlRequested("viewer-1", "remote-control");
        assertEquals(2, request.getRemoteControlMode());
        assertTrue(session.isRemoteControlPermissionRequestPending());
        assertFalse(session.isRemoteControlActivated());

        RemoteControlResponse granted = session.remoteControlGranted();
        assertEquals("viewer-1", granted.getCid());
        assertEquals("remote-control", granted.getOperation());
        assertTrue(session.isRemoteControlActivated());
        assertFalse(session.isRemoteControlPermissionRequestPending());

        // Ending the active session answers for the same request and clears it.
        RemoteControlResponse ended = session.remoteControlDeclined();
        assertEquals("viewer-1", ended.getCid());
        assertFalse(session.isRemoteControlActivated());
    }

    @Test
    public void declineClearsAPendingRequestAndModesFollowTheOperation() {
        Session session = newSession();

        assertEquals(1, session.remoteControlRequested("viewer-2", "laser-pointer").getRemoteControlMode());
        RemoteControlResponse declined = session.remoteControlDeclined();
        assertEquals("viewer-2", declined.getCid());
        assertEquals("laser-pointer", declined.getOperation());
        assertFalse(session.isRemoteControlPermissionRequestPending());
        assertFalse(session.isRemoteControlActivated());

        assertEquals(0, session.remoteControlRequested("viewer-2", "").getRemoteControlMode());
    }
}
