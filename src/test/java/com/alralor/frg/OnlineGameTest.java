/*
 * Integration tests of the OnlineGame activity against a real MatchmakerServer started through
 * Host: mission list filtering, the joining dialog when no announcer can be made, and the full
 * path from boost picker to level-up, summary and ally request. The activity reaches the server
 * through a GameClient service that bind() registers for the GameClient intent; the nested
 * subclasses change one answer of that client. announceOnly swaps the server's host launcher for
 * one that only builds a GameServer and announces the game, leaving host[0] for the test to drive.
 * Every test assigns server before anything else, because @After stops it unconditionally.
 */
package com.alralor.frg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alralor.erncon.R;
import com.alralor.frg.network.GameClient;
import com.alralor.frg.network.GameServer;
import com.alralor.frg.network.MatchMakerAnnouncer;
import com.alralor.frg.network.api.ApiClient;
import com.alralor.frg.network.api.Mission;
import com.alralor.frg.network.api.PlayerGameResult;
import com.swarmconnect.Swarm;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;

import matchmaker.MatchmakerServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** OnlineGame around a mission: the boost picker, the level-up and summary dialogs of a result, the Recent tab's add ally. */
@RunWith(RobolectricTestRunner.class)
public class OnlineGameTest {
    /**
     * Each test sets this before anything else; stop() relies on that.
     */
    private MatchmakerServer server;
    /**
     * A one-element array so the launcher's thread can store the GameServer it makes, and stop()
     * and the tests can reach it afterwards.
     */
    private final GameServer[] host = new GameServer[1];

    @After
    public void stop() {
        // Only set when announceOnly's launcher has run, so tests without a hosted game skip
        // disposal.
        if (host[0] != null) host[0].dispose();
        server.stop();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /**
     * Sums quantities over every inventory entry with the item id, 0 when there are none; for
     * example, two entries for item 44 with quantity 1 each give 2.
     */
    private static int owned(ApiClient player, int itemId) throws Exception {
        return player.getInventory().stream().filter(o -> o.getItemId() == itemId).mapToInt(o -> o.getQuantity()).sum();
    }

    /** Has the server's missions hosted by a host that only announces the game: the test plays its part. */
    private CountDownLatch announceOnly() {
        CountDownLatch announced = new CountDownLatch(1);
        // The launcher starts a thread and returns at once, so the server's call into it does not
        // wait for the GameServer to connect and announce.
        server.setGameHostLauncher((srv, mission, region, token) -> new Thread(() -> {
            try {
                host[0] = new GameServer(srv.getHost(), srv.getPort(), GameServer.FRG_URL, srv.getUdpPort(), null, 0, region,
                        srv.getHostSecret());
                // The token the server gave the launcher is passed back in the announcement.
                host[0].announceCreatedGame("mission", 4, 0, token, (byte) 1);
                // Counted down only after host[0] is set and the game announced, so waiters that
                // see 0 can use host[0].
                announced.countDown();
            } catch (Exception e) {
                // The exception ends only this thread; the latch then stays at 1 and a test
                // waiting on it never sees the announcement.
                throw new RuntimeException(e);
            }
        }).start());
        return announced;
    }

    /** Binds the screens to a GameClient of the given kind, signed in to the server. */
    private static void bind(Class<? extends GameClient> type) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // setupService creates the service and runs its onCreate; the binder is then registered
        // under the plain GameClient intent, so the activities bind to this instance even when
        // type is a subclass.
        GameClient gc = Robolectric.setupService(type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, GameClient.class),
                new ComponentName(app, GameClient.class), gc.onBind(null));
        // Blocks until the client has finished initializing, before any activity is built.
        gc.initialize().get();
    }

    /** The server's mission list with its first mission inactive. */
    public static class FirstMissionInactive extends GameClient {
        @Override
        public Future<List<Mission>> getAvailableMissions() {
            try {
                // get() blocks on the parent's future; the returned list is changed in place
                // before being wrapped again.
                List<Mission> missions = super.getAvailableMissions().get();
                missions.get(0).setActive(false);
                return CompletableFuture.completedFuture(missions);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** A start response whose public address does not resolve: no announcer can be made. */
    public static class UnresolvedPublicAddress extends GameClient {
        @Override
        public MatchMakerAnnouncer createMatchMakerAnnouncer(String serverName, long gameId, long token) throws UnknownHostException {
            // Throws for any server name, so every attempt to create an announcer fails.
            throw new UnknownHostException(serverName);
        }
    }

    @Test
    public void anInactiveMissionLeftOutOfTheListDoesNotShiftTheSelection() throws Exception {
        server = Host.startWithServer();
        bind(FirstMissionInactive.class);
        OnlineGame online = Robolectric.buildActivity(OnlineGame.class).setup().get();
        // Waits for the screen's Background to become visible before reading the list.
        Host.idleUntil(() -> online.findViewById(R.id.Background).getVisibility() == View.VISIBLE);

        ListView list = online.findViewById(R.id.item_selector);
        // Row 0 and the stats text must both name Mining 01, so the selected index refers to the
        // filtered list and not the server's full one.
        assertEquals("Mining 01", ((java.util.Map<?, ?>) list.getAdapter().getItem(0)).get("name"));
        assertEquals("Mission: Mining 01.", ((TextView) online.findViewById(R.id.item_stats)).getText().toString());
    }

    @Test
    public void joiningDialogClosesWhenNoAnnouncerCanBeMade() throws Exception {
        server = Host.startWithServer();
        CountDownLatch announced = announceOnly();
        bind(UnresolvedPublicAddress.class);
        OnlineGame online = Robolectric.buildActivity(OnlineGame.class).setup().get();
        Host.idleUntil(() -> online.findViewById(R.id.Background).getVisibility() == View.VISIBLE);
        // The start button may first show a boost picker; its Continue is pressed only when that
        // dialog has one.
        online.findViewById(R.id.buy_button).performClick();
        View go = ShadowDialog.getLatestDialog().findViewById(R.id.ContinueButton);
        if (go != null) {
            go.performClick(); // the day's reward was a boost
        }

        // The dialog shown after that point is taken as the joining dialog.
        Dialog joining = ShadowDialog.getLatestDialog();
        // Waits for both the host's announcement and the dialog closing, since the announcer
        // failure can only come after the game exists.
        Host.idleUntil(() -> announced.getCount() == 0 && !joining.isShowing());
        assertFalse(joining.isShowing());
        assertFalse(online.isFinishing());
    }

    @Test
    public void boostPickerThenLevelUpThenRecentPlayerBecomesAlly() throws Exception {
        server = Host.startWithServer();
        CountDownLatch announced = announceOnly();
        // Uses Swarm.user's id so this client acts as the signed-in player; the two purchases give
        // it speed boosts (item 44, whose count the SpeedQuantity label is checked against).
        ApiClient player = new ApiClient("127.0.0.1", server.getPort(), "test", "k1");
        player.setId(Swarm.user.userId);
        player.purchaseItem(44);
        player.purchaseItem(44);
        ApiClient wing = new ApiClient("127.0.0.1", server.getPort(), "test", "k2");
        // An id offset by 7 from the player's, checked again at the end among the player's
        // friends.
        wing.setId(Swarm.user.userId + 7);
        // wingId is the server's player id, the value later passed in MET_PLAYERS.
        int wingId = wing.initialize("Wingman", null).getPlayer().getId();

        OnlineGame online = Robolectric.buildActivity(OnlineGame.class).setup().get();
        ShadowActivity shadowOnline = shadowOf(online);
        Host.idleUntil(() -> online.findViewById(R.id.Background).getVisibility() == View.VISIBLE);
        online.findViewById(R.id.buy_button).performClick();
        Dialog boosts = ShadowDialog.getLatestDialog();
        // the day's reward may be a boost too
        int speedOwned = owned(player, 44);
        // Uses slot RewardItem1 when the player owns none of item 29, otherwise RewardItem3, as
        // the slot to tap without owning its boost.
        int notOwned = owned(player, 29) == 0 ? R.id.RewardItem1 : R.id.RewardItem3;
        assertEquals(online.getString(R.string.ItemAmountLabel, speedOwned), text(boosts, R.id.SpeedQuantity));
        TextView notOwnedName = boosts.findViewById(notOwned).findViewById(R.id.UnlockedItemName);
        String name = notOwnedName.getText().toString();
        boosts.findViewById(notOwned).findViewById(R.id.ItemIcon).performClick();
        assertEquals("a boost not owned is not picked", name, notOwnedName.getText().toString());
        View speed = boosts.findViewById(R.id.RewardItem2).findViewById(R.id.ItemIcon);
        // Taps toggle the speed boost, so an even number of taps shows the owned count and an odd
        // number one fewer; with two owned, the label reads 2 after two taps and 1 after the
        // third.
        speed.performClick();
        speed.performClick();
        assertEquals(online.getString(R.string.ItemAmountLabel, speedOwned), text(boosts, R.id.SpeedQuantity));
        speed.performClick();
        assertEquals(online.getString(R.string.ItemAmountLabel, speedOwned - 1), text(boosts, R.id.SpeedQuantity));
        assertEquals(online.getString(R.string.SpeedBoostEquipped),
                ((TextView) boosts.findViewById(R.id.RewardItem2).findViewById(R.id.UnlockedItemName)).getText().toString());
        boosts.findViewById(R.id.ContinueButton).performClick();

        // Waits until the host has announced and reports a non-empty game status, so latchGame
        // below has a player to return.
        Host.idleUntil(() -> announced.getCount() == 0 && host[0].getGameStatus() != null && !host[0].getGameStatus().isEmpty());
        // The first player's id in the host's game becomes the client id for the result below.
        int me = host[0].latchGame().get(0).getPlayer().getId();
        Host.idleUntil(() -> shadowOnline.peekNextStartedActivityForResult() != null);
        Intent play = shadowOnline.getNextStartedActivityForResult().intent;
        // Only the middle slot, the speed boost, is passed to the game as picked.
        assertArrayEquals(new boolean[] { false, true, false }, play.getBooleanArrayExtra(OnlineGame.PICKED_BOOSTS));
        // The server inventory has already dropped by one, so the equipped boost was spent on
        // starting.
        assertEquals(speedOwned - 1, owned(player, 44));

        // the host rewards a level's worth of XP; MainGame ends having met the wingman
        PlayerGameResult result = new PlayerGameResult();
        result.setClientId(me);
        result.setCashWon(300);
        result.setXpWon(450);
        host[0].rewardPlayerAfterMission(1, result);
        // END_GAME_TIME is five seconds in the past, and MET_PLAYERS holds only the wingman, as an
        // ArrayList so it travels as a Serializable extra.
        shadowOnline.receiveResult(play, Activity.RESULT_OK, new Intent()
                .putExtra(MainGame.END_GAME_TIME, System.currentTimeMillis() - 5000)
                .putExtra(MainGame.MET_PLAYERS, new ArrayList<>(Arrays.asList(wingId))));
        Host.idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.LevelUpMessage) != null);
        Dialog levelUp = ShadowDialog.getLatestDialog();
        assertEquals("You reached level 2!", text(levelUp, R.id.LevelUpMessage));
        // Level 2 is expected to unlock items, with the third reward slot shown and the first
        // naming Medium Fighter.
        assertEquals(View.VISIBLE, levelUp.findViewById(R.id.RewardItem3).getVisibility());
        assertEquals("Medium Fighter", ((TextView) levelUp.findViewById(R.id.RewardItem1).findViewById(R.id.UnlockedItemName)).getText().toString());
        levelUp.findViewById(R.id.ContinueButton).performClick();
        Dialog summary = ShadowDialog.getLatestDialog();
        assertEquals(online.getString(R.string.MoneyFormat, 300), text(summary, R.id.CashWonField));
        // The level field is formatted with MoneyFormat, so the expected text is built the same
        // way with 2.
        assertEquals(online.getString(R.string.MoneyFormat, 2), text(summary, R.id.CurrentLevelField));
        summary.findViewById(R.id.ContinueButton).performClick();

        ((ToggleButton) online.findViewById(R.id.Category2)).setChecked(true);
        ListView list = online.findViewById(R.id.item_selector);
        Host.idleUntil(() -> "Wingman".equals(((java.util.Map<?, ?>) list.getAdapter().getItem(0)).get("name")));
        assertTrue(((TextView) online.findViewById(R.id.item_stats)).getText().toString().startsWith("Wingman\nLevel 1"));
        online.findViewById(R.id.buy_button).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Send an ally request to Wingman?", text(confirm, R.id.dialog_text));
        confirm.findViewById(R.id.ok_button).performClick();
        // Confirming shows the text in the screen's own text view, not in a dialog.
        assertEquals("Ally request sent.", ((TextView) online.findViewById(R.id.text)).getText().toString());
        final boolean[] ally = new boolean[1];
        Swarm.user.getFriends(new com.swarmconnect.SwarmActiveUser.GotFriendsCB() {
            public void gotFriends(java.util.List<com.swarmconnect.SwarmUser> friends, java.util.List<com.swarmconnect.SwarmUser> requests) {
                ally[0] = friends.stream().anyMatch(f -> f.userId == Swarm.user.userId + 7);
            }
        });
        // The assertion can pass only if getFriends has run its callback by the time it returns.
        assertTrue(ally[0]);
    }
}
