/*
 * Keeps an ordered list of FileModel entries and converts it to and from a JSON object keyed by
 * entry. Parsing replaces the list's contents, and callers then walk the result through
 * getFilesIterator.
 */
package com.normerel.sdk.domain.entity.filetransfer;

import com.normerel.sdk.data.network.socket.dto.interfaces.IOrgJSONSerializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilesWrapper implements IOrgJSONSerializable<FilesWrapper>, Serializable {

    private List<FileModel> fileList;


    public FilesWrapper() {
        this.fileList = new ArrayList<>();
    }

    public void clearList() {
        fileList.clear();
    }

    /**
     * The iterator runs over the live list, so its remove changes this wrapper, and a clear or
     * parse during iteration leaves the iterator unusable.
     */
    public Iterator<FileModel> getFilesIterator() {
        return fileList.iterator();
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        // Each file goes under its name, so when two files share a name only the later one remains
        // in the output.
        JSONObject files = new JSONObject();
        for (FileModel model : fileList) {
            files.put(model.getName(), model.toJSON());
        }
        return files;
    }

    @Override
    public FilesWrapper setObjectFromJSON(String tag, JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            throw new IllegalArgumentException("Argument [jsonObject] can't be null");
        }
        // Clearing first makes parsing a replacement; if a nested lookup throws partway, the list
        // keeps the entries parsed before the failure.
        fileList.clear();
        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {

            // Keys serve only to reach their values. Each value must be an object whose "value"
            // member holds the file fields, or getJSONObject throws JSONException.
            JSONObject data = jsonObject.getJSONObject(iterator.next());
            data = data.getJSONObject("value");
            FileModel fileModel = new FileModel();
            fileModel.setObjectFromJSON(data);
            fileList.add(fileModel);
        }
        return this;
    }

    /**
     * Returns a new wrapper parsed from the same keyed shape as the JSONObject overload; this list
     * is left unchanged.
     */
    @Override
    public FilesWrapper setObjectFromJSON(String tag, String jsonObject) {
        if (jsonObject == null) {
            throw new IllegalArgumentException("Argument [jsonObject] can't be null");
        }
        try {
            return new FilesWrapper().setObjectFromJSON(tag, new JSONObject(jsonObject));
        } catch (JSONException e) {
            throw new IllegalArgumentException("Argument [jsonObject] is not a valid listing", e);
        }
    }

    @Override
    public List<FilesWrapper> setListFromJSON(JSONArray jsonArray) {
        return null;
    }

    @Override
    public Map<String, FilesWrapper> setMapFromJSON(JSONObject jsonObject) {
        return null;
    }
}
