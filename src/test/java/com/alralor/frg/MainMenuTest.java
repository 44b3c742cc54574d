/*
 * Robolectric tests of the MainMenu activity: its button column and submenus, the mail button fed
 * by pending boosts, and the music player tied to a preference and to the volume keys.
 * BaseGameApplication keeps messages, boosts, the daily reward and the music player in static
 * fields, so a @Before step resets them and each test builds a fresh MainMenu with
 * buildActivity().setup(), which runs create, start and resume. Activities that a button launches
 * are never run; their intents are read back from the activity shadow's queue of started
 * activities.
 */
package com.alralor.frg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alralor.erncon.R;
import com.alralor.frg.network.api.PendingBoostMessage;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    @Before
    public void signIn() {
        Host.start();
        // These fields are static and outlive a single test, so a boost or message added by one
        // test would otherwise appear as mail in the next.
        BaseGameApplication.messages = new ArrayList<>();
        BaseGameApplication.pendingBoosts = new ArrayList<>();
        BaseGameApplication.dailyReward = null;
    }

    @Test
    public void menuOpensWithItsButtonsAndSubmenus() {
        // commit() writes synchronously, so the flag is already stored when setup() creates the
        // menu below.
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
                .edit().putBoolean("tutorial_finished", true).commit();
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();

        assertEquals("Play", ((Button) menu.findViewById(R.id.SinglePlayerButton)).getText().toString());
        // After the @Before reset there are no boosts or messages, so the mail button is expected
        // to be hidden.
        assertEquals(View.INVISIBLE, menu.findViewById(R.id.new_mail_button).getVisibility());

        // Play swaps the main column for the start-game menu, seen here as the column turning
        // GONE.
        menu.findViewById(R.id.SinglePlayerButton).performClick();
        assertEquals(View.GONE, menu.findViewById(R.id.ButtonLinearLayout).getVisibility());
        assertEquals("Online", ((Button) menu.findViewById(R.id.OnlineGamesButton)).getText().toString());
        menu.findViewById(R.id.SurvivalButton).performClick();
        // getNextStartedActivity removes the intent it returns, so each later check sees only the
        // launch made by the click just before it.
        assertEquals(SurvivalGame.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        menu.findViewById(R.id.StartGameBackButton).performClick();
        assertEquals(View.GONE, menu.findViewById(R.id.StartGameMenu).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.ButtonLinearLayout).getVisibility());

        // More is clicked first so that the options and social buttons can be reached.
        menu.findViewById(R.id.MoreButton).performClick();
        menu.findViewById(R.id.MainOptionsButton).performClick();
        assertEquals(Options.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        menu.findViewById(R.id.MainSocialButton).performClick();
        assertEquals(Social.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        menu.findViewById(R.id.BackButton).performClick();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.ButtonLinearLayout).getVisibility());
    }

    @Test
    public void mailButtonShowsPendingBoostRow() {
        PendingBoostMessage boost = new PendingBoostMessage();
        boost.setSenderId(7);
        boost.setSenderName("Ally");
        boost.setBoostName("item_SpeedBoostName");
        // The boost is added before the activity is built, so the menu already sees it when it is
        // created and shows the mail button.
        BaseGameApplication.pendingBoosts.add(boost);
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();

        Button mail = (Button) menu.findViewById(R.id.new_mail_button);
        assertEquals(View.VISIBLE, mail.getVisibility());
        mail.performClick();
        // Runs the work posted by the click so the mail dialog exists before getLatestDialog reads
        // it.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.MailList);
        // getView(0, null, list) inflates the first row straight from the adapter without a layout
        // pass.
        View row = list.getAdapter().getView(0, null, list);
        // The stored boost name is the key item_SpeedBoostName, but the row is expected to show
        // the readable name "Speed Boost".
        assertEquals("Ally sent you a Speed Boost.", ((TextView) row.findViewById(R.id.MailMessage)).getText().toString());
        row.findViewById(R.id.OkButton).performClick();
        // Accepting the only row is expected to empty the static boost list.
        assertTrue(BaseGameApplication.pendingBoosts.isEmpty());
    }

    @Test
    public void musicFollowsItsSettingAndTheVolumeKeysSetTheMusicVolume() {
        // ShadowMediaPlayer needs media info for a data source before create() can prepare it;
        // this provider reports a 60000 ms duration and no preparation delay for any source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Placed in the static field so MainMenu drives this player rather than one of its own.
        BaseGameApplication.musicPlayer = MediaPlayer.create(RuntimeEnvironment.getApplication(), R.raw.erncon_track_major);
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putBoolean(Options.MUSIC_TOGGLE, true).commit();
        ActivityController<MainMenu> menu = Robolectric.buildActivity(MainMenu.class).setup();
        assertTrue(BaseGameApplication.musicPlayer.isPlaying());
        menu.pause();
        assertFalse(BaseGameApplication.musicPlayer.isPlaying());
        // The toggle is turned off while paused, so resume() must read the preference again for
        // the player to stay stopped.
        prefs.edit().putBoolean(Options.MUSIC_TOGGLE, false).commit();
        menu.resume();
        assertFalse(BaseGameApplication.musicPlayer.isPlaying());

        AudioManager am = (AudioManager) menu.get().getSystemService(android.content.Context.AUDIO_SERVICE);
        // Starting at 5, one volume-up press is expected to give 6, and dispatchKeyEvent returning
        // true shows the activity consumed the key.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        assertTrue(menu.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(6, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Cleared because the static player would otherwise carry into later tests.
        BaseGameApplication.musicPlayer = null;
    }
}
