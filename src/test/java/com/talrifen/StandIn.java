package com.talrifen;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.talrifen.activity.R;
import com.talrifen.util.WSHelper;

import org.junit.rules.ExternalResource;

import java.util.concurrent.Callable;

import server.StandInServer;
import server.State;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in backend in this process on a free port and points the app's protocol, host
 * and port settings at it, as a user would in the settings; then waits for the app's answers.
 */
public class StandIn {

    public static StandInServer start(boolean https) {
        MaximobileApplication app = MaximobileApplication.get();
        StandInServer server = new StandInServer("stubs/server/seed.json", app.getString(R.string.aes_key));
        // Port 0 lets the server pick a free port; the one actually bound is returned and written
        // to the settings.
        int port = https ? server.startHttps(0, "stubs/server/ssl.p12", "standin") : server.start(0);
        // commit() writes synchronously, so the settings are in place before initService reads
        // them.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("protocol", https ? "https" : "http")
                .putString("host", "localhost")
                .putString("port", String.valueOf(port))
                .commit();
        // Rebuilds the services from the new settings; without this they keep the previous
        // address.
        MaximobileApplication.initService(app);
        // WSHelper keeps the address it read first; each test's server has a new port.
        WSHelper.getInstance().updateServiceUrl();
        return server;
    }

    /** The stand-in server, run over http around each test of a class that holds it as a rule. */
    public static class Server extends ExternalResource {
        private StandInServer server;

        @Override
        protected void before() {
            // Over http, unlike the https run in MaximobileApplicationTest.
            server = start(false);
        }

        @Override
        protected void after() {
            server.stop();
        }

        public State state() {
            return server.state();
        }

        /**
         * Stopping early lets a test see the app with the server gone; after() still calls stop at
         * the end.
         */
        public void stop() {
            server.stop();
        }
    }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // The condition is checked after every idle, so one that already holds returns at once.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // Checked after the condition, so a condition that holds at the deadline still passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // The short sleep lets background replies arrive before the looper is idled again.
            Thread.sleep(20);
        }
    }
}
