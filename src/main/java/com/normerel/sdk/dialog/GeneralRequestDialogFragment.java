/*
 * Two-button request dialog for the ask, try-again, connect-failed, end-session and remote assist
 * request types. onCreateView inflates the layout and initView binds the title, message and both
 * buttons. The FEATURE_KEY argument then selects one prepare method, which sets the texts and
 * click handlers. Every handler finishes the host activity, and most also report the choice
 * through DialogManager, SupportHelper or SupportHelperInternal. onDestroy reports a cancellation
 * for the types that hold a pending callback, so closing without a button press still clears it.
 */
package com.normerel.sdk.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.normerel.sdk.R;
import com.normerel.sdk.SupportHelper;
import com.normerel.sdk.overlay.IntentManager;
import com.normerel.sdk.support.ScreenShareActivity;
import com.normerel.sdk.support.SupportHelperInternal;

public class GeneralRequestDialogFragment extends DialogFragment {

    private TextView mDialogText;
    private TextView mDialogTittle;
    private Button mAcceptButton;
    private Button mCancelButton;
    /**
     * Cached in onAttach, which runs before onCreateView, so the prepare methods and click
     * handlers can use it.
     */
    private Activity mActivity;

    private String mTittle;
    private String mMessage;
    /**
     * Kept from the arguments so that onDestroy knows which cancellation to report.
     */
    private String mDialogType;

    /**
     * A package name containing the fixed plugin prefix gets a fixed vendor name; any other
     * package gets the default vendor string.
     */
    private String getPluginVendor(String pluginPackage) {
        if (pluginPackage.contains("com.normerel.plugin.samsung")) {
            return "Samsung";
        }
        return getString(R.string.default_vendor);
    }

    /**
     * Must run before any prepare method, since each of them writes into these views.
     */
    private void initView(View dialogView) {
        mDialogTittle = (TextView) dialogView.findViewById(R.id.dialogTittle);
        mDialogText = (TextView) dialogView.findViewById(R.id.dialogText);
        mAcceptButton = (Button) dialogView.findViewById(R.id.acceptButton);
        mCancelButton = (Button) dialogView.findViewById(R.id.denyButton);
    }

    public static GeneralRequestDialogFragment newInstance(@NonNull Bundle args) {
        GeneralRequestDialogFragment dialogFragment = new GeneralRequestDialogFragment();
        dialogFragment.setArguments(args);

        return dialogFragment;
    }

    /**
     * The message combines the viewer name with this app's label from getAppLabel. Allow and deny
     * both finish first and then report an uncancelled result, so the stored callback either
     * starts the session or receives onFailure.
     */
    private void prepareAskDialog(Bundle arguments) {
        String viewerName = arguments.getString(DialogManager.VIEWER_NAME_KEY);
        String brandeName = getAppLabel();
        mMessage = getString(R.string.view_screen_request, viewerName, brandeName);
        mDialogText.setText(mMessage);

        mAcceptButton.setText(R.string.allow);
        mAcceptButton.setOnClickListener(view -> {
            if (mActivity != null) {
                mActivity.finish();
            }
            DialogManager.completeScreenShareStart(false, true);
        });

        mCancelButton.setText(R.string.deny);
        mCancelButton.setOnClickListener(view -> {
            if (mActivity != null) {
                mActivity.finish();
            }
            DialogManager.completeScreenShareStart(false, false);
        });
    }

    /**
     * One-button error dialog: its only action ends the session, and the second button is hidden.
     * No DialogManager callback is stored for this type, so onDestroy reports nothing.
     */
    private void prepareConnectFailedDialog(Bundle arguments) {
        mTittle = arguments.getString("tittle_key");
        mMessage = arguments.getString("message_key");
        mDialogTittle.setText(mTittle);
        mDialogText.setText(mMessage);

        mAcceptButton.setText(R.string.end_session);
        mAcceptButton.setOnClickListener(view -> {
            if (mActivity != null) {
                mActivity.finish();
            }
            SupportHelper.getInstance().endSession();
        });

        mCancelButton.setVisibility(View.GONE);
    }

    private void prepareEndSessionDialog(Bundle arguments) {
        mMessage = arguments.getString("message_key");
        mDialogText.setText(mMessage);

        int colorBluePrimary = getResources().getColor(R.color.blue);
        mAcceptButton.setText(R.string.btn_end);
        mAcceptButton.setTextColor(colorBluePrimary);
        // Ends the session, finishes, then runs the stop callback. finish only schedules
        // destruction, so completeSessionStop(true) runs before onDestroy's
        // completeSessionStop(false), which then finds the callback already cleared.
        mAcceptButton.setOnClickListener(view -> {
            SupportHelper.getInstance().endSession();
            if (mActivity != null) {
                mActivity.finish();
            }
            DialogManager.completeSessionStop(true);
        });

        int colorDarkGrey = getResources().getColor(R.color.darkGrey);
        mCancelButton.setText(R.string.cancel);
        mCancelButton.setTextColor(colorDarkGrey);
        mCancelButton.setOnClickListener(view -> {
            if (mActivity != null) {
                mActivity.finish();
            }
            DialogManager.completeSessionStop(false);
        });
    }

    /**
     * Asks the user to grant the assist mode given in "assist_mode". Mode 2 without an available
     * plugin becomes an offer to get the plugin. Otherwise mode 1 is labelled laser pointer and
     * mode 2 remote control, and any other mode leaves the label empty. A missing viewer name
     * falls back to the viewer_name string, and a missing app package name to the default_app_name
     * string.
     */
    private void prepareRemoteControlRequestDialog(Bundle arguments) {
        String emptyString = getString(R.string.viewer_name);
        String viewerName = getString(R.string.default_app_name);
        String laserPointerLabel = "";
        int assistMode = arguments.getInt("assist_mode");
        String appName = arguments.getString(DialogManager.VIEWER_NAME_KEY, emptyString);
        String pluginPackage = arguments.getString("package_name", "");
        String packageName = arguments.getString("app_package_name", viewerName);

        // With no host activity there is nothing to finish or launch from, so the permission is
        // refused at once.
        if (mActivity == null) {
            SupportHelperInternal.getInstance().remoteControlPermission(false);
            return;
        }

        if (assistMode == 2 && !SupportHelper.getInstance().pluginAvailable()) {
            String pluginVendor = getPluginVendor(pluginPackage);
            String pluginUpdateText = getResources().getString(R.string.remote_unsupported, appName, pluginVendor);
            mDialogText.setText(pluginUpdateText);

            mAcceptButton.setText(R.string.proceed);
            mAcceptButton.setOnClickListener(view -> {
                // Passes the plugin package to IntentManager.launchPluginMarketIntent and closes;
                // this button sends no permission result.
                IntentManager.launchPluginMarketIntent(mActivity, pluginPackage);
                mActivity.finish();
            });

            mCancelButton.setText(R.string.cancel);
            mCancelButton.setOnClickListener(view -> {
                SupportHelperInternal.getInstance().remoteControlPermission(false);
                mActivity.finish();
            });
        } else {
            if (assistMode == 1) {
                laserPointerLabel = mActivity.getString(R.string.laser_pointer);
            }
            if (assistMode == 2) {
                laserPointerLabel = mActivity.getString(R.string.remote_control);
            }

            String message = getString(R.string.lp_request, appName, laserPointerLabel, packageName);
            mDialogText.setText(message);

            // From Android 6.0 (M), drawing over other apps needs its own permission. If that
            // permission is missing, ScreenShareActivity.requestOverlay is called with the remote
            // request type instead of granting now. Before M, or when the permission is already
            // held, the grant is reported directly.
            mAcceptButton.setOnClickListener(view -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.canDrawOverlays(mActivity)) {
                        ScreenShareActivity.requestOverlay(mActivity, DialogManager.REMOTE_ASSIST_REQUEST);
                    } else {
                        SupportHelperInternal.getInstance().remoteControlPermission(true);
                    }
                } else {
                    SupportHelperInternal.getInstance().remoteControlPermission(true);
                }
                mActivity.finish();
            });

            mCancelButton.setOnClickListener(view -> {
                SupportHelperInternal.getInstance().remoteControlPermission(false);
                mActivity.finish();
            });

        }
    }

    /**
     * Works like the ask dialog but shows a caller-given title and message. Try again reports
     * allow, so the stored callback goes to startSession once more. The cancel button is made
     * visible explicitly.
     */
    private void prepareTryAgainDialog(Bundle arguments) {
        mTittle = arguments.getString("tittle_key");
        mMessage = arguments.getString("message_key");
        mDialogTittle.setText(mTittle);
        mDialogText.setText(mMessage);

        mAcceptButton.setText(R.string.try_again);
        mAcceptButton.setOnClickListener(view -> {
            if (mActivity != null) {
                mActivity.finish();
            }
            DialogManager.completeScreenShareStart(false, true);
        });

        mCancelButton.setVisibility(View.VISIBLE);
        mCancelButton.setText(R.string.cancel);
        mCancelButton.setOnClickListener(view -> {
            if (mActivity != null) {
                mActivity.finish();
            }
            DialogManager.completeScreenShareStart(false, false);
        });
    }

    /**
     * Looks up this app's own package through PackageManager and returns its user-visible label.
     * With no context, or when the lookup throws, it returns the default_app_name string instead.
     */
    public String getAppLabel() {
        Context context = getContext();
        String applicationName = getString(R.string.default_app_name);

        if (context != null) {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo;

            try {
                applicationInfo = packageManager.getApplicationInfo(context.getApplicationInfo().packageName, 0);
                if (applicationInfo != null) {
                    applicationName = packageManager.getApplicationLabel(applicationInfo).toString();
                }
            } catch(PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        return applicationName;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast needs the host context to be an Activity, as DialogActivity is.
        mActivity = (Activity) context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View customDialogView = inflater.inflate(R.layout.fragment_request_dialog, container, false);
        initView(customDialogView);

        // With no arguments, no type or an unknown type, the layout is returned without any texts
        // or handlers set.
        Bundle args = getArguments();
        if (args != null) {
            mDialogType = args.getString(DialogManager.FEATURE_KEY);
            if (mDialogType != null) {
                switch (mDialogType) {
                    case "connect_failed":
                        prepareConnectFailedDialog(args);
                        break;
                    case "try_again":
                        prepareTryAgainDialog(args);
                        break;
                    case "ask":
                        prepareAskDialog(args);
                        break;
                    case "end_session":
                        prepareEndSessionDialog(args);
                        break;
                    case DialogManager.REMOTE_ASSIST_REQUEST:
                        prepareRemoteControlRequestDialog(args);
                        break;
                }
            }
        }

        return customDialogView;
    }

    /**
     * Runs on every destruction, including after a button press. For end-session it reports no
     * stop, and for try-again and ask it reports a cancellation. Either call acts only on a
     * callback that is still pending, so one a button already completed is not reported twice.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mDialogType == null) {
            return;
        }

        if (mDialogType.equals("end_session")) {
            DialogManager.completeSessionStop(false);
        }
        if (mDialogType.equals("try_again") ||
                mDialogType.equals("ask")) {
            DialogManager.completeScreenShareStart(true, false);
        }
    }

}
