/*
 * Workflow process step that passes the running workflow's metadata, its workflow id and the
 * "initiator" value from that metadata to ApprovalManager.CreateApproval. The SCR container
 * supplies ApprovalManager through the bind and unbind methods, so execute depends on the
 * reference being bound before the step runs.
 */
package com.adobe.fmdita.collab;

import com.adobe.fmdita.service.ApprovalManager;
import com.day.cq.workflow.WorkflowException;
import com.day.cq.workflow.WorkflowSession;
import com.day.cq.workflow.exec.WorkItem;
import com.day.cq.workflow.exec.WorkflowProcess;
import com.day.cq.workflow.metadata.MetaDataMap;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

@Component
@Service
@Properties({
        @Property(name = "service.description", value = "Create approval task on a published Topic."),
        @Property(name = "service.vendor", value = "Adobe"),
        @Property(name = "process.label", value = "Create Approval Task") })
public class CreateApprovalTask implements WorkflowProcess
{
    @Reference
    private ApprovalManager approvalManager;

    public void execute(WorkItem item, WorkflowSession wfsession, MetaDataMap args) throws WorkflowException
    {
        MetaDataMap metaDataMap = item.getWorkflowData().getMetaDataMap();
        // The initiator is read from the same metadata map passed as the first argument, so the
        // approval is tied to this workflow instance's id and whoever is recorded under
        // "initiator".
        approvalManager.CreateApproval(metaDataMap,item.getWorkflow().getId(),metaDataMap.get("initiator", String.class));
    }

    protected void bindApprovalManager(ApprovalManager approvalManager) {
        this.approvalManager = approvalManager;
    }

    protected void unbindApprovalManager(ApprovalManager approvalManager) {
        // Clears the field only when the departing service is the one currently held, so an unbind
        // that arrives after a newer bind leaves the newer service in place.
        if (this.approvalManager == approvalManager) {
            this.approvalManager = null;
        }
    }
}
