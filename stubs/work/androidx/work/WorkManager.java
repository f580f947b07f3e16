// Stand-in for androidx.work's WorkManager, which no registry here serves. It does the work for
// real, with only what Sync calls: unique names, REPLACE, and retry after the request's backoff.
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
    // Runs share a pool, so a replacing run starts while the one it replaced may still be working.
    private static final ScheduledExecutorService POOL = Executors.newScheduledThreadPool(4, job -> {
        Thread t = new Thread(job, "work");
        t.setDaemon(true);
        return t;
    });
    private static final Map<String, ScheduledFuture<?>> WAITING = new HashMap<>();
    private static final Map<String, Worker> RUNNING = new HashMap<>();
    // Counts requests per name, so a request replaced before its run began doesn't run.
    private static final Map<String, Integer> NEWEST = new HashMap<>();

    private final Context app;

    private WorkManager(Context app) { this.app = app; }

    public static WorkManager getInstance(Context c) {
        return new WorkManager(c.getApplicationContext());
    }

    /**
     * REPLACE is the only policy: the run waiting under this name is dropped, the running worker is
     * marked stopped (it goes on until doWork returns, and its result is ignored), the new one runs now.
     */
    public void enqueueUniqueWork(String name, ExistingWorkPolicy policy, OneTimeWorkRequest r) {
        synchronized (WAITING) {
            ScheduledFuture<?> w = WAITING.remove(name);
            if (w != null) w.cancel(false);
            Worker running = RUNNING.remove(name);
            if (running != null) running.stop();
            schedule(name, r, NEWEST.merge(name, 1, Integer::sum), 1, 0);
        }
    }

    private void schedule(String name, OneTimeWorkRequest r, int request, int attempt, long delayMs) {
        WAITING.put(name, POOL.schedule(() -> run(name, r, request, attempt), delayMs, TimeUnit.MILLISECONDS));
    }

    private void run(String name, OneTimeWorkRequest r, int request, int attempt) {
        Worker w;
        Worker.Result result;
        try {
            w = r.worker.getConstructor(Context.class, WorkerParameters.class)
                    .newInstance(app, new WorkerParameters());
            synchronized (WAITING) {
                if (NEWEST.get(name) != request) return;
                WAITING.remove(name);
                RUNNING.put(name, w);
            }
            result = w.doWork();
        } catch (Throwable t) {
            Log.w("WorkManager", name + " failed", t);
            return;
        }
        synchronized (WAITING) {
            RUNNING.remove(name, w);
            // LINEAR: the backoff times the attempt that just ran.
            if (result == Worker.Result.retry() && !w.isStopped())
                schedule(name, r, request, attempt + 1, r.backoffMs * attempt);
        }
    }
}
