package com.lorbenex.newset;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import newsmap.NewsServer;

import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The host's part for the tests and the start: the news server stand-in behind the JDK's proxy
 * settings, and the app's AsyncTasks on one background thread whose work can be waited for.
 */
class Host {

    static final ExecutorService BACKGROUND = Executors.newSingleThreadExecutor();

    static void start() throws IOException {
        if (System.getProperty("http.proxyPort") == null) {
            System.setProperty("http.proxyPort", "" + NewsServer.start());
            System.setProperty("http.proxyHost", "127.0.0.1");
        }
        ShadowPausedAsyncTask.overrideExecutor(BACKGROUND);
    }

    /** Waits, 30 seconds at most, for the loads started so far, then runs what they posted. */
    static void settle() throws Exception {
        BACKGROUND.submit(() -> { }).get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
