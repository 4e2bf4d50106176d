/*
 * Holds who uploaded a file (id, role, name and type) and converts it to and from JSON. FileModel
 * reads its name for the sender and compares its type with "host" to tell own files from others.
 */
package com.normerel.sdk.domain.entity.filetransfer;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.normerel.sdk.data.network.socket.dto.interfaces.IOrgJSONSerializable;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileUploader implements IOrgJSONSerializable<FileUploader>, Serializable {

    @Expose
    private String id;

    @Expose
    private String role;

    @Expose
    private String name;

    @Expose
    private String type;

    /**
     * Package-private, so only code in this package, such as the parsing below, sets id and role.
     */
    void setId(String id) {
        this.id = id;
    }

    void setRole(String role) {
        this.role = role;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    /**
     * Combines all four fields with the usual multiply-by-31 scheme, treating a null field as 0.
     */
    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (role != null ? role.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        return result;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        Gson gson = new Gson();
        String dtoAsJSON = gson.toJson(this);
        return new JSONObject(dtoAsJSON);
    }

    @Override
    public FileUploader setObjectFromJSON(String tag, JSONObject jsonObject) {
        if (jsonObject == null) {
            throw new IllegalArgumentException("Argument [jsonObject] can't be null");
        }

        // optString gives an empty string for a missing key, so absent fields become "" rather
        // than null; this instance is filled in and returned.
        this.setId(jsonObject.optString("id"));

        this.setRole(jsonObject.optString("role"));

        this.setName(jsonObject.optString("name"));

        this.setType(jsonObject.optString("type"));
        return this;
    }

    @Override
    public FileUploader setObjectFromJSON(String tag, String jsonObject) {
        if (jsonObject == null) {
            throw new IllegalArgumentException("Argument [jsonObject] can't be null");
        }
        Gson gson = new Gson();
        // Unlike the JSONObject overload, this returns a new instance and leaves this one
        // untouched; the tag argument is not used.
        FileUploader dto = gson.fromJson(jsonObject, FileUploader.class);
        return dto;
    }

    @Override
    public List<FileUploader> setListFromJSON(JSONArray jsonArray) {
        return null;
    }

    @Override
    public Map<String, FileUploader> setMapFromJSON(JSONObject jsonObjects) {
        return null;
    }
}
