/*
 * Holds process-wide network singletons and runs the file transfers of a support session. One
 * lazily built OkHttp client, with certificate pinning and a 403 retry interceptor, backs a single
 * cached Retrofit SupportService. That service's base URL comes from a system property, from the
 * environment set by init, or from an endpoint the caller passes, and asking for a different URL
 * replaces the cached service. Uploads go out as multipart posts through that service, while
 * downloads go through the system DownloadManager and a broadcast receiver that waits for the
 * download's completion. Both report success to an optional listener as onUpdate(100, true) and
 * report failures through onError.
 */
package com.normerel.sdk.data.network.rest;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;

import com.normerel.sdk.R;
import com.normerel.sdk.context.ContextManager;
import com.normerel.sdk.data.network.socket.SupportSocketClient;
import com.normerel.sdk.data.repository.callback.SocketClient;
import com.normerel.sdk.domain.callback.filetransfer.FileTransferProgressListener;
import com.normerel.sdk.domain.entity.filetransfer.TransferFileData;
import com.normerel.sdk.util.EnvironmentType;
import com.normerel.sdk.util.Utils;
import com.normerel.sdk.util.logger.AppLogger;

import java.io.File;
import java.io.IOException;

import okhttp3.CertificatePinner;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiProvider {

    private static String BASE_URL_QA  = "https://qa-edge.remote-support.example/v3/";
    private static String BASE_URL_PROD = "https://edge.remote-support.example/v3/";

    /**
     * Lazily filled caches guarded by the ApiProvider class lock; sRetrofitClient is kept so
     * getSupportService(String) can read the base URL of the cached sRestService.
     */
    private static OkHttpClient sClient;
    private static SupportService sRestService;
    private static SocketClient sSocketClient;
    private static Retrofit sRetrofitClient;

    /**
     * Chooses the default base URL in getSupportService(); it is read on each call and stays
     * production until init changes it.
     */
    private static EnvironmentType mEnvironmentType = EnvironmentType.PRODUCTION;

    /**
     * getClient calls this at most once, and every Retrofit service built afterwards shares the
     * resulting client.
     */
    private static OkHttpClient buildClient() {
        // TLS connections to hosts matching the wildcard must present a key with one of these
        // SHA-256 hashes, otherwise OkHttp fails the call.
        CertificatePinner certificatePinner = new CertificatePinner.Builder()
                .add("*.remote-support.example", "sha256/WBk6Rj4oRfPnY1mJUPY+mZh2tkfFuueiRQAHmIfR8jg=")
                .add("*.remote-support.example", "sha256/acJV/gQaQuNBfIYadoYVXLyoN4P/kFsoemezschf+E0=")
                .build();
        return new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    Request request = chain.request();
                    Response response = chain.proceed(request);
                    int tryCount = 0;

                    // Retry up to three times while the server answers 403
                    while (response.code() == 403
                            && tryCount < 3) {
                        AppLogger.logConnection("Interceptor Request is not successful {0}", tryCount);
                        SystemClock.sleep(10000);
                        tryCount++;
                        // The discarded response is closed so its body and connection are released
                        // before the request is sent again.
                        response.close();
                        response = chain.proceed(request);
                    }

                    return response;
                })
                .certificatePinner(certificatePinner)
                .build();

    }

    /**
     * Also stores the Retrofit instance in sRetrofitClient, which the cache check in
     * getSupportService(String) compares against; Gson converts the JSON bodies of connect and
     * socketStart.
     */
    private static SupportService createService(String baseUrl) {
        sRetrofitClient = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(getClient())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        return sRetrofitClient.create(SupportService.class);
    }

    /**
     * Checks the file name and builds the URL, then registers the completion receiver before
     * enqueueing, so the receiver is in place before the download can finish.
     */
    public static void downloadFile(@NotNull TransferFileData fileData,
                                    @Nullable FileTransferProgressListener progressListener) {
        final Context context = ContextManager.getAppContext();
        final DownloadManager downloadManager = ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
        // Without the system service the method returns and the listener hears nothing.
        if (downloadManager == null) {
            return;
        }

        final String fileName = fileData.getFileName();
        File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // A missing name, or one that resolves outside Downloads, is reported with the same
        // "STATUS_FAILED" text as a failed download, and nothing is enqueued.
        if (fileName == null || !isInsideDirectory(downloadsDir, fileName)) {
            if (progressListener != null) {
                progressListener.onError("STATUS_FAILED");
            }
            return;
        }
        String url = fileData.getSocketEndpoint() + "/downloadFile/" +
                fileData.getSocketId() + "/" +
                fileData.getHostAuthToken() + "/" +
                fileData.getSessionId() + "/" +
                fileName;

        // A one-element array lets the anonymous receiver read the id that is written after
        // registration; onReceive and the enqueue step both lock on it.
        final long[] enqueuedId = {-1L};
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctxt, Intent intent) {
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                    long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                    synchronized (enqueuedId) {
                        // Completions of other downloads return here before the unregister call,
                        // so the receiver stays registered for its own result.
                        if (downloadId != enqueuedId[0]) {
                            return;
                        }
                    }
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    Cursor c = downloadManager.query(query);
                    // An empty cursor, or a status other than successful or failed, ends without
                    // any listener call.
                    if (c.moveToFirst()) {
                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        switch (c.getInt(columnIndex)) {
                            case DownloadManager.STATUS_SUCCESSFUL: {
                                if (progressListener != null) {
                                    progressListener.onUpdate(100, true);
                                }
                                break;
                            }
                            case DownloadManager.STATUS_FAILED: {
                                if (progressListener != null) {
                                    progressListener.onError("STATUS_FAILED");
                                }
                                break;
                            }
                        }
                    }
                    c.close();
                }
                // Unregisters after the completion broadcast for its own download, so it handles
                // only one result.
                ctxt.unregisterReceiver(this);
            }
        }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        // Saves under the same Downloads directory and name that isInsideDirectory checked, with a
        // system notification shown while the download runs and after it completes.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(context.getString(R.string.service_download_title, fileName));
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        synchronized (enqueuedId) {
            enqueuedId[0] = downloadManager.enqueue(request);
        }
    }

    /**
     * Compares canonical paths, which resolve "." and "..". The target must lie strictly below
     * base, so a name resolving to base itself fails, and an IOException counts as outside.
     */
    private static boolean isInsideDirectory(File base, String name) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = new File(base, name).getCanonicalPath();
            // For example, base /sdcard/Download with name "../Download2/x" gives
            // /sdcard/Download2/x. That path starts with "/sdcard/Download" but not with
            // "/sdcard/Download/", so the appended separator rejects it.
            return targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Double-checked lazy init on the class lock; re-reading sClient inside the lock keeps two
     * racing threads from each building a client.
     */
    private static OkHttpClient getClient() {
        OkHttpClient localInstance = sClient;
        if (localInstance == null) {
            synchronized (ApiProvider.class) {
                localInstance = sClient;
                if (localInstance == null) {
                    sClient = localInstance = buildClient();
                }
            }
        }
        return localInstance;
    }

    public static SocketClient getSocketClient() {
        SocketClient localInstance = sSocketClient;
        if (localInstance == null) {
            synchronized (ApiProvider.class) {
                localInstance = sSocketClient;
                if (localInstance == null) {
                    sSocketClient = localInstance = new SupportSocketClient();
                }
            }
        }
        return localInstance;
    }

    /**
     * The system property "normerel.sdk.baseUrl", when set, replaces the environment's host, e.g.
     * with a server on this machine.
     */
    public static SupportService getSupportService() {
        String baseUrl = System.getProperty("normerel.sdk.baseUrl");
        if (baseUrl != null) {
            return getSupportService(baseUrl);
        }
        // SANDBOX uses the QA host; PRODUCTION and any other environment value fall through to the
        // production host.
        switch (mEnvironmentType) {
            case SANDBOX:
                return getSupportService(BASE_URL_QA);
            case PRODUCTION:
            default:
                return getSupportService(BASE_URL_PROD);
        }
    }

    /**
     * Keeps a single cached service, reused only while the given string equals the cached Retrofit
     * base URL text exactly. Alternating between two URLs therefore rebuilds the service on every
     * switch, always on the shared OkHttp client.
     */
    public static synchronized SupportService getSupportService(String baseUrl) {
        SupportService localInstance = sRestService;

        // sRetrofitClient is set whenever sRestService is, because createService sets both, and
        // the || short-circuits while no service exists yet.
        if (localInstance == null || !sRetrofitClient.baseUrl().toString().equals(baseUrl)) {
            synchronized (ApiProvider.class) {
                localInstance = sRestService;
                if (localInstance == null || !sRetrofitClient.baseUrl().toString().equals(baseUrl)) {
                    sRestService = localInstance = createService(baseUrl);
                }
            }
        }

        return localInstance;
    }

    /**
     * Takes effect on the next getSupportService() call, which replaces a service cached for the
     * other environment's URL because the URLs differ.
     */
    public static void init(EnvironmentType environmentType) {
        ApiProvider.mEnvironmentType = environmentType;
    }

    public static void uploadFile(@NotNull TransferFileData fileData,
                                  @Nullable FileTransferProgressListener progressListener) {
        final Context context = ContextManager.getAppContext();
        final MultipartBody.Part sessionId = MultipartBody.Part.createFormData("session_id", fileData.getSessionId());
        final MultipartBody.Part socketId = MultipartBody.Part.createFormData("client_id", fileData.getSocketId());
        final MultipartBody.Part reconnectToken = MultipartBody.Part.createFormData("reconnect_token", fileData.getHostAuthToken());
        Uri uploadedUri = Uri.parse(fileData.getFileData().getUri());

        // The content URI is turned into a file path so the file can be read from disk; its MIME
        // type comes from the content resolver.
        String filePath = Utils.getFilePathFromUri(context, uploadedUri);
        File file = new File(filePath);
        // A file that can't be read is reported to the listener as failed, so the queue goes on.
        if (!file.exists()) {
            if (progressListener != null) {
                progressListener.onError("Cannot read " + uploadedUri);
            }
            return;
        }

        String mimeType = context.getContentResolver().getType(uploadedUri);
        // The body is not progress-counting, so the listener hears only the final outcome of this
        // upload.
        RequestBody requestFile = RequestBody.create(MediaType.parse(mimeType), file);

        MultipartBody.Part uploadFile = MultipartBody.Part.createFormData("userFile", file.getName(), requestFile);

        // Switches the cached SupportService to the socket endpoint, so a later
        // getSupportService() call rebuilds it for the environment host.
        Call<ResponseBody> uploadCall = ApiProvider.getSupportService(fileData.getSocketEndpoint())
                .uploadFile(sessionId, socketId, reconnectToken, uploadFile);

        // Success is reported to the listener as (100, true), so the next queued file follows;
        // errors are logged and reported through onError.
        uploadCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {

                // Only 2xx codes count as success; for example, a 403 that persists through the
                // interceptor's retries arrives here and is reported as "File upload error 403"
                // plus the message.
                if (response.isSuccessful()) {
                    Log.i("File Upload", "File upload success " + response.message());
                    if (progressListener != null) {
                        progressListener.onUpdate(100, true);
                    }
                } else {
                    Log.e("File Upload", "File upload error " + response.code() + " " + response.message());
                    if (progressListener != null) {
                        progressListener.onError("File upload error " + response.code() + " " + response.message());
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e("File Upload", "File upload error " + t.getMessage());
                if (progressListener != null) {
                    progressListener.onError("File upload error " + t.getMessage());
                }
            }
        });

    }

}
