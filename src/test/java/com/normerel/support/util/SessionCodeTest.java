package com.normerel.support.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The link-code rule: a code is exactly six ASCII letters or digits.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SessionCodeTest {

    @Test
    public void codeIsSixAsciiLettersOrDigits() {
        assertTrue(SessionCodeValidator.isWellFormed("aB3dE9"));
        assertFalse(SessionCodeValidator.isWellFormed("aB3dE"));
        assertFalse(SessionCodeValidator.isWellFormed("aB3dE9x"));
        assertFalse(SessionCodeValidator.isWellFormed("aB3 E9"));
        assertFalse(SessionCodeValidator.isWellFormed("aB3dÉ9"));
        assertFalse(SessionCodeValidator.isWellFormed(null));
    }
}
