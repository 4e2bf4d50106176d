/*
 * Stores session state in a private SharedPreferences file: a code, a link code and a first-open
 * flag, with listener registration passed straight through. Getters return an empty string for
 * unset codes and true for an unset flag, so a fresh install reads as first open.
 */
package com.normerel.support.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import org.jetbrains.annotations.NotNull;

public class SessionPreferences {

    private static final String PREF_NAME = "SessionPref";
    private static final String KEY_FIRST_OPEN = "setFirstOpen";
    private static final String KEY_LINK_CODE = "linkCode";
    /**
     * The only public key name, so outside code such as a change listener can match the changed
     * key against it.
     */
    public static final String KEY_CODE = "code";

    private SharedPreferences preferences;

    public SessionPreferences(@NotNull Context context) {
        preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public String getCode() {
        return preferences.getString(KEY_CODE, "");
    }

    public String getLinkCode() {
        return preferences.getString(KEY_LINK_CODE, "");
    }

    public boolean isFirstOpen() {
        return preferences.getBoolean(KEY_FIRST_OPEN, true);
    }

    public void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        preferences.registerOnSharedPreferenceChangeListener(listener);
    }

    public void setCode(String code) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_CODE, code);
        // apply updates the in-memory values at once, so the next getter sees them, and writes to
        // disk in the background without reporting failure.
        editor.apply();
    }

    public void setFirstOpen(Boolean isFirstOpen){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_FIRST_OPEN, isFirstOpen);
        editor.apply();
    }

    public void setLinkCode(String code) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_LINK_CODE, code);
        editor.apply();
    }

    public void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        preferences.unregisterOnSharedPreferenceChangeListener(listener);
    }
}
