// Stand-in for the host's API: hands out a workflow session for a repository session.
package com.day.cq.workflow;

import javax.jcr.Session;

public interface WorkflowService {
    WorkflowSession getWorkflowSession(Session session);
}
