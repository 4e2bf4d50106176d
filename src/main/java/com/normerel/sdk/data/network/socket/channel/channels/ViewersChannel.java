package com.normerel.sdk.data.network.socket.channel.channels;

import com.normerel.sdk.data.network.socket.channel.Channel;
import com.normerel.sdk.data.network.socket.channel.Config;
import com.normerel.sdk.data.network.socket.dto.interfaces.IOrgJSONSerializable;
import com.normerel.sdk.data.network.socket.network.SocketTransport;
import com.normerel.sdk.domain.entity.session.Viewer;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewersChannel extends Channel<Viewer> {
    private ViewersChannelInterface channelInterface;

    public ViewersChannel(SocketTransport transport, Config config) {
        super("viewers", transport, config, new Viewer());
    }

    private void fetchViewersData() {
        fetchChannelData(0L, os -> {
            // The channel becomes ready as soon as any reply arrives. With an empty or non-JSON
            // reply, onDataFetched is never called.
            setReady(true);
            if (os.length > 1 && os[1] instanceof JSONObject) {
                JSONObject data = (JSONObject)os[1];
                if (data.length() > 0) {
                    Set<Viewer> viewers = parseViewersData(data);
                    channelInterface.onDataFetched(viewers);
                }
            }
        });

    }

    /**
     * Each top-level key is one viewer whose fields sit under "value". A malformed entry is
     * skipped without aborting the others. Empty input yields an empty set.
     */
    private Set<Viewer> parseViewersData(JSONObject jsonObject) {
        Set<Viewer> viewers = new HashSet<>();
        Iterator keys = jsonObject.keys();
        while(keys.hasNext()) {
            try {
                JSONObject object = jsonObject.getJSONObject((String)keys.next()).getJSONObject("value");
                IOrgJSONSerializable<Viewer> viewer = new Viewer();
                viewer.setObjectFromJSON(object);
                viewers.add((Viewer)viewer);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return viewers;
    }

    public void subscribeViewersChannel(ViewersChannelInterface channelInterface) {
        this.channelInterface = channelInterface;

        on("ready", os -> {
            fetchViewersData();
            // onReady fires before the viewer list has been fetched.
            this.channelInterface.onReady();
        }).on("add", os -> {
            String path = (String)os[0];
            // Expects os[1] to be a Viewer already; any other type throws ClassCastException.
            Viewer viewer = (Viewer) os[1];
            this.channelInterface.onAdd(viewer);
        }).on("removed", os -> {
            String clientId = (String) os[0];
            // Listeners get only the Viewer from os[1]; the client id in os[0] is not passed on.
            Viewer viewer = (Viewer) os[1];
            this.channelInterface.onRemoved(viewer);
        });

        subscribeChannel();
    }

    public interface ViewersChannelInterface extends Channel.ChannelInterface {
        void onAdd(Viewer viewer);
        void onDataFetched(Set<Viewer> viewers);
        void onRemoved(Viewer viewer);
    }
}
