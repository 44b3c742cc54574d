package com.alralor.frg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.alralor.frg.network.GameClient;
import com.swarmconnect.Swarm;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Does the device's part for screen tests: a signed-in user and a bindable GameClient service. */
final class Host {
    static GameClient start() {
        Swarm.showLogin();
        BaseGameApplication.setCurrentUser(Swarm.user);
        Application app = RuntimeEnvironment.getApplication();
        GameClient service = Robolectric.setupService(GameClient.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, GameClient.class),
                new ComponentName(app, GameClient.class), service.onBind(null));
        return service;
    }
}
