// Stand-in for the host's API: a workflow model, known by its id.
package com.day.cq.workflow.model;

public interface WorkflowModel {
    String getId();
}
