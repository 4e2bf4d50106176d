/*
 * Prompts for a session code and reports it through DialogManager.completeCodeRequest.
 * prepareManualCodeDialog, run from onCreateView, sets the hint and texts and wires both buttons.
 * Go passes the typed text as an uncancelled result, and cancel passes a cancellation with an
 * empty code. Each button reports first and then finishes the host activity.
 */
package com.normerel.sdk.dialog;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.normerel.sdk.R;

public class ManualCodeDialogFragment extends DialogFragment {

    public static ManualCodeDialogFragment newInstance(@NonNull Bundle args) {
        ManualCodeDialogFragment dialogFragment = new ManualCodeDialogFragment();
        dialogFragment.setArguments(args);

        return dialogFragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View customDialogView = inflater.inflate(R.layout.fragment_code_request_dialog, container, false);
        prepareManualCodeDialog(customDialogView);

        return customDialogView;
    }

    /**
     * The activity is captured once, here; if the fragment is not attached yet it is null, and the
     * buttons then report without closing anything.
     */
    public void prepareManualCodeDialog(View dialogView) {
        EditText dialogExistingCodeEditText = (EditText) dialogView.findViewById(R.id.dialogEditText);
        dialogExistingCodeEditText.setHint(R.string.code_hint);

        TextView dialogText = (TextView) dialogView.findViewById(R.id.dialogText);
        dialogText.setText(R.string.session_code_dilog);

        FragmentActivity activity = getActivity();

        Button acceptButton = (Button) dialogView.findViewById(R.id.acceptButton);
        acceptButton.setText(R.string.go);
        acceptButton.setOnClickListener(view -> {
            // The text is sent as typed, with no trimming or length check, so an empty field gives
            // an empty code.
            DialogManager.completeCodeRequest(false, dialogExistingCodeEditText.getText().toString());
            if (activity != null) {
                activity.finish();
            }
        });

        Button denyButton = (Button) dialogView.findViewById(R.id.denyButton);
        denyButton.setText(R.string.cancel);
        denyButton.setOnClickListener(view -> {
            DialogManager.completeCodeRequest(true, "");
            if (activity != null) {
                activity.finish();
            }
        });
    }
}
