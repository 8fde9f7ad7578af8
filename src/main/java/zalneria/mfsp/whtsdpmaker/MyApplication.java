/*
 * Creates an AppOpenManager with the application once, when the process starts, and keeps it in a
 * field.
 */
package zalneria.mfsp.whtsdpmaker;

import android.app.Application;

public class MyApplication extends Application {
    AppOpenManager appOpenManager;

    @Override
    public void onCreate() {
        super.onCreate();
        appOpenManager = new AppOpenManager(this);
    }
}
