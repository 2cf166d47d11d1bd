/*
 * Runs as a workflow step under a service-user resolver. It reads the review's settings from the
 * work item's metadata and creates one notification task for each user behind the comma-separated
 * assignee list. It then creates one closing task for the initiator in the project's own task
 * manager. The notification task ids are joined into one string, which is stored on the closing
 * task, in the workflow metadata and on the review node; the review node is then saved through the
 * session. Any exception, including a failed service login, is logged and not rethrown, so the
 * step itself never fails.
 */
package com.adobe.fmdita.collab.review;

import com.adobe.fmdita.collab.CollabUtil;
import com.adobe.fmdita.collab.Constants;
import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ReviewDataManager;
import com.adobe.fmdita.common.State;
import com.adobe.granite.taskmanagement.Task;
import com.adobe.granite.taskmanagement.TaskManager;
import com.day.cq.workflow.WorkflowException;
import com.day.cq.workflow.WorkflowSession;
import com.day.cq.workflow.exec.WorkItem;
import com.day.cq.workflow.exec.WorkflowProcess;
import com.day.cq.workflow.metadata.MetaDataMap;

import java.util.Collections;
import java.util.Iterator;

import javax.jcr.Session;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.Group;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Workflow step "Create Review Tasks", run after Create Review in a project's review: one
 * review-task-notification task per reviewer (groups expanded to their users) and the project's
 * review-task for the initiator, completed with "review-complete" to close the review. Their ids
 * go into the workflow and review metadata as projectTask and taskIds.
 */
@Component
@Service
@Properties({ @Property(name = "service.description", value = "Create Review Tasks."),
        @Property(name = "service.vendor", value = "Adobe"),
        @Property(name = "process.label", value = "Create Review Tasks") })
public class CreateReviewTasks implements WorkflowProcess {

    protected final Logger log = LoggerFactory.getLogger(this.getClass());

    // Set and cleared by the component runtime through bindResolverFactory and
    // unbindResolverFactory.
    @Reference
    private ResourceResolverFactory resolverFactory;

    @Override
    public void execute(WorkItem item, WorkflowSession wfsession, MetaDataMap args) throws WorkflowException {
        // The resolver is closed when the block ends, on the early return as well as after a
        // failure.
        try (ClosableResolver loggedInResolver = new ClosableResolver(resolverFactory, "fmdita-serviceuser")) {
            ResourceResolver resolver = loggedInResolver.getResolver();
            MetaDataMap meta = item.getWorkflowData().getMetaDataMap();
            String projectPath = meta.get("projectPath", String.class);
            // Without a project path there is no project task manager to hold the closing task, so
            // no task at all is created.
            if (projectPath == null) {
                log.error("Review has no project. Cannot create review tasks.");
                return;
            }
            // This session reads and writes the review node, and it is the one saved at the end of
            // the step.
            Session session = resolver.adaptTo(Session.class);
            State state = new State(session);
            ReviewDataManager dataManager = new ReviewDataManager();
            String reviewId = meta.get("rId", String.class);
            // Empty JSON when no review node has this id.
            JSONObject metadata = dataManager.getMetadata(reviewId, state);
            String title = meta.get("title", String.class);
            String description = meta.get("description", String.class);
            String deadline = meta.get("deadline", String.class);
            // A link with wcmmode=disabled; it becomes the content path of every task created
            // below.
            String reviewPage = dataManager.getReviewPage(metadata, true);

            TaskManager tM = resolver.adaptTo(TaskManager.class);
            UserManager userManager = resolver.adaptTo(UserManager.class);
            String reviewGroup = meta.get("assignee", String.class);
            String taskIds = "";
            // A null assignee becomes "", which split turns into one empty id. Ids are not
            // trimmed, so "a, b" looks up "a" and " b".
            for (String reviewer : (reviewGroup == null ? "" : reviewGroup).split(",")) {
                Authorizable auth = userManager.getAuthorizable(reviewer);
                // Ids that match no user or group are skipped without a message.
                if (auth == null) {
                    continue;
                }
                // A group is expanded through getMembers; a single user is wrapped in a one-item
                // iterator so both cases share the loop.
                Iterator<Authorizable> users = auth.isGroup() ? ((Group) auth).getMembers() : Collections.singletonList(auth).iterator();
                while (users.hasNext()) {
                    Authorizable user = users.next();
                    // Member entries that are themselves groups get no task.
                    if (user.isGroup()) {
                        continue;
                    }
                    // No check for duplicates is made, so a user named directly and also through a
                    // group receives two notification tasks.
                    Task t = tM.createTask(tM.getTaskManagerFactory().newTask(Constants.REVIEW_TASK_NOTIFICATION));
                    t.setName(title);
                    t.setDescription(description);
                    t.setContentPath(reviewPage);
                    t.setCurrentAssignee(user.getID());
                    t.setProperty("rId", reviewId);
                    ReviewUtils.setDueDate(t, deadline);
                    // Each id is followed by a bar, so tasks t1 and t2 give "t1|t2|". With no
                    // tasks the value stays the empty string.
                    taskIds = taskIds + t.getId() + "|";
                    tM.saveTask(t);
                }
            }

            // The closing task goes to the project's task manager, while the notification tasks
            // above use the resolver's task manager.
            TaskManager projectTaskManager = CollabUtil.getProjectTaskManager(resolver, resolver.getResource(projectPath));
            Task projectTask = projectTaskManager.createTask(projectTaskManager.getTaskManagerFactory().newTask(Constants.REVIEW_TASK_TYPE));
            projectTask.setName("Close Review - " + title);
            projectTask.setDescription(description);
            projectTask.setContentPath(reviewPage);
            projectTask.setCurrentAssignee(meta.get(Constants.INITIATOR, String.class));
            // The closing task offers this single action and no other.
            projectTask.setActions(Collections.singletonList(
                    projectTaskManager.getTaskManagerFactory().newTaskAction(Constants.REVIEW_TASK_ACTION_COMPLETE)));
            projectTask.setProperty("rId", reviewId);
            // The task records the workflow instance id, the project path and the reviewer task
            // ids, all next to the review id.
            projectTask.setProperty("RevWf", item.getWorkflow().getId());
            projectTask.setProperty("projectPath", projectPath);
            projectTask.setProperty("taskIds", taskIds);
            // The deadline is stored as a raw property and is also passed to
            // ReviewUtils.setDueDate.
            projectTask.setProperty(Constants.TASK_DUE_DATE, deadline);
            ReviewUtils.setDueDate(projectTask, deadline);
            projectTaskManager.saveTask(projectTask);

            // The workflow metadata and the review metadata receive the same two values.
            meta.put("projectTask", projectTask.getId());
            meta.put("taskIds", taskIds);
            metadata.put("projectTask", projectTask.getId());
            metadata.put("taskIds", taskIds);
            // Every key of the metadata is written back, not only the two new ones. This changes
            // the session only, and the save on the next line persists it.
            dataManager.setMetadata(reviewId, metadata, state);
            session.save();
        } catch (Exception e) {
            log.error("Failed to create review tasks ", e);
        }
    }

    protected void bindResolverFactory(ResourceResolverFactory resolverFactory) {
        this.resolverFactory = resolverFactory;
    }

    // The field is cleared only when the departing factory is the one held, so a newer binding is
    // kept.
    protected void unbindResolverFactory(ResourceResolverFactory resolverFactory) {
        if (this.resolverFactory == resolverFactory) {
            this.resolverFactory = null;
        }
    }
}
