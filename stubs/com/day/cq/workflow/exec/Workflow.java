// Stand-in for the host's API: a workflow instance; its id is the path of its node.
package com.day.cq.workflow.exec;

import com.day.cq.workflow.metadata.MetaDataMap;
import com.day.cq.workflow.model.WorkflowModel;

public interface Workflow {
    String getId();

    WorkflowData getWorkflowData();

    MetaDataMap getMetaDataMap();

    WorkflowModel getWorkflowModel();
}
