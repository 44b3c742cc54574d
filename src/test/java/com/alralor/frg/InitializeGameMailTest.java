/*
 * Drives InitializeGame under Robolectric against a local MatchmakerServer until it starts
 * MainMenu, then checks what it left in BaseGameApplication and GameClient. signIn starts the
 * server, stores the key and signs a Swarm user in before each test. Each runInitToMainMenu call
 * binds a new GameClient service and builds a new InitializeGame, so a second run fetches server
 * state changed in between, such as a boost a second ApiClient sent.
 */
package com.alralor.frg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.alralor.frg.network.GameClient;
import com.alralor.frg.network.api.ApiClient;
import com.swarmconnect.Swarm;

import java.time.Duration;
import java.util.Properties;

import matchmaker.MatchmakerServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** InitializeGame's init against the matchmaker stand-in: player and daily reward, shop buy and equip, a friend's boost in the mail. */
@RunWith(RobolectricTestRunner.class)
public class InitializeGameMailTest {

    private MatchmakerServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() throws Exception {
        server = Host.serve(new Properties());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("game_key", "k1").commit();
        Swarm.showLogin();
        BaseGameApplication.setCurrentUser(Swarm.user);
        BaseGameApplication.setSecretKey("k1");
    }

    @After
    public void stop() {
        // Stops the server each test started so its ports are released.
        server.stop();
    }

    @Test
    public void initReachesMainMenuWithDailyRewardThenMail() throws Exception {
        GameClient gc = runInitToMainMenu(app);
        assertNotNull(BaseGameApplication.dailyReward);
        assertEquals(String.valueOf(Swarm.user.userId), GameClient.getCurrentPlayer().getSocialId());
        // Expects the server's data to offer exactly three topup options.
        assertEquals(3, BaseGameApplication.topupOptions.size());

        // the shop's cash buy and equip through GameClient change the current player
        long cash = GameClient.getCurrentPlayer().getCash();
        // get() blocks until the reply is handled; on this server item 11 costs 1500 cash, which
        // the current player loses.
        gc.purchaseItem(11).get();
        assertEquals(cash - 1500, GameClient.getCurrentPlayer().getCash());
        gc.equipItem(11, 1).get();
        // Slot argument 1 lands in equipItem2, so slots passed to equipItem count from 0.
        assertEquals(11, GameClient.getCurrentPlayer().getEquipItem2());

        // A second client with its own key plays the friend; its id is one above the pilot's Swarm
        // id so the two players differ.
        ApiClient friend = new ApiClient("127.0.0.1", server.getPort(), "test", "k2");
        friend.setId(Swarm.user.userId + 1);
        friend.initialize("Wingman", null);
        // Boost 2 sent to the pilot's server id reads back after the next init as
        // item_WeaponBoostName.
        friend.boostFriend(GameClient.getCurrentPlayer().getId(), 2);

        // Runs init again so the new pending boost is fetched into
        // BaseGameApplication.pendingBoosts.
        runInitToMainMenu(app);
        assertEquals("Wingman", BaseGameApplication.pendingBoosts.get(0).getSenderName());
        assertEquals("item_WeaponBoostName", BaseGameApplication.pendingBoosts.get(0).getBoostName());
    }

    @Test
    public void initPausedOnceItsRunnerStartedStillReachesMainMenu() throws Exception {
        runInitToMainMenu(app, true);
    }

    private GameClient runInitToMainMenu(Application app) throws Exception {
        return runInitToMainMenu(app, false);
    }

    /** Plays the device: a fresh GameClient service for the bind, then the main looper until MainMenu starts. */
    private GameClient runInitToMainMenu(Application app, boolean screenOffOnce) throws Exception {
        GameClient gc = Robolectric.setupService(GameClient.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GameClient.class), gc.onBind(null));
        ActivityController<InitializeGame> controller = Robolectric.buildActivity(InitializeGame.class).setup();
        if (screenOffOnce) {
            // the runner has started and waits for the GameClient connection when the screen goes off and on
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            controller.pause().resume();
        }
        ShadowActivity init = shadowOf(controller.get());
        // Up to 300 rounds of 100 ms looper time and 50 ms real sleep give replies on other
        // threads time to arrive before failing, about 45 s in all.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // getNextStartedActivity consumes each started intent, so any other activity is passed
            // over and polling goes on until MainMenu appears.
            Intent next = init.getNextStartedActivity();
            if (next != null && MainMenu.class.getName().equals(next.getComponent().getClassName())) {
                return gc;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("MainMenu not reached");
    }
}
