/*
 * Sets up process-wide services when the app process starts, and gives other code a static
 * application context and one shared background worker thread. onCreate stores the instance and
 * starts the worker. It then initialises stats and the managers, reports a launch or start event,
 * registers the boot and package receivers, and runs first-install work when no version was
 * stored. Activity tracking is registered last. The memory callbacks forward to Glide so its image
 * cache shrinks when the system asks.
 */
package com.bralerix.plugin.manager;

import base.core.stats.StatsAgent;
import base.core.util.DebugLog;
import base.core.util.VersionUtils;
import base.service.manager.ServiceManager;
import base.support.event.EventLog;
import base.support.ui.util.ActivityTracker;
import data.prefs.shared.store.PrefsStore;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;

import com.bumptech.glide.Glide;
import com.ikeyboard.theme.doodle.chat2.R;
import com.bralerix.plugin.receiver.BootReceiver;
import com.bralerix.plugin.receiver.FirstInstallHelper;
import com.bralerix.plugin.receiver.PackageInstallReceiver;
import com.smartcross.app.k;

/**
 * Application container.
 */

public class App extends MultiDexApplication {


    /**
     * Set in onCreate, so getAppContext returns null until then.
     */
    private static App instance;
    /**
     * Created together with workerHandler on first use by getWorkerHandler and kept for the life
     * of the process. Tasks posted through runOnWorker run one at a time on this thread.
     */
    private static HandlerThread workerThread;
    private static Handler workerHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        DebugLog.Config logConfig = new DebugLog.Config();
        logConfig.setDebug(false);
        // Starts the worker thread early so that sendLaunchStat below can post to it.
        getWorkerHandler();

        StatsAgent.init(this, "YOUR_APP_KEY", "YOUR_APP_SECRET");

        k.b(getApplicationContext());
        ServiceManager.getInstance().init(getApplicationContext());
        AppManager.getInstance().init();
        sendLaunchStat();

        BootReceiver.register(this);
        PackageInstallReceiver.register(this);
        // A stored 0 means no version was ever written, which marks a first install. For example,
        // a stored 17 skips the first-install work but is overwritten with 18 below.
        final int oldVersion = PrefsStore.getInt(this, "last_version", 0);
        if (oldVersion == 0) {
            new FirstInstallHelper(this).onFirstInstall();
        }

        if (18 != oldVersion) {
            PrefsStore.putInt(this, "last_version", 18);
        }

        registerActivityCallbacks();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Glide.get(this).clearMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Glide.get(this).trimMemory(level);
    }

    /**
     * Null tasks are ignored. Posted tasks run in order on the shared worker thread; if no handler
     * comes back, the task gets a new thread of its own.
     */
    public static void runOnWorker(final Runnable task) {
        if (task == null) {
            return;
        }
        Handler handler = getWorkerHandler();
        if (handler != null) {
            handler.post(task);
        } else {
            new Thread(task).start();
        }
    }

    public static Context getAppContext() {
        return instance;
    }


    /**
     * Synchronized so that concurrent first calls create only one HandlerThread. The handler is
     * bound to that thread's looper, so posted work runs off the main thread.
     */
    public static synchronized Handler getWorkerHandler() {
        if (workerThread == null) {
            workerThread = new HandlerThread("Worker");
            workerThread.start();
            workerHandler = new Handler(workerThread.getLooper());
        }
        return workerHandler;
    }

    private void registerActivityCallbacks() {
        // Keeps ActivityTracker in step with live activities: each one is added and updated on
        // creation and removed on destruction.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                ActivityTracker.add(activity);
                ActivityTracker.update(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                ActivityTracker.remove(activity);
            }
        });
    }

    /**
     * The app_launch flag reads true until it is cleared. So the first start sends app_launch with
     * the app name, the app version and the keyboard version of the current input method, and each
     * later start sends app_start with no parameters.
     */
    public void sendLaunchStat() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isFirstStart = sp.getBoolean("app_launch", true);
        if (isFirstStart) {
            String ime = VersionUtils.getImePackage(this);
            EventLog.Params logData = new EventLog.Params();
            logData.put("name", getString(R.string.app_name));
            logData.put("app_version", "" + VersionUtils.getAppVersion(this));
            logData.put("kbd_version", "" + VersionUtils.getKeyboardVersion(this, ime));
            StatsAgent.sendEvent(this, "app_launch", getPackageName(), logData);
            // Clears the flag with a synchronous commit on the worker thread, so the disk write
            // does not run inside onCreate.
            App.runOnWorker(new Runnable() {
                @Override
                public void run() {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(App.this.getApplicationContext());
                    sp.edit().putBoolean("app_launch", false).commit();
                }
            });
        } else {
            StatsAgent.sendEvent(this, "app_start", getPackageName(), null);
        }
    }
}
