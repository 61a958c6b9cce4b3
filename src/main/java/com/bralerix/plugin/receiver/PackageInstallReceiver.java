/*
 * A BroadcastReceiver registered at runtime for package-added broadcasts that logs the added
 * package's name through StatsAgent.
 */
package com.bralerix.plugin.receiver;

import base.core.stats.StatsAgent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Reports the name of each package that is added.
 */

public class PackageInstallReceiver extends BroadcastReceiver {

    public static void register(Context context) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        // Package-added intents carry a package: URI. A filter with a data scheme is required for
        // an intent that has data to match.
        filter.addDataScheme("package");
        context.registerReceiver(new PackageInstallReceiver(), filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // For the data package:com.example.keyboard, the scheme-specific part is
        // com.example.keyboard, which is what gets logged.
        StatsAgent.logEvent(context, "package_install", intent.getData().getSchemeSpecificPart());
    }
}
