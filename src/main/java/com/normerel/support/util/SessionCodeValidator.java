package com.normerel.support.util;

import java.util.regex.Pattern;

/**
 * Validation unit for the session code format
 */
public class SessionCodeValidator {

    /**
     * Checks whether the session code is valid
     *
     * @param sessionCode session code to be validated
     *
     * @return true if valid, false otherwise
     */
    public static boolean isWellFormed(String sessionCode) {
        if (sessionCode == null || sessionCode.isEmpty()) {
            return false;
        }
        // Exactly six ASCII letters or digits; matches() requires the whole string, so seven
        // characters or padding fails.
        Pattern pattern = Pattern.compile("[a-zA-Z0-9]{6}");
        return pattern.matcher(sessionCode).matches();
    }
}
