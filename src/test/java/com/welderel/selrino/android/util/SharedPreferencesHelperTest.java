package com.welderel.selrino.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedPreferencesHelperTest {

    @Test
    public void storesInTheAppPreferencesAndReadsALongWrittenAsText() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferencesHelper helper = SharedPreferencesHelper.getInstance();
        helper.setContext(context);
        helper.putString(SharedPreferencesHelper.ADVERT_TIMESTAMP, "1700");
        helper.putBoolean(SharedPreferencesHelper.DOWNLOAD_ONLY_VIA_WIFI, true);

        assertEquals(1700L, helper.getLong(SharedPreferencesHelper.ADVERT_TIMESTAMP, 0));
        assertEquals(5L, helper.getLong("missing", 5));
        assertTrue(context.getSharedPreferences(SharedPreferencesHelper.SHARED_PREFERENCES, Context.MODE_PRIVATE)
                .getBoolean(SharedPreferencesHelper.DOWNLOAD_ONLY_VIA_WIFI, false));
        helper.remove(SharedPreferencesHelper.DOWNLOAD_ONLY_VIA_WIFI);
        assertFalse(helper.contains(SharedPreferencesHelper.DOWNLOAD_ONLY_VIA_WIFI));
    }
}
