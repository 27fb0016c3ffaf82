/*
 * Brings up the tunnel for one start attempt, identified by the generation captured when the task
 * was created. It checks that the profile may connect, builds and validates a config for the
 * single assigned server, starts the libbox command server with it, verifies the proxy and
 * confirms the connection. After each blocking step it checks the service epoch and stopping flag
 * again, and an attempt that has gone stale only closes the tunnel. When a current attempt fails,
 * it hands off to attemptRecovery; if that declines, it stops the VPN and the start identified by
 * startId.
 */
package app.core.util;

import android.app.NotificationManager;
import android.os.SystemClock;
import android.util.Log;

import app.norlanor.KlykVpnService;
import app.tasks.CallbackRunnable;

import io.nekohasekai.libbox.CommandServer;
import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.OverrideOptions;

import java.io.File;
import java.io.PrintWriter;

import app.config.ConfigSerializer;
import settings.AppSettings;

public final class TunnelStartTask implements Runnable {
    public final KlykVpnService service;
    public final long generation;
    public final boolean disconnectFirst;
    public final int startId;

    public TunnelStartTask(KlykVpnService service, long generation, boolean disconnectFirst, int startId) {
        this.service = service;
        this.generation = generation;
        this.disconnectFirst = disconnectFirst;
        this.startId = startId;
    }

    @Override
    public final void run() {

        // A newer start has already bumped the epoch, so this attempt must leave the tunnel and
        // the state alone.
        if (generation != service.epoch.get()) {
            return;
        }

        if (disconnectFirst) {
            service.closeTunnel();
        }
        service.setState("starting", "");

        try {
            ProfileStore profile = new ProfileStore(service, true);
            AppSettings store = new AppSettings(service, 25);

            // Setup failures from here on reach the outer handler, which writes last-error.txt
            // before trying recovery.
            if (!profile.canConnect(store.getString("api"))) {
                throw new IllegalStateException("Server access unavailable");
            }

            ViewUtils.setupLibbox(service);

            ServerEntry host = profile.singleServer();
            if (host == null) {
                throw new IllegalStateException("Backend has not assigned one host");
            }

            boolean tunnelReady = false;
            if (generation == service.epoch.get() && !service.stopping) {
                service.setState("starting", "");
                // stage records which step was running when an exception is caught, so the failure
                // event can tell config check, core start, verification and confirmation apart.
                String stage = "core_check";
                try {
                    SupportLog.appendEvent(service, "tunnel_stage_core_check");

                    String config = ConfigSerializer.serialize(host, profile.rules).toString();
                    // The config is validated before the command server is created, so a bad
                    // config fails without starting the core.
                    Libbox.checkConfig(config);
                    stage = "core_start";
                    SupportLog.appendEvent(service, "tunnel_stage_core_start");
                    service.commandServer = new CommandServer(service, service);
                    service.commandServer.start();
                    service.commandServer.startOrReloadService(config, new OverrideOptions());
                    stage = "verification";
                    SupportLog.appendEvent(service, "tunnel_stage_verification");
                    // The ServiceGenerationCheck lets the health check tell when this attempt is
                    // stale or the service is stopping.
                    AppHelpers.checkProxyHealth(service.commandServer, new ServiceGenerationCheck(service, generation));
                    // A stop or a newer start during verification closes the tunnel this attempt
                    // opened, instead of reporting running.
                    if (service.stopping || generation != service.epoch.get()) {
                        service.closeTunnel();
                        return;
                    } else {
                        stage = "confirm_hour";
                        SupportLog.appendEvent(service, "tunnel_stage_confirm_hour");
                        service.confirmConnection(store, generation);
                        if (service.stopping || generation != service.epoch.get()) {
                            service.closeTunnel();
                            return;
                        } else {
                            // Set only after confirmation; a failure at any earlier point keeps
                            // the previous recoveryEnabled and backoff values.
                            service.recoveryEnabled = true;
                            service.backoff = new Counter();
                            // Once confirmed, a later failure no longer triggers recovery
                            tunnelReady = true;
                            SystemClock.elapsedRealtime();
                            service.setState("running", "");
                            service.getSystemService(NotificationManager.class)
                                    .notify(1, service.buildNotification("Защищённое подключение"));
                            // The activation call runs on its own thread, and only when an API
                            // address is set, so it does not hold up the running state.
                            if (!store.getString("api").isEmpty()) {
                                new Thread(new CallbackRunnable(19, store), "klyk-activation").start();
                            }
                        }
                    }
                } catch (Exception e) {
                    service.stopReason = SyncEventReporter.classifyError(e);
                    // Only at the verification stage is the error kind taken from the exception's
                    // cause, and only when that cause is an Exception; at other stages the thrown
                    // exception itself is classified.
                    SupportLog.appendEvent(service, "tunnel_host_failed_" + stage + "_" + SupportLog.errorKind(e.getCause() instanceof Exception && stage.equals("verification") ? (Exception) e.getCause() : e));
                    Log.w("KlykVPN", "Assigned host (" + host.protocol + ") failed: " + e.getClass().getSimpleName());
                    service.closeTunnel();
                }
            }
            // Reached after a failed attempt, or one that was skipped because the epoch changed or
            // the service was stopping at the earlier check.
            if (!tunnelReady) {
                // If the epoch has moved on, a newer start owns the service state, so this attempt
                // only closes the tunnel.
                if (generation != service.epoch.get()) {
                    service.closeTunnel();
                } else if (!service.attemptRecovery(generation)) {
                    service.stopVpn();
                    // The stopped state with a failure message is set only when no stop was
                    // requested.
                    if (!service.stopping) {
                        service.setState("stopped", ErrorMessages.localizedMessage(4));
                    }
                    service.stopSelfResult(startId);
                }
            }

        } catch (Exception error) {
            // Catches failures that happen before the host attempt, such as canConnect refusing,
            // no single server or libbox setup, as well as anything thrown by the recovery
            // handling above.
            service.stopReason = SyncEventReporter.classifyError(error);
            SupportLog.appendEvent(service, "tunnel_start_failed_" + service.stopReason);
            if (generation != service.epoch.get()) {
                service.closeTunnel();
            } else {
                // The error kind is written to last-error.txt in the app files directory,
                // replacing any earlier content; a failure to write is ignored.
                try (PrintWriter writer = new PrintWriter(new File(service.getFilesDir(), "last-error.txt"))) {
                    writer.println("tunnel_start_failed_" + SupportLog.errorKind(error));
                } catch (Exception ignored) {
                }
                if (!service.attemptRecovery(generation)) {
                    service.stopVpn();
                    // As above, the failure message is set only when no stop was requested.
                    if (!service.stopping) {
                        service.setState("stopped", ErrorMessages.localizedMessage(4));
                    }
                    service.stopSelfResult(startId);
                }
            }
        }
    }
}
