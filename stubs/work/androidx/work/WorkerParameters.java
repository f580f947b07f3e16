// Stand-in for androidx.work's WorkerParameters: the worker's constructor takes it, nothing reads it.
package androidx.work;

public final class WorkerParameters {
}
