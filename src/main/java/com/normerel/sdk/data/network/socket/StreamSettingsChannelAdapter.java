/*
 * Bridges the stream-settings channel to the socket client: settings the channel publishes go to
 * the client's publishStreamSettings, which may mark the Janus channel ready before notifying the
 * listener.
 */
package com.normerel.sdk.data.network.socket;

import com.normerel.sdk.data.network.socket.channel.channels.StreamSettingsChannel;
import com.normerel.sdk.domain.entity.session.StreamSettings;

public final class StreamSettingsChannelAdapter implements StreamSettingsChannel.StreamSettingsChannelInterface {
    private final SupportSocketClient client;

    public StreamSettingsChannelAdapter(SupportSocketClient client) {
        this.client = client;
    }

    @Override
    public final void onPublished(StreamSettings streamSettings) {
        client.publishStreamSettings(streamSettings);
    }
}
