// Stand-in for androidx.work's Worker: WorkManager creates it with the app's context and runs
// doWork() on a background thread, and marks it stopped when a newer request replaces it.
package androidx.work;

import android.content.Context;

public abstract class Worker {
    private final Context app;
    private volatile boolean stopped;

    public Worker(Context c, WorkerParameters p) { app = c.getApplicationContext(); }

    public final Context getApplicationContext() { return app; }

    public final boolean isStopped() { return stopped; }

    void stop() { stopped = true; }

    public abstract Result doWork();

    public static final class Result {
        private static final Result SUCCESS = new Result(), RETRY = new Result();

        private Result() {}

        public static Result success() { return SUCCESS; }

        public static Result retry() { return RETRY; }
    }
}
