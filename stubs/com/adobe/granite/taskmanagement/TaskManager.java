// Stand-in for the host's API: creates, saves, completes and finds tasks.
package com.adobe.granite.taskmanagement;

import java.util.Iterator;

public interface TaskManager {
    Task getTask(String id) throws TaskManagerException;

    Task createTask(Task task) throws TaskManagerException;

    TaskManagerFactory getTaskManagerFactory();

    void saveTask(Task task) throws TaskManagerException;

    void completeTask(String taskId, String actionId) throws TaskManagerException;

    Iterator<Task> getTasks(Filter filter) throws TaskManagerException;
}
