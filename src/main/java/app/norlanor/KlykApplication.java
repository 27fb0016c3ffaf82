/*
 * Sets up analytics and foreground tracking for the app. onCreate turns off AppMetrica data
 * sending and sets AppMetrica's internal service component according to the key check. In the main
 * process only, it then sets the Analytics preferences and the reporter's enabled flag, and queues
 * a startup task when reporting is enabled. It then registers itself for activity callbacks and
 * counts started activities. The VPN status store and Analytics are told when the count goes 0→1
 * (foreground) or 1→0 (background).
 */
package app.norlanor;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import io.appmetrica.analytics.AppMetrica;
import io.appmetrica.analytics.impl.AnalyticsTask;

import java.util.concurrent.ThreadPoolExecutor;

import app.core.util.Analytics;
import app.core.util.AppHelpers;
import app.core.util.DeferredTask;
import app.core.util.SyncEventReporter;
import app.core.util.VpnStatusStore;

public final class KlykApplication extends Application implements Application.ActivityLifecycleCallbacks {
   /**
    * Incremented on each start and decremented on each stop; only the transitions through 0 and 1
    * trigger work.
    */
   public int startedActivities;

   @Override
   public final void onCreate() {
      super.onCreate();
      // Loads the Analytics class before anything below uses it.
      ThreadPoolExecutor executor = Analytics.executor;
      boolean hasKey = AppHelpers.isUuid("00000000-0000-0000-0000-000000000000");

      try {
         // RuntimeException and LinkageError are both caught, so a failing SDK call or a class
         // that can't be linked doesn't stop startup.
         AppMetrica.setDataSendingEnabled(false);
      } catch (RuntimeException | LinkageError e) {
      }

      try {
         ComponentName service = new ComponentName(this, "io.appmetrica.analytics.internal.AppMetricaService");
         PackageManager packageManager = this.getPackageManager();
         // 1 and 2 are the enabled and disabled component states, and flag 1 is DONT_KILL_APP. The
         // setting is written only when it differs from the current one.
         int state = hasKey ? 1 : 2;
         if (packageManager.getComponentEnabledSetting(service) != state) {
            packageManager.setComponentEnabledSetting(service, state, 1);
         }
      } catch (RuntimeException e) {
         // If the component can't be switched, analytics reporting is turned off, and stays off
         // in the main process below.
         SyncEventReporter reporter = Analytics.state;
         synchronized (reporter) {
            reporter.enabled = false;
         }
         hasKey = false;
      }

      // Other processes stop here, without preferences, reporter setup or activity callbacks.
      if (!Analytics.isMainProcess(this)) {
         return;
      }

      // Set up under the Analytics class lock, with the main-process check repeated inside it.
      synchronized (Analytics.class) {
         if (Analytics.isMainProcess(this)) {
            Context applicationContext = this.getApplicationContext();
            Analytics.prefs = applicationContext.getSharedPreferences("product_metrics", 0);
            SyncEventReporter reporter = Analytics.state;
            boolean keyPresent = hasKey && AppHelpers.isUuid("00000000-0000-0000-0000-000000000000");
            synchronized (reporter) {
               reporter.enabled = keyPresent && AppHelpers.isUuid("00000000-0000-0000-0000-000000000000");
            }

            if (Analytics.state.isEnabled()) {
               // Each queued startup task receives the newly incremented epoch value.
               long count = Analytics.epoch += 1L;
               Analytics.executor.execute(new DeferredTask(count, applicationContext, 0));
            }
         }
      }

      this.registerActivityLifecycleCallbacks(this);
   }

   @Override
   public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
   }

   @Override
   public final void onActivityStarted(Activity activity) {
      ++this.startedActivities;
      // The first started activity marks the app as foreground; the store is updated and refreshed
      // under its own lock.
      if (this.startedActivities == 1) {
         VpnStatusStore store = VpnStatusStore.get(this);
         synchronized (store) {
            store.foreground = true;
            store.refresh();
         }
         Analytics.setForeground(true);
         Context applicationContext = this.getApplicationContext();
         // The AnalyticsTask is queued only when the app enters the foreground, not on every
         // activity start.
         Analytics.executor.execute(new AnalyticsTask(applicationContext));
      }

   }

   @Override
   public final void onActivityResumed(Activity activity) {
   }

   @Override
   public final void onActivityPaused(Activity activity) {
   }

   @Override
   public final void onActivityStopped(Activity activity) {
      --this.startedActivities;
      // The last stopped activity marks the app as background, mirroring the 0→1 case.
      if (this.startedActivities == 0) {
         VpnStatusStore store = VpnStatusStore.get(this);
         synchronized (store) {
            store.foreground = false;
            store.refresh();
         }
         Analytics.setForeground(false);
      }

   }

   @Override
   public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
   }

   @Override
   public final void onActivityDestroyed(Activity activity) {
   }
}
