package com.normerel.sdk.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.normerel.sdk.context.ContextManager;
import com.normerel.sdk.domain.entity.session.StreamState;

import java.util.Calendar;

/**
 * Storage of simple constants
 */
@SuppressLint("ApplySharedPref")
public class SharedPrefData {

    private static final String CODE_KEY = "last_session_code";
    private static final String LAST_CONNECTION_TIME_KEY = "time_last_connected";
    private static final String STATE_KEY = "stream_state";

    private Context context;

    /**
     * SharedPreferences
     *
     * @return instance
     */
    private SharedPreferences getPreferences() {
        // Falls back to the application context when setContext was never called.
        if (context == null) {
            context = ContextManager.getAppContext();
        }
        // All keys live in this one private preferences file.
        return context.getSharedPreferences("com.normerel.sdk.SupportApplication", Context.MODE_PRIVATE);
    }

    /**
     * Clear the session code
     */
    public void clearSessionCode() {
        // Ends the whole stored session: code, timestamp and stream state.
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(CODE_KEY);
        editor.remove(LAST_CONNECTION_TIME_KEY);
        editor.remove(STATE_KEY);
        // commit writes synchronously, so the values are on disk before the method returns.
        editor.commit();
    }

    /**
     * Clear the stream
     */
    public void clearStreamState() {
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(STATE_KEY);
        editor.commit();
    }

    /**
     * Check if the is stream paused
     *
     * @return boolean result
     */
    public boolean isStreamPaused() {
        SharedPreferences preferences = getPreferences();
        String state;
        // A missing key gives "", so any state other than PAUSED reads as not paused.
        state = preferences.getString(STATE_KEY, "");
        if (state == null) state = StreamState.ACTIVE.name();
        return state.equals(StreamState.PAUSED.name());
    }


    /**
     * Check is quick reconnection is available
     *
     * @return last session code, or null if reconnection is not available
     */
    public String reconnectAvailable() {
        SharedPreferences preferences = getPreferences();
        // A missing timestamp gives -1, so the difference is far past an hour and null is
        // returned.
        long lastConnectedTime = preferences.getLong(LAST_CONNECTION_TIME_KEY, -1);
        Calendar calendar = Calendar.getInstance();
        // mSec in hour 1000 * 60 * 60 = 3600000
        if (calendar.getTimeInMillis() - lastConnectedTime < 3600000) {
            // This can still be null inside the window if no code was stored.
            return preferences.getString(CODE_KEY, null);
        }
        return null;
    }

    /**
     * Save last session in the Preference
     *
     * @param code code of the session
     */
    public void saveSessionCode(String code) {
        SharedPreferences preferences = getPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(CODE_KEY, code);
        Calendar calendar = Calendar.getInstance();
        // The code and the timestamp go in one commit, so each save restarts the one-hour window.
        editor.putLong(LAST_CONNECTION_TIME_KEY, calendar.getTimeInMillis());
        editor.commit();
    }

    /**
     * Save the state of the stream
     *
     * @param state state of the stream
     */
    public void saveStreamState(StreamState state) {
        SharedPreferences prefs = getPreferences();
        // state must be non-null, because name() is called on it.
        prefs.edit().putString(STATE_KEY, state.name()).commit();
    }

    /**
     * Set the context
     *
     * @param ctx context
     * @return managed instance of the SharedPrefData
     */
    public SharedPrefData setContext(Context ctx) {
        // Replaces any context filled in lazily; returns this for chaining.
        this.context = ctx;
        return this;
    }

}
