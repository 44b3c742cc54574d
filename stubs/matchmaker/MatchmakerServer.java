// Stand-in for the game's API server (matchmaker): HTTP + UDP on this machine, state in memory, data from matchmaker-data.json.
package matchmaker;

import com.alralor.frg.network.Command;
import com.alralor.frg.network.GameServer;
import com.alralor.frg.network.NetworkUtils;
import com.alralor.frg.network.api.ApiClient;
import com.alralor.frg.network.api.BoostSend;
import com.alralor.frg.network.api.ClientResponse;
import com.alralor.frg.network.api.ClientUpdateResponse;
import com.alralor.frg.network.api.GameCreatedResponse;
import com.alralor.frg.network.api.GameResponse;
import com.alralor.frg.network.api.HostUpdateResponse;
import com.alralor.frg.network.api.InitializeResult;
import com.alralor.frg.network.api.Item;
import com.alralor.frg.network.api.LevelReward;
import com.alralor.frg.network.api.MarketPurchaseData;
import com.alralor.frg.network.api.Message;
import com.alralor.frg.network.api.Mission;
import com.alralor.frg.network.api.OwnedItem;
import com.alralor.frg.network.api.PendingBoostMessage;
import com.alralor.frg.network.api.Player;
import com.alralor.frg.network.api.PlayerDescriptor;
import com.alralor.frg.network.api.PlayerFriend;
import com.alralor.frg.network.api.PlayerGameResult;
import com.alralor.frg.network.api.SemiPlayer;
import com.alralor.frg.network.api.SignUtils;
import com.alralor.frg.network.api.StartMissionResponse;
import com.alralor.frg.network.api.TopupOption;
import com.android.vending.billing.MarketSignature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;
import org.codehaus.jackson.type.TypeReference;

/**
 * Serves version.jsp and every path ApiClient calls under /matchmaker/api/, plus /matchmaker/images/
 * (plain one-colour PNGs for store and mission images). Signed calls are checked with SignUtils and
 * the secret of the player named by the FRG-PlayerID header (0 = a game host, secret
 * matchmaker.hostSecret). The UDP port takes MatchMakerAnnouncer pings (host and client addresses,
 * ready flags). Settings (system properties for main, or the Properties given):
 * matchmaker.port (8080, 0 = any free), matchmaker.udpPort (57083, 0 = any free), matchmaker.hostSecret,
 * matchmaker.serverVersion (11). It listens on 127.0.0.1.
 */
public class MatchmakerServer {

	public static void main(String[] args) throws Exception {
		MatchmakerServer server = new MatchmakerServer(System.getProperties());
		server.start();
		System.out.println("Matchmaker stand-in on http://" + server.getHost() + ":" + server.getPort()
				+ "/matchmaker/ (UDP " + server.getUdpPort() + ")");
	}

	/** An error reply: HTTP status and body text. */
	static class ApiError extends RuntimeException {
		final int status;

		ApiError(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	/** A player's server-side record. */
	static class Account {
		Player player;
		String secret;
		final Map<Integer, Integer> inventory = new LinkedHashMap<Integer, Integer>();
		/** Boosts friends sent to this player, not yet accepted or ignored. */
		final List<BoostSend> pendingBoosts = new ArrayList<BoostSend>();
		/** Thanks messages for this player, handed out once by initialize. */
		final List<Message> messages = new ArrayList<Message>();
		String lastDailyReward;
		PlayerGameResult lastResult;
	}

	/** A game: waiting for its host until hosted, open for joins until latched or delisted. */
	static class Game {
		long id, key, token;
		int missionId, region, maxPlayers, gameType, externalPort, internalPort;
		String name, externalAddress, internalAddress;
		boolean hosted, latched, delisted;
		final Map<Integer, ClientResponse> clients = new LinkedHashMap<Integer, ClientResponse>();
	}

	static final int[] BOOST_IDS = { 29, 44, 45 };

	final ObjectMapper mapper = new ObjectMapper();
	final Random random = new SecureRandom();
	final Properties settings;
	final String bind, hostSecret;
	final int itemVersion;
	final JsonNode newPlayer;
	final Map<Integer, Item> items = new LinkedHashMap<Integer, Item>();
	final Map<Integer, Mission> missions = new LinkedHashMap<Integer, Mission>();
	final List<TopupOption> topupOptions;
	final List<LevelReward> levelRewards;
	final int[] levelXp, dailyRewards;

	final Map<String, Account> accountsBySocialId = new HashMap<String, Account>();
	final Map<Integer, Account> accountsById = new HashMap<Integer, Account>();
	final Map<Long, String[]> nonces = new HashMap<Long, String[]>();
	final List<Game> games = new ArrayList<Game>();
	int nextPlayerId = 1001;
	long nextGameId = 1;

	HttpServer http;
	DatagramSocket udp;
	ExecutorService executor;
	GameHostLauncher launcher;

	public MatchmakerServer(Properties settings) throws IOException {
		this.settings = settings;
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		bind = "127.0.0.1";
		hostSecret = settings.getProperty("matchmaker.hostSecret", Long.toHexString(random.nextLong()));
		launcher = new GameHost.Launcher();

		InputStream in = MatchmakerServer.class.getResourceAsStream("matchmaker-data.json");
		JsonNode data = mapper.readTree(in);
		in.close();
		itemVersion = data.get("itemVersion").asInt();
		newPlayer = data.get("newPlayer");
		for (JsonNode n : data.get("items")) {
			Item item = mapper.readValue(textify(n, "extJson"), Item.class);
			items.put(item.getId(), item);
		}
		for (JsonNode n : data.get("missions")) {
			Mission mission = mapper.readValue(textify(n, "enemyMobsJson"), Mission.class);
			missions.put(mission.getId(), mission);
		}
		topupOptions = mapper.readValue(data.get("topupOptions"), new TypeReference<List<TopupOption>>() { });
		levelRewards = mapper.readValue(data.get("levelRewards"), new TypeReference<List<LevelReward>>() { });
		levelXp = mapper.readValue(data.get("levelXp"), int[].class);
		dailyRewards = mapper.readValue(data.get("dailyRewards"), int[].class);
	}

	/** The data file keeps nested JSON as objects; the beans carry it as text. */
	private static JsonNode textify(JsonNode n, String field) {
		if (n.has(field) && n.get(field).isContainerNode()) {
			((ObjectNode) n).put(field, n.get(field).toString());
		}
		return n;
	}

	public void start() throws IOException {
		executor = Executors.newCachedThreadPool();
		InetAddress addr = InetAddress.getByName(bind);
		http = HttpServer.create(new InetSocketAddress(addr, Integer.parseInt(settings.getProperty("matchmaker.port", Integer.toString(GameServer.FRG_MM_HTTP_PORT)))), 0);
		http.createContext("/matchmaker/", this::handle);
		http.setExecutor(executor);
		http.start();
		// Store and mission images are absolute URLs on this server, as the client fetches them.
		String base = "http://" + bind + ":" + getPort() + "/matchmaker/images/";
		for (Item item : items.values()) {
			item.setStoreImageName(base + item.getStoreImageName());
		}
		for (Mission mission : missions.values()) {
			mission.setImageName(base + mission.getImageName());
		}
		udp = new DatagramSocket(Integer.parseInt(settings.getProperty("matchmaker.udpPort", Integer.toString(GameServer.FRG_MM_UDP_PORT))), addr);
		executor.execute(this::receivePings);
	}

	public void stop() {
		http.stop(0);
		udp.close();
		executor.shutdownNow();
	}

	public String getHost() { return bind; }

	public int getPort() { return http.getAddress().getPort(); }

	public int getUdpPort() { return udp.getLocalPort(); }

	public String getHostSecret() { return hostSecret; }

	public synchronized void setGameHostLauncher(GameHostLauncher launcher) { this.launcher = launcher; }

	// ------------------------------------------------------------------ HTTP

	void handle(HttpExchange ex) throws IOException {
		int status = 200;
		byte[] body;
		String type = "application/json";
		try {
			String path = ex.getRequestURI().getPath().substring("/matchmaker/".length());
			if (path.equals("version.jsp")) {
				type = "text/plain";
				body = (settings.getProperty("matchmaker.serverVersion", Integer.toString(NetworkUtils.VERSION)) + "\n"
						+ "http://" + hostHeader(ex) + "/matchmaker/update\n"
						+ itemVersion + "\n").getBytes("UTF-8");
			} else if (path.startsWith("images/")) {
				type = "image/png";
				body = image(path);
			} else if (path.startsWith("api/") && path.endsWith(".do")) {
				Object reply = call(ex, path.substring(4, path.length() - 3), readParams(ex));
				body = (reply == null ? "" : reply instanceof String ? (String) reply : mapper.writeValueAsString(reply)).getBytes("UTF-8");
			} else {
				throw new ApiError(404, "Not found");
			}
		} catch (ApiError e) {
			status = e.status;
			type = "text/plain";
			body = e.getMessage().getBytes("UTF-8");
		} catch (Exception e) {
			status = 500;
			type = "text/plain";
			body = String.valueOf(e).getBytes("UTF-8");
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private static String hostHeader(HttpExchange ex) {
		String host = ex.getRequestHeaders().getFirst("Host");
		return host != null ? host : ex.getLocalAddress().getHostString() + ":" + ex.getLocalAddress().getPort();
	}

	private static Map<String, String[]> readParams(HttpExchange ex) throws IOException {
		String query = ex.getRequestURI().getRawQuery();
		if ("POST".equals(ex.getRequestMethod())) {
			query = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
		}
		Map<String, String[]> params = new LinkedHashMap<String, String[]>();
		if (query != null && query.length() > 0) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
				params.put(name, new String[] { eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8") });
			}
		}
		return params;
	}

	/** A square PNG of one colour taken from the image name, so each image tells apart. */
	private static byte[] image(String name) throws IOException {
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		int rgb = (name.hashCode() & 0x7f7f7f) | 0x404040;
		for (int y = 0; y < 64; y++) {
			for (int x = 0; x < 64; x++) {
				img.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private Object call(HttpExchange ex, String path, Map<String, String[]> params) throws Exception {
		if (path.equals("initialize")) {
			return initialize(params);
		}
		// Every other call is signed (ApiClient.makeRequest) with the caller's secret.
		String caller = ex.getRequestHeaders().getFirst(NetworkUtils.PLAYER_ID_HEADER);
		String[] sig = params.remove(ApiClient.SIGNATURE_PARAM);
		Account account = null;
		String secret;
		synchronized (this) {
			if ("0".equals(caller)) {
				secret = hostSecret;
			} else {
				account = caller != null ? accountsBySocialId.get(caller) : null;
				secret = account != null ? account.secret : null;
			}
		}
		if (SignUtils.verifySignature(secret != null ? secret.getBytes() : null, sig != null ? sig[0] : null,
				ex.getRequestMethod(), params)) {
			throw new ApiError(401, "Bad signature");
		}
		if (path.startsWith("mm/") || path.startsWith("internal/")) {
			boolean host = account == null;
			switch (path) {
			case "mm/clientUpdate": if (!host) return clientUpdate(account, longParam(params, "gameId")); break;
			case "mm/leaveGame": if (!host) return leaveGame(account, longParam(params, "gameId")); break;
			case "mm/notifyGameCreated": if (host) return notifyGameCreated(ex, params); break;
			case "mm/hostUpdate": if (host) return hostUpdate(params); break;
			case "mm/latchGame": if (host) return latchGame(params); break;
			case "mm/delistGame": if (host) return delistGame(params); break;
			case "internal/getPlayerLoadouts": if (host) return getPlayerLoadouts(params); break;
			case "internal/rewardPlayersAfterMission": if (host) return rewardPlayersAfterMission(params); break;
			default: throw new ApiError(404, "Not found");
			}
			throw new ApiError(403, "Forbidden");
		}
		if (account == null) {
			throw new ApiError(403, "Forbidden");
		}
		switch (path) {
		case "getAvailableMissions": return new ArrayList<Mission>(missions.values());
		case "getAvailableItems": return new ArrayList<Item>(items.values());
		case "getInventory": return inventory(account);
		case "purchaseItem": return purchaseItem(account, intParam(params, "itemId"));
		case "equipItem": return equipItem(account, intParam(params, "itemId"), intParam(params, "position"));
		case "getNonce": return getNonce(account, params.get("productId")[0]);
		case "awardTopup": return awardTopup(account, params.get("signedData")[0], params.get("signature")[0]);
		case "getTopupOptions": return topupOptions;
		case "startMission": return startMission(ex, account, params);
		case "getPlayerGameResult": return getPlayerGameResult(account);
		case "getMetPlayers": return getMetPlayers(account, params);
		case "acknowledgePendingBoosts": return acknowledgePendingBoosts(account, params);
		case "boostFriend": return boostFriend(account, intParam(params, "friendId"), intParam(params, "boostId"));
		case "getFriends": return getFriends(account, params);
		default: throw new ApiError(404, "Not found");
		}
	}

	private static int intParam(Map<String, String[]> params, String name) {
		return (int) longParam(params, name);
	}

	private static long longParam(Map<String, String[]> params, String name) {
		String[] v = params.get(name);
		try {
			return Long.parseLong(v[0]);
		} catch (RuntimeException e) {
			throw new ApiError(400, "Missing or bad " + name);
		}
	}

	// ------------------------------------------------------------------ players, shop, top-up

	synchronized InitializeResult initialize(Map<String, String[]> params) throws IOException {
		String socialId = params.containsKey("id") ? params.get("id")[0] : null;
		String secret = params.containsKey("secret") ? params.get("secret")[0] : null;
		if (socialId == null || socialId.isEmpty() || secret == null || secret.isEmpty()) {
			throw new ApiError(400, "Missing id or secret");
		}
		Account a = accountsBySocialId.get(socialId);
		if (a == null) {
			a = new Account();
			a.secret = secret;
			Player p = new Player();
			p.setId(nextPlayerId++);
			p.setSocialId(socialId);
			p.setLevel(1);
			p.setCash(newPlayer.get("cash").getLongValue());
			p.setErnCash(newPlayer.get("ernCash").getLongValue());
			p.setMaxEnergy(newPlayer.get("maxEnergy").getIntValue());
			p.setCreationTime(new Date());
			a.player = p;
			for (String kind : new String[] { "ship", "weapon" }) {
				Item item = items.get(newPlayer.get(kind).getIntValue());
				a.inventory.put(item.getId(), Math.max(1, item.getQuantityPerUnit()));
			}
			p.setEquipShip(newPlayer.get("ship").getIntValue());
			p.setEquipItem1(newPlayer.get("weapon").getIntValue());
			accountsBySocialId.put(socialId, a);
			accountsById.put(p.getId(), a);
		} else if (!a.secret.equals(secret)) {
			throw new ApiError(403, "Wrong secret");
		}
		Player p = a.player;
		if (params.containsKey("name")) {
			p.setName(params.get("name")[0]);
		}
		p.setLastAccess(new Date());

		InitializeResult result = new InitializeResult();
		result.setPlayer(p);
		List<PendingBoostMessage> pending = new ArrayList<PendingBoostMessage>();
		for (BoostSend b : a.pendingBoosts) {
			PendingBoostMessage m = new PendingBoostMessage();
			m.setSenderId(b.getPlayerId());
			m.setSenderName(accountsById.get(b.getPlayerId()).player.getName());
			m.setBoostName(items.get(b.getSentItemId()).getNameKey());
			pending.add(m);
		}
		result.setPendingBoostMessages(pending);
		result.setMessages(new ArrayList<Message>(a.messages));
		a.messages.clear();
		// One daily reward per calendar day (UTC), taken in turn from the data's dailyRewards.
		String today = String.format("%tF", new Date());
		if (!today.equals(a.lastDailyReward)) {
			a.lastDailyReward = today;
			Item reward = items.get(dailyRewards[(int) ((System.currentTimeMillis() / 86400000L) % dailyRewards.length)]);
			a.inventory.merge(reward.getId(), Math.max(1, reward.getQuantityPerUnit()), Integer::sum);
			result.setDailyReward(reward);
		}
		return result;
	}

	synchronized List<OwnedItem> inventory(Account a) {
		List<OwnedItem> list = new ArrayList<OwnedItem>();
		for (Map.Entry<Integer, Integer> e : a.inventory.entrySet()) {
			OwnedItem oi = new OwnedItem();
			oi.setItemId(e.getKey());
			oi.setQuantity(e.getValue());
			list.add(oi);
		}
		return list;
	}

	/** Pays in gold when the item has a premium cost, otherwise in cash. */
	synchronized Player purchaseItem(Account a, int itemId) throws IOException {
		Item item = items.get(itemId);
		Player p = a.player;
		if (item == null || !item.isActive()) {
			throw new ApiError(400, "No such item");
		}
		int owned = a.inventory.getOrDefault(itemId, 0);
		if (item.getMinLevel() > p.getLevel() || (item.getMaxQuantity() > 0 && owned >= item.getMaxQuantity())) {
			throw new ApiError(400, "Item not available");
		}
		if (item.getPremiumCost() > 0) {
			if (p.getErnCash() < item.getPremiumCost()) {
				throw new ApiError(400, "Not enough gold");
			}
			p.setErnCash(p.getErnCash() - item.getPremiumCost());
		} else {
			if (p.getCash() < item.getCost()) {
				throw new ApiError(400, "Not enough cash");
			}
			p.setCash(p.getCash() - item.getCost());
		}
		if (item.getItemType() == Item.TYPE_CONVERSION) {
			p.setCash(p.getCash() + mapper.readTree(item.getExtJson()).get("cash").getLongValue());
		} else {
			a.inventory.put(itemId, owned + Math.max(1, item.getQuantityPerUnit()));
		}
		return p;
	}

	/** A vehicle becomes the ship; anything else goes into item slot 1 (position 0) or 2. */
	synchronized Player equipItem(Account a, int itemId, int position) {
		Item item = items.get(itemId);
		Player p = a.player;
		if (item == null || !item.isEquippable() || a.inventory.getOrDefault(itemId, 0) <= 0) {
			throw new ApiError(400, "Item not owned");
		}
		if (item.getItemType() == Item.TYPE_VEHICLE) {
			p.setEquipShip(itemId);
		} else if (position == 0) {
			p.setEquipItem1(itemId);
			if (p.getEquipItem2() == itemId) {
				p.setEquipItem2(0);
			}
		} else if (position == 1) {
			p.setEquipItem2(itemId);
			if (p.getEquipItem1() == itemId) {
				p.setEquipItem1(0);
			}
		} else {
			throw new ApiError(400, "Bad position");
		}
		return p;
	}

	synchronized long getNonce(Account a, String productId) {
		if (topupOption(productId) == null) {
			throw new ApiError(400, "No such product");
		}
		long nonce;
		do {
			nonce = random.nextLong() & Long.MAX_VALUE;
		} while (nonce == 0 || nonces.containsKey(nonce));
		nonces.put(nonce, new String[] { a.player.getSocialId(), productId });
		return nonce;
	}

	private TopupOption topupOption(String productId) {
		for (TopupOption o : topupOptions) {
			if (o.getProductId().equals(productId)) {
				return o;
			}
		}
		return null;
	}

	/**
	 * Credits gold for each purchased order whose developer payload is a nonce this server issued to
	 * this player for that product, in data Market signed; each nonce pays once.
	 */
	synchronized Player awardTopup(Account a, String signedData, String signature) throws IOException {
		if (!MarketSignature.verify(signedData, signature)) {
			return a.player;
		}
		MarketPurchaseData data = mapper.readValue(signedData, MarketPurchaseData.class);
		for (Map<String, String> order : data.getOrders() != null ? data.getOrders() : new ArrayList<Map<String, String>>()) {
			long nonce;
			try {
				nonce = Long.parseLong(order.get("developerPayload"));
			} catch (NumberFormatException e) {
				continue;
			}
			String[] issued = nonces.get(nonce);
			String productId = order.get("productId");
			if (issued != null && issued[0].equals(a.player.getSocialId()) && issued[1].equals(productId)
					&& "0".equals(order.get("purchaseState"))) {
				nonces.remove(nonce);
				a.player.setErnCash(a.player.getErnCash() + topupOption(productId).getErncoins());
			}
		}
		return a.player;
	}

	// ------------------------------------------------------------------ friends and boosts

	private SemiPlayer semi(Account a) {
		SemiPlayer s = new SemiPlayer();
		s.setId(a.player.getId());
		s.setName(a.player.getName());
		s.setLevel(a.player.getLevel());
		s.setSocialId(a.player.getSocialId());
		return s;
	}

	synchronized List<SemiPlayer> getMetPlayers(Account a, Map<String, String[]> params) throws IOException {
		List<Integer> ids = mapper.readValue(params.get("playerIds")[0], new TypeReference<List<Integer>>() { });
		List<SemiPlayer> list = new ArrayList<SemiPlayer>();
		for (Integer id : ids) {
			Account other = accountsById.get(id);
			if (other != null && other != a) {
				list.add(semi(other));
			}
		}
		return list;
	}

	private BoostSend sentBoost(Account from, Account to) {
		for (BoostSend b : to.pendingBoosts) {
			if (b.getPlayerId() == from.player.getId()) {
				return b;
			}
		}
		return null;
	}

	synchronized Map<String, PlayerFriend> getFriends(Account a, Map<String, String[]> params) throws IOException {
		List<String> socialIds = mapper.readValue(params.get("externalIds")[0], new TypeReference<List<String>>() { });
		Map<String, PlayerFriend> friends = new LinkedHashMap<String, PlayerFriend>();
		for (String socialId : socialIds) {
			Account friend = accountsBySocialId.get(socialId);
			if (friend != null && friend != a) {
				PlayerFriend pf = new PlayerFriend();
				pf.setPlayerInfo(semi(friend));
				pf.setSentBoostInfo(sentBoost(a, friend));
				friends.put(socialId, pf);
			}
		}
		return friends;
	}

	/** boostId 0, 1, 2 = armor, speed, weapon boost. One boost per friend waits at a time. */
	synchronized BoostSend boostFriend(Account a, int friendId, int boostId) {
		Account friend = accountsById.get(friendId);
		if (friend == null || friend == a || boostId < 0 || boostId >= BOOST_IDS.length) {
			throw new ApiError(400, "Bad friend or boost");
		}
		if (sentBoost(a, friend) != null) {
			return null;
		}
		BoostSend b = new BoostSend();
		b.setPlayerId(a.player.getId());
		b.setFriendId(friendId);
		b.setSentItemId(BOOST_IDS[boostId]);
		b.setCreationTime(System.currentTimeMillis());
		friend.pendingBoosts.add(b);
		return b;
	}

	/** Accepted boosts go into the inventory and thank their senders; ignored ones are dropped. */
	synchronized String acknowledgePendingBoosts(Account a, Map<String, String[]> params) throws IOException {
		List<Integer> accept = mapper.readValue(params.get("accept")[0], new TypeReference<List<Integer>>() { });
		List<Integer> ignore = mapper.readValue(params.get("ignore")[0], new TypeReference<List<Integer>>() { });
		for (Iterator<BoostSend> it = a.pendingBoosts.iterator(); it.hasNext();) {
			BoostSend b = it.next();
			if (accept.contains(b.getPlayerId())) {
				a.inventory.merge(b.getSentItemId(), 1, Integer::sum);
				Message thanks = new Message();
				thanks.setSenderId(a.player.getId());
				thanks.setSenderName(a.player.getName());
				thanks.setSentItemName(items.get(b.getSentItemId()).getNameKey());
				accountsById.get(b.getPlayerId()).messages.add(thanks);
				it.remove();
			} else if (ignore.contains(b.getPlayerId())) {
				it.remove();
			}
		}
		return null;
	}

	// ------------------------------------------------------------------ missions and games

	private Game game(long gameId) {
		for (Game g : games) {
			if (g.hosted && g.id == gameId) {
				return g;
			}
		}
		throw new ApiError(400, "No such game");
	}

	private Game hostedGame(Map<String, String[]> params) {
		Game g = game(longParam(params, "gameId"));
		if (g.key != longParam(params, "gameKey")) {
			throw new ApiError(403, "Bad game key");
		}
		return g;
	}

	private GameResponse gameResponse(Game g) {
		return new GameResponse(g.id, g.name, g.maxPlayers, g.clients.size(), g.gameType, g.externalAddress,
				g.externalPort, g.internalAddress, g.internalPort);
	}

	/**
	 * Joins the player to an open game of the mission in the region, or has the launcher start a host
	 * and waits up to 10 s for it to announce the game. Without a host the reply has
	 * no game info. Each picked boost the player owns is used up.
	 */
	synchronized StartMissionResponse startMission(HttpExchange ex, Account a, Map<String, String[]> params)
			throws IOException, InterruptedException {
		Mission mission = missions.get(intParam(params, "missionId"));
		int region = intParam(params, "region");
		if (mission == null || mission.getMinLevel() > a.player.getLevel()) {
			throw new ApiError(400, "Mission not available");
		}
		Game g = null;
		for (Game open : games) {
			if (open.missionId == mission.getId() && open.region == region && !open.latched && !open.delisted
					&& (!open.hosted || open.clients.size() < open.maxPlayers)) {
				g = open;
				break;
			}
		}
		if (g == null) {
			g = new Game();
			g.missionId = mission.getId();
			g.region = region;
			g.token = random.nextLong() & Long.MAX_VALUE;
			games.add(g);
			if (launcher != null) {
				launcher.launch(this, mission, (short) region, g.token);
			}
		}
		long deadline = System.currentTimeMillis() + 10000;
		while (!g.hosted && System.currentTimeMillis() < deadline) {
			wait(Math.max(1, deadline - System.currentTimeMillis()));
		}
		StartMissionResponse r = new StartMissionResponse();
		r.setMapName(mission.getMapName());
		r.setPublicAddress(hostHeader(ex).replaceFirst(":\\d+$", ""));
		if (g.hosted && !g.latched && !g.delisted && g.clients.size() < g.maxPlayers) {
			Player p = a.player;
			int privPort = intParam(params, "privPort");
			g.clients.put(p.getId(), new ClientResponse(p.getId(), false, p.getName(), p.getEquipShip(), 0, false,
					ex.getRemoteAddress().getAddress().getHostAddress(), privPort, params.get("privAddress")[0], privPort));
			boolean[] picked = mapper.readValue(params.get("pickedBoosts")[0], boolean[].class);
			for (int i = 0; i < picked.length && i < BOOST_IDS.length; i++) {
				if (picked[i] && a.inventory.getOrDefault(BOOST_IDS[i], 0) > 0) {
					a.inventory.merge(BOOST_IDS[i], -1, Integer::sum);
				}
			}
			r.setGameInfo(gameResponse(g));
		}
		r.setPlayer(a.player);
		return r;
	}

	synchronized GameCreatedResponse notifyGameCreated(HttpExchange ex, Map<String, String[]> params) {
		long token = longParam(params, "token");
		Game g = null;
		for (Game pending : games) {
			if (!pending.hosted && pending.token == token) {
				g = pending;
			}
		}
		if (g == null) {
			// A host started by hand, not for a mission.
			g = new Game();
			g.token = token;
			g.region = intParam(params, "region");
			games.add(g);
		}
		g.id = nextGameId++;
		g.key = random.nextLong() & Long.MAX_VALUE;
		g.name = params.get("gameName")[0];
		g.maxPlayers = intParam(params, "maxPlayers");
		g.gameType = intParam(params, "gameType");
		g.internalAddress = params.get("privateAddr")[0];
		g.internalPort = intParam(params, "privatePort");
		g.externalAddress = ex.getRemoteAddress().getAddress().getHostAddress();
		g.externalPort = g.internalPort;
		g.hosted = true;
		notifyAll();
		GameCreatedResponse r = new GameCreatedResponse(g.id, g.key);
		r.setItems(new ArrayList<Item>(items.values()));
		return r;
	}

	synchronized ClientUpdateResponse clientUpdate(Account a, long gameId) {
		Game g = game(gameId);
		boolean accepted = g.clients.containsKey(a.player.getId());
		ClientUpdateResponse r = new ClientUpdateResponse(accepted && g.latched, accepted,
				new ArrayList<ClientResponse>(g.clients.values()));
		r.setCurrentPlayer(a.player);
		return r;
	}

	synchronized String leaveGame(Account a, long gameId) {
		game(gameId).clients.remove(a.player.getId());
		return null;
	}

	synchronized HostUpdateResponse hostUpdate(Map<String, String[]> params) {
		HostUpdateResponse r = new HostUpdateResponse();
		r.setClients(new ArrayList<ClientResponse>(hostedGame(params).clients.values()));
		return r;
	}

	/** Closes the game to joins; its clients are told it is ready. */
	synchronized List<PlayerDescriptor> latchGame(Map<String, String[]> params) {
		Game g = hostedGame(params);
		g.latched = true;
		return loadouts(g.clients.keySet());
	}

	synchronized String delistGame(Map<String, String[]> params) {
		hostedGame(params).delisted = true;
		return null;
	}

	private List<PlayerDescriptor> loadouts(Iterable<? extends Number> playerIds) {
		List<PlayerDescriptor> list = new ArrayList<PlayerDescriptor>();
		for (Number id : playerIds) {
			Account a = accountsById.get(id.intValue());
			if (a != null) {
				PlayerDescriptor d = new PlayerDescriptor();
				d.setPlayer(a.player);
				d.setInventory(inventory(a));
				list.add(d);
			}
		}
		return list;
	}

	synchronized List<PlayerDescriptor> getPlayerLoadouts(Map<String, String[]> params) throws IOException {
		game(longParam(params, "gameId"));
		return loadouts(mapper.readValue(params.get("playerIds")[0], new TypeReference<List<Long>>() { }));
	}

	/**
	 * Adds each result's cash and XP to its player (clientId = player id), levels up by the data's
	 * levelXp with the level rewards, gives a winner one of the mission's reward items, keeps the
	 * weapons' remaining ammo, and records the result for getPlayerGameResult.
	 */
	synchronized String rewardPlayersAfterMission(Map<String, String[]> params) throws IOException {
		game(longParam(params, "gameId"));
		Mission mission = missions.get(intParam(params, "missionId"));
		List<PlayerGameResult> results = mapper.readValue(params.get("playerResults")[0],
				new TypeReference<List<PlayerGameResult>>() { });
		for (PlayerGameResult r : results) {
			Account a = accountsById.get(r.getClientId());
			if (a == null) {
				continue;
			}
			Player p = a.player;
			p.setCash(p.getCash() + r.getCashWon() + r.getBonusCashWon());
			p.setXp(p.getXp() + r.getXpWon() + r.getBonusXpWon());
			int oldLevel = p.getLevel();
			while (p.getLevel() < levelXp.length && p.getXp() >= levelXp[p.getLevel()]) {
				p.setLevel(p.getLevel() + 1);
				for (LevelReward lr : levelRewards) {
					if (lr.getLevel() == p.getLevel()) {
						r.setNewLevelCash(r.getNewLevelCash() + lr.getRewardCash());
						p.setCash(p.getCash() + lr.getRewardCash());
						if (lr.getRewardItemId() != 0) {
							a.inventory.merge(lr.getRewardItemId(), 1, Integer::sum);
						}
					}
				}
			}
			if (p.getLevel() > oldLevel) {
				r.setNewLevel(p.getLevel());
				List<Item> unlocked = new ArrayList<Item>();
				for (Item item : items.values()) {
					if (item.isActive() && item.getMinLevel() > oldLevel && item.getMinLevel() <= p.getLevel()) {
						unlocked.add(item);
					}
				}
				r.setUnlockedItems(unlocked);
			}
			r.setNewLevelXp(p.getLevel() < levelXp.length ? levelXp[p.getLevel()] - p.getXp() : 0);
			if (r.isWinner() && mission != null) {
				List<Integer> rewards = new ArrayList<Integer>();
				for (int id : new int[] { mission.getRewardItemId1(), mission.getRewardItemId2(), mission.getRewardItemId3() }) {
					if (items.containsKey(id)) {
						rewards.add(id);
					}
				}
				if (!rewards.isEmpty()) {
					Item lottery = items.get(rewards.get(random.nextInt(rewards.size())));
					a.inventory.merge(lottery.getId(), Math.max(1, lottery.getQuantityPerUnit()), Integer::sum);
					r.setLotteryItem(lottery);
				}
			}
			if (r.getCurrentAmmo() != null) {
				for (Map.Entry<Integer, Integer> ammo : r.getCurrentAmmo().entrySet()) {
					if (a.inventory.containsKey(ammo.getKey())) {
						a.inventory.put(ammo.getKey(), ammo.getValue());
					}
				}
			}
			a.lastResult = r;
		}
		return null;
	}

	synchronized PlayerGameResult getPlayerGameResult(Account a) {
		if (a.lastResult != null) {
			a.lastResult.setUpdatedPlayer(a.player);
		}
		return a.lastResult;
	}

	// ------------------------------------------------------------------ UDP pings

	/**
	 * MatchMakerAnnouncer packets: FRG, region (short), 3 = host / 4 = client, id (long), key (long),
	 * then ready, robotDef, icon, multitouch bytes. A host ping (game id and key) gives the game's
	 * public address; a client ping (game id, player id) gives the client's and its lobby flags.
	 */
	void receivePings() {
		byte[] buf = new byte[32];
		DatagramPacket packet = new DatagramPacket(buf, buf.length);
		while (!udp.isClosed()) {
			try {
				udp.receive(packet);
			} catch (IOException e) {
				continue;
			}
			if (packet.getLength() < 26 || buf[0] != 'F' || buf[1] != 'R' || buf[2] != 'G') {
				continue;
			}
			ByteBuffer b = ByteBuffer.wrap(buf);
			long id = b.getLong(6), key = b.getLong(14);
			String addr = packet.getAddress().getHostAddress();
			synchronized (this) {
				for (Game g : games) {
					if (!g.hosted || g.id != id) {
						continue;
					}
					if (buf[5] == Command.HOST_REPORTING && g.key == key) {
						g.externalAddress = addr;
						g.externalPort = packet.getPort();
					} else if (buf[5] == Command.CLIENT_REPORTING && g.clients.containsKey((int) key)) {
						ClientResponse c = g.clients.get((int) key);
						c.setReady(buf[22] == 1);
						c.setIcon(buf[24]);
						c.setMultitouchControl(buf[25] == 1);
						c.setExternalAddress(addr);
						c.setExternalPort(packet.getPort());
					}
				}
			}
		}
	}
}
