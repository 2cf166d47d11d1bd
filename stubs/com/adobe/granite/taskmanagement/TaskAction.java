// Stand-in for the host's API: an action a task can be completed with.
package com.adobe.granite.taskmanagement;

public interface TaskAction {
    String getActionID();
}
