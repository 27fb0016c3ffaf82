package executor;

import java.util.concurrent.Executors;

import app.core.util.ViewUtils;

// Lazily created singleton. Variant 1 holds a plain object and starts a
// fixed pool of 4 threads; any other variant wraps a new variant-1 instance.
public final class AppExecutors extends ViewUtils {

    public static volatile AppExecutors instance;
    public final Object executor;

    public AppExecutors(int variant) {
        super();
        switch (variant) {
            case 1:
                this.executor = new Object();
                Executors.newFixedThreadPool(4, new Util());
                break;
            default:
                // Any other variant builds exactly one nested variant-1 instance, so executor is
                // then an AppExecutors.
                this.executor = new AppExecutors(1);
                break;
        }
    }

    /**
     * Double-checked locking. volatile makes a fully built instance visible to threads on the
     * unlocked fast path.
     */
    public static AppExecutors getInstance() {
        if(instance != null) {
            return instance;
        }
        synchronized(AppExecutors.class) {
            if(instance == null) {
                instance = new AppExecutors(0);
            }
        }
        return instance;
    }
}
