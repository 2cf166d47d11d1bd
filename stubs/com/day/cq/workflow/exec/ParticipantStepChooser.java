// Stand-in for the host's API: chooses who a participant step is assigned to.
package com.day.cq.workflow.exec;

import com.day.cq.workflow.WorkflowException;
import com.day.cq.workflow.WorkflowSession;
import com.day.cq.workflow.metadata.MetaDataMap;

public interface ParticipantStepChooser {
    String getParticipant(WorkItem item, WorkflowSession session, MetaDataMap args) throws WorkflowException;
}
