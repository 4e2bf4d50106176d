package com.normerel.sdk.data.deviceinfo;

import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * Heuristic root checks: any single positive check counts as rooted.
 */
class RootUtil {
    /**
     * Check if the device is rooted
     *
     * @return true if the device is deemed rooted, false otherwise
     */
    static boolean isRooted() {
        // || short-circuits, so the which process is started only when the file and build-tag
        // checks find nothing.
        return suAvailable() || checkForTestKeys() || commandExecuted();
    }


    /**
     * If this is a developer build, it may be signed with test keys.
     *
     * @return true if the build contains test keys
     */
    private static boolean checkForTestKeys() {
        String buildTags = Build.TAGS;
        return buildTags != null && buildTags.contains("test-keys");
    }

    /**
     * Check if "which su" finds an su binary
     *
     * @return true if the command printed any output, false otherwise
     */
    private static boolean commandExecuted() {
        Process process = null;

        try {
            process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
            BufferedReader inputStream = new BufferedReader(new InputStreamReader(process.getInputStream()));

            // Any output means su was found
            return inputStream.readLine() != null;
        } catch (Throwable t) {
            return false;
        } finally {
            // Destroys the child process on every path, including after an early return.
            if (process != null) process.destroy();
        }
    }

    /**
     * Check if device has been rooted
     *
     * @return true if we find the su file, false otherwise
     */
    private static boolean suAvailable() {
        String binary = "Superuser.apk";
        File superuser = new File("/system/app/" + binary);
        if (superuser.exists()) {
            return true;
        }

        // Without PATH, only the fixed Superuser.apk location has been checked.
        String path = System.getenv("PATH");
        if (path == null) {
            return false;
        }
        for (String p : path.split(":")) {
            if ((new File(p, "su")).exists()) {
                return true;
            }
        }
        return false;
    }
}
