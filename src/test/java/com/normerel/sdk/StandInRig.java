package com.normerel.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.normerel.sdk.data.service.support.StreamService;
import com.normerel.sdk.domain.callback.session.SessionConnectionCallback;
import com.normerel.sdk.domain.callback.session.StartScreenShareCallback;
import com.normerel.sdk.domain.entity.rest.SessionFeatures;
import com.normerel.sdk.util.EnvironmentType;
import com.normerel.stubs.server.StandInSession;
import com.normerel.stubs.server.SupportServerStandIn;
import com.normerel.support.application.SupportApplication;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

/**
 * Shared setup for tests that run the SDK against the stand-in support server: starts the
 * stand-in, points ApiProvider's REST base URL at it, lets the app draw overlays, makes the stream
 * service bindable and, under a plain Application, initialises SupportHelper as SupportApplication
 * does (lifecycle callbacks registered); under SupportApplication it uses the instance the app made.
 */
public class StandInRig {

    public final SupportServerStandIn server = new SupportServerStandIn(0).start();
    public final SupportHelper helper;
    /**
     * The activity startSession shows; its window is red.
     */
    public Activity activity;

    public StandInRig() {
        System.setProperty("normerel.sdk.baseUrl", server.getBaseUrl());
        ShadowSettings.setCanDrawOverlays(true);
        Application application = RuntimeEnvironment.getApplication();
        if (application instanceof SupportApplication) {
            helper = SupportHelper.getInstance();
        } else {
            helper = SupportHelper.initInstance(application, EnvironmentType.PRODUCTION);
            application.registerActivityLifecycleCallbacks(helper.lifecycleCallback());
        }
        // Robolectric binds no real service: the stream service's binder is handed out instead.
        StreamService streamService = Robolectric.buildService(StreamService.class).create().get();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, StreamService.class), streamService.onBind(null));
    }

    /**
     * Runs the main looper (where the SDK's callbacks land) until the condition holds; fails after
     * 20 s.
     */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Connects with the code and returns the agent's name from onSuccess, or "failure CODE" from
     * onFailure.
     */
    public String connect(String code) {
        AtomicReference<String> result = new AtomicReference<>();
        helper.connectSession(code, new SessionConnectionCallback() {
            @Override
            public void onSuccess(String agentName, SessionFeatures features) {
                result.set(agentName);
            }

            @Override
            public void onFailure(int errorCode, String message) {
                result.set("failure " + errorCode);
            }
        });
        await("connect " + code, () -> result.get() != null);
        return result.get();
    }

    /**
     * Makes the code known (agent "Agent"), connects with it and starts app-only streaming over a
     * red activity; returns once the room is active, with the stand-in's session.
     */
    public StandInSession startSession(String code) {
        server.addCode(code, "Agent");
        if (!"Agent".equals(connect(code))) {
            throw new AssertionError("connect failed");
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        View content = new View(activity);
        content.setBackgroundColor(Color.RED);
        activity.setContentView(content);
        AtomicReference<String> result = new AtomicReference<>();
        helper.setAppStreamOnly(true).startSession(new StartScreenShareCallback() {
            @Override
            public void onSuccess() {
                result.set("started");
            }

            @Override
            public void onFailure(String error) {
                result.set(error);
            }
        });
        await("startSession", () -> result.get() != null);
        if (!"started".equals(result.get())) {
            throw new AssertionError("startSession: " + result.get());
        }
        return server.session(code);
    }

    /**
     * Drops the SDK's socket, so it does not try to reconnect, and stops the stand-in.
     */
    public void stop() {
        helper.disconnectSession();
        server.stop();
        System.clearProperty("normerel.sdk.baseUrl");
    }
}
