package com.normerel.stubs.server;

import com.corundumstudio.socketio.SocketIOClient;

import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the support server: one session issued for a code (README, "Stand-in support
 * server"). Keeps what the host set per channel (key -> {"value", "ts", "s"}), the channels the
 * host subscribed, the files it uploaded and the files the viewer offered, and acts for the viewer
 * (the agent's browser): every viewer call stores its value like a set and publishes it to the
 * host when the host is subscribed to that channel.
 */
public class StandInSession {

    final String code;
    final String id;
    final String hostAuthToken = UUID.randomUUID().toString();
    final String clientId;
    final String reconnectToken = UUID.randomUUID().toString();
    final String overrideToken = UUID.randomUUID().toString();
    final Map<String, Object> connectReply;

    private final Map<String, Map<String, Map<String, Object>>> channels = new LinkedHashMap<>();
    private final Set<String> subscribed = new HashSet<>();
    private final Map<String, byte[]> uploadedFiles = new LinkedHashMap<>();
    private final Map<String, byte[]> offeredFiles = new LinkedHashMap<>();
    private SocketIOClient host;
    private boolean ended;
    private int counter;

    StandInSession(String code, String id, Map<String, Object> connectReply) {
        this.code = code;
        this.id = id;
        this.clientId = "host-" + id;
        this.connectReply = connectReply;
        // The stream settings the viewer starts with: tiles mode, as WebRTC can't run here.
        long now = System.currentTimeMillis();
        put("streamsettings", "quality", 100, now, null);
        put("streamsettings", "scale", 1.0, now, null);
        put("streamsettings", "settingNumber", 2, now, null);
        put("streamsettings", "load_packages", false, now, null);
        put("streamsettings", "webrtcEligible", false, now, null);
        put("streamsettings", "webrtcMediaActive", false, now, null);
    }

    public String getId() {
        return id;
    }

    public String getHostAuthToken() {
        return hostAuthToken;
    }

    /**
     * The id the child-connect ack gave the host (used in file URLs).
     */
    public String getClientId() {
        return clientId;
    }

    /**
     * True once the host set endMeeting or the viewer terminated; the code is then refused.
     */
    public synchronized boolean isEnded() {
        return ended;
    }

    public synchronized boolean isSubscribed(String channel) {
        return subscribed.contains(channel);
    }

    /**
     * The value last stored under the key (a Map, List, String, Number or Boolean; tiles' "raw" as
     * byte[]), or null.
     */
    public synchronized Object value(String channel, String key) {
        Map<String, Object> entry = entries(channel).get(key);
        return entry == null ? null : entry.get("value");
    }

    /**
     * A copy of the channel's values by key.
     */
    public synchronized Map<String, Object> values(String channel) {
        Map<String, Object> result = new LinkedHashMap<>();
        entries(channel).forEach((key, entry) -> result.put(key, entry.get("value")));
        return result;
    }

    public synchronized byte[] uploadedFile(String name) {
        return uploadedFiles.get(name);
    }

    // ===== the viewer's side =====

    public synchronized void joinViewer(String cid, String name) {
        publish("viewers", cid, map("ip", "127.0.0.1", "name", name, "role", "viewer",
                "useragent", "Mozilla/5.0", "ua", map("family", "Chrome", "major", "120", "minor", "0",
                        "patch", "0", "device", map("family", "Other"), "os", map("family", "Linux"))), cid);
    }

    public synchronized void leaveViewer(String cid) {
        remove("viewers", cid);
    }

    /**
     * Returns the message id.
     */
    public synchronized String chat(String cid, String text) {
        String mid = "m" + (++counter);
        publish("chat", mid, map("message", text, "mid", mid, "type", "viewer", "name", viewerName(cid),
                "senderId", cid, "ts", System.currentTimeMillis()), cid);
        return mid;
    }

    /**
     * The host downloads it from /downloadFile/{clientId}/{hostAuthToken}/{sessionId}/{name}.
     */
    public synchronized void offerFile(String cid, String name, String mimeType, byte[] content) {
        offeredFiles.put(name, content);
        String key = "f" + (++counter);
        Map<String, Object> file = map("name", name, "mimetype", mimeType,
                "upload_time", System.currentTimeMillis(), "size", content.length,
                "uploader", map("id", cid, "role", "viewer", "name", viewerName(cid), "type", "viewer"));
        publish("files", key, map(key, map("value", file)), cid);
    }

    /**
     * operation: "remote-control" or "laser-pointer".
     */
    public synchronized void requestPermission(String cid, String operation) {
        publish("permission_requests", cid, operation, cid);
    }

    public synchronized void withdrawRequest(String cid) {
        remove("permission_requests", cid);
    }

    /**
     * Pointer input on "rc" or "lp"; ev is a DOM event name: mousedown, mousemove, mouseup, click.
     */
    public synchronized void mouse(String channel, String cid, String ev, int x, int y) {
        publish(channel, cid, map("ev", ev, "x", x, "y", y, "ts", System.currentTimeMillis()), cid);
    }

    /**
     * Key input on "rc"; ev is keydown or keyup, cc the character code, kc the key code.
     */
    public synchronized void key(String cid, String ev, String k, int cc, int kc) {
        publish("rc", cid, map("ev", ev, "k", k, "cc", cc, "kc", kc, "ts", System.currentTimeMillis()), cid);
    }

    /**
     * webrtcEligible, load_packages, webrtcMediaActive take a Boolean, laser_pointer a Map
     * {size, color}, quality, scale and settingNumber a Number (published without "value").
     */
    public synchronized void streamSetting(String key, Object value) {
        long now = System.currentTimeMillis();
        put("streamsettings", key, value, now, null);
        if (host != null && subscribed.contains("streamsettings")) {
            Object data = value instanceof Number
                    ? map(key, map("value", value)) : map("value", value, "ts", now);
            host.sendEvent("pub", "streamsettings", data, key);
        }
    }

    /**
     * The reply to the host's getPeerConfig.
     */
    public synchronized void janusPeerConfig(List<Map<String, Object>> iceServers) {
        publish("janus", "peerConfig", map("iceServers", iceServers), "janus");
    }

    /**
     * Ends the session from the viewer's side.
     */
    public synchronized void terminate() {
        ended = true;
        if (host != null) {
            host.sendEvent("terminate");
        }
    }

    // ===== the host's side (called by SupportServerStandIn) =====

    synchronized void hostConnected(SocketIOClient client) {
        host = client;
        subscribed.clear();
    }

    synchronized void hostDisconnected(SocketIOClient client) {
        if (host == client) {
            host = null;
            subscribed.clear();
        }
    }

    synchronized void subscribe(String channel, boolean on) {
        if (on) {
            subscribed.add(channel);
        } else {
            subscribed.remove(channel);
        }
    }

    /**
     * The fetch reply: key -> {"value", "ts", "s"}.
     */
    synchronized Map<String, Object> fetch(String channel) {
        return new LinkedHashMap<>(entries(channel));
    }

    /**
     * request-set [key, value, ts, source], or [value, ts, source] when keyless: a keyless object is
     * stored property by property.
     */
    @SuppressWarnings("unchecked")
    synchronized void set(String channel, List<Object> array) {
        boolean keyless = array.size() == 3;
        Object value = array.get(keyless ? 0 : 1);
        Object tsValue = array.get(keyless ? 1 : 2);
        long ts = tsValue instanceof Number ? ((Number) tsValue).longValue() : System.currentTimeMillis();
        String source = (String) array.get(keyless ? 2 : 3);
        if (keyless && value instanceof Map) {
            for (Map.Entry<String, Object> property : ((Map<String, Object>) value).entrySet()) {
                Object propertyValue = property.getValue();
                if (channel.equals("tiles_binary") && propertyValue instanceof Map) {
                    // A binary attachment arrives as base64 text in place of its placeholder.
                    Map<String, Object> tile = (Map<String, Object>) propertyValue;
                    if (tile.get("raw") instanceof String) {
                        tile.put("raw", Base64.getMimeDecoder().decode((String) tile.get("raw")));
                    }
                }
                put(channel, property.getKey(), propertyValue, ts, source);
            }
        } else {
            put(channel, keyless ? "" : (String) array.get(0), value, ts, source);
        }
        if (channel.equals("host_commands") && !keyless && "endMeeting".equals(array.get(0))) {
            ended = true;
        }
    }

    /**
     * Returns the ack's arguments.
     */
    @SuppressWarnings("unchecked")
    synchronized Object[] command(String channel, String name, Object data) {
        long now = System.currentTimeMillis();
        if (channel.equals("chat") && name.equals("message")) {
            String mid = "m" + (++counter);
            put("chat", mid, map("message", data, "mid", mid, "type", "host", "senderId", clientId, "ts", now),
                    now, clientId);
            return new Object[]{map("mid", mid)};
        }
        if (channel.equals("permission_grants")) {
            if (name.equals("revokeAll")) {
                entries("permission_grants").clear();
            } else {
                Map<String, Object> request = (Map<String, Object>) data;
                String cid = (String) request.get("cid");
                entries("permission_requests").remove(cid);
                if (name.equals("grant")) {
                    put("permission_grants", cid, map((String) request.get("operation"), true), now, clientId);
                }
            }
            return new Object[0];
        }
        // host_commands streamStarted {streamType} and any other command: kept under its name.
        put(channel, name, data, now, clientId);
        return new Object[0];
    }

    synchronized void upload(String name, byte[] content) {
        uploadedFiles.put(name, content);
    }

    synchronized byte[] offeredFile(String name) {
        return offeredFiles.get(name);
    }

    synchronized String show() {
        return channels.toString();
    }

    // ===== private =====

    private Map<String, Map<String, Object>> entries(String channel) {
        return channels.computeIfAbsent(channel, name -> new LinkedHashMap<>());
    }

    private void put(String channel, String key, Object value, long ts, String source) {
        Map<String, Object> entry = map("value", value, "ts", ts);
        if (source != null) {
            entry.put("s", source);
        }
        entries(channel).put(key, entry);
    }

    private void publish(String channel, String key, Object value, String source) {
        put(channel, key, value, System.currentTimeMillis(), source);
        if (host != null && subscribed.contains(channel)) {
            host.sendEvent("pub", channel, entries(channel).get(key), key);
        }
    }

    private void remove(String channel, String key) {
        if (entries(channel).remove(key) != null && host != null && subscribed.contains(channel)) {
            host.sendEvent("removed", channel, key);
        }
    }

    @SuppressWarnings("unchecked")
    private String viewerName(String cid) {
        Object viewer = value("viewers", cid);
        return viewer instanceof Map ? (String) ((Map<String, Object>) viewer).get("name") : cid;
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
