/*
 * Narrows the codec list of WebRTC's default decoder factory to entries named exactly "H264",
 * comparing only the name, so every H264 entry is kept whatever its parameters.
 */
package com.normerel.sdk.support.capture.webrtc;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.EglBase;
import org.webrtc.VideoCodecInfo;

//WebRTC's VideoDecoderFactory, that only has H264 codec, if available.
public class H264VideoDecoderFactory extends DefaultVideoDecoderFactory {

    /**
     * A null EGL context is allowed and passed on unchanged.
     */
    H264VideoDecoderFactory(@Nullable EglBase.Context eglContext) {
        super(eglContext);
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
