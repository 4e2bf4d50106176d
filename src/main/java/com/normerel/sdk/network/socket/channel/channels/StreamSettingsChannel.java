/*
 * Keeps the meeting's stream settings in step with the "streamsettings" socket channel.
 * subscribeStreamSettingsChannel stores the listener and MeetingConfig, registers the "ready" and
 * "pub" handlers, then subscribes. On "ready" a snapshot is fetched into the shared parser. Both
 * that snapshot and later "pub" messages go through streamSettingsChanged, which merges them into
 * MeetingConfig's StreamSettings and returns a bit mask of the changed fields for onPublished.
 * setWebRtcEnabled writes the local copy first and then sends the value to the server.
 */
package com.normerel.sdk.network.socket.channel.channels;

import android.util.Log;

import com.normerel.sdk.network.api.MeetingConfig;
import com.normerel.sdk.network.socket.channel.Channel;
import com.normerel.sdk.network.socket.channel.Config;
import com.normerel.sdk.network.socket.dto.StreamSettings;
import com.normerel.sdk.network.socket.network.SocketTransport;
import com.normerel.sdk.util.BitFlagsUtil;

import io.socket.client.Ack;

import org.json.JSONException;
import org.json.JSONObject;

public class StreamSettingsChannel extends Channel<StreamSettings> {

    /**
     * Each flag is a distinct power of two, so each sits on its own bit; a quality change plus a
     * laser colour change combine to 1 and 16, giving 17.
     */
    public static final int STREAM_QUALITY_FLAG = 1;
    public static final int STREAM_SCALE_FLAG = 2;
    public static final int SETTING_NUMBER_FLAG = 4;
    public static final int LASER_POINTER_SIZE_FLAG = 8;
    public static final int LASER_POINTER_COLOR_FLAG = 16;
    public static final int LOAD_PACKAGES_FLAG = 32;
    public static final int WEBRTC_ENABLED_FLAG = 64;
    public static final int WEBRTC_ACTIVE_FLAG = 128;

    /**
     * The same object is handed to the base class, and each fetch parses into it, so the instance
     * passed to onPublished after a fetch is reused by the next fetch.
     */
    private StreamSettings streamSettingsParser;
    private StreamSettingsChannelInterface channelInterface;
    private final String TAG = StreamSettingsChannel.class.getSimpleName();
    /**
     * Stays null until subscribeStreamSettingsChannel runs, so the fetch handler, the "pub"
     * handler and setWebRtcEnabled all depend on that call coming first.
     */
    private MeetingConfig meetingConfig;

    public StreamSettingsChannel(SocketTransport transport, Config config, StreamSettings parser) {
        super("streamsettings", transport, config, parser);
        this.streamSettingsParser = parser;
    }

    private void fetchStreamSettingsData() {
        fetch(0L, os -> {
            // os[1] carries the snapshot; a missing, non-object or empty value falls through to
            // onPublished(null, 0).
            if(os.length > 1 && os[1] instanceof JSONObject) {
                JSONObject streamSettingsData = (JSONObject) os[1];
                if(streamSettingsData.length() > 0) {
                    try {
                        streamSettingsParser.setObjectFromJSON(streamSettingsData);
                        int flags = streamSettingsChanged(streamSettingsParser);
                        // A snapshot that matches the stored settings fires no onPublished at all,
                        // yet the channel still becomes ready.
                        if (flags != 0) {
                            channelInterface.onPublished(streamSettingsParser, flags);
                        }
                        Log.d("Session_connect", "2.12 Stream settings ready");
                        setReady(true);
                        return;
                    } catch (JSONException e) {
                        // A parse failure is only printed and then falls through to the null
                        // report, so the listener always hears back and readiness is still set.
                        e.printStackTrace();
                    }
                }
            }
            channelInterface.onPublished(null, 0);
            setReady(true);
        });
    }

    // Copies changed values into the meeting's settings and returns a bit mask of what changed
    private int streamSettingsChanged(StreamSettings streamSettings) {
        StreamSettings messagesSettings = meetingConfig.getStreamSettings();
        int flags = 0;
        int quality = streamSettings.getQuality();
        // -1 means the field was absent, so a partial update leaves the stored value alone;
        // incoming quality 3 against stored 2 stores 3 and sets bit 1.
        if(quality != -1 && quality != messagesSettings.getQuality()){
            messagesSettings.setQuality(quality);
            flags = BitFlagsUtil.setFlag(flags, STREAM_QUALITY_FLAG);
        }
        double scale = streamSettings.getScale();
        // Doubles are compared exactly, so any difference in scale counts as a change.
        if(scale != -1 && scale != messagesSettings.getScale()){
            messagesSettings.setScale(scale);
            flags = BitFlagsUtil.setFlag(flags, STREAM_SCALE_FLAG);
        }
        int settingsNumber = streamSettings.getSettingNumber();
        if(settingsNumber != -1 && settingsNumber != messagesSettings.getSettingNumber()){
            messagesSettings.setSettingNumber(settingsNumber);
            flags = BitFlagsUtil.setFlag(flags, SETTING_NUMBER_FLAG);
        }
        int laserSize = streamSettings.getLaserPointerSize();
        if(laserSize != -1 && laserSize != messagesSettings.getLaserPointerSize()){
            messagesSettings.setLaserPointerSize(laserSize);
            flags = BitFlagsUtil.setFlag(flags, LASER_POINTER_SIZE_FLAG);
        }
        String laserColor = streamSettings.getLaserPointerColor();
        // Null marks an absent colour, and equals compares the text, so the same colour in a new
        // String object is not a change.
        if(laserColor != null && !laserColor.equals(messagesSettings.getLaserPointerColor())){
            messagesSettings.setLaserPointerColor(laserColor);
            flags = BitFlagsUtil.setFlag(flags, LASER_POINTER_COLOR_FLAG);
        }
        // The boolean settings use Boolean wrappers so null can mean absent and leave the stored
        // value unchanged.
        Boolean loadPackages = streamSettings.loadPackages();
        if(loadPackages != null && loadPackages != messagesSettings.loadPackages()){
            messagesSettings.setLoadPackages(loadPackages);
            flags = BitFlagsUtil.setFlag(flags, LOAD_PACKAGES_FLAG);
        }
        Boolean webRtcEnabled = streamSettings.isWebRtcEnabled();
        if(webRtcEnabled != null && webRtcEnabled != messagesSettings.isWebRtcEnabled()){
            messagesSettings.setWebRtcEnabled(webRtcEnabled);
            flags = BitFlagsUtil.setFlag(flags, WEBRTC_ENABLED_FLAG);
        }
        Boolean webRtcActive = streamSettings.isWebRtcMediaActive();
        if(webRtcActive != null && webRtcActive != messagesSettings.isWebRtcMediaActive()){
            messagesSettings.setWebRtcMediaActive(webRtcActive);
            flags = BitFlagsUtil.setFlag(flags, WEBRTC_ACTIVE_FLAG);
        }
        return flags;
    }

    /**
     * The MeetingConfig copy changes before the server replies, and the incoming flag is not
     * compared with the stored one first.
     */
    public void setWebRtcEnabled(boolean webRtcEnabled, Ack ack) {
        meetingConfig.getStreamSettings().setWebRtcEnabled(webRtcEnabled);
        long t = System.currentTimeMillis();
        set("webrtcEligible", String.valueOf(webRtcEnabled), t, "", os -> {
            Log.i(TAG, "webRtcEnabled set to " + webRtcEnabled);
            // ack is optional and is called with no arguments once the set callback fires.
            if(ack != null){
                ack.call();
            }
        });
    }

    public void subscribeStreamSettingsChannel(StreamSettingsChannelInterface channelInterface, MeetingConfig meetingConfig){
        this.channelInterface = channelInterface;
        this.meetingConfig = meetingConfig;

        // onReady fires right after the fetch starts, not from its callback, so the listener may
        // get onReady before the snapshot's onPublished.
        on("ready", os -> {
            fetchStreamSettingsData();
            this.channelInterface.onReady();
        }).on("pub", os -> {
            // The handler expects os[1] to already be a StreamSettings object, and it reports the
            // incoming object rather than the merged meeting settings.
            if(os.length > 1 && os[1] instanceof StreamSettings){
                StreamSettings streamSettings = (StreamSettings) os[1];
                int flags = streamSettingsChanged(streamSettings);
                if(flags != 0) {
                    this.channelInterface.onPublished(streamSettings, flags);
                }
            }
        });

        subscribe();
    }

    /**
     * onPublished gets the settings plus the change mask; null with mask 0 means the fetch
     * produced no usable snapshot.
     */
    public interface StreamSettingsChannelInterface extends Channel.ChannelInterface{
        void onPublished(StreamSettings streamSettings, int flags);
    }
}
