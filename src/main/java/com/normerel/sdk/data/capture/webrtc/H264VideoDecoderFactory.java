/*
 * Restricts WebRTC's default decoder list to H264 entries, keeping the base order. If none are
 * found, the full default list is returned unchanged.
 */
package com.normerel.sdk.data.capture.webrtc;

import java.util.ArrayList;

import org.jetbrains.annotations.Nullable;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.EglBase;
import org.webrtc.VideoCodecInfo;

public class H264VideoDecoderFactory extends DefaultVideoDecoderFactory {
    H264VideoDecoderFactory(@Nullable EglBase.Context eglContext) {
        super(eglContext);
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        // Filtering on the exact name "H264" keeps every H264 variant, such as different profiles,
        // as separate entries.
        VideoCodecInfo[] codecInfoArray = super.getSupportedCodecs();
        ArrayList<VideoCodecInfo> newArrayList = new ArrayList<>();
        for (VideoCodecInfo info : codecInfoArray) {
            if (info.name.equals("H264")) {
                newArrayList.add(info);
            }
        }

        // Fall back to all supported codecs when no H264 codec is available
        VideoCodecInfo[] result = newArrayList.toArray(new VideoCodecInfo[newArrayList.size()]);
        // An empty result would advertise no codec at all, so the unfiltered list is queried again
        // instead.
        if (result.length > 0) {
            return result;
        }

        return super.getSupportedCodecs();
    }
}
