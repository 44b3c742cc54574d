/*
 * Settings screen built from the frg_preferences XML; the static string constants are the
 * SharedPreferences keys, some of which the OnScreenControl constructor reads. onCreate loads the
 * XML, then adjusts single entries: it caps the username length and turns off on-screen controls
 * when multitouch is missing. It also wires the network shortcut only when multiplayer is allowed
 * and fills in the version summary. While this screen is up, the volume keys change the music
 * stream volume.
 */
package com.alralor.frg;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.EditText;

import com.alralor.erncon.R;

public class Options extends PreferenceActivity {
	
	// preference keys
	public static final String INFO_VERSION = "info_version";
	public static final String USERNAME_EDIT = "username";
	
	public static final String SOUND_TOGGLE = "sound_toggle";
	public static final String EFFECTS_LEVEL = "effects_level";
	public static final String MUSIC_TOGGLE = "music_toggle";
    
    public static final String VIBRATE_TOGGLE = "vibrate_toggle";
    
    public static final String TILT_CAMERA_TOGGLE = "tilt_camera_toggle";
    public static final String TILT_SENSITIVITY = "tilt_sensitivity";
    
    /**
     * Read by OnScreenControl; ONSCREEN_CONTROL_TYPE holds "0" for automatic, otherwise the layout
     * name "A" or "B".
     */
    public static final String DISPLAY_ONSCREEN_CONTROLS = "display_onscreen_controls";
    public static final String SWAP_STICKS = "swap_sticks";
    public static final String USE_LARGE_PADDING = "use_large_padding";
    public static final String ONSCREEN_CONTROL_TYPE = "onscreen_control_type";
    
    public static final String PROFILE_TOGGLE = "profile_toggle";
    public static final String DISPLAY_FPS_TOGGLE = "display_fps_toggle";
	
	public static final String GAME_KEY = "game_key";
	
	public static final String TUTORIAL_FINISHED = "tutorial_finished";

	public static final String NETWORK_SHORTCUT = "network_preferences_shortcut";

	// filter the username down to a reasonable length
	public final static int NAME_MAX_LENGTH = 15;
    
    
    /**
     * Null until onCreate runs; onKeyDown checks for that before adjusting volume.
     */
    AudioManager am = null;
    
    @SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		addPreferencesFromResource(R.xml.frg_preferences);
		// audio manager used by the volume keys
		am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		

		EditTextPreference usernameEdit = (EditTextPreference)findPreference(USERNAME_EDIT);
		if (null != usernameEdit) {
			EditText editText = usernameEdit.getEditText();
			if (null != editText) {
				editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(NAME_MAX_LENGTH)});
			}
		}

		CheckBoxPreference checkBoxPreference = (CheckBoxPreference)findPreference(DISPLAY_ONSCREEN_CONTROLS);
		// If onscreen controls aren't supported then shutoff that option.
		if (null != checkBoxPreference && !TouchControl.hasMultitouch(this)) {
			checkBoxPreference.setEnabled(false);
			checkBoxPreference.setChecked(false);
		}
		
		Preference preference = findPreference(NETWORK_SHORTCUT);
		// Otherwise the shortcut keeps whatever enabled state and behaviour the XML gives it.
		if (null != preference && MainMenu.isMultiplayerAllowed(getResources().getConfiguration())) {
			preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(getApplicationContext(), NetworkSetup.class);
					startActivity(intent);
					return true;
				}
				
			});
			preference.setEnabled(true);
		}
		
		preference = findPreference(INFO_VERSION);
		if (null != preference) {
			// Shows the application version in the summary through the VersionFormat string.
			preference.setSummary(getString(R.string.VersionFormat, BaseGameApplication.getVersionString(this)));
		}
	}

	/**
	 * True only for devices whose navigation is a D-pad or a trackball.
	 */
	static boolean hasFiveWayNav(Context context) {
		int navigation = context.getResources().getConfiguration().navigation;
		return (Configuration.NAVIGATION_DPAD == navigation || Configuration.NAVIGATION_TRACKBALL == navigation);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are always reported as handled, even when no AudioManager was obtained;
		// other keys go to the superclass.
		boolean handled = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			if (null != am) {
				// Uses the music stream and shows the system volume UI.
				am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
			}
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (null != am) {
				am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
			}
			break;
		default:
			handled = super.onKeyDown(keyCode, event);
			break;
		}
		
		return handled;
	}
}
