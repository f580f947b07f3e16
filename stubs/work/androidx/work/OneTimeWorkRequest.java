// Stand-in for androidx.work's OneTimeWorkRequest: the worker class and its backoff.
package androidx.work;

import java.util.concurrent.TimeUnit;

public final class OneTimeWorkRequest {
    final Class<? extends Worker> worker;
    final long backoffMs;

    private OneTimeWorkRequest(Builder b) { worker = b.worker; backoffMs = b.backoffMs; }

    public static final class Builder {
        private final Class<? extends Worker> worker;
        // WorkManager's own default backoff.
        private long backoffMs = 30_000;

        public Builder(Class<? extends Worker> worker) { this.worker = worker; }

        /** LINEAR is the only policy. */
        public Builder setBackoffCriteria(BackoffPolicy policy, long delay, TimeUnit unit) {
            backoffMs = unit.toMillis(delay);
            return this;
        }

        public OneTimeWorkRequest build() { return new OneTimeWorkRequest(this); }
    }
}
