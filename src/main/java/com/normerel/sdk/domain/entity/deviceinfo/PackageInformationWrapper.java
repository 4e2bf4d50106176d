/*
 * Holds a list of installed-package records and turns it into one JSON object keyed by package
 * name. Iterating splits the list into wrappers of at most ten records each. Each chunk is built
 * over a subList view of the same backing list, so the records are not copied. The iterator also
 * reports progress as a float that starts at 20 and reaches 100 once every chunk has been handed
 * out.
 */
package com.normerel.sdk.domain.entity.deviceinfo;

import androidx.annotation.NonNull;

import com.normerel.sdk.data.network.socket.dto.interfaces.IOrgJSONSerializable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PackageInformationWrapper implements IOrgJSONSerializable<PackageInformationWrapper>, Iterable<PackageInformationWrapper> {

    private List<PackageInformation> packagesInfo;

    public List<PackageInformation> getPackagesInfo() {
        return packagesInfo;
    }

    public void setPackagesInfo(List<PackageInformation> packagesInfo) {
        this.packagesInfo = packagesInfo;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();

        // A null list, which setPackagesInfo allows, yields an empty object. Two records with the
        // same package name share one key, and the later one in the list replaces the earlier.
        if (packagesInfo != null) {
            for (PackageInformation packageInfo: packagesInfo) {
                json.put(packageInfo.getPackageName(), packageInfo.toJSON());
            }
        }

        return json;
    }

    /**
     * Starts with an empty mutable list so add() works at once; the private constructor below
     * wraps a chunk without copying it.
     */
    public PackageInformationWrapper() {
        this.packagesInfo = new ArrayList<>();
    }

    public void add(PackageInformation packageInformation) {
        packagesInfo.add(packageInformation);
    }

    @NonNull
    @Override
    public PackagesIterator iterator() {
        return new PackagesIterator();
    }

    public class PackagesIterator implements Iterator<PackageInformationWrapper> {

        private final int SET_SIZE = 10;
        /**
         * Counts chunks already returned; chunk n covers positions n*10 up to (n+1)*10.
         */
        private int index = 0;

        @Override
        public boolean hasNext() {
            // True while positions remain past the chunks already returned: with 25 records it is
            // true for index 0, 1 and 2 and false at 3.
            return packagesInfo.size() - index * SET_SIZE > 0;
        }

        @Override
        public PackageInformationWrapper next() {

            int start = index*SET_SIZE;
            index++;
            int end = index*SET_SIZE;
            int size = packagesInfo.size();

            // the last set may be smaller than SET_SIZE
            if (size - end < 0) {
                // Clamps end to the list size: with 25 records the third call has start 20 and end
                // 30, and this lowers end to 25.
                end += (size - end);
            }

            // subList gives a view, so changing the size of the parent list while a chunk is still
            // in use makes later access to that chunk fail.
            return new PackageInformationWrapper(packagesInfo.subList(start, end));
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        public float getProgress() {

            // Uses the index left by the last next(), so it counts the records already handed out,
            // clamped to the list size.
            int start = index*SET_SIZE;
            int end = start;

            if (packagesInfo.size() - end < 0) {
                end += (packagesInfo.size() - end);
            }

            // Maps handed-out records onto the range 20 to 100: with 25 records, after the first
            // chunk end is 10, 10/25*80 = 32, plus 20 gives 52; after the last chunk it gives 100.
            return (getProgress(end, packagesInfo.size(), 80)) + 20;
        }

        public int getSetSize() {
            return SET_SIZE;
        }

        public float getProgress(int previous, int length, int threshold) {
            // Scales previous/length to a value between 0 and threshold; the float cast keeps
            // integer division from truncating the ratio to 0.
            return previous / (float) length * threshold;
        }
    }

    private PackageInformationWrapper(List<PackageInformation> packagesInfo) {
        this.packagesInfo = packagesInfo;
    }

    @Override
    public List<PackageInformationWrapper> setListFromJSON(JSONArray jsonArray) {
        return null;
    }

    @Override
    public Map<String, PackageInformationWrapper> setMapFromJSON(JSONObject jsonObject) {
        return null;
    }

    @Override
    public PackageInformationWrapper setObjectFromJSON(String key, String jsonObject) {
        return null;
    }

    @Override
    public PackageInformationWrapper setObjectFromJSON(String key, JSONObject jsonObject) {
        return null;
    }
}
