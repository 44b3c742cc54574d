package com.alralor.frg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.alralor.erncon.R;
import com.alralor.frg.network.GameClient;
import com.swarmconnect.Swarm;

import java.time.Duration;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import matchmaker.GameHost;
import matchmaker.MatchmakerServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** An online mission from OnlineGame's start button through the lobby and MainGame online to the summary. */
@RunWith(RobolectricTestRunner.class)
public class OnlineMissionTest {
    private MatchmakerServer server;

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void missionFromStartButtonToSummary() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("matchmaker.port", "0");
        settings.setProperty("matchmaker.udpPort", "0");
        server = new MatchmakerServer(settings);
        // a short mission: three seconds of play
        server.setGameHostLauncher((srv, mission, region, token) -> {
            mission.setMaxGameTime(3);
            new GameHost.Launcher().launch(srv, mission, region, token);
        });
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("matchmakerServer", "127.0.0.1")
                .putString("matchmakerPort", String.valueOf(server.getPort()))
                .putString("matchmakerUdpPort", String.valueOf(server.getUdpPort())).commit();
        Swarm.showLogin();
        BaseGameApplication.setCurrentUser(Swarm.user);
        BaseGameApplication.setSecretKey("k1");
        GameClient gc = Robolectric.setupService(GameClient.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GameClient.class), gc.onBind(null));
        gc.initialize().get();

        OnlineGame online = Robolectric.buildActivity(OnlineGame.class).setup().get();
        ShadowActivity shadowOnline = shadowOf(online);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        online.findViewById(R.id.buy_button).performClick();
        Dialog boosts = ShadowDialog.getLatestDialog();
        if (boosts.isShowing()) {
            boosts.findViewById(R.id.ContinueButton).performClick();
        }
        Intent play = waitFor(() -> shadowOnline.peekNextStartedActivityForResult() == null ? null
                : shadowOnline.getNextStartedActivityForResult().intent);
        assertEquals(MainGame.class.getName(), play.getComponent().getClassName());

        ActivityController<MainGame> game = Robolectric.buildActivity(MainGame.class, play).setup();
        MainGame g = game.get();
        waitFor(() -> g.isFinishing());
        assertTrue(g.playerObj.playerRobot);
        ShadowActivity shadowGame = shadowOf(g);
        assertEquals(Activity.RESULT_OK, shadowGame.getResultCode());
        Intent result = shadowGame.getResultIntent();
        assertTrue(((List<?>) result.getSerializableExtra(MainGame.MET_PLAYERS)).isEmpty());
        game.pause().stop().destroy();

        shadowOnline.receiveResult(play, Activity.RESULT_OK, result);
        Dialog summary = waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.CashWonField) != null
                && ShadowDialog.getLatestDialog().isShowing() ? ShadowDialog.getLatestDialog() : null);
        assertNotNull(((android.widget.TextView) summary.findViewById(R.id.CashWonField)).getText());
    }

    /** Plays the device's main thread until the condition holds. */
    static <T> T waitFor(Callable<T> condition) throws Exception {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("condition not reached");
    }
}
