/*
 * Robolectric tests for the application class and its receivers. They read StatsAgent output from
 * ShadowLog and check the init line, install and launch events, and the stored version. They also
 * check that posted worker tasks run serially on one thread named Worker, that memory callbacks
 * empty Glide's bitmap pool, and that the dynamic receivers log their broadcasts. The static
 * helpers stats and idleUntil are shared by the other test classes.
 */
package com.bralerix.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.bralerix.plugin.manager.App;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /** The StatsAgent lines the app has logged so far. */
    public static List<String> stats() {
        // Only the message text is kept, in logging order, so tests can compare whole lines.
        return ShadowLog.getLogsForTag("StatsAgent").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /** Runs the main looper until the condition holds, giving worker threads time; fails after 10 s. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Each pass idles the main looper before checking, so posted callbacks run. The 10 ms
        // sleep gives worker threads a chance to finish.
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // This fails only after the condition has been checked and is still false past the
            // deadline.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    /**
     * Robolectric creates the application before each test, so App.onCreate has already run by the
     * time a test body starts.
     */
    private final App app = (App) RuntimeEnvironment.getApplication();

    @Test
    public void startSetsUpTheAppAndRecordsTheVersion() {
        assertSame(app, App.getAppContext());
        // The app stores its version code, 18 here, under last_version. The default of 0 would
        // reveal a missing write.
        assertEquals(18, PreferenceManager.getDefaultSharedPreferences(app).getInt("last_version", 0));
        List<String> stats = stats();
        assertEquals("init YOUR_APP_KEY", stats.get(0));
        // The whole list is the failure message, so a miss shows everything that was logged.
        assertTrue(stats.toString(), stats.contains("event app_install com.ikeyboard.theme.doodle.chat2"));
    }

    @Test
    public void firstStartSendsAppLaunchAndLaterStartsSendAppStartWithoutReinstall() throws Exception {
        assertTrue(stats().contains("event app_launch com.ikeyboard.theme.doodle.chat2 "
                + "{name=Doodle Chat Keyboard Theme, app_version=18, kbd_version=0}"));
        // The flag defaults to true, so the wait ends only once the app has written false after
        // its first launch.
        idleUntil(() -> !PreferenceManager.getDefaultSharedPreferences(app).getBoolean("app_launch", true));

        // A second onCreate stands in for a later start of the same install.
        app.onCreate();

        List<String> stats = stats();
        assertEquals("event app_start com.ikeyboard.theme.doodle.chat2", stats.get(stats.size() - 1));
        // Exactly one install event proves that the second start did not report a reinstall.
        assertEquals(1, stats.stream().filter(line -> line.startsWith("event app_install")).count());
    }

    @Test
    public void workerRunsTasksInPostingOrderOnOneThread() throws Exception {
        List<String> runs = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(3);
        // A null task is posted first. The three later tasks must still run.
        App.runOnWorker(null);
        for (int i = 0; i < 3; i++) {
            final int task = i;
            App.runOnWorker(() -> {
                // Earlier tasks sleep longer (3, 2 and 1 ms). Concurrent runs would likely finish
                // in reverse order, so the order 0, 1, 2 shows the tasks ran one after another.
                SystemClock.sleep(3 - task);
                runs.add(task + " " + Thread.currentThread().getName());
                done.countDown();
            });
        }
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Each entry pairs the task number with its thread name, so the check proves both the
        // order and the single thread named Worker.
        assertEquals(List.of("0 Worker", "1 Worker", "2 Worker"), runs);
    }

    @Test
    public void lowMemoryAndTrimMemoryEmptyGlidesCaches() {
        BitmapPool pool = Glide.get(app).getBitmapPool();
        // A 4×4 ARGB_8888 bitmap is put in the pool. A null from get afterwards shows the callback
        // emptied the pool.
        pool.put(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        app.onLowMemory();
        assertNull(pool.get(4, 4, Bitmap.Config.ARGB_8888));

        pool.put(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        // TRIM_MEMORY_COMPLETE must also clear the pool, just as onLowMemory does.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        assertNull(pool.get(4, 4, Bitmap.Config.ARGB_8888));
    }

    @Test
    public void receiversReportTheBroadcastsTheyGet() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.keyboard")));
        // Idling the looper delivers the broadcasts to the receivers registered at startup.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(stats().contains("log boot_receiver android.intent.action.BOOT_COMPLETED"));
        assertTrue(stats().contains("log package_install com.example.keyboard"));
    }
}
