/*
 * Starts a MatchmakerServer before each test and stops it after, then drives it through ApiClient
 * objects, each bound by client() to a swarm id and secret. The tests check new players, friends
 * and boosts, purchases, Market top-ups and secret checks. The mission test also sets a host hook,
 * so when a mission starts, the server's request for a game host runs a GameServer on a new
 * thread. That GameServer announces, latches and rewards the game while the client polls.
 */
package com.alralor.frg.network.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alralor.frg.network.ClientApiException;
import com.alralor.frg.network.GameServer;

import com.android.vending.billing.TestCheckout;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import matchmaker.MatchmakerServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The app's matchmaker calls, through ApiClient and GameServer, against the matchmaker stand-in. */
public class MatchmakerCallsTest {

    private MatchmakerServer server;

    @Before
    public void start() throws Exception {
        Properties settings = new Properties();
        // Both ports are given as 0, and the tests read the real ones back with getPort() and
        // getUdpPort(), so no fixed port has to be free.
        settings.setProperty("matchmaker.port", "0");
        settings.setProperty("matchmaker.udpPort", "0");
        settings.setProperty("matchmaker.hostSecret", "hostkey");
        server = new MatchmakerServer(settings);
        server.start();
    }

    @After
    public void stop() {
        server.stop();
    }

    private ApiClient client(int swarmId, String secret) {
        ApiClient api = new ApiClient("127.0.0.1", server.getPort(), "test", secret);
        api.setId(swarmId);
        return api;
    }

    @Test
    public void initializeGivesNewPlayerShipWeaponDailyRewardAndBoostMail() throws Exception {
        ApiClient alice = client(11, "a-key"), bob = client(12, "b-key");
        InitializeResult first = alice.initialize("alice", null);
        Player a = first.getPlayer();
        assertEquals("alice", a.getName());
        assertEquals("11", a.getSocialId());
        assertEquals(1, a.getEquipShip());
        assertEquals(10, a.getEquipItem1());
        assertNotNull(first.getDailyReward());
        assertTrue(first.getDailyReward().getStoreImageName().startsWith("http://127.0.0.1:"));
        assertNull("one daily reward a day", alice.initialize("alice", null).getDailyReward());

        Player b = bob.initialize("bob", null).getPlayer();
        // Friends are looked up by social id, and the map is keyed by those ids: "12" is bob's,
        // while no player here was made with swarm id 99.
        PlayerFriend friend = alice.getFriends(Arrays.asList("12", "99")).get("12");
        assertEquals(b.getId(), friend.getPlayerInfo().getId());
        assertNull(friend.getSentBoostInfo());
        // Boosting bob returns the sent boost, here item 44; a second boost while the first still
        // waits returns null rather than throwing.
        assertEquals(44, alice.boostFriend(b.getId(), 1).getSentItemId());
        assertNull("one boost waits at a time", alice.boostFriend(b.getId(), 0));

        InitializeResult mail = bob.initialize("bob", null);
        assertEquals("item_SpeedBoostName", mail.getPendingBoostMessages().get(0).getBoostName());
        assertEquals("alice", mail.getPendingBoostMessages().get(0).getSenderName());
        // Acknowledging by the sender's player id clears bob's pending boosts and leaves alice a
        // message from bob naming the boosted item.
        bob.acknowledgePendingBoosts(Collections.singletonList(a.getId()), Collections.<Integer>emptyList());
        assertTrue(bob.initialize("bob", null).getPendingBoostMessages().isEmpty());
        Message thanks = alice.initialize("alice", null).getMessages().get(0);
        assertEquals("bob", thanks.getSenderName());
        assertEquals("item_SpeedBoostName", thanks.getSentItemName());
    }

    @Test
    public void purchaseAndEquipRefusals() throws Exception {
        ApiClient api = client(21, "k");
        api.initialize("p", null);
        // For a fresh player, items 3 and 12 must each throw ClientApiException; reaching fail()
        // means the server sold one.
        for (int item : new int[] { 3, 12 }) {
            try {
                api.purchaseItem(item);
                fail("gold short or level too low: item " + item + " not sold");
            } catch (ClientApiException expected) {
            }
        }
        try {
            api.equipItem(11, 0);
            fail("an item not owned is not equipped");
        } catch (ClientApiException expected) {
        }
    }

    @Test
    public void awardTopupCreditsGoldOnlyForAnIssuedNonceOnce() throws Exception {
        ApiClient api = client(31, "k");
        long gold = api.initialize("p", null).getPlayer().getErnCash();
        // The nonce is issued for this product id, so a purchase whose developer payload holds
        // nonce + 1 was never issued.
        long nonce = api.getNonce("erncoins_280_01");
        String unissued = purchase(nonce + 1, "erncoins_280_01"), issued = purchase(nonce, "erncoins_280_01");
        assertEquals(gold, api.awardTopup(unissued, TestCheckout.sign(unissued)).getErnCash());
        assertEquals("not signed by Market", gold, api.awardTopup(issued, "c2ln").getErnCash());
        assertEquals(gold + 280, api.awardTopup(issued, TestCheckout.sign(issued)).getErnCash());
        // Sending the same issued purchase again still gives gold + 280, not gold + 560, so one
        // nonce credits only one top-up.
        assertEquals(gold + 280, api.awardTopup(issued, TestCheckout.sign(issued)).getErnCash());
    }

    private static String purchase(long ernconNonce, String productId) {
        // Shaped like Market's signed purchase data, with the issued nonce in developerPayload;
        // awardTopup gets exactly the string that TestCheckout.sign signed.
        return "{\"nonce\":42,\"orders\":[{\"notificationId\":\"n1\",\"orderId\":\"o1\",\"productId\":\"" + productId
                + "\",\"purchaseState\":0,\"developerPayload\":\"" + ernconNonce + "\"}]}";
    }

    @Test
    public void badSignatureAndWrongSecretAreRefused() throws Exception {
        client(41, "right").initialize("p", null);
        try {
            client(41, "wrong").getInventory();
            fail("a call signed with another secret is refused");
        } catch (ClientApiException expected) {
        }
        try {
            client(41, "wrong").initialize("p", null);
            fail("initialize with another secret is refused");
        } catch (ClientApiException expected) {
        }
    }

    @Test
    public void missionStartsGameThroughHostHookAndRecordsResult() throws Exception {
        final GameServer[] host = new GameServer[1];
        // The test waits on this latch before reading host[0], and countDown after
        // announceCreatedGame makes the thread's write to host[0] visible to the test thread.
        final CountDownLatch announced = new CountDownLatch(1);
        // The hook gets the server, the mission, a region and a token, and starts the game host
        // itself. The GameServer it builds connects back with the server's host, ports and host
        // secret.
        server.setGameHostLauncher((srv, mission, region, token) -> new Thread(() -> {
            try {
                host[0] = new GameServer(srv.getHost(), srv.getPort(), GameServer.FRG_URL, srv.getUdpPort(), null, 0, region,
                        srv.getHostSecret());
                host[0].announceCreatedGame("mission" + mission.getId(), 4, 0, token, (byte) 1);
                announced.countDown();
            } catch (Exception e) {
                // A Runnable cannot throw checked exceptions, so they leave this thread wrapped in
                // RuntimeException.
                throw new RuntimeException(e);
            }
        }).start());
        ApiClient api = client(51, "k");
        Player p = api.initialize("pilot", null).getPlayer();
        StartMissionResponse start = api.startMission(1, 1, InetAddress.getLoopbackAddress(), GameServer.FRG_UDP_PORT,
                new boolean[] { true, false, false });
        GameResponse game = start.getGameInfo();
        assertEquals("test.frgmap", start.getMapName());
        assertEquals("127.0.0.1", start.getPublicAddress());
        ClientUpdateResponse lobby = api.clientUpdate(1, game.getId());
        assertTrue(lobby.isAccepted());
        assertFalse(lobby.isGameReady());
        announced.await();
        assertEquals(p.getId(), host[0].getGameStatus().get(0).getKey());

        List<PlayerDescriptor> loadouts = host[0].latchGame();
        assertEquals(p.getId(), loadouts.get(0).getPlayer().getId());
        assertTrue(api.clientUpdate(1, game.getId()).isGameReady());

        PlayerGameResult result = new PlayerGameResult();
        result.setClientId(p.getId());
        result.setCashWon(300);
        result.setXpWon(450);
        result.setWinner(true);
        // The host reports the pilot's result, and getPlayerGameResult must then show level 2,
        // cash raised by the 300 won plus 500, and a lottery item.
        host[0].rewardPlayerAfterMission(1, result);
        host[0].delistGame();
        PlayerGameResult got = api.getPlayerGameResult();
        assertEquals(2, got.getNewLevel());
        assertEquals(p.getCash() + 300 + 500, got.getUpdatedPlayer().getCash());
        assertNotNull(got.getLotteryItem());
        host[0].dispose();
    }
}
