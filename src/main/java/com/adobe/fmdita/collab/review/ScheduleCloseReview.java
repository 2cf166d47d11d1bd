/*
 * Workflow step that defers review closure: execute computes a fire time, schedules a one-shot job
 * through JobScheduler and records the job id for later lookup. The fire time is the metadata's
 * absoluteTime, or the current time when that is absent, plus two seconds. When the job runs, it
 * opens its own service-user resolver and starts the close-review workflow model, passing this
 * workflow's id as collabWorkflow. Scheduling and job failures are logged and not rethrown, so
 * this step does not fail the calling workflow.
 */
package com.adobe.fmdita.collab.review;

import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ClosableResourceFactory;
import com.adobe.fmdita.common.ReviewDataManager;
import com.adobe.fmdita.common.State;
import com.adobe.fmdita.service.AEMVars;
import com.adobe.fmdita.service.JobScheduler;
import com.day.cq.workflow.WorkflowException;
import com.day.cq.workflow.WorkflowService;
import com.day.cq.workflow.WorkflowSession;
import com.day.cq.workflow.exec.WorkItem;
import com.day.cq.workflow.exec.WorkflowData;
import com.day.cq.workflow.exec.WorkflowProcess;
import com.day.cq.workflow.metadata.MetaDataMap;
import com.day.cq.workflow.model.WorkflowModel;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.jcr.Session;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.commons.scheduler.Job;
import org.apache.sling.commons.scheduler.JobContext;
import org.apache.sling.jcr.api.SlingRepository;
import org.osgi.framework.Constants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Workflow process that schedules a job which starts the close-review workflow.
 */
@Component
@Service
@Properties({
        @Property(name = Constants.SERVICE_DESCRIPTION, value = "Schedule job to close review."),
        @Property(name = Constants.SERVICE_VENDOR, value = "Adobe"),
        @Property(name = "process.label", value = "Schedule Job to close review")})

public class ScheduleCloseReview implements WorkflowProcess {
    private static final long IN_REVIEW = 1L;
    protected final Logger log = LoggerFactory.getLogger(this.getClass());
    @Reference
    protected SlingRepository repository;

    @Reference
    private WorkflowService workflowService;

    @Reference
    private ResourceResolverFactory resolverFactory;

    @Reference
    private JobScheduler scheduler;

    @Reference
    private AEMVars aemVars;

    @Reference
    private ClosableResourceFactory closableResourceFactory;

    javax.jcr.Session session = null;

    public void execute(WorkItem item, WorkflowSession wfsession, MetaDataMap args) throws WorkflowException {
        // The resolver is closed when execute returns, so its session serves only the metadata
        // write below and is not used by the job.
        try (ClosableResolver loggedInResolver = closableResourceFactory.getResolver("fmdita-serviceuser")) {
            ResourceResolver resolver = loggedInResolver.getResolver();
            MetaDataMap meta = item.getWorkflowData().getMetaDataMap();

            // Without workflow metadata there is no rId or absoluteTime, so nothing is scheduled.
            if(meta == null){
                log.error("Workflow metadata null. Cannot proceed with review.");
                return;
            }

            Session session = resolver.adaptTo(Session.class);
            String wfID = item.getWorkflow().getId();

            final long delay = 2000;
            long absoluteTime = System.currentTimeMillis();

            // absoluteTime is treated as epoch milliseconds, since it feeds Date.setTime in place
            // of currentTimeMillis. A non-numeric value makes Long.valueOf throw
            // NumberFormatException, which the outer catch logs, so no job is scheduled.
            Object absoluteTimeObj = meta.get("absoluteTime");

            if (absoluteTimeObj != null) {
                String absoluteTimeStr = absoluteTimeObj.toString();
                absoluteTime = Long.valueOf(absoluteTimeStr);
            }

            // The fire date is absoluteTime plus the 2000 ms delay; for example, absoluteTime
            // 1000000 gives a job at 1002000.
            Date fireDate = new Date();
            fireDate.setTime(absoluteTime + delay);
            // The job is scheduled with an empty configuration map.
            Map<String, Serializable> config = new HashMap<String, Serializable>();
            Job job = new Job() {
                @Override
                public void execute(final JobContext jobContext) {
                    // The job runs after execute has closed its resolver, so it logs in again as
                    // the service user; any failure here is only logged.
                    try (ClosableResolver loggedInResolver = new ClosableResolver(resolverFactory, "fmdita-serviceuser")) {
                        ResourceResolver resolver = loggedInResolver.getResolver();
                        Session session = resolver.adaptTo(Session.class);
                        WorkflowSession wfSession = workflowService.getWorkflowSession(session);

                        // The new workflow gets an empty JCR_PATH payload, so its only link to
                        // this review is the collabWorkflow metadata holding wfID, captured from
                        // the enclosing execute.
                        WorkflowData newWFData = wfSession.newWorkflowData("JCR_PATH", "");
                        // The model path is resolved through AEMVars rather than used as a
                        // literal.
                        WorkflowModel newWFModel = wfSession.getModel(aemVars.getWorkflowModel("/models/close-review"));
                        newWFData.getMetaDataMap().put("operation", "AEM_REVIEW");
                        newWFData.getMetaDataMap().put("collabWorkflow", wfID);

                        wfSession.startWorkflow(newWFModel, newWFData);
                    } catch (Exception ex) {
                        log.error("Failed to start Review Closure Workflow.", ex);
                    }
                }
            };

            try {
                // The returned job id is stored in the workflow and review metadata as
                // reviewClosureJobId, where a deadline change finds it. If scheduling throws, the id
                // is not stored and the error is logged.
                String jobId = this.scheduler.Schedule(job, config, fireDate, "close-review", "collaboration");
                meta.put("reviewClosureJobId", jobId);
                String rId = meta.get("rId", String.class);
                State state = new State(session);
                ReviewDataManager dataManager = new ReviewDataManager();
                // JSONObject.put returns the same object, so the review metadata is read, given
                // the job id and written back in one statement; session.save then persists it.
                dataManager.setMetadata(rId, dataManager.getMetadata(rId, state).put("reviewClosureJobId", jobId), state);
                session.save();
            } catch (Exception ex) {
                log.error("Failed to schedule job for review closure ", ex);
            }
        } catch (Exception e) {
            log.error("Failed to schedule job for review closure ", e);
        }
    }

    // Each unbind clears its field only if it still holds the instance being removed, so a
    // replacement that was bound first is not wiped.
    protected void bindRepository(SlingRepository repository) {
        this.repository = repository;
    }

    protected void unbindRepository(SlingRepository repository) {
        if (this.repository == repository) {
            this.repository = null;
        }
    }

    protected void bindWorkflowService(WorkflowService workflowService) {
        this.workflowService = workflowService;
    }

    protected void unbindWorkflowService(WorkflowService service) {
        if (this.workflowService == service) {
            this.workflowService = null;
        }
    }

    protected void bindResolverFactory(ResourceResolverFactory resolverFactory) { this.resolverFactory = resolverFactory; }

    protected void unbindResolverFactory(ResourceResolverFactory factory) {
        if (this.resolverFactory == factory) this.resolverFactory = null;
    }

    protected void bindScheduler( JobScheduler scheduler ) { this.scheduler = scheduler; }

    protected void unbindScheduler( JobScheduler scheduler ) {
        if (this.scheduler == scheduler) this.scheduler = null;
    }

    protected void bindAemVars( AEMVars aemVars ) { this.aemVars = aemVars; }

    protected void unbindAemVars( AEMVars vars ) {
        if (this.aemVars == vars) this.aemVars = null;
    }

    protected void bindClosableResourceFactory( ClosableResourceFactory closableResourceFactory ) { this.closableResourceFactory = closableResourceFactory; }

    protected void unbindClosableResourceFactory( ClosableResourceFactory factory ) {
        if (this.closableResourceFactory == factory) this.closableResourceFactory = null;
    }
}
