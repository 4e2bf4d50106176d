/*
 * Describes one installed application and serializes it into an org.json object. Values come in
 * through public setters and leave through toJSON, which writes seven of the nine fields. Package
 * name and storage size stay out of the JSON and are read through getPackageName and
 * getStorageSize instead. Every JSON reader returns null, so objects of this type are only ever
 * written to JSON, never read from it.
 */
package com.normerel.sdk.domain.entity.deviceinfo;

import com.normerel.sdk.data.network.socket.dto.interfaces.IOrgJSONSerializable;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("FieldCanBeLocal")
public class PackageInformation implements IOrgJSONSerializable<PackageInformation> {

    private static final String TAG = "com.normerel.sdk.domain.entity.deviceinfo.PackageInformation";

    private String name;
    private String packageName;
    /**
     * Has no getter; toJSON reads the field directly and writes it under icon.
     */
    private String iconEncoded;
    private String iconPackageReference;
    private String installDate;
    private String lastRunDate;
    /**
     * The dates and the launch count are strings set by the caller and written as given.
     */
    private String launchCount;
    private long storageSize;
    private boolean isSystem;


    private String getIconPackageReference() {
        return iconPackageReference;
    }

    private String getInstallDate() {
        return installDate;
    }

    private String getLastRunDate() {
        return lastRunDate;
    }

    private String getLaunchCount() {
        return launchCount;
    }

    private String getName() {
        return name;
    }

    private boolean isSystem() {
        return isSystem;
    }

    /**
     * Package-private, so only code in the deviceinfo package can read it.
     */
    String getPackageName() {
        return packageName;
    }

    public long getStorageSize() {
        return storageSize;
    }

    public void setIconEncoded(String iconEncoded) {
        this.iconEncoded = iconEncoded;
    }

    public void setIconPackageReference(String iconPackageReference) {

        this.iconPackageReference = iconPackageReference;
    }

    public void setInstallDate(String installDate) {
        this.installDate = installDate;
    }

    public void setLastRunDate(String lastRunDate) {
        this.lastRunDate = lastRunDate;
    }

    public void setLaunchCount(String launchCount) {
        this.launchCount = launchCount;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setStorageSize(long storageSize) {
        this.storageSize = storageSize;
    }

    public void setSystem(boolean system) {
        isSystem = system;
    }

    /**
     * Keys are snake_case and differ from the field names; for example installDate becomes
     * install_date. put drops null values, and is_system is written as a JSON boolean.
     */
    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name", this.getName());
        jsonObject.put("icon", this.iconEncoded);
        jsonObject.put("icon_pkg_ref", this.getIconPackageReference());
        jsonObject.put("install_date", this.getInstallDate());
        jsonObject.put("last_run_date", this.getLastRunDate());
        jsonObject.put("launch_count", this.getLaunchCount());
        jsonObject.put("is_system", this.isSystem());


        return jsonObject;
    }

    @Override
    public List<PackageInformation> setListFromJSON(JSONArray jsonArray) {
        return null;
    }

    @Override
    public Map<String, PackageInformation> setMapFromJSON(JSONObject jsonObject) {
        return null;
    }

    /**
     * Unlike DeviceSystemInfo, which throws, both parse overloads return null, so a caller gets no
     * exception and must handle the null itself.
     */
    @Override
    public PackageInformation setObjectFromJSON(String field, String jsonObject) {
        return null;
    }

    @Override
    public PackageInformation setObjectFromJSON(String field, JSONObject jsonObject) {
        return null;
    }
}
