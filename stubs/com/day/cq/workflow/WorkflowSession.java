// Stand-in for the host's API: starts, reads, updates and ends workflow instances.
package com.day.cq.workflow;

import com.day.cq.workflow.exec.Workflow;
import com.day.cq.workflow.exec.WorkflowData;
import com.day.cq.workflow.model.WorkflowModel;

/**
 * Declares only these seven calls; AEM's WorkflowSession has many more.
 */
public interface WorkflowSession {
    Workflow getWorkflow(String id) throws WorkflowException;

    void updateWorkflowData(Workflow workflow, WorkflowData data) throws WorkflowException;

    void terminateWorkflow(Workflow workflow) throws WorkflowException;

    WorkflowData newWorkflowData(String payloadType, Object payload);

    WorkflowModel getModel(String id) throws WorkflowException;

    Workflow startWorkflow(WorkflowModel model, WorkflowData data) throws WorkflowException;

    Workflow[] getWorkflows(String[] states) throws WorkflowException;
}
