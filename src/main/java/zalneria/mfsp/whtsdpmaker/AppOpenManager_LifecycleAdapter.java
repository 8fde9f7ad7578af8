/*
 * Forwards process lifecycle events to AppOpenManager, passing only non-onAny ON_START events to
 * onStart. When a MethodCallsLogger is supplied, its approveCall result decides whether onStart
 * runs for the event; with no logger, onStart always runs.
 */
package zalneria.mfsp.whtsdpmaker;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class AppOpenManager_LifecycleAdapter implements GeneratedAdapter {
    final AppOpenManager appOpenManager;

    AppOpenManager_LifecycleAdapter(AppOpenManager appOpenManager) {
        this.appOpenManager = appOpenManager;
    }

    @Override
    public void callMethods(LifecycleOwner source, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        if (!onAny && event == Lifecycle.Event.ON_START) {
            if (!hasLogger || logger.approveCall("onStart", 1)) {
                this.appOpenManager.onStart();
            }
        }
    }
}
