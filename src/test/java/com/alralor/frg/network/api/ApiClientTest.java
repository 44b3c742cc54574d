/*
 * Runs ApiClient against an in-process JDK HttpServer on a free loopback port. A single handler
 * under /matchmaker/api/ records every request parameter, taken from the POST body or the GET
 * query, and the FRG-PlayerID header into fields. It then answers with the canned body stored in
 * replies under the call's path, or with 500 when there is none. Tests fill replies before each
 * call and then check the parsed beans, the secret, id and signature parameters, and how errors
 * and an unreachable server surface.
 */
package com.alralor.frg.network.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alralor.frg.network.ClientApiException;
import com.alralor.frg.network.InvalidFrgVersionException;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ApiClientTest {

    private HttpServer server;
    /**
     * Keyed by the path after /matchmaker/api/, e.g. "initialize.do" or "mm/hostUpdate.do".
     */
    private final Map<String, String> replies = new HashMap<String, String>();
    /**
     * Never cleared, so parameters from earlier calls in a test remain unless a later call reuses
     * the same name.
     */
    private final Map<String, String> params = new HashMap<String, String>();
    private String playerHeader;
    /**
     * Applied only when a reply exists; a path with no reply always gets 500.
     */
    private int status = 200;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port; the tests read it back from getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/matchmaker/api/", exchange -> {
            String path = exchange.getRequestURI().getPath().substring("/matchmaker/api/".length());
            String qs = "POST".equals(exchange.getRequestMethod())
                    ? new String(exchange.getRequestBody().readAllBytes(), "UTF-8") : exchange.getRequestURI().getRawQuery();
            // Each pair is split at its first '=' only, so a value that itself contains '=' stays
            // whole; values are URL-decoded as UTF-8.
            for (String kv : qs.split("&")) {
                String[] p = kv.split("=", 2);
                params.put(p[0], URLDecoder.decode(p[1], "UTF-8"));
            }
            playerHeader = exchange.getRequestHeaders().getFirst("FRG-PlayerID");
            String reply = replies.get(path);
            byte[] body = (reply == null ? "no such call" : reply).getBytes("UTF-8");
            exchange.sendResponseHeaders(reply == null ? 500 : status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private ApiClient client(int port) {
        // Every client uses the secret "key" and player id 7, which the signature check below
        // relies on.
        ApiClient api = new ApiClient("127.0.0.1", port, "test", "key");
        api.setId(7);
        return api;
    }

    @Test
    public void initializeParsesPlayerAndMail() throws Exception {
        // newField is unknown to InitializeResult and must be ignored, not cause a failure.
        replies.put("initialize.do", "{\"player\":{\"id\":7,\"name\":\"pilot\",\"ernCash\":90,\"equipShip\":48},"
                + "\"pendingBoostMessages\":[{\"senderId\":3,\"senderName\":\"Ann\",\"boostName\":\"item_armor\"}],"
                + "\"messages\":[{\"senderId\":4,\"senderName\":\"Bob\",\"sentItemName\":\"item_speed\"}],"
                + "\"dailyReward\":{\"id\":29,\"nameKey\":\"item_armor\"},\"newField\":1}");

        InitializeResult r = client(server.getAddress().getPort()).initialize("pilot", null);

        // initialize sends the secret itself as a parameter and no signature.
        assertEquals("key", params.get("secret"));
        assertNull(params.get("sig"));
        assertEquals(48, r.getPlayer().getEquipShip());
        assertEquals(90, r.getPlayer().getErnCash());
        assertEquals(3, r.getPendingBoostMessages().get(0).getSenderId());
        assertEquals("item_armor", r.getPendingBoostMessages().get(0).getBoostName());
        assertEquals("Bob", r.getMessages().get(0).getSenderName());
        assertEquals("item_speed", r.getMessages().get(0).getSentItemName());
        assertEquals(29, r.getDailyReward().getId());
    }

    @Test
    public void listRepliesBecomeBeans() throws Exception {
        ApiClient api = client(server.getAddress().getPort());
        // socialId arrives as a JSON string and stays one.
        replies.put("getMetPlayers.do", "[{\"id\":5,\"name\":\"Cy\",\"level\":4,\"socialId\":\"105\"}]");
        List<SemiPlayer> met = api.getMetPlayers(Arrays.asList(5, 6));
        assertEquals("7", playerHeader);
        // The signature is recomputed with the same key over method GET and the id and playerIds
        // parameters, the list rendered as [5,6]; equality means ApiClient signed exactly these
        // values.
        assertEquals(SignUtils.createSignature("key".getBytes(), "GET", new BasicNameValuePair("id", "7"),
                new BasicNameValuePair("playerIds", "[5,6]")), params.get("sig"));
        assertEquals("105", met.get(0).getSocialId());
        assertEquals(4, met.get(0).getLevel());

        replies.put("getInventory.do", "[{\"itemId\":79,\"quantity\":120}]");
        OwnedItem owned = api.getInventory().get(0);
        assertEquals(79, owned.getItemId());
        assertEquals(120, owned.getQuantity());

        replies.put("getTopupOptions.do", "[{\"productId\":\"erncoins_90\",\"price\":100,\"erncoins\":90}]");
        assertEquals(90, api.getTopupOptions().get(0).getErncoins());

        // A path under mm/ is looked up like any other.
        replies.put("mm/hostUpdate.do", "{\"clients\":[{\"key\":11,\"ready\":true,\"name\":\"Cy\"}]}");
        ClientResponse c = api.hostUpdate(1, 2, 3).getClients().get(0);
        assertEquals(11, c.getKey());
        assertTrue(c.isReady());
    }

    @Test
    public void failedCallsThrowOrGiveNothing() throws Exception {
        try {
            // No reply is registered for this call, so the server answers 500, which is expected
            // to raise ClientApiException.
            client(server.getAddress().getPort()).purchaseItem(79);
            fail();
        } catch (ClientApiException expected) {
        }
        status = 400;
        // A 400 status with body 803 is expected to map to InvalidFrgVersionException rather than
        // the general error.
        replies.put("initialize.do", "803");
        try {
            client(server.getAddress().getPort()).initialize("pilot", null);
            fail("a version error code is the version exception");
        } catch (InvalidFrgVersionException expected) {
        }

        int closedPort = server.getAddress().getPort();
        // The port is read first, then the server is stopped, so the offline client connects to a
        // port where nothing listens.
        server.stop(0);
        ApiClient offline = client(closedPort);
        assertNull(offline.initialize("pilot", null));
        // Without a server, initialize gives null and list calls give an empty list instead of
        // throwing.
        assertTrue(offline.getInventory().isEmpty());
    }
}
