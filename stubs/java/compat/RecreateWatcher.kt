// Stands in for androidx.core ActivityRecreator.LifecycleCheckCallbacks (package-private there).
package compat

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Ignores its activity and every callback, unlike androidx, which tracks that activity's
 * lifecycle.
 */
class RecreateWatcher(a: Activity) : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(a: Activity, b: Bundle?) {}
    override fun onActivityStarted(a: Activity) {}
    override fun onActivityResumed(a: Activity) {}
    override fun onActivityPaused(a: Activity) {}
    override fun onActivityStopped(a: Activity) {}
    override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
    override fun onActivityDestroyed(a: Activity) {}
}
