/*
 * Creates daemon threads named by kind, one name for kind 0 and another for every other kind.
 * Being daemons, these threads never keep the JVM running on their own.
 */
package app.core.util;

import java.util.concurrent.ThreadFactory;

/** Creates named daemon threads; the kind picks the name. */
public final class NamedThreadFactory implements ThreadFactory {

    public final int kind;

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable target) {
        switch (kind) {
            case 0:
                var thread = new Thread(target, "klyk-analytics");
                thread.setDaemon(true);
                return thread;
            default:
                var timeoutThread = new Thread(target, "klyk-confirmation-timeout");
                timeoutThread.setDaemon(true);
                return timeoutThread;
        }
    }
}
