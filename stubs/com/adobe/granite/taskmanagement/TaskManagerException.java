// Stand-in for the host's API: a task could not be found, read or written.
package com.adobe.granite.taskmanagement;

public class TaskManagerException extends Exception {
    public TaskManagerException(String message) {
        super(message);
    }
}
