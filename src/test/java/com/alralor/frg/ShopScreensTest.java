/*
 * Robolectric tests for the Shop, OnlineGame and Social list screens. Each runs against a
 * MatchmakerServer that Host.startWithServer returns before the test and that is stopped after it.
 * Most tests build the activity and wait with Host.idleUntil until its Background view is visible.
 * They then read labels and list rows, or click rows and buttons and wait for the text in the
 * R.id.text view. The Social tests seed state first: startWithWingmanAlly signs up a second player
 * and starts again through Host.start with that player in the swarm.friends property. One test
 * also binds a GameClient subclass through the shadow application. The cached-call test drives
 * ApiClient directly, without a screen.
 */
package com.alralor.frg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alralor.erncon.R;
import com.alralor.frg.network.GameClient;
import com.alralor.frg.network.api.ApiClient;
import com.alralor.frg.network.api.PlayerFriend;
import com.alralor.frg.util.HttpRequestManager;
import com.swarmconnect.Swarm;
import com.swarmconnect.SwarmActiveUser;
import com.swarmconnect.SwarmUser;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import matchmaker.MatchmakerServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The list screens that load server data: Shop, OnlineGame and Social against the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShopScreensTest {

    /**
     * A fresh server for each test, so purchases and allies from one test do not carry over.
     */
    private MatchmakerServer server;

    @Before
    public void startServer() throws Exception {
        server = Host.startWithServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The view under id must be a TextView, or the cast throws.
     */
    private static String text(BaseShopActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void shopOpensWithItsTabsItemsAndPremiumRows() throws Exception {
        Shop shop = Robolectric.buildActivity(Shop.class).setup().get();
        // The screens make Background visible once loading is done, and every test here waits on
        // that before reading anything.
        Host.idleUntil(() -> shop.findViewById(R.id.Background).getVisibility() == View.VISIBLE);

        assertEquals("Items", ((ToggleButton) shop.findViewById(R.id.Category1)).getText().toString());
        assertEquals("Ships", ((ToggleButton) shop.findViewById(R.id.Category2)).getText().toString());
        assertEquals("Shop", text(shop, R.id.CurrentCategory));
        ListView list = (ListView) shop.findViewById(R.id.item_selector);
        assertTrue(list.getAdapter().getCount() > 0);
        assertTrue(text(shop, R.id.item_cost).length() > 0);

        ((ToggleButton) shop.findViewById(R.id.Category3)).setChecked(true);
        // The third tab loads its rows asynchronously, so the wait is for its three rows. The
        // first is named "90 gold", the same amount the top-up dialog shows later.
        Host.idleUntil(() -> list.getAdapter().getCount() == 3);
        assertEquals("90 gold", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.Name)).getText().toString());
    }

    /**
     * The row is passed as both position and id, with no row view.
     */
    private static void pick(Shop shop, int row) {
        ((ListView) shop.findViewById(R.id.item_selector)).performItemClick(null, row, row);
    }

    /**
     * Waits for the text and then asserts it, so a wait that ends without the text fails with the
     * text actually shown.
     */
    private static void awaitToast(Shop shop, String toast) throws InterruptedException {
        Host.idleUntil(() -> toast.equals(text(shop, R.id.text)));
        assertEquals(toast, text(shop, R.id.text));
    }

    @Test
    public void shopBuysWithCashAndGoldRefusesWhatItCannotAffordAndReplacesAFullSlot() throws Exception {
        Shop shop = Robolectric.buildActivity(Shop.class).setup().get();
        Host.idleUntil(() -> shop.findViewById(R.id.Background).getVisibility() == View.VISIBLE);
        pick(shop, 2); // a homing missile needs level 2
        // With the level too low, Buy is hidden and the amount line shows the requirement instead.
        assertEquals(View.GONE, shop.findViewById(R.id.buy_button).getVisibility());
        assertEquals("Requires level 2", text(shop, R.id.item_amount));
        pick(shop, 1);
        assertEquals("Rocket for your ship.", text(shop, R.id.item_stats));
        // Price and pack size: 1500 buys 20 rockets.
        assertEquals("1500 for 20", text(shop, R.id.item_cost));
        assertEquals(View.GONE, shop.findViewById(R.id.equip_button).getVisibility());

        shop.findViewById(R.id.buy_button).performClick();
        awaitToast(shop, "Bought Rocket");
        // 2500 before the purchase minus 1500 leaves 1000, too little for a second pack, so the
        // next Buy opens the refusal dialog.
        assertEquals("1000", text(shop, R.id.MoneyLabel));
        assertEquals("Owned: 20", text(shop, R.id.item_amount));
        shop.findViewById(R.id.buy_button).performClick();
        Dialog refused = ShadowDialog.getLatestDialog();
        assertEquals("You cannot afford this yet.", ((TextView) refused.findViewById(R.id.dialog_text)).getText().toString());
        refused.findViewById(R.id.cancel_button).performClick();
        assertFalse(refused.isShowing());

        // The rocket goes into a free slot. The mine then finds both slots taken, so the replace
        // dialog offers Sunburst and Rocket.
        shop.findViewById(R.id.equip_button).performClick();
        awaitToast(shop, "Equipped Rocket");
        pick(shop, 4);
        shop.findViewById(R.id.buy_button).performClick();
        awaitToast(shop, "Bought Mine");
        shop.findViewById(R.id.equip_button).performClick();
        Dialog replace = ShadowDialog.getLatestDialog();
        assertEquals("Sunburst", ((Button) replace.findViewById(R.id.ok_button)).getText().toString());
        assertEquals("Rocket", ((Button) replace.findViewById(R.id.ok_button2)).getText().toString());
        // Replacing Rocket puts the mine, item 14, in slot 2, while slot 1 keeps 10.
        replace.findViewById(R.id.ok_button2).performClick();
        awaitToast(shop, "Equipped Mine");
        assertFalse(replace.isShowing());
        assertEquals(10, GameClient.getCurrentPlayer().getEquipItem1());
        assertEquals(14, GameClient.getCurrentPlayer().getEquipItem2());

        // Gold is the player's ErnCash. Speed Boost costs 5, so GoldLabel must show gold - 5.
        long gold = GameClient.getCurrentPlayer().getErnCash();
        pick(shop, 11);
        shop.findViewById(R.id.buy_button).performClick();
        awaitToast(shop, "Bought Speed Boost");
        assertEquals(String.valueOf(gold - 5), text(shop, R.id.GoldLabel));
        pick(shop, 17); // 25 gold: more than is left, so the top-up dialog
        shop.findViewById(R.id.buy_button).performClick();
        Dialog topup = ShadowDialog.getLatestDialog();
        assertEquals("90", ((TextView) topup.findViewById(R.id.GoldAmount01)).getText().toString());
        // no Market answered on this device
        topup.findViewById(R.id.TopupIcon01).performClick();
        // With no billing service bound, tapping a top-up shows the no-billing toast.
        assertEquals(shop.getString(R.string.NoBillingMessage), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlineGameListsMissionsWithTheirDuration() throws Exception {
        OnlineGame missions = Robolectric.buildActivity(OnlineGame.class).setup().get();
        Host.idleUntil(() -> missions.findViewById(R.id.Background).getVisibility() == View.VISIBLE);

        assertEquals("Missions", text(missions, R.id.CurrentCategory));
        assertEquals("Recent", ((ToggleButton) missions.findViewById(R.id.Category2)).getText().toString());
        ListView list = (ListView) missions.findViewById(R.id.item_selector);
        assertEquals("Fighter Battle", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.Name)).getText().toString());
        // The duration in the amount line is given in minutes.
        assertTrue(text(missions, R.id.item_amount).endsWith(" minutes"));
        // On this screen the buy button starts a mission.
        assertEquals("Start", ((Button) missions.findViewById(R.id.buy_button)).getText().toString());
    }

    @Test
    public void socialOpensOnTheAlliesTab() throws Exception {
        Social social = Robolectric.buildActivity(Social.class).setup().get();
        Host.idleUntil(() -> social.findViewById(R.id.Background).getVisibility() == View.VISIBLE);

        assertEquals("Allies", ((ToggleButton) social.findViewById(R.id.Category1)).getText().toString());
        assertEquals("Recent", ((ToggleButton) social.findViewById(R.id.Category2)).getText().toString());
        // An empty allies list shows the empty panel with its message instead of rows.
        assertEquals(View.VISIBLE, social.findViewById(R.id.no_items_panel).getVisibility());
        assertEquals("You have no allies yet.", text(social, R.id.sarah_text));
    }

    /** Answers getFriends.do with one more ally, first: one without player info. */
    public static class AllyWithoutPlayerInfo extends GameClient {
        /**
         * Keyed "0" and put first in a LinkedHashMap, so the ally without player info comes ahead
         * of the server's allies in iteration order.
         */
        @Override
        public Future<Map<String, PlayerFriend>> getFriends(List<String> swarmIds) {
            Map<String, PlayerFriend> friends = new LinkedHashMap<>();
            friends.put("0", new PlayerFriend());
            try {
                // Blocks on the server's answer; get throws checked exceptions, which the
                // Future-returning signature cannot declare, so they are wrapped.
                friends.putAll(super.getFriends(swarmIds).get());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // Returned as an already completed future, so callers get the combined map right away.
            return CompletableFuture.completedFuture(friends);
        }
    }

    @Test
    public void socialSelectsTheAllyItsRowShowsWhenAnotherAllyHasNoPlayerInfo() throws Exception {
        // Sets up the wingman before the subclass client is created, so its initialize sees the
        // wingman as a friend.
        startWithWingmanAlly();
        Application app = RuntimeEnvironment.getApplication();
        // setupService creates the service and runs its onCreate.
        GameClient gc = Robolectric.setupService(AllyWithoutPlayerInfo.class);
        // Routes binds of the GameClient intent to this subclass instance, so the activity gets
        // the client with the extra ally.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, GameClient.class),
                new ComponentName(app, GameClient.class), gc.onBind(null));
        // Waits for initialisation to finish before the screen is opened.
        gc.initialize().get();

        Social social = Robolectric.buildActivity(Social.class).setup().get();
        Host.idleUntil(() -> social.findViewById(R.id.Background).getVisibility() == View.VISIBLE);
        // Although the ally without info comes first in the map, the first row and the boost label
        // both name Wingman.
        assertEquals("Wingman", row((ListView) social.findViewById(R.id.item_selector), 0));
        assertEquals("Send Wingman a boost!", text(social, R.id.item_cost));
        // Swarm.user is static and shared across tests, so it is cleared.
        Swarm.user = null;
    }

    @Test
    public void cachedCallsAnswerWithTheirStatusAndForTheirOwnQuery() throws Exception {
        ApiClient api = new ApiClient("127.0.0.1", server.getPort(), "test", "k1");
        api.setId(Swarm.user.userId);
        // HttpRequestManager is a singleton, so the finally block switches the cache off again for
        // later tests.
        HttpRequestManager.getInstance().setUseCachedApiCalls(true);
        try {
            long nonce = api.getNonce("erncoins_90");
            // A cached answer must repeat the same nonce for the same product.
            assertEquals("the cached answer", nonce, api.getNonce("erncoins_90"));
            // A different product is a different query, so it must not get that cached nonce.
            assertNotEquals("another product's answer", nonce, api.getNonce("erncoins_500"));
        } finally {
            HttpRequestManager.getInstance().setUseCachedApiCalls(false);
        }
    }

    /** Signs up a wingman and starts the app again with the wingman among the Swarm friends. */
    private ApiClient startWithWingmanAlly() throws Exception {
        // One above the current user's id, so the two players differ.
        int wingmanId = Swarm.user.userId + 1;
        ApiClient wingman = new ApiClient("127.0.0.1", server.getPort(), "test", "k2");
        wingman.setId(wingmanId);
        // Signs the wingman up on the server under that id and name.
        wingman.initialize("Wingman", null);
        // Swarm friends given as id:name; the property is set only while Host.start runs.
        System.setProperty("swarm.friends", wingmanId + ":Wingman");
        // Cleared so that Host.start sets the current user again.
        Swarm.user = null;
        Host.start();
        System.clearProperty("swarm.friends");
        return wingman;
    }

    private static String row(ListView list, int i) {
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.Name)).getText().toString();
    }

    @Test
    public void socialListsSwarmFriendsBoostsOneAndAddsARecentPlayerAsAlly() throws Exception {
        ApiClient wingman = startWithWingmanAlly();
        // Seeds the met-players file with one player, Rookie, id 77, for the Recent tab.
        Files.write(new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), BaseShopActivity.MET_PLAYERS_FILENAME).toPath(),
                "[{\"id\":77,\"name\":\"Rookie\",\"level\":3,\"socialId\":\"77\",\"timeMet\":1}]".getBytes("UTF-8"));

        Social social = Robolectric.buildActivity(Social.class).setup().get();
        Host.idleUntil(() -> social.findViewById(R.id.Background).getVisibility() == View.VISIBLE);
        ListView list = (ListView) social.findViewById(R.id.item_selector);
        assertEquals("Wingman", row(list, 0));
        Button buy = (Button) social.findViewById(R.id.buy_button);
        assertEquals("Boost", buy.getText().toString());
        buy.performClick();
        // Picks the icon in the second reward slot of the boost dialog, which the wingman receives
        // as a speed boost.
        ShadowDialog.getLatestDialog().findViewById(R.id.RewardItem2).findViewById(R.id.ItemIcon).performClick();
        Host.idleUntil(() -> "Boost sent!".equals(((TextView) social.findViewById(R.id.text)).getText().toString()));
        assertEquals("Boost sent!", ((TextView) social.findViewById(R.id.text)).getText().toString());
        // Initialising the wingman again fetches its pending boosts from the server.
        assertEquals("item_SpeedBoostName", wingman.initialize("Wingman", null).getPendingBoostMessages().get(0).getBoostName());

        ((ToggleButton) social.findViewById(R.id.Category2)).setChecked(true);
        // The Recent tab loads from the seeded file, so the test waits for exactly one row,
        // Rookie.
        Host.idleUntil(() -> list.getAdapter().getCount() == 1 && "Rookie".equals(row(list, 0)));
        assertEquals("Add ally", buy.getText().toString());
        buy.performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Send an ally request to Rookie?", ((TextView) confirm.findViewById(R.id.dialog_text)).getText().toString());
        confirm.findViewById(R.id.ok_button).performClick();
        assertEquals("Ally request sent.", ((TextView) social.findViewById(R.id.text)).getText().toString());
        Swarm.user.getFriends(new SwarmActiveUser.GotFriendsCB() {
            public void gotFriends(List<SwarmUser> friends, List<SwarmUser> requests) {
                assertEquals(77, friends.get(1).userId);
            }
        });
        // Reset for later tests, since Swarm.user is static.
        Swarm.user = null;
    }
}
