/*
 * Exercises MainMenu's mail dialog against a local MatchmakerServer with ApiClient players acting
 * as the pilot and friends. Each test fills BaseGameApplication's friend requests, pending boosts,
 * messages and daily reward as InitializeGame would, opens the dialog from new_mail_button, clicks
 * row buttons through adapter views, presses Continue and then polls the server until its state
 * shows the choices. Friend requests come from Swarm, seeded by the swarm.friendRequests system
 * property, which stop() clears so later tests start without them.
 */
package com.alralor.frg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alralor.erncon.R;
import com.alralor.frg.network.GameClient;
import com.alralor.frg.network.api.ApiClient;
import com.alralor.frg.network.api.InitializeResult;
import com.swarmconnect.Swarm;
import com.swarmconnect.SwarmActiveUser;
import com.swarmconnect.SwarmUser;

import java.util.ArrayList;
import java.util.List;

import matchmaker.MatchmakerServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The mail dialog: ally requests accepted and declined, a boost accepted and one ignored, a thanks read, Continue to the server. */
@RunWith(RobolectricTestRunner.class)
public class MailTest {
    private MatchmakerServer server;

    @After
    public void stop() {
        System.clearProperty("swarm.friendRequests");
        server.stop();
    }

    private static View row(ListView list, int position) {
        // Builds a new row view with nothing to recycle, so each call shows the adapter's current
        // data rather than what the ListView last laid out.
        return list.getAdapter().getView(position, null, list);
    }

    /** Starts the app with its server; a wingman and an ally each send the pilot a boost. Returns pilot, wingman, ally. */
    private ApiClient[] startBoostedByWingmanAndAlly() throws Exception {
        // Cleared so the sign-in in Host.startWithServer sets a fresh user.
        Swarm.user = null;
        server = Host.startWithServer();
        int me = GameClient.getCurrentPlayer().getId();
        // A client for the pilot, using the app's key, so the test can read the pilot's mail and
        // send boosts as the pilot.
        ApiClient player = new ApiClient("127.0.0.1", server.getPort(), "test", "k1");
        player.setId(Swarm.user.userId);
        ApiClient wing = new ApiClient("127.0.0.1", server.getPort(), "test", "k2"), ally = new ApiClient("127.0.0.1", server.getPort(), "test", "k3");
        // Ids one and two above the pilot's Swarm id keep the three players apart.
        wing.setId(Swarm.user.userId + 1);
        ally.setId(Swarm.user.userId + 2);
        wing.initialize("Wingman", null);
        ally.initialize("Ally", null);
        // Wingman sends boost 2 and Ally boost 1, so the pilot has two pending boosts, listed with
        // Wingman's first.
        wing.boostFriend(me, 2);
        ally.boostFriend(me, 1);
        return new ApiClient[] {player, wing, ally};
    }

    @Test
    public void mailRowsActThenContinueAcknowledgesBoosts() throws Exception {
        // Ann with id 501 and Bob with 502 arrive as the pilot's ally requests.
        System.setProperty("swarm.friendRequests", "501:Ann,502:Bob");
        ApiClient[] pilots = startBoostedByWingmanAndAlly();
        ApiClient player = pilots[0], wing = pilots[1], ally = pilots[2];
        int me = GameClient.getCurrentPlayer().getId();
        int allyId = ally.initialize("Ally", null).getPlayer().getId();
        // The pilot boosts Ally and Ally accepts; the first list given to acknowledgePendingBoosts
        // names accepted senders, which leaves the pilot a thanks from Ally.
        player.boostFriend(allyId, 0);
        ally.acknowledgePendingBoosts(java.util.Collections.singletonList(me), new ArrayList<Integer>());

        // what InitializeGame gathers for the menu
        BaseGameApplication.swarmFriendRequests.clear();
        // The callback InitializeGame uses fills swarmFriendRequests, which was emptied first so
        // earlier state adds no rows.
        Swarm.user.getFriendRequests(new InitializeGame.FriendRequestRetriever());
        InitializeResult mail = player.initialize("Pilot", null);
        BaseGameApplication.pendingBoosts = new ArrayList<>(mail.getPendingBoostMessages());
        BaseGameApplication.messages = new ArrayList<>(mail.getMessages());
        BaseGameApplication.dailyReward = null;

        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        menu.findViewById(R.id.new_mail_button).performClick();
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.MailList);
        // Five rows in order: Ann, Bob, Wingman's boost, Ally's boost and Ally's thanks.
        assertEquals(5, list.getAdapter().getCount());
        // Reads the laid-out child rather than row(), since only a view the ListView measured has
        // a width.
        assertTrue("a row's message shows beside its buttons", list.getChildAt(0).findViewById(R.id.MailMessage).getWidth() > 0);
        assertEquals("Ann wants to be your ally.", ((TextView) row(list, 0).findViewById(R.id.MailMessage)).getText().toString());
        assertEquals("Ally thanks you for the Armor Boost.", ((TextView) row(list, 4).findViewById(R.id.MailMessage)).getText().toString());

        // An accepted ally request stays at row 0 with new text while every other handled row
        // leaves, so Bob, both boosts and the thanks each sit at row 1 when clicked.
        row(list, 0).findViewById(R.id.OkButton).performClick();
        assertEquals("Ally request accepted.", ((TextView) row(list, 0).findViewById(R.id.MailMessage)).getText().toString());
        row(list, 1).findViewById(R.id.CancelButton).performClick(); // Bob declined
        row(list, 1).findViewById(R.id.CancelButton).performClick(); // Wingman's boost ignored
        row(list, 1).findViewById(R.id.OkButton).performClick(); // Ally's boost accepted
        row(list, 1).findViewById(R.id.CancelButton).performClick(); // thanks read
        // Only Ann's accepted row remains of the five.
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(BaseGameApplication.swarmFriendRequests.isEmpty());
        final List<SwarmUser> friends = new ArrayList<>();
        // The assertions after this call rely on the callback having run before getFriends
        // returns; Ann, 501, must be the only friend with no requests left open.
        Swarm.user.getFriends(new SwarmActiveUser.GotFriendsCB() {
            public void gotFriends(List<SwarmUser> f, List<SwarmUser> requests) {
                friends.addAll(f);
                assertTrue(requests.isEmpty());
            }
        });
        assertEquals(1, friends.size());
        assertEquals(501, friends.get(0).userId);

        // Continue with nothing left to answer hides the mail button.
        dialog.findViewById(R.id.ContinueButton).performClick();
        assertEquals(View.INVISIBLE, menu.findViewById(R.id.new_mail_button).getVisibility());
        // A one-slot array lets the lambda pass out the last fetched list, since captured locals
        // must be effectively final.
        List<?>[] thanks = new List<?>[1];
        // Polls because the choices reach the server in the background; Ally's mail must gain a
        // thanks from Pilot for the accepted boost.
        Host.idleUntil(() -> {
            try {
                return !(thanks[0] = ally.initialize("Ally", null).getMessages()).isEmpty();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertEquals("Pilot", ((com.alralor.frg.network.api.Message) thanks[0].get(0)).getSenderName());
        assertTrue("an ignored boost thanks nobody", wing.initialize("Wingman", null).getMessages().isEmpty());
        // Both boosts were answered, one accepted and one ignored, so none stay pending.
        assertTrue(player.initialize("Pilot", null).getPendingBoostMessages().isEmpty());
    }

    @Test
    public void acceptedMarkStaysWithItsRequestAndAnUnansweredAcceptStopsTheWaitAfterTenSeconds() throws Exception {
        // Three requests let Ann's row view be recycled for Cid at position 2.
        System.setProperty("swarm.friendRequests", "501:Ann,502:Bob,503:Cid");
        Swarm.user = null;
        server = Host.startWithServer();
        BaseGameApplication.swarmFriendRequests.clear();
        Swarm.user.getFriendRequests(new InitializeGame.FriendRequestRetriever());
        BaseGameApplication.pendingBoosts = new ArrayList<>();
        BaseGameApplication.messages = new ArrayList<>();
        BaseGameApplication.dailyReward = null;

        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        menu.findViewById(R.id.new_mail_button).performClick();
        Dialog mail = ShadowDialog.getLatestDialog();
        ListView list = (ListView) mail.findViewById(R.id.MailList);
        // Ann's row scrolled off and is reused for Cid, who is accepted there
        list.getAdapter().getView(2, row(list, 0), list).findViewById(R.id.OkButton).performClick();
        // The accept must follow Cid's request, not the recycled view: Ann's fresh row still asks
        // and Cid's shows accepted.
        assertEquals("Ann wants to be your ally.", ((TextView) row(list, 0).findViewById(R.id.MailMessage)).getText().toString());
        assertEquals("Ally request accepted.", ((TextView) row(list, 2).findViewById(R.id.MailMessage)).getText().toString());
        row(list, 0).findViewById(R.id.CancelButton).performClick(); // Ann declined, the rows move up
        assertEquals("Bob wants to be your ally.", ((TextView) row(list, 0).findViewById(R.id.MailMessage)).getText().toString());
        // Cid moves from position 2 to 1 and keeps the accepted text.
        assertEquals("Ally request accepted.", ((TextView) row(list, 1).findViewById(R.id.MailMessage)).getText().toString());

        // Reflection reaches MainMenu's private set of accepts awaiting Swarm's answer; adding Bob
        // simulates one that never completes.
        java.lang.reflect.Field accepting = MainMenu.class.getDeclaredField("pendingAcceptFriendRequests");
        accepting.setAccessible(true);
        ((java.util.Set<SwarmUser>) accepting.get(menu)).add(new SwarmUser(502, "Bob")); // an accept whose answer never comes
        mail.findViewById(R.id.ContinueButton).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        // Continue shows a loading dialog while an accept is pending.
        assertTrue(loading.isShowing());
        // Eleven seconds of looper time passes the ten-second wait, after which the dialog must be
        // gone even though Bob's accept never finished.
        ShadowLooper.idleMainLooper(11, java.util.concurrent.TimeUnit.SECONDS);
        assertFalse(loading.isShowing());
    }

    @Test
    public void continueSendsEachBoostChoiceOnce() throws Exception {
        ApiClient[] pilots = startBoostedByWingmanAndAlly();
        ApiClient player = pilots[0], wing = pilots[1];
        int me = GameClient.getCurrentPlayer().getId();
        BaseGameApplication.swarmFriendRequests.clear();
        // Only boosts are seeded: the dialog starts with Wingman's and Ally's.
        BaseGameApplication.pendingBoosts = new ArrayList<>(player.initialize("Pilot", null).getPendingBoostMessages());
        BaseGameApplication.messages = new ArrayList<>();
        BaseGameApplication.dailyReward = null;

        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        menu.findViewById(R.id.new_mail_button).performClick();
        Dialog mail = ShadowDialog.getLatestDialog();
        ListView list = (ListView) mail.findViewById(R.id.MailList);
        row(list, 0).findViewById(R.id.OkButton).performClick(); // Wingman's boost accepted, Ally's left for later
        mail.findViewById(R.id.ContinueButton).performClick();
        // Waits until the server's pending list is exactly Ally: Wingman's accepted boost was sent
        // and the unanswered one kept.
        Host.idleUntil(() -> pendingSenders(player).equals(List.of("Ally")));
        wing.boostFriend(me, 1); // a new boost the menu does not know of yet

        // The test keeps clicking the first dialog's list, whose row 0 is now Ally's boost, the
        // only choice left.
        menu.findViewById(R.id.new_mail_button).performClick();
        row(list, 0).findViewById(R.id.CancelButton).performClick(); // Ally's boost ignored
        mail.findViewById(R.id.ContinueButton).performClick();
        // Waits for Ally's ignored boost to leave, then checks the new Wingman boost is still
        // pending, so Continue did not send Wingman's earlier accept a second time.
        Host.idleUntil(() -> !pendingSenders(player).contains("Ally"));
        assertEquals(List.of("Wingman"), pendingSenders(player));
    }

    /**
     * Reads the senders of the pilot's pending boosts through initialize as Pilot, wrapping
     * checked exceptions so it can run inside a BooleanSupplier lambda.
     */
    private static List<String> pendingSenders(ApiClient player) {
        List<String> senders = new ArrayList<>();
        try {
            for (com.alralor.frg.network.api.PendingBoostMessage m : player.initialize("Pilot", null).getPendingBoostMessages()) {
                senders.add(m.getSenderName());
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return senders;
    }
}
