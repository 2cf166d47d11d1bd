/*
 * Workflow process step that sets up a review from the workflow metadata: it creates a review
 * node, grants access to the reviewers and the initiator, and marks the reviewed topics (and the
 * ditamap, for map reviews) as In-Review. execute drives the flow under a service-user resolver.
 * prepareReviewMetadata builds the review node and returns its users child, setPermissions and
 * addInitiator fill that child and assign permissions, and the docstate update follows.
 * prepareReviewMetadata also adds rId, wfId and absoluteTime to the metadata map before execute
 * pushes the workflow data back. Most failures are logged rather than rethrown.
 */
package com.adobe.fmdita.collab.review;

import com.adobe.fmdita.collab.CollabUtil;
import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.NodeHolder;
import com.adobe.fmdita.common.ReviewDataManager;
import com.adobe.fmdita.common.State;
import com.adobe.fmdita.common.TopicReviewData;
import com.adobe.fmdita.common.TopicReviewUtils;
import com.adobe.fmdita.common.UtilConstants;
import com.adobe.fmdita.profiles.states.ProfileService;
import com.adobe.fmdita.service.ReviewManager;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.concrete.PathConverter;
import com.adobe.granite.security.user.UserPropertiesManager;
import com.day.cq.workflow.WorkflowException;
import com.day.cq.workflow.WorkflowService;
import com.day.cq.workflow.WorkflowSession;
import com.day.cq.workflow.exec.WorkItem;
import com.day.cq.workflow.exec.Workflow;
import com.day.cq.workflow.exec.WorkflowProcess;
import com.day.cq.workflow.metadata.MetaDataMap;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.Query;
import org.apache.jackrabbit.api.security.user.QueryBuilder;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.jcr.api.SlingRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The process.label value is the name under which this step is offered when building a workflow
 * model.
 */
@Component
@Service
@Properties({ @Property(name = "service.description", value = "Create Review."),
        @Property(name = "service.vendor", value = "Adobe"),
        @Property(name = "process.label", value = "Create Review") })
public class CreateReview implements WorkflowProcess {

    protected final Logger log = LoggerFactory.getLogger(this.getClass());
    // Named performance logger, written to only by the CREATE_REVIEW timing line in execute.
    protected final Logger perfLogger = LoggerFactory.getLogger("com.adobe.fmdita.perf");

    @Reference
    protected SlingRepository repository;

    @Reference
    private WorkflowService workflowService;

    @Reference
    private ResourceResolverFactory resolverFactory;

    @Reference
    private ReviewManager reviewManager;

    // Empty hook called after the standard properties are copied onto the review node and before
    // topic events are added, so an overriding subclass can copy extra workflow data onto the
    // node.
    protected void copyDataFromWokflow(MetaDataMap data, final NodeHolder reviewNode) {
    }

    @Override
    public void execute(WorkItem item, WorkflowSession wfsession, MetaDataMap args) throws WorkflowException {
        // The service-user resolver is closed by try-with-resources on every path, including the
        // early return for null metadata.
        try (ClosableResolver loggedInResolver = new ClosableResolver(resolverFactory, "fmdita-serviceuser")) {
            ResourceResolver resolver = loggedInResolver.getResolver();
            MetaDataMap meta = item.getWorkflowData().getMetaDataMap();
            if (meta == null) {
                log.error("Workflow metadata null. Cannot proceed with review.");
                return;
            }
            String orgTopics = meta.get("orgTopics", String.class);
            // orgTopics is a pipe-separated list, and the pipe is escaped because split takes a
            // regex, so "a.dita|b.dita" gives two entries. A missing orgTopics value throws here
            // and is caught by the outer handler, so no review is created.
            String[] orgTopicsList = orgTopics.split("\\|");
            String versionJSON = meta.get(UtilConstants.VERSION_JSON, String.class);
            TopicReviewData reviewData = TopicReviewUtils.getInReviewTopics(orgTopicsList, versionJSON);
            String[] inReviewList = reviewData.inReviewTopics;
            String[] inReviewIndices = reviewData.inReviewIndices;
            final Session session = resolver.adaptTo(Session.class);
            final State state = new State(session);
            final String wfID = item.getWorkflow().getId();
            // A null result means the review node could not be built; permissions are then
            // skipped, but the docstate update below still runs.
            final NodeHolder usersNode = prepareReviewMetadata(meta, inReviewList, inReviewIndices, wfID, state, session);
            if (usersNode != null) {
                setPermissions(meta, resolver, usersNode, wfID, session);
            }
            try {
                PathConverter pc = PathConverter.getinstance(session);
                //Set docstate to In-Review
                for (int i = 0; i < inReviewList.length; i++) {
                    com.adobe.fmdita.uuid.Reference reference = ReferenceFactory.getInstance().getReference(null, inReviewList[i]);
                    inReviewList[i] = reference.accept(pc).getString();
                }
                ProfileService.setdocstates(inReviewList,"In-Review", session);

                // If this is a ditamap, set docstate to In-Review
                Boolean isDitamap = meta.get("isDitamap", Boolean.class);
                // A null isDitamap counts as false, so only map reviews mark the ditamap itself.
                if (isDitamap != null && isDitamap) {
                    String ditamap = meta.get("ditamap", String.class);
                    com.adobe.fmdita.uuid.Reference reference = ReferenceFactory.getInstance().getReference(null, ditamap);
                    ditamap = reference.accept(pc).getString();
                    ProfileService.setdocstates(new String[]{ditamap},"In-Review", session);
                }
            } catch (Exception e) {
                // A docstate failure is logged and does not stop the workflow data from being
                // written and the session saved below.
                log.error("Unable to set docstate due to ", e);
            }

            Long startTime = meta.get("startTime", Long.class);
            // startTime is optional; without it no timing line is logged.
            if (startTime != null) {
                long elapsedTime = System.currentTimeMillis() - startTime;
                perfLogger.info("CREATE_REVIEW : {} ms", elapsedTime);
            }
            Workflow workflow = item.getWorkflow();
            // refresh(true) keeps this session's pending changes while picking up changes already
            // saved elsewhere. The workflow's data is then pushed through the workflow session
            // before the repository session is saved.
            session.refresh(true);
            wfsession.updateWorkflowData(workflow, workflow.getWorkflowData());
            session.save();
            resolver.close();
        } catch (Exception e) {
            log.error("Failed to create review ", e);
        }
    }

    // assignee is a comma-separated list of user or group IDs, and a missing value becomes a
    // single empty ID. Groups are expanded into their members, users are kept as they are, and the
    // collected list goes to addInitiator, which does the permission and metadata writes. No
    // deduplication happens, so a user named directly and also through a group appears twice.
    public void setPermissions(MetaDataMap meta, final ResourceResolver resolver, final NodeHolder usersNode,
            final String wfID, Session session) {
        final UserManager userManager = resolver.adaptTo(UserManager.class);
        String reviewGroup = meta.get("assignee", String.class);
        reviewGroup = (reviewGroup == null) ? "" : reviewGroup;
        String[] reviewList = reviewGroup.split(",");
        final List<Authorizable> authorizers = new ArrayList<>();

        for (String reviewer : reviewList) {
            try {
                Authorizable auth = userManager.getAuthorizable(reviewer);
                // Skip reviewers that do not resolve to a user or group
                if (auth == null) {
                    continue;
                }
                // A group contributes its members rather than itself.
                if (auth.isGroup()) {
                    final String groupName = reviewer;
                    Iterator<Authorizable> members = userManager.findAuthorizables(new Query() {
                        public <T> void build(QueryBuilder<T> builder) {
                            // With declaredOnly set to false the query also matches members
                            // reached through nested groups, so indirect members become reviewers
                            // too.
                            builder.setScope(groupName, false);
                        }
                    });
                    while (members.hasNext()) {
                        authorizers.add(members.next());
                    }
                } else {
                    authorizers.add(auth);
                }
            } catch (RepositoryException e) {
                // A lookup failure drops only this reviewer; the remaining entries are still
                // processed.
                log.error("Unable to addPermission for review due to {}", e.getMessage());
            }
        }
        addInitiator(userManager, meta, authorizers, resolver, usersNode, session, wfID);
    }

    // Appends the initiator to the reviewer list, then makes two full passes over it: first
    // assigning each user permission on the workflow, then writing each user's metadata under
    // usersNode. A per-user failure is logged and skipped. A failure while looking up the
    // initiator jumps to the outer handler before either pass, so no reviewer gets permissions or
    // metadata either.
    private void addInitiator(UserManager userManager, MetaDataMap meta, List<Authorizable> authorizers, ResourceResolver resolver, NodeHolder usersNode, Session session, String wfID) {
        try {
            //Add the review initiator always
            Authorizable authReviewInitiator = userManager.getAuthorizable(meta.get("initiator", String.class));
            authorizers.add(authReviewInitiator);
            for (Iterator<Authorizable> result = authorizers.listIterator(); result.hasNext(); ) {
                Authorizable user = result.next();
                try {
                    CollabUtil.assignPermissiontoUser(user, wfID, session, true);
                } catch (Exception e) {
                    log.error("Unable to assignPermissiontoUser due to {}", e.getMessage());
                }
            }
            // This pass starts only after every permission attempt, so metadata is written even
            // for users whose permission step failed.
            for (Authorizable user : authorizers) {
                try {
                    CollabUtil.addUserMetadata(user, resolver.adaptTo(UserPropertiesManager.class), usersNode.getJcrNode());
                } catch (Exception e) {
                    log.error("Unable to addUserMetadata due to {}", e.getMessage());
                }
            }
        } catch (Exception e) {
            log.error("Unable to addInitiator due to {}", e.getMessage());
        }

    }

    // Builds the review node in a fixed order. The metadata map gains rId, wfId and absoluteTime
    // before setReviewMetadata runs, so those keys are copied onto the node too. All changes are
    // saved once through state at the end. Any exception returns null, which execute treats as
    // having no users node.
    private NodeHolder prepareReviewMetadata(MetaDataMap meta, String[] inReviewTopics, String[] inReviewIndices,
            String wfID, State state, Session session) {
        try {
            ReviewDataManager manager = new ReviewDataManager();
            NodeHolder reviewNode = manager.createReview(state);
            String reviewId = reviewNode.getString("rId");
            // Review page URL that carries the generated review ID as its rId query parameter; an
            // ID R1 gives page.html?rId=R1.
            String reviewPage = "/libs/fmdita/clientlibs/xmleditor_review/page.html?" + "rId=" + reviewId;
            String reviewDeadline = meta.get("deadline", String.class);
            NodeHolder usersNode = reviewNode.addNode("users");

            meta.put("rId", reviewId);
            Date deadline = CollabUtil.FormatDeadline(reviewDeadline);
            meta.put("wfId", wfID);
            // absoluteTime is the parsed deadline in epoch milliseconds.
            meta.put("absoluteTime", deadline.getTime());

            setReviewMetadata(meta, reviewNode);
            copyDataFromWokflow(meta, reviewNode);
            reviewManager.addTopicEventsNode(inReviewTopics, inReviewIndices, reviewId, reviewNode, state);
            setDitamapProperties(meta, reviewId, reviewNode, state);
            reviewNode.setProperty("reviewPage", reviewPage);
            state.save();
            return usersNode;
        } catch (Exception e) {
            log.error("Failed to prepareReviewMetadata ", e);
            return null;
        }
    }

    // Copies only keys that exist in the map, reading each list with its own type. Keys outside
    // the three lists are never stored. Numeric values such as startTime and absoluteTime are in
    // the string list, so they are read and stored as strings.
    public void setReviewMetadata(MetaDataMap meta, NodeHolder reviewNode) {
        String[] strProperties = new String[] { "operation", "versionJson", "payloadJson", "deadline", "assignee",
                "title", "description", "notifyViaEmail", "projectPath", "startTime", "asset", "initiator", "orgTopics",
                "wfId", "absoluteTime", "ditamap", "reviewVersion", "ditamapHierarchy", "rootMap" };
        String[] longProperties = new String[] { "status" };
        String[] boolProperties = new String[] { "allowAllReviewers", "isDitamap" };

        for (String property : strProperties) {
            if (meta.containsKey(property)) {
                String value = meta.get(property, String.class);
                reviewNode.setProperty(property, value);
            }
        }

        for (String property : boolProperties) {
            if (meta.containsKey(property)) {
                Boolean value = meta.get(property, Boolean.class);
                reviewNode.setProperty(property, value);
            }
        }

        for (String property : longProperties) {
            if (meta.containsKey(property)) {
                Long value = meta.get(property, Long.class);
                reviewNode.setProperty(property, value);
            }
        }
    }

    public void setDitamapProperties(MetaDataMap meta, String reviewId, NodeHolder reviewNode, State state) {
        Boolean isDitamap = meta.get("isDitamap", Boolean.class);
        // For map reviews, the ditamap property set in setReviewMetadata is written again here,
        // and ReviewManager updates the map's node with the review ID.
        if (isDitamap!=null && isDitamap) {
            String ditamap = meta.get("ditamap", String.class);
            reviewNode.setProperty("ditamap", ditamap);
            reviewManager.updateTopicJcrNode(ditamap, reviewId, state);
        }
    }

    protected void bindRepository(SlingRepository repository) {
        this.repository = repository;
    }

    // The field is cleared only if it still holds the instance being unbound, so a replacement
    // that was bound first is kept.
    protected void unbindRepository(SlingRepository repository) {
        if (this.repository == repository) {
            this.repository = null;
        }
    }

    protected void bindWorkflowService(WorkflowService workflowService) {
        this.workflowService = workflowService;
    }

    // Same guard as for the repository: a newer bound service is not cleared.
    protected void unbindWorkflowService(WorkflowService workflowService) {
        if (this.workflowService == workflowService) {
            this.workflowService = null;
        }
    }

    protected void bindResolverFactory(ResourceResolverFactory resolverFactory) {
        this.resolverFactory = resolverFactory;
    }

    // Same guard: only the instance being unbound is cleared.
    protected void unbindResolverFactory(ResourceResolverFactory resolverFactory) {
        if (this.resolverFactory == resolverFactory) {
            this.resolverFactory = null;
        }
    }

    protected void bindReviewManager(ReviewManager reviewManager) {
        this.reviewManager = reviewManager;
    }

    // Same guard, so a replacement review manager bound first survives.
    protected void unbindReviewManager(ReviewManager reviewManager) {
        if (this.reviewManager == reviewManager) {
            this.reviewManager = null;
        }
    }
}
