package com.normerel.sdk.presentation.ui.view.dialog.fragment.filetransfer;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.normerel.sdk.R;
import com.normerel.sdk.SupportHelper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Asks whether to accept a file from the viewer. The "file_request" broadcast carries an int
 * "dialog_result": 1 accepts this file, 0 declines it, -1 accepts all.
 */
public class DownloadFileRequestDialogFragment extends DialogFragment implements View.OnClickListener {

    private String viewerName;
    private String fileName;
    public static final String FILE_KEY = "file";
    public static final int PERMISSION_REQUEST_CODE = 101;

    @Override
    @Nullable
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dialog_file_approve, container, false);
        prepareFileRequestDialog(rootView);

        return rootView;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read in onCreate so the fields are set before onCreateView formats the
        // message.
        String defaultName = getString(R.string.default_viewer_name);

        Bundle args = getArguments();
        if(args != null) {
            viewerName = args.getString("viewer_name", defaultName);
            fileName = args.getString(FILE_KEY);
        } else {
            // Without arguments the host activity is finished, yet onCreateView can still run with
            // viewerName and fileName null.
            Activity activity = getActivity();
            if(activity != null) {
                activity.finish();
            }
        }
    }

    public static DownloadFileRequestDialogFragment newInstance(@NotNull Bundle parameters) {
        DownloadFileRequestDialogFragment customDialog = new DownloadFileRequestDialogFragment();
        customDialog.setArguments(parameters);
        return customDialog;
    }

    private void prepareFileRequestDialog(View fragmentRootView) {
        View acceptFileBtn = fragmentRootView.findViewById(R.id.acceptFileBtn);
        acceptFileBtn.setOnClickListener(this);

        View acceptAllBtn = fragmentRootView.findViewById(R.id.acceptAllBtn);
        acceptAllBtn.setOnClickListener(this);

        View declineFileBtn = fragmentRootView.findViewById(R.id.declineFileBtn);
        declineFileBtn.setOnClickListener(this);

        TextView dialogText = fragmentRootView.findViewById(R.id.dialogText);

        String text = getString(R.string.dialog_file_download_request_title, viewerName, fileName);
        dialogText.setText(text);
    }

    /**
     * Returns true only if write permission is already granted. Otherwise it starts a request and
     * returns false, so that click sends nothing and the user must tap again.
     */
    private boolean requestStoragePermissionIfNeeded() {
        Context context = getContext();

        if (context == null) {
            return false;
        }

        boolean hasStoragePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!hasStoragePermission) {
            requestStoragePermission();
        }
        return hasStoragePermission;
    }

    private void requestStoragePermission() {
        FragmentActivity activity = getActivity();
        if (activity != null) {

            // The overlay is hidden while the system permission prompt is on screen;
            // onRequestPermissionsResult shows it again.
            SupportHelper.getInstance().hideOverlay();

            // Read and write are both requested, but only write is checked before accepting.
            String[] permissions = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            // Requested through this fragment, so its onRequestPermissionsResult gets the reply.
            requestPermissions(permissions, PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent("file_request");
        if (v.getId() == R.id.acceptFileBtn) {
            if (!requestStoragePermissionIfNeeded()) {
                return;
            }
            intent.putExtra("dialog_result", 1);
        }

        if (v.getId() == R.id.declineFileBtn) {
            intent.putExtra("dialog_result", 0);
        }

        if (v.getId() == R.id.acceptAllBtn) {
            if (!requestStoragePermissionIfNeeded()) {
                return;
            }
            intent.putExtra("dialog_result", -1);
        }

        Activity activity = getActivity();
        if (activity != null) {
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
            activity.finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NotNull String[] permissions, @NotNull int[] grantResults) {

        //Re-enable overlay back
        SupportHelper.getInstance().showOverlay();

        // Only grantResults[0], the read permission, is checked. A denial finishes the activity
        // without sending any result.
        if (requestCode == PERMISSION_REQUEST_CODE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
                Toast.makeText(activity, "Storage permission wasn't granted", Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
