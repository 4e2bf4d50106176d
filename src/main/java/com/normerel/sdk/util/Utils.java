/*
 * Stateless Android helpers for dp-to-pixel conversion, formatted string resources, posting work
 * to the main thread, turning a document Uri into a file path, and root detection. The path lookup
 * takes the document id from DocumentsContract, searches the external MediaStore files table for
 * its DATA column, and getFilePathFromUri turns an IllegalArgumentException into an empty string.
 * Root detection chains three private checks and stops at the first one that reports su or test
 * keys.
 */
package com.normerel.sdk.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import com.normerel.sdk.util.logger.AppLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

public class Utils {

    /**
     * True when Build.TAGS contains test-keys; a null value counts as not found.
     */
    private static boolean checkForTestKeys() {
        String str = Build.TAGS;
        return str != null && str.contains("test-keys");
    }

    /**
     * Runs which su and counts any line of output as finding su; any Throwable, such as the binary
     * being absent, gives false. The process is destroyed on both paths.
     */
    private static boolean commandExecuted() {
        boolean isFound = false;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
            isFound = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine() != null;
        } catch (Throwable th) {
            if (process != null) {
                process.destroy();
            }
            return false;
        }
        if (process != null) {
            process.destroy();
        }
        return isFound;
    }

    public static int convertDpToPixel(int dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Scales by display density and rounds to nearest; for example, 10 dp at density 2.75
        // gives 27.5, rounded to 28.
        float px = dp * (metrics.density);
        return Math.round(px);
    }

    public static String getFilePathFromUri(Context context, Uri fileUri) {
        String filePath;

        try {
            filePath = getRealPathFromURI_API19(context, fileUri);
        } catch (IllegalArgumentException e) {
            // Only IllegalArgumentException, which getDocumentId throws for a Uri that is not a
            // document Uri, is caught; other exceptions reach the caller.
            AppLogger.logError("Failed to resolve file path from Uri {0}", fileUri.getLastPathSegment());
            filePath = "";
        }

        return filePath;
    }

    public static String getLocalizedString(Context context, int key, String... args) {
        return context.getResources()
                .getString(key, args);
    }

    @SuppressLint("NewApi")
    private static String getRealPathFromURI_API19(Context context, Uri uri) {
        String filePath = "";
        String wholeID = DocumentsContract.getDocumentId(uri);

        // Split at colon, use second item in the array
        String[] ids = wholeID.split(":");
        // An id with no colon splits into one element, so an empty path is returned instead of
        // indexing past the array; image:42 yields id 42.
        if (ids.length < 2) {
            return "";
        }
        String id = ids[1];

        String[] column = {MediaStore.Files.FileColumns.DATA};

        // where id is equal to
        String sel = MediaStore.Files.FileColumns._ID + "=?";

        // External media of every kind (images, documents, any file) is searched, matching _ID to
        // the text after the colon.
        Cursor cursor = context.getContentResolver().
                query(MediaStore.Files.getContentUri("external"),
                        column, sel, new String[]{id}, null);

        // A null cursor or no matching row leaves the empty-string default; the cursor is closed
        // whenever one is returned.
        if (cursor != null) {
            int columnIndex = cursor.getColumnIndex(column[0]);

            if (cursor.moveToFirst()) {
                filePath = cursor.getString(columnIndex);
            }
            cursor.close();
        }
        return filePath;
    }

    /**
     * Check if the device is rooted
     *
     * @return boolean result
     */
    public static boolean isDeviceRooted() {
        // File and build-tag checks run first; the which process is spawned only if they fail.
        return suAvailable() || checkForTestKeys() || commandExecuted();
    }

    /**
     * Run block on the UI thread
     *
     * @param runnable block to run
     */
    public static void runOnUIThread(Runnable runnable) {
        // Creates a Handler on the main Looper on each call; post always queues the block, so it
        // runs later even when the caller is already on the UI thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(runnable);
    }

    /**
     * Checks a fixed Superuser APK path, then each PATH directory for an su file; an unset PATH
     * counts as not found once the APK is absent.
     */
    private static boolean suAvailable() {
        if (new File("/system/app/Superuser.apk").exists()) {
            return true;
        }

        String str = System.getenv("PATH");
        if (str == null) {
            return false;
        }
        for (String str2 : str.split(":")) {
            if (new File(str2, "su").exists()) {
                return true;
            }
        }
        return false;
    }

}
