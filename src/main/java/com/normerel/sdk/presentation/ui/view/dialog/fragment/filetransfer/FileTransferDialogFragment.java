/*
 * Lets the user pick files with the system document picker, sends their URIs as strings in a local
 * "file_transfer" broadcast, then finishes the hosting activity. onCreateView inflates the layout
 * and creates a FileTransferDialogPresenter with this fragment as its view; prepareDialog then
 * shows or hides the send and downloads buttons. A "file" ClipData argument skips the picker and
 * is sent as soon as the view exists. Picker results come back through onActivityResult and, like
 * the argument, reach sendPickedFiles through processClipData or processUri.
 */
package com.normerel.sdk.presentation.ui.view.dialog.fragment.filetransfer;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.normerel.sdk.R;
import com.normerel.sdk.data.permission.AndroidPermissionProvider;
import com.normerel.sdk.data.permission.callback.PermissionResultCallback;
import com.normerel.sdk.presentation.ui.presenter.dialog.filetransfer.FileTransferDialogPresenter;
import com.normerel.sdk.presentation.ui.presenter.dialog.filetransfer.FileTransferDialogView;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FileTransferDialogFragment extends DialogFragment implements FileTransferDialogView {

    /**
     * Ties the picker launched in showAndroidFilePicker to its result in onActivityResult.
     */
    private static final int READ_REQUEST_CODE = 100;

    private FileTransferDialogPresenter presenter;
    /**
     * Kept so prepareDialog can find the buttons. It is null until onCreateView runs, so
     * prepareDialog must not be called before then.
     */
    private View view;

    public static FileTransferDialogFragment newInstance(@NotNull Bundle parameters) {
        FileTransferDialogFragment customDialog = new FileTransferDialogFragment();
        customDialog.setArguments(parameters);
        return customDialog;
    }

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.activity_dialog_file_transfer, container, false);
        presenter = new FileTransferDialogPresenter(this);
        return view;
    }

    @Override
    public void onViewCreated(@NotNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // A missing "file" entry gives null, which processClipData ignores, so the dialog
            // stays open for manual picking.
            ClipData clipData = args.getParcelable("file");
            processClipData(clipData);
        }
    }

    @Override
    public void prepareDialog(boolean enableViewDownloads, boolean enableSendFiles) {
        final Button sendFileBtn = view.findViewById(R.id.sendFileBtn);

        if (enableSendFiles) {
            sendFileBtn.setVisibility(View.VISIBLE);
            sendFileBtn.setOnClickListener((v) -> {
                pickFile();
            });
        } else {
            sendFileBtn.setVisibility(View.GONE);
        }

        final Button viewDownloadsBtn = view.findViewById(R.id.viewDownloadsBtn);
        if (enableViewDownloads) {
            viewDownloadsBtn.setVisibility(View.VISIBLE);
            viewDownloadsBtn.setOnClickListener((v) -> {
                // Opens the system downloads list; this dialog is not closed here.
                Intent intent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
                startActivity(intent);
            });
        } else {
            viewDownloadsBtn.setVisibility(View.GONE);
        }

        Button cancelBtn = view.findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener((v) -> closeDialog());
    }

    /**
     * With storage access the picker opens directly. Otherwise access is requested first, and a
     * denial only shows a toast and leaves the dialog open.
     */
    private void pickFile() {
        try {
            if (AndroidPermissionProvider.hasStorageAccess(getContext())) {
                showAndroidFilePicker();
            } else {
                AndroidPermissionProvider.askFileStorage(getContext(), new PermissionResultCallback() {
                    @Override
                    public void onDenied() {
                        Toast.makeText(getContext(), "Storage permission wasn't granted", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onGranted() {
                        showAndroidFilePicker();
                    }
                });
            }
        } catch (ActivityNotFoundException exception) {
            // No activity could handle the request, so the dialog is closed instead of leaving a
            // button that does nothing.
            closeDialog();
        }
    }

    /**
     * Each entry is a URI string; for example, two picked documents give a two-element "files"
     * array. The dialog closes even when no context was available for the broadcast.
     */
    private void sendPickedFiles(List<String> files) {
        Context context = getContext();
        if (context != null) {
            Intent intent = new Intent("file_transfer");
            intent.putExtra("files", files.toArray(new String[0]));
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
        closeDialog();
    }

    private void showAndroidFilePicker() {
        Intent filesSelector = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        // Allows several documents of any MIME type to be picked at once.
        filesSelector.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        filesSelector.setType("*/*");
        startActivityForResult(filesSelector, READ_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker, a different request code or null data sends nothing and leaves the
        // dialog open.
        if (requestCode == READ_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            // The ClipData is handled when present; otherwise the single URI is sent on its own.
            if(data.getClipData() != null) {
                processClipData(data.getClipData());
            } else if(data.getData() != null) {
                processUri(data.getData());
            }
        }
    }

    /**
     * Items are sent in ClipData order, and a null ClipData sends nothing and leaves the dialog
     * open.
     */
    public void processClipData(ClipData clipData) {
        if (clipData != null) {
            List<String> files = new ArrayList<>();
            for (int i = 0; i < clipData.getItemCount(); i++) {
                ClipData.Item item = clipData.getItemAt(i);
                Uri uri = item.getUri();
                files.add(uri.toString());
            }
            sendPickedFiles(files);
        }
    }

    public void processUri(Uri uri) {
        List<String> files = new ArrayList<>();
        files.add(uri.toString());
        sendPickedFiles(files);
    }

    @Override
    public void closeDialog() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }
}
