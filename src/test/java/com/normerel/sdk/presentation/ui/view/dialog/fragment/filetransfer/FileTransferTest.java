package com.normerel.sdk.presentation.ui.view.dialog.fragment.filetransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import com.normerel.sdk.R;
import com.normerel.sdk.StandInRig;
import com.normerel.sdk.presentation.ui.view.dialog.DialogViewActivity;
import com.normerel.sdk.presentation.ui.view.permission.ScreenShareActivity;
import com.normerel.stubs.server.StandInSession;

import java.io.File;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * File transfer through SupportHelper and the dialogs, against the stand-in: picked files are
 * uploaded to it; an offered file accepted is handed to DownloadManager, declined is not.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileTransferTest {

    private final StandInRig rig = new StandInRig();
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInSession session;

    @Before
    public void connect() {
        rig.server.addCode("ABC123", "Ann");
        assertEquals("Ann", rig.connect("ABC123"));
        session = rig.server.session("ABC123");
    }

    @After
    public void tearDown() {
        rig.stop();
    }

    @Test
    public void pickedFilesArriveAtTheServer() throws Exception {
        File a = mediaFile("1", "a.png", new byte[]{1, 2, 3});
        File b = mediaFile("2", "b.pdf", new byte[]{4, 5});

        // a document the media store doesn't know fails, and the queue goes on to the image and
        // to a document that isn't an image
        rig.helper.showFileTransferDialog();
        pick(startedDialog(), documentUri("9"), documentUri("1"),
                Uri.parse("content://com.android.providers.media.documents/document/document%3A2"));

        StandInRig.await("uploads", () -> session.uploadedFile("b.pdf") != null);
        assertArrayEquals(Files.readAllBytes(a.toPath()), session.uploadedFile("a.png"));
        assertArrayEquals(Files.readAllBytes(b.toPath()), session.uploadedFile("b.pdf"));
    }

    @Test
    public void offeredFileAcceptedIsDownloadedAndDeclinedIsNot() throws Exception {
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);

        session.offerFile("viewer-1", "no.pdf", "application/pdf", new byte[]{9});
        // Without write access, accepting asks for it; the refusal closes the dialog.
        Activity asked = startedDialog();
        asked.findViewById(R.id.acceptFileBtn).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(asked).getLastRequestedPermission();
        asked.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(asked.isFinishing());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // The next offer asks again for the first file (declined), then for itself (accepted).
        session.offerFile("viewer-1", "yes.pdf", "application/pdf", new byte[]{7});
        startedDialog().findViewById(R.id.declineFileBtn).performClick();
        startedDialog().findViewById(R.id.acceptFileBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals(rig.server.getEndpoint() + "/downloadFile/" + session.getClientId() + "/"
                        + session.getHostAuthToken() + "/" + session.getId() + "/yes.pdf",
                shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
    }

    /**
     * The dialog activity the SDK started last, created and shown.
     */
    private Activity startedDialog() {
        Intent[] started = {null};
        // Skips the permission request, which names no component.
        StandInRig.await("dialog", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null
                && started[0].getComponent() != null);
        assertEquals(DialogViewActivity.class.getName(), started[0].getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(DialogViewActivity.class, started[0]).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Presses send in the file-transfer dialog, allows storage access on the permission screen and
     * hands the dialog the documents as picked.
     */
    public static void pick(Activity dialog, Uri first, Uri... more) {
        Application app = RuntimeEnvironment.getApplication();
        dialog.findViewById(R.id.sendFileBtn).performClick();
        // Storage access is asked for on the permission screen before the picker opens.
        ActivityController<ScreenShareActivity> asked = Robolectric.buildActivity(ScreenShareActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        asked.get().onRequestPermissionsResult(ScreenShareActivity.STORAGE_REQUEST_CODE,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // the screen finished itself; Android destroys it
        asked.close();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity shadow = shadowOf(dialog);
        ClipData picked = ClipData.newRawUri("", first);
        for (Uri uri : more) {
            picked.addItem(new ClipData.Item(uri));
        }
        Intent result = new Intent();
        result.setClipData(picked);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
    }

    public static Uri documentUri(String id) {
        return Uri.parse("content://com.android.providers.media.documents/document/image%3A" + id);
    }

    /**
     * A file the media store knows under the id, as a picked document resolves to.
     */
    public static File mediaFile(String id, String name, byte[] bytes) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        MediaFiles.PATHS.put(id, file.getPath());
        MediaFiles provider = new MediaFiles();
        ShadowContentResolver.registerProviderInternal("media", provider);
        ShadowContentResolver.registerProviderInternal("com.android.providers.media.documents", provider);
        return file;
    }

    /**
     * Test fixture for the media store and its documents provider, which the host lacks: answers
     * the path query by _ID (its images table holds images only, its files table every kind) and
     * the documents' type.
     */
    public static class MediaFiles extends ContentProvider {
        static final Map<String, String> PATHS = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (PATHS.containsKey(args[0]) && (!uri.getPath().contains("/images/") || type(args[0]).startsWith("image/"))) {
                cursor.addRow(new Object[]{PATHS.get(args[0])});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return type(uri.getLastPathSegment().split(":")[1]);
        }

        private static String type(String id) {
            return URLConnection.guessContentTypeFromName(PATHS.get(id));
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
