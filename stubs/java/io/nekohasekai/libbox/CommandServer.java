// Stands in for the sing-box core (libbox): keeps the config, opens the tun through the platform, starts its default-interface monitor and answers URL probes without traffic off this machine.
package io.nekohasekai.libbox;

import java.net.InetAddress;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CommandServer implements InterfaceUpdateListener {
    private final PlatformInterface platform;
    private volatile String config;
    private volatile HttpsURLConnection probe;
    /** Test trigger: the next service start throws this, as a failing core would. */
    public static volatile Exception nextStartFailure;

    public CommandServer(CommandServerHandler handler, PlatformInterface platform) {
        this.platform = platform;
    }

    public void start() {
    }

    /** Checks and keeps the config, opens each tun inbound, reads the interfaces and starts the default-interface monitor. */
    public void startOrReloadService(String content, OverrideOptions options) throws Exception {
        Exception failure = nextStartFailure;
        nextStartFailure = null;
        if (failure != null) throw failure;
        Libbox.checkConfig(content);
        closeService();
        config = content;
        JSONArray inbounds = new JSONObject(content).getJSONArray("inbounds");
        for (int i = 0; i < inbounds.length(); i++) {
            if (inbounds.getJSONObject(i).getString("type").equals("tun")) platform.openTun(new TunOptions(inbounds.getJSONObject(i)));
        }
        for (NetworkInterfaceIterator interfaces = platform.getInterfaces(); interfaces.hasNext(); ) interfaces.next();
        platform.startDefaultInterfaceMonitor(this);
    }

    /**
     * Fetches the URL through the outbound with this tag. The stand-in speaks no proxy protocol: the
     * request goes straight to the outbound's server (or the URL's own host when it names none),
     * which must be on this machine. Any HTTP answer counts, as in the core's URL test.
     */
    public void probeOutboundURL(String tag, String url, int timeoutMillis) throws Exception {
        String content = config;
        JSONObject outbound = content == null ? null : Libbox.outbound(content, tag);
        if (outbound == null) throw new IllegalStateException("No outbound " + tag);
        URL target = new URL(url);
        String host = outbound.optString("server", target.getHost());
        if (!InetAddress.getByName(host).isLoopbackAddress())
            throw new java.io.IOException("The stand-in core sends no traffic off this machine");
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https", host,
                outbound.optInt("server_port", target.getPort()), target.getFile()).openConnection();
        connection.setConnectTimeout(timeoutMillis);
        connection.setReadTimeout(timeoutMillis);
        probe = connection;
        try {
            connection.getResponseCode();
        } finally {
            connection.disconnect();
            probe = null;
        }
    }

    public void cancelProbe() {
        HttpsURLConnection connection = probe;
        if (connection != null) connection.disconnect();
    }

    public void closeService() throws Exception {
        if (config == null) return;
        config = null;
        platform.closeDefaultInterfaceMonitor(this);
    }

    public void close() {
    }

    @Override
    public void updateDefaultInterface(String name, int index, boolean expensive, boolean constrained) {
    }
}
