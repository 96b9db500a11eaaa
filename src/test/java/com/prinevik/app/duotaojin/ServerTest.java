/*
 * Gives each test a new server on a free loopback port before it runs and stops it afterwards, so
 * accounts and SMS codes never carry over between tests. waitFor lets tests poll for the results
 * of the app's background network calls.
 */
package com.prinevik.app.duotaojin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.squareup.picasso.PicassoProvider;

import example.ApiServer;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

/** Starts the server stand-in and does the host's part for Picasso's provider. */
public abstract class ServerTest {

    protected ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = new ApiServer(Paths.get("stubs"));
        server.start();
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper, its clock going on with the real one, until the app's network answers have made the condition true. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A ten-second real-time limit: a condition that is never met fails the test with "timed
        // out" instead of hanging it.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Sleeping lets background threads deliver responses; idling 20 ms then runs whatever
            // they posted to the main looper, plus any delayed tasks now due.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
