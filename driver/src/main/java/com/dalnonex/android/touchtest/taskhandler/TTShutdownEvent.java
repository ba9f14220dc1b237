/*
 * A process-wide shutdown flag, shared lazily as a single instance. Poll loops check it on every
 * pass, and any thread may set it to make all of them stop.
 */
package com.dalnonex.android.touchtest.taskhandler;

public class TTShutdownEvent {

    private static TTShutdownEvent sharedShutdownStatus = null;
    /**
     * Volatile, so a value set on one thread is seen by the loops running on other threads.
     */
    private volatile boolean systemShuttingDown = false;

    private TTShutdownEvent() {
    }

    public static TTShutdownEvent getSharedManager() {
        synchronized (TTShutdownEvent.class) {
            if (sharedShutdownStatus == null) {
                sharedShutdownStatus = new TTShutdownEvent();
            }
        }
        return sharedShutdownStatus;
    }

    public boolean isSystemShuttingDown() {
        return systemShuttingDown;
    }

    public void setSystemShuttingDown(boolean systemShuttingDown) {
        this.systemShuttingDown = systemShuttingDown;
    }
}
