// Stand-in for the closed cross-promotion ad SDK (not served by any registry): keeps the context
// and shows no ads.
package com.smartcross.app;

import android.content.Context;

public class k {

    private static Context context;

    public static void b(Context context) {
        k.context = context;
    }
}
