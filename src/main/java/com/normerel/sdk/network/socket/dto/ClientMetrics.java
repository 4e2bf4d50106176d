/*
 * Carries four client load readings as strings for sending only: the setters fill them, toJSON
 * nests them under one "client_metrics" key, and each parsing method returns null, so the type is
 * never read back.
 */
package com.normerel.sdk.network.socket.dto;

import com.normerel.sdk.data.network.socket.dto.interfaces.IOrgJSONSerializable;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientMetrics implements IOrgJSONSerializable {

    private String appCpu;
    private String appGpu;
    private String sysCpu;
    private String sysMem;

    public void setAppCpu(String appCpu) {
        this.appCpu = appCpu;
    }

    public void setAppGpu(String appGpu) {
        this.appGpu = appGpu;
    }

    public void setSysCpu(String sysCpu) {
        this.sysCpu = sysCpu;
    }

    public void setSysMem(String sysMem) {
        this.sysMem = sysMem;
    }

    /**
     * Produces {"client_metrics":{"app_cpu":...,"sys_mem":...}}; a reading that was never set is
     * left out of the inner object because JSONObject.put drops null values.
     */
    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject clientMetrics = new JSONObject();
        JSONObject json = new JSONObject();

        clientMetrics.put("app_cpu", this.appCpu);
        clientMetrics.put("app_gpu", this.appGpu);
        clientMetrics.put("sys_cpu", this.sysCpu);
        clientMetrics.put("sys_mem", this.sysMem);

        json.put("client_metrics", clientMetrics);

        return json;
    }

    /**
     * Each parsing overload returns null rather than an object, so a caller cannot chain on the
     * result.
     */
    @Override
    public ClientMetrics setObjectFromJSON(String key, JSONObject jsonObject) {
        return null;
    }

    @Override
    public ClientMetrics setObjectFromJSON(String key, String jsonStr) {
        return null;
    }

    @Override
    public List<ClientMetrics> setListFromJSON(JSONArray jsonArray) {
        return null;
    }

    @Override
    public Map<String, ClientMetrics> setMapFromJSON(JSONObject jsonObject) {
        return null;
    }
}
