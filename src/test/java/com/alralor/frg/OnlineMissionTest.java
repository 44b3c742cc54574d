/*
 * End-to-end Robolectric test of an online mission: a real MatchmakerServer with the stock
 * GameHost launcher hosts a three-second mission, an ApiClient plus a ClientCommunicator on a
 * daemon thread play the wingman, and the signed-in player goes from OnlineGame's start button
 * through MainGame to the summary. The wingman starts the mission first, waits until the server
 * lists two clients, then sends a ready packet over UDP. The MainGame intent OnlineGame would
 * launch is run in its own controller, and its result is handed back to OnlineGame. waitFor drives
 * the main looper and polls because the server, host and wingman run on their own threads.
 */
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

import com.alralor.erncon.R;
import com.alralor.frg.network.ClientCommunicator;
import com.alralor.frg.network.Control;
import com.alralor.frg.network.GameClient;
import com.alralor.frg.network.ServerCommunicatorTest;
import com.alralor.frg.network.api.ApiClient;
import com.alralor.frg.network.api.GameResponse;
import com.swarmconnect.Swarm;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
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

/** An online mission with a wingman from OnlineGame's start button through the lobby and MainGame online to the summary. */
@RunWith(RobolectricTestRunner.class)
public class OnlineMissionTest {
    private MatchmakerServer server;

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void missionFromStartButtonToSummary() throws Exception {
        server = Host.serve(new Properties());
        // a short mission: three seconds of play
        server.setGameHostLauncher((srv, mission, region, token) -> {
            // The mission's length is cut to three seconds before the real launcher starts the
            // host, so MainGame finishes quickly.
            mission.setMaxGameTime(3);
            new GameHost.Launcher().launch(srv, mission, region, token);
        });
        Application app = RuntimeEnvironment.getApplication();
        // Signs in and sets the player's key k1, distinct from the wingman's k2, before the
        // service initializes.
        Swarm.showLogin();
        BaseGameApplication.setCurrentUser(Swarm.user);
        BaseGameApplication.setSecretKey("k1");
        GameClient gc = Robolectric.setupService(GameClient.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GameClient.class), gc.onBind(null));
        gc.initialize().get();

        // a wingman starts the mission first, is ready once the player is in the lobby, and joins the host
        ApiClient wing = new ApiClient("127.0.0.1", server.getPort(), "test", "k2");
        wing.setId(Swarm.user.userId + 1);
        int wingId = wing.initialize("Wingman", null).getPlayer().getId();
        // The wingman starts mission 1 with no boosts picked (all three false) and reports a
        // loopback address and port.
        GameResponse game = wing.startMission(1, GameClient.region, InetAddress.getLoopbackAddress(), 60472, new boolean[3]).getGameInfo();
        DatagramSocket wingSocket = new DatagramSocket();
        // With a 1 ms timeout, each receive on this socket waits at most a millisecond.
        wingSocket.setSoTimeout(1);
        // The packet fills 23 of its 32 bytes: three header bytes, a short region, a byte, two
        // longs for game and player id, and a final byte; the rest stays zero and all 32 are sent.
        ByteBuffer ready = ByteBuffer.allocate(32).put(new byte[] { 'F', 'R', 'G' }).putShort(GameClient.region).put((byte) 4)
                .putLong(game.getId()).putLong(wingId).put((byte) 1);
        ClientCommunicator wingman = new ClientCommunicator(wingId, game.getId(), InetAddress.getLoopbackAddress(),
                game.getExternalPort(), InetAddress.getLoopbackAddress(), game.getInternalPort(), wingSocket, (byte) 1, false, "Wingman");
        wingman.setCallback(new ServerCommunicatorTest.Recorder());
        Thread wingThread = new Thread(() -> {
            try {
                // Sends an empty Control and reads incoming data every 30 ms until the
                // communicator marks the game over.
                while (!wingman.gameOver) {
                    wingman.sendNetwork(new Control());
                    wingman.receiveNetwork();
                    Thread.sleep(30);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // A daemon thread does not keep the JVM alive if the test fails before the game ends.
        wingThread.setDaemon(true);
        wingThread.start();

        OnlineGame online = Robolectric.buildActivity(OnlineGame.class).setup().get();
        ShadowActivity shadowOnline = shadowOf(online);
        // Waits for any dialog shown on opening to close before pressing start.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        online.findViewById(R.id.buy_button).performClick();
        Dialog boosts = ShadowDialog.getLatestDialog();
        // The boost picker is only passed when it is actually showing.
        if (boosts.isShowing()) {
            boosts.findViewById(R.id.ContinueButton).performClick();
        }
        // Ready is sent only once the server counts two clients in the game, the wingman and the
        // player.
        waitFor(() -> wing.clientUpdate(GameClient.region, game.getId()).getClients().size() == 2);
        wingSocket.send(new DatagramPacket(ready.array(), 32, InetAddress.getLoopbackAddress(), server.getUdpPort()));
        // waitFor returns the intent as soon as one is queued, since any non-null value ends the
        // wait.
        Intent play = waitFor(() -> shadowOnline.peekNextStartedActivityForResult() == null ? null
                : shadowOnline.getNextStartedActivityForResult().intent);
        assertEquals(MainGame.class.getName(), play.getComponent().getClassName());

        ActivityController<MainGame> controller = Robolectric.buildActivity(MainGame.class, play).setup();
        MainGame g = controller.get();
        // Drives the looper until MainGame finishes on its own after the three-second mission.
        waitFor(() -> g.isFinishing());
        assertTrue(g.playerObj.playerRobot);
        ShadowActivity shadowGame = shadowOf(g);
        assertEquals(Activity.RESULT_OK, shadowGame.getResultCode());
        Intent result = shadowGame.getResultIntent();
        // The game is expected to report having met only the wingman.
        assertEquals(Arrays.asList(wingId), result.getSerializableExtra(MainGame.MET_PLAYERS));
        // Returns once the wingman's loop sees the game over, after which its client table should
        // hold both players.
        wingThread.join();
        assertEquals(2, wingman.clientLookup.size());
        controller.pause().stop().destroy();

        // Delivers MainGame's own result intent to OnlineGame, which is expected to show the
        // summary.
        shadowOnline.receiveResult(play, Activity.RESULT_OK, result);
        Dialog summary = waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.CashWonField) != null
                && ShadowDialog.getLatestDialog().isShowing() ? ShadowDialog.getLatestDialog() : null);
        assertNotNull(((android.widget.TextView) summary.findViewById(R.id.CashWonField)).getText());
    }

    /** Plays the device's main thread until the condition holds. */
    static <T> T waitFor(Callable<T> condition) throws Exception {
        // Up to 1200 rounds, each advancing the main looper by 100 ms and then sleeping 50 ms of
        // real time, so the wait gives up after about a minute of real sleep.
        for (int i = 0; i < 1200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            T value = condition.call();
            // Any non-null value other than Boolean.FALSE counts as reached, so a condition may
            // return either a boolean or the object it waited for.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("condition not reached");
    }
}
