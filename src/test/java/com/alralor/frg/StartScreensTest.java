/*
 * Drives the app's start-up screens under Robolectric: EntryPoint hands off to Splash, Splash's
 * renderer check can raise a dialog that switches sound and vibration off before moving on to
 * InitializeGame, and InitializeGame answers an unreachable or newer matchmaker server with
 * dialogs. GameClient's retry after a failed first initialize is checked against a real
 * MatchmakerServer. The tests share the default SharedPreferences keys matchmakerServer,
 * matchmakerPort and game_key. Host.start is called before InitializeGame is built or GameClient
 * is used.
 */
package com.alralor.frg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.alralor.erncon.R;
import com.alralor.frg.network.GameClient;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

import matchmaker.MatchmakerServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartScreensTest {

    @Test
    public void softwareRendererGetsTheNoHardwareDialogWhoseContinueTurnsEffectsOff() {
        // EntryPoint is expected to start Splash at once; getNextStartedActivity returns the
        // intent Robolectric recorded for that start.
        EntryPoint entry = Robolectric.buildActivity(EntryPoint.class).setup().get();
        assertEquals(Splash.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());

        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        assertNotNull(splash.findViewById(R.id.SplashImage));
        // A dynamic proxy implements GL10: glGetString answers "Android" for any query and every
        // other call returns null, which the test expects the renderer to treat as no graphics
        // hardware.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
                (p, m, a) -> m.getName().equals("glGetString") ? "Android" : null);
        // The renderer callback is called directly, with no surface view and a null EGLConfig.
        splash.new VendorTestRenderer().onSurfaceCreated(gl, null);
        // Runs main-looper tasks due within the next 2.5 seconds, so a delayed dialog is already
        // showing when it is looked up.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("No graphics hardware", ((TextView) dialog.findViewById(R.id.NoHardwareTitle)).getText().toString());
        // The report box must start unchecked.
        assertFalse(((CheckBox) dialog.findViewById(R.id.SendReportCheck)).isChecked());
        dialog.findViewById(R.id.NoHardwareContinueButton).performClick();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(splash);
        // Both reads default to true, so they pass only if Continue really stored false, not if
        // the keys are simply absent.
        assertFalse(prefs.getBoolean("sound_toggle", true));
        assertFalse(prefs.getBoolean("vibrate_toggle", true));
        assertEquals(InitializeGame.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void initializeShowsTheNetworkDialogWhenTheServerIsUnreachable() throws Exception {
        // Binding to port 0 takes a free port, and closing the socket leaves nothing listening
        // there, so connections to it are refused.
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        Host.start();
        // commit writes synchronously, so the preferences are in place before InitializeGame reads
        // them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("matchmakerServer", "127.0.0.1").putString("matchmakerPort", String.valueOf(closedPort))
                .putString("game_key", "key").commit();
        InitializeGame init = Robolectric.buildActivity(InitializeGame.class).setup().get();
        assertEquals(View.VISIBLE, init.findViewById(R.id.InitializeLabel).getVisibility());

        Dialog dialog = null;
        // The network attempt ends on another thread, so the test polls up to 200 rounds: the
        // looper runs 100 ms of posted work and the sleep gives the other thread 20 ms of real
        // time.
        for (int i = 0; i < 200 && !(dialog instanceof AlertDialog); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
            dialog = ShadowDialog.getLatestDialog();
        }
        // If no AlertDialog ever appeared, dialog is null or some other Dialog and this line
        // fails.
        assertEquals("Network problem", shadowOf((AlertDialog) dialog).getTitle().toString());
    }

    @Test
    public void signupThatFoundNoServerIsTriedAgain() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("matchmakerServer", "127.0.0.1").putString("matchmakerPort", String.valueOf(port)).commit();
        // The secret key is set before Host.start builds the GameClient used below.
        BaseGameApplication.setSecretKey("k1");
        GameClient gc = Host.start();
        // With nothing listening on the port, initialize is expected to complete with null within
        // 10 seconds rather than fail.
        assertNull(gc.initialize().get(10, TimeUnit.SECONDS));

        Properties settings = new Properties();
        settings.setProperty("matchmaker.port", String.valueOf(port));
        settings.setProperty("matchmaker.udpPort", "0");
        // The server takes the port that was free a moment ago; a udpPort of 0 lets it pick any
        // UDP port.
        MatchmakerServer server = new MatchmakerServer(settings);
        server.start();
        try {
            // The same GameClient is asked again, and the second attempt must now reach the
            // server.
            assertNotNull("tried again once the server answers", gc.initialize().get(10, TimeUnit.SECONDS));
        }
        finally {
            // Stopping in finally frees the port even when the assertion fails.
            server.stop();
        }
    }

    @Test
    public void newerServerVersionBringsUpTheUpdateDialogWhoseOkOpensTheUpdatePage() throws Exception {
        Properties settings = new Properties();
        // The server reports version 12, which the client is expected to see as newer than its
        // own.
        settings.setProperty("matchmaker.serverVersion", "12");
        MatchmakerServer server = Host.serve(settings);
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
            Host.start();
            InitializeGame init = Robolectric.buildActivity(InitializeGame.class).setup().get();
            // Host.idleUntil keeps running the looper until the update AlertDialog is showing.
            Host.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

            // no key stored here: the secret key came from (or went to) the user's cloud data
            assertNotNull(prefs.getString("game_key", null));
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("New version", shadowOf(dialog).getTitle().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Lets the click's posted work run before the started activity is read.
            ShadowLooper.idleMainLooper();
            Intent update = shadowOf(init).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, update.getAction());
            // The update page address is built from the matchmaker host, the server's port and the
            // path /matchmaker/update.
            assertEquals("http://127.0.0.1:" + server.getPort() + "/matchmaker/update", update.getDataString());
        }
        finally {
            server.stop();
        }
    }
}
