/*
 * Tests the approval side end to end on the shared host. Each test builds a fresh Fixture and
 * starts an approval through its workflow model. It then drives ApprovalManagerImpl, the close
 * step, the completion listener or the participant chooser, and checks the resulting tasks,
 * repository properties and mails. Actions run through per-user resolvers for the initiator or
 * member, and checks read state back through admin resolvers. Because every name carries the
 * Fixture's own number, tests do not clash on the shared host.
 */
package com.adobe.fmdita.collab;

import static com.adobe.fmdita.collab.Fixture.HOST;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.granite.taskmanagement.Filter;
import com.adobe.granite.taskmanagement.Task;
import com.adobe.granite.taskmanagement.TaskManager;
import com.adobe.granite.workflow.exec.Status;
import com.day.cq.workflow.JcrWorkflowService;
import com.day.cq.workflow.metadata.SimpleMetaDataMap;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.jcr.LoginException;
import javax.jcr.Session;
import javax.jcr.observation.EventIterator;

import org.apache.jackrabbit.commons.iterator.EventIteratorAdapter;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.jcr.api.SlingRepository;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;


class ApprovalJobsTest {
    /**
     * Obtained from the shared host, so state persists across tests; only the per-Fixture names
     * keep them apart.
     */
    private final ApprovalManagerImpl approvals = HOST.get(ApprovalManagerImpl.class);

    @Test
    void createApprovalAssignsATaskGrantsRightsMailsAndMarksTheTopics() throws Exception {
        Fixture f = new Fixture();
        String taskId = f.approval();
        Task task = Fixture.task(taskId);
        assertEquals(f.member, task.getCurrentAssignee());
        // The task opens the approval page with its own task id and index 0.
        assertEquals("/libs/fmdita/approval/doapproval.html?taskId=" + taskId + "&idx=0", task.getContentPath());
        assertEquals(f.initiator, task.getProperty("initiator"));
        // The parent project task id comes from the workflow metadata key projectTask. That task
        // must stay with the initiator and list the approval task in taskIds.
        Task parent = Fixture.task(f.meta("projectTask"));
        assertEquals(f.initiator, parent.getCurrentAssignee());
        assertEquals(taskId, parent.getProperty("taskIds"));
        String wfId = f.workflow.getId();
        // The property name is built from the workflow id with each '/' turned into '_' and
        // "_tasks" appended. For example, "/var/workflow/instances/w1" gives
        // "_var_workflow_instances_w1_tasks".
        String taskProperty = f.topicB + "/jcr:content/" + wfId.replace('/', '_') + "_tasks";
        assertEquals(taskId, Fixture.property(taskProperty));
        assertEquals("1", Fixture.property(f.topicB + "/jcr:content/status"));
        assertTrue(Fixture.mailsTo(f.member).get(0).startsWith("Approval: Approval " + f.n));
        // Fixture.approval sets the deadline with deadline(17, 0) in local time, so the mail text
        // shows it at 17:00 on that day.
        assertTrue(Fixture.mailsTo(f.member).get(0).contains("15 March, 2030 17:00 hrs"));
        try (ResourceResolver member = HOST.resolverFor(f.member)) {
            // hasPermission checks a path under the workflow metadata that need not exist. This
            // proves the member was granted set-property rights there.
            assertTrue(member.adaptTo(Session.class).hasPermission(wfId + "/metaData/x", Session.ACTION_SET_PROPERTY));
        }
    }

    @Test
    void approvingAndRejectingTopicsRecordsTheDecisionMailsAndNotifiesTheInitiator() throws Exception {
        Fixture f = new Fixture();
        String taskId = f.approval();
        try (ResourceResolver member = HOST.resolverFor(f.member)) {
            // The index string is the topic's position in orgTopics: "0" is topic A and "1" is
            // topic B.
            assertTrue(approvals.SetTopicApprovalStatus(member, taskId, true, "Fine", "0"));
        }
        try (ResourceResolver member = HOST.resolverFor(f.member)) {
            assertTrue(approvals.SetTopicApprovalStatus(member, taskId, false, "Wrong", "1"));
        }
        // The per-approval property prefix is the task id with '/' turned into '_', just as the
        // workflow id is turned into the _tasks name.
        String prefix = taskId.replace('/', '_');
        // An approved topic records status "2" and a rejected one "3", along with the version from
        // versionJson ("1.0") and the message.
        assertEquals("2", Fixture.property(f.topicA + "/jcr:content/" + prefix + "_approvalStatus"));
        assertEquals("1.0", Fixture.property(f.topicA + "/jcr:content/" + prefix + "_approvedTopicVersion"));
        assertEquals("Fine", Fixture.property(f.topicA + "/jcr:content/" + prefix + "_approvalMessage"));
        JSONObject commentData = new JSONObject(Fixture.property(f.topicA + "/jcr:content/commentData"));
        assertEquals(f.member, commentData.getJSONObject("created_by").getString("id"));
        assertEquals("3", Fixture.property(f.topicB + "/jcr:content/" + prefix + "_approvalStatus"));
        // Mails are listed in the order they were received, so the approval mail comes before the
        // rejection mail.
        List<String> mails = Fixture.mailsTo(f.initiator);
        assertTrue(mails.get(0).startsWith("Topic approved : Approval " + f.n) && mails.get(0).contains("Fine"));
        assertTrue(mails.get(1).startsWith("Topic rejected : Approval " + f.n));
        // Each decision adds one notification task for the initiator, so two decisions give two.
        assertEquals(2, tasksOf("approval-status-notification", f.initiator).size());
        // The task ends as "rejected" after an approval followed by a rejection.
        assertEquals("rejected", Fixture.task(taskId).getProperty("approvalstatus"));
    }

    @Test
    void approvalDataIsReadAndEditedAndAddedTopicsArePublished() throws Exception {
        Fixture f = new Fixture();
        String taskId = f.approval();
        try (ResourceResolver admin = HOST.serviceResolver()) {
            // Removing topic B's dam:size makes its size show up as 0 in topicSizes below.
            admin.adaptTo(Session.class).getProperty(f.topicB + "/jcr:content/metadata/dam:size").remove();
            admin.commit();
        }
        try (ResourceResolver initiator = HOST.resolverFor(f.initiator)) {
            JSONObject data = new JSONObject(approvals.GetApprovalData(initiator, taskId, null));
            assertEquals(taskId, data.getString("taskId"));
            // Sizes are comma-joined with a trailing comma, for example "512,0,". Titles and
            // statuses are pipe-joined with a trailing pipe.
            assertEquals(Fixture.property(f.topicA + "/jcr:content/metadata/dam:size") + ",0,", data.getString("topicSizes"));
            assertEquals("Topic A|Topic B|", data.getString("topictitles"));
            assertEquals("1|1|", data.getString("topicstatuses"));
            assertEquals(f.member, data.getString("assignee"));
            // Looking up by topic path with a null task id must give exactly the same JSON as
            // looking up by task id.
            assertEquals(data.toString(), approvals.GetApprovalData(initiator, null, f.topicB));
        }
        // c.dita is never created with addFile, so it exists only as a path in the edited
        // orgTopics.
        String topicC = f.folder + "/c.dita";
        JSONObject edit = new JSONObject().put("title", "Renamed " + f.n).put("description", "Approve " + f.n)
                .put("orgTopics", f.topicA + "|" + f.topicB + "|" + topicC);
        try (ResourceResolver member = HOST.resolverFor(f.member)) {
            approvals.GetApprovalData(member, taskId, null);
            assertTrue(approvals.SetApprovalData(member, edit.toString(), taskId));
            assertEquals("Renamed " + f.n, new JSONObject(approvals.GetApprovalData(member, taskId, null)).getString("title"));
        }
        assertEquals("Renamed " + f.n, Fixture.property(f.workflow.getId() + "/metaData/title"));
        // Scans all publishditamap workflows and keeps the last one whose collabWorkflow metadata
        // names this approval's workflow.
        String publish = null;
        for (String id : HOST.workflowsOf("/var/workflow/models/publishditamap")) {
            publish = f.workflow.getId().equals(Fixture.property(id + "/metaData/collabWorkflow")) ? id : publish;
        }
        JSONObject payload = new JSONObject(Fixture.property(publish + "/metaData/payloadJson"));
        // Only the topic added by the edit is sent to publishing, not the topics already in the
        // approval.
        assertEquals(List.of(topicC), payload.getJSONArray("asset").toList());
        assertEquals("AEM_APPROVAL", Fixture.property(publish + "/metaData/operation"));
    }

    @Test
    void closeApprovalTaskNotifiesBothPartiesApprovesTheTopicsAndCompletesTheTasks() throws Exception {
        Fixture f = new Fixture();
        String taskId = f.approval();
        // Runs only the CloseApprovalTask step on this approval's workflow.
        HOST.runSteps(f.workflow.getId(), List.of(HOST.get(CloseApprovalTask.class)));
        assertEquals(Status.COMPLETE, Fixture.task(taskId).getStatus());
        assertEquals(Status.COMPLETE, Fixture.task(f.meta("projectTask")).getStatus());
        assertEquals("2", Fixture.property(f.workflow.getId() + "/metaData/status"));
        assertEquals("2", Fixture.property(f.topicB + "/jcr:content/" + taskId.replace('/', '_') + "_approvalStatus"));
        assertEquals(List.of("Approval Workflow Complete"), tasksOf("approval-done", f.initiator));
        assertTrue(Fixture.mailsTo(f.initiator).get(0).contains("initiated by"));
        // The member's first mail (index 0) is the assignment mail sent on creation, so the
        // closing mail is at index 1.
        assertTrue(Fixture.mailsTo(f.member).get(1).contains("assigned to"));

        // Closing an approval approves its own task on the topics, not that of a newer approval.
        String older = f.approval();
        // Each f.approval() call replaces f.workflow, so the older workflow id must be captured
        // before the newer approval starts.
        String olderWorkflow = f.workflow.getId();
        String newer = f.approval();
        HOST.runSteps(olderWorkflow, List.of(HOST.get(CloseApprovalTask.class)));
        assertEquals("2", Fixture.property(f.topicB + "/jcr:content/" + older.replace('/', '_') + "_approvalStatus"));
        // Fixture.property returns null for a missing property, which shows the newer approval's
        // status was never written.
        assertNull(Fixture.property(f.topicB + "/jcr:content/" + newer.replace('/', '_') + "_approvalStatus"));
    }

    @Test
    void approvalStatusAndTopicPathsFollowTheNewestApproval() throws Exception {
        Fixture f = new Fixture();
        String taskId = f.approval();
        try (ResourceResolver admin = HOST.serviceResolver()) {
            Session session = admin.adaptTo(Session.class);
            assertEquals(1, approvals.getApprovalStatus(f.topicA, admin, -1));
            try (ResourceResolver member = HOST.resolverFor(f.member)) {
                approvals.SetTopicApprovalStatus(member, taskId, true, null, "0");
            }
            // refresh(false) drops the admin session's cached state so that it sees the member's
            // committed decision.
            session.refresh(false);
            assertEquals(2, approvals.getApprovalStatus(f.topicA, admin, -1));
            assertEquals(2, approvals.getApprovalStatusForNode(session.getNode(f.topicA + "/jcr:content")));
            // A node that carries no approval properties reports status 0.
            assertEquals(0, approvals.getApprovalStatusForNode(session.getNode(f.project + "/jcr:content")));
            assertEquals(f.topicB, approvals.GetSourceTopicPath(1, taskId, session));
            assertEquals(f.topicA, approvals.GetSourceTopicPath(2, taskId, session));
            assertEquals(f.topicB, approvals.GetPublishedTopicPath(-1, taskId, session));
        }
    }

    @Test
    void completedApprovalTaskGivesTheInitiatorACompletionTask() throws Exception {
        Fixture f = new Fixture();
        String taskId = f.approval();
        // The listener must be registered before the task completes, or the completion event would
        // be missed.
        HOST.watchApprovalTask(taskId);
        try (ResourceResolver admin = HOST.serviceResolver()) {
            admin.adaptTo(TaskManager.class).completeTask(taskId, "done");
        }
        // The completion task appears only after an observation event is handled, so the test
        // polls for it every 100 ms for up to 5 s.
        long until = System.currentTimeMillis() + 5000;
        while (tasksOf("approval-done", f.initiator).isEmpty() && System.currentTimeMillis() < until) {
            Thread.sleep(100);
        }
        assertEquals(List.of("Approval Workflow Complete"), tasksOf("approval-done", f.initiator));

        // A service login that is refused consumes the event and ends, instead of retrying it.
        SlingRepository refusing = (SlingRepository) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SlingRepository.class}, (proxy, method, args) -> {
                    throw new LoginException("not permitted");
                });
        // A single null event is enough to make onEvent run once.
        EventIterator events = new EventIteratorAdapter(Collections.singletonList(null));
        // The preemptive timeout fails the test if onEvent keeps retrying instead of returning
        // within 10 s.
        assertTimeoutPreemptively(Duration.ofSeconds(10),
                () -> new ApprovalTaskCompleteListener(taskId, taskId, refusing, HOST.resolverFactory).onEvent(events));
    }

    @Test
    void participantChooserRoutesTheStepToTheInitiatorOrToAdmin() throws Exception {
        Fixture f = new Fixture();
        f.approval();
        DynamicParticipantProvider chooser = HOST.get(DynamicParticipantProvider.class);
        // For an approval workflow, the chooser returns that approval's initiator.
        assertEquals(f.initiator, chooser.getParticipant(new JcrWorkflowService.Item(f.workflow), null, new SimpleMetaDataMap()));
        // A workflow of an unrelated model with an empty payload, used to show the chooser falls
        // back to "admin".
        String other = HOST.startWorkflow("/var/workflow/models/other", "JCR_PATH", "", new SimpleMetaDataMap()).getId();
        try (ResourceResolver admin = HOST.serviceResolver()) {
            JcrWorkflowService.Item item = new JcrWorkflowService.Item(
                    HOST.workflowService.getWorkflowSession(admin.adaptTo(Session.class)).getWorkflow(other));
            assertEquals("admin", chooser.getParticipant(item, null, new SimpleMetaDataMap()));
        }
    }

    /**
     * Returns the names of tasks of the given type whose current assignee equals the given user;
     * tasks with no assignee never match.
     */
    private static List<String> tasksOf(String type, String assignee) throws Exception {
        List<String> names = new ArrayList<>();
        try (ResourceResolver admin = HOST.serviceResolver()) {
            for (Iterator<Task> it = admin.adaptTo(TaskManager.class).getTasks(new Filter(type)); it.hasNext();) {
                Task task = it.next();
                if (assignee.equals(task.getCurrentAssignee())) {
                    names.add(task.getName());
                }
            }
        }
        return names;
    }
}
