package com.normerel.sdk.domain.entity.deviceinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The installed-apps upload: the list goes out in chunks of ten, each chunk one JSON object keyed
 * by package name, with progress mapped onto 20..100 as PackageInfoSendingThread reads it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PackageInformationWrapperTest {

    @Test
    public void sendsChunksOfTenWithProgressAfterEach() throws JSONException {
        PackageInformationWrapper wrapper = new PackageInformationWrapper();
        for (int i = 0; i < 25; i++) {
            PackageInformation info = new PackageInformation();
            info.setPackageName("com.example.app" + i);
            wrapper.add(info);
        }

        List<JSONObject> chunks = new ArrayList<>();
        List<Float> progress = new ArrayList<>();
        PackageInformationWrapper.PackagesIterator iterator = wrapper.iterator();
        while (iterator.hasNext()) {
            chunks.add(iterator.next().toJSON());
            progress.add(iterator.getProgress());
        }

        assertEquals(3, chunks.size());
        assertEquals(Arrays.asList(10, 10, 5),
                Arrays.asList(chunks.get(0).length(), chunks.get(1).length(), chunks.get(2).length()));
        assertTrue(chunks.get(2).has("com.example.app20") && chunks.get(2).has("com.example.app24"));
        // 10 of 25 sent: 10/25*80+20 = 52; then 84; the last, short chunk ends at 100.
        assertEquals(Arrays.asList(52f, 84f, 100f), progress);
        assertFalse(new PackageInformationWrapper().iterator().hasNext());
    }
}
