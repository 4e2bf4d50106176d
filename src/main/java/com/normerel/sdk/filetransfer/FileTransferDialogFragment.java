/*
 * Lets the user send files into the support session or open the system downloads list, and also
 * sends files handed in through its arguments at once. Buttons are shown according to the meeting
 * feature policy. Sending opens the system document picker with multiple selection, and
 * onActivityResult collects the picked URIs. Both that path and the argument path in onViewCreated
 * end in sendPickedFiles, which uploads through SupportHelperInternal while a session is active
 * and otherwise shows a toast and finishes the host activity.
 */
package com.normerel.sdk.filetransfer;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.normerel.sdk.R;
import com.normerel.sdk.SupportHelper;
import com.normerel.sdk.network.api.FeaturePolicy;
import com.normerel.sdk.support.SupportHelperInternal;

import java.util.ArrayList;
import java.util.List;

public class FileTransferDialogFragment extends DialogFragment {

    /**
     * Matched in onActivityResult to recognise the picker result.
     */
    private static final int READ_REQUEST_CODE = 100;

    public static FileTransferDialogFragment newInstance(@NonNull Bundle args) {
        FileTransferDialogFragment fileTransferDialogFragment = new FileTransferDialogFragment();
        fileTransferDialogFragment.setArguments(args);

        return fileTransferDialogFragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_dialog_file_transfer, container, false);
        prepareFileTransferDialog(view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle arguments = getArguments();

        if(arguments != null){
            // Under this key the arguments carry ClipData, not the File object that
            // FileRequestDialogFragment reads under the same name.
            ClipData clipData = arguments.getParcelable("file");

            if(clipData != null){
                // Removed before sending, so a later onViewCreated on the same arguments, as after
                // the view is recreated, does not upload the files again.
                arguments.remove("file");
                List<Uri> filesDataList = new ArrayList<>();
                for (int i = 0; i < clipData.getItemCount(); i++){
                    filesDataList.add(clipData.getItemAt(i).getUri());
                }
                sendPickedFiles(filesDataList);
            }
        }
    }

    private void pickFile(){
        try {
            showAndroidFilePicker();
        } catch (ActivityNotFoundException e) {
            closeDialog();
        }
    }

    private void prepareFileTransferDialog(View view){
        Button sendFileButton = view.findViewById(R.id.sendFileBtn);
        Button viewDownloadsBtn = view.findViewById(R.id.viewDownloadsBtn);
        Button cancelButton = view.findViewById(R.id.cancelBtn);

        // A null policy hides both the send and the downloads buttons, leaving only cancel.
        FeaturePolicy featurePolicy = SupportHelperInternal.getInstance().getMeetingConfig().getFeaturePolicy();
        if(featurePolicy != null && featurePolicy.featureFilePullEnabled()){
            sendFileButton.setVisibility(View.VISIBLE);
            sendFileButton.setOnClickListener(btnView -> pickFile());
        }else {
            sendFileButton.setVisibility(View.GONE);
        }

        if(featurePolicy != null && featurePolicy.featureFilePushEnabled()){
            viewDownloadsBtn.setVisibility(View.VISIBLE);
            viewDownloadsBtn.setOnClickListener(btnView -> startActivity(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)));
        }else {
            viewDownloadsBtn.setVisibility(View.GONE);
        }

        cancelButton.setOnClickListener(btnView -> closeDialog());
    }

    private void sendPickedFiles(List<Uri> data){
        StringBuilder sb = new StringBuilder();
        for(Uri uri : data){
            sb.append(uri);
        }

        // On the active-session path the dialog stays open; only the no-session path finishes the
        // host activity, and only when one is attached.
        if(SupportHelper.getInstance().isSessionActive()) {
            SupportHelperInternal.getInstance().sendFile(data);
        }else {
            FragmentActivity activity = getActivity();
            if(activity != null){
                Toast.makeText(activity, R.string.no_session, Toast.LENGTH_SHORT).show();
                closeDialog();
            }
        }
    }

    private void showAndroidFilePicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        // Allows several documents of any MIME type to be picked at once; a multiple pick comes
        // back as ClipData.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.setType("*/*");
        startActivityForResult(intent, READ_REQUEST_CODE);
    }

    /**
     * Finishes the host activity rather than dismissing the fragment, which closes the dialog
     * along with it.
     */
    public void closeDialog(){
        FragmentActivity activity = getActivity();
        if(activity != null){
            activity.finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks, other request codes and null results are ignored and leave the dialog
        // open.
        if (requestCode == READ_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            // A single picked document comes as data.getData(),
            // several picked documents come in data.getClipData().
            List<Uri> filesDataList = new ArrayList<>();
            // getData is used only when there is no ClipData, so a file is not added twice when
            // both are set.
            if (data.getData() != null && data.getClipData() == null) {
                filesDataList.add(data.getData());
            }

            if(data.getClipData() != null){
                ClipData clipData = data.getClipData();
                for(int i = 0; i < clipData.getItemCount(); i++){
                    filesDataList.add(clipData.getItemAt(i).getUri());
                }
            }

            // If neither getData nor ClipData is set, the list is empty and is still passed on.
            sendPickedFiles(filesDataList);
        }
    }
}
