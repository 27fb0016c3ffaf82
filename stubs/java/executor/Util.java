// Stands in for the thread factory of androidx.arch.core DefaultTaskExecutor (renamed executor.Util).
package executor;

import java.util.concurrent.ThreadFactory;

public final class Util implements ThreadFactory {
    @Override
    public Thread newThread(Runnable target) {
        return new Thread(target);
    }
}
