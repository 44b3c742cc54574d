/*
 * Runs FacebookManager under Robolectric with a Facebook object for app "app1", through authorize,
 * token saving, the me and friends lookups, pending requests and the invite dialog. The friend
 * list comes from the facebook.friends system property.
 */
package com.alralor.frg.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.facebook.android.Facebook;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FacebookManagerTest {

    @Test
    public void authorizeSavesTheTokenThenMeFriendsPermissionsRequestsAndInvite() throws Exception {
        System.setProperty("facebook.friends", "21:Ann,22:Bob");
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array lets the anonymous listener hand each dialog's Bundle to the test;
        // the invite dialog later overwrites the one from authorize.
        Bundle[] done = new Bundle[1];
        Facebook.DialogListener listener = new Facebook.DialogListener() {
            public void onComplete(Bundle values) {
                done[0] = values;
            }

            public void onCancel() {
                done[0] = null;
            }
        };
        FacebookManager fm = FacebookManager.getInstance();
        try {
            fm.initialize(new Facebook("app1"), app);
            assertFalse(fm.isAccessTokenValid());
            fm.authorize(activity, listener);
            assertTrue(fm.isAccessTokenValid());
            fm.saveFacebookToken();
            // The token that authorize gave the listener must equal what saveFacebookToken stored
            // under access_token in the fb_prefs preferences.
            assertEquals(done[0].getString("access_token"), app.getSharedPreferences("fb_prefs", Context.MODE_PRIVATE).getString("access_token", null));

            assertEquals("Pilot", fm.getMe().getName());
            // Friends keep the property's order: Ann at 0, Bob at 1.
            assertEquals("Bob", fm.getFriends().get(1).getName());
            assertTrue(fm.getPendingRequests().isEmpty());
            fm.launchInviteDialog(activity, "invite7", listener);
            assertEquals("1", done[0].getString("request"));
        }
        finally {
            // Cleared even when an assertion fails, so the friend list does not reach later tests
            // in the same JVM.
            System.clearProperty("facebook.friends");
        }
    }
}
