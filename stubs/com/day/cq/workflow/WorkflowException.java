// Stand-in for the host's API: a workflow operation failed.
package com.day.cq.workflow;

public class WorkflowException extends Exception {
    public WorkflowException(String message) {
        super(message);
    }
}
