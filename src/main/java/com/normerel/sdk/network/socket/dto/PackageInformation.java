/*
 * Describes one installed app package (name, package name, icon, install and last-run dates,
 * launch count, system flag, storage size) and serializes it to a JSON object for the socket.
 * Values arrive through setters. toJSON writes the display fields, turning the icon Bitmap into
 * Base64 PNG text via getEncodedIcon, and leaves out packageName and storageSize. Every
 * deserializing method returns null, so data flows only outward.
 */
package com.normerel.sdk.network.socket.dto;

import android.graphics.Bitmap;
import android.util.Base64;

import com.normerel.sdk.network.socket.dto.interfaces.IOrgJSONSerializable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PackageInformation implements IOrgJSONSerializable {

    private static final String TAG = PackageInformation.class.getCanonicalName();
    private Bitmap icon;
    /**
     * Caches the encoded icon text, filled on the first getEncodedIcon call made while an icon is
     * set.
     */
    private String iconEncoded;
    private String iconPackageReference;
    private String installDate;
    private String lastRunDate;
    private String launchCount;
    private String name;
    private String packageName;
    private boolean isSystem;
    private long storageSize;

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

    String getPackageName() {
        return packageName;
    }

    /**
     * With no icon this returns an empty string. Otherwise it compresses the icon to PNG, where
     * the quality value 100 has no effect on the lossless format, then Base64-encodes it with
     * DEFAULT flags, which insert line breaks, and caches the text. An IOException also yields an
     * empty string.
     */
    public String getEncodedIcon() {
        if (icon == null) {
            return "";
        }
        if (iconEncoded != null) {
            return iconEncoded;
        }

        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            icon.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] imageBytes = baos.toByteArray();
            iconEncoded = Base64.encodeToString(imageBytes, Base64.DEFAULT);
            return iconEncoded;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    public Bitmap getIcon() {
        return icon;
    }

    public long getStorageSize() {
        return storageSize;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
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

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject packageObject = new JSONObject();
        // Null string fields are dropped by org.json put, so the output can lack the name or date
        // keys.
        packageObject.put("name", this.getName());
        // The icon is written as encoded text, or as an empty string when there is none.
        packageObject.put("icon", this.getEncodedIcon());
        packageObject.put("icon_pkg_ref", this.getIconPackageReference());
        packageObject.put("install_date", this.getInstallDate());
        packageObject.put("last_run_date", this.getLastRunDate());
        packageObject.put("launch_count", this.getLaunchCount());
        packageObject.put("is_system", this.isSystem());
        return packageObject;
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
     * Parsing is not supported here; this form, like the JSONObject form below, returns null.
     */
    @Override
    public PackageInformation setObjectFromJSON(String key, String jsonObject) {
        return null;
    }

    @Override
    public PackageInformation setObjectFromJSON(String key, JSONObject jsonObject) {
        return null;
    }
}
