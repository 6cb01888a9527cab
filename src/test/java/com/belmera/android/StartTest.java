/*
 * Starts MainActivity directly with buildActivity rather than through TestSupport.startMain, so no
 * VPN service binder is registered. It prints the main screen's texts, renders the window at
 * 480×800 into a PNG under target, and only then asserts the default server, protocol and status.
 */
package com.belmera.android;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.belmera.android.ui.MainActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: boots the application named in the manifest, starts the launcher activity,
 * prints what the main screen shows and saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends TestSupport {

    @Test
    public void start() throws Exception {
        // setup() takes the activity through create, start and resume; idling then runs the work
        // those steps posted.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        String server = TestSupport.text(activity, R.id.currentServer);
        String protocol = TestSupport.text(activity, R.id.currentProtocol);
        String status = TestSupport.text(activity, R.id.vpnStatus);
        System.out.println("Server:   " + server);
        System.out.println("Protocol: " + protocol);
        System.out.println("Status:   " + status);
        System.out.println("Time:     " + TestSupport.text(activity, R.id.currentTime));

        View root = activity.getWindow().getDecorView();
        // Measuring with EXACTLY and laying out at 480×800 is needed before draw; an unmeasured
        // decor view would draw at zero size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // Real pixels are drawn only because the class runs in NATIVE graphics mode.
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the stream throws if target does not
        // exist there.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");

        // The assertions come after the file is written, so a screenshot is saved even when they
        // fail.
        assertEquals("Loopback US", server);
        assertEquals("HTTP Injection", protocol);
        assertEquals("Disconnected", status);
    }
}
