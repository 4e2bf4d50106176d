/*
 * Decides which screen opens at launch. With a live session it goes straight to SharingActivity.
 * Otherwise it heads for CodeActivity and passes along a well-formed code from a view link, unless
 * a stored session code and an active network allow a reconnect. A reconnect connects with the
 * stored code behind a cancelable loading dialog, then starts screen sharing and opens
 * SharingActivity with START_SESSION. Each failure shows a toast and returns to CodeActivity, and
 * SDK-reported failures also clear the stored code.
 */
package com.normerel.support.ui;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.normerel.sdk.SupportHelper;
import com.normerel.sdk.domain.callback.session.SessionConnectionCallback;
import com.normerel.sdk.domain.callback.session.StartScreenShareCallback;
import com.normerel.sdk.domain.entity.rest.SessionFeatures;
import com.normerel.sdk.util.SharedPrefData;
import com.normerel.support.R;
import com.normerel.support.preferences.SessionPreferences;
import com.normerel.support.ui.loading.LoadingDialog;
import com.normerel.support.ui.loading.LoadingView;
import com.normerel.support.util.SessionCodeValidator;
import com.normerel.support.util.SessionConnectManager;

public class SplashScreenActivity extends AppCompatActivity {
    private static final String TAG = SplashScreenActivity.class.getName();
    private LoadingView mLoadingDialog;
    private String mAgentName;

    private SessionPreferences sessionPreferences;
    /**
     * Set by the loading dialog's cancel action and checked in the connect success callback, so a
     * success that arrives after a cancel does nothing.
     */
    private boolean reconnectCanceled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionPreferences = new SessionPreferences(this);

        Intent intent = new Intent(this, CodeActivity.class);

        if (SupportHelper.getInstance().isSessionActive()) {
            intent = new Intent(this, SharingActivity.class);
        } else {
            Intent activityIntent = getIntent();
            String intentAction = activityIntent.getAction();
            // Only ACTION_VIEW launches, such as an opened link, carry a code, and the candidate
            // is the last path segment of the data.
            if (activityIntent != null && intentAction != null && intentAction.equals(Intent.ACTION_VIEW)) {
                String code = activityIntent.getData().getLastPathSegment();
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // A code that is missing, empty or rejected by SessionCodeValidator is dropped,
                // and CodeActivity opens without it. A valid code is stored and passed as the Code
                // extra.
                if (code != null && !code.isEmpty() && SessionCodeValidator.isWellFormed(code)) {
                    Log.i(TAG, "App was opened by link with the code: " + code);
                    sessionPreferences.setLinkCode(code);
                    intent.putExtra("Code", code);
                }
            }

            String sessionCode = new SharedPrefData().setContext(this).reconnectAvailable();

            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // With a network and a stored code, the reconnect takes over and onCreate returns
            // without starting or finishing anything. With no network, a toast says reconnect is
            // unavailable and the normal launch continues.
            if (networkInfo != null) {
                if (sessionCode != null) {
                    reconnectSession(sessionCode);
                    return;
                }
            } else {
                Toast.makeText(this, R.string.recconect_unavailable, Toast.LENGTH_SHORT).show();
            }
        }
        startActivity(intent);
        finish();
    }

    private void reconnectSession(String sessionCode) {
        reconnectCanceled = false;
        // Cancel ends the session and falls back to CodeActivity with the generic reconnection
        // error, because an empty description never matches the live-session text.
        mLoadingDialog = LoadingDialog.view(getSupportFragmentManager(), () -> {
            reconnectCanceled = true;
            SupportHelper.getInstance().endSession();
            sessionRestoreFailed("");
        });
        mLoadingDialog.showLoadingIndicator();
        SupportHelper.getInstance().connectSession(sessionCode, new SessionConnectionCallback() {
            @Override
            public void onFailure(int errorCode, String errorDesc) {
                // Clearing the stored code keeps the next launch from retrying the same failed
                // reconnect.
                new SharedPrefData().setContext(SplashScreenActivity.this).clearSessionCode();
                mLoadingDialog.hideLoadingIndicator();
                sessionRestoreFailed(errorDesc);
            }

            @Override
            public void onSuccess(String agentName, SessionFeatures policy) {
                if (reconnectCanceled)
                    return;

                // A success without a viewer name is handled as a failure.
                if (agentName == null || agentName.isEmpty()) {
                    new SharedPrefData().setContext(SplashScreenActivity.this).clearSessionCode();
                    mLoadingDialog.hideLoadingIndicator();
                    sessionRestoreFailed("");
                    return;
                }
                mAgentName = agentName;
                // From here on the loading dialog can no longer be canceled. The change is made on
                // the UI thread.
                runOnUiThread(() -> mLoadingDialog.cancelEnabled(false));
                startSession();
            }
        });
    }

    private void sessionRestoreFailed(String errorDescription) {
        String errorMessage;
        // Only the exact text "This session is already live." maps to the already-connected
        // message. Every other description, including an empty one, gets the generic reconnection
        // error.
        if (errorDescription.equals("This session is already live.")) {
            errorMessage = getString(R.string.session_connected);
        } else {
            errorMessage = getString(R.string.reconnection_error);
        }
        // The toast and the navigation run on the UI thread because SDK callbacks and the cancel
        // action call this method.
        runOnUiThread(() -> {
            Toast.makeText(SplashScreenActivity.this, errorMessage, Toast.LENGTH_LONG).show();
            Intent intent = new Intent(SplashScreenActivity.this, CodeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        });
    }

    private void startSession() {
        SessionConnectManager connectManager = new SessionConnectManager(this);
        // The connect manager's callbacks are set before screen sharing is requested.
        connectManager.setCallbacks();
        SupportHelper.getInstance().startSession(new StartScreenShareCallback() {
            @Override
            public void onFailure(String errorDesc) {
                new SharedPrefData().setContext(SplashScreenActivity.this).clearSessionCode();
                mLoadingDialog.hideLoadingIndicator();
                sessionRestoreFailed(errorDesc);
            }

            @Override
            public void onSuccess() {
                final Intent intent = new Intent(SplashScreenActivity.this, SharingActivity.class);
                // With CLEAR_TOP and SINGLE_TOP, an existing SharingActivity is brought forward
                // and receives the intent through onNewIntent instead of a new one being stacked.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("START_SESSION", true);
                intent.putExtra("AgentName", mAgentName);
                // The loading indicator is hidden before navigating, then this activity finishes
                // so Back skips the splash.
                mLoadingDialog.hideLoadingIndicator();
                startActivity(intent);
                finish();
            }
        });
    }
}
