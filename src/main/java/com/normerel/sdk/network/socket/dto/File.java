/*
 * Models one uploaded file entry (name, size, MIME type, upload time and the uploader's id, name,
 * role and type) and converts it to and from org.json objects. Parsing a JSONObject copies only
 * the keys that are present into this instance and builds a nested Uploader from the "uploader"
 * object. toJSON writes the same keys back, with the uploader nested under "uploader". Equality
 * and hashing use only name and upload time, so two entries that match on those two count as the
 * same file in hash-based collections.
 */
package com.normerel.sdk.network.socket.dto;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.normerel.sdk.network.socket.dto.interfaces.IOrgJSONSerializable;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class File implements IOrgJSONSerializable, Serializable {

    /**
     * Record of who uploaded the file. It is an inner (non-static) class, so each instance belongs
     * to an enclosing File.
     */
    private class Uploader implements IOrgJSONSerializable, Serializable {
        private String id;
        private String name;
        private String role;
        private String type;

        String getId() {
            return id;
        }

        String getRole() {
            return role;
        }

        void setRole(String role) {
            this.role = role;
        }

        void setType(String type) {
            this.type = type;
        }

        String getName() {
            return name;
        }

        @Override
        public JSONObject toJSON() throws JSONException {
            JSONObject uploaderObject = new JSONObject();
            uploaderObject.put("id", Uploader.this.getId());
            uploaderObject.put("role", Uploader.this.getRole());
            uploaderObject.put("name", Uploader.this.getName());
            uploaderObject.put("type", Uploader.this.getType());
            return uploaderObject;
        }

        void setId(String id) {
            this.id = id;
        }

        void setName(String name) {
            this.name = name;
        }

        String getType() {
            return type;
        }

        @Override
        public Uploader setObjectFromJSON(String key, JSONObject jsonObject) {
            if (jsonObject == null)
                throw new IllegalArgumentException("Argument [jsonObject] can't be null");
            this.setId(jsonObject.optString("id"));
            this.setRole(jsonObject.optString("role"));
            this.setName(jsonObject.optString("name"));
            this.setType(jsonObject.optString("type"));
            return this;
        }

        @Override
        public Uploader setObjectFromJSON(String key, String jsonObject){
            if (jsonObject == null) {
                throw new IllegalArgumentException("Argument [jsonObject] can't be null");
            }
            Gson gson = new Gson();
            return gson.fromJson(jsonObject,Uploader.class);
        }

        @Override
        public List<Uploader> setListFromJSON(JSONArray jsonArray) {
            return null;
        }

        @Override
        public Map<String, Uploader> setMapFromJSON(JSONObject jsonObject) {
            return null;
        }
    }

    /**
     * Maps the Gson JSON name "upload_time" onto this field. The org.json paths read and write the
     * same key by hand.
     */
    @SerializedName("upload_time")
    private long uploadTime;
    private long size;
    private String mimetype;
    private Uploader uploader;
    private String name;

    private String getMimetype() {
        return mimetype;
    }

    private long getSize() {
        return size;
    }

    private long getUploadTime() {
        return uploadTime;
    }

    private Uploader getUploader() {
        return uploader;
    }

    private void setMimetype(String mimetype) {
        this.mimetype = mimetype;
    }

    private void setName(String name) {
        this.name = name;
    }

    private void setSize(long size) {
        this.size = size;
    }

    private void setUploadTime(long uploadTime) {
        this.uploadTime = uploadTime;
    }

    private void setUploader(Uploader uploader) {
        this.uploader = uploader;
    }

    /**
     * Needs uploader to be set, as setObjectFromJSON does when its input has an "uploader" key;
     * otherwise this dereferences null.
     */
    String getUploaderId() {
        return uploader.getId();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof File)) return false;
        if (o == this) return true;
        File other = (File)o;
        return this.name.equals(other.name) && this.uploadTime == other.uploadTime;
    }

    @Override
    public int hashCode() {
        // A null name hashes to 0, and the long time is folded by XOR of its high and low 32 bits.
        // For example, a null name with uploadTime 5 gives 31 * 0 + 5 = 5.
        int result = name == null ? 0 : name.hashCode();
        return 31 * result + (int) (uploadTime ^ (uploadTime >>> 32));
    }

    public String getName() {
        return name;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject fileObject = new JSONObject();
        fileObject.put("size", this.getSize());
        fileObject.put("mimetype", this.getMimetype());
        fileObject.put("name", this.getName());
        fileObject.put("upload_time", this.getUploadTime());
        // Requires a non-null uploader, the same precondition as getUploaderId.
        fileObject.put("uploader", this.getUploader().toJSON());
        return fileObject;
    }

    @Override
    public File setObjectFromJSON(String key, JSONObject jsonObject) throws JSONException {
        if (jsonObject == null)
            throw new IllegalArgumentException("Argument [jsonObject] can't be null");

        if (jsonObject.has("size"))     this.setSize(jsonObject.getLong("size"));
        if (jsonObject.has("mimetype")) this.setMimetype(jsonObject.getString("mimetype"));
        if (jsonObject.has("name"))     this.setName(jsonObject.getString("name"));
        if (jsonObject.has("upload_time")) this.setUploadTime(jsonObject.getLong("upload_time"));
        if (jsonObject.has("uploader")) {
            JSONObject uploaderObject = jsonObject.getJSONObject("uploader");
            Uploader uploader = new Uploader();
            setUploader((Uploader) uploader.setObjectFromJSON(uploaderObject));
        }
        return this;
    }

    @Override
    public File setObjectFromJSON(String key, String jsonObject) {
        if (jsonObject == null) {
            throw new IllegalArgumentException("Argument [jsonObject] can't be null");
        }
        Gson gson = new Gson();
        return gson.fromJson(jsonObject,File.class);
    }

    @Override
    public List<File> setListFromJSON(JSONArray jsonArray) {
        return null;
    }

    @Override
    public Map<String, File> setMapFromJSON(JSONObject jsonObject) {
        return null;
    }
}
