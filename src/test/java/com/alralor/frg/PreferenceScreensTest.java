/*
 * Robolectric tests that build the Options and NetworkSetup preference activities and check what
 * they show and how their listeners react. The first test reads the preferences Options registers
 * under its key constants. It then fires the network shortcut's click listener and expects
 * NetworkSetup as the next started activity. The second test seeds the default shared preferences
 * before building NetworkSetup, so the port field starts from the seeded value. It then drives the
 * port change listener and the restore-defaults click listener and reads the stored values back.
 */
package com.alralor.frg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.alralor.frg.network.GameClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceScreensTest {

    /**
     * The android.preference API, including findPreference on a preference activity, is
     * deprecated.
     */
    @Test
    @SuppressWarnings("deprecation")
    public void optionsShowPlayerControlSoundNetworkAndVersion() {
        // setup() takes the activity through create, start and resume, so its preferences are
        // inflated before they are looked up.
        Options options = Robolectric.buildActivity(Options.class).setup().get();

        assertTrue(options.findPreference(Options.USERNAME_EDIT) instanceof EditTextPreference);
        // ListPreference stores its value as a string, so the expected default is "0", not 0.
        assertEquals("0", ((ListPreference) options.findPreference(Options.ONSCREEN_CONTROL_TYPE)).getValue());
        assertFalse(((CheckBoxPreference) options.findPreference(Options.MUSIC_TOGGLE)).isChecked());
        assertTrue(((CheckBoxPreference) options.findPreference(Options.SOUND_TOGGLE)).isChecked());
        assertTrue(((CheckBoxPreference) options.findPreference(Options.VIBRATE_TOGGLE)).isChecked());
        assertEquals("Version 1.0", options.findPreference(Options.INFO_VERSION).getSummary().toString());

        Preference network = options.findPreference(Options.NETWORK_SHORTCUT);
        assertTrue(network.isEnabled());
        // Calls the listener directly; the shadow activity records the startActivity call instead
        // of launching anything.
        network.getOnPreferenceClickListener().onPreferenceClick(network);
        assertEquals(NetworkSetup.class.getName(), shadowOf(options).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void networkSetupRejectsBadPortsAndRestoresDefaults() {
        // Seeded and committed before the activity is built, so NetworkSetup reads these values
        // when it is created.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("matchmakerServer", "127.0.0.1").putString("matchmakerPort", "9000")
                .putString("mm_region", "3").commit();
        NetworkSetup setup = Robolectric.buildActivity(NetworkSetup.class).setup().get();

        EditTextPreference port = (EditTextPreference) setup.findPreference("matchmakerPort");
        assertEquals("9000", port.getText());
        // 70000 is above the largest port, 65535, and an empty string is no number, so both are
        // refused. A listener that returns false leaves the stored value unchanged.
        assertFalse(port.getOnPreferenceChangeListener().onPreferenceChange(port, "70000"));
        assertFalse(port.getOnPreferenceChangeListener().onPreferenceChange(port, ""));
        // The top of the range is accepted.
        assertTrue(port.getOnPreferenceChangeListener().onPreferenceChange(port, "65535"));

        Preference restore = setup.findPreference("restoreDefaults");
        // Fired directly, as with the network shortcut.
        restore.getOnPreferenceClickListener().onPreferenceClick(restore);
        assertEquals(GameClient.DEFAULT_SERVER, prefs.getString("matchmakerServer", null));
        assertEquals("8080", prefs.getString("matchmakerPort", null));
        assertEquals("57083", prefs.getString("matchmakerUdpPort", null));
        assertEquals("1", prefs.getString("mm_region", null));
        // The restore finishes this instance and starts NetworkSetup again, so the screen reopens
        // with the restored values.
        assertTrue(setup.isFinishing());
        assertEquals(NetworkSetup.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
    }
}
