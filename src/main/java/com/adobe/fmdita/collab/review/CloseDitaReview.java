/*
 * Workflow step that ends the review tied to the current workflow. It reads the review workflow's
 * id from this workflow's metadata, loads that workflow, and if its metadata names a project task
 * that is still active, completes the task with the "review-complete" action. The task is reached
 * through a TaskManager adapted from a resolver opened as the "fmdita-serviceuser" service user,
 * which try-with-resources closes when the step ends. Any failure is logged and swallowed, so the
 * calling workflow carries on.
 */
package com.adobe.fmdita.collab.review;

import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.granite.taskmanagement.TaskManager;
import com.adobe.granite.workflow.exec.Status;
import com.day.cq.workflow.WorkflowException;
import com.day.cq.workflow.WorkflowSession;
import com.day.cq.workflow.exec.WorkItem;
import com.day.cq.workflow.exec.Workflow;
import com.day.cq.workflow.exec.WorkflowProcess;
import com.day.cq.workflow.metadata.MetaDataMap;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service
@Properties ({
  @Property(name = "service.description", value = "Delete review tasks on a published DITAMAP and close review."),
	@Property(name = "process.label", value = "Close DITAMAP Review")
})
public class CloseDitaReview implements WorkflowProcess {


	protected final Logger log = LoggerFactory.getLogger(this.getClass());

	@Reference
	private ResourceResolverFactory resolverFactory;

	@Override
	public void execute(WorkItem item, WorkflowSession wfsession, MetaDataMap args) throws WorkflowException {
		try(ClosableResolver loggedInResolver = new ClosableResolver(resolverFactory, "fmdita-serviceuser")){
			final ResourceResolver resourceResolver = loggedInResolver.getResolver();
			MetaDataMap meta=item.getWorkflowData().getMetaDataMap();

			String reviewWorkflowId =meta.get("collabWorkflow", String.class);

			// An absent or empty collabWorkflow means no linked review, and the step does nothing.
			if(reviewWorkflowId!=null && !reviewWorkflowId.isEmpty()) {
			Workflow reviewWorkflow=wfsession.getWorkflow(reviewWorkflowId);

				MetaDataMap reviewMeta=reviewWorkflow.getWorkflowData().getMetaDataMap();
				// projectTask lives on the review workflow's metadata, not on this one, which is
				// why the review workflow is loaded first.
				String projectTask = reviewMeta.get("projectTask", String.class);

			if(projectTask!=null) {
				TaskManager tM = resourceResolver.adaptTo(TaskManager.class);
				// Only an ACTIVE task is completed, so running the step again after the task has
				// finished does not complete it a second time.
				if(tM.getTask(projectTask).getStatus()== Status.ACTIVE) {
					tM.completeTask(projectTask, "review-complete");
				}
			}

			}

		} catch (Exception e) {
			// Logging instead of rethrowing keeps the calling workflow going even when the review
			// workflow, task or service user cannot be reached.
			log.error("Failed to Close Review Tasks.", e);
		}
	}

	protected void bindResolverFactory(ResourceResolverFactory  resolverFactory )  {
		this.resolverFactory = resolverFactory;
	}

	protected void unbindResolverFactory(ResourceResolverFactory  resolverFactory) {
		if (this.resolverFactory == resolverFactory) {
			this.resolverFactory = null;
		}
	}
}
