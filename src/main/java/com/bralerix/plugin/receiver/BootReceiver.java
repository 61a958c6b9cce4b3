/*
 * A BroadcastReceiver that logs each boot-completed broadcast through StatsAgent, using the
 * intent's action as the value.
 */
package com.bralerix.plugin.receiver;

import base.core.stats.StatsAgent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Reports boot-completed broadcasts.
 */

public class BootReceiver extends BroadcastReceiver {

    public static void register(Context context) {
        // Registered at runtime on the given context, so it receives only broadcasts sent while
        // that registration is live. AppTest sends the action directly.
        context.registerReceiver(new BootReceiver(), new IntentFilter(Intent.ACTION_BOOT_COMPLETED));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        StatsAgent.logEvent(context, "boot_receiver", intent.getAction());
    }
}
