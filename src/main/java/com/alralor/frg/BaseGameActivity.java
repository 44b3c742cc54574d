/*
 * Base activity for the game's screens. On create and resume it sends the player back to Splash
 * when no Swarm user is set, and it logs a page view to the shared analytics tracker. It keeps the
 * application-wide music player in step as screens change: a back press sets continueMusic so that
 * this screen's onPause leaves the track playing, and the screen that comes back restarts it in
 * onResume if needed. Subclasses call startGameClient to bind GameClient; the connection stores
 * the service in gc and then calls onGameClientConnected, and onDestroy unbinds. Helpers build the
 * styled topup, loading and general dialogs with the shared typefaces.
 */
package com.alralor.frg;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alralor.erncon.R;
import com.alralor.frg.network.GameClient;
import com.swarmconnect.SwarmActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class BaseGameActivity extends SwarmActivity {

	/**
	 * Dialog ids. The cancel paths of createTopupDialog dismiss by TOPUP_DIALOG, so the topup
	 * dialog has to be shown under this id.
	 */
	protected static final int TOPUP_DIALOG = 99;
	protected static final int LOADING_DIALOG = 100;

	private static final String LOG_TAG = BaseGameActivity.class.getSimpleName();
	
	/**
	 * Shared cached pool; BaseGameApplication.changeMusic runs its fade task here.
	 */
	protected static final ExecutorService executor = Executors.newCachedThreadPool();
	protected static int CHEAT_COUNT = 0;
	
	public static final String MARKET_BASE = "market://details?id=";

	protected GameClient gc;
	private GameClientConnection gcConnection;

	protected AudioManager am = null;
	/**
	 * Subclasses set useMusic to take part in the shared music; continueMusic is set by a back
	 * press and cleared again in onResume.
	 */
	protected boolean useMusic = false;
	protected boolean continueMusic = false;
	/**
	 * When true, a screen opened without a current Swarm user is closed and Splash is started.
	 */
	protected boolean verifySwarmUser = true;
	
	/**
	 * The analytics wrappers do nothing when the tracker is null and swallow every exception, so
	 * analytics failures never reach callers.
	 */
	public static void trackEvent(String category, String action, String label, int value) {
		try {
			if (BaseGameApplication.tracker != null)
				BaseGameApplication.tracker.trackEvent(category, action, label, value);
		}
		catch (Exception e) {
			
		}
	}

	/**
	 * Returns false when there is no tracker or the call throws.
	 */
	public static boolean setCustomVar(int index, String name, String value, int scope) {
		try {
			if (BaseGameApplication.tracker != null)
				return BaseGameApplication.tracker.setCustomVar(index, name, value, scope);
		}
		catch (Exception e) {	
			
		}
		return false;			
	}

	public static boolean dispatch() {
		try {
			if (BaseGameApplication.tracker != null)
				return BaseGameApplication.tracker.dispatch();
		}
		catch (Exception e) {	
			
		}
		return false;		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The check runs before super.onCreate. finish() only schedules the close, so the rest of
		// onCreate, including the subclass's, still runs.
		verifySwarmUser();
		super.onCreate(savedInstanceState);
		
		// A page view is tracked only on a fresh start, not on recreation from saved state. For
		// MainMenu the page would be "/com.alralor.frg.MainMenu".
		if (savedInstanceState == null) {
			try {
				if (BaseGameApplication.tracker != null) 
					BaseGameApplication.tracker.trackPageView("/" + getClass().getName());
			}
			catch (Exception e) {
				
			}
		}
		// Used by the volume-key handling in onKeyDown.
		am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
	}
	
	private void verifySwarmUser() {
		if (verifySwarmUser && BaseGameApplication.getCurrentUser() == null) {
			// finish comes before startActivity so that this screen is not left behind Splash on
			// the back stack.
			finish();
			Intent intent = new Intent(this, Splash.class);
			startActivity(intent);	
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent ev) {
		// Defaults to true so that both volume keys count as handled.
		boolean handled = true;
		
		switch (keyCode) {
			case (KeyEvent.KEYCODE_BACK):
				// Backing out of any screen except MainMenu keeps the music playing through this
				// pause. There is no break, so control falls into default and super.onKeyDown
				// still performs the back action.
				if (useMusic && !getClass().equals(MainMenu.class)) {
					setContinueMusic(true);
				}
			default:
				handled = super.onKeyDown(keyCode, ev);
				break;
			// The volume keys always adjust STREAM_MUSIC and show the system volume UI, whatever
			// stream is active.
			case (KeyEvent.KEYCODE_VOLUME_UP): 
				if (am != null)
					am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
				break;
			case (KeyEvent.KEYCODE_VOLUME_DOWN): 
				if (am != null)
					am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
				break;
		}
		return handled;
	}

	@Override
	protected void onResume() {
		verifySwarmUser();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		synchronized(BaseGameApplication.musicLock) {
			// Playback resumes only if this screen uses music, a player exists and is stopped, and
			// MUSIC_TOGGLE is on; its default is false. musicLock is shared with the fade task,
			// which replaces musicPlayer.
			if (useMusic && BaseGameApplication.musicPlayer != null && !BaseGameApplication.musicPlayer.isPlaying() && prefs.getBoolean(Options.MUSIC_TOGGLE, false))
				BaseGameApplication.musicPlayer.start();
		}
		// Cleared so that a later pause not caused by back, such as leaving the app, does pause
		// the music.
		continueMusic = false;
		super.onResume();
	}

	@Override
	protected void onPause() {	
		synchronized(BaseGameApplication.musicLock) {
			// Skipped when a back press asked for the music to keep playing.
			if (useMusic && !continueMusic && BaseGameApplication.musicPlayer != null && BaseGameApplication.musicPlayer.isPlaying())
				BaseGameApplication.musicPlayer.pause();
		}
		super.onPause();
	}
	
	protected void setContinueMusic(boolean flag) {
		continueMusic = flag;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Unbind from the Game Client, but DO NOT close the connection.
		if (gcConnection != null) {
            unbindService(gcConnection);
			// Cleared so the connection is never unbound twice.
			gcConnection = null;
		}
	}

	/**
	 * The first call binds and creates the service. Later calls re-initialize gc with false once
	 * it is connected. A call made after binding but before the connection arrives does nothing.
	 */
	protected void startGameClient() {
		if (gcConnection == null) {
			// Bind to the Game Client service.
			gcConnection = new GameClientConnection();
			bindService(new Intent(this, GameClient.class), gcConnection, Context.BIND_AUTO_CREATE);
		}		
		else if (gc != null) {
			gc.initialize(false);
		}
	}
	
	/**
	 * Hook that subclasses override; it runs right after gc is set.
	 */
	protected void onGameClientConnected() {}
	
	protected void setTextViewFont(int textViewId) {
		TextView tv = (TextView)findViewById(textViewId);
		tv.setTypeface(BaseGameApplication.azerTypeRegular);
	}
	
	protected TextView setTextViewFont(Dialog d, int textViewId) {
		TextView tv = (TextView) d.findViewById(textViewId);
		tv.setTypeface(BaseGameApplication.azerTypeRegular);
		return tv;
	}
	
	/**
	 * topupOptions must hold at least three entries, or get(0..2) throws. Each icon is tagged 0, 1
	 * or 2, so the one shared listener can read the tag to learn which option, the same index as
	 * the amount shown, was tapped.
	 */
	protected Dialog createTopupDialog(OnClickListener topupListener) {
		Dialog d = new Dialog(this, R.style.CustomDialogTheme);
		d.setContentView(R.layout.topup_dialog);
		d.setCancelable(true);
		d.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				dismissDialog(TOPUP_DIALOG);
			}
			
		});
		Button cancelButton = (Button) d.findViewById(R.id.CancelButton);
		cancelButton.setTypeface(BaseGameApplication.azerTypeRegular);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismissDialog(TOPUP_DIALOG);
			}
			
		});

		TextView tv;
		tv = setTextViewFont(d, R.id.GoldAmount01);
		tv.setText(String.valueOf(BaseGameApplication.topupOptions.get(0).getErncoins()));
		tv = setTextViewFont(d, R.id.GoldAmount02);
		tv.setText(String.valueOf(BaseGameApplication.topupOptions.get(1).getErncoins()));
		tv = setTextViewFont(d, R.id.GoldAmount03);
		tv.setText(String.valueOf(BaseGameApplication.topupOptions.get(2).getErncoins()));
		// The cost labels only get the font here; their text comes from the layout.
		setTextViewFont(d, R.id.GoldCost01);
		setTextViewFont(d, R.id.GoldCost02);
		setTextViewFont(d, R.id.GoldCost03);
		setTextViewFont(d, R.id.DialogMessage);
		tv = (TextView) d.findViewById(R.id.DialogTitle);
		tv.setTypeface(BaseGameApplication.goodTimesRegular);

		
		ImageView iv = (ImageView) d.findViewById(R.id.TopupIcon01);
		iv.setTag(Integer.valueOf(0));
		iv.setOnClickListener(topupListener);
		iv = (ImageView) d.findViewById(R.id.TopupIcon02);
		iv.setTag(Integer.valueOf(1));
		iv.setOnClickListener(topupListener);
		iv = (ImageView) d.findViewById(R.id.TopupIcon03);
		iv.setTag(Integer.valueOf(2));
		iv.setOnClickListener(topupListener);
		return d;
	}
	
	/**
	 * labelText is a string resource id. The cancel listener is attached only when one is given.
	 */
	protected Dialog createLoadingDialog(int labelText, boolean cancelable, int buttonText, OnCancelListener listener) {
		Dialog d = new Dialog(this, R.style.CustomDialogTheme);
		d.setCancelable(cancelable); 
		if (listener != null)
			d.setOnCancelListener(listener);
		
		d.setContentView(R.layout.loading_progress);
		TextView tv = (TextView) d.findViewById(R.id.LoadingProgressLabel);
		tv.setText(labelText);
		tv.setTypeface(BaseGameApplication.azerTypeRegular);
		
		return d;
	}

	protected void prepareLoadingDialog(Dialog dialog) {
		ImageView iv = (ImageView) dialog.findViewById(R.id.ProgressAnimation);
		// The rotation starts only when none is attached, so calling this again on a dialog that
		// is already spinning leaves its animation alone.
		if (iv != null && (iv.getAnimation() == null)) {
			Animation a = AnimationUtils.loadAnimation(this, R.anim.rotate_loader);
			iv.startAnimation(a);
		}
	}
	
	/**
	 * An okText of 0 hides the ok button but keeps its space (INVISIBLE). ok2 is made visible only
	 * for a nonzero ok2Text. cancelText is always applied, so it must be a real resource id.
	 * Without a cancelListener, cancel dismisses dialogId.
	 */
	protected Dialog createGeneralDialog(final int dialogId, String text, int okText, OnClickListener okListener, int ok2Text, OnClickListener ok2Listener, int cancelText, OnClickListener cancelListener) {
		Dialog d = new Dialog(this, R.style.CustomDialogTheme);
		d.setCancelable(true);
		
		d.setContentView(R.layout.general_dialog);

		Button ok = (Button) d.findViewById(R.id.ok_button);
		ok.setTypeface(BaseGameApplication.azerTypeRegular);
		if (okText != 0) {
			ok.setText(okText);
		}
		else {
			ok.setVisibility(View.INVISIBLE);
		}
		if (okListener != null)
			ok.setOnClickListener(okListener);

		Button ok2 = (Button) d.findViewById(R.id.ok_button2);
		ok2.setTypeface(BaseGameApplication.azerTypeRegular);
		if (ok2Text != 0) {
			ok2.setText(ok2Text);
			ok2.setVisibility(View.VISIBLE);
		}
		if (ok2Listener != null)
			ok2.setOnClickListener(ok2Listener);
		
		Button cancel = (Button) d.findViewById(R.id.cancel_button);
		cancel.setTypeface(BaseGameApplication.azerTypeRegular);
		cancel.setText(cancelText);
		if (cancelListener != null) 
			cancel.setOnClickListener(cancelListener);
		else 
			cancel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dismissDialog(dialogId);
				}
				
			});
		
		TextView dialogText = (TextView) d.findViewById(R.id.dialog_text);
		dialogText.setTypeface(BaseGameApplication.azerTypeRegular);
		// With null text, the layout's own text stays.
		if (text != null)
			dialogText.setText(text);
		
		return d;
	}

	/**
	 * The comparison is strict. On SDK 8, isSDKAbove(7) is true and isSDKAbove(8) is false; an
	 * unparsable SDK string gives false.
	 */
	protected boolean isSDKAbove(int sdk) {
		try {
			if (Integer.parseInt(Build.VERSION.SDK) > sdk) {
				return true;
			}
		}
		catch (NumberFormatException nfex) {}
		
		return false;
	}
	
	/**
	 * Looks up a string resource by name. When there is none, the name itself is returned.
	 */
	protected String getItemString(String name) {
		String out = name;
		// getIdentifier returns 0 when no string of that name exists in the package.
		int id = getResources().getIdentifier(name, "string", "com.alralor.erncon");
		if (id != 0)
			out = getResources().getString(id);
		return out;
	}
	
	/**
	 * Manages the connection to the Game Client service.
	 */
	private class GameClientConnection implements ServiceConnection {
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast requires the binder to be GameClient's LocalBinder, so the service must run
			// in the same process.
			gc = ((GameClient.LocalBinder) service).getService();
			onGameClientConnected();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.w(LOG_TAG, "GameClient service unexpectedly disconnected");
			// gcConnection stays set, so startGameClient neither rebinds nor initializes until the
			// service reconnects.
			gc = null;
		}
	}
}
