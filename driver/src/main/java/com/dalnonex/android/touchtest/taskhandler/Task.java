/*
 * A single controller task with a name, a numeric ID, the ID of the session it belongs to, and a
 * data payload whose type depends on the task. Tasks are built from the controller's JSON through
 * the no-argument constructor and the setters, then passed to the poll loops, which route them by
 * session ID and name.
 */
package com.dalnonex.android.touchtest.taskhandler;

import org.codehaus.jackson.map.ObjectMapper;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;

public class Task {

    private String m_strName;
    private Object m_oData;
    private long m_lID;
    private String m_strSessionID;

    /**
     * The JSON mapper uses this constructor and then fills the fields through the setters.
     */
    public Task() {
    }

    public Task(String strName, Object oData, long lID, String sessionID) {
        m_strName = strName;
        m_oData = oData;
        m_lID = lID;
        m_strSessionID = sessionID;
    }

    public String getName() {
        return m_strName;
    }

    public void setName(String pName) {
        m_strName = pName;
    }

    /**
     * The payload's shape depends on the task: a String session type for initiate tasks, or a map
     * with "params" for openApp.
     */
    public Object getData() {
        return m_oData;
    }

    public void setData(Object pData) {
        m_oData = pData;
    }

    public long getID() {
        return m_lID;
    }

    public void setID(long pID) {
        m_lID = pID;
    }

    public String getSessionID() {
        return m_strSessionID;
    }

    public void setSessionID(String sessionID) {
        m_strSessionID = sessionID;
    }

    /**
     * Reads the getTasks answer: a JSON array of {"name","id","sessionID","data"}.
     */
    public static Collection<Task> getTaskCollectionFromJSONString(String responseJSON) throws IOException {
        ObjectMapper oJSONMapper = new ObjectMapper();
        // Malformed JSON, or JSON that is not an array of tasks, makes readValue throw an
        // IOException.
        Task[] oTasks = oJSONMapper.readValue(responseJSON, Task[].class);
        // The returned list is fixed-size and backed by the array, so add or remove calls throw
        // UnsupportedOperationException.
        return Arrays.asList(oTasks);
    }

    /**
    * Returns a string representation of this Task object.
    * @return string representation of the task object.
    */
    @Override
    public String toString(){
        // Fields are added with no separators between them, so an ID of 3 shows up as "...id:
        // 3sessionID: ...".
        final StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append("name: ").append(getName());
        sb.append("id: ").append(getID());
        sb.append("sessionID: ").append(getSessionID());
        sb.append("data: ").append(getData());
        sb.append("]");
        return sb.toString();
    }
}
