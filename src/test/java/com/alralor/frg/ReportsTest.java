/*
 * Robolectric tests for error reporting, run under ReportingApp, whose sendReport records each
 * report as one string instead of sending it. One test installs a recording default handler, has
 * the app run onCreate, and crashes a thread. It expects the error report first and the exception
 * still passed on to the earlier handler. The other test marks the package debuggable and feeds
 * Splash's renderer a proxy GL10. It then ticks the report box in the dialog that follows and
 * checks the graphics report that is recorded.
 */
package com.alralor.frg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.widget.CheckBox;

import com.alralor.erncon.R;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The crash and graphics reports, with the app's report sender noting each report instead of posting it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReportsTest.ReportingApp.class)
public class ReportsTest {

    public static class ReportingApp extends BaseGameApplication {
        /**
         * Reports can be added off the test thread, such as from the crashing thread, so the list
         * is a concurrent one.
         */
        final List<String> sent = new CopyOnWriteArrayList<>();

        @Override
        public void sendReport(String url, String reportType, String report) {
            // URL, type and report are joined by single spaces, so the tests compare one string or
            // its prefix.
            sent.add(url + " " + reportType + " " + report);
        }
    }

    @Test
    public void anUncaughtExceptionIsReportedThenPassedOnInABuildNotMarkedDebuggable() throws Exception {
        ReportingApp app = (ReportingApp) RuntimeEnvironment.getApplication();
        // Kept so the finally block can put the JVM-wide handler back for later tests.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // A one-element array, because the lambda may only capture effectively final locals.
        Throwable[] passedOn = new Throwable[1];
        // Installed before onCreate, so a handler that onCreate sets up finds this one as the
        // previous handler.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn[0] = e);
        try {
            // Runs again here, after the recording handler is in place.
            app.onCreate();
            Thread crash = new Thread(() -> { throw new IllegalStateException("boom"); });
            crash.start();
            // Joining makes sure the uncaught-exception handling has finished before the
            // assertions read its results.
            crash.join();
        }
        finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // The failure message is the actual report; only its start, the URL, the type and the
        // exception's toString, is fixed.
        assertTrue(app.sent.get(0), app.sent.get(0).startsWith("http://reports.example/error.php error java.lang.IllegalStateException: boom"));
        assertEquals("boom", passedOn[0].getMessage());
    }

    @Test
    public void theNoHardwareDialogSendsTheGraphicsReportWhenTickedInADebuggableBuild() throws Exception {
        ReportingApp app = (ReportingApp) RuntimeEnvironment.getApplication();
        // Sets the debuggable flag on the package info that the shadow package manager returns for
        // this app.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // The proxy answers every glGetString with "Android" and every other GL call with null.
        splash.new VendorTestRenderer().onSurfaceCreated((GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
                new Class<?>[] { GL10.class }, (p, m, a) -> m.getName().equals("glGetString") ? "Android" : null), null);
        // Advances the main looper clock by 2.5 s, so work posted with a delay up to then runs and
        // the dialog appears.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);

        Dialog dialog = ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.SendReportCheck)).setChecked(true);
        dialog.findViewById(R.id.NoHardwareContinueButton).performClick();
        // The report is sent off the main thread, so the test waits until one is recorded.
        Host.idleUntil(() -> !app.sent.isEmpty());
        assertEquals("http://reports.example/frg_error.php graphics ", app.sent.get(0)); // no EGL config record under this host
    }
}
