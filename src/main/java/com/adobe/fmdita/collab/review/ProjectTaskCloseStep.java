/*
 * Workflow step that checks whether the payload path points to a completed review task. If the
 * task records a review workflow in RevWf, that ID is copied into the workflow metadata as
 * reviewWorkflows and saved; for any other JCR-path payload the workflow is terminated. Payloads
 * of other types are left alone and the workflow continues. execute only opens the service-user
 * resolver and logs exceptions, while closeProjectTask does the work.
 */
package com.adobe.fmdita.collab.review;

import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ClosableResourceFactory;
import com.day.cq.workflow.WorkflowException;
import com.day.cq.workflow.WorkflowSession;
import com.day.cq.workflow.exec.WorkItem;
import com.day.cq.workflow.exec.WorkflowData;
import com.day.cq.workflow.exec.WorkflowProcess;
import com.day.cq.workflow.metadata.MetaDataMap;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.framework.Constants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service
@Properties({@Property(name=Constants.SERVICE_DESCRIPTION, value="Close Review Task associated with a project."),
	@Property(name=Constants.SERVICE_VENDOR, value="Adobe"),
	@Property(name="process.label", value="Close Project Review Task")})

public class ProjectTaskCloseStep implements WorkflowProcess{
    @Reference
    private ClosableResourceFactory closableResourceFactory;

    protected final Logger log = LoggerFactory.getLogger(this.getClass());

    @Override
    public void execute(WorkItem workItem, WorkflowSession wfSession, MetaDataMap metaDataMap) {
        WorkflowData workflowData = workItem.getWorkflowData();

        // The resolver is closed on every path. Any exception is logged here with an empty
        // message, including a null-node failure when the payload does not adapt to a node.
        try(ClosableResolver loggedInResolver = closableResourceFactory.getResolver("fmdita-serviceuser")) {
            closeProjectTask(workItem, wfSession, workflowData, loggedInResolver);
        } catch (Exception e) {
            log.error("", e);
        }
    }

    void closeProjectTask(WorkItem workItem, WorkflowSession wfSession, WorkflowData workflowData, ClosableResolver loggedInResolver)
            throws RepositoryException, WorkflowException {
        ResourceResolver resolver = loggedInResolver.getResolver();
        if ((workflowData.getPayloadType()).equals("JCR_PATH")) {

            String projectTaskPath = workflowData.getPayload().toString();
            // Find task path
            Resource resource = resolver.resolve(projectTaskPath);
            Node node = (resource.adaptTo(Node.class));
            // All four checks must hold: the node is a granite:Task of type review-task, its
            // status is COMPLETE, and it has a RevWf property. Missing any one, for example a
            // review task whose status is not yet COMPLETE, terminates the workflow.
            if(node.hasProperty("jcr:primaryType") && node.getProperty("jcr:primaryType").getString().equals("granite:Task")
                    && node.hasProperty("taskTypeName") && node.getProperty("taskTypeName").getString().equals("review-task")
                    && node.hasProperty("status") && node.getProperty("status").getString().equals("COMPLETE")
                    && node.hasProperty("RevWf")) {
                String revWfId = node.getProperty("RevWf").getString();
                workflowData.getMetaDataMap().put("reviewWorkflows", revWfId);

                Session session = resolver.adaptTo(Session.class);
                // The metadata change is written through the workflow session first. The
                // repository session is then refreshed, keeping pending changes, and saved.
                wfSession.updateWorkflowData(workItem.getWorkflow(), workflowData);
                session.refresh(true);
                session.save();
            }
            else {
                wfSession.terminateWorkflow(workItem.getWorkflow());
            }
        }
    }

    protected void bindClosableResourceFactory(ClosableResourceFactory closableResourceFactory) {
        this.closableResourceFactory = closableResourceFactory;
    }

    // The field is cleared only if it still holds the instance being unbound, so a replacement
    // that was bound first is kept.
    protected void unbindClosableResourceFactory(ClosableResourceFactory closableResourceFactory) {
        if(this.closableResourceFactory == closableResourceFactory) {
            this.closableResourceFactory = null;
        }
    }
}
