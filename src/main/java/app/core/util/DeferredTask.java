/*
 * Runs one deferred job chosen by kind: kind 0 activates the AppMetrica SDK with every automatic
 * collection switched off, kind 1 reports a rewarded-ad revenue event, kind 2 asks the VPN service
 * to restart itself, and any other kind hands the epoch to the payload. The epoch captured at
 * construction guards each analytics and restart job, so a task queued before analytics was
 * toggled or the service moved on does nothing when it finally runs. Revenue reports are also
 * skipped until Analytics.ready is true, which kind 0 sets after a successful activation.
 */
package app.core.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import app.norlanor.KlykVpnService;

import io.appmetrica.analytics.AdRevenue;
import io.appmetrica.analytics.AdType;
import io.appmetrica.analytics.AppMetrica;
import io.appmetrica.analytics.AppMetricaConfig;

import java.math.BigDecimal;
import java.util.Currency;

import F0.RevenueData;
import yads.sn;

/** Runs one of several tasks chosen by kind; the epoch is checked against the current one or passed on. */
public final class DeferredTask implements Runnable {
    /**
     * Selects the branch in run(): 0, 1 and 2 have their own cases and every other value takes the
     * default branch.
     */
    public final int kind;
    public final long epoch;
    public final Object payload;

    public DeferredTask(long epoch, Object payload, int kind) {
        this.kind = kind;
        this.epoch = epoch;
        this.payload = payload;
    }

    /**
     * Stores the same three fields as the other constructor; only the parameter order differs.
     */
    public DeferredTask(Object payload, long epoch, int kind) {
        this.kind = kind;
        this.payload = payload;
        this.epoch = epoch;
    }

    @Override public final void run() {
        switch (kind) {
            case 0:
                var activationEpoch = epoch;
                var context = (Context) payload;
                // Checked at run time because the task may have waited in a queue; if the epoch
                // changed or analytics was disabled meanwhile, the task is dropped.
                if (activationEpoch != Analytics.epoch || !Analytics.state.isEnabled()) return;
                try {
                    AppMetrica.activate(context, AppMetricaConfig
                            .newConfigBuilder("00000000-0000-0000-0000-000000000000")
                            .withDataSendingEnabled(false).withLocationTracking(false)
                            .withAdvIdentifiersTracking(false).withCrashReporting(false)
                            .withNativeCrashReporting(false).withAnrMonitoring(false)
                            .withRevenueAutoTrackingEnabled(false)
                            .withSessionsAutoTrackingEnabled(false).withAppOpenTrackingEnabled(false)
                            .withMaxReportsInDatabaseCount(1_000).build());
                    // Re-evaluated under the Analytics lock because the state may have changed
                    // while activate ran; data sending is turned on only if analytics is still
                    // enabled and this epoch is still current.
                    synchronized (Analytics.class) {
                        Analytics.ready = true;
                        var active = Analytics.state.isEnabled()
                                && activationEpoch == Analytics.epoch;
                        try {
                            AppMetrica.setDataSendingEnabled(active);
                        } catch (RuntimeException | LinkageError ignored) {
                        }
                    }
                    synchronized (MetricaReporter.class) {
                        try {
                            MetricaReporter.activate("00000000-0000-0000-0000-000000000000");
                        } catch (RuntimeException | LinkageError ignored) {
                        }
                    }
                    // Reached after both activations, whose own errors are swallowed so one
                    // failing does not undo the other.
                    Analytics.syncSession();
                } catch (RuntimeException | LinkageError ignored) {
                    // Activation failed: turn analytics off and disable the SDK service.
                    synchronized (Analytics.state) {
                        Analytics.state.enabled = false;
                    }
                    // The component setting is read first so an already disabled service is not
                    // written again; DONT_KILL_APP keeps the running process alive.
                    try {
                        var androidMetricaComponent = new ComponentName(context,
                                "io.appmetrica.analytics.internal.AppMetricaService");
                        var enabledSetting = context.getPackageManager()
                                .getComponentEnabledSetting(androidMetricaComponent);
                        if (enabledSetting != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                            context.getPackageManager().setComponentEnabledSetting(
                                    androidMetricaComponent,
                                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                                    PackageManager.DONT_KILL_APP);
                        }
                    } catch (RuntimeException ignored2) {
                    }
                }
                break;
            case 1:
                var revenueEpoch = epoch;
                var revenueData = (RevenueData) payload;
                // Also requires ready, so revenue arriving before activation finishes is dropped
                // rather than queued.
                if (revenueEpoch != Analytics.epoch || !Analytics.state.isEnabled() || !Analytics.ready) return;
                try {
                    var revenue = AdRevenue
                            .newBuilder((BigDecimal) revenueData.amount, (Currency) revenueData.currency)
                            .withAdType(AdType.REWARDED).withAdNetwork("Yandex");
                    // An empty precision string leaves the precision unset on the builder.
                    if (!((String) revenueData.precision).isEmpty()) {
                        revenue.withPrecision((String) revenueData.precision);
                    }
                    AppMetrica.reportAdRevenue(revenue.build());
                } catch (RuntimeException | LinkageError ignored3) {
                }
                break;
            case 2:
                var restartService = (KlykVpnService) payload;
                var restartEpoch = epoch;
                // Restarts only if the service is not stopping and no newer epoch was issued after
                // this task was scheduled; the epoch is sent along as an intent extra.
                if (!restartService.stopping && restartEpoch == restartService.epoch.get()) {
                    restartService.startService(new Intent(restartService, KlykVpnService.class)
                            .setAction("app.norlanor.RESTART")
                            .putExtra("recovery_epoch", restartEpoch));
                }
                break;
            default: ((sn) payload).a(epoch);
        }
    }
}
