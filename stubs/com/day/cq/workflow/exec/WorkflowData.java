// Stand-in for the host's API: a workflow's payload and metadata.
package com.day.cq.workflow.exec;

import com.day.cq.workflow.metadata.MetaDataMap;

public interface WorkflowData {
    MetaDataMap getMetaDataMap();

    String getPayloadType();

    Object getPayload();
}
