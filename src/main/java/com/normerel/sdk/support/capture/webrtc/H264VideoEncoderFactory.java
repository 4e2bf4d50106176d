/*
 * Narrows the codec list of WebRTC's default encoder factory to entries named exactly "H264",
 * comparing only the name, so every H264 entry is kept whatever its parameters.
 */
package com.normerel.sdk.support.capture.webrtc;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.VideoCodecInfo;

//WebRTC's VideoEncoderFactory, that only has H264 codec, if available.
public class H264VideoEncoderFactory extends DefaultVideoEncoderFactory {

    /**
     * Both flags go unchanged to the default factory, so they shape the list that
     * getSupportedCodecs filters.
     */
    H264VideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
        super(eglContext, enableIntelVp8Encoder, enableH264HighProfile);
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        VideoCodecInfo[] defaultCodecs = super.getSupportedCodecs();
        VideoCodecInfo[] h264DefaultCodecs;
        List<VideoCodecInfo> list = new ArrayList<>();
        for (VideoCodecInfo videoCodecInfo : defaultCodecs) {
            if(videoCodecInfo.name.equals("H264")) {
                list.add(videoCodecInfo);
            }
        }
        h264DefaultCodecs = list.toArray(new VideoCodecInfo[list.size()]);
        // With no H264 entry, the default list is queried again and returned whole.
        if (h264DefaultCodecs.length > 0) return h264DefaultCodecs;
        return super.getSupportedCodecs();
    }
}
