package com.normerel.sdk.plugin.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data model for binding
 *
 */
public class BindingData implements JsonSerializable<BindingData> {
    /**
     * Serialized under the keys "signedMessage", "packageName" and "code".
     */
    private String code;
    private String signedMessage;
    private String packageName;

    /**
     * Getter for code
     *
     * @return String code
     */
    public String getCode() {
        return code;
    }

    /**
     * Getter for package name
     *
     * @return String package name
     */
    public String getPackageName() {
        return packageName;
    }

    /**
     * Getter for signed message
     *
     * @return String signed message
     */
    public String getSignedMessage() {
        return signedMessage;
    }

    /**
     * Setter for code
     *
     * @param code String code
     */
    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Setter for package name
     *
     * @param packageName String package name
     */
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Setter for signed message
     *
     * @param signedMessage String signed message
     */
    public void setSignedMessage(String signedMessage) {
        this.signedMessage = signedMessage;
    }

    /**
     * Serialize {@link BindingData} in to {@link JSONObject}
     *
     * @return {@link JSONObject}
     */
    @Override
    public JSONObject toJson() {
        JSONObject bindingData = new JSONObject();
        try {
            // JSONObject drops a key when its value is null, so null fields are omitted from the
            // output.
            bindingData.put("signedMessage", signedMessage);
            bindingData.put("packageName", packageName);
            bindingData.put("code", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bindingData;
    }

    /**
     * Deserialize a JSON string in to {@link BindingData}
     *
     * @param json JSON string
     * @return {@link BindingData}
     */
    @Override
    public BindingData fromJson(String json) {
        // Returns a new instance and leaves this one untouched.
        BindingData bindingData = new BindingData();
        try {
            JSONObject jObject = new JSONObject(json);
            // Keys are read in this order, and the first missing one aborts the rest. For example,
            // JSON without "packageName" yields only code; packageName and signedMessage stay
            // null.
            bindingData.code = jObject.getString("code");
            bindingData.packageName = jObject.getString("packageName");
            bindingData.signedMessage = jObject.getString("signedMessage");
        } catch (JSONException e) {
            // Parse failures are only logged; the partial object is still returned.
            e.printStackTrace();
        }
        return bindingData;
    }
}
