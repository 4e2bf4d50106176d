/*
 * Shows the screen seen while the device's screen is being shared: a bold line naming the viewer,
 * buttons to go home, open the camera screen, send a file or end the session, and an optional chat
 * panel. onCreate wires the buttons and reads the launch extras. onResume marks the screen
 * visible, hides the overlay and turns chat on or off from the feature policy, while onPause
 * unsubscribes the chat list and marks the screen hidden. A StopSession extra that arrives through
 * onNewIntent is held in a flag and acted on at the next onResume. Ending the session goes through
 * a confirmation dialog to EndedSharingActivity.
 */
package com.normerel.support.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.normerel.sdk.SupportHelper;
import com.normerel.support.R;
import com.normerel.support.application.SupportApplication;

public class SharingActivity extends AppCompatActivity {
    private TextView mSharingTxt, mStopSharingBtn;
    private ImageView mSendMessageBtn;
    private ImageButton mAndroidHomeBtn, mCameraActivityBtn, mFileSendBtn;
    private EditText mChatEditText;
    private RecyclerView mChatRecyclerView;
    private AlertDialog mStopDialog;
    private String mAgentName = "";
    /**
     * Set by onNewIntent when a StopSession extra arrives and cleared in onResume once the
     * session-end dialog is shown, so each request shows the dialog once.
     */
    private boolean isSessionStoping = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sharing);

        mSharingTxt = findViewById(R.id.sharing_text);
        mAndroidHomeBtn = findViewById(R.id.androidHomeBtn);
        mStopSharingBtn = findViewById(R.id.endSessionButton);
        mCameraActivityBtn = findViewById(R.id.cameraButton);
        mFileSendBtn = findViewById(R.id.fileTransferBtn);

        mAndroidHomeBtn.setOnClickListener(v -> androidHome());
        mStopSharingBtn.setOnClickListener(v -> showStopSharingDialog());
        mCameraActivityBtn.setOnClickListener(v -> SupportHelper.getInstance().startCameraActivity());
        // The file button is shown and wired only when the feature policy allows file transfer.
        // Otherwise GONE removes it from the layout, so it takes no space.
        if (SupportHelper.getInstance().getFeaturePolicy().featureFileTransferEnabled()) {
            mFileSendBtn.setVisibility(View.VISIBLE);
            mFileSendBtn.setOnClickListener(v -> SupportHelper.getInstance().showFileTransferDialog());
        } else {
            mFileSendBtn.setVisibility(View.GONE);
        }

        if (getIntent() != null) {
            // A missing or false StopSession extra skips this block. When it is true at first
            // launch, the session-end dialog is shown at once instead of waiting for onResume,
            // which is what the onNewIntent path does.
            if (getIntent().hasExtra("StopSession") && getIntent().getBooleanExtra("StopSession", false)) {
                SupportHelper.getInstance().showSessionEndDialog();
                Runnable onVoiceCallEndedListener = () -> {
                    Intent startIntent = new Intent(SharingActivity.this, CodeActivity.class);
                    startActivity(startIntent);
                    finish();
                };
            }

            // SplashScreenActivity sets START_SESSION after a reconnected session starts, and the
            // bubble then names the viewer.
            if (getIntent().hasExtra("START_SESSION") && getIntent().getBooleanExtra("START_SESSION", false)) {
                SupportHelper.getInstance().showBubble(getString(R.string.sharing_screen_with)
                        + " " + SupportHelper.getInstance().getViewerName());
            }
        }

        mAgentName = SupportHelper.getInstance().getViewerName();
        StringBuilder sharingMessage = new StringBuilder();
        String sharingText = getString(R.string.sharing_text);
        sharingMessage.append(sharingText).append(" ").append(mAgentName).append(".");
        Spannable spannable = new SpannableStringBuilder(sharingMessage.toString());
        // The text reads sharing_text, a space, the name and a dot, and the span runs from the end
        // of sharing_text to the end, so only the space, name and dot are bold. For example, with
        // a 10-character sharing_text and the name Ann, the span covers offsets 10 to 15.
        spannable.setSpan(new StyleSpan(Typeface.BOLD), sharingText.length(), sharingMessage.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        mSharingTxt.setText(spannable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a stop dialog that is still showing so it does not outlive the activity.
        hideStopDialog();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only records the request. Android calls onResume after onNewIntent when the activity is
        // brought forward, and that is where the dialog is shown.
        if (intent != null && intent.hasExtra("StopSession") && intent.getBooleanExtra("StopSession", false)) {
            isSessionStoping = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Boolean featureChat = SupportHelper.getInstance().getFeaturePolicy().featureChat();
        // featureChat is a Boolean and may be null, so only an explicit true unsubscribes. The
        // field is cleared because setupChat in onResume looks the view up and subscribes again.
        if (featureChat != null && featureChat) {
            SupportHelper.getInstance().unsubscribeChatRecycler(mChatRecyclerView);
            mChatRecyclerView = null;
        }
        SupportApplication.setSharingActivityVisible(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SupportApplication.setSharingActivityVisible(true);
        SupportHelper.getInstance().hideOverlay();

        boolean featureChat;
        // A null feature policy, or unboxing a null Boolean into featureChat, throws
        // NullPointerException, and either case is treated as chat turned off.
        try {
            featureChat = SupportHelper.getInstance().getFeaturePolicy().featureChat();
        } catch (NullPointerException e) {
            e.printStackTrace();
            featureChat = false;
        }
        if (featureChat) {
            setupChat();
        } else {
            disableChat();
        }

        if (isSessionStoping) {
            // The flag is cleared before the dialog is shown so a later resume does not show it
            // again.
            isSessionStoping = false;
            Runnable onVoiceCallEndedListener = () -> {
                Intent startIntent = new Intent(SharingActivity.this, CodeActivity.class);
                startActivity(startIntent);
                finish();
            };
            SupportHelper.getInstance().showSessionEndDialog();
        }
    }

    /**
     * Opens the system home screen without finishing this activity, so the session screen stays in
     * the back stack.
     */
    private void androidHome() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }

    /**
     * With chat off, a separate home button in the layout is shown and wired, and the chat list,
     * divider and input area are removed.
     */
    private void disableChat() {
        Button androidHome = findViewById(R.id.android_home_btn);
        androidHome.setVisibility(View.VISIBLE);
        androidHome.setOnClickListener(view -> androidHome());
        findViewById(R.id.chatRecycler).setVisibility(View.GONE);
        findViewById(R.id.dividerView).setVisibility(View.GONE);
        findViewById(R.id.chatLayout).setVisibility(View.GONE);
    }

    /**
     * Reverses disableChat: it hides and unwires the home button and shows the chat views.
     */
    private void enableChat() {
        Button androidHome = findViewById(R.id.android_home_btn);
        androidHome.setVisibility(View.GONE);
        androidHome.setOnClickListener(null);
        findViewById(R.id.chatRecycler).setVisibility(View.VISIBLE);
        findViewById(R.id.dividerView).setVisibility(View.VISIBLE);
        findViewById(R.id.chatLayout).setVisibility(View.VISIBLE);
    }

    private void hideStopDialog() {
        // Does nothing when there is no dialog or it is already hidden.
        if (mStopDialog != null && mStopDialog.isShowing()) {
            mStopDialog.dismiss();
            mStopDialog = null;
        }
    }

    private void setupChat() {
        mSendMessageBtn = findViewById(R.id.chatSendBtn);
        mChatEditText = findViewById(R.id.chatEditText);
        mSendMessageBtn.setOnClickListener(view -> {
            String message = mChatEditText.getText().toString();
            // Empty input is ignored. After a send, clearing the field fires afterTextChanged,
            // which disables the button and removes its tint.
            if (message.length() > 0) {
                SupportHelper.getInstance().sendChatMessage(message);
                mChatEditText.setText("");
            }
        });
        mChatEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The button state follows the text: it is enabled and tinted teal when the text
                // is not empty, and disabled with no tint when it is empty.
                if (s.length() > 0) {
                    mSendMessageBtn.setEnabled(true);
                    int color = ContextCompat.getColor(SharingActivity.this, R.color.teal);
                    mSendMessageBtn.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                } else {
                    mSendMessageBtn.setEnabled(false);
                    mSendMessageBtn.setColorFilter(null);
                }
            }
        });
        mChatRecyclerView = findViewById(R.id.chatRecycler);

        // This pairs with unsubscribeChatRecycler in onPause, and each resume finds the view again
        // and resubscribes.
        SupportHelper.getInstance().subscribeChatRecycler(mChatRecyclerView);
    }

    /**
     * Show dialog if user has pressed EndSessionButton
     */
    private void showStopSharingDialog() {
        // Any dialog already showing is dismissed first, so at most one stop dialog is open after
        // repeated taps.
        hideStopDialog();

        mStopDialog = new AlertDialog.Builder(this, R.style.AlertDialogCustom)
                .setTitle(R.string.title_stop_sharing)
                .setMessage(R.string.msg_stop_sharing)
                .setPositiveButton(R.string.btn_end, (dialog, which) -> stopScreenSharing())
                .setNegativeButton(R.string.btn_cancel, (dialog, which) -> dialog.dismiss()).create();
        mStopDialog.show();
        // Dialog buttons exist only once the dialog is shown, so the grey is applied after show().
        int grey = getResources().getColor(R.color.darkGrey);
        mStopDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(grey);
    }

    private void stopScreenSharing() {
        // Ends the SDK session, then replaces this screen with EndedSharingActivity and finishes,
        // so Back does not return here.
        SupportHelper.getInstance().endSession();
        Toast.makeText(this, getString(R.string.session_has_ended), Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(this, EndedSharingActivity.class);
        startActivity(intent);
        finish();
    }
}
