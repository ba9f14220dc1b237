/*
 * Holds one global flag saying whether an app action has finished. The flag starts as true, and
 * every read and write locks a private object so threads see each other's updates.
 */
package com.dalnonex.android.touchtest.automation;

/**
 * Static helper class to set/get the app action status
 *
 */
public class TTAppActionStatus {
    private static boolean m_isAppActionComplete = true;
    private static Object m_isAppActionCompleteLock = new Object();

    public static boolean isAppActionComplete() {
        synchronized (m_isAppActionCompleteLock) {
            return m_isAppActionComplete;
        }
    }

    public static void setAppActionCompletionStatus(boolean isComplete) {
        synchronized (m_isAppActionCompleteLock) {
            m_isAppActionComplete = isComplete;
        }
    }
}
