package com.alralor.frg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.alralor.frg.network.GameClient;
import com.swarmconnect.Swarm;

import android.preference.PreferenceManager;

import java.util.Properties;
import java.util.concurrent.TimeUnit;

import matchmaker.MatchmakerServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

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

    /** Starts the API server stand-in on free ports of this machine and points the app's settings at it. */
    static MatchmakerServer serve(Properties settings) throws Exception {
        settings.setProperty("matchmaker.port", "0");
        settings.setProperty("matchmaker.udpPort", "0");
        MatchmakerServer server = new MatchmakerServer(settings);
        server.start();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("matchmakerServer", "127.0.0.1").putString("matchmakerPort", String.valueOf(server.getPort()))
                .putString("matchmakerUdpPort", String.valueOf(server.getUdpPort())).commit();
        return server;
    }

    /** Starts the API server stand-in on this machine, points the settings at it and signs the player in. */
    static MatchmakerServer startWithServer() throws Exception {
        MatchmakerServer server = serve(new Properties());
        BaseGameApplication.setSecretKey("k1");
        GameClient gc = start();
        gc.initialize().get(10, TimeUnit.SECONDS);
        BaseGameApplication.topupOptions = new java.util.ArrayList<>(gc.getTopupOptions().get(10, TimeUnit.SECONDS));
        return server;
    }

    /** Runs the main looper until the condition holds (background requests post their results to it). */
    static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }
}
