/*
 * Gson-mapped settings object of a v3 SessionConfig that holds a single recording flag, which
 * stays false when the JSON leaves it out.
 */
package com.normerel.sdk.network.api.model.v3;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SessionConfigSettings {

    @Expose
    @SerializedName("recording")
    private boolean recording;

    public boolean isRecording() {
        return recording;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }
}
