/*
 * Asks the user whether to accept one incoming file and reports the answer as a local broadcast.
 * onCreate reads the file and viewer name from the fragment arguments, and onCreateView shows them
 * in the dialog text. Each button tap goes to onClick, which puts the file and a decision code
 * into an APPROVE_FILE_DOWNLOAD_ACTION intent, sends it and finishes the host activity. Both
 * accept buttons first require storage permission; while it is missing they start a permission
 * request and send nothing.
 */
package com.normerel.sdk.filetransfer;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.normerel.sdk.R;
import com.normerel.sdk.SupportHelper;
import com.normerel.sdk.network.socket.dto.File;

public class FileRequestDialogFragment extends DialogFragment implements View.OnClickListener{

    /**
     * The receiver in FileTransferManager switches on the literals -1, 0 and 1 rather than on
     * these constants, so a change to any value here has to be made there too.
     */
    public static final int APPROVE_ALL = -1; // must differ from FILE_DENIED and FILE_APPROVED
    public static final int FILE_APPROVED = 1;
    public static final int FILE_DENIED = 0;

    /**
     * FileTransferManager registers its receiver for this action and also sends it itself, with
     * FILE_APPROVED, for files that arrive after an approve-all.
     */
    public static final String APPROVE_FILE_DOWNLOAD_ACTION = "com.normerel.sdk.filetransfer.APPROVE_FILE_DOWNLOAD_ACTION";

    public static final String FILE_KEY = "file";
    public static final String FILE_APPROVE_KEY = "file_approve"; // 0 - denied, 1 - approved, -1 - approve all

    public static final int PERMISSION_REQUEST_CODE = 101;
    private String mViewerName;
    private File mFile;

    public FileRequestDialogFragment() {
        // empty constructor
    }

    /**
     * @param args pass this parameters as arguments for this fragment
     * "file" - type {@link File} - requested file. Used to identify file in broadcast receiver,
     * "viewer_name_key" - type String - user description shown in the dialog
     */
    public static FileRequestDialogFragment newInstance(@NonNull Bundle args) {
        FileRequestDialogFragment fileRequestDialogFragment = new FileRequestDialogFragment();
        fileRequestDialogFragment.setArguments(args);

        return fileRequestDialogFragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_file_approve, container, false);
        prepareFileRequestDialog(view);
        return view;
    }

    /**
     * Runs before onCreateView, so mViewerName and mFile are set when the dialog text is built;
     * with no arguments at all the host activity is finished instead.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String resUserName = getString(R.string.viewer_name);

        Bundle args = getArguments();
        if(args != null){
            mViewerName = args.getString("viewer_name_key", resUserName);
            mFile = (File) args.getSerializable(FILE_KEY);
        }else {
            Activity activity = getActivity();
            if(activity != null){
                activity.finish();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The overlay hidden in requestStoragePermission is shown again for every result,
        // including results for other request codes.
        SupportHelper.getInstance().showOverlay();
        if(requestCode == PERMISSION_REQUEST_CODE){
            // Only the first result is checked, and it belongs to READ_EXTERNAL_STORAGE, the first
            // permission requested. When it is granted nothing is sent and the dialog stays open,
            // so the user has to tap the accept button again.
            if(grantResults[0] == PackageManager.PERMISSION_DENIED){
                Activity activity = getActivity();
                if(activity != null){
                    activity.finish();
                    Toast.makeText(activity, "Storage permission wasn't granted", Toast.LENGTH_SHORT).show();
                }
            }
        }else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void prepareFileRequestDialog(View view){
        View acceptFileButton = view.findViewById(R.id.acceptFileBtn);
        View acceptAllButton = view.findViewById(R.id.acceptAllBtn);
        View declineFileButton = view.findViewById(R.id.declineFileBtn);
        TextView dialogText = (TextView) view.findViewById(R.id.dialogText);

        acceptFileButton.setOnClickListener(this);
        acceptAllButton.setOnClickListener(this);
        declineFileButton.setOnClickListener(this);

        dialogText.setText(getString(R.string.download_notification_title, mViewerName, mFile.getName()));
    }

    private void requestStoragePermission(){
        FragmentActivity activity = getActivity();
        if(activity != null){
            // Requesting through the fragment rather than the activity routes the answer to this
            // fragment's onRequestPermissionsResult, which shows the overlay again.
            SupportHelper.getInstance().hideOverlay();
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);

        }
    }

    /**
     * @return true if we have external storage permission and false otherwise
     */
    private boolean requestStoragePermissionIfNeeded(){
        // Only WRITE_EXTERNAL_STORAGE is checked. A false result means either that there is no
        // context or that a permission request has just been started, and in both cases the caller
        // must stop without broadcasting.
        Context context = getContext();

        if(context == null){
            return false;
        }else {
            boolean isPermissionGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            if(!isPermissionGranted){
                requestStoragePermission();
            }
            return isPermissionGranted;
        }
    }

    @Override
    public void onClick(View v) {
        // The file goes into the intent for every button so the receiver can remove the matching
        // entry from its queue.
        Intent intent = new Intent(APPROVE_FILE_DOWNLOAD_ACTION);
        intent.putExtra(FILE_KEY, mFile);

        if(v.getId() == R.id.acceptFileBtn){
            // Returning here leaves the activity open and sends nothing; the decision is sent only
            // by a tap made after the permission is granted.
            if(!requestStoragePermissionIfNeeded()){
                return;
            }
            intent.putExtra(FILE_APPROVE_KEY, FILE_APPROVED);
        }

        if(v.getId() == R.id.declineFileBtn){
            intent.putExtra(FILE_APPROVE_KEY, FILE_DENIED);
        }

        if(v.getId() == R.id.acceptAllBtn){
            if(!requestStoragePermissionIfNeeded()){
                return;
            }
            intent.putExtra(FILE_APPROVE_KEY, APPROVE_ALL);
        }

        // Without an activity nothing is broadcast. Finishing the host activity also closes this
        // dialog.
        Activity activity = getActivity();
        if(activity != null){
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
            activity.finish();
        }
    }
}
