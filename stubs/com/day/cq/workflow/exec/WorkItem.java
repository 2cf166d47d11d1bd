// Stand-in for the host's API: the item a workflow step works on.
package com.day.cq.workflow.exec;

public interface WorkItem {
    WorkflowData getWorkflowData();

    Workflow getWorkflow();
}
