package com.dalnonex.android.touchtest.taskhandler;

import java.util.Map;

public interface TTTaskHandler {
    /**
     * Hands the session attributes (the getSessionAttributes answer) to the handler.
     */
    void initWithSessionAttributes(String sessionAttributes);
    /**
     * The returned map is sent as the task response's "data".
     */
    Map<String, Object> handleTask(String taskName, Task task);
    /**
     * Called only after the terminate task's response was sent.
     */
    void handleTerminate();
}
