package com.alralor.frg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.MarketBillingService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.microedition.khronos.opengles.GL10;

import matchmaker.MatchmakerServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: plays host and device for the app (run by README's Start command, not by the test run).
 * It starts the API server stand-in on this machine and points the app's settings at it, makes the
 * stand-in Market billing service bindable, opens the launcher activity, answers GL probes with driver
 * strings, and lets the app run on by itself to MainMenu, saving a picture of each screen in target/start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    static final String END = "com.alralor.frg.MainMenu";
    static final long SHOW_MS = 1500, GIVE_UP_MS = 120000;

    final File dir = new File("target/start");
    final List<GLSurfaceView> probed = new ArrayList<>();
    int screens = 0;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The device runs the app's services when the app binds them.
        System.setProperty("robolectric.bindRealServices", "true");
        // ... and its media player plays the app's music.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));

        // The API server stand-in on this machine, and the app's network settings pointing at it.
        Properties settings = new Properties();
        settings.setProperty("matchmaker.port", "0");
        settings.setProperty("matchmaker.udpPort", "0");
        MatchmakerServer server = new MatchmakerServer(settings);
        server.start();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("matchmakerServer", server.getHost())
                .putString("matchmakerPort", String.valueOf(server.getPort()))
                .putString("matchmakerUdpPort", String.valueOf(server.getUdpPort())).commit();

        // Market's billing service, there to bind as on a device with Market.
        Intent market = new Intent(MarketBillingService.BIND);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(market,
                new ComponentName("com.android.vending", MarketBillingService.class.getName()),
                Robolectric.setupService(MarketBillingService.class).onBind(market));

        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo icon = app.getPackageManager().queryIntentActivities(intent, 0).get(0);
        intent.setClassName(icon.activityInfo.packageName, icon.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        dir.mkdirs();

        try {
            run(app, intent);
        }
        finally {
            server.stop();
        }
    }

    /** Opens the intent's activity, then runs the main looper in step with the clock, opening each activity started, until END shows. */
    void run(Application app, Intent intent) throws Exception {
        long start = System.currentTimeMillis(), now = start, shown = 0;
        ActivityController<? extends Activity> current = open(intent);
        boolean pictured = false;
        while (now < start + GIVE_UP_MS) {
            Thread.sleep(20);
            long step = System.currentTimeMillis() - now;
            now += step;
            shown += step;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            probeGl(current.get().getWindow().getDecorView());
            Intent next = shadowOf(app).getNextStartedActivity();
            if (!pictured && (shown >= SHOW_MS || next != null)) {
                picture(current.get());
                pictured = true;
                if (END.equals(current.get().getClass().getName()))
                    return;
            }
            if (next != null) {
                current.pause();
                ActivityController<? extends Activity> previous = current;
                current = open(next);
                previous.stop();
                if (previous.get().isFinishing())
                    previous.destroy();
                shown = 0;
                pictured = false;
            }
        }
        picture(current.get());
        throw new AssertionError("Did not reach " + END + " in " + GIVE_UP_MS / 1000 + " s");
    }

    /** Opens the activity an intent names, as the system does. */
    ActivityController<? extends Activity> open(Intent intent) throws ClassNotFoundException {
        String name = intent.getComponent().getClassName();
        System.out.println("Start: " + name);
        Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The GL driver's part: a new GL surface gets its renderer called with a GL10 answering the driver strings. */
    void probeGl(View view) {
        if (view instanceof GLSurfaceView && !probed.contains(view)) {
            probed.add((GLSurfaceView) view);
            GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view, "mRenderer");
            GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
                    (proxy, method, args) -> {
                        if (method.getName().equals("glGetString")) {
                            switch ((Integer) args[0]) {
                                case GL10.GL_VENDOR: return "Host";
                                case GL10.GL_RENDERER: return "Host GL stand-in";
                                case GL10.GL_VERSION: return "OpenGL ES-CM 1.1";
                                default: return "";
                            }
                        }
                        return null;
                    });
            if (renderer != null) {
                renderer.onSurfaceCreated(gl, null);
                renderer.onSurfaceChanged(gl, view.getWidth(), view.getHeight());
            }
        }
        else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                probeGl(group.getChildAt(i));
        }
    }

    /** Draws the activity's window, and a dialog it shows on top, to target/start/N-Name.png. */
    void picture(Activity activity) throws Exception {
        if (((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount() == 0)
            return; // no screen of its own
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        Context owner = dialog == null ? null : dialog.getContext();
        while (owner instanceof ContextWrapper && owner != activity)
            owner = ((ContextWrapper) owner).getBaseContext();
        if (owner == activity && dialog.isShowing()) {
            View top = dialog.getWindow().getDecorView();
            canvas.translate((bitmap.getWidth() - top.getWidth()) / 2f, (bitmap.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        File file = new File(dir, ++screens + "-" + activity.getClass().getSimpleName() + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Start:   picture " + file);
    }
}
