/*
 * Shows a confirmation dialog naming the viewer passed in the "viewer_name" argument, and finishes
 * the hosting activity when OK is pressed. onCreateView reads the name from the arguments before
 * prepareConfirmationDialog formats it into the string resource. The last step widens the hosting
 * activity's window to full width.
 */
package com.normerel.sdk.presentation.ui.view.dialog.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.normerel.sdk.R;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ConfirmationDialogFragment extends DialogFragment {

    /**
     * This is null when there are no arguments or the key is missing, and it is then passed
     * unchanged to the format string.
     */
    private String viewerName;

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_confirmation, container, false);
        Bundle args = getArguments();
        if(args != null) {
            this.viewerName = args.getString("viewer_name");
        }
        prepareConfirmationDialog(rootView);
        return rootView;
    }


    public static ConfirmationDialogFragment newInstance(@NotNull Bundle parameters) {
        ConfirmationDialogFragment customDialog = new ConfirmationDialogFragment();
        customDialog.setArguments(parameters);
        return customDialog;
    }

    private void prepareConfirmationDialog(View fragmentRootView) {
        Context context = getContext();
        if (context != null) {
            // Without a context the title keeps its layout text, because the resource lookup needs
            // one.
            String textToDisplay = context.getString(R.string.dialog_confirmation_screen_permission, viewerName);
            TextView title = fragmentRootView.findViewById(R.id.viewerNameTextView);
            title.setText(textToDisplay);
        }

        ImageView viewerLogo = fragmentRootView.findViewById(R.id.viewerLogoImageView);

        Button okButton = fragmentRootView.findViewById(R.id.okButton);
        // Pressing OK sends no result; it only finishes the host activity.
        okButton.setOnClickListener((v) -> {
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        });

        //make dialog match parent width
        Activity activity = getActivity();
        // A detached fragment skips the width change, but the OK listener set above is already in
        // place.
        if (activity == null) {
            return;
        }
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window window = activity.getWindow();
        if (window != null) {
            // The current attributes are copied first so every other window setting is kept and
            // only the width changes.
            layoutParams.copyFrom(window.getAttributes());
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(layoutParams);
        }
    }
}
