/*
 * Runs uploads and downloads on the IntentService worker thread, one intent at a time, keeping the
 * service in the foreground with a progress notification. onHandleIntent copies the URL, body
 * fields and files from each intent into instance fields, and the helper methods read those
 * fields, so they hold only the current request. A POST sends each listed content Uri as its own
 * multipart/form-data request, streaming the bytes and updating the notification on each
 * whole-percent change. A GET appends the escaped file name to the URL and hands the transfer to
 * the system DownloadManager. Toasts go through a Handler made in onCreate, because the work runs
 * off the main thread.
 */
package com.normerel.sdk.filetransfer;

import android.app.DownloadManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.normerel.sdk.R;
import com.normerel.sdk.network.socket.dto.File;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class FileTransferService extends IntentService {


    public FileTransferService() {
        super(FileTransferService.class.getSimpleName());
    }

    public FileTransferService(String name) {
        super(name);
    }

    /**
     * Keys of the intent extras read in onHandleIntent: a URL string, a method of "POST" or "GET",
     * a HashMap of form fields, and either an ArrayList of Uri (POST) or a single File (GET).
     */
    public static final String URL_KEY = "url";
    public static final String METHOD_KEY = "method";
    public static final String BODY_PARAMS_KEY = "body";
    public static final String FILES_KEY = "files";

    /**
     * Used both by the notification builders and by the channel created in prepareNotifications,
     * so on API 26+ notifications land in that channel.
     */
    private final String ANDROID_CHANNEL_ID = "SupportHelper";
    /**
     * startForeground and updateProgress share this id, so each progress update replaces the
     * foreground notification instead of adding another.
     */
    private final int NOTIFICATION_ID = 102;
    private String mUrl;
    private HashMap<String, String> mBodyParams;
    private ArrayList<Uri> mFilesList;
    private File mFile;

    private Handler mHandler;

    private final String TAG = FileTransferService.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();
        // The Handler binds to the thread running onCreate, which is the main thread; showToast
        // posts to it from the worker.
        mHandler = new Handler();
        startForeground(NOTIFICATION_ID, prepareNotifications());
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if (intent == null) {
            return;
        }
        mUrl = intent.getStringExtra(URL_KEY);
        // startForeground runs again for each intent because the finally block below removes the
        // foreground state after every request.
        startForeground(NOTIFICATION_ID, prepareNotifications());

        // Intents must carry METHOD_KEY, since equals is called on the value directly.
        final String method = intent.getStringExtra(METHOD_KEY);
        // For POST these fields are iterated in sendFileWithProgress; a null map throws there and
        // is caught as an upload failure.
        mBodyParams = (HashMap<String, String>) intent.getSerializableExtra(BODY_PARAMS_KEY);

        try {
            if (method.equals("POST")) {
                mFilesList = (ArrayList<Uri>) intent.getSerializableExtra(FILES_KEY);
                sendFileWithProgress();
            }

            if (method.equals("GET")) {
                mFile = (File) intent.getSerializableExtra(FILES_KEY);
                mUrl += "/" + escapeURIPathParam(mFile.getName());
                try {
                    downloadFileWithProgress();
                } catch (SecurityException ex) {
                    Toast.makeText(this, R.string.storage_permission_error, Toast.LENGTH_SHORT).show();
                }
            }
        } finally {
            // Runs even when a transfer throws, so the notification never outlives the intent that
            // started it.
            stopForeground(true);
        }
    }

    /**
     * Sends one POST per Uri to the same URL, each body holding every form field, one file part
     * and the closing delimiter. A null descriptor skips only that file, but any caught exception
     * leaves the loop, so later files in the list are not sent.
     */
    private void sendFileWithProgress() {
        final String boundary = UUID.randomUUID().toString();
        URL url;
        HttpURLConnection connection;
        // Declared outside the loop so the catch blocks can name the file in progress; it is still
        // empty if the failure comes before the first name is read.
        String filename = "";

        try {
            url = new URL(mUrl);
            for (Uri uri : mFilesList) {
                connection = (HttpURLConnection) url.openConnection();
                connection.setUseCaches(false);
                connection.setDoOutput(true);
                // A chunk length of 0 selects the default chunk size, so the body streams without
                // knowing the file length or buffering it in memory.
                connection.setChunkedStreamingMode(0);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Connection", "Keep-Alive");
                connection.setRequestProperty("Cache-Control", "no-cache");
                connection.setRequestProperty(
                        "Content-Type", "multipart/form-data;boundary=" + boundary);
                DataOutputStream request = new DataOutputStream(connection.getOutputStream());

                // Each field becomes a part: a boundary line, a Content-Disposition header, a
                // blank line, then the value and CRLF.
                for (String key : mBodyParams.keySet()) {
                    request.writeBytes("--" + boundary + "\r\n");
                    request.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"\r\n\r\n");
                    request.writeBytes(mBodyParams.get(key) + "\r\n");
                }

                // The file part's opening boundary is written before the descriptor is opened; if
                // that open returns null, the connection is dropped and the loop moves on.
                request.writeBytes("--" + boundary + "\r\n");

                ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
                if (parcelFileDescriptor == null) {
                    connection.disconnect();
                    showToast(getString(R.string.upload_fail, getFileName(uri)));
                    continue;
                }
                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();

                filename = getFileName(uri);

                int n;
                // Keeps only the text after the last slash, e.g. "dir/photo.jpg" becomes
                // "photo.jpg"; a null name leaves n at -1 and skips the cut.
                if (null != filename) {
                    n = filename.lastIndexOf("/");
                } else {
                    n = -1;
                }
                if (n != -1) {
                    filename = filename.substring(n + 1);
                }

                request.writeBytes("Content-Disposition: form-data; name=\"" + filename + "\"" + "; filename=\"" + filename + "\"" + "\r\n");
                request.writeBytes("Content-Type: application/octet-stream" + "\r\n");
                request.writeBytes("\r\n");

                // Flushing here sends the part headers before the file bytes start streaming.
                request.flush();
                int bytesWritten;
                long totalBytesWritten = 0;

                byte[] buffer = new byte[1024];
                BufferedInputStream bis = new BufferedInputStream(new FileInputStream(fileDescriptor));
                int lastPercent = 0;
                try {
                    while ((bytesWritten = bis.read(buffer)) != -1) {
                        request.write(buffer, 0, bytesWritten);
                        request.flush();
                        totalBytesWritten += bytesWritten;
                        // Percent of the file sent, e.g. 1024 of 2048 bytes gives 50; a
                        // non-positive stat size, such as for a stream with no known length,
                        // always gives 0.
                        int progress = parcelFileDescriptor.getStatSize() > 0 ? (int) ((totalBytesWritten * 100) / parcelFileDescriptor.getStatSize()) : 0;
                        // The notification changes only when the whole percent changes, so a file
                        // costs at most about 100 updates instead of one per 1 KB chunk.
                        if (lastPercent != progress) {
                            updateProgress(progress, filename);
                            lastPercent = progress;
                        }
                    }
                } finally {
                    bis.close();
                    parcelFileDescriptor.close();
                }
                // CRLF ends the file content, then "--boundary--" closes the multipart body.
                request.writeBytes("\r\n");
                request.writeBytes("--" + boundary + "--\r\n");
                request.flush();
                request.close();

                Log.d(TAG, "getRequestMethod:" + connection.getRequestMethod());
                // getResponseCode completes the request and waits for the server's status line.
                Log.d(TAG, "getResponseCode:" + connection.getResponseCode());
                Log.d(TAG, "getResponseMessage:" + connection.getResponseMessage());

                // For an error status, HttpURLConnection throws IOException from getInputStream,
                // so the request ends in the IOException handler and shows a failure toast.
                InputStream responseStream =
                        new BufferedInputStream(connection.getInputStream());

                BufferedReader responseStreamReader =
                        new BufferedReader(new InputStreamReader(responseStream));

                String line;
                StringBuilder stringBuilder = new StringBuilder();

                while ((line = responseStreamReader.readLine()) != null) {
                    stringBuilder.append(line).append("\n");
                }
                responseStreamReader.close();

                responseStream.close();

                String response = stringBuilder.toString();
                Log.d(TAG, "Response:" + response);
                connection.disconnect();

                showToast(getString(R.string.upload_success, filename));
            }

        } catch (MalformedURLException e) {
            Log.d(TAG, "MalformedURLException:" + e.getMessage());
            e.printStackTrace();
            showToast(getString(R.string.upload_fail, filename));
        } catch (ProtocolException e) {
            Log.d(TAG, "ProtocolException:" + e.getMessage());
            e.printStackTrace();
            showToast(getString(R.string.upload_fail, filename));
        } catch (IOException e) {
            Log.d(TAG, "IOException:" + e.getMessage());
            e.printStackTrace();
            showToast(getString(R.string.upload_fail, filename));
        } catch (NullPointerException e) {
            Log.d(TAG, "NullPointerException:" + e.getMessage());
            e.printStackTrace();
            showToast(getString(R.string.upload_fail, filename));
        }
    }

    /**
     * Refuses names that would resolve outside the public Downloads folder, then queues the
     * transfer with DownloadManager. The system performs the download and shows its own completion
     * notification, so this service's progress notification is not updated for GET.
     */
    private void downloadFileWithProgress() {
        if (!isInsideDownloads(mFile.getName())) {
            Log.d(TAG, "Download destination outside of downloads directory: " + mFile.getName());
            return;
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(mUrl));
        request.setTitle(getString(R.string.download_title, mFile.getName()));
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The destination uses the same name that isInsideDownloads checked.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, mFile.getName());
        DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        if (null == manager) {
            return;
        }
        manager.enqueue(request);
    }

    /**
     * Canonicalizes both the Downloads folder and the folder joined with name, resolving ".." and
     * symlinks, then requires the target to sit strictly below it. Example: "report.pdf" passes,
     * "../x" resolves to the parent and fails, and "." resolves to the folder itself and fails
     * because of the trailing separator.
     */
    private boolean isInsideDownloads(String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }
        try {
            java.io.File base = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getCanonicalFile();
            java.io.File target = new java.io.File(base, name).getCanonicalFile();
            return target.getPath().startsWith(base.getPath() + java.io.File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reposts under NOTIFICATION_ID, so the foreground notification is updated in place; the
     * builder is chosen by API level.
     */
    private void updateProgress(int progress, String filename) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (null == manager) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.notify(NOTIFICATION_ID, buildNotification(progress, filename));
        } else {
            manager.notify(NOTIFICATION_ID, buildNotificationCompat(progress, filename));
        }
    }

    // API level 26
    @RequiresApi(api = Build.VERSION_CODES.O)
    private Notification buildNotification(int progress, String filename) {
        // setOnlyAlertOnce keeps the frequent progress updates from sounding or vibrating each
        // time.
        Notification notification = new Notification.Builder(getBaseContext(), ANDROID_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), android.R.drawable.stat_sys_upload))
                .setContentTitle(getString(R.string.upload_notification_title, filename))
                .setContentText(progress + "%")
                .setProgress(100, progress, false)
                .setOnlyAlertOnce(true)
                .build();
        return notification;
    }

    private Notification buildNotificationCompat(int progress, String filename) {
        Notification notification = new NotificationCompat.Builder(getBaseContext(), ANDROID_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), android.R.drawable.stat_sys_upload))
                .setContentTitle(getString(R.string.upload_notification_title, filename))
                .setContentText(progress + "%")
                .setProgress(100, progress, false)
                .setOnlyAlertOnce(true)
                .build();
        return notification;
    }

    /**
     * On API 26+ the channel must exist before a notification is posted to it, so it is created
     * here, first from onCreate. The initial notification shows 0% and an empty file name.
     */
    private Notification prepareNotifications() {
        Notification notification;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.app_name);
            NotificationChannel channel = new NotificationChannel(ANDROID_CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (null != manager) {
                manager.createNotificationChannel(channel);
            }

            notification = buildNotification(0, "");
        } else {
            notification = buildNotificationCompat(0, "");
        }
        return notification;
    }

    /**
     * Percent-encodes characters that are unsafe in a URI path segment.
     */
    private String escapeURIPathParam(String input) {
        StringBuilder resultStr = new StringBuilder();
        // Walks by code point: i advances by one char, or by two for a surrogate pair, so pairs
        // are never split.
        for (int i = 0; i < input.length(); ) {
            String cp = new String(Character.toChars(input.codePointAt(i)));
            i += cp.length();
            char ch = cp.charAt(0);
            // Only the first char is tested; for a surrogate pair it is above 128, so all of the
            // character's UTF-8 bytes are encoded.
            if (isUnsafe(ch)) {
                for (byte b : cp.getBytes(Charset.forName("UTF-8"))) {
                    resultStr.append('%');
                    // Two hex digits of each UTF-8 byte. A space (32) gives 2 and 0, so "%20"; '/' (47)
                    // gives 2 and 15, so "%2F".
                    resultStr.append(toHex((b & 0xFF) / 16));
                    resultStr.append(toHex((b & 0xFF) % 16));
                }
            } else {
                resultStr.append(cp);
            }
        }
        return resultStr.toString();
    }

    /**
     * Maps 0 to 9 onto '0' to '9' and 10 to 15 onto 'A' to 'F', e.g. 11 gives 'B'.
     */
    private char toHex(int ch) {
        return (char) (ch < 10 ? '0' + ch : 'A' + ch - 10);
    }

    /**
     * Characters above 128 and those in the list are encoded; letters, digits, '.', '-' and other
     * ASCII pass through unchanged.
     */
    private boolean isUnsafe(char ch) {
        if (ch > 128) {
            return true;
        }
        return " %$&+,/:;=?@<>#%".indexOf(ch) >= 0;
    }

    @Nullable
    private String getFileName(@NonNull Uri uri) {
        String result = null;
        if (uri.getScheme() != null && uri.getScheme().equals("content")) {
            try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            }
        }
        if (result == null) {
            result = uri.getPath();
            if (result != null) {
                int cut = result.lastIndexOf('/');
                if (cut != -1) {
                    result = result.substring(cut + 1);
                }
            }
        }
        return result;
    }

    /**
     * Toasts need a thread with a Looper, so the message is posted to the main-thread Handler
     * instead of being shown from the worker.
     */
    private void showToast(String message) {
        mHandler.post(() ->
                Toast.makeText(FileTransferService.this, message, Toast.LENGTH_LONG).show()
        );
    }
}
