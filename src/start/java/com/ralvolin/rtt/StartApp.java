package com.ralvolin.rtt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.ralvolin.rtt.stubs.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.net.Socket;
import java.time.Duration;

/**
 * The start command (README): the server stand-in, unless one already answers, and the app pointed
 * at it; Robolectric creates the application on the device stand-ins (robolectric.properties) and
 * starts MainActivity as the launcher intent does; NowService is created when the app starts it, as
 * the host would; the screen in front is saved as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    public static final int HTTP_PORT = 18080;
    public static final int WS_PORT = 18443;

    /** Starts the server stand-in unless one answers on this machine, and points the setting at it. */
    public static StubServer startServer() throws Exception {
        System.setProperty("rtt.server.host", "127.0.0.1");
        System.setProperty("rtt.server.port", String.valueOf(HTTP_PORT));
        System.setProperty("rtt.server.wsPort", String.valueOf(WS_PORT));
        System.setProperty("rtt.server.secure", "");
        try (Socket ignored = new Socket("127.0.0.1", HTTP_PORT)) {
            return null;
        } catch (Exception notRunning) {
            return StubServer.start(HTTP_PORT, WS_PORT);
        }
    }

    @Test
    public void start() throws Exception {
        StubServer server = startServer();
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = Intent.makeMainActivity(new ComponentName(app, MainActivity.class));
        Activity screen = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        Intent service = shadowOf(app).getNextStartedService();
        if (service != null) {
            Robolectric.buildService(NowService.class, service).create().startCommand(0, 1);
        }
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next != null && PhoneVerificationActivity.class.getName().equals(next.getComponent().getClassName())) {
            screen = Robolectric.buildActivity(PhoneVerificationActivity.class, next).setup().get();
        }
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen of " + screen.getClass().getSimpleName() + " saved as target/screen.png");
        if (server != null) {
            server.stop();
        }
    }
}
