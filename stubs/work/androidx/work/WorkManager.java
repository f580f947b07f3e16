// Stand-in for androidx.work's WorkManager, which no registry here serves. It does the work for
// real, with only what Sync calls: one queue (one thread) per unique name, REPLACE, and retry
// after the request's backoff.
package androidx.work;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class WorkManager {
    private static final Map<String, ScheduledExecutorService> QUEUES = new HashMap<>();
    private static final Map<String, ScheduledFuture<?>> WAITING = new HashMap<>();
    // Counts requests per name, so only the newest one may schedule its retry.
    private static final Map<String, Integer> NEWEST = new HashMap<>();

    private final Context app;

    private WorkManager(Context app) { this.app = app; }

    public static WorkManager getInstance(Context c) {
        return new WorkManager(c.getApplicationContext());
    }

    /** REPLACE is the only policy: the run waiting under this name is dropped, the new one runs now. */
    public void enqueueUniqueWork(String name, ExistingWorkPolicy policy, OneTimeWorkRequest r) {
        synchronized (QUEUES) {
            ScheduledFuture<?> w = WAITING.remove(name);
            if (w != null) w.cancel(false);
            schedule(name, r, NEWEST.merge(name, 1, Integer::sum), 1, 0);
        }
    }

    private void schedule(String name, OneTimeWorkRequest r, int request, int attempt, long delayMs) {
        ScheduledExecutorService q = QUEUES.computeIfAbsent(name, n ->
                Executors.newSingleThreadScheduledExecutor(job -> {
                    Thread t = new Thread(job, "work-" + n);
                    t.setDaemon(true);
                    return t;
                }));
        WAITING.put(name, q.schedule(() -> run(name, r, request, attempt), delayMs, TimeUnit.MILLISECONDS));
    }

    private void run(String name, OneTimeWorkRequest r, int request, int attempt) {
        Worker.Result result;
        try {
            result = r.worker.getConstructor(Context.class, WorkerParameters.class)
                    .newInstance(app, new WorkerParameters()).doWork();
        } catch (Throwable t) {
            Log.w("WorkManager", name + " failed", t);
            return;
        }
        synchronized (QUEUES) {
            // LINEAR: the backoff times the attempt that just ran.
            if (result == Worker.Result.retry() && NEWEST.get(name) == request)
                schedule(name, r, request, attempt + 1, r.backoffMs * attempt);
        }
    }
}
