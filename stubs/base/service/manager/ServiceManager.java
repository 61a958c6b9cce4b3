// Stand-in for the maker's service library (not served by any registry): keeps the context.
package base.service.manager;

import android.content.Context;

public class ServiceManager {

    private static final ServiceManager instance = new ServiceManager();
    private Context context;

    public static ServiceManager getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context;
    }
}
