package com.welderel.selrino.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.welderel.selrino.android.shop.activity.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void start() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        System.out.println("STATE " + android.os.Environment.getExternalStorageState());
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        com.selrino.backend.Backend backend = com.selrino.backend.Backend.start(0, 0);
        SelriNoApplication.getProperties().put("server_address", backend.baseUrl());
        ActivityController<SplashScreen> c = Robolectric.buildActivity(SplashScreen.class).setup();
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
            Thread.sleep(100);
        }
        Intent next = shadowOf(c.get()).getNextStartedActivity();
        System.out.println("NEXT " + next);
        if (next != null) {
            ActivityController<?> t = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
            for (int i = 0; i < 50; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
                Thread.sleep(100);
            }
            System.out.println("TITLE " + t.get());
            for (String r : backend.requests()) System.out.println("REQ " + r.substring(0, Math.min(150, r.length())));
            android.widget.GridView grid = (android.widget.GridView) t.get().findViewById(R.id.title_grid_view);
            System.out.println("GRID " + grid.getAdapter().getCount() + " DB " + SelriNoApplication.getDatabaseAdapter().getAllEmags().getCount() + " childs " + grid.getChildCount());
        }
    }
}
