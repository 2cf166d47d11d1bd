// Stand-in for the host's API: makes new, unsaved tasks and task actions.
package com.adobe.granite.taskmanagement;

public interface TaskManagerFactory {
    Task newTask(String taskType);

    TaskAction newTaskAction(String actionId);
}
