package com.welderel.selrino.android;
import com.welderel.selrino.android.host.AppTestCase;
import org.junit.Test;
public class DebugTest extends AppTestCase {
    @Test public void d() throws Exception {
        System.out.println("ASSETS " + java.util.Arrays.toString(host.top().getAssets().list("")));
        java.io.File c = content("");
        System.out.println("CONTENT " + c + " " + java.util.Arrays.toString(c.list()));
        for (String s : c.list()) System.out.println("  " + s + " " + java.util.Arrays.toString(new java.io.File(c, s).list()));
    }
}
