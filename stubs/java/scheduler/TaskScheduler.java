// Stands in for okhttp3.internal.concurrent.TaskRunner internals: TaskRunnable type 14.
package scheduler;

import java.util.logging.Logger;

public class TaskScheduler {
    public static Logger logger;
    public Backend backend;

    public Task nextTask() {
        return null;
    }

    public static void runTask(TaskScheduler scheduler, Task task) {
    }

    // Stands in for okhttp's Task.
    public static class Task {
        public Object queue;
    }

    // Stands in for okhttp's TaskRunner.Backend.
    public static class Backend {
        public Object executor;
    }
}
