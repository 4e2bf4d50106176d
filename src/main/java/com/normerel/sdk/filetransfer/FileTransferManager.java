/*
 * Queues incoming file download requests and asks the user about them one at a time, and forwards
 * uploads to SupportAPI. processDownloadFileRequest appends files to mFileDownloadQueue, registers
 * FileDownloadReceiver and, when no dialog activity is shown, has processFileDownloadQueue show a
 * request dialog for the head of the queue. The receiver removes each answered file and downloads
 * approved ones, then shows the next file or unregisters once the queue is empty. After an
 * approve-all, later files skip the dialog and are approved by a broadcast to the same receiver.
 */
package com.normerel.sdk.filetransfer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.normerel.sdk.dialog.BaseDialogActivity;
import com.normerel.sdk.dialog.DialogManager;
import com.normerel.sdk.network.api.SupportAPI;
import com.normerel.sdk.network.socket.dto.File;
import com.normerel.sdk.network.socket.dto.FilesWrapper;
import com.normerel.sdk.overlay.MainOverlay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class FileTransferManager {
    private SupportAPI mApi;
    private Context mAppContext;

    private FileDownloadReceiver mFileDownloadReceiver;

    /**
     * Pending requests. The head stays in the list while its dialog is up and is removed only by
     * the receiver when the answer arrives.
     */
    private final List<File> mFileDownloadQueue;
    private final List<File> mFileDownloadApproved;

    public FileTransferManager(Context appContext, SupportAPI api){
        mAppContext = appContext;
        mApi = api;
        // Synchronized lists lock on themselves, so the synchronized blocks on mFileDownloadQueue
        // also guard compound steps such as check-then-get and iteration.
        mFileDownloadQueue = Collections.synchronizedList(new ArrayList<>());
        mFileDownloadApproved = Collections.synchronizedList(new ArrayList<>());
    }

    private void processFileDownloadQueue(SupportAPI api){
        File file;
        synchronized (mFileDownloadQueue){
            // Peeks without removing. Example: approve-all is already set and the queue is [a, b].
            // The approval broadcast for a makes the receiver remove and download a and call back
            // here with [b]. After b is handled the same way, the queue is empty and the receiver
            // unregisters.
            file = mFileDownloadQueue.isEmpty() ? null : mFileDownloadQueue.get(0);
        }
        if(file != null){
            String viewerName = api.getSessionConfig().getUserDescription();

            if(!mFileDownloadReceiver.isApproveAll()){
                // Collapsing the expanded widget is posted to the main looper rather than run
                // inline.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if(MainOverlay.sharedManager().isExpanded()){
                        MainOverlay.sharedManager().closeWidget();
                    }
                });

                DialogManager.showFileDownloadRequestDialog(viewerName, file);
            }else {
                Intent intent = new Intent(FileRequestDialogFragment.APPROVE_FILE_DOWNLOAD_ACTION);
                intent.putExtra(FileRequestDialogFragment.FILE_KEY, file);
                intent.putExtra(FileRequestDialogFragment.FILE_APPROVE_KEY, FileRequestDialogFragment.FILE_APPROVED);
                LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
            }
        }
    }

    /**
     * The receiver is created once and keeps the api from that first call; api arguments on later
     * calls are used only for the direct processFileDownloadQueue call below.
     */
    public void processDownloadFileRequest(SupportAPI api, FilesWrapper filesWrapper){
        Iterator filesIterator = filesWrapper.getFilesIterator();
        while (filesIterator.hasNext()){
            ((List) mFileDownloadQueue).add(filesIterator.next());
        }
        // The wrapper is emptied once its files are copied into the queue.
        filesWrapper.clearList();

        if(mFileDownloadReceiver == null){
            mFileDownloadReceiver = new FileTransferManager.FileDownloadReceiver(api);
        }

        synchronized (mFileDownloadQueue){
            if(!mFileDownloadReceiver.isRegistered()){
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(FileRequestDialogFragment.APPROVE_FILE_DOWNLOAD_ACTION);
                LocalBroadcastManager.getInstance(mAppContext).registerReceiver(mFileDownloadReceiver, intentFilter);
                mFileDownloadReceiver.setRegistered(true);
            }
        }

        // While a dialog activity is shown, new files only wait in the queue; the receiver shows
        // them after the current answer.
        if(!BaseDialogActivity.isShown()){
            processFileDownloadQueue(api);
        }
    }

    public void sendFile(Uri data){
        List<Uri> dataList = new ArrayList<>();
        dataList.add(data);
        sendFiles(dataList);
    }

    public void sendFiles(List<Uri> data){
        mApi.uploadFile(data);
    }

    private class FileDownloadReceiver extends BroadcastReceiver {

        private SupportAPI mAPI;
        /**
         * Only ever set to true, so after one approve-all every later file reaching this receiver
         * is approved without a dialog.
         */
        private boolean mApproveAll;
        private boolean isRegistred;

        public FileDownloadReceiver(SupportAPI api){
            mAPI = api;
        }

        /**
         * Drains the whole queue under its lock and downloads the files in queue order, so the
         * empty-queue check in onReceive then unregisters the receiver.
         */
        private void approveAll(){
            synchronized (mFileDownloadQueue){
                mApproveAll = true;
                Iterator<File> iterator = mFileDownloadQueue.iterator();

                while(iterator.hasNext()){
                    File file = iterator.next();
                    iterator.remove();
                    mFileDownloadApproved.add(file);
                    mAPI.downloadFile(file);
                }
            }
        }

        /**
         * Removes the first queued entry equal to the file and downloads it.
         */
        private void fileApprove(File file){
            mFileDownloadQueue.remove(file);
            mFileDownloadApproved.add(file);
            mAPI.downloadFile(file);
        }

        private void fileDeny(File file){
            mFileDownloadQueue.remove(file);
        }

        void setRegistered(boolean isRegistrered){
            this.isRegistred = isRegistrered;
        }

        boolean isRegistered(){
            return isRegistred;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals(FileRequestDialogFragment.APPROVE_FILE_DOWNLOAD_ACTION)) {
                // A missing decision defaults to 0 and is handled as a denial; any other value
                // matches no case and changes nothing.
                int fileApprove = intent.getIntExtra(FileRequestDialogFragment.FILE_APPROVE_KEY, 0);
                File receivedFile = (File) intent.getSerializableExtra(FileRequestDialogFragment.FILE_KEY);

                switch (fileApprove){
                    case -1:
                        approveAll();
                        break;
                    case 0:
                        fileDeny(receivedFile);
                        break;
                    case 1:
                        fileApprove(receivedFile);
                        break;
                }
            }

            // Runs for every delivered intent, whatever its action. An empty queue unregisters the
            // receiver; otherwise the next head is shown, so approving a from [a, b] opens the
            // dialog for b.
            synchronized (mFileDownloadQueue){
                if(mFileDownloadQueue.isEmpty()){
                    LocalBroadcastManager.getInstance(mAppContext).unregisterReceiver(this);
                    this.setRegistered(false);
                    return;
                }
            }
            processFileDownloadQueue(mAPI);
        }

        boolean isApproveAll(){
            return mApproveAll;
        }
    }
}
