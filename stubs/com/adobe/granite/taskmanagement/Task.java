// Stand-in for the host's API: an inbox task. The id is the path of its repository node.
package com.adobe.granite.taskmanagement;

import com.adobe.granite.workflow.exec.Status;

import java.util.Date;
import java.util.List;

public interface Task {
    String getId();

    void setName(String name);

    String getName();

    void setDescription(String description);

    void setContentPath(String contentPath);

    String getContentPath();

    void setCurrentAssignee(String assignee);

    String getCurrentAssignee();

    void setActions(List<TaskAction> actions);

    void setProperty(String name, Object value);

    Object getProperty(String name);

    Status getStatus();

    TaskAction getSelectedAction();

    void setDueTime(Date dueTime);

    Date getTimeStarted();
}
