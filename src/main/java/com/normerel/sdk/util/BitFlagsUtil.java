/*
 * Static helpers that add, test and clear bits in an int flag mask with bitwise OR, AND and NOT,
 * each returning the new mask.
 */
package com.normerel.sdk.util;

public class BitFlagsUtil {


    public static int setFlags(int currentFlags, int... params) {
        int flags = currentFlags;
        for (int flag : params) {
            flags = flags | flag;
        }
        return flags;
    }

    public static boolean isFlagSet(int flag, int flags) {
        // Needs every bit of flag set, so flag 0 always passes.
        return (flags & flag) == flag;
    }

    public static int removeFlag(int flag, int flags) {
        return ~flag & flags;
    }

    public static int setFlag(int currentFlags, int paramFlag) {
        return currentFlags | paramFlag;
    }
}
