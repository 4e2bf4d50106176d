package com.normerel.sdk.domain.entity.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.gson.Gson;
import com.normerel.sdk.domain.entity.remotecontrol.RemoteControlResponse;
import com.normerel.sdk.domain.entity.rest.ConnectData;
import com.normerel.sdk.domain.entity.rest.SessionConfig;

import org.junit.Test;

/**
 * What RemoteControlJobTest doesn't reach of a viewer's request through Session: ending an active
 * control answers for its request and clears it, and an unknown operation gets pointer mode 0.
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
    public void endingAnActiveControlAnswersItsRequestAndOtherOperationsGetNoMode() {
        Session session = newSession();
        session.remoteControlRequested("viewer-1", "remote-control");
        session.remoteControlGranted();

        RemoteControlResponse ended = session.remoteControlDeclined();
        assertEquals("viewer-1", ended.getCid());
        assertEquals("remote-control", ended.getOperation());
        assertFalse(session.isRemoteControlActivated());
        assertFalse(session.isRemoteControlPermissionRequestPending());

        assertEquals(0, session.remoteControlRequested("viewer-2", "").getRemoteControlMode());
    }
}
