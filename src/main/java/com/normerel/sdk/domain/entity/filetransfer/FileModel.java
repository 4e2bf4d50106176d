/*
 * Models one file in a file-transfer listing. Its metadata (name, MIME type, upload time, size and
 * uploader) goes to and from JSON through Gson, while a local URI, a status code and a progress
 * value track the transfer on this side. Callers move the status with approve, decline,
 * waitForApprove, setInTransfer, markSent and markError, and query it with the matching is…
 * methods. Equality and hashing use the name and upload time, while sorting uses the upload time
 * alone.
 */
package com.normerel.sdk.domain.entity.filetransfer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.normerel.sdk.data.network.socket.dto.interfaces.IOrgJSONSerializable;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileModel implements IOrgJSONSerializable<FileModel>, Serializable, Comparable<FileModel> {

    @SerializedName("name")
    @Expose
    private String name;

    @SerializedName("mimetype")
    @Expose
    private String mimeType;

    @SerializedName("upload_time")
    @Expose
    private long uploadTime;

    @SerializedName("size")
    @Expose
    private long size;

    @SerializedName("uploader")
    @Expose
    private FileUploader uploader;

    /**
     * Status codes held in status; a new instance starts at 0, WAITING_FOR_APPROVE, until a setter
     * changes it.
     */
    private final int WAITING_FOR_APPROVE = 0;
    private final int APPROVED = 1;
    private final int DECLINED = -1;
    private final int IN_TRANSFER = 2;
    private final int SENT = 3;
    private final int TRANSFER_ERROR = 4;

    private String fileUri;

    private int status;

    private float progress;

    public FileModel() {
    }

    /**
     * Builds a locally picked file: the uploader type "host" makes isOwn true, and the file is
     * approved at once with no waiting step.
     */
    public FileModel(String fileUri) {
        this.fileUri = fileUri;
        this.uploader = new FileUploader();
        uploader.setType("host");
        approve();
    }


    private String getMimetype() {
        return mimeType;
    }

    private void setMimetype(String mimeType) {
        this.mimeType = mimeType;
    }


    /**
     * Copies every field, the local ones included, from a parsed instance so that this object
     * takes on its state; the uploader reference is shared, not cloned.
     */
    private void setThisFromModel(FileModel fileModel) {
        this.name = fileModel.name;
        this.mimeType = fileModel.mimeType;
        this.uploadTime = fileModel.uploadTime;
        this.size = fileModel.size;
        this.uploader = fileModel.uploader;
        this.fileUri = fileModel.fileUri;
        this.status = fileModel.status;
        this.progress = fileModel.progress;
    }

    public void approve() {
        status = APPROVED;
    }

    public void decline() {
        status = DECLINED;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || FileModel.class != o.getClass()) return false;

        FileModel fileModel = (FileModel) o;

        // Names match when both are null or equal; size, uploader and status play no part in
        // equality.
        return (name != null ? name.equals(fileModel.name) : fileModel.name == null) && uploadTime == fileModel.uploadTime;
    }

    public String getName() {
        return name;
    }

    public float getProgress() {
        return progress;
    }

    /**
     * Needs uploader set, as the URI constructor or parsing does; on an instance built with the
     * no-arg constructor and never parsed, uploader is null.
     */
    public String getSender() {
        return uploader.getName();
    }

    public long getSize() {
        return size;
    }

    public long getUploadTime() {
        return uploadTime;
    }

    public String getUri() {
        return fileUri;
    }

    @Override
    public int hashCode() {
        int result = (name != null ? name.hashCode() : 0);
        result = 31 * result + Long.valueOf(uploadTime).hashCode();
        return result;
    }

    public boolean isApproved() {
        return status == APPROVED;
    }

    public boolean isError() {
        return status == TRANSFER_ERROR;
    }

    public boolean isInTransfer() {
        return status == IN_TRANSFER;
    }

    public boolean isOwn() {
        return uploader != null && uploader.getType().equals("host");
    }

    public boolean isSent() {
        return status == SENT;
    }

    public boolean isWaitingForApprove() {
        return status == WAITING_FOR_APPROVE;
    }


    public void markError() {
        status = TRANSFER_ERROR;
    }

    public void markSent() {
        status = SENT;
    }


    /**
     * Picks the unit from the base-1024 logarithm and keeps at most one decimal. For 1536 the log
     * ratio is about 1.06, so group 1, 1536/1024 = 1.5 and "1.5 kB"; for 500 it is group 0 and
     * "500 B". Zero or negative sizes return "0" with no unit.
     */
    public String readableFileSize() {
        long size = getSize();
        if (size <= 0) return "0";
        final String[] units = new String[]{"B", "kB", "MB", "GB", "TB"};
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    public void setInTransfer() {
        status = IN_TRANSFER;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public void setUploadTime(long uploadTime) {
        this.uploadTime = uploadTime;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        // Writes only @Expose fields, under their serialized names such as upload_time.
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        String dtoAsJSON = gson.toJson(this);
        return new JSONObject(dtoAsJSON);
    }

    public void waitForApprove() {
        status = WAITING_FOR_APPROVE;
    }

    @Override
    public int compareTo(@NotNull FileModel o) {
        // Upload time alone decides the order, so two differently named files with the same time
        // compare as 0.
        return Long.compare(this.uploadTime, o.uploadTime);
    }

    @Override
    public FileModel setObjectFromJSON(String tag, String jsonObject) {
        if (jsonObject == null) {
            throw new IllegalArgumentException("Argument [jsonObject] can't be null");
        }
        Gson gson = new Gson();
        // Parses into a fresh model, copies it into this and returns that fresh model rather than
        // this. A status absent from the JSON comes back as 0, so the file then reads as waiting
        // for approval.
        FileModel model = gson.fromJson(jsonObject, FileModel.class);
        setThisFromModel(model);
        return model;
    }

    @Override
    public FileModel setObjectFromJSON(org.json.JSONObject jsonObject) {
        Gson gson = new Gson();
        FileModel model = gson.fromJson(jsonObject.toString(), FileModel.class);
        setThisFromModel(model);
        return model;
    }

    @Override
    public FileModel setObjectFromJSON(String jsonObject) {
        Gson gson = new Gson();
        FileModel model = gson.fromJson(jsonObject, FileModel.class);
        setThisFromModel(model);
        return model;
    }

    @Override
    public FileModel setObjectFromJSON(String tag, org.json.JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            throw new JSONException("Argument [jsonObject] can't be null");
        }
        Gson gson = new Gson();
        FileModel model = gson.fromJson(jsonObject.toString(), FileModel.class);
        setThisFromModel(model);
        return model;
    }

    @Override
    public List<FileModel> setListFromJSON(JSONArray jsonArray) {
        return null;
    }

    @Override
    public Map<String, FileModel> setMapFromJSON(JSONObject jsonObject) {
        return null;
    }
}
