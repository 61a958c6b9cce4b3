// Stand-in for the maker's analytics SDK (not served by any registry): each call writes one log
// line with what it was given and sends nothing anywhere.
package base.core.stats;

import android.content.Context;
import android.util.Log;

import base.support.event.EventLog;

public class StatsAgent {

    private static final String TAG = "StatsAgent";

    public static void init(Context context, String appKey, String appSecret) {
        Log.i(TAG, "init " + appKey);
    }

    public static void sendEvent(Context context, String event, String label, EventLog.Params params) {
        Log.i(TAG, "event " + event + " " + label + (params == null ? "" : " " + params));
    }

    public static void logEvent(Context context, String category, String action) {
        Log.i(TAG, "log " + category + " " + action);
    }
}
