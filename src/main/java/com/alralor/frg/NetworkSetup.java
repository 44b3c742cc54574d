/*
 * A full-screen settings screen for the matchmaker connection, built from the network_preferences
 * XML. Both port fields accept only digits, and a shared listener range-checks each new value
 * before it is saved. "Restore defaults" erases the stored network keys, reapplies the XML
 * defaults and relaunches the screen so the list shows them. When the screen finishes, onPause
 * sets GameClient's static reinit flag and region from the saved "mm_region" value. Volume keys
 * change the music stream instead of falling through to the default handling.
 */
package com.alralor.frg;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.EditText;

import com.alralor.erncon.R;
import com.alralor.frg.network.GameClient;

/**
 * Set network preferences
 */
public class NetworkSetup extends PreferenceActivity {
	
	/**
	 * Filled in onCreate, so it is null before that point; onKeyDown checks for null before using
	 * it.
	 */
	AudioManager am = null;

	/** Called when the activity is first created. */    
    @Override   
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN); 
        
        // Load preferences defined in xml. This is why we extend PreferenceActivity, 
        // rather than just Activity.

        addPreferencesFromResource(R.xml.network_preferences);
        
        am =  (AudioManager) getSystemService(AUDIO_SERVICE);

        // Port fields accept digits only, at most 5 of them, and are range-checked on change
        EditTextPreference mmPort = (EditTextPreference) findPreference("matchmakerPort");
        // Returning false from the listener rejects the edit and keeps the stored value.
        mmPort.setOnPreferenceChangeListener(new PortRangeListener());
        EditText editText = mmPort.getEditText();
        editText.setKeyListener(new DigitsKeyListener());
        // Five digits allow values up to 99999, so the listener still has to reject cases such as
        // "70000", which passes this filter.
        editText.setFilters( new InputFilter[] { new InputFilter.LengthFilter(5) } );
        
        // The UDP port gets the same digit, length and range rules as the TCP port.
        EditTextPreference mmUdpPort = (EditTextPreference) findPreference("matchmakerUdpPort");
        mmUdpPort.setOnPreferenceChangeListener(new PortRangeListener());
        editText = mmUdpPort.getEditText();
        editText.setKeyListener(new DigitsKeyListener());
        editText.setFilters( new InputFilter[] { new InputFilter.LengthFilter(5) } );
        
        Preference restoreDefaultsPref = findPreference("restoreDefaults");
        restoreDefaultsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        	public boolean onPreferenceClick(Preference p) {
        		
        		// Kick everything we've saved out!
        		SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
				SharedPreferences.Editor editor = prefs.edit();
				
        		// Only these keys are cleared. Any other keys in the shared preferences keep their
        		// values.
        		editor.remove("matchmakerServer");
        		editor.remove("matchmakerPort");
        		editor.remove("matchmakerUdpPort");
        		editor.remove("manualLocation");
        		editor.remove("mm_region");
        		// commit writes synchronously, so the keys are gone before setDefaultValues runs.
        		// Because setDefaultValues only fills keys that have no value, this removal is
        		// what lets the defaults replace user edits.
        		editor.commit();
        		
        		// Set everything back to default
        		PreferenceManager.setDefaultValues(NetworkSetup.this, R.xml.network_preferences, true);
        		
        		// Finish and reinitialize (this refreshes the UI)
                Intent i = new Intent(NetworkSetup.this, NetworkSetup.class);
                // A fresh instance is started before this one finishes. The finishing instance's
                // onPause therefore still flags GameClient to reinitialise.
                startActivity(i);
                
        		finish();
        		return true;
        	}
        });
        Preference wifiSettings = findPreference("wifiSettings");
        wifiSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        	public boolean onPreferenceClick(Preference preference) {
        		// Opens the system Wi-Fi network picker through its intent action string.
        		Intent intent = new Intent("android.net.wifi.PICK_WIFI_NETWORK");
        		startActivity(intent);
        		return true;
        	}
        });
    }
    
	@Override
	protected void onPause() {
		super.onPause();
		
		// If we're finishing the activity, reinit network - this will prompt it to reconnect to the matchmaker
		if(isFinishing()) {
			GameClient.reinit = true;
			
			// The region is stored as a string with a default of "1". For example, "3" parses to 3
			// and is narrowed to a short.
			GameClient.region = (short)Integer.parseInt(getPreferenceManager().getSharedPreferences().getString("mm_region", "1"));
		}
	}
	
	
	/**
     * Handle volume buttons
     */
    public boolean onKeyDown(int keyCode, KeyEvent ev) {
		boolean handled = false;
    	switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			// FLAG_SHOW_UI shows the system volume panel. The key is consumed even when am is
			// null.
			if(am!=null) am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
			handled = true;
		break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if(am!=null) am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
			handled =  true;
		break;
		default:
			// Every other key follows the normal activity handling, such as Back closing the
			// screen.
			handled = super.onKeyDown(keyCode, ev);
		}
		return handled;
	}
    
    /**
     * Declared static so it holds no reference to the activity, which lets both port fields share
     * it.
     */
    static class PortRangeListener implements Preference.OnPreferenceChangeListener {
    	public boolean onPreferenceChange(Preference preference, Object newValue) {
    		int val;
    		try {
    			// EditTextPreference hands over the text as a String, so toString returns what the
    			// user typed.
    			val = Integer.parseInt(newValue.toString());
    		} catch (NumberFormatException e) {
    			// Empty or otherwise unparsable input is rejected
    			return false;
    		}
    		// Accepts the full 16-bit port range. For example, "8080" passes, while "65536" parses
    		// but fails this test.
    		return (val>=0 && val<=65535);

    	}
    }
}
