/*
 * Collects image tiles, each with an id, position, size, timestamp and either an image string or
 * raw bytes, in the order they were added. Tiles are added through two overloads that differ only
 * in the image form. toJSON then writes them into one object keyed by tile id.
 */
package com.normerel.sdk.network.socket.dto;

import com.normerel.sdk.network.socket.dto.interfaces.IOrgJSONSerializable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tiles implements IOrgJSONSerializable<Tiles> {

    /**
     * Each constructor sets exactly one of raw or img, so the other field stays null for that
     * tile.
     */
    private class Tile {
        private String id;
        private Integer x, y, w, h;
        private byte[] raw;
        private Long ts;
        private String img;

        Tile(String id, Integer x, Integer y, Integer w, Integer h, byte[] raw, Long ts) {
            this.id = id;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.raw = raw;
            this.ts = ts;
        }

        Tile(String id, Integer x, Integer y, Integer w, Integer h, String img, Long ts) {
            this.id = id;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.img = img;
            this.ts = ts;
        }
    }

    private List<Tile> tiles;

    public Tiles() {
        tiles = new ArrayList<>();
    }

    public void addTile(String id, Integer x, Integer y, Integer w, Integer h, String img, Long ts) {
        tiles.add(new Tile(id, x, y, w, h, img, ts));
    }
    public void addTile(String id, Integer x, Integer y, Integer w, Integer h, byte[] raw, Long ts) {
        tiles.add(new Tile(id,x,y,w,h,raw,ts));
    }

    /**
     * Each tile becomes a nested object stored under its own id. If two tiles share an id, the one
     * added later replaces the earlier one. Because org.json drops null values, a tile added with
     * an image string has no "raw" key, and a tile added with bytes has no "img" key. For example,
     * a tile with id "a" at x=0, y=0, size 64x64 and img "..." becomes
     * {"a":{"id":"a","x":0,"y":0,"w":64,"h":64,"ts":...,"img":"..."}}.
     */
    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject jObj = new JSONObject();
        for (Tile tile : tiles) {
            JSONObject jsonTile = new JSONObject();
            jsonTile.put("id", tile.id);
            jsonTile.put("x", tile.x);
            jsonTile.put("y", tile.y);
            jsonTile.put("w", tile.w);
            jsonTile.put("h", tile.h);
            jsonTile.put("ts", tile.ts);
            jsonTile.put("img", tile.img);
            jsonTile.put("raw", tile.raw);
            jObj.put(tile.id, jsonTile);
        }
        return jObj;
    }

    @Override
    public Tiles setObjectFromJSON(String key, JSONObject jsonObject) {
        if (jsonObject == null)
            throw new IllegalArgumentException("Argument [jsonObject] can't be null");
        return this;
    }

    @Override
    public List<Tiles> setListFromJSON(JSONArray array) {
        return null;
    }

    @Override
    public Map<String, Tiles> setMapFromJSON(JSONObject object) {
        return null;
    }

    @Override
    public Tiles setObjectFromJSON(String key, String value) {
        return null;
    }
}
