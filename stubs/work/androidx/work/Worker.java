// Stand-in for androidx.work's Worker: WorkManager creates it with the app's context and runs
// doWork() on a background thread.
package androidx.work;

import android.content.Context;

public abstract class Worker {
    private final Context app;

    public Worker(Context c, WorkerParameters p) { app = c.getApplicationContext(); }

    public final Context getApplicationContext() { return app; }

    public abstract Result doWork();

    public static final class Result {
        private static final Result SUCCESS = new Result(), RETRY = new Result();

        private Result() {}

        public static Result success() { return SUCCESS; }

        public static Result retry() { return RETRY; }
    }
}
