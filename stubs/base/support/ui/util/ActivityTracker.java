// Stand-in for the maker's UI library (not served by any registry): keeps the live activities
// and the one last updated.
package base.support.ui.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class ActivityTracker {

    private static final List<Activity> activities = new ArrayList<>();
    private static Activity current;

    public static void add(Activity activity) {
        activities.add(activity);
    }

    public static void update(Activity activity) {
        current = activity;
    }

    public static void remove(Activity activity) {
        activities.remove(activity);
        if (current == activity) {
            current = null;
        }
    }
}
