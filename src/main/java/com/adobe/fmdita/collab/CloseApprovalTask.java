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

/**
 * Registered as a workflow process step; "process.label" is the name shown when choosing the step
 * in a workflow model.
 */
@Component
@Service
@Properties({
        // The description mentions deleting the task, but this class only hands off to
        // ApprovalManager.CloseApproval, which does the actual work.
        @Property(name = "service.description", value = "Delete approval task on a published DITAMAP and close approval."),
        @Property(name = "process.label", value = "Close Approval Task")
})

/*
   This class handles execution of a component in a workflow.  The component's job
   is to close off the approval through the approval manager.
 */

public class CloseApprovalTask implements WorkflowProcess {

   // The approval manager performs the work so obtain a reference to it
   @Reference
   private ApprovalManager approvalManager;

   /**
    * The actual implementation of the execute method that is part of the WorkflowProcess interface.
    * The only data used is the workflow's MetaDataMap, which persists information throughout
    * the workflow, including information we can use to find a task that we previously created
    * in the workflow.
    * To do the work, we simply call into the implementation of the Approval Manager.
    *
    * @param item      the workflow item currently being processed
    * @param wfsession the wfsession for the current workflow (not used for this workflow step)
    * @param args      arguments possibly provided by the process step (not used for this workflow step)
    * @throws WorkflowException if the workflow step fails
    */

   public void execute(WorkItem item, WorkflowSession wfsession, MetaDataMap args) throws WorkflowException {
      // Passes the workflow-wide metadata map, so the step relies on earlier steps having stored
      // the task details there; the work item's payload is not read.
      approvalManager.CloseApproval(item.getWorkflowData().getMetaDataMap());
   }

   /**
    * Bind and unbind hooks for the injected ApprovalManager reference.
    */

   protected void bindApprovalManager(ApprovalManager approvalManager) {
      // Called by the component runtime when an ApprovalManager service becomes available.
      this.approvalManager = approvalManager;
   }

   protected void unbindApprovalManager(ApprovalManager approvalManager) {
      // Clears the field only if the service being unbound is the one currently held, so unbinding
      // an old reference after a replacement is bound leaves the new one in place.
      if (this.approvalManager == approvalManager) {
         this.approvalManager = null;
      }
   }
}
