// Stand-in for the host's API: a process step of a workflow model.
package com.day.cq.workflow.exec;

import com.day.cq.workflow.WorkflowException;
import com.day.cq.workflow.WorkflowSession;
import com.day.cq.workflow.metadata.MetaDataMap;

public interface WorkflowProcess {
    void execute(WorkItem item, WorkflowSession session, MetaDataMap args) throws WorkflowException;
}
