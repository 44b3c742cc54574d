package com.alralor.frg.network;

import com.alralor.frg.network.api.ApiClient;
import com.alralor.frg.network.api.ClientResponse;
import com.alralor.frg.network.api.GameCreatedResponse;
import com.alralor.frg.network.api.HostUpdateResponse;
import com.alralor.frg.network.api.PlayerDescriptor;
import com.alralor.frg.network.api.PlayerGameResult;
import com.alralor.logging.LogUtils;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.slf4j.Logger;

/**
 * Coordinates the process of initializing a game, pinging the matchmaker, and determining
 * when clients have connected.
 * 
 */
public class GameServer {

	
	static final Logger log = LogUtils.getLogger(GameServer.class);
	
	/**
	 * The game ID assigned after notifying the matchmaker.  0 if not assigned yet.
	 */
	long id;
	/**
	 * The key generated for this to join the game.
	 */
	long key;
	/**
	 * The region code for matchmaking.
	 */
	final short region;
	/**
	 * The UDP socket for communicating with the game server
	 */
	DatagramSocket udpSock;
	int myPort;
	InetAddress myAddr;
	
	HttpClient client;
	final String serverName;
	final String url;
	final int matchMakerPort;
	final ApiClient apiClient;
	public static final int FRG_UDP_PORT = 60472;
	public static final String FRG_URL = "/matchmaker/hosts";
	static final String CONTENT_TYPE = "application/octet-stream";
	static final String DEFAULT_USER_AGENT = String.format("FRG-Server (v%d)", NetworkUtils.VERSION);
	
	public static final int FRG_MM_HTTP_PORT = 8080;
	public static final int FRG_MM_UDP_PORT = 57083;
	public static final int FRG_MM_PINGER_PORT = 57084;
	
	
	static final String OPT_GAME_NAME = "gameName",
			OPT_MM_PORT = "port",
			OPT_MM_URL = "url",
			OPT_MM_UDP_PORT = "udpPort",
			OPT_GAME_TYPE = "gameType",
			OPT_MAP_BASE = "mapBase",
			OPT_MAX_KILLS = "maxKills",
			OPT_MAX_GAME_TIME = "maxGameTime",
			OPT_NUM_PLAYERS = "numPlayers",
			OPT_HOST = "host",
			OPT_TOKEN = "token",
			OPT_LOCAL_INTERFACE = "localInterface",
			OPT_LOCAL_PORT = "localPort",
			OPT_ALLOW_SINGLE_PLAYER_DM = "singlePlayerDm",
			OPT_SECRET = "secret",
			OPT_REGION = "region";
	
	/**
	 * Creates a game server for the purposes of waiting for and interacting with clients in a game room
	 * 
	 * @param serverName The address of the matchmaker server
	 * @param matchmakerUrl  The URL of the matchmaker API
	 * @param mmPort  The port of the matchmaker
	 * @param localDevice The network device to bind the UDP socket to
	 * @param localPort The local port to bind the UDP socket to
	 * @param region The region to notify the matchmaker of
	 * @throws SocketException There was an error opening the UDP socket to the given port
	 * @throws UnknownHostException The local host address could not be resolved
	 */
	public GameServer(String serverName, int port,
			String matchmakerUrl, int mmPort, String localDevice,
			int localPort, short region, String mySecret) throws SocketException, UnknownHostException {
		this.region = region;
		//Open our UDP socket
		//Note - binding the address may not work when behind a NAT
		this.myPort = localPort;

		// When the named interface yields no address, this only logs a warning and the wildcard
		// bind below takes over.
		if (localDevice != null) {
			myAddr = NetworkUtils.getLocalAddress(localDevice);
			if (myAddr != null) {
				udpSock = new DatagramSocket(localPort, myAddr);
			} else {
				log.warn("Unable to find InetAddress for interface: " + localDevice);
			}
		}

		// Whichever socket is opened gets a 1 ms receive timeout, so a receive on it gives up
		// almost at once when nothing is queued.
		if (udpSock == null) {
			udpSock = new DatagramSocket(localPort);
			myAddr = InetAddress.getLocalHost();
		}
		//Set socket timeout in MS to 1
		udpSock.setSoTimeout(1);
		//client to interact with the Matchmaker
		client = new DefaultHttpClient();
		this.serverName = serverName;

		this.url = String.format("http://%s:%d%s", serverName, port,
				matchmakerUrl);  //http://localhost:8080/matchmaker/hosts/

		this.matchMakerPort = mmPort;

		// The API client talks to the HTTP port; mmPort is only stored in matchMakerPort.
		apiClient = new ApiClient(this.serverName, port, DEFAULT_USER_AGENT, mySecret);
		apiClient.setId(0);
		//Single request only
		apiClient.setDisconnectAlways(true);
	}

	/**
	 * Announces the game and stores the returned id and key, which every later matchmaker call
	 * passes along. Returns null on an IOException, and id and key then stay unchanged. The
	 * advertised port is the socket's actual bound port, which differs from localPort when that
	 * was 0.
	 */
	public GameCreatedResponse announceCreatedGame(String name,
			int numPlayers, int destUdpPort, long token, byte gameType) {
		GameCreatedResponse response = null;
		try {
			//Get or determine our local IP address
			InetAddress privateAddr = myAddr;
			if (privateAddr == null) {
				privateAddr = getLocalIpAddress();
			}
			
			response = apiClient.notifyGameCreated(region, name, token, numPlayers, gameType, privateAddr, udpSock.getLocalPort());
			
			this.id = response.getGameId();
			this.key = response.getGameKey();
		} catch (IOException ioex) {
			log.error("Unexpected error sending createGame request", ioex);
			response = null;
		}
		return response;
	}

	/**
	 * The announcer gets the id and key as they are now, so call this only after
	 * announceCreatedGame has succeeded. It shares this server's UDP socket.
	 */
	public MatchMakerAnnouncer createMatchMakerAnnouncer(final int destUdpPort) throws UnknownHostException {
		return new MatchMakerAnnouncer(udpSock, InetAddress.getByName(serverName),
				destUdpPort, this.id, this.key, true, region);
	}
	
	/**
	 * Returns null, not an empty list, when the request fails or no update comes back.
	 */
	public List<ClientResponse> getGameStatus() {
		List<ClientResponse> result = null;
		try {
			HostUpdateResponse hur = apiClient.hostUpdate(region, this.id, this.key);
			if (hur != null) {
				result = hur.getClients();
			}
		} catch (IOException ioex) {
			log.error("Unexpected error sending hostUpdate request", ioex);
		}
		return result;
	}
	
	/**
	 * A failed request yields an empty list, the same as a game with no players.
	 */
	public List<PlayerDescriptor> latchGame() {
		try {
			return apiClient.latchGame(region, this.id, this.key);
		} catch (IOException e) {
			log.error("Unexpected error latching game " + this.id, e);
			return Collections.emptyList();
		}
	}

	/**
	 * Unlike the other calls, failures here reach the caller.
	 */
	public void delistGame() throws IOException {
		apiClient.delistGame(region, id, key);
	}
	
	public List<PlayerDescriptor> getPlayerInfo(long playerId) throws JsonParseException, JsonMappingException, IOException {
		return apiClient.getPlayerLoadouts(this.id, Collections.singletonList(playerId));
	}
	
	/**
	 * Report a player's results back to the Matchmaker API for updating their stats or sending any notifications
	 * @see com.alralor.frg.network.api.ApiClient#rewardPlayersAfterMission
	 */
	public void rewardPlayerAfterMission(final int missionId, PlayerGameResult result) throws JsonGenerationException, JsonMappingException, IOException {
		ArrayList<PlayerGameResult> results = new ArrayList<PlayerGameResult>(1);
		results.add(result);
		rewardPlayersAfterMission(missionId, results);
	}
	
	/**
	 * Report players' results back to the Matchmaker API for updating their stats or sending any notifications
	 * @see com.alralor.frg.network.api.ApiClient#rewardPlayersAfterMission
	 */
	public void rewardPlayersAfterMission(final int missionId, List<PlayerGameResult> results) throws JsonGenerationException, JsonMappingException, IOException {
		apiClient.rewardPlayersAfterMission(this.id, missionId, results);
	}
	
	/**
	 * The listener shares the same UDP socket that dispose closes.
	 */
	public ServerCommunicator createUdpListener(ArrayList<Client> clients) {
		return new ServerCommunicator(id, clients, udpSock);
	}
	
	/**
	 * Gets the first local network address that is neither IPv6 nor loopback.
	 * @return The local network address, or null if none is found
	 * @throws SocketException Any unexpected socket error
	 */
    private static InetAddress getLocalIpAddress() throws SocketException {
        // Interfaces are taken in the order the platform lists them. The first IPv4, non-loopback
        // address wins. Returns null when only IPv6 or loopback addresses exist.
        InetAddress myAddr = null;
        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
        		myAddr == null && en.hasMoreElements();) {
            NetworkInterface ni = en.nextElement();
            for (Enumeration<InetAddress> inet = ni.getInetAddresses(); inet.hasMoreElements();) {
            	InetAddress addr = inet.nextElement();
            	if (!(addr instanceof Inet6Address) && !addr.isLoopbackAddress()) {
            		myAddr = addr;
            		break;
            	}
            }
        }
        
        return myAddr;
    }

	/**
	 * Closing the socket also cuts off any announcer or listener created from it.
	 */
	public void dispose() {
		if (udpSock != null) {
			udpSock.close();
		}
	}
}
