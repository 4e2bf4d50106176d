/*
 * Shows a code-entry dialog and reports its outcome through a local broadcast with action "code"
 * and a "code" extra, then finishes the hosting activity. A completed entry in the CodeInputView
 * sends the typed code, and the deny button sends an empty string, so both paths end in
 * sendDialogResult.
 */
package com.normerel.sdk.presentation.ui.view.dialog.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.normerel.sdk.R;
import com.normerel.sdk.presentation.ui.view.CodeInputView;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CodePickerDialogFragment extends DialogFragment {

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_code_request_dialog, container, false);

        prepareManualCodeDialog(rootView);
        return rootView;
    }

    /**
     * Ends the host activity, which also removes this dialog; this is skipped when getActivity
     * returns null because the fragment is detached.
     */
    private void finish() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    public static CodePickerDialogFragment newInstance(@NotNull Bundle parameters) {
        CodePickerDialogFragment customDialog = new CodePickerDialogFragment();
        customDialog.setArguments(parameters);
        return customDialog;
    }

    private void prepareManualCodeDialog(View fragmentRootView) {
        CodeInputView dialogEditText = fragmentRootView.findViewById(R.id.dialogEditText);
        // The field is cleared after the code is sent, so a later completion starts from an empty
        // input.
        dialogEditText.setOnCompletedListener((code -> {
            sendDialogResult(code);
            dialogEditText.clear();
        }));
        Button denyButton = fragmentRootView.findViewById(R.id.denyButton);
        denyButton.setOnClickListener((v -> sendDialogResult("")));
        dialogEditText.requestFocus();
    }

    /**
     * Without a context the broadcast is skipped but the activity is still finished, so the result
     * is dropped, not delayed.
     */
    private void sendDialogResult(String value) {
        Intent intent = new Intent("code");
        intent.putExtra("code", value);

        Context context = getContext();
        if (context != null) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
        finish();
    }
}
