/*
 * Sends a single app_install event through StatsAgent, with the package name as its value.
 */
package com.bralerix.plugin.receiver;

import base.core.stats.StatsAgent;

import android.content.Context;

/**
 * Reports a fresh install of the app.
 */

public class FirstInstallHelper {

    private final Context context;

    public FirstInstallHelper(Context context) {
        this.context = context;
    }

    public void onFirstInstall() {
        // AppTest expects exactly one app_install line across two App.onCreate calls.
        StatsAgent.sendEvent(context, "app_install", context.getPackageName(), null);
    }
}
