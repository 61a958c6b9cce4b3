/*
 * Holds one eagerly created instance. Its context stays null until init copies
 * App.getAppContext().
 */
package com.bralerix.plugin.manager;

import android.content.Context;

/**
 * Single instance holding the application context.
 */

public class AppManager {

    private static final AppManager instance = new AppManager();
    private Context context;

    public static AppManager getInstance() {
        return instance;
    }

    public void init() {
        context = App.getAppContext();
    }
}
