/*
 * Gathers a snapshot of device, operating system, network, locale and app state as strings and
 * sends it as one flat JSON object. Callers fill fields through the setters and then call toJSON.
 * Only one getter exists, both setObjectFromJSON overloads throw UnsupportedOperationException and
 * list and map parsing return null, so the type only travels outward. Most JSON keys equal the
 * field names; three device_ fields are shortened on output.
 */
package com.normerel.sdk.network.socket.dto;

import com.normerel.sdk.network.socket.dto.interfaces.IOrgJSONSerializable;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceSystemInfo implements IOrgJSONSerializable {

    /**
     * Every field is a string, including numeric readings and enabled states, so any formatting is
     * done by the caller before the setter is called.
     */
    private String app_memory;

    private String app_version;

    private String bluetooth_enabled;

    private String build_number_long;

    private String build_number_short;

    private String device_available_ram;

    private String device_battery_level;

    private String device_battery_status;

    private String device_build_date;

    private String device_kernel_version;

    private String device_manufacturer;

    private String device_model;

    private String device_security_patch_level;

    private String device_total_ram;

    private String device_total_storage;

    private String gps_enabled;

    private String locale_language;

    private String locale_time;

    private String network_provider;

    private String network_signal_strength;

    private String network_state;

    private String network_type;

    private String network_wifi;

    /**
     * The only field set from a non-string: setRooted stores the Boolean's text form.
     */
    private String rooted;

    private String device_uptime;

    /**
     * The only camelCase field, and toJSON writes it under the same "deviceTemp" key.
     */
    private String deviceTemp;

    private String device_android_version;

    /**
     * The only getter in the class; the rest of the state is read solely by toJSON.
     */
    public String getAppMemory() {
        return app_memory;
    }

    /**
     * This and the other string setters store the value as given, with no check for null or
     * format.
     */
    public void setAppMemory(String app_memory) {
        this.app_memory = app_memory;
    }

    public void setAppVersion(String app_version) {
        this.app_version = app_version;
    }

    public void setBluetoothEnabled(String bluetooth_enabled) {
        this.bluetooth_enabled = bluetooth_enabled;
    }

    public void setBuildNumberLong(String build_number_long) {
        this.build_number_long = build_number_long;
    }

    public void setBuildNumberShort(String build_number_short) {
        this.build_number_short = build_number_short;
    }

    public void setDeviceAndroidVersion(String device_android_version) {
        this.device_android_version = device_android_version;
    }

    public void setDeviceAvailableRam(String device_available_ram) {
        this.device_available_ram = device_available_ram;
    }

    public void setDeviceBatteryLevel(String device_battery_level) {
        this.device_battery_level = device_battery_level;
    }

    public void setDeviceBatteryStatus(String device_battery_status) {
        this.device_battery_status = device_battery_status;
    }

    public void setDeviceBuildDate(String device_build_date) {
        this.device_build_date = device_build_date;
    }

    public void setDeviceKernelVersion(String device_kernel_version) {
        this.device_kernel_version = device_kernel_version;
    }

    public void setDeviceManufacturer(String device_manufacturer) {
        this.device_manufacturer = device_manufacturer;
    }

    public void setDeviceModel(String device_model) {
        this.device_model = device_model;
    }

    public void setDeviceSecurityPatchLevel(String device_security_patch_level) {
        this.device_security_patch_level = device_security_patch_level;
    }

    public void setDeviceTemp(String deviceTemp) {
        this.deviceTemp = deviceTemp;
    }

    public void setDeviceTotalRam(String device_total_ram) {
        this.device_total_ram = device_total_ram;
    }

    public void setDeviceTotalStorage(String device_total_storage) {
        this.device_total_storage = device_total_storage;
    }

    public void setDeviceUptime(String device_uptime) {
        this.device_uptime = device_uptime;
    }

    public void setGpsEnabled(String gps_enabled) {
        this.gps_enabled = gps_enabled;
    }

    public void setLocaleLanguage(String locale_language) {
        this.locale_language = locale_language;
    }

    public void setLocaleTime(String locale_time) {
        this.locale_time = locale_time;
    }

    public void setNetworkProvider(String network_provider) {
        this.network_provider = network_provider;
    }

    public void setNetworkSignalStrength(String network_signal_strength) {
        this.network_signal_strength = network_signal_strength;
    }

    public void setNetworkState(String network_state) {
        this.network_state = network_state;
    }

    public void setNetworkType(String network_type) {
        this.network_type = network_type;
    }

    public void setNetworkWifi(String network_wifi) {
        this.network_wifi = network_wifi;
    }

    /**
     * Converts with Boolean.toString, so Boolean.TRUE gives "true"; a null argument throws
     * NullPointerException rather than clearing the field.
     */
    public void setRooted(Boolean value) {
        this.rooted = value.toString();
    }

    /**
     * Fields never set are left out because JSONObject.put drops null values, so a receiver must
     * treat each key as optional; e.g. after only setDeviceModel("X") the output is
     * {"device_model":"X"}.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("device_model", this.device_model);
        json.put("device_manufacturer", this.device_manufacturer);
        json.put("device_android_version", this.device_android_version);
        json.put("build_number_short", this.build_number_short);
        json.put("build_number_long", this.build_number_long);
        // This and the next two keys differ from their field names: build_date,
        // security_patch_level and kernel_version drop the device_ prefix, so a receiver keyed on
        // field names would miss them.
        json.put("build_date", this.device_build_date);
        json.put("security_patch_level", this.device_security_patch_level);
        json.put("rooted", this.rooted);
        json.put("kernel_version", this.device_kernel_version);
        json.put("device_total_ram", this.device_total_ram);
        json.put("device_available_ram", this.device_available_ram);
        json.put("device_total_storage", this.device_total_storage);
        json.put("device_battery_status", this.device_battery_status);
        json.put("device_battery_level", this.device_battery_level);
        json.put("device_uptime", this.device_uptime);
        json.put("deviceTemp", this.deviceTemp);
        json.put("network_provider", this.network_provider);
        json.put("network_type", this.network_type);
        json.put("network_state", this.network_state);
        json.put("network_signal_strength", this.network_signal_strength);
        json.put("network_wifi", this.network_wifi);
        json.put("locale_language", this.locale_language);
        json.put("locale_time", this.locale_time);
        json.put("app_version", this.app_version);
        json.put("app_memory", this.app_memory);
        // bluetooth_enabled and gps_enabled travel as strings, so the receiver gets exactly the
        // text the caller passed in, such as "true".
        json.put("bluetooth_enabled", this.bluetooth_enabled);
        json.put("gps_enabled", this.gps_enabled);

        return json;
    }

    /**
     * Parsing is not supported: both overloads throw UnsupportedOperationException whatever the
     * input, unlike the list and map methods, which return null.
     */
    @Override
    public DeviceSystemInfo setObjectFromJSON(String key, JSONObject jsonObject) {
        throw new UnsupportedOperationException();
    }

    @Override
    public DeviceSystemInfo setObjectFromJSON(String key, String jsonStr) {
        throw new UnsupportedOperationException();
    }

    /**
     * List and map parsing return null, so any caller must test the result before use.
     */
    @Override
    public List<DeviceSystemInfo> setListFromJSON(JSONArray jsonArray) {
        return null;
    }

    @Override
    public Map<String, DeviceSystemInfo> setMapFromJSON(JSONObject jsonObject) {
        return null;
    }
}
