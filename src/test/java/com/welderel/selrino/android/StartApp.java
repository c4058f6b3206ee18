package com.welderel.selrino.android;

import com.selrino.backend.Backend;
import com.welderel.selrino.android.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: the replacement backend on the ports that assets/branding.xml names, then the app
 * from its launcher, as a device would run it (mvn test -Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp-mdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Sends the app's log to the console.
        ShadowLog.stream = System.out;
        // Uses the ports that branding.xml names, so the app reaches this backend without changes.
        Backend backend = Backend.start(8480, 8443);
        try {
            AppHost host = new AppHost(backend);
            host.launch();
            host.run(4000);
            host.screenshot();
        } finally {
            // Stopped even when the launch fails, so the ports are free for the next run.
            backend.stop();
        }
    }
}
