package com.normerel.support.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.normerel.sdk.SupportHelper;
import com.normerel.sdk.domain.callback.session.SessionConnectionCallback;
import com.normerel.sdk.domain.callback.session.StartScreenShareCallback;
import com.normerel.sdk.domain.entity.rest.SessionFeatures;
import com.normerel.sdk.util.SharedPrefData;
import com.normerel.support.Config;
import com.normerel.support.R;
import com.normerel.support.preferences.SessionPreferences;
import com.normerel.support.ui.loading.LoadingDialog;
import com.normerel.support.ui.loading.LoadingView;
import com.normerel.support.util.SessionCodeValidator;
import com.normerel.support.util.SessionConnectManager;

/**
 * Code screen. The person types the six-character session code (or gets it filled from a link),
 * and the session is connected and started the same way SplashScreenActivity reconnects one.
 */
public class CodeActivity extends AppCompatActivity {
    private EditText mCodeEditText;
    private LoadingView mLoadingDialog;
    private String mAgentName;
    private boolean connectCanceled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code);

        mCodeEditText = findViewById(R.id.codeEditText);
        findViewById(R.id.connectButton).setOnClickListener(v -> connect());

        // A link's code comes as the "Code" extra; otherwise the last link's code is offered. Either
        // way the stored link code is taken, so it is offered once.
        SessionPreferences preferences = new SessionPreferences(this);
        String code = getIntent().getStringExtra(Config.CODE);
        if (code == null) {
            code = preferences.getLinkCode();
        }
        preferences.setLinkCode("");
        mCodeEditText.setText(code);
    }

    private void connect() {
        String code = mCodeEditText.getText().toString().trim();
        if (!SessionCodeValidator.isWellFormed(code)) {
            Toast.makeText(this, R.string.invalid_code, Toast.LENGTH_SHORT).show();
            return;
        }
        // The loading dialog's cancel action sets this flag and ends the session; the code
        // screen stays.
        connectCanceled = false;
        mLoadingDialog = LoadingDialog.view(getSupportFragmentManager(), () -> {
            connectCanceled = true;
            SupportHelper.getInstance().endSession();
        });
        mLoadingDialog.showLoadingIndicator();
        SupportHelper.getInstance().connectSession(code, new SessionConnectionCallback() {
            @Override
            public void onFailure(int errorCode, String errorDesc) {
                mLoadingDialog.hideLoadingIndicator();
                connectFailed(errorDesc);
            }

            @Override
            public void onSuccess(String agentName, SessionFeatures policy) {
                // A success that arrives after cancel is ignored.
                if (connectCanceled)
                    return;

                mAgentName = agentName;
                // Cancel is turned off once connected, so the session start cannot be interrupted
                // by it.
                runOnUiThread(() -> mLoadingDialog.cancelEnabled(false));
                startSession();
            }
        });
    }

    /**
     * Says why the session could not be connected; the code screen stays for another try.
     */
    private void connectFailed(String errorDescription) {
        String errorMessage = errorDescription == null || errorDescription.isEmpty()
                ? getString(R.string.connection_error) : errorDescription;
        runOnUiThread(() -> Toast.makeText(CodeActivity.this, errorMessage, Toast.LENGTH_LONG).show());
    }

    private void startSession() {
        SessionConnectManager connectManager = new SessionConnectManager(this);
        connectManager.setCallbacks();
        SupportHelper.getInstance().startSession(new StartScreenShareCallback() {
            @Override
            public void onFailure(String errorDesc) {
                new SharedPrefData().setContext(CodeActivity.this).clearSessionCode();
                mLoadingDialog.hideLoadingIndicator();
                connectFailed(errorDesc);
            }

            @Override
            public void onSuccess() {
                final Intent intent = new Intent(CodeActivity.this, SharingActivity.class);
                // The same flags and extras as SplashScreenActivity.startSession.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra(Config.START_SESSION, true);
                intent.putExtra(Config.AGENT_NAME, mAgentName);
                mLoadingDialog.hideLoadingIndicator();
                startActivity(intent);
                finish();
            }
        });
    }
}
