// Stand-in for androidx.work's ExistingWorkPolicy.
package androidx.work;

public enum ExistingWorkPolicy { REPLACE }
