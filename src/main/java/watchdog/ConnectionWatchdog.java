package watchdog;

import app.core.util.ApiClient;

import io.nekohasekai.libbox.CommandServer;

/**
 * Ends the two blocking calls of a connection confirmation: the API request and the probe through
 * the core.
 */
public final class ConnectionWatchdog implements Runnable {
    public final ApiClient connection;
    public final int kind;
    public final CommandServer server;

    public ConnectionWatchdog(ApiClient connection, int kind, CommandServer server) {
        this.connection = connection;
        this.kind = kind;
        this.server = server;
    }

    @Override
    public final void run() {
        connection.cancel();
        if (server != null) server.cancelProbe();
    }
}
