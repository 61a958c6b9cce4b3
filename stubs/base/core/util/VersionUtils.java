// Stand-in for the maker's version helpers (not served by any registry); reads the system.
package base.core.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.TextUtils;

public class VersionUtils {

    /**
     * The package of the default input method, stored as "pkg/cls"; null when none is set.
     */
    public static String getImePackage(Context context) {
        String ime = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        ComponentName component = TextUtils.isEmpty(ime) ? null : ComponentName.unflattenFromString(ime);
        return component == null ? null : component.getPackageName();
    }

    public static int getAppVersion(Context context) {
        return getKeyboardVersion(context, context.getPackageName());
    }

    /**
     * The versionCode of the package, 0 when it is null or not installed.
     */
    public static int getKeyboardVersion(Context context, String packageName) {
        if (packageName == null) {
            return 0;
        }
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
