/*
 * Drives one full review and one full approval of two DITA topics through the Host, printing what
 * each call returns. main first seeds users, groups, a project, two versioned topics and
 * permissions. It then starts the review workflow, whose steps the Host runs before startWorkflow
 * returns, and reads the review id from the returned metadata; that id feeds the events, comment,
 * attachment, listing and deadline calls. After pulling the deadline a few seconds ahead, it polls
 * until a close-review instance exists and runs its step. Last, it registers the approval task
 * listener, approves one topic, runs the close-approval step and prints statuses, tasks and
 * captured mails.
 */
package example;

import com.adobe.fmdita.collab.ApprovalManagerImpl;
import com.adobe.fmdita.collab.CloseApprovalTask;
import com.adobe.fmdita.collab.DynamicParticipantProvider;
import com.adobe.fmdita.collab.review.AttachmentServelet;
import com.adobe.fmdita.collab.review.ReviewDashboardImpl;
import com.adobe.fmdita.collab.review.ReviewIdServlet;
import com.adobe.fmdita.collab.review.ReviewManagerImpl;
import com.adobe.fmdita.common.JobSchedulerImpl;
import com.adobe.fmdita.common.ReviewDataManager;
import com.adobe.fmdita.common.State;
import com.adobe.granite.taskmanagement.Task;
import com.adobe.granite.taskmanagement.TaskManager;
import com.day.cq.workflow.JcrWorkflowService;
import com.day.cq.workflow.exec.Workflow;
import com.day.cq.workflow.metadata.SimpleMetaDataMap;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.jcr.Session;
import javax.jcr.security.Privilege;
import javax.mail.internet.MimeMessage;

import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A review and an approval of two topics of a project, from creation to closing, printing what
 * each job gives back.
 */
public final class Example {
    /**
     * The project node whose jcr:content addProject creates; it is passed as projectPath and as
     * the dashboard scope.
     */
    private static final String PROJECT = "/content/projects/manual";
    /**
     * Each topic path is used three times: as a repository file, as a versionJson entry, and as
     * part of the '|'-joined orgTopics value.
     */
    private static final String TOPIC_A = "/content/dam/manual/install.dita";
    private static final String TOPIC_B = "/content/dam/manual/upgrade.dita";

    public static void main(String[] args) throws Exception {
        // Closing the Host logs out observer sessions, stops the SMTP server, unregisters adapters
        // and shuts down the OSGi context.
        try (Host host = Host.start()) {
            host.addUser("carla", "Carla", "Author", "carla@example.com");
            host.addUser("alice", "Alice", "Reviewer", "alice@example.com");
            host.addUser("bob", "Bob", "Reviewer", "bob@example.com");
            host.addUser("dan", "Dan", "Approver", "dan@example.com");
            // The reviewers group holds only bob, so naming "reviewers" as an assignee reaches bob
            // through the group.
            host.addGroup("reviewers", "bob");
            // Membership in authors gives carla and dan the JCR_ALL granted on /content below.
            host.addGroup("authors", "carla", "dan");
            host.addProject(PROJECT, "Manual");
            host.addFile(TOPIC_A, "Installing", "<topic id=\"install\"><title>Installing</title></topic>");
            host.addFile(TOPIC_B, "Upgrading", "<topic id=\"upgrade\"><title>Upgrading</title></topic>");
            host.allow("/content", "everyone", Privilege.JCR_READ);
            host.allow("/content", "authors", Privilege.JCR_ALL);
            // One entry per topic, each with version "1.0", the first version addFile checkpoints.
            // Topic A goes to alice and the reviewers group, topic B to alice only.
            String versions = new JSONArray()
                    .put(new JSONObject().put("path", TOPIC_A).put("version", "1.0").put("review", true)
                            .put("reviewers", new JSONArray().put("alice").put("reviewers")))
                    .put(new JSONObject().put("path", TOPIC_B).put("version", "1.0").put("review", true)
                            .put("reviewers", new JSONArray().put("alice"))).toString();
            // ISO 8601 with milliseconds and a zone offset in the XXX form, such as +02:00.
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
            // 3_600_000 ms is 60 minutes × 60 seconds × 1000, so the deadline falls one hour from
            // now.
            String deadline = iso.format(new Date(System.currentTimeMillis() + 3_600_000));
            String topics = TOPIC_A + "|" + TOPIC_B;

            // 1-3: Create Review, its tasks, the reviewers' mails and the closing job, due in an hour
            Workflow review = host.startWorkflow(Host.REVIEW_MODEL, "JCR_PATH", "/content/dam/manual", Host.metadata(
                    "initiator", "carla", "assignee", "alice,reviewers", "title", "Manual review",
                    "description", "Please check the install steps", "deadline", deadline, "orgTopics", topics,
                    "versionJson", versions, "payloadJson", new JSONObject().put("asset", new JSONArray().put(TOPIC_A)).toString(),
                    "notifyViaEmail", "true", "projectPath", PROJECT, "isDitamap", false));
            // startWorkflow re-reads the instance after its steps have run, so metadata written
            // during those steps is visible here.
            String rId = review.getMetaDataMap().get("rId", String.class);
            ReviewManagerImpl reviews = host.get(ReviewManagerImpl.class);
            try (ResourceResolver alice = host.resolverFor("alice")) {
                // The read goes through alice's impersonated resolver, so the result reflects what
                // her permissions allow.
                print("Review data seen by alice", reviews.GetReviewData(alice, null, null, rId, "0", true, false));
            }

            // 8, 9: comments and a reply
            try (ResourceResolver admin = host.serviceResolver()) {
                // A batch keyed "1" holding one addcomment event with commentId c1; the attachment
                // upload below refers to that same c1.
                JSONObject events = new JSONObject().put("1", new JSONObject().put("eventCount", 0).put("events", new JSONArray()
                        .put(new JSONObject().put("eventId", "e1").put("eventType", "addcomment").put("comment", "Step 2 is unclear")
                                .put("commentId", "c1").put("user", "alice"))));
                print("AddEvents", reviews.AddEvents(rId, events.toString(), admin));
                // The request is bound to the admin resolver. Its parameter map is replaced on the
                // next line and reused for GetComments, so both calls see the same source.
                MockSlingHttpServletRequest comment = host.request("POST", admin);
                comment.setParameterMap(Map.of("source", TOPIC_A, "comment", "Add a screenshot"));
                print("AddComment", reviews.AddComment(comment, admin));
                print("Timeline comments of " + TOPIC_A, reviews.GetComments(comment, admin));

                // 7: an attachment, and the reviews of the asset
                MockSlingHttpServletRequest upload = host.request("POST", admin);
                // The upload ties the file to review rId, topic "0" and comment c1.
                upload.setParameterMap(Map.of("rId", rId, "topicId", "0", "commentId", "c1"));
                // Adds a multipart file part with its bytes, content type and file name, next to
                // the plain parameters.
                upload.addRequestParameter("file", "screen".getBytes(StandardCharsets.UTF_8), "image/png", "screen.png");
                // call passes the request to the servlet's service method and returns the mock
                // response, whose status and body are printed.
                var answer = host.call(host.get(AttachmentServelet.class), upload);
                print("Attachment answer " + answer.getStatus(), answer.getOutputAsString().trim());
                print("Events of topic 0", reviews.GetEventsOnly("0", rId, 0, admin));
                MockSlingHttpServletRequest list = host.request("GET", admin);
                list.setParameterMap(Map.of("asset_path", TOPIC_A));
                // The servlet reads asset_path and lists the reviews of that asset.
                print("Reviews of " + TOPIC_A, host.call(host.get(ReviewIdServlet.class), list).getOutputAsString().trim());
                print("Dashboard", host.get(ReviewDashboardImpl.class).getReviewTasks(PROJECT, admin));
            }

            // 10, 3: the deadline moves a few seconds ahead, and the closing job with it; at the new
            // deadline the job starts the close-review workflow, whose step closes the review (4)
            try (ResourceResolver admin = host.serviceResolver(); ResourceResolver editor = host.serviceResolver()) {
                // closingJob reads reviewClosureJobId from the review metadata. Printing it before
                // and after the edit shows whether SetReviewData replaced the job.
                print("Closing job", closingJob(admin, rId));
                // 3000 ms ahead, so the scheduled job fires within seconds instead of an hour.
                String soon = iso.format(new Date(System.currentTimeMillis() + 3000));
                JSONObject edit = new JSONObject().put("title", "Manual review").put("description", "Please check the install steps")
                        .put("deadline", soon).put("assignee", "alice,reviewers");
                // Title, description and assignees repeat the original values, so only the
                // deadline changes. The project task id comes from the review workflow's metadata.
                print("SetReviewData with deadline " + soon, reviews.SetReviewData(admin, editor, host.get(JobSchedulerImpl.class),
                        edit.toString(), review.getMetaDataMap().get("projectTask", String.class)));
                print("Closing job", closingJob(admin, rId));
            }
            // Polls every 500 ms, without a time limit, until the rescheduled job has started a
            // close-review workflow instance.
            List<String> closing = host.workflowsOf(Host.CLOSE_REVIEW_MODEL);
            while (closing.isEmpty()) {
                Thread.sleep(500);
                closing = host.workflowsOf(Host.CLOSE_REVIEW_MODEL);
            }
            // The Host's engine does not run steps by itself, so the close-review step is run here
            // on the first instance found.
            host.runSteps(closing.get(0));
            print("Reviews of " + TOPIC_A + " after the deadline", reviews.getAllReviews(TOPIC_A));
            // Both ids are joined with '|' so printTasks can split them again; empty parts are
            // skipped there.
            printTasks(host, "Review tasks", review.getMetaDataMap().get("projectTask", String.class)
                    + "|" + review.getMetaDataMap().get("taskIds", String.class));

            // 15-21: an approval, a topic approved, the approval closed
            Workflow approval = host.startWorkflow(Host.APPROVAL_MODEL, "JCR_PATH", "/content/dam/manual", Host.metadata(
                    "initiator", "carla", "assignee", "dan", "title", "Manual approval", "description", "Ready to ship?",
                    "deadline", deadline, "orgTopics", topics, "pubTopics", topics, "versionJson", versions,
                    "operation", "AEM_APPROVAL", "projectPath", PROJECT));
            // The approval task id is read from metadata written while the approval steps ran
            // inside startWorkflow.
            String taskId = approval.getMetaDataMap().get("taskId", String.class);
            // Registered before any status change: JCR observation delivers only events that occur
            // after a listener is added.
            host.watchApprovalTask(taskId);
            ApprovalManagerImpl approvals = host.get(ApprovalManagerImpl.class);
            try (ResourceResolver dan = host.resolverFor("dan")) {
                // Approves topic index "0" with the remark "Fine", as dan.
                print("Dan approves topic 0", approvals.SetTopicApprovalStatus(dan, taskId, true, "Fine", "0"));
                print("Approval data", approvals.GetApprovalData(dan, taskId, null));
            }
            // Wraps the approval instance as a work item so the participant provider can read its
            // data, as the engine would pass it.
            JcrWorkflowService.Item item = new JcrWorkflowService.Item(approval);
            print("Approval step routed back to", host.get(DynamicParticipantProvider.class)
                    .getParticipant(item, null, new SimpleMetaDataMap()));
            // Runs only CloseApprovalTask on the approval instance, in place of the approval
            // model's own step list.
            host.runSteps(approval.getId(), List.of(host.get(CloseApprovalTask.class)));
            // JCR observation listeners are called asynchronously, so this pause gives the
            // approval task listener time to react to the closed task.
            Thread.sleep(1500);
            try (ResourceResolver admin = host.serviceResolver()) {
                for (String topic : List.of(TOPIC_A, TOPIC_B)) {
                    print("Approval status of " + topic, approvals.getApprovalStatus(topic, admin, -1));
                    // Reads docstate from each topic's metadata node. getProperty throws
                    // PathNotFoundException if the property was never set.
                    print("Docstate of " + topic, admin.adaptTo(Session.class).getNode(topic + "/jcr:content/metadata")
                            .getProperty("docstate").getString());
                }
                TaskManager tasks = admin.adaptTo(TaskManager.class);
                // Iterates the tasks the task manager returns for a Filter built from
                // "approval-done".
                for (var it = tasks.getTasks(new com.adobe.granite.taskmanagement.Filter("approval-done")); it.hasNext();) {
                    Task task = it.next();
                    print("Task " + task.getName(), task.getCurrentAssignee() + " " + task.getStatus());
                }
            }
            printTasks(host, "Approval tasks", taskId + "|" + approval.getMetaDataMap().get("projectTask", String.class));

            // GreenMail keeps every message the local SMTP server received; only the first
            // recipient and the subject are printed.
            for (MimeMessage message : host.mail.getReceivedMessages()) {
                print("Mail to " + message.getAllRecipients()[0], message.getSubject());
            }
        }
        // Runs after the try block has closed the Host, and ends the JVM with status 0.
        System.exit(0);
    }

    /**
     * Builds a State over the resolver's session to read the review metadata of rId. optString
     * yields an empty string when the job id key is absent.
     */
    private static String closingJob(ResourceResolver resolver, String rId) {
        return new ReviewDataManager().getMetadata(rId, new State(resolver.adaptTo(Session.class))).optString("reviewClosureJobId");
    }

    /**
     * Each id is looked up in its own admin resolver, which is closed when printing ends.
     */
    private static void printTasks(Host host, String title, String taskIds) throws Exception {
        try (ResourceResolver admin = host.serviceResolver()) {
            TaskManager tasks = admin.adaptTo(TaskManager.class);
            // split takes a regex, so the pipe is escaped. Trailing empty parts are dropped, and a
            // leading one is skipped: "|t2" gives ["", "t2"], and only t2 is printed.
            for (String id : taskIds.split("\\|")) {
                if (!id.isEmpty()) {
                    Task task = tasks.getTask(id);
                    print(title, task.getId() + " " + task.getCurrentAssignee() + " " + task.getStatus());
                }
            }
        }
    }

    /**
     * Every result is printed as one line in the form "== title: value".
     */
    private static void print(String title, Object value) {
        System.out.println("== " + title + ": " + value);
    }
}
