/*
 * Collects device, network, locale and app details as strings and serializes them into an org.json
 * object. Values come in only through the public setters. The matching getters are private and are
 * read only by toJSON, which maps each field to a JSON key; a few keys are shorter than their
 * field names. Reading this type from JSON is not supported: both setObjectFromJSON overloads
 * throw, and the list and map readers return null.
 */
package com.normerel.sdk.domain.entity.deviceinfo;

import com.normerel.sdk.data.network.socket.dto.interfaces.IOrgJSONSerializable;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each private getter below is called only from toJSON inside this class.
 */
@SuppressWarnings("unused")
public class DeviceSystemInfo implements IOrgJSONSerializable<DeviceSystemInfo> {

    /**
     * Every value is stored as the string the caller supplies; no unit, format or range is checked
     * here.
     */
    private String device_model;
    private String device_manufacturer;
    private String device_android_version;
    private String build_number_short;
    private String build_number_long;
    private String device_build_date;
    private String device_security_patch_level;
    /**
     * Kept as text so that toJSON writes "true" or "false" like the other string fields; it stays
     * null until setRooted or isRooted runs.
     */
    private String rooted;
    private String device_kernel_version;
    private String device_total_ram;
    private String device_available_ram;
    private String device_total_storage;
    private String device_battery_status;
    private String device_battery_level;
    private String device_uptime;
    /**
     * The only camelCase field, and toJSON writes it under that same key deviceTemp, unlike the
     * snake_case keys around it.
     */
    private String deviceTemp;
    private String network_provider;
    private String network_type;
    private String network_state;
    private String network_signal_strength;
    private String network_wifi;

    private String locale_language;
    private String locale_time;
    private String app_version;
    private String app_memory;
    /**
     * These flags take strings from the caller, unlike rooted, whose setter takes a Boolean.
     */
    private String bluetooth_enabled;
    private String gps_enabled;

    /**
     * Like every getter in this class it is private, so outside code can set these values but can
     * read them only through the object toJSON returns.
     */
    private String getDeviceModel() {
        return device_model;
    }

    public void setDeviceModel(String device_model) {
        this.device_model = device_model;
    }

    private String getDeviceManufacturer() {
        return device_manufacturer;
    }

    public void setDeviceManufacturer(String device_manufacturer) {
        this.device_manufacturer = device_manufacturer;
    }

    private String getDeviceAndroidVersion() {
        return device_android_version;
    }

    public void setDeviceAndroidVersion(String device_android_version) {
        this.device_android_version = device_android_version;
    }

    private String getBuildNumberShort() {
        return build_number_short;
    }

    public void setBuildNumberShort(String build_number_short) {
        this.build_number_short = build_number_short;
    }

    private String getBuildNumberLong() {
        return build_number_long;
    }

    public void setBuildNumberLong(String build_number_long) {
        this.build_number_long = build_number_long;
    }

    /**
     * toJSON writes this under build_date, without the device_ prefix of the field name.
     */
    private String getDeviceBuildDate() {
        return device_build_date;
    }

    public void setDeviceBuildDate(String device_build_date) {
        this.device_build_date = device_build_date;
    }

    /**
     * toJSON writes this under security_patch_level.
     */
    private String getDeviceSecurityPatchLevel() {
        return device_security_patch_level;
    }

    public void setDeviceSecurityPatchLevel(String device_security_patch_level) {
        this.device_security_patch_level = device_security_patch_level;
    }

    /**
     * Replaces an unset value with "false" and stores it back, so once toJSON has run the field is
     * never null and the rooted key is always present.
     */
    private String isRooted() {
        if (rooted == null)
            rooted = "false";
        return rooted;
    }

    /**
     * Boolean.toString yields "true" or "false"; a null argument throws NullPointerException here.
     */
    public void setRooted(Boolean rooted) {
        this.rooted = rooted.toString();
    }

    /**
     * toJSON writes this under kernel_version rather than under the field name.
     */
    private String getDeviceKernelVersion() {
        return device_kernel_version;
    }

    public void setDeviceKernelVersion(String device_kernel_version) {
        this.device_kernel_version = device_kernel_version;
    }

    /**
     * RAM and storage figures keep whatever text form the caller gives, and toJSON passes them
     * through unchanged.
     */
    private String getDeviceTotalRam() {
        return device_total_ram;
    }

    public void setDeviceTotalRam(String device_total_ram) {
        this.device_total_ram = device_total_ram;
    }

    private String getDeviceAvailableRam() {
        return device_available_ram;
    }

    public void setDeviceAvailableRam(String device_available_ram) {
        this.device_available_ram = device_available_ram;
    }

    private String getDeviceTotalStorage() {
        return device_total_storage;
    }

    public void setDeviceTotalStorage(String device_total_storage) {
        this.device_total_storage = device_total_storage;
    }

    private String getDeviceBatteryStatus() {
        return device_battery_status;
    }

    public void setDeviceBatteryStatus(String device_battery_status) {
        this.device_battery_status = device_battery_status;
    }

    private String getDeviceBatteryLevel() {
        return device_battery_level;
    }

    public void setDeviceBatteryLevel(String device_battery_level) {
        this.device_battery_level = device_battery_level;
    }

    private String getDeviceUptime() {
        return device_uptime;
    }

    public void setDeviceUptime(String device_uptime) {
        this.device_uptime = device_uptime;
    }

    /**
     * The network group; toJSON writes these five keys right after deviceTemp, each under its
     * field name.
     */
    private String getNetworkProvider() {
        return network_provider;
    }

    public void setNetworkProvider(String network_provider) {
        this.network_provider = network_provider;
    }

    private String getNetworkType() {
        return network_type;
    }

    public void setNetworkType(String network_type) {
        this.network_type = network_type;
    }

    private String getNetworkState() {
        return network_state;
    }

    public void setNetworkState(String network_state) {
        this.network_state = network_state;
    }

    private String getNetworkSignalStrength() {
        return network_signal_strength;
    }

    public void setNetworkSignalStrength(String network_signal_strength) {
        this.network_signal_strength = network_signal_strength;
    }

    private String getNetworkWifi() {
        return network_wifi;
    }

    public void setNetworkWifi(String network_wifi) {
        this.network_wifi = network_wifi;
    }

    private String getLocaleLanguage() {
        return locale_language;
    }

    public void setLocaleLanguage(String locale_language) {
        this.locale_language = locale_language;
    }

    private String getLocaleTime() {
        return locale_time;
    }

    public void setLocaleTime(String locale_time) {
        this.locale_time = locale_time;
    }

    private String getAppVersion() {
        return app_version;
    }

    public void setAppVersion(String app_version) {
        this.app_version = app_version;
    }

    private String getAppMemory() {
        return app_memory;
    }

    public void setAppMemory(String app_memory) {
        this.app_memory = app_memory;
    }

    private String getBluetoothEnabled() {
        return bluetooth_enabled;
    }

    public void setBluetoothEnabled(String bluetooth_enabled) {
        this.bluetooth_enabled = bluetooth_enabled;
    }

    private String getGpsEnabled() {
        return gps_enabled;
    }

    public void setGpsEnabled(String gps_enabled) {
        this.gps_enabled = gps_enabled;
    }

    /**
     * Declared last, but toJSON writes it right after device_uptime.
     */
    private String getDeviceTemp() {
        return deviceTemp;
    }

    public void setDeviceTemp(String deviceTemp) {
        this.deviceTemp = deviceTemp;
    }

    /**
     * Builds a new object on each call with one put for each of the 27 fields. org.json removes a
     * key when put receives null, so any field never set is left out; rooted is the only one given
     * a default.
     */
    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("device_model", this.getDeviceModel());
        jsonObject.put("device_manufacturer", this.getDeviceManufacturer());
        jsonObject.put("device_android_version", this.getDeviceAndroidVersion());
        jsonObject.put("build_number_short", this.getBuildNumberShort());
        jsonObject.put("build_number_long", this.getBuildNumberLong());
        jsonObject.put("build_date", this.getDeviceBuildDate());
        jsonObject.put("security_patch_level", this.getDeviceSecurityPatchLevel());
        // Calling isRooted here also stores the "false" default back into the field.
        jsonObject.put("rooted", this.isRooted());
        jsonObject.put("kernel_version", this.getDeviceKernelVersion());
        jsonObject.put("device_total_ram", this.getDeviceTotalRam());
        jsonObject.put("device_available_ram", this.getDeviceAvailableRam());
        jsonObject.put("device_total_storage", this.getDeviceTotalStorage());
        jsonObject.put("device_battery_status", this.getDeviceBatteryStatus());
        jsonObject.put("device_battery_level", this.getDeviceBatteryLevel());
        jsonObject.put("device_uptime", this.getDeviceUptime());
        jsonObject.put("deviceTemp", getDeviceTemp());

        jsonObject.put("network_provider", this.getNetworkProvider());
        jsonObject.put("network_type", this.getNetworkType());
        jsonObject.put("network_state", this.getNetworkState());
        jsonObject.put("network_signal_strength", this.getNetworkSignalStrength());
        jsonObject.put("network_wifi", this.getNetworkWifi());

        jsonObject.put("locale_language", this.getLocaleLanguage());
        jsonObject.put("locale_time", this.getLocaleTime());
        jsonObject.put("app_version", this.getAppVersion());
        jsonObject.put("app_memory", this.getAppMemory());
        jsonObject.put("bluetooth_enabled", this.getBluetoothEnabled());
        jsonObject.put("gps_enabled", this.getGpsEnabled());

        return jsonObject;
    }

    /**
     * Both parse overloads reject the call with UnsupportedOperationException instead of reading
     * anything.
     */
    @Override
    public DeviceSystemInfo setObjectFromJSON(String field, JSONObject jsonObject) {
        throw new UnsupportedOperationException();
    }

    @Override
    public DeviceSystemInfo setObjectFromJSON(String field, String jsonObject) {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns null rather than an empty list, so callers must check before iterating.
     */
    @Override
    public List<DeviceSystemInfo> setListFromJSON(JSONArray jsonArray) {
        return null;
    }

    /**
     * As with the list reader, null is returned in place of a map.
     */
    @Override
    public Map<String, DeviceSystemInfo> setMapFromJSON(JSONObject jsonObject) {
        return null;
    }
}
