/*
 * Tracks meeting viewers over the "viewers" channel. On "ready" the channel fetches a snapshot: a
 * JSON object keyed by viewer ID, with each entry's fields under "value". That snapshot is parsed
 * into a Viewers collection for onDataFetched, and later "add" and "removed" events each deliver
 * one viewer. Two Viewer types appear: the dto Viewer holds the parsed fields, and the attendees
 * Viewer pairs an ID with one.
 */
package com.normerel.sdk.network.socket.channel.channels;

import com.normerel.sdk.network.api.socket.attendees.Viewers;
import com.normerel.sdk.network.socket.channel.Channel;
import com.normerel.sdk.network.socket.channel.Config;
import com.normerel.sdk.network.socket.dto.Viewer;
import com.normerel.sdk.network.socket.network.SocketTransport;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewersChannel extends Channel<Viewer>{

    private ViewersChannelInterface channelInterface;

    public ViewersChannel(SocketTransport transport, Config meetingConfig) {
        super("viewers", transport, meetingConfig, new Viewer());
    }

    private void fetchViewersData() {
        fetch(0L, os -> {
            if(os.length > 1 && os[1] instanceof JSONObject){
                JSONObject viewersJson = (JSONObject) os[1];
                // An empty or missing snapshot calls no onDataFetched, yet the channel still
                // becomes ready.
                if(viewersJson.length() > 0){
                    Viewers viewers = new Viewers();
                    parseViewersData(viewersJson, viewers);
                    channelInterface.onDataFetched(viewers);
                    setReady(true);
                    return;
                }
            }
            setReady(true);
        });
    }

    private void parseViewersData(JSONObject viewersJson, Viewers viewers) {
        // keys() returns a raw Iterator, so each key is cast to String below.
        Iterator viewerIDs = viewersJson.keys();

        while(viewerIDs.hasNext()){
            // The try sits inside the loop, so a malformed entry is printed and skipped while the
            // remaining viewers are still added.
            try {
                String viewerID = (String) viewerIDs.next();
                JSONObject viewerJson = viewersJson.getJSONObject(viewerID).getJSONObject("value");
                Viewer viewerParser = new Viewer();
                viewerParser.setObjectFromJSON(viewerJson);
                viewers.addAttendee(new com.normerel.sdk.network.api.socket.attendees.Viewer(viewerID, viewerParser));
            }
            catch (JSONException e){
                e.printStackTrace();
            }
        }
    }

    public void subscribeViewersChannel(ViewersChannelInterface channelInterface){
        this.channelInterface = channelInterface;

        on("ready", os -> {
            fetchViewersData();
            // onReady fires right after the fetch starts, so it can come before onDataFetched.
            ViewersChannel.this.channelInterface.onReady();
        }).on("add", os -> {
            // Expects at least two arguments: the viewer ID string and an already parsed dto
            // Viewer.
            String viewerId = (String) os[0];
            Viewer viewerContainer = (Viewer) os[1];
            com.normerel.sdk.network.api.socket.attendees.Viewer viewer =
                    new com.normerel.sdk.network.api.socket.attendees.Viewer(viewerId, viewerContainer);
            ViewersChannel.this.channelInterface.onAdd(viewer);
        }).on("removed", os -> {
            // The removed viewer is built fresh from the event payload, not looked up among
            // viewers reported earlier.
            String viewerId = (String) os[0];
            Viewer viewerContainer = (Viewer) os[1];
            com.normerel.sdk.network.api.socket.attendees.Viewer viewer =
                    new com.normerel.sdk.network.api.socket.attendees.Viewer(viewerId, viewerContainer);
            ViewersChannel.this.channelInterface.onRemoved(viewer);
        });

        subscribe();
    }

    public interface ViewersChannelInterface extends Channel.ChannelInterface{
        void onDataFetched(Viewers viewers);
        void onAdd(com.normerel.sdk.network.api.socket.attendees.Viewer newViewer);
        void onRemoved(com.normerel.sdk.network.api.socket.attendees.Viewer removedViewer);
    }
}
