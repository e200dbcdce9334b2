package com.prinetia;

import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Looper;

import com.prinetia.db.DatabaseHelper;

import hotchemi.android.rate.AppRate;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import tagserver.TagServer;

/**
 * Starts the stand-in tag server of stubs/ on the port the app's settings name, and waits for
 * answers that Volley delivers on the main looper.
 */
final class TestSupport {

    static final int PORT = 8642;

    private TestSupport() {
    }

    /**
     * DatabaseHelper and the rating library keep one instance for the process; a test's
     * application must not see the last test's database or preferences.
     */
    static void resetSingletons() throws Exception {
        Field database = DatabaseHelper.class.getDeclaredField("databaseHelper");
        database.setAccessible(true);
        ((DatabaseHelper) database.get(null)).close();
        database.set(null, null);
        Field rate = AppRate.class.getDeclaredField("singleton");
        rate.setAccessible(true);
        rate.set(null, null);
    }

    static TagServer startServer() throws IOException {
        return new TagServer(Paths.get("stubs/server")).start(PORT);
    }

    static Intent search(String query) {
        return new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
