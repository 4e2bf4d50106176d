/*
 * Shows a one-button notice, inside the hosting activity, that a named viewer may now see the
 * screen. onCreateView reads the viewer name from the fragment arguments under
 * DialogManager.VIEWER_NAME_KEY. prepareConfirmationDialog then uses it to build the text. The OK
 * button only closes the host activity and reports nothing back.
 */
package com.normerel.sdk.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.normerel.sdk.R;
import com.normerel.sdk.overlay.WidgetStyle;

public class ConfirmationDialogFragment extends DialogFragment {

    /**
     * Set in onCreateView before the view is prepared; it stays null when the fragment has no
     * arguments.
     */
    private String mViewerName;

    public static ConfirmationDialogFragment newInstance(@NonNull Bundle args) {
        ConfirmationDialogFragment dialogFragment = new ConfirmationDialogFragment();
        dialogFragment.setArguments(args);

        return dialogFragment;
    }

    /**
     * Fills the inflated view and widens the host window. When the fragment has no context the
     * text is skipped, but the logo and the OK button are still wired.
     */
    private void prepareConfirmationDialog(View dialogView) {
        Context context = getContext();

        if (context != null) {
            // The viewer name follows a single space, so the title reads as the permission string,
            // a space, then the name.
            String tittle = context.getString(R.string.view_screen_permission) + " " + mViewerName;
            TextView viewerNameTextView;
            viewerNameTextView = (TextView) dialogView.findViewById(R.id.viewerNameTextView);
            viewerNameTextView.setText(tittle);
        }

        ImageView viewerLogoImageView = (ImageView) dialogView.findViewById(R.id.viewerLogoImageView);
        viewerLogoImageView.setImageBitmap(WidgetStyle.getOverlayIcon());

        Button okButton = (Button) dialogView.findViewById(R.id.okButton);
        okButton.setOnClickListener(view -> {
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        });

        // With no host activity there is no window to resize, so the method stops here.
        Activity host = getActivity();
        if (host == null) {
            return;
        }

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window window = host.getWindow();
        if (window != null) {
            // Copying the current attributes first keeps every other window setting and changes
            // only the width, to the full parent width.
            layoutParams.copyFrom(window.getAttributes());
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(layoutParams);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View customDialogView = inflater.inflate(R.layout.dialog_confirmation, container, false);

        Bundle args = getArguments();
        if (args != null) {
            mViewerName = args.getString(DialogManager.VIEWER_NAME_KEY);
        }

        prepareConfirmationDialog(customDialogView);

        return customDialogView;
    }
}
