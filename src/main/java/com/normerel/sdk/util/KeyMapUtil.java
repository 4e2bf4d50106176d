package com.normerel.sdk.util;

/**
 * Support util class that helps to map key codes into proper form for communication
 */
public class KeyMapUtil {

    /**
     * Every code in metaKeys also appears here, so a meta key is never a symbol; keep both lists
     * in step.
     */
    private static int[] nonSymbolKeys = {8, 9, 12, 13, 16, 17, 18, 19, 20, 27, 32, 33, 34, 35, 36,
            37, 38, 39, 40, 45, 46, 91, 144, 145};
    // 37,38,39,40 - arrows
    private static int[] metaKeys = {16, 17, 18, 20, 91, 144, 145};


    /**
     * Check if key code is a meta key
     *
     * @param keyCode source
     * @return boolean result
     */
    public static boolean isMeta(int keyCode) {
        // Linear scan over the seven meta codes.
        for (int i : metaKeys) {
            if (i == keyCode) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if the key is a symbol key
     *
     * @param keyCode source key code
     * @return boolean result
     */
    public static boolean isSymbol(int keyCode) {
        for (int i : nonSymbolKeys) {
            if (i == keyCode) {
                return false;
            }
        }
        // Codes 112 to 123 are also treated as non-symbol keys, on top of the listed ones.
        if (keyCode >= 112 && keyCode <= 123) {
            return false;
        }
        return true;
    }

    /**
     * Map key code to meta mask
     *
     * @param keyCode source
     * @return int value of masked meta key
     */
    public static int getMetaMask(int keyCode) {
        // Any code not listed maps to a mask of 0.
        switch (keyCode) {
            case 57:
                return 50;

            case 59:
                return 1;
            case 113:
                return 28672;
            case 115:
                return 1048576;
            case 116:
                return 4194304;
            case 117:
                return 65536;
            case 143:
                return 2097152;
        }
        return 0;
    }

    /**
     * Map key code to code that can be easily parsed in sdk
     *
     * @param keyCode source
     * @return int value of a masked code
     */
    public static int mapToKeyCode(int keyCode) {
        int result = 0;
        int stage = -1;
        // Example: 48 maps to 7 and 57 maps to 16.
        if (keyCode >= 48 && keyCode <= 57) stage = keyCode - 41;
        // Example: 65 maps to 29 and 90 maps to 54.
        if (keyCode >= 65 && keyCode <= 90) stage = keyCode - 36;
        // F1 to F12: 112 maps to 131.
        if (keyCode >= 112 && keyCode <= 123) {
            stage = keyCode + 19;
        }
        // An explicit case always wins over stage; a code matching neither gives -1.
        switch (keyCode) {
            case 8: result = 67; break;
            case 9: result = 61; break;
            case 13: result = 66; break;
            case 20: result = 115; break;
            case 16: result = 59; break;
            case 19: result = 121; break;
            case 17: result = 113; break;
            case 18: result = 57; break;
            case 27: result = 111; break;
            case 32: result = 62; break;
            case 33: result = 92; break;
            case 34: result = 93; break;
            case 35: result = 6; break;
            case 36: result = 3; break;
            case 37: result = 21; break;
            case 38: result = 19; break;
            case 39: result = 22; break;
            case 40: result = 20; break;
            case 45: result = 124; break;
            case 46: result = 112; break;
            case 144: result = 143; break;
            case 145: result = 116; break;
            case 91: result = 117; break;
            case 219: result = 71; break;
            case 192: result = 68; break;
            case 220: result = 73; break;
            case 221: result = 72; break;
            case 222: result = 75; break;
            case 186: result = 74; break;
            case 187: result = 70; break;
            case 188: result = 55; break;
            case 189: result = 156; break;
            case 190: result = 56; break;
            case 191: result = 76; break;
            default:
                result = stage;
        }
        return result;
    }
}
