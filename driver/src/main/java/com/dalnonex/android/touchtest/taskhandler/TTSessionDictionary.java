/*
 * A single process-wide map from session ID to the handler thread serving it, shared by the
 * polling loop that registers threads and routes tasks. Every read and write locks one private
 * object, so counts, lookups and key snapshots stay consistent while several threads use the map.
 */
package com.dalnonex.android.touchtest.taskhandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TTSessionDictionary {
    /**
     * Created lazily and only once, under the class lock in getSharedManager.
     */
    private static TTSessionDictionary sharedSessionDictionary = null;
    private Map<String,TTTaskHandlerThread>  m_sessionDict;
    /**
     * A private lock guards the map, so outside code that synchronizes on this instance cannot
     * block it.
     */
    private Object m_lockObject;

    private TTSessionDictionary() {
        m_sessionDict = new HashMap<String,TTTaskHandlerThread>();
        m_lockObject = new Object();
    }

    public static TTSessionDictionary getSharedManager()
    {
        // Locking the class ensures two threads calling at the same time cannot create two
        // instances.
        synchronized(TTSessionDictionary.class) {
            if (sharedSessionDictionary == null) {
                sharedSessionDictionary = new TTSessionDictionary();
            }
        }
        return sharedSessionDictionary;
    }

    public TTTaskHandlerThread getObjectForKey(String key) {
        TTTaskHandlerThread result = null;
        synchronized (m_lockObject) {
            result = m_sessionDict.get(key);
        }
        return result;
    }

    public void setObjectForKey(TTTaskHandlerThread  object, String key) {
        synchronized (m_lockObject) {
            m_sessionDict.put(key, object);
        }
    }

    public TTTaskHandlerThread  removeObjectForKey(String key) {
        TTTaskHandlerThread result = null;
        synchronized (m_lockObject) {
            result = m_sessionDict.remove(key);
        }
        return result;
    }

    public int getCount() {
        int result = 0;
        synchronized (m_lockObject) {
            result = m_sessionDict.size();
        }
        return result;
    }

    /**
     * Returns a copy of the keys taken under the lock, so callers can use it while other threads
     * add or remove sessions; an empty map gives an empty array.
     */
    public String[] getAllKeys() {
        String[] result = null;
        synchronized (m_lockObject) {
            List<String> list = new ArrayList<String>();
            for (String key : m_sessionDict.keySet())
                list.add(key);
            result = list.toArray(new String[list.size()]);
        }
        return result;
    }
}
