/*
 * Hosts one dialog fragment per launch, chosen from the intent extras. onCreate reads FEATURE_KEY,
 * processDialog maps it to a fragment, and replaceFragment places that fragment in the activity's
 * container. An intent with no feature key but with ACTION_SEND clip data is treated as a file
 * transfer. The extras bundle becomes the fragment's arguments unchanged, so each fragment reads
 * the same keys DialogManager wrote.
 */
package com.normerel.sdk.dialog;

import android.content.ClipData;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.normerel.sdk.R;
import com.normerel.sdk.filetransfer.FileRequestDialogFragment;
import com.normerel.sdk.filetransfer.FileTransferDialogFragment;

public class DialogActivity extends BaseDialogActivity {

    /**
     * Set in onCreate before any dialog is shown; replaceFragment depends on it.
     */
    private FragmentManager mFragmentManager;

    /**
     * Returns the shared clip only for ACTION_SEND intents and null otherwise; a null result makes
     * onCreate show nothing.
     */
    private ClipData checkActionSend() {
        Intent i = getIntent();
        String action = getIntent().getAction();

        if (Intent.ACTION_SEND.equals(action)) {
            return i.getClipData();
        }
        return null;
    }

    /**
     * The remote request and the four general types all go to the same fragment, which branches on
     * FEATURE_KEY again itself. A type matching no case adds no fragment and leaves the activity's
     * container empty.
     */
    private void processDialog(String dialogType, Bundle args) {

        switch (dialogType) {
            case DialogManager.REMOTE_ASSIST_REQUEST: {
                showGeneralRequestDialog(args);
                break;
            }
            case "end_session":
            case "try_again":
            case "connect_failed":
            case "ask": {
                showGeneralRequestDialog(args);
                break;
            }
            case "file_request": {
                showFileDownloadRequestDialog(args);
                break;
            }
            case "file_transfer": {
                showFileTransferDialog(args);
                break;
            }
            case "code": {
                showManualCodeDialog(args);
                break;
            }
            case "confirmation": {
                showConfirmationDialog(args);
                break;
            }

        }
    }

    /**
     * Adding a dialog fragment into a container, rather than through show(), puts its view inside
     * this activity's layout. replace removes any fragment already there, so only one dialog is on
     * screen at a time.
     */
    private void replaceFragment(DialogFragment fragment) {
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        transaction.replace(R.id.fragmentContainer, fragment);
        transaction.commit();
    }

    private void showConfirmationDialog(Bundle arguments) {
        ConfirmationDialogFragment fragment = ConfirmationDialogFragment.newInstance(arguments);
        replaceFragment(fragment);
    }

    private void showFileDownloadRequestDialog(Bundle arguments) {
        FileRequestDialogFragment fragment = FileRequestDialogFragment.newInstance(arguments);
        // Both file dialogs set the activity title; the other dialogs keep the default title.
        setTitle(R.string.file_transfer);
        replaceFragment(fragment);
    }

    private void showFileTransferDialog(Bundle arguments) {
        FileTransferDialogFragment fileTransferDialogFragment = FileTransferDialogFragment.newInstance(arguments);
        setTitle(R.string.file_transfer);
        replaceFragment(fileTransferDialogFragment);
    }

    private void showGeneralRequestDialog(Bundle arguments) {
        GeneralRequestDialogFragment fragment = GeneralRequestDialogFragment.newInstance(arguments);
        replaceFragment(fragment);
    }

    private void showManualCodeDialog(Bundle arguments) {
        ManualCodeDialogFragment fragment = ManualCodeDialogFragment.newInstance(arguments);
        replaceFragment(fragment);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog);

        mFragmentManager = getSupportFragmentManager();
        String featureType = null;

        Bundle args = getIntent().getExtras();

        if (args != null) {
            featureType = args.getString(DialogManager.FEATURE_KEY);
        }

        if (featureType != null) {
            processDialog(featureType, args);
        } else {
            // No feature key was given, so check whether the activity was opened as a share
            // target.
            ClipData clip = checkActionSend();

            if (clip != null) {
                Bundle arguments = new Bundle();
                arguments.putString(DialogManager.FEATURE_KEY, "file_transfer");
                // The shared ClipData is stored under "file". DialogManager uses the same key for
                // a serializable file description, but only for file requests, which go to a
                // different fragment.
                arguments.putParcelable("file", clip);

                showFileTransferDialog(arguments);
            }
        }

        // Touches outside the window do not finish the activity, so a stray touch cannot dismiss a
        // pending request.
        setFinishOnTouchOutside(false);
    }
}
