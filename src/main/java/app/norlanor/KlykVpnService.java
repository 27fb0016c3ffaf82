/*
 * Runs the device VPN as a foreground Android service and also acts as the libbox platform layer,
 * which asks it for network interfaces, a TUN descriptor, socket protection and default-network
 * updates. Start and stop intents arrive in onStartCommand. It bumps the shared epoch counter,
 * aborts work in flight and queues the real work on a single-thread executor. Work that captured
 * an older generation, such as confirmConnection and attemptRecovery, sees the changed epoch or
 * the stopping flag and gives up. The static state fields plus the state broadcast let other
 * components follow progress.
 */
package app.norlanor;

import app.tasks.TaskRunnable;

import watchdog.ConnectionWatchdog;

import settings.AppSettings;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.system.OsConstants;
import android.util.Log;

import receiver.ServiceBroadcastReceiver;

import app.net.IteratorWrapper;
import app.net.StringListIterator;

import io.appmetrica.analytics.impl.NextOrStopTask;
import io.nekohasekai.libbox.BridgeOptions;
import io.nekohasekai.libbox.BridgeSession;
import io.nekohasekai.libbox.CommandServer;
import io.nekohasekai.libbox.CommandServerHandler;
import io.nekohasekai.libbox.ConnectionOwner;
import io.nekohasekai.libbox.InterfaceUpdateListener;
import io.nekohasekai.libbox.LocalDNSTransport;
import io.nekohasekai.libbox.NeighborUpdateListener;
import io.nekohasekai.libbox.NetworkInterfaceIterator;
import io.nekohasekai.libbox.PlatformInterface;
import io.nekohasekai.libbox.PlatformUser;
import io.nekohasekai.libbox.RoutePrefix;
import io.nekohasekai.libbox.RoutePrefixIterator;
import io.nekohasekai.libbox.ShellSession;
import io.nekohasekai.libbox.StringIterator;
import io.nekohasekai.libbox.SystemProxyStatus;
import io.nekohasekai.libbox.TunOptions;
import io.nekohasekai.libbox.WIFIState;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import app.core.util.ApiClient;
import app.core.util.DelayedConnectionCheck;
import app.core.util.ServiceActionTask;
import app.core.util.StopServiceTask;
import app.core.util.TunnelStartTask;
import app.core.util.NetworkChangeCallback;
import app.core.util.VpnStatusStore;
import app.core.util.Counter;
import app.core.util.ProfileStore;
import app.core.util.NamedThreadFactory;
import app.core.util.SupportLog;
import app.core.util.DeferredTask;
import app.core.util.Analytics;
import app.core.util.SyncEventReporter;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.content.ContextCompat;

/**
 * Several PlatformInterface methods below do nothing or throw UnsupportedOperationException, so
 * the core cannot use process lookup, shells, bridges, neighbor monitoring or system proxy control
 * through this class.
 */
public final class KlykVpnService extends VpnService implements PlatformInterface, CommandServerHandler {
    public static final String action_stop="app.norlanor.STOP";
    public static final String state_action="app.norlanor.STATE";
    public static final String stop_reason_extra="stop_reason";
    /**
     * Written only by setState in this class, and read from other threads. The values starting,
     * running and stopped drive the logging and analytics there.
     */
    public static volatile String state="stopped";
    public static volatile String stateDetail="";
    /**
     * Returns the last detail and resets it to empty. It holds the class monitor, which setState
     * also takes when it writes a detail, so a detail written concurrently is not lost between the
     * read and the reset.
     */
    public static synchronized String consumeStateDetail(){
        String detail=stateDetail;
        stateDetail="";
        return detail;
    }
    /**
     * Elapsed-realtime bound in milliseconds. onStartCommand refuses to start a session once
     * SystemClock.elapsedRealtime() reaches it, so the value 0 blocks every start until it is
     * raised. onStartCommand runs accessCheckTask right before that comparison.
     */
    public static volatile long accessDeadline=0L;
    static final String CHANNEL="vpn";
    private static final int notification_id=1;
    public static final String recovery_epoch_extra="recovery_epoch";
    /**
     * One thread, so queued start, stop and service actions run strictly one after another in
     * submission order.
     */
    public final ExecutorService executor=Executors.newSingleThreadExecutor();
    /**
     * Generation counter that every start, stop, revoke and destroy increments. Work started
     * earlier compares its captured value with get() to find out it is obsolete. Restart intents
     * may carry this value as recovery_epoch.
     */
    public final AtomicLong epoch=new AtomicLong();
    /**
     * Used only for the pause between confirmation polls, where abortConnection's notifyAll ends
     * the wait early.
     */
    public final Object lock=new Object();
    /**
     * Seed in seconds for the recovery delay, doubled per retry and capped at 30. It must be at
     * least 1 when attemptRecovery runs, because Random.nextInt rejects a zero bound.
     */
    public Counter backoff=new Counter();
    /**
     * setState appends this to start, run and stop events and passes it to analytics, so callers
     * set it before changing state.
     */
    public volatile String stopReason = "unknown";
    /**
     * Last network description that updateDefaultInterface logged. Only changes are logged, and
     * closeTunnel clears it so the next session logs its first network again.
     */
    public volatile String networkSummary = "";
    public final Handler handler=new Handler(Looper.getMainLooper());
    /**
     * Run synchronously in onStartCommand, and also removed from the main handler's queue in
     * onDestroy and stopVpn.
     */
    public final TaskRunnable accessCheckTask=new TaskRunnable(17,this);
    /**
     * Client of the confirmation poll in progress, published so abortConnection can cancel it from
     * another thread. It is null outside confirmConnection.
     */
    public volatile ApiClient activeConnection;
    public volatile CommandServer commandServer;
    /**
     * Set by every stop path and cleared only when a new start is accepted. Restart handling and
     * the confirmation loop check it.
     */
    public volatile boolean stopping;
    public volatile InterfaceUpdateListener defaultInterfaceListener;
    /**
     * Gate for attemptRecovery. stopVpn clears it.
     */
    public boolean recoveryEnabled;
    /**
     * Recovery runnable queued on the main handler. An accepted start or stopVpn removes it so an
     * old retry cannot run after them.
     */
    public DeferredTask pendingRecovery;
    /**
     * Either the descriptor libbox requested through openTun or the placeholder from
     * attemptRecovery. closeTunnel closes it and resets it to null.
     */
    public ParcelFileDescriptor tunDescriptor;
    public ConnectivityManager connectivityManager;
    public NetworkChangeCallback networkCallback;
    /**
     * Guards unregisterNetworkCallback, because ConnectivityManager throws for a callback that is
     * not registered.
     */
    public boolean networkMonitorRegistered;
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    public final ServiceBroadcastReceiver updateReceiver=new ServiceBroadcastReceiver(2,this);
    /**
     * Reads the previous state first, so logging and analytics fire only on a real transition. A
     * null detail keeps the old detail, while an empty string clears it. Example: going from
     * starting to stopped reports cancelled with stopReason when stopping is true, and failed when
     * it is false.
     */
    public final void setState(String next,String detail) {
        String prev= state;
        state=next;
        if(detail!=null)synchronized(KlykVpnService.class){stateDetail=detail;}
        if(!prev.equals(next)){
            // Only the three main states reach the support log, as an event such as
            // running_unknown or stopped_user.
            if(Set.of("starting","running","stopped").contains(next)){
                SupportLog.appendEvent(this, next + "_" + stopReason);
            }
            if(next.equals("starting")){
                // Only a profile change is passed as the start reason; every other reason is
                // reported as null.
                String reason=stopReason.equals("profile_changed")?"profile_changed":null;
                Analytics.onVpnState("starting",reason,getSharedPreferences("userflow",MODE_PRIVATE).getBoolean("smart",false));
            }
            else if(next.equals("running"))Analytics.onVpnState("connected",null,getSharedPreferences("userflow",MODE_PRIVATE).getBoolean("smart",false));
            else if(next.equals("stopped")&&prev.equals("starting"))Analytics.onVpnState(stopping?"cancelled":"failed",stopReason,getSharedPreferences("userflow",MODE_PRIVATE).getBoolean("smart",false));
            else if(next.equals("stopped")&&prev.equals("running"))Analytics.onVpnState("disconnected",stopReason,getSharedPreferences("userflow",MODE_PRIVATE).getBoolean("smart",false));
        }
        // Sent on every call, even without a transition, and restricted to this app's package by
        // setPackage.
        sendBroadcast(new Intent(state_action).setPackage(getPackageName()));
    }

    @Override
    public void onCreate(){
        super.onCreate();
        // The field is static, so a value left by an earlier service instance in the same process
        // would otherwise carry over.
        accessDeadline=0;
        // Not exported, so only broadcasts from inside this app reach updateReceiver.
        ContextCompat.registerReceiver(this,updateReceiver,new IntentFilter("app.norlanor.UPDATES"),ContextCompat.RECEIVER_NOT_EXPORTED);
        connectivityManager=getSystemService(ConnectivityManager.class);
        // startForeground needs the channel to exist on Android 8 and later. Creating it again on
        // a later onCreate does not fail.
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(CHANNEL,"VPN-подключение",NotificationManager.IMPORTANCE_LOW));
    }

    @Override
    public void onDestroy(){
        unregisterReceiver(updateReceiver);
        handler.removeCallbacks(accessCheckTask);
        // cancel finds the alarm only through an equal PendingIntent, so request code 2 and the
        // target receiver must match those used when the alarm was set. The same construction
        // appears in stopVpn.
        getSystemService(AlarmManager.class).cancel(PendingIntent.getBroadcast(this,2,
            new Intent(this,DemoAccessExpiryReceiver.class),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE));
        // stopping and the new epoch are set before abortConnection, so work woken by the abort
        // already sees that it is obsolete.
        stopping=true;
        epoch.incrementAndGet();
        abortConnection();
        VpnStatusStore store=VpnStatusStore.get(this);
        // The active flag and refresh happen together under the store's own monitor, as in
        // onStartCommand.
        synchronized(store){
            store.active=false;
            store.refresh();
        }
        executor.execute(new ServiceActionTask(this,0));
        // shutdown lets the queued action and earlier tasks finish, but any later execute call,
        // such as serviceStop, is rejected.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public void onRevoke(){
        // The system calls onRevoke when it withdraws this app's VPN permission.
        stopReason="permission";
        stopping=true;
        epoch.incrementAndGet();
        abortConnection();
        // Short-circuit evaluation runs markPendingDisconnect only when a session was not already
        // stopped.
        boolean disconnectRecorded=!state.equals("stopped")&&markPendingDisconnect();
        executor.execute(new NextOrStopTask(this,disconnectRecorded,2));
    }

    @Override
    public int onStartCommand(Intent intent,int flags,int startId){
        if(intent==null||action_stop.equals(intent.getAction())){
            // Reason trace: a null intent gives system, a stop intent without the extra gives
            // user, and otherwise the extra's value is used.
            stopReason=intent==null?"system":intent.getStringExtra(
                    stop_reason_extra)==null?"user":intent.getStringExtra(stop_reason_extra);
            stopping=true;
            epoch.incrementAndGet();
            abortConnection();
            // Only a stop by the user records a pending disconnect.
            boolean disconnectRecorded=stopReason.equals("user")&&!state.equals("stopped")&&
                                       markPendingDisconnect();
            executor.execute(new StopServiceTask(this,disconnectRecorded,startId));
            return START_NOT_STICKY;
        }
        // A restart replaces a running session. Any other non-stop intent is a plain start.
        boolean replace="app.norlanor.RESTART".equals(intent.getAction());
        //A restart is ignored while stopping or when it carries an outdated recovery epoch.
        if(replace&&(stopping||intent.hasExtra(recovery_epoch_extra)&&
                     intent.getLongExtra(recovery_epoch_extra,-1)!=epoch.get())){
            // stopSelfResult stops the service only if startId is the latest start id, so a newer
            // start keeps it alive. A restart without the epoch extra is accepted whatever the
            // current epoch.
            if(state.equals("stopped"))stopSelfResult(startId);
            return START_NOT_STICKY;
        }
        // An accepted start cancels a scheduled recovery so two start attempts do not overlap.
        DeferredTask recovery = pendingRecovery;
        if(recovery != null) {
            handler.removeCallbacks(recovery);
            pendingRecovery = null;
        }
        // The service goes foreground before the checks below, so even a start that returns early
        // posts the notification. The text depends on whether a session is already running.
        startForeground(notification_id,buildNotification(state.equals("running")?
            "Защищённое подключение":"Подключение…"));
        accessCheckTask.run();
        // Gives up once access has expired, or when a plain start arrives while a session is not
        // stopped. Example: state running plus a plain start intent returns here, and neither the
        // epoch nor the state changes.
        if(SystemClock.elapsedRealtime()>=accessDeadline||(!replace&&!state.equals("stopped")))return START_NOT_STICKY;
        // The new generation is taken before aborting, so the previous session's work sees the
        // change once it is woken.
        long generation=epoch.incrementAndGet();
        abortConnection();
        stopping=false;
        // setState reports profile_changed to analytics as the start reason; any other start
        // begins with unknown.
        stopReason=replace ? "profile_changed" : "unknown";
        VpnStatusStore store=VpnStatusStore.get(this);
        synchronized(store){
            store.active=true;
            store.refresh();
        }
        // The state becomes starting before the work is queued, so its broadcast comes before
        // anything the queued start does.
        setState("starting","");
        executor.execute(new TunnelStartTask(this,generation,replace,startId));
        return START_NOT_STICKY;
    }

    /**
     * Polls the confirmation endpoint within a 30-second budget. Each round records the response,
     * checks that the re-read profile still has access, and validates an optional 32-hex-digit
     * proof that must not change once seen. The loop returns only when the profile no longer
     * requires a probe. Otherwise it fetches the probe URL through the proxy outbound, waits up to
     * 500 ms and polls again, until the deadline throws. A stop or epoch change throws
     * InterruptedException, and the finally block always shuts the watchdog and cancels the
     * client.
     */
    public final void confirmConnection(AppSettings settings,long generation)
            throws IOException, InterruptedException, URISyntaxException, JSONException {
        ApiClient connection=new ApiClient(settings);
        // Published so abortConnection can cancel a blocking request from another thread.
        activeConnection=connection;
        // elapsedRealtime is monotonic, so changes to the wall clock cannot stretch or shorten the
        // budget.
        long deadline=SystemClock.elapsedRealtime()+30000;
        // Read once; a later replacement of commandServer is not seen by this loop.
        CommandServer server=commandServer;
        String previousProof="";
        ScheduledExecutorService guard=Executors.newSingleThreadScheduledExecutor(
            new NamedThreadFactory(1));
        // The watchdog runs 30 seconds from now unless shutdownNow in the finally block cancels it
        // first.
        guard.schedule(new ConnectionWatchdog(connection,
            28,server),30,TimeUnit.SECONDS);
        try {
            for (; ; ) {
                if (stopping || generation != epoch.get()) throw new InterruptedException();
                if (SystemClock.elapsedRealtime() >= deadline)
                    throw new IllegalStateException("Connection confirmation timed out");
                JSONObject response=connection.send(new JSONObject(),"POST",
                    "/v1/connection/confirmed");
                // Checked again after send because a stop or the deadline can arrive while the
                // request is in progress.
                if (stopping || generation != epoch.get()) throw new InterruptedException();
                if (SystemClock.elapsedRealtime() >= deadline)
                    throw new IllegalStateException("Connection confirmation timed out");
                VpnStatusStore.recordSnapshot(this,connection.apiBaseUrl,"snapshot",response,
                    connection.clientId,connection.lastRequestTime);
                // Re-read each round, after the snapshot is recorded, so every check uses the
                // current stored state.
                ProfileStore profile = new ProfileStore(this, true);
                if (!profile.canConnect(connection.apiBaseUrl) ||
                        profile.accessRemainingMillis(connection.apiBaseUrl) <= 0) {
                    throw new IllegalStateException("Server access expired");
                }
                if (SystemClock.elapsedRealtime() >= deadline)
                    throw new IllegalStateException("Connection confirmation timed out");
                // getJSONObject throws JSONException when data is missing. A missing or JSON-null
                // probe id counts as no proof, and a value of any other non-string type is
                // rejected.
                Object value = response.getJSONObject("data").opt("connection_probe_id");
                if (value != null && value != JSONObject.NULL && !(value instanceof String))
                    throw new IllegalStateException("Invalid connection proof");
                String proof = value instanceof String string ? string : "";
                // Example: a first proof of 32 lowercase hex digits is accepted and remembered,
                // and a different proof in a later round fails. Uppercase digits fail the pattern.
                if (!proof.isEmpty() && (!proof.matches("[0-9a-f]{32}") ||
                        (!previousProof.isEmpty() && !proof.equals(previousProof)))) {
                    throw new IllegalStateException("Invalid connection proof");
                }
                // Without a required probe, a response that passed the checks above ends the loop
                // successfully.
                if (!profile.probeRequired) return;
                if (proof.isEmpty()) throw new IllegalStateException("Missing connection proof");
                String probeUrl = connection.apiBaseUrl + "/v1/connection/probe/" + proof;
                //The probe URL must stay a plain HTTPS URL on the API origin with the expected path.
                URI probeUri = new URI(probeUrl);
                // The proof is hex only, so these checks mainly constrain apiBaseUrl: it needs
                // HTTPS and a host, and must carry no credentials, query, fragment or path of its
                // own.
                if (!"https".equals(probeUri.getScheme()) || probeUri.getHost() == null ||
                        probeUri.getUserInfo() != null || probeUri.getRawQuery() != null ||
                        probeUri.getRawFragment() != null ||
                        !probeUri.getPath().equals("/v1/connection/probe/" + proof)) {
                    throw new IllegalStateException("Invalid connection proof origin");
                }
                // At least 100 ms must remain. The probe timeout is the remaining time capped at
                // 4000 ms, so 2500 ms left gives a 2500 ms timeout. The cap also keeps the int
                // cast exact.
                long remaining = deadline - SystemClock.elapsedRealtime();
                if(remaining < 100)
                    throw new IllegalStateException("Connection confirmation timed out");
                try {
                    int timeoutMillis = (int) Math.min(4000, remaining);
                    if (server == null) throw new IllegalStateException("VPN core unavailable");
                    server.probeOutboundURL("proxy", probeUrl, timeoutMillis);
                    SupportLog.appendEvent(this, "tunnel_confirmation_probe_ok");
                } catch (Exception e) {
                    SupportLog.appendEvent(this, "tunnel_confirmation_probe_" +
                        SupportLog.errorKind(e));
                }
                // Waiting on lock lets abortConnection's notifyAll end the pause at once. The
                // check under the same lock closes the gap between testing the epoch and starting
                // the wait.
                synchronized(lock) {
                    if (stopping || generation != epoch.get()) throw new InterruptedException();
                    long sleep = deadline - SystemClock.elapsedRealtime();
                    if(sleep > 0)lock.wait(Math.min(500,sleep));
                }
                // Kept so the next round can require the same proof.
                previousProof = proof;
            }
        } finally {
            guard.shutdownNow();
            connection.cancel();
            // Cleared only if no newer call has replaced the field meanwhile.
            if (activeConnection == connection) activeConnection = null;
        }
    }

    @Override
    public void sendNotification(io.nekohasekai.libbox.Notification notification){}

    @Override
    public NetworkInterfaceIterator getInterfaces() throws SocketException {
        List<io.nekohasekai.libbox.NetworkInterface> result=new ArrayList<>();
        for(Network network:connectivityManager.getAllNetworks()){
            LinkProperties properties=connectivityManager.getLinkProperties(network);
            NetworkCapabilities capabilities=connectivityManager.getNetworkCapabilities(network);
            if(properties==null||capabilities==null)continue;
            // Skipping VPN transports keeps this service's own tunnel out of the list.
            if(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN))continue;
            NetworkInterface networkInterface=NetworkInterface.getByName(properties.getInterfaceName());
            if(networkInterface==null)continue;
            io.nekohasekai.libbox.NetworkInterface box=new io.nekohasekai.libbox.NetworkInterface();
            box.setName(networkInterface.getName());
            box.setIndex(networkInterface.getIndex());
            box.setMTU(networkInterface.getMTU());
            box.setType(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)?0:
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)?1:3);
            box.setFlags((OsConstants.IFF_UP|OsConstants.IFF_RUNNING)|
                (networkInterface.isLoopback()?OsConstants.IFF_LOOPBACK:0)|
                (networkInterface.supportsMulticast()?OsConstants.IFF_MULTICAST:0));
            box.setMetered(!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED));
            List<String> addresses=new ArrayList<>();
            for(InterfaceAddress address:networkInterface.getInterfaceAddresses()){
                // Scope suffixes are cut off, so fe80::1%wlan0 with prefix 64 becomes fe80::1/64.
                addresses.add(address.getAddress().getHostAddress().split("%",2)[0]+"/"+address.getNetworkPrefixLength());
            }
            box.setAddresses(new StringListIterator(addresses));
            List<String> dns=new ArrayList<>();
            for(InetAddress address:properties.getDnsServers())dns.add(address.getHostAddress());
            box.setDNSServer(new StringListIterator(dns));
            // Gateways are always reported as an empty list.
            List<String> gateways=Collections.emptyList();
            box.setGateway(new StringListIterator(gateways));
            result.add(box);
        }
        return new IteratorWrapper(10,result.iterator());
    }

    @Override
    public boolean underNetworkExtension(){return false;}

    @Override
    public boolean includeAllNetworks(){return false;}

    @Override
    public void clearDNSCache(){}

    @Override
    public WIFIState readWIFIState(){return new WIFIState("","");}

    /**
     * protect exempts the socket from the VPN's routing so the core's own traffic does not loop
     * back into the tunnel. Throwing stops the core from using an unprotected socket.
     */
    @Override
    public void autoDetectInterfaceControl(int fd){if(!protect(fd))throw new IllegalStateException("Cannot protect socket");}

    @Override
    public void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener){
        defaultInterfaceListener=null;
        if(networkMonitorRegistered){connectivityManager.unregisterNetworkCallback(networkCallback);networkMonitorRegistered=false;}
    }
    @Override	public boolean usePlatformAutoDetectInterfaceControl(){return true;}
    @Override	public ConnectionOwner findConnectionOwner(int ipProtocol,String sourceAddress,int sourcePort,String destinationAddress,int destinationPort){
        throw new UnsupportedOperationException("Process rules unavailable");
    }
    /**
     * Watches non-VPN networks with internet and pushes the current default at once, so libbox has
     * an interface before the first callback. Calls must alternate with
     * closeDefaultInterfaceMonitor or closeTunnel, since networkCallback holds only the latest
     * registration.
     */
    @Override public void startDefaultInterfaceMonitor(InterfaceUpdateListener listener){this.defaultInterfaceListener=listener;networkCallback=new NetworkChangeCallback(this);connectivityManager.registerNetworkCallback(new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build(),networkCallback);networkMonitorRegistered=true;updateDefaultInterface();}
    @Override public void startNeighborMonitor(NeighborUpdateListener listener){throw new UnsupportedOperationException();}
    @Override public void closeNeighborMonitor(NeighborUpdateListener listener){}
    @Override	public void registerMyInterface(String interfaceName){}
    @Override public PlatformUser lookupUser(String username){throw new UnsupportedOperationException();}
    @Override public boolean usePlatformBridge(){return false;}
    @Override public BridgeSession createBridge(BridgeOptions options){throw new UnsupportedOperationException();}
    @Override public void cancelNotification(String tag,int id){}
    @Override public void checkPlatformShell(){throw new UnsupportedOperationException();}
    @Override public int connectSSHAgent(){throw new UnsupportedOperationException();}
    @Override public LocalDNSTransport localDNSTransport(){return null;}
    @Override public String lookupSFTPServer(){throw new UnsupportedOperationException();}
    @Override public ShellSession openShellSession(PlatformUser user,String program,StringIterator arguments,String directory,int width,int height){throw new UnsupportedOperationException();}
    @Override public String readSystemSSHHostKey(){throw new UnsupportedOperationException();}
    /**
     * Queued on the executor so it runs after any start or stop work already submitted.
     */
    @Override public void serviceStop(){executor.execute(new ServiceActionTask(this,1));}
    @Override public void triggerNativeCrash(){throw new UnsupportedOperationException();}
    @Override public boolean usePlatformShell(){return false;}

    /**
     * Picks the network the core should send through and tells the listener its name, index and
     * metered state, then sets it as the VPN's underlying network. When the active network is
     * missing or is a VPN, it scans all networks: the first validated Wi-Fi with internet wins,
     * otherwise the last non-VPN internet network in the list. A changed summary is logged once,
     * and any exception is logged and swallowed.
     */
    public final void updateDefaultInterface(){
        InterfaceUpdateListener listener=defaultInterfaceListener;
        if(listener==null)return;
        Network active=connectivityManager.getActiveNetwork();
        NetworkCapabilities capabilities=active==null?null:connectivityManager.getNetworkCapabilities(active);
        // With this service's tunnel up, the active network can be the VPN itself, hence the
        // search for a physical one.
        if(capabilities==null||capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)){
            Network replacement=null;
            for(Network candidate:connectivityManager.getAllNetworks()){
                NetworkCapabilities candidate_capabilities=connectivityManager.getNetworkCapabilities(candidate);
                if(candidate_capabilities==null||
                   candidate_capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)||
                   !candidate_capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))continue;
                //Validated Wi-Fi is taken at once; otherwise the last suitable network is used.
                if(candidate_capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)&&
                   candidate_capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)){replacement=candidate;break;}
                replacement=candidate;
            }
            active=replacement;
        }
        LinkProperties properties=active==null?null:connectivityManager.getLinkProperties(active);
        try{
            NetworkInterface networkInterface=properties==null?null:NetworkInterface.getByName(properties.getInterfaceName());
            capabilities=active==null?null:connectivityManager.getNetworkCapabilities(active);
            // Example: validated metered cellular gives the summary
            // network_cellular_validated_true_metered_true.
            String transport=capabilities==null?"unavailable":capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)?"wifi":capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)?"cellular":capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)?"ethernet":"other";
            boolean validated=capabilities!=null&&capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            boolean metered=capabilities!=null&&!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
            String summary="network_"+transport+"_validated_"+validated+"_metered_"+metered;
            if(!summary.equals(networkSummary)){
                networkSummary=summary;
                SupportLog.appendEvent(this,summary);
            }
            // Without a resolvable interface, an empty name and index -1 are sent.
            listener.updateDefaultInterface(networkInterface==null?"":networkInterface.getName(),networkInterface==null?-1:networkInterface.getIndex(),
                metered,false);
            // A null array leaves the system to use its default network as the VPN's underlying
            // network.
            setUnderlyingNetworks(active==null?null:new Network[]{active});
        }catch(Exception e){
            SupportLog.appendEvent(this,"tunnel_network_update_"+SupportLog.errorKind(e));
        }
    }

    public final VpnService.Builder newTunBuilder(){
        // prepare returns an intent only while this app lacks VPN permission, so building stops
        // before any interface exists.
        if(prepare(this)!=null)throw new IllegalStateException("VPN permission missing");
        Builder builder=new Builder().setSession("Klyk VPN");
        // setMetered exists only from API 29, hence the version check.
        if(android.os.Build.VERSION.SDK_INT>=29)builder.setMetered(false);
        SharedPreferences saved=getSharedPreferences("userflow",MODE_PRIVATE);
        // In smart mode, the packages in the excluded set bypass the tunnel. This app itself is
        // never excluded, and packages that are not installed are skipped.
        if(saved.getBoolean("smart",false)){
            for(String package_name:saved.getStringSet("excluded",Collections.<String>emptySet())){
                if(package_name.equals(getPackageName()))continue;
                try {builder.addDisallowedApplication(package_name);}
                catch(android.content.pm.PackageManager.NameNotFoundException ignored){}
            }
        }
        builder.setConfigureIntent(PendingIntent.getActivity(this,0,
            new Intent(this,MainActivity.class),PendingIntent.FLAG_IMMUTABLE));
        return builder;
    }

    @Override
    public int openTun(TunOptions options){
        Builder builder=newTunBuilder().setMtu(options.getMTU());
        RoutePrefixIterator ipv4 = options.getInet4Address(), ipv6 = options.getInet6Address();
        // hasNext is read before the loops drain the iterators, because afterwards it would be
        // false.
        boolean ipv4Tunnel = ipv4.hasNext(), ipv6Tunnel = ipv6.hasNext();
        while(ipv4.hasNext()){RoutePrefix prefix=ipv4.next();builder.addAddress(prefix.address(),prefix.prefix());}
        while(ipv6.hasNext()){RoutePrefix prefix=ipv6.next();builder.addAddress(prefix.address(),prefix.prefix());}
        if(ipv4Tunnel){builder.addRoute("0.0.0.0",0);}
        if(ipv6Tunnel){builder.addRoute("::",0);}
        StringIterator dns = options.getDNSServerAddress();
        while(dns.hasNext())builder.addDnsServer(dns.next());
        builder.setConfigureIntent(PendingIntent.getActivity(this,0,
            new Intent(this,MainActivity.class),PendingIntent.FLAG_IMMUTABLE));
        tunDescriptor=builder.establish();
        // establish returns null when the app is no longer prepared for VPN use.
        if(tunDescriptor==null)throw new IllegalStateException("Cannot establish VPN");
        return tunDescriptor.getFd();
    }

    @Override
    public void serviceReload(){throw new UnsupportedOperationException();}

    @Override
    public SystemProxyStatus getSystemProxyStatus(){return new SystemProxyStatus();}

    @Override
    public void setSystemProxyEnabled(boolean enabled){throw new UnsupportedOperationException();}

    @Override
    public String tailscaleHostname(){return "Klyk";}

    @Override
    public void writeDebugMessage(String message){}

    /**
     * Tapping the notification opens MainActivity. The action sends action_stop with no reason
     * extra, which onStartCommand handles as a user stop. Request codes 0 and 1 keep the two
     * PendingIntents apart.
     */
    public final Notification buildNotification(String text){
        PendingIntent open=PendingIntent.getActivity(this,0,new Intent(this,MainActivity.class),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stop=PendingIntent.getService(this,1,new Intent(this,KlykVpnService.class).setAction(action_stop),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this,CHANNEL).setSmallIcon(R.drawable.ic_tile).setContentTitle("Klyk VPN")
            .setContentText(text).setContentIntent(open).setOngoing(true)
            .addAction(new Notification.Action.Builder(null,"Отключить",stop).build()).build();
    }

    /**
     * Returns false whenever recovery does not go ahead: recovery disabled, stopping, a stale
     * generation, no access, or no placeholder interface. On success it installs a placeholder
     * tunnel, marks the state starting and queues a delayed retry.
     */
    public final boolean attemptRecovery(long generation){
        if(!recoveryEnabled||stopping||generation!=epoch.get())return false;
        try{
            ProfileStore profile=new ProfileStore(this,true);
            // Any error while reading the profile counts as no access.
            if(!profile.hasAccess())return false;
        }catch(Exception ignored){return false;}
        //A placeholder interface keeps traffic inside the VPN while the retry is pending.
        closeTunnel();
        try{tunDescriptor=newTunBuilder().setMtu(1400).addAddress("172.19.0.1",30).addAddress("fdfe:dcba:9876::1",126).addRoute("0.0.0.0",0).addRoute("::",0).addDnsServer("172.19.0.2").establish();}
        catch(Exception e){SupportLog.appendEvent(this,"tunnel_recovery_failed_"+SyncEventReporter.classifyError(e));Log.w("KlykVPN","Recovery interface unavailable: "+e.getClass().getSimpleName());return false;}
        if(tunDescriptor==null)return false;
        setState("starting","");
        getSystemService(NotificationManager.class).notify(notification_id,buildNotification("Восстанавливаем подключение…"));
        // Delay trace: with backoff.value 2, nextInt(2000)+500 gives 500 to 2499 ms and the value
        // becomes 4. At the cap of 30, the delay ranges from 500 to 30499 ms.
        long delay=Math.max(0L,new Random().nextInt(backoff.value*1000)+500L);
        backoff.value=Math.min(30,backoff.value*2);
        SupportLog.appendEvent(this, "tunnel_recovery_retry_"+delay+"ms");
        // Posted now; the computed delay and the generation travel with the runnable.
        handler.post(new DelayedConnectionCheck(this,generation,delay));
        return true;
    }

    /**
     * Releases the command server, the network monitor and the TUN descriptor, in that order. Each
     * part is guarded and reset, so repeated calls do no more work.
     */
    public final void closeTunnel(){
        if(commandServer!=null){
            // A closeService failure is ignored so that close and the rest of the teardown still
            // run.
            try{commandServer.closeService();}catch(Exception ignored){}
            commandServer.close();
            commandServer=null;
        }
        if(networkMonitorRegistered){
            connectivityManager.unregisterNetworkCallback(networkCallback);
            networkMonitorRegistered=false;
        }
        defaultInterfaceListener=null;
        networkSummary="";
        if(tunDescriptor!=null){
            try{tunDescriptor.close();}catch(Exception ignored){}
            tunDescriptor=null;
        }
    }

    /**
     * Interrupts work without tearing anything down: it cancels a running probe, cancels the
     * confirmation request and wakes the confirmation pause. Each field is copied to a local once,
     * so a concurrent null assignment cannot fall between the check and the call.
     */
    public final void abortConnection(){
        CommandServer server=commandServer;
        if(server!=null)server.cancelProbe();
        ApiClient connection=activeConnection;
        if(connection!=null)connection.cancel();
        synchronized(lock){lock.notifyAll();}
    }

    /**
     * Stores the current connection id as pending_disconnect in the userflow preferences, only
     * when the profile matches the configured api base. It returns false for an empty id, an id
     * already stored, a failed commit or any exception. Locking on the ProfileStore class makes
     * the read, compare and write one step for callers that take the same lock.
     */
    public final boolean markPendingDisconnect(){
        try{
            SharedPreferences prefs=getSharedPreferences("userflow",MODE_PRIVATE);
            ProfileStore profile=new ProfileStore(this,true);
            if(!profile.isApiBase(new AppSettings(this,25).getString("api")))return false;
            String connectionId=profile.connectionId;
            //True only when this connection id is newly stored as pending disconnect.
            synchronized(ProfileStore.class){
                return !connectionId.isEmpty()&&
                    !connectionId.equals(prefs.getString("pending_disconnect",""))&&
                    prefs.edit().putString("pending_disconnect",connectionId).commit();
            }
        }catch(Exception ignored){return false;}
    }

    /**
     * Disables recovery, drops scheduled main-thread work and the expiry alarm, closes the tunnel,
     * resets the deadline and removes the notification. setState comes last, so observers see
     * stopped only after resources are released, and its null detail keeps the previous detail.
     */
    public final void stopVpn(){
        recoveryEnabled=false;
        DeferredTask recovery=pendingRecovery;
        if(recovery!=null){handler.removeCallbacks(recovery);pendingRecovery=null;}
        handler.removeCallbacks(accessCheckTask);
        getSystemService(AlarmManager.class).cancel(PendingIntent.getBroadcast(this,2,
            new Intent(this,DemoAccessExpiryReceiver.class),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE));
        closeTunnel();
        accessDeadline=0;
        stopForeground(STOP_FOREGROUND_REMOVE);
        setState("stopped",null);
    }
}
