/*
 * Application holding process-wide state for every screen: the analytics tracker, typefaces, the
 * Swarm user and key, friend requests, messages, topup options and achievements, plus the shared
 * music player guarded by musicLock. onCreate gets the tracker and sets up the HTTP cache. In
 * non-debuggable builds it installs an uncaught-exception handler that posts stack traces through
 * sendReport, and it loads fonts, falling back to visitor. changeMusic fades out and swaps the
 * looping track on BaseGameActivity's executor.
 */
package com.alralor.frg;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;

import com.alralor.erncon.R;
import com.alralor.frg.network.api.Item;
import com.alralor.frg.network.api.Message;
import com.alralor.frg.network.api.PendingBoostMessage;
import com.alralor.frg.network.api.TopupOption;
import com.alralor.frg.util.FacebookAppRequest;
import com.alralor.frg.util.HttpRequestManager;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.swarmconnect.SwarmAchievement;
import com.swarmconnect.SwarmActiveUser;
import com.swarmconnect.SwarmUser;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;

public class BaseGameApplication extends Application {
	
	private static final String LOG_TAG = BaseGameApplication.class.getSimpleName();
	protected static final String UA_KEY = "UA-XXXXXXXX-X";
	
	/**
	 * Not consulted by isDebugMode, which reads the manifest's debuggable flag instead.
	 */
	public static final boolean DEBUG_MODE = true;
	
	protected static GoogleAnalyticsTracker tracker;
	protected static Typeface visitor;
	protected static Typeface azerTypeRegular;
	protected static Typeface goodTimesRegular;

	/**
	 * Keyed by userId and kept in insertion order; the synchronized wrapper guards single calls.
	 */
	public static final Map<Integer, SwarmUser> swarmFriendRequests = Collections.synchronizedMap(new LinkedHashMap<Integer, SwarmUser>());
	
	public static List<Message> messages;
	public static List<TopupOption> topupOptions;
	public static List<FacebookAppRequest> pendingRequests;
	public static List<PendingBoostMessage> pendingBoosts;
	public static Item dailyReward;
	
	static Map<Integer, SwarmAchievement> achievements;
	
	/**
	 * musicPlayer is replaced by the fade task, and every access goes through musicLock.
	 * changeMusic stays non-null while a fade runs.
	 */
	static MediaPlayer musicPlayer;
	static Future<?> changeMusic;
	static Object musicLock = new Object();
	
	private static SwarmActiveUser currentUser;
	private static String secretKey;
	
	/**
	 * Unlocks only achievements that are known and still locked; any exception is swallowed.
	 */
	public static void unlockAchievement(int id) {
		try {
			if (achievements != null) {
				SwarmAchievement sa = achievements.get(id);
				if (sa != null && !sa.unlocked) {
					sa.unlock();
				}
			}
		}
		catch (Exception e) {
			
		}
	}
	
	public static void changeMusic(final Context context, final int musicId) {
		// Requests are dropped while a fade is pending or the music is not playing.
		if (changeMusic == null && musicPlayer.isPlaying()) {
			// Fade out the current track, then swap in the new one
			changeMusic = BaseGameActivity.executor.submit(new Runnable() {

				@Override
				public void run() {
					// Fifteen steps of 100 ms each, so about 1.5 s. The volume goes 15/15 = 1.0,
					// then 14/15, down to 1/15 ≈ 0.067.
					final int factor = 15;
					for (int i=0;i<factor;i++) {
						float volume = (float)(factor-i)/factor;
						synchronized(musicLock) {
							musicPlayer.setVolume(volume, volume);
						}
						try {
							Thread.sleep(100L);
						}
						catch (InterruptedException ie) {
							
						}
					}
					synchronized(musicLock) {
						// If the music was paused during the fade, for example by onPause, no swap
						// happens and the old, faded player stays.
						if (musicPlayer.isPlaying()) {
							musicPlayer.stop();
							musicPlayer.release();
							// The new player is looping and starts at its default volume.
							musicPlayer = MediaPlayer.create(context, musicId);
							musicPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
							musicPlayer.setLooping(true);
							musicPlayer.start();
						}
					}
					// Clearing this lets the next request through.
					changeMusic = null;
				}
				
			});
		}
	}
	
	/**
	 * Wraps the previous default handler: it reports the crash first, then forwards it, so the
	 * usual crash handling still happens.
	 */
	class GameErrorHandler implements Thread.UncaughtExceptionHandler {

		Thread.UncaughtExceptionHandler delegate;
		
		private GameErrorHandler(Thread.UncaughtExceptionHandler delegate) {
			this.delegate = delegate;
		}
		
		@Override
		public void uncaughtException(Thread t, Throwable ex) {
			if (ex != null) {
				// Captures the full stack trace as text.
				StringWriter sw = new StringWriter(256);
				PrintWriter pw = new PrintWriter(sw);
				ex.printStackTrace(pw);
				pw.flush();
				pw.close();
		
				// Log and send away what we have
				sendReport("http://reports.example/error.php", "error", sw.toString());
			}
			else {
				Log.w(LOG_TAG, "Null exception thrown?!  Cannot send error report!");
			}
			// The delegate is null when no default handler was installed before.
			if (delegate != null) {
				delegate.uncaughtException(t, ex);
			}
		}
		
	}
	
	@Override
	public void onCreate() {

		super.onCreate();

		// On failure the tracker stays null, which every analytics wrapper checks.
		try {
			tracker = GoogleAnalyticsTracker.getInstance();
		}
		catch (Exception esx) {
			
		}
		
		HttpRequestManager.getInstance().initCache(this);
		// The crash reporter is installed only in builds not marked debuggable.
		if (!isDebugMode(this)) {
			Thread.setDefaultUncaughtExceptionHandler(new GameErrorHandler(Thread.getDefaultUncaughtExceptionHandler()));
		}
		else {
			Log.w(LOG_TAG, "TRACE SEND DISABLED!!!");
		}
		
		// Loaded with no fallback; it serves as the fallback for the two fonts below.
		visitor = Typeface.createFromAsset(getAssets(), "fonts/visitor1.ttf");

		try {
			azerTypeRegular = Typeface.createFromAsset(getAssets(), "fonts/azertyperegular.ttf");
		}
		catch (Exception ex) {
			azerTypeRegular = visitor;
		}
		
		try {
			goodTimesRegular = Typeface.createFromAsset(getAssets(), "fonts/good_times_rg.ttf");
		}
		catch (Exception ex) {
			goodTimesRegular = visitor;
		}
	}

	public static boolean isDebugMode(Context ctx) {
		boolean debugMode = false;
		
		final PackageManager pm = ctx.getPackageManager();  
	    try {  
			ApplicationInfo appInfo = pm.getApplicationInfo(ctx.getPackageName(), 0);  
			// The result is true only if the FLAG_DEBUGGABLE bit is set. A failed package lookup
			// leaves it false.
			debugMode = ((appInfo.flags&ApplicationInfo.FLAG_DEBUGGABLE)==ApplicationInfo.FLAG_DEBUGGABLE);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(LOG_TAG, "Invalid package name - cannot determine debug mode", e);
		}

		return debugMode;
	}
	
	/**
	 * The first request per userId wins; later duplicates are skipped.
	 */
	public static void addFriendRequests(Collection<SwarmUser> requests) {
		for (SwarmUser su : requests) {
			if (!swarmFriendRequests.containsKey(su.userId))
				swarmFriendRequests.put(su.userId, su);
		}
	}

	public static String getVersionString(Context ctx) {
		// Returned when the package lookup fails.
		String version = "Bogus";
		
		try {
			PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			version = pinfo.versionName;
		}
		catch (PackageManager.NameNotFoundException nnfe) {}
		
		return version;
	}
	
	/**
	 * With version 1.0 and a null username, the result is "<app name>-1.0 (NONAME; MCC-310; MNC-4;
	 * model; brand; device; release)". MCC and MNC are taken from the current configuration.
	 */
	public String getUserAgent(String username) {
		Resources res = getResources();       
		Configuration config = res.getConfiguration();
		return String.format("%s-%s (%s; %s; %s; %s; %s; %s; %s)",
				res.getString(R.string.app_name), getVersionString(this), (username==null)?"NONAME":username,
				"MCC-"+config.mcc,	/* config.mcc is an int */
				"MNC-"+config.mnc,  /* same for config.mnc */
				Build.MODEL, Build.BRAND, Build.DEVICE, Build.VERSION.RELEASE);
	}

	/**
	 * Posts the report as UTF-8 plain text with an anonymous user agent. It catches every
	 * Throwable, so it never throws, and it shuts down this call's own client in finally.
	 */
	public void sendReport(String url, String reportType, String report) {
		HttpClient client = new DefaultHttpClient();
		try {
			HttpPost httpPost = new HttpPost(url);

			httpPost.addHeader("User-Agent", getUserAgent(null));
			StringEntity se = new StringEntity(report, HTTP.UTF_8);
			se.setContentType("text/plain; charset=\"utf-8\"");
			httpPost.setEntity(se);			
			
			HttpResponse response = client.execute(httpPost);
			int statusCode = response.getStatusLine().getStatusCode();
			// Only 200 counts as sent; any other status is logged.
			if (statusCode == 200) {
				Log.i(LOG_TAG, reportType + " report sent.");				
			}		
			else {
				Log.w(LOG_TAG, "Unexpected response when sending report: " + statusCode);
			}
		}
		catch (UnknownHostException uhex) {
			Log.w(LOG_TAG, uhex.getMessage());
		}
		catch (Throwable thr) {		// Catch all Throwable hazards! 
			Log.e(LOG_TAG, "Error contacting report-handling service - cannot log report.", thr);
		}
		finally {
			ClientConnectionManager manager = client.getConnectionManager();
			if (manager != null) {
				manager.shutdown();
			}
		}
	}
	
	public static SwarmActiveUser getCurrentUser() {
		return currentUser;
	}

	public static void setCurrentUser(SwarmActiveUser currentUser) {
		BaseGameApplication.currentUser = currentUser;
	}

	public static String getSecretKey() {
		return secretKey;
	}

	public static void setSecretKey(String secretKey) {
		BaseGameApplication.secretKey = secretKey;
	}
	
	/**
	 * Needs both the user and the key. Activities check only getCurrentUser.
	 */
	public static boolean isCurrentUserValid() {
		return (BaseGameApplication.currentUser != null && BaseGameApplication.secretKey != null);
	}
}
