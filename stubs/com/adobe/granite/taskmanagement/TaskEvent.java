// Stand-in for the host's API: the event the task manager sends when a task is saved or completed.
package com.adobe.granite.taskmanagement;

import java.util.Map;

import org.osgi.service.event.Event;

public class TaskEvent extends Event {
    public static final String TOPIC = "com/adobe/granite/taskmanagement/event";

    public TaskEvent(String eventType, String taskId, String taskType) {
        super(TOPIC, Map.of("EventTypeString", eventType, "TaskId", taskId, "TaskTypeName", taskType));
    }

    public String getTaskType() {
        return (String) getProperty("TaskTypeName");
    }

    public String getTaskId() {
        return (String) getProperty("TaskId");
    }
}
