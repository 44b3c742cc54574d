/*
 * Takes the game from launch to the main menu. onResume picks a server region, either from a fresh
 * network location fix or from a stored preference, and 300 ms later starts Swarm. Once a Swarm
 * user is logged in, startInitThread runs InitRunner on a background thread. InitRunner prepares
 * the shared music player and waits, with timeouts, on userSyncObj until KeyRetriever or KeySaver
 * publishes the secret key, then on syncObj until onGameClientConnected sets its flag. It then
 * checks the version, initializes and copies the results into BaseGameApplication statics, and
 * posts either the menu launch or an error dialog back to the UI thread through handler; onPause
 * interrupts it.
 */
package com.alralor.frg;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alralor.frg.network.GameClient;
import com.alralor.frg.network.api.InitializeResult;
import com.alralor.frg.network.api.TopupOption;
import com.swarmconnect.NotificationFriend;
import com.alralor.erncon.R;
import com.swarmconnect.Swarm;
import com.swarmconnect.SwarmAchievement;
import com.swarmconnect.SwarmActiveUser;
import com.swarmconnect.SwarmFacebook;
import com.swarmconnect.SwarmNotification;
import com.swarmconnect.SwarmUser;
import com.swarmconnect.delegates.SwarmLoginListener;
import com.swarmconnect.delegates.SwarmNotificationDelegate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Loading screen that picks a server region, waits for the Swarm login, loads or creates the
 * secret key, connects the game client, checks the version and initializes, then hands off to
 * MainMenu.
 */
public class InitializeGame extends BaseGameActivity {
    private static final String LOG_TAG = InitializeGame.class.getSimpleName();
    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog; any other id makes
     * onCreateDialog return null.
     */
    private static final int VERSION_UPDATE = 400;
    private static final int NETWORK_DIALOG = 500;
    /**
     * Name of the Swarm cloud-data entry that holds the secret key, used both to read it in
     * InitRunner and to write a new one in KeyRetriever.
     */
    private static final String SECRET_KEY = "ErnConKey";

    /**
     * Created with the activity on the main thread, so every Runnable the background runner posts
     * here runs on the UI thread, where dialogs and activity starts are allowed.
     */
    private Handler handler = new Handler();
    /**
     * A single InitRunner is reused for every thread started, so its clientConnected flag keeps
     * whatever value an earlier run left.
     */
    private InitRunner runner = new InitRunner();
    /**
     * Non-null while a runner has been started and not cleared by onPause; startInitThread starts
     * a new thread only while this is null.
     */
    private Thread initThread = null;
    /**
     * Monitor that the runner waits on for the game-client connection and that
     * onGameClientConnected notifies.
     */
    private final Object syncObj = new Object();
    /**
     * Monitor that the runner waits on for the secret key and that notifyUser signals once
     * KeyRetriever or KeySaver sets it.
     */
    private final Object userSyncObj = new Object();
    private RegionLocationListener locationListener;

    // set once we return from a Facebook authorization
    private boolean returnedFromFacebook = false;

    /**
     * Written by the runner from the version check and read by the VERSION_UPDATE dialog button;
     * the button does nothing while this is null.
     */
    private String updateUrl = null;
    private boolean facebookDenied = false;
    /**
     * True when Swarm was not logged in when the init task ran, so the userLoggedIn callback must
     * start the runner; false when the task already started it directly.
     */
    private boolean loginFromScratch = true;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        verifySwarmUser = false;    // this must be set before we invoke the super method
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.initialize_game);
        
        TextView loadingLabel = (TextView) findViewById(R.id.InitializeLabel);
        loadingLabel.setTypeface(BaseGameApplication.azerTypeRegular);
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // Final because the login listener below captures it and writes the FacebookDenied flag on
        // each login.
        final SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(this);
        
        // let's attempt to get the best starting region
        LocationManager locMan = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Can be null when the provider has no cached fix; that case falls through to the stored
        // region preference.
        Location loc = locMan.getLastKnownLocation(LocationManager.NETWORK_PROVIDER); 
        
        // if the user has manually selected a region, just use that
        if (prefs.getBoolean("manualLocation", false) == false) {
            if (loc == null) {
                // no known location - fall back to the region stored in the preferences
                findBestRegion(loc);
            }
            else {
                // The cached location only decides whether to ask for a fresh fix; the region is
                // chosen later in RegionLocationListener, and until then GameClient.region keeps
                // its previous value.
                try {
                    locationListener = new RegionLocationListener();
                    // A minTime and minDistance of 0 ask for every update; RegionLocationListener
                    // unregisters itself after the first fix, so only one region choice comes from
                    // here. Any failure to register is logged and the region stays as it was.
                    locMan.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0f, locationListener);
                }
                catch(Exception e){
                    Log.e(LOG_TAG, "Unable to determine location!", e);
                }
            }
        }
        
        ImageView loadingIcon = (ImageView) findViewById(R.id.InitializeAnimation);

        Animation rotate = AnimationUtils.loadAnimation(this, R.anim.rotate_loader);
        loadingIcon.startAnimation(rotate);
        
        // Runs on the UI thread after the delay; the isFinishing check keeps Swarm from being
        // initialized if the activity was closed during those 300 ms.
        Runnable swarmInitTask = new Runnable() {
            
            @Override
            public void run() {
                if (! isFinishing()) {
                    Swarm.init(InitializeGame.this, 10, "YOUR_SWARM_APP_KEY", new SwarmLoginListener() {
                        
                        @Override
                        public void userLoggedOut() {}
                        
                        @Override
                        public void userLoggedIn(SwarmActiveUser user) {
                            // Only the not-yet-logged-in path relies on this callback;
                            // startInitThread would also ignore a second call while a runner
                            // exists.
                            if (loginFromScratch) {
                                startInitThread(Swarm.user);
                            }
                            // commit writes the preference synchronously on the calling thread.
                            prefs.edit().putBoolean("FacebookDenied", facebookDenied).commit();
                        }
                        
                        @Override
                        public void loginStarted() {}
                        
                        @Override
                        public void loginCanceled() {}
                    });

                    // A new delegate is added every time this task runs, that is on each resume.
                    Swarm.addNotificationDelegate(new SwarmNotificationListener());
                    
                    // Already logged in, so the runner starts at once rather than waiting for
                    // userLoggedIn.
                    if (Swarm.user != null && Swarm.isLoggedIn()) {
                        startInitThread(Swarm.user);
                        loginFromScratch = false;
                    }
                    else {
                        loginFromScratch = true;
                    }
                }
            }
        };

        // Facebook is set up before the delayed task is posted, so it is ready when Swarm.init
        // runs.
        SwarmFacebook.enableSingleSignOn();
        SwarmFacebook.initialize(this, "YOUR_FACEBOOK_APP_ID");
        
        // run the rest of our init after a brief delay
        handler.postDelayed(swarmInitTask, 300);
    }
    
    @Override
    public void onPause() {
        super.onPause();

        // onResume registers the location listener again
        stopLocationUpdates(false);

        // The interrupt makes the runner's timed waits throw InterruptedException, and the runner
        // then exits without showing any dialog. initThread is cleared, so the next onResume
        // starts a new runner.
        if (initThread != null && initThread.isAlive()) {
            // stop the init process
            initThread.interrupt();
            initThread = null;
        }
    }

    @Override
    protected void onGameClientConnected() {
        super.onGameClientConnected();
        
        // Setting the flag and notifying under the same lock wakes the runner's one-second wait
        // early; if the notify lands just before the runner starts waiting, the wait simply times
        // out and the loop sees the flag on its next check.
        synchronized (syncObj) {
            runner.clientConnected = true;
            syncObj.notifyAll();
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        
        // Set on every activity result, whatever the request code.
        this.returnedFromFacebook = true;
        SwarmFacebook.authorizeCallback(requestCode, resultCode, intent);
        
        // Request code 0 reopens the Swarm login once the Facebook callback has been handled.
        if (requestCode == 0) {
            Swarm.showLogin();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog diag = null;
        
        if (id == VERSION_UPDATE) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setIcon(R.drawable.launcher_icon);
            builder.setTitle(R.string.NewVersionTitle);
            builder.setMessage(R.string.NewVersionMessage);
            builder.setPositiveButton(R.string.OkButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // With no URL the button only closes the dialog and the activity stays on
                        // this screen.
                        if (updateUrl != null) {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(updateUrl));
                            startActivity(i);        
                            // The activity closes only after the browser intent was started; if
                            // startActivity throws, the catch logs the URL and the screen stays
                            // open.
                            finish();
                        }
                    } catch(Exception ex) {
                        Log.e(LOG_TAG, "Unexpected error launching update URL: " + updateUrl);
                    }
                }
            });

            diag = builder.create();
        }
        else if (id == NETWORK_DIALOG) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setIcon(R.drawable.launcher_icon);
            builder.setTitle(R.string.NetworkProblemTitle);
            builder.setMessage(R.string.NetworkProblemMessage);
            builder.setPositiveButton(R.string.QuitButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The only button quits, so a failed initialization has no retry from this
                    // screen.
                    dismissDialog(NETWORK_DIALOG);
                    finish();
                }
            });

            diag = builder.create();
        }
        
        return diag;
    }

    /**
     * Called by KeyRetriever and KeySaver while they already hold userSyncObj; the lock is
     * reentrant, so the nested synchronized does not block.
     */
    private void notifyUser() {
        synchronized(userSyncObj) {
            userSyncObj.notifyAll();
        }
    }
    
    /**
     * Synchronized so the direct start in the init task and the userLoggedIn callback cannot both
     * create a thread; a null user or an existing thread makes the call do nothing.
     */
    public synchronized void startInitThread(SwarmActiveUser user) {
        if (initThread == null && user != null){
            Log.i(LOG_TAG, "Initializing game as user " + user.username);
            // let the user know which social account they are connected as
            if (user.username != null) {
                // Posted because this method can be called off the UI thread, and a Toast must be
                // shown from the main looper.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (! isFinishing()) {
                            Toast t = Toast.makeText(InitializeGame.this, getString(R.string.SocialConnected,
                                    user.username), Toast.LENGTH_SHORT);
                            t.show();
                        }
                    }
                    
                });
            }

            // The user is stored before start(), so the runner's getCurrentUser call sees it,
            // since Thread.start orders earlier writes before the new thread runs.
            BaseGameApplication.setCurrentUser(user);
            
            initThread = new Thread(runner);
            initThread.start();
        }
    }
    
    private class InitRunner implements Runnable {
        /**
         * Written on the UI thread inside syncObj by onGameClientConnected and read by the
         * runner's connection loop.
         */
        private boolean clientConnected = false;
        
        @Override
        public void run() {
            try {
                // before anything else, let's make sure that the music player is ready for use
                try {
                    // musicLock guards the shared player: the first run creates a looping player
                    // on the music stream, and later runs only rewind it. Any failure here,
                    // including a null from MediaPlayer.create, is logged and initialization
                    // continues.
                    synchronized(BaseGameApplication.musicLock) {
                        if (BaseGameApplication.musicPlayer == null) {
                            BaseGameApplication.musicPlayer = MediaPlayer.create(getApplication(), R.raw.erncon_track_major);
                            BaseGameApplication.musicPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            BaseGameApplication.musicPlayer.setLooping(true);
                        }
                        else {
                            BaseGameApplication.musicPlayer.seekTo(0);
                        }
                    }
                }
                catch(Exception e) {
                    Log.w(LOG_TAG, "Could not prepare music player", e);
                }
                
                SwarmActiveUser user = BaseGameApplication.getCurrentUser();

                // begin a friend request query
                BaseGameApplication.swarmFriendRequests.clear();
                // The map is cleared first so that only this query's results and new friend
                // notifications fill it; the runner does not wait for the answer.
                user.getFriendRequests(new FriendRequestRetriever());
                
                // The achievements callback runs whenever Swarm answers; a null map leaves the
                // previous value in place.
                SwarmAchievement.getAchievementsMap(new SwarmAchievement.GotAchievementsMapCB() {
                    @Override
                    public void gotMap(Map<Integer, SwarmAchievement> achievementsMap) {
                        if (achievementsMap != null) {
                            BaseGameApplication.achievements = achievementsMap;
                        }
                    }
                });

                // now let's make sure we have our secret key loaded
                String key = PreferenceManager.getDefaultSharedPreferences(InitializeGame.this).getString(Options.GAME_KEY, null);

                // No local key, so the cloud copy is requested and the thread waits for
                // KeyRetriever or KeySaver to publish a key.
                if (key == null) {
                    KeyRetriever ret = new KeyRetriever();

                    // ask Swarm for the key stored in the cloud
                    user.getCloudData(SECRET_KEY, ret);
                    
                    // Up to five waits of 5 s each, about 25 s in all, with each wait ending early
                    // on notifyUser. For example, a key arriving at 7 s: the first wait times out
                    // at 5 s, the key is still null, the second wait wakes at 7 s, the key is set
                    // and the loop breaks. If no key ever arrives, initialization goes on without
                    // one.
                    for(int t=0;t<5;t++) {
                        if (BaseGameApplication.getSecretKey() == null) {
                            synchronized(userSyncObj) {
                                userSyncObj.wait(5000);
                            }
                        }
    
                        if (BaseGameApplication.getSecretKey() != null) {
                            break;
                        }
                    }
                }
                else {
                    Log.i(LOG_TAG, "Found existing key");
                    BaseGameApplication.setSecretKey(key);
                }

                // The client is started only after the key step, whether or not a key was found.
                startGameClient();
                
                // now let's wait for the game client to establish a connection
                for(int t=0;t<5;t++) {
                    if (clientConnected) {
                        break;
                    }

                    synchronized(syncObj) {
                        syncObj.wait(1000);
                    }
                }

                // make sure version is okay
                try {
                    // A non-null URL means an update is required; the early return skips
                    // initialization and the menu, so only the update dialog appears.
                    updateUrl = gc.getVersionUpdateUrl();

                    if (updateUrl != null) {
                        // we got a case where the version needs to be updated,
                        // so kick off a dialog right away
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showDialog(VERSION_UPDATE);
                            }
                        });

                        return;
                    }

                    Future<InitializeResult> ft = gc.initialize();
                    
                    // A timeout after 20 s throws TimeoutException, which the catch below turns
                    // into the network dialog.
                    InitializeResult result = ft.get(20, TimeUnit.SECONDS);
                    
                    // A null result still leads to the main menu, only without refreshing
                    // messages, boosts, reward or topup options.
                    if (result != null) {
                        if (result.getPendingBoostMessages() != null) {
                            // The lists are copied into new ArrayLists, and a missing list becomes
                            // an immutable empty list rather than null.
                            BaseGameApplication.pendingBoosts = new ArrayList<>(result.getPendingBoostMessages());
                        }
                        else {
                            BaseGameApplication.pendingBoosts = Collections.emptyList();
                        }

                        if (result.getMessages() != null) {
                            BaseGameApplication.messages = new ArrayList<>(result.getMessages());
                        }
                        else {
                            BaseGameApplication.messages = Collections.emptyList();
                        }

                        // Only a present reward replaces the stored one, so an absent reward keeps
                        // the earlier value.
                        if (result.getDailyReward() != null) {
                            BaseGameApplication.dailyReward = result.getDailyReward();
                        }
                        
                        // retrieve topup options
                        try {
                            // On any failure or timeout topupOptions keeps its previous value; the
                            // null check below then supplies defaults only if nothing was ever
                            // loaded.
                            BaseGameApplication.topupOptions = new ArrayList<>((Collection) gc.getTopupOptions().get(15, TimeUnit.SECONDS));
                        }
                        catch(Exception e) {
                            Log.w(LOG_TAG, "Could not retrieve topup options - hope everything works with defaults", e);
                        }
                        
                        if (BaseGameApplication.topupOptions == null) {
                            BaseGameApplication.topupOptions = new ArrayList<>();
                            
                            // Three hard-coded options are used only when topupOptions is still
                            // null at this point.
                            BaseGameApplication.topupOptions.add(new TopupOption("erncoins_90", 100, 90));
                            BaseGameApplication.topupOptions.add(new TopupOption("erncoins_280_01", 300, 280));
                            BaseGameApplication.topupOptions.add(new TopupOption("erncoins_500", 500, 500));
                        }
                    }

                    // The menu launch is posted to the UI thread and skipped if the activity is
                    // already finishing.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (! isFinishing()) {
                                // starting the MainMenu activity will be the last thing we do here
                                Intent intent = new Intent(InitializeGame.this, MainMenu.class);
                                startActivity(intent);
                                finish();
                            }
                        }
                    });
                }
                catch(InterruptedException e) {
                    // Rethrown so an interrupt from onPause reaches the outer catch and exits
                    // quietly instead of falling into the generic catch and showing the network
                    // dialog.
                    throw e;
                }
                catch(Exception connectEx) {
                    // Any other failure from the version check, initialize or result handling
                    // shows NETWORK_DIALOG, unless the activity is finishing.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (! isFinishing()) {
                                showDialog(NETWORK_DIALOG);
                            }
                        }
                    });
                }
            }
            catch(InterruptedException e) {
                // we got interrupted - just exit
            }
        }
    }
    
    /**
     * With a location, picks the nearest entry of GameClient.SERVER_LOCATIONS by distanceTo and
     * stores its 1-based index, so if the third server is closest, bestInd is 2 and region is 3.
     * Ties keep the earlier server because the comparison is strict, and an empty list gives
     * region 1.
     */
    private void findBestRegion(Location loc) {
        if (loc != null) { 
            int bestInd = 0;
            float bestDistance = Float.MAX_VALUE;
           
            // get the regional server that is the closest
            int ind = 0;
            
            for(Location server : GameClient.SERVER_LOCATIONS) {
                float dist = loc.distanceTo(server);
                
                if (dist < bestDistance) {
                    bestInd = ind;
                    bestDistance = dist;
                }
                
                ind++;
            }
            
            GameClient.region = (short) (bestInd + 1);
        }
        else {
            // let's attempt to get the region they have selected there
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            // The default is "1" when nothing is stored; a non-numeric value makes parseInt throw
            // NumberFormatException.
            String str = pref.getString("mm_region", "1");
            
            GameClient.region = (short) Integer.parseInt(str);
        }
        
        Log.i(LOG_TAG, "Using region: " + GameClient.region);
    }

    /**
     * Does nothing when no listener is registered. With useLastKnown it falls back to the cached
     * fix, which may be null and then leads to the stored preference.
     */
    private void stopLocationUpdates(boolean useLastKnown) {
        if (locationListener != null) {
            LocationManager locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            locManager.removeUpdates(locationListener);
            locationListener = null;
            
            if (useLastKnown) {
                findBestRegion(locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
            }
        }
    }
    
    private class RegionLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location loc) {
            // The first fix decides the region; updates are then removed so later fixes cannot
            // change it.
            findBestRegion(loc);
            
            stopLocationUpdates(false);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // do nothing
        }

        @Override
        public void onProviderEnabled(String provider) {
            // do nothing
        }

        @Override
        public void onProviderDisabled(String provider) {
            // When the provider turns off, updates stop and the last cached fix, or else the
            // preference, picks the region.
            stopLocationUpdates(true);
        }
    }

    /**
     * Records unaccepted friend requests from Swarm notifications, keyed by user id, so a request
     * already in the map is not replaced.
     */
    static class SwarmNotificationListener implements SwarmNotificationDelegate {
        @Override
        public boolean gotNotification(SwarmNotification notification) {
            try {
                if (notification != null && notification.type == SwarmNotification.NotificationType.FRIEND) {
                    NotificationFriend nf = (NotificationFriend) notification;
                    
                    // only record pending requests we don't already know about
                    if (! nf.accepted && ! BaseGameApplication.swarmFriendRequests.containsKey(nf.friend.userId)) {
                        BaseGameApplication.swarmFriendRequests.put(nf.friend.userId, nf.friend);
                    }
                }
            }
            catch(Exception e) {
                // notification is never null when this runs, because the null check comes first
                // inside the try.
                Log.w(LOG_TAG, "Unexpected error inspecting Swarm notification " + notification.getClass().getName());
            }

            // Returns EntryPoint.gameActive for every notification, whatever its type.
            return EntryPoint.gameActive;
        }
    }
    
    static class FriendRequestRetriever extends SwarmActiveUser.GotFriendsCB {
        @Override
        public void gotFriends(List<SwarmUser> friends, List<SwarmUser> requesters) {
            // Requesters are passed to BaseGameApplication only when the list is non-null and
            // non-empty.
            if (requesters != null && ! requesters.isEmpty()) {
                BaseGameApplication.addFriendRequests(requesters);
            }
        }
    }
    
    /**
     * Handles the cloud-data answer for SECRET_KEY: a non-empty value becomes the key, and an
     * empty or missing value makes a new random UUID key that is saved to the cloud first.
     */
    class KeyRetriever extends SwarmActiveUser.GotCloudDataCB {
        private String generateKey() {
            return UUID.randomUUID().toString();
        }
        
        @Override
        public void gotData(String data) {
            // A stored key is written to preferences before it is published, so later launches
            // find it locally and skip the cloud request.
            if (data != null && ! "".equals(data)) {
                // we were able to retrieve it
                synchronized(userSyncObj) {
                    // make sure to write this key locally, so we don't need to go back to Swarm
                    final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(InitializeGame.this);
                    pref.edit().putString(Options.GAME_KEY, data).commit();
                    
                    BaseGameApplication.setSecretKey(data);
                    notifyUser();
                }
            }
            else {
                // no key stored yet - generate one and save it to the cloud
                String key = generateKey();

                // The key is not published here; KeySaver does that only after the cloud save
                // succeeds, so if the save never completes the runner's waits time out.
                SwarmActiveUser user = BaseGameApplication.getCurrentUser();
                user.saveCloudData(SECRET_KEY, key, new KeySaver(key));
            }
        }
    }
    
    class KeySaver extends SwarmActiveUser.SaveCloudDataCB {
        private final String key;
        
        KeySaver(String key) {
            this.key = key;
        }
        
        @Override
        public void dataSaved() {
            // Runs in the Swarm callback; it holds userSyncObj while publishing and saving the
            // key, then wakes the runner's key wait.
            synchronized(userSyncObj) {
                BaseGameApplication.setSecretKey(key);

                // make sure to write this key locally, so we don't need to go back to Swarm
                final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(InitializeGame.this);
                pref.edit().putString(Options.GAME_KEY, key).commit();

                notifyUser();
            }
        }
    }
}
