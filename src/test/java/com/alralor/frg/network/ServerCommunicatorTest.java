/*
 * Exercises the UDP game protocol between ServerCommunicator and ClientCommunicator over two
 * loopback sockets, all on the test thread. Each test steps sends and receives by hand, so the
 * order of calls is the order of packets. Recorder is the client's callback and collects the
 * objects and join names it is given. join() performs the handshake: the client's first packet
 * with no control, the server's full state, and the client reading it. Other tests cover deltas
 * after an ack, reliable chunks resent until acknowledged, chat length prefixes, NetDataGraph full
 * and delta encoding of unusual field kinds, and game over.
 */
package com.alralor.frg.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.alralor.frg.Asteroid;
import com.alralor.frg.Bullet;
import com.alralor.frg.GameObject;
import com.alralor.frg.ObstacleDef;
import com.alralor.frg.def.WeaponDef;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerCommunicatorTest {
    /**
     * The server's Client and the ClientCommunicator are both built with these values, so packets
     * from one side match the other.
     */
    static final long GAME_ID = 77, KEY = 1234;
    DatagramSocket serverSock, clientSock;
    Client client;
    ServerCommunicator server;
    ClientCommunicator cc;
    final Recorder recorder = new Recorder();
    /**
     * Aliases, so the tests can read the recorder's collections directly.
     */
    final SparseArray<GameObject> live = recorder.live;
    final ArrayList<String> joins = recorder.joins;

    /** A client's world: the objects and the joins it was told of. */
    public static class Recorder implements ClientCommunicator.Callback {
        /**
         * Keyed by object id; getGameObject gives null for an id never added.
         */
        final SparseArray<GameObject> live = new SparseArray<>();
        final ArrayList<String> joins = new ArrayList<>();
        public void addGameObject(GameObject obj) { live.put(obj.id, obj); }
        public GameObject getGameObject(int id) { return live.get(id); }
        public void replaceGameObject(int id, GameObject newObj) { }
        public Bullet getBullet(int spawnerId, byte idByte) { return null; }
        public void addJoinMessage(int clientId, String name) { joins.add(name); }
        public void clientDisconnected(String name, int objectId) { }
        public void refreshNames() { }
        public void addKillMessage(String k, String v, boolean n, String w, boolean i, int o) { }
        public void tenSecondWarning() { }
        public void thirtySecondWarning() { }
        public void addFlagCapturedMessage(String c, int clientId, int flagId) { }
        public void addFlagScoredMessage(String s, String c, boolean i) { }
        public void addText(String text) { }
    }

    @Before
    public void setUp() throws Exception {
        InetAddress lo = InetAddress.getLoopbackAddress();
        serverSock = new DatagramSocket(0, lo);
        clientSock = new DatagramSocket(0, lo);
        // A socket read with no packet waiting gives up after 50 ms instead of blocking the single
        // test thread.
        serverSock.setSoTimeout(50);
        clientSock.setSoTimeout(50);
        client = new Client("pilot", KEY, lo, clientSock.getLocalPort(), new Boolean[3]);
        server = new ServerCommunicator(GAME_ID, new ArrayList<>(Arrays.asList(client)), serverSock);
        // The byte 3 and the true flag are expected to reach the server's Client as robotDef and
        // multitouchControl once join() has run.
        cc = new ClientCommunicator(KEY, GAME_ID, lo, serverSock.getLocalPort(), lo,
                serverSock.getLocalPort(), clientSock, (byte) 3, true, "pilot");
        cc.setCallback(recorder);
    }

    @After
    public void tearDown() {
        serverSock.close();
        clientSock.close();
    }

    /**
     * Builds a state holding asteroid 5 at x and, if asked, asteroid 6 at (40, 40); state(9f,
     * false) after state(1f, true) therefore means that 5 moved and 6 is gone.
     */
    static GameState state(float x, boolean withSecond) {
        ArrayList<GameObject> objs = new ArrayList<>();
        Asteroid a = new Asteroid(x, 10f, 0, 0, ObstacleDef.EC_LARGE_ASTEROID_01, null);
        a.id = 5;
        objs.add(a);
        if (withSecond) {
            Asteroid b = new Asteroid(40f, 40f, 0, 0, ObstacleDef.EC_LARGE_ASTEROID_01, null);
            b.id = 6;
            objs.add(b);
        }
        GameState gs = new GameState(2);
        gs.storeObjects(objs);
        return gs;
    }

    void join() throws Exception {
        // A null control marks the first, joining packet.
        cc.sendNetwork(null);
        server.receive();
        server.send(state(1f, true), null);
        cc.receiveNetwork();
    }

    @Test
    public void joinThenFullThenDeltaState() throws Exception {
        join();
        assertEquals(3, client.robotDef);
        assertTrue(client.multitouchControl);
        assertEquals(clientSock.getLocalPort(), client.preferredPort);
        assertNotNull(cc.preferredAddr);
        // The first state arrives in full and becomes the client's last acknowledged state.
        assertEquals(1f, cc.lastAckState.objects.get(5).x, 0f);
        assertEquals(2, live.size());

        // The ack of state 1 makes the next state a delta: a moved object and a dead one.
        Control control = new Control();
        control.playerMoveX = 7;
        cc.sendNetwork(control);
        server.receive();
        // The client's packet acknowledged state 1, which lets the server send the next state as a
        // delta.
        assertEquals(1, client.lastAckState);
        assertEquals(7, client.control.playerMoveX);
        server.send(state(9f, false), null);
        cc.receiveNetwork();
        assertEquals(9f, cc.lastAckState.objects.get(5).x, 0f);
        // An object missing from the new state stays in the client's state, marked killMe.
        assertTrue(cc.lastAckState.objects.get(6).killMe);
    }

    @Test
    public void reliableChunksAreHandledOnceAndResentUntilAcked() throws Exception {
        join();
        cc.addBoostChunk(true);
        cc.sendNetwork(new Control());
        server.receive();
        assertEquals(Client.PRESS_STATUS_ON, client.pendingBoost);
        // Cleared by hand so the next receive shows whether a resent chunk is handled a second
        // time.
        client.pendingBoost = Client.NO_PRESS_STATUS;
        // Not yet acknowledged by the server: resent, but not handled again.
        cc.sendNetwork(new Control());
        server.receive();
        assertEquals(Client.NO_PRESS_STATUS, client.pendingBoost);
        // The chunk stays queued because no server packet has acknowledged it yet.
        assertEquals(1, cc.reliableChunks.size());

        // A reliable chunk queued on the server; the client is expected to report a join named Bob
        // from it.
        client.addClientMappingChunk(new byte[] {0, 0, 0, 5, 0, 0, 0, 0, 0, 0, 4, (byte) 0xD2,
                3, 'B', 'o', 'b', 1, 2, 0});
        server.send(state(1f, true), null);
        // Sent twice, yet only one join is recorded below, so a chunk that arrives twice is
        // handled once.
        server.send(state(1f, true), null);
        cc.receiveNetwork();
        assertEquals(Arrays.asList("Bob"), joins);
        cc.sendNetwork(new Control());
        // Reading the server's packets acknowledged the boost chunk, so the queue is already empty
        // by the time this send returns.
        assertTrue(cc.reliableChunks.isEmpty());
        server.receive();
        // This client packet acknowledges the mapping chunk, so the server drops it.
        assertTrue(client.reliableMessages.isEmpty());
    }

    @Test
    public void chatLengthPrefixHoldsItsEncodedLength() {
        // The é takes two bytes in UTF-8, so a prefix that counted characters (5) would fall one
        // short of the 6 encoded bytes.
        cc.addChatMessage("h\u00e9llo");
        // 90 euro signs are 270 UTF-8 bytes, more than one unsigned byte can hold; the loop only
        // requires that each queued chunk's prefix, read unsigned with & 0xFF, equals that chunk's
        // own payload length.
        cc.addChatMessage("\u20ac".repeat(90));
        byte[] first = cc.reliableChunks.getFirst().data;
        assertEquals("h\u00e9llo", new String(first, 1, first[0]));
        for (ReliableChunk chunk : cc.reliableChunks) {
            assertEquals(chunk.data.length - 1, chunk.data[0] & 0xFF);
        }
    }

    /** Annotated fields no game object has yet: arrays sent in deltas, a long array, a reference without subfield. */
    static class Carrier extends GameObject {
        @NetData(type = NetData.Type.DELTA) int[] ammo = new int[2];
        @NetData(type = NetData.Type.DELTA, subfield = "id") WeaponDef[] guns = new WeaponDef[2];
        @NetData GameObject owner;
        @NetData byte[] trail = new byte[200];

        Carrier() {
            // Position, id byte and the last reference are left at zero or null; only the
            // annotated fields matter here.
            super(0, 0, 0, 0, (byte) 0, null);
        }
    }

    @Test
    public void fullPacketReadsBackLongArraysAndFieldsAfterAnUnnamedReference() throws Exception {
        NetDataGraph graph = new NetDataGraph(Carrier.class);
        Carrier sent = new Carrier(), copy = new Carrier();
        sent.trail[199] = 7;
        sent.x = 12f;
        ByteBuffer buffer = ByteBuffer.allocate(1024);
        graph.writeFull(sent, buffer);
        // Reading starts 5 bytes in, past a leading part that readFull does not consume;
        // remaining() of 0 afterwards shows it reads exactly the rest.
        buffer.flip().position(5);
        graph.readFull(copy, buffer);
        assertEquals(0, buffer.remaining());
        assertEquals(7, copy.trail[199]);
        // The inherited x still reads back correctly after the null owner reference and the
        // 200-byte array.
        assertEquals(12f, copy.x, 0f);
    }

    @Test
    public void deltaPacketReadsBackArraysAndTheFieldsAfterThem() throws Exception {
        NetDataGraph graph = new NetDataGraph(Carrier.class);
        WeaponDef gun = new WeaponDef();
        gun.id = 79;
        Carrier before = new Carrier(), now = new Carrier(), copy = new Carrier();
        // the second gun is dropped: its slot goes null
        before.guns[0] = before.guns[1] = now.guns[0] = copy.guns[0] = copy.guns[1] = gun;
        now.ammo[1] = 30;
        now.x = 20f;
        ByteBuffer buffer = ByteBuffer.allocate(1024);
        graph.writeDelta(before, now, buffer);
        buffer.flip().position(5);
        graph.readDelta(copy, buffer);
        assertEquals(0, buffer.remaining());
        assertEquals(30, copy.ammo[1]);
        // Slot 0 did not change between before and now, so copy keeps its own object.
        assertSame(gun, copy.guns[0]);
        assertNull(copy.guns[1]);
        assertEquals(20f, copy.x, 0f);
    }

    @Test
    public void gameOverCarriesWinnerAndScores() throws Exception {
        join();
        // Scores keyed by object id: 5 has 3 kills, 6 has 1.
        SparseIntArray scores = new SparseIntArray();
        scores.put(5, 3);
        scores.put(6, 1);
        server.sendGameOver(KEY, scores);
        cc.receiveNetwork();
        assertTrue(cc.gameOver);
        assertTrue(cc.isWinner());
        assertEquals(2, cc.scores.size());
        // The first score entry holds 3 kills, the higher of the two sent.
        assertEquals(3, cc.scores.get(0).kills);
    }
}
