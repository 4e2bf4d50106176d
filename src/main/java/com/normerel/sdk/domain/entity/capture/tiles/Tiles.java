/*
 * Collects image tiles for one bitmap size and serializes them into a JSON object keyed by tile
 * id. Tiles are appended one at a time, each carrying position, size, timestamp and either an
 * image string or raw bytes, and getByteSize sums only the raw payloads. The needsResizing flag
 * comes from the constructor and can be changed later. Of the serialization methods only toJSON
 * reads the tiles; the parsing methods return this or null without reading any fields.
 */
package com.normerel.sdk.domain.entity.capture.tiles;

import com.normerel.sdk.data.network.socket.dto.interfaces.IOrgJSONSerializable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tiles implements IOrgJSONSerializable<Tiles> {

    /**
     * The initializer true never survives, since the only constructor overwrites it with its
     * argument.
     */
    private boolean needsResizing = true;

    private int bitmapWidth;
    private int bitmapHeight;

    private List<Tile> tiles;

    public Tiles(boolean needsResizing, int width, int height) {
        this.tiles = new ArrayList<>();
        this.needsResizing = needsResizing;
        this.bitmapWidth = width;
        this.bitmapHeight = height;
    }

    /**
     * Builds a tile holding the image string; its raw stays null, so it adds nothing to
     * getByteSize.
     */
    public void addTile(String id, Integer x, Integer y, Integer w, Integer h, String img, Long ts) {
        tiles.add(new Tile(id, x, y, w, h, img, ts));
    }

    public int getBitmapHeight() {
        return bitmapHeight;
    }

    public int getBitmapWidth() {
        return bitmapWidth;
    }

    /**
     * Example: tiles with raw lengths 100 and 250 plus one string tile give 350; an empty list
     * gives 0.
     */
    public long getByteSize() {
        long size = 0;
        for (Tile tile : tiles) {
            size += tile.getSize();
        }
        return size;
    }

    /**
     * Returns the field itself, so changes made through it show up in later toJSON and getByteSize
     * results.
     */
    public List<Tile> getTiles() {
        return tiles;
    }

    public boolean needsResizing() {
        return needsResizing;
    }

    public void setNeedsResizing(boolean needsResizing) {
        this.needsResizing = needsResizing;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        // Each tile becomes an object under its own id; a later tile with the same id replaces the
        // earlier entry.
        JSONObject diff = new JSONObject();
        for (Tiles.Tile tile : tiles) {
            JSONObject obj = new JSONObject();
            obj.put("id", tile.id);
            obj.put("x", tile.x);
            obj.put("y", tile.y);
            obj.put("w", tile.w);
            obj.put("h", tile.h);
            obj.put("ts", tile.ts);
            // Putting a null value removes the key, so a tile's object holds img or raw, whichever
            // was set, and not an explicit null.
            obj.put("img", tile.img);
            obj.put("raw", tile.raw);
            diff.put(tile.id, obj);
        }
        return diff;
    }

    /**
     * Non-static inner class, so each tile keeps a reference to its enclosing Tiles; boxed
     * coordinates may be null.
     */
    private class Tile {
        private String id;
        private Integer x;
        private Integer y;
        private Integer w;
        private Integer h;
        private String img;
        private Long ts;
        private byte[] raw;

        Tile(String id, Integer x, Integer y, Integer w, Integer h, String img, Long ts) {
            this.id = id;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.img = img;
            this.ts = ts;
        }

        Tile(String id, Integer x, Integer y, Integer w, Integer h, byte[] raw, Long ts) {
            this.id = id;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.raw = raw;
            this.ts = ts;
        }

        /**
         * Counts raw bytes only; tiles built with an image string report 0.
         */
        public int getSize() {
            return raw != null ? raw.length : 0;
        }
    }

    /**
     * Raw-byte counterpart of the other addTile; img stays null and the byte length counts toward
     * getByteSize.
     */
    public void addTile(String id, Integer x, Integer y, Integer w, Integer h, byte[] raw, Long ts) {
        tiles.add(new Tile(id, x, y, w, h, raw, ts));
    }

    @Override
    public Tiles setObjectFromJSON(String key, JSONObject jsonObject) {
        if (jsonObject == null) {
            throw new IllegalArgumentException("Argument [jsonObject] can't be null");
        }
        return this;
    }

    @Override
    public List<Tiles> setListFromJSON(JSONArray array) {
        // Returns null for any array, so no list of Tiles is produced.
        return null;
    }

    @Override
    public Map<String, Tiles> setMapFromJSON(JSONObject jsonObject) {
        return null;
    }

    @Override
    public Tiles setObjectFromJSON(String key, String jsonObject) {
        return null;
    }
}
