/*
 * Holds a list of File entries and maps it to and from a JSON object keyed per entry. Parsing
 * replaces the whole list from an object whose values each wrap a file under "value". toJSON, by
 * contrast, writes each file directly under its own name, without that wrapper.
 */
package com.normerel.sdk.network.socket.dto;

import com.google.gson.Gson;
import com.normerel.sdk.network.socket.dto.interfaces.IOrgJSONSerializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilesWrapper implements IOrgJSONSerializable, Serializable {

    private List<File> mFileList = new ArrayList<>();

    public void clearList() {
        mFileList.clear();
    }

    public Iterator<File> getFilesIterator() {
        return mFileList.iterator();
    }

    public String getUploaderId() {
        // Reads the uploader of the first file only. An empty list gives an empty string.
        if(mFileList != null && mFileList.size() > 0) {
            return mFileList.get(0).getUploaderId();
        }
        return "";
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject filesObject = new JSONObject();
        // Files that share a name collapse to one key, and the later one in list order wins.
        for(File file: mFileList) {
            filesObject.put(file.getName(),file.toJSON());
        }
        return filesObject;
    }

    @Override
    public FilesWrapper setObjectFromJSON(String key, JSONObject jsonObject) throws JSONException {
        if (jsonObject == null)
            throw new IllegalArgumentException("Argument [jsonObject] can't be null");
        mFileList.clear();
        Iterator<String> it = jsonObject.keys();
        while (it.hasNext()) {
            JSONObject fileMain = jsonObject.getJSONObject(it.next());
            JSONObject fileObject = fileMain.getJSONObject("value");
            File file = new File();
            file.setObjectFromJSON(fileObject);
            mFileList.add(file);
        }
        return this;
    }

    @Override
    public FilesWrapper setObjectFromJSON(String key, String jsonObject) {
        if (jsonObject == null) {
            throw new IllegalArgumentException("Argument [jsonObject] can't be null");
        }
        try {
            return setObjectFromJSON(key, new JSONObject(jsonObject));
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
