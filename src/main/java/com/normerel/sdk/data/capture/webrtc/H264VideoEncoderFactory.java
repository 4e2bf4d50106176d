/*
 * Limits WebRTC's default encoder list to entries named exactly "H264". If the hardware and
 * software encoders offer none, the full default list is returned. Both constructor flags pass
 * straight to the base factory and shape the list that is filtered.
 */
package com.normerel.sdk.data.capture.webrtc;

import java.util.ArrayList;

import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.VideoCodecInfo;

public class H264VideoEncoderFactory extends DefaultVideoEncoderFactory {
    H264VideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
        super(eglContext, enableIntelVp8Encoder, enableH264HighProfile);
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        VideoCodecInfo[] codecInfoArray = super.getSupportedCodecs();
        ArrayList<VideoCodecInfo> newArrayList = new ArrayList<>();
        for (VideoCodecInfo info : codecInfoArray) {
            if (info.name.equals("H264")) {
                newArrayList.add(info);
            }
        }

        VideoCodecInfo[] result = newArrayList.toArray(new VideoCodecInfo[newArrayList.size()]);
        // For example, a base list of VP8, VP9 and one H264 gives a single-entry result, while a
        // list without H264 returns all of them.
        if (result.length > 0) {
            return result;
        }

        return super.getSupportedCodecs();
    }
}
