/*
 * Shows one dialog at a time for the requests that SupportDialogHelper launches. onCreate builds a
 * DialogPresenter around this activity and hands it the launch extras plus any shared clip data.
 * The DialogView show methods then swap the matching fragment into the container. The activity
 * finishes itself when closeDialog is called, when a local cancel broadcast arrives, or at once if
 * it was started without extras. The cancel receiver stays registered from onCreate until
 * onDestroy.
 */
package com.normerel.sdk.presentation.ui.view.dialog;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.normerel.sdk.R;
import com.normerel.sdk.presentation.ui.presenter.dialog.DialogPresenter;
import com.normerel.sdk.presentation.ui.presenter.dialog.DialogView;
import com.normerel.sdk.presentation.ui.view.common.BaseDialogActivity;
import com.normerel.sdk.presentation.ui.view.dialog.fragment.CodePickerDialogFragment;
import com.normerel.sdk.presentation.ui.view.dialog.fragment.ConfirmationDialogFragment;
import com.normerel.sdk.presentation.ui.view.dialog.fragment.GeneralRequestDialogFragment;
import com.normerel.sdk.presentation.ui.view.dialog.fragment.filetransfer.DownloadFileRequestDialogFragment;
import com.normerel.sdk.presentation.ui.view.dialog.fragment.filetransfer.FileTransferDialogFragment;

import org.jetbrains.annotations.Nullable;

/**
 * <p>Implementation of {@link DialogView} that used to show dialogs.</p>
 *
 */
public class DialogViewActivity extends BaseDialogActivity implements DialogView {

    /**
     * Created in onCreate with this activity as its view, then given the launch extras and clip
     * data through resolveDialog.
     */
    private DialogPresenter presenter;
    /**
     * Set by registerDismissReceiver in onCreate; onDestroy unregisters it and clears the field.
     */
    private BroadcastReceiver dismissReceiver;

    /**
     * Returns clip data only when the launch intent's action is ACTION_SEND, and null otherwise;
     * intents built by SupportDialogHelper set no action, so they always get null here.
     */
    private ClipData checkClipData() {

        Intent i = this.getIntent();

        if (Intent.ACTION_SEND.equals(this.getIntent().getAction())) {
            return i.getClipData();
        }

        return null;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dialog);

        // The receiver finishes this activity on any DIALOG_CANCEL_ACTION broadcast, such as the
        // one sent by SupportDialogHelper.declineRequestDialog.
        registerDismissReceiver();
        presenter = new DialogPresenter(this);

        // Every launch from SupportDialogHelper carries at least the dialog type extra; with no
        // extras there is nothing to resolve, so the activity closes at once.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {

            ClipData clipData = checkClipData();
            presenter.resolveDialog(bundle, clipData);

            // A tap outside the window no longer finishes the activity, so the dialog isn't
            // dropped by an accidental touch before it is answered.
            setFinishOnTouchOutside(false);

        } else {
            finish();
        }
    }

    @Override
    public void closeDialog() {
        finish();
    }

    @Override
    protected void onDestroy() {
        // Clearing the field after unregistering drops the reference to the anonymous receiver,
        // which holds this activity.
        if (dismissReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(dismissReceiver);
            dismissReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * <p>Listens on <b>dismiss</b> event which is used to close dialog view.</p>
     */
    private void registerDismissReceiver() {
        IntentFilter intentFilter = new IntentFilter(SupportDialogHelper.DIALOG_CANCEL_ACTION);
        // Any broadcast that matches the filter closes the activity; the intent's extras are
        // ignored.
        dismissReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(dismissReceiver, intentFilter);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void showFileDownloadRequestDialog(Bundle bundle) {
        DownloadFileRequestDialogFragment dialogFragment =
                DownloadFileRequestDialogFragment.newInstance(bundle);
        // Both file dialogs set the same window title; the other dialogs keep the title the
        // activity already has.
        setTitle(R.string.dialog_filetransfer_transfer);
        replaceFragment(dialogFragment);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void showFileTransferDialog(Bundle bundle) {
        FileTransferDialogFragment dialogFragment =
                FileTransferDialogFragment.newInstance(bundle);
        setTitle(R.string.dialog_filetransfer_transfer);
        replaceFragment(dialogFragment);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void showConfirmationDialog(Bundle bundle) {
        ConfirmationDialogFragment confirmationDialogFragment =
                ConfirmationDialogFragment.newInstance(bundle);

        replaceFragment(confirmationDialogFragment);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void showGeneralRequestDialog(Bundle bundle) {
        GeneralRequestDialogFragment generalRequestDialogFragment =
                GeneralRequestDialogFragment.newInstance(bundle);

        replaceFragment(generalRequestDialogFragment);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void showManualCodeDialog(Bundle bundle) {
        CodePickerDialogFragment codePickerDialogFragment =
                CodePickerDialogFragment.newInstance(bundle);

        replaceFragment(codePickerDialogFragment);
    }

    /**
     * <p>Replace fragment in container with new one.</p>
     *
     * @param dialogFragment - new dialog fragment to show.
     */
    private void replaceFragment(DialogFragment dialogFragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace removes whatever fragment is already in fragmentContainer, so a second show call
        // swaps the dialog instead of stacking it.
        transaction.replace(R.id.fragmentContainer, dialogFragment);
        // commit() runs the transaction asynchronously and throws IllegalStateException if the
        // activity has already saved its state.
        transaction.commit();
    }
}
