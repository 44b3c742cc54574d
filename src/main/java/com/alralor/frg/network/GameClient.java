/*
 * Runs as an Android bound service that talks to a matchmaking server: initialize(boolean) reads
 * host, ports and region from shared preferences, opens a UDP socket, finds a local IPv4 address
 * and builds the ApiClient that later requests use. Most API calls are wrapped as tasks on a
 * two-thread pool and returned as Futures, and several replace the static current player with the
 * one the server sends back. Game-status and leave requests block the caller until the signup task
 * from initialize() finishes or 15 seconds pass. onDestroy closes the socket and shuts the pool
 * down.
 */
package com.alralor.frg.network;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.alralor.frg.BaseGameApplication;
import com.alralor.frg.network.api.ApiClient;
import com.alralor.frg.network.api.BoostSend;
import com.alralor.frg.network.api.ClientUpdateResponse;
import com.alralor.frg.network.api.InitializeResult;
import com.alralor.frg.network.api.Item;
import com.alralor.frg.network.api.Mission;
import com.alralor.frg.network.api.OwnedItem;
import com.alralor.frg.network.api.Player;
import com.alralor.frg.network.api.PlayerFriend;
import com.alralor.frg.network.api.PlayerGameResult;
import com.alralor.frg.network.api.SemiPlayer;
import com.alralor.frg.network.api.StartMissionResponse;
import com.alralor.frg.network.api.TopupOption;
import com.swarmconnect.SwarmActiveUser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class GameClient extends Service {

    public static final String DEFAULT_SERVER = "matchmaker.example";
    
    static final String OPT_PLAYER_KEY = "key";
    
    static final String OPT_PLAYER_NAME = "name";
    
    static final String OPT_GAME_ID = "gameId";
    static final String OPT_CMD_TYPE = "cmd";
    
    public static final String PREF_RESTORE_DEFAULTS = "restoreDefaults";
    public static final String PREF_MATCHMAKER_HOST = "matchmakerServer";
    public static final String PREF_MATCHMAKER_PORT = "matchmakerPort";
    public static final String PREF_MATCHMAKER_UDP_PORT = "matchmakerUdpPort";
    public static final String PREF_MANUAL_LOCATION = "manualLocation";
    public static final String PREF_REGION = "mm_region";
    public static final String PREF_ITEM_VERSION = "item_version";
    
    static final String LOG_TAG = GameClient.class.getSimpleName();

    /**
     * Filled once by the static block below with three fixed latitude/longitude points that share
     * one provider name.
     */
    public static final ArrayList<Location> SERVER_LOCATIONS = new ArrayList<Location>();

    static {
        Location loc = new Location("FRG");
        loc.setLatitude(39.041144);
        loc.setLongitude(-77.480822);

        SERVER_LOCATIONS.add(loc);


        Location loc2 = new Location("FRG");
        loc2.setLatitude(38.132252);
        loc2.setLongitude(-121.717529);

        SERVER_LOCATIONS.add(loc2);
        
        Location loc3 = new Location("FRG");
        loc3.setLatitude(53.3330556);
        loc3.setLongitude(-6.2488889);
        
        SERVER_LOCATIONS.add(loc3);
    }

    /**
     * Two worker threads run every Future-returning request, so at most two of these calls proceed
     * at once and later submissions queue.
     */
    private final ExecutorService threadPool = Executors.newFixedThreadPool(2);
    
    /**
     * Static, so the player is shared by every GameClient instance in the process; pool tasks
     * overwrite it with each server reply that carries a player.
     */
    private static Player currentPlayer;
    
    ApiClient apiClient;

    String serverName;
    int port;
    int matchMakerPort;
    
    private int itemVersion;

    final IBinder binder = new LocalBinder();

    InetAddress myAddr;

    DatagramSocket udpSocket;
    
    boolean clientBadVersion = false;
    boolean signedUp = false;

    /**
     * -1 means not yet loaded; initialize(boolean) reads the preference only in that case, so once
     * set the region is kept across reinitializations.
     */
    public static short region = -1;
    
    /**
     * Starts true so the first non-forced initialize(false) still runs; each run clears it.
     */
    public static boolean reinit = true;
    
    /**
     * Gives bound components in the same process direct access to this service instance.
     */
    public class LocalBinder extends Binder {
        public GameClient getService() {
            return GameClient.this;
        }
    }
    
    @Override
    public void onCreate() {
        initialize(true);
    }
    
    /**
     * With force false this returns at once unless reinit is set; onCreate always forces a full
     * setup.
     */
    public void initialize(boolean force) {
        if (!force && !reinit)
            return;
        
        reinit = false;
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Local variable shadows the field; the field is assigned only after the socket opens, so
        // a failed setup leaves the earlier server name in place.
        String serverName = prefs.getString(PREF_MATCHMAKER_HOST, DEFAULT_SERVER);
        // These parses run before the try block, so a non-numeric port or region preference throws
        // NumberFormatException out of initialize instead of being logged.
        port = Integer.parseInt(prefs.getString(PREF_MATCHMAKER_PORT, Integer.toString(GameServer.FRG_MM_HTTP_PORT)));
        int mmPort = Integer.parseInt(prefs.getString(PREF_MATCHMAKER_UDP_PORT, Integer.toString(GameServer.FRG_MM_UDP_PORT)));
        if (region == -1)
            region = (short)Integer.parseInt(prefs.getString(PREF_REGION, "1"));

        try {
            // Closing the earlier socket first keeps repeated initialization from leaving sockets
            // open.
            if (udpSocket != null)
                udpSocket.close();

            udpSocket = new DatagramSocket();

            // Picks the first non-loopback IPv4 address across all interfaces; the labeled break
            // leaves both loops at once. If none is found, myAddr keeps its earlier value, null on
            // the first run.
            Enumeration<NetworkInterface> niEnum = NetworkInterface.getNetworkInterfaces();
            interfaces:
            while (niEnum.hasMoreElements()) {
                NetworkInterface ni = niEnum.nextElement();
                Enumeration<InetAddress> inet = ni.getInetAddresses();
                while (inet.hasMoreElements()) {
                    InetAddress addr = inet.nextElement();
                    if (!(addr instanceof Inet6Address) && !addr.isLoopbackAddress()) {
                        myAddr = addr;
                        break interfaces;
                    }
                }
            }

            // With a 1 ms timeout a receive on this socket throws SocketTimeoutException almost
            // immediately when no packet is waiting, instead of blocking.
            udpSocket.setSoTimeout(1); //1ms socket timeout, mostly should be non-blocking
            this.serverName = serverName;

            this.matchMakerPort = mmPort;

            // Any exception in this block is only logged, so apiClient can keep its previous
            // value, which is null on the first run.
            apiClient = new ApiClient(serverName, port, ((BaseGameApplication)getApplication()).getUserAgent(null), BaseGameApplication.getSecretKey());
            final SwarmActiveUser user = BaseGameApplication.getCurrentUser();
            if (user != null)
                apiClient.setId(user.userId);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Unexpected error creating GameClient Service", ex);
        }
    }
    
    /**
     * Fetches version.jsp and reads up to three lines: client version, update URL and item
     * version. Returns the URL only when the server's version is greater than
     * NetworkUtils.VERSION, otherwise null; e.g. a first line "12" against a local 11 returns the
     * second line.
     */
    public String getVersionUpdateUrl() throws IOException {
        String path = String.format("http://%s:%d%s", serverName, port, "/matchmaker/version.jsp");
        HttpURLConnection conn = (HttpURLConnection)new URL(path).openConnection();
        conn.setDoInput(true);
        conn.addRequestProperty("User-Agent", apiClient.getUserAgent());
        BufferedReader reader = null;
        try {
            // A non-200 status becomes a ClientApiException carrying the response code and
            // message.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new ClientApiException(conn.getResponseCode(), conn.getResponseMessage());
            }
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        } catch (IOException ex) {
            ApiClient.handleError(path, conn);
            throw ex; // in case handleError returns without throwing
        }

        try {
            String versionString = reader.readLine();
            String url = reader.readLine();
            String itemVersionString = reader.readLine();
            
            // A missing or non-numeric item version line leaves itemVersion unchanged; the parse
            // error is discarded.
            if (itemVersionString != null) {
                try {
                    itemVersion = Integer.parseInt(itemVersionString);
                } catch (NumberFormatException nfe) {
                }
            }
            
            if (versionString != null) {
                // trim allows surrounding whitespace; a non-numeric version line throws
                // NumberFormatException, which propagates to the caller after the finally block
                // closes the reader.
                int vers = Integer.parseInt(versionString.trim());
                if (vers > NetworkUtils.VERSION)
                    return url;
            }
            
            return null;
        } catch (IOException ex) {
            ApiClient.handleError(path, conn);
            throw ex; // in case handleError returns without throwing
        } finally {
            if (reader != null) 
                reader.close();
        }
    }
    
    /**
     * Returns the existing signup task unless a user is signed in and a new one is needed; with no
     * user and no earlier task it returns null, and a call after sign-in then submits the task.
     */
    public Future<InitializeResult> initialize() {
        final SwarmActiveUser user = BaseGameApplication.getCurrentUser();
        
        // A signup that ended without a result is tried again.
        if (user != null && (signupTask == null || signupTask.isDone() && !signedUp)) {
            Callable<InitializeResult> runner = new Callable<InitializeResult>() {
                public InitializeResult call() throws Exception {
                    InitializeResult result = null;
                    try {
                        result = apiClient.initialize(user.username, null);
                        // Any non-null result counts as signed up, even one that carries no
                        // player.
                        signedUp = result != null;
                        if (result != null && result.getPlayer() != null)
                            setCurrentPlayer(result.getPlayer());

                    } catch (InvalidFrgVersionException ife) {
                        // A version rejection is only recorded; the task completes with a null
                        // result and signedUp is not updated, so while it is false a later
                        // initialize() submits again.
                        clientBadVersion = true;
                    }
                    return result;
                }
            };

            signupTask = threadPool.submit(runner);
        }
        
        return signupTask;
    }
    
    public Future<List<Mission>> getAvailableMissions() {
        return threadPool.submit(new Callable<List<Mission>>() {
            public List<Mission> call() throws Exception {
                return apiClient.getAvailableMissions();
            }
        });
    }
    
    public Future<List<Item>> getAvailableItems() {
        return threadPool.submit(new Callable<List<Item>>() {
            public List<Item> call() throws Exception {
                return apiClient.getAvailableItems();
            }
        });
    }
    
    public Future<List<OwnedItem>> getInventory() {
        return threadPool.submit(new Callable<List<OwnedItem>>() {
            public List<OwnedItem> call() throws Exception {
                return apiClient.getInventory();
            }
        });
    }

    /**
     * The returned player replaces the current player; an IOException is only logged, so the
     * Future completes normally and callers cannot see the failure through it.
     */
    public Future<?> purchaseItem(final int itemId) {
        return threadPool.submit(new Runnable() {
            public void run() {
                try {
                    setCurrentPlayer(apiClient.purchaseItem(itemId));
                } catch (IOException ex) {
                    Log.e(LOG_TAG, "", ex);
                }
            }
        });
    }
    
    /**
     * Same pattern as purchaseItem: the server's player replaces the current one and IO errors are
     * only logged.
     */
    public Future<?> awardTopup(final String signedData, final String signature) {
        return threadPool.submit(new Runnable() {
            public void run() {
                try {
                    setCurrentPlayer(apiClient.awardTopup(signedData, signature));
                } catch (IOException ex) {
                    Log.e(LOG_TAG, "", ex);
                }
            }
        });
    }

    public Future<?> equipItem(final int itemId, final int position) {
        return threadPool.submit(new Runnable() {
            public void run() {
                try {
                    setCurrentPlayer(apiClient.equipItem(itemId, position));
                } catch (IOException ex) {
                    Log.e(LOG_TAG, "", ex);
                }
            }
        });
    }
    
    
    /**
     * Sends the cached region, the local address found during initialize and the fixed game server
     * UDP port; myAddr is null if no IPv4 address was found.
     */
    public Future<StartMissionResponse> startMission(final int missionId, final boolean[] pickedBoosts) {
        return threadPool.submit(new Callable<StartMissionResponse>() {
            public StartMissionResponse call() throws Exception {
                return apiClient.startMission(missionId, region, myAddr, GameServer.FRG_UDP_PORT, pickedBoosts);
            }
        });
    }

    /**
     * A null result leaves the current player as it was; otherwise it is replaced, even by a null
     * updated player.
     */
    public Future<PlayerGameResult> getPlayerGameResult() {
        return threadPool.submit(new Callable<PlayerGameResult>() {
            public PlayerGameResult call() throws Exception {
                PlayerGameResult result = apiClient.getPlayerGameResult();
                if (result != null)
                    setCurrentPlayer(result.getUpdatedPlayer());
                return result;
            }
        });
    }

    public Future<List<TopupOption>> getTopupOptions() {
        return threadPool.submit(new Callable<List<TopupOption>>() {
            public List<TopupOption> call() throws Exception {
                return apiClient.getTopupOptions();
            }
        });
    }
    
    public Future<List<SemiPlayer>> getMetPlayers(final List<Integer> semiIds) {
        return threadPool.submit(new Callable<List<SemiPlayer>>() {
            public List<SemiPlayer> call() throws Exception {
                return apiClient.getMetPlayers(semiIds);
            }
        });
    }

    /**
     * Catches every Exception, unlike the other Runnable tasks, so an ordinary exception never
     * reaches the Future.
     */
    public Future<?> acknowledgePendingBoosts(final Collection<Integer> accept, final Collection<Integer> ignore) {
        return threadPool.submit(new Runnable() {
            public void run() {
                try {
                    apiClient.acknowledgePendingBoosts(accept, ignore);
                } catch (Exception ex) {
                    Log.e(LOG_TAG, "Unexpected error acknowledging pending boosts", ex);
                }
            }
        });
    }
    
    public Future<BoostSend> boostFriend(final int friendId, final int boostId) {
        return threadPool.submit(new Callable<BoostSend>() {
            public BoostSend call() throws Exception {
                return apiClient.boostFriend(friendId, boostId);
            }
        });
    }
    
    public Future<Map<String, PlayerFriend>> getFriends(final List<String> swarmIds) {
        return threadPool.submit(new Callable<Map<String, PlayerFriend>>() {
            public Map<String, PlayerFriend> call() throws Exception {
                return apiClient.getFriends(swarmIds);
            }
        });
    }

    public Future<Long> getNonce(final String productId) {
        return threadPool.submit(new Callable<Long>() {
            public Long call() throws Exception {
                return apiClient.getNonce(productId);
            }
        });
    }
    
    /**
     * Blocks only while a signup is still running, for up to 15 seconds; a timeout raises
     * TimeoutException, and a signup that throws during the wait surfaces as ExecutionException.
     * With no task or a finished one it returns at once.
     */
    public void waitForSignup() throws InterruptedException, ExecutionException, TimeoutException {
        if (signupTask != null && !signupTask.isDone() && !signupTask.isCancelled()) {
            signupTask.get(15000L, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * volatile so that a task stored by one thread calling initialize() is seen by another thread
     * calling waitForSignup.
     */
    private volatile Future<InitializeResult> signupTask = null;
    
    /**
     * A null name falls back to the configured matchmaker host; the name is resolved on the
     * calling thread, and the announcer shares this service's UDP socket and region.
     */
    public MatchMakerAnnouncer createMatchMakerAnnouncer(String serverName,
            long gameId, long token) throws UnknownHostException {
        if (serverName == null)
            serverName = this.serverName;
        
        return new MatchMakerAnnouncer(
                udpSocket, InetAddress.getByName(serverName), matchMakerPort, gameId, token, false, region
                );
    }

    /**
     * Waits for the pending signup first so the leave request goes out after sign-in; the request
     * itself runs and blocks on the caller's thread.
     */
    public void leaveGame(long gameId) 
            throws IOException, InterruptedException, ExecutionException, TimeoutException {
        waitForSignup();
        
        apiClient.leaveGame(region, gameId);
    }

    /**
     * Note: this could return null if there was an error communicating with
     * the server!
     *
     * blocking
     */
    public ClientUpdateResponse getClientGameStatus(long gameId) throws InterruptedException,
            ExecutionException, TimeoutException {
        // Runs on the caller's thread; an IOException is logged and yields null, while a
        // successful update replaces the current player with whatever player it carries.
        waitForSignup();

        ClientUpdateResponse update = null;
        try {
            update = apiClient.clientUpdate(region, gameId);
            setCurrentPlayer(update.getCurrentPlayer());
        } catch (IOException ioex) {
            Log.e(LOG_TAG, "Unexpected error sending clientUpdate request", ioex);
        }
        
        return update;
    }

    @Override
    public void onDestroy() {
        // shutdown stops new submissions but lets queued and running tasks finish.
        if (udpSocket != null)
            udpSocket.close();
        threadPool.shutdown();
    }
    
    public DatagramSocket getUdpSocket() {
        return udpSocket;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public boolean isClientBadVersion() {
        return clientBadVersion;
    }

    public static Player getCurrentPlayer() {
        return currentPlayer;
    }

    /**
     * Written from pool threads and caller threads alike, with the last write winning.
     */
    public static void setCurrentPlayer(Player currentPlayer) {
        GameClient.currentPlayer = currentPlayer;
    }
    
    public int getItemVersion() {
        return itemVersion;
    }
    
    public void setItemVersion(int version) {
        itemVersion = version;
    }

}
