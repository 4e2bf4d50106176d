/*
 * Shows one of six request dialogs, chosen by the "dialog_type_key" argument. The user's answer
 * goes out as a local broadcast whose action is the dialog type and whose boolean "dialog_result"
 * extra is the answer. onCreateView binds the shared title, text and two buttons, then a prepare
 * method for the type fills in the text and wires the buttons to sendDialogResult. Every answer
 * finishes the hosting activity, and the resultSent flag keeps onDestroy from answering again
 * after a click.
 */
package com.normerel.sdk.presentation.ui.view.dialog.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.normerel.sdk.R;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GeneralRequestDialogFragment extends DialogFragment {

    /**
     * Set in onAttach and used for string lookups and for finishing. The host context must be an
     * Activity, or the cast there throws ClassCastException.
     */
    private Activity activity;
    private TextView dialogTittle;
    private TextView dialogText;
    private Button acceptButton;
    private Button cancelButton;
    private String tittle;
    private String message;
    private String dialogType;
    /**
     * Set before any broadcast, so the onDestroy that follows activity.finish() sends nothing
     * more.
     */
    private boolean resultSent;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (Activity) context;
    }

    @Override
    @Nullable
    public View onCreateView(@NotNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_request_dialog, container, false);

        // The views must be bound before the switch, because every prepare method writes to these
        // fields.
        initView(view);

        Bundle parameters = getArguments();

        if (parameters != null) {
            dialogType = parameters.getString("dialog_type_key");

            // An unknown or missing type leaves the layout as inflated, and this class sets no
            // listener on either button.
            if (dialogType != null) {
                switch (dialogType) {
                    case "ask":
                        prepareAskDialog(parameters);
                        break;

                    case "connect_failed":
                        prepareConnectFailedDialog(parameters);
                        break;

                    case "try_again":
                        prepareTryAgainDialog(parameters);
                        break;

                    case "remote_request":
                        prepareRemoteControlRequestDialog(parameters);
                        break;
                    case "plugin_request":
                        preparePluginInstallRequestDialog(parameters);
                        break;

                    case "end_session":
                        prepareEndSessionDialog(parameters);
                        break;
                }
            }
        }
        return view;
    }

    private void initView(View fragmentRootView) {
        dialogTittle = fragmentRootView.findViewById(R.id.dialogTittle);
        dialogText = fragmentRootView.findViewById(R.id.dialogText);
        acceptButton = fragmentRootView.findViewById(R.id.acceptButton);
        cancelButton = fragmentRootView.findViewById(R.id.denyButton);
    }

    public static GeneralRequestDialogFragment newInstance(@NotNull Bundle parameters) {
        GeneralRequestDialogFragment customDialog = new GeneralRequestDialogFragment();
        customDialog.setArguments(parameters);
        return customDialog;
    }

    private void prepareAskDialog(Bundle parameters) {
        String viewerName = parameters.getString("viewer_name");
        String appArg = getAppLabel();

        // A missing viewer_name reaches the format string as null, unlike the remote and plugin
        // dialogs, which fall back to default_viewer_name.
        message = getString(R.string.dialog_request_screenshare_text, viewerName, appArg);

        dialogText.setText(message);

        acceptButton.setText(R.string.dialog_ask_allow);
        acceptButton.setOnClickListener((v) -> sendDialogResult("ask", true));

        cancelButton.setText(R.string.dialog_ask_deny);
        cancelButton.setOnClickListener((v) -> sendDialogResult("ask", false));
    }

    /**
     * The title and message come from the arguments. Because the cancel button is hidden, a click
     * can only answer true.
     */
    private void prepareConnectFailedDialog(Bundle parameters) {
        tittle = parameters.getString("tittle");
        message = parameters.getString("message");

        dialogTittle.setText(tittle);
        dialogText.setText(message);

        acceptButton.setText(R.string.dialog_connect_failed_btn_end_session);
        acceptButton.setOnClickListener((v) -> sendDialogResult("connect_failed", true));
        cancelButton.setVisibility(View.GONE);
    }

    private void prepareEndSessionDialog(Bundle parameters) {
        message = parameters.getString("message");
        dialogText.setText(message);

        // The end-session buttons get explicit text colours, while the other dialog types keep the
        // layout's colours.
        int acceptColor = getResources().getColor(R.color.blue);
        acceptButton.setText(R.string.dialog_end_session_btn_end);
        acceptButton.setTextColor(acceptColor);
        acceptButton.setOnClickListener((v) -> sendDialogResult("end_session", true));

        int cancelColor = getResources().getColor(R.color.darkGrey);
        cancelButton.setText(R.string.btn_cancel);
        cancelButton.setTextColor(cancelColor);
        cancelButton.setOnClickListener((v) -> sendDialogResult("end_session", false));
    }

    private void preparePluginInstallRequestDialog(Bundle parameters) {
        acceptButton.setOnClickListener((v) -> sendDialogResult("plugin_request", true));
        cancelButton.setOnClickListener((v) -> sendDialogResult("plugin_request", false));

        // The defaults apply only when a key is absent or maps to null; a missing vendor then
        // appears as an empty string in the text.
        String viewerName = parameters.getString("viewer_name", getString(R.string.default_viewer_name));
        String vendorName = parameters.getString("vendor", "");

        String text = getResources().getString(R.string.dialog_text_plugin_install_request, viewerName, vendorName);
        dialogText.setText(text);

        acceptButton.setText(R.string.btn_proceed);
        cancelButton.setText(R.string.btn_cancel);
    }

    private void prepareRemoteControlRequestDialog(Bundle parameters) {
        acceptButton.setOnClickListener((v) -> sendDialogResult("remote_request", true));
        cancelButton.setOnClickListener((v) -> sendDialogResult("remote_request", false));

        // getInt returns 0 when the key is absent. For example, assist_mode 3 or a missing key
        // leaves assistModeName empty, so the text is formatted with "" in that slot.
        int assistModeType = parameters.getInt("assist_mode");
        String viewerName = parameters.getString("viewer_name", getString(R.string.default_viewer_name));
        String appName = getAppLabel();

        String assistModeName = "";

        // 1: laser pointer
        if (assistModeType == 1) {
            assistModeName = activity.getString(R.string.feature_laser_pointer);
        }

        // 2: remote control
        if (assistModeType == 2) {
            assistModeName = activity.getString(R.string.feature_remote_control);
        }

        String text = getString(R.string.dialog_text_remote_control_request, viewerName, assistModeName, appName);
        dialogText.setText(text);
    }

    /**
     * Starts from default_app_name and replaces it with the package manager's label for this app's
     * own package. A NameNotFoundException prints its trace and keeps the default, and so does a
     * null context.
     */
    private String getAppLabel() {
        String appLabel;
        Context context = getContext();
        appLabel = getString(R.string.default_app_name);

        if (context != null) {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = null;
            try {
                ai = pm.getApplicationInfo(context.getApplicationInfo().packageName, 0);
                if (ai != null) {
                    appLabel = pm.getApplicationLabel(ai).toString();
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return appLabel;
    }

    private void prepareTryAgainDialog(Bundle parameters) {
        tittle = parameters.getString("tittle");
        message = parameters.getString("message");

        dialogTittle.setText(tittle);
        dialogText.setText(message);

        acceptButton.setText(R.string.dialog_try_again_btn);
        acceptButton.setOnClickListener((v) -> sendDialogResult("try_again", true));

        // Made visible explicitly, unlike connect_failed, which hides it.
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setText(R.string.btn_cancel);

        cancelButton.setOnClickListener((v) -> sendDialogResult("try_again", false));
    }

    /**
     * Receivers can tell dialogs apart only by the action string, because the intent carries just
     * the boolean.
     */
    private void sendDialogResult(String action, boolean result) {
        resultSent = true;
        Intent intent = new Intent(action);
        intent.putExtra("dialog_result", result);

        Context localBroadcastContext = getContext();
        if (localBroadcastContext != null) {
            LocalBroadcastManager.getInstance(localBroadcastContext).sendBroadcast(intent);
        }

        // Finishing the activity after the broadcast also destroys this fragment, which is what
        // brings onDestroy into play.
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Destruction sends a negative result for end_session, try_again and ask, so the sender is
     * answered even without a click. Nothing is sent here once a result has already been sent.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // A null type means onCreateView found no type to set up, so there is no sender to answer.
        if (dialogType == null || resultSent) {
            return;
        }

        if (dialogType.equals("end_session")) {
            sendDialogResult("end_session", false);
        }

        // try_again and ask are each reported here under their own action.
        if (dialogType.equals("try_again") || dialogType.equals("ask")) {
            sendDialogResult(dialogType, false);
        }
    }
}
