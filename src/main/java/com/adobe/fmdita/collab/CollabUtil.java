/*
 * Static helpers for the review and approval collaboration features. They find the users assigned
 * to a project's sub-tasks, parse deadlines, grant repository permissions to participants, start a
 * publish workflow for topics newly added to a map, and look up versioned topic titles. Per-user
 * presence data lives in child nodes under a users node, one per user ID: addUserMetadata creates
 * them, and getUserMetadata reads them and stamps them with online times. Review events and
 * attachments move between JSON objects and nt:unstructured child nodes, and attachment files are
 * stored as nt:file children. eventToNode and deleteAttachment do not save the session themselves.
 */
package com.adobe.fmdita.collab;

import com.adobe.fmdita.collab.review.ReviewManagerImpl;
import com.adobe.fmdita.common.ACLUtils;
import com.adobe.fmdita.common.AEMVarsImpl;
import com.adobe.fmdita.common.NodeHolder;
import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.granite.security.user.UserProperties;
import com.adobe.granite.security.user.UserPropertiesManager;
import com.adobe.granite.taskmanagement.Task;
import com.adobe.granite.taskmanagement.TaskManager;
import com.day.cq.workflow.WorkflowSession;
import com.day.cq.workflow.exec.Workflow;
import com.day.cq.workflow.exec.WorkflowData;
import com.day.cq.workflow.metadata.MetaDataMap;
import com.day.cq.workflow.model.WorkflowModel;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.security.AccessControlManager;
import javax.jcr.security.Privilege;
import javax.jcr.version.Version;
import javax.jcr.version.VersionHistory;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.api.resource.PersistenceException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CollabUtil {
    public static final String FMDITA_CLIENTLIB = "/libs/fmdita/clientlibs";
    /**
     * Log output uses ReviewManagerImpl's logger name, so messages from these helpers appear under
     * that category.
     */
    private static final Logger log = LoggerFactory.getLogger(ReviewManagerImpl.class.getName());

    /**
     * Reads projectPath and projectTask from the metadata, loads that parent task from the
     * project's task manager, and splits its taskIds property on '|' into sub-task IDs. Each ID is
     * looked up through the admin task manager first and, if that throws, through the user's task
     * manager; an ID found by neither is skipped. The current assignee of each task found is
     * resolved to an Authorizable. For example, taskIds "a||b" gives at most two users, in that
     * order. Any other failure is wrapped in ApplicationException.
     */
    public static List<Authorizable> getIndividualUsers(JSONObject metadata, ResourceResolver adminresolver, ResourceResolver userResolver) throws ApplicationException {
        try {
            List<Authorizable> authorizers = new ArrayList<Authorizable>();
            Task projectTask = null;
            UserManager userManager = adminresolver.adaptTo(UserManager.class);
            TaskManager userTm = userResolver.adaptTo(TaskManager.class);
            TaskManager tM = adminresolver.adaptTo(TaskManager.class);
            String projectPath = metadata.getString("projectPath");
            String parentTaskId = metadata.getString("projectTask");
            if (projectPath != null) {
                Resource projectResource = adminresolver.getResource(projectPath);
                TaskManager projectTm = getProjectTaskManager(adminresolver, projectResource);
                projectTask = projectTm.getTask(parentTaskId);
                // The taskIds property is converted with toString before splitting, and blank
                // segments from doubled or trailing separators are skipped below.
                String[] taskids = projectTask.getProperty("taskIds").toString().split("\\|");
                for (String taskid : taskids) {
                    if (!StringUtils.isBlank(taskid)) {
                        Task task = null;
                        try {
                            // Try to fetch for global task
                            task = tM.getTask(taskid);
                        } catch (Exception e) {
                            try {
                                // Try to fetch for User task
                                task = userTm.getTask(taskid);
                            } catch (Exception e1) {
                                // Dont stop the execution
                                continue;
                            }
                        }
                        if (task != null) {
                            // Convert the task assignee to authorizers
                            authorizers.add(userManager.getAuthorizable(task.getCurrentAssignee()));
                        }
                    }
                }
            }
            return authorizers;
        } catch (Exception e) {
            throw new ApplicationException("Failed to get individual users " + e.getMessage(), e);
        }

    }

    /**
     * Returns null for null or empty input. It first tries a full timestamp with milliseconds and
     * a zone offset. If that fails, everything from the first 'T' on is dropped and the rest is
     * parsed as a bare yyyy-MM-dd date, at midnight in the default time zone. For example, a value
     * without milliseconds keeps only its date part and loses the time of day. If the fallback
     * also fails, its ParseException propagates.
     */
    public static Date FormatDeadline(String deadlineVal) throws ParseException {
        Date deadline = null;
        if (deadlineVal != null && !deadlineVal.isEmpty()) {
            // A new SimpleDateFormat is made on every call because instances hold mutable parse
            // state.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
            try {
                deadline = sdf.parse(deadlineVal);
            } catch (ParseException pe) {
                int timeIndex = deadlineVal.indexOf('T');
                if (timeIndex != -1) {
                    deadlineVal = deadlineVal.substring(0, timeIndex);
                }
                sdf = new SimpleDateFormat("yyyy-MM-dd");
                deadline = sdf.parse(deadlineVal);
            }
        }
        return deadline;
    }

    /**
     * Grants the user read, write and modify-properties on the node at wfID. It then grants
     * read-only access on fixed design, library and clientlib paths, and on either the reviews or
     * the approval storage root, chosen by isReview. Both grants go through ACLUtils with the
     * given session.
     */
    public static void assignPermissiontoUser(Authorizable user, String wfID, Session session, boolean isReview) throws RepositoryException {

        AccessControlManager aMgr = session.getAccessControlManager();
        Privilege[] privileges = new Privilege[]{aMgr.privilegeFromName(Privilege.JCR_READ),
                aMgr.privilegeFromName(Privilege.JCR_WRITE), aMgr.privilegeFromName(Privilege.JCR_MODIFY_PROPERTIES)};
        String[] paths = {wfID};
        ACLUtils.assignPermissionsToUser(user, paths, privileges, session);

        paths = new String[]{"/etc/designs/fmdita",
                "/libs", "/libs/fmdita",
                isReview ? "/var/dxml/reviews" : "/var/dxml/approval",
                "/etc/fmdita/clientlibs"};
        privileges = new Privilege[]{aMgr.privilegeFromName(Privilege.JCR_READ)};
        ACLUtils.assignPermissionsToUser(user, paths, privileges, session);

    }

    // Check if any topics were added to the map, and publish them
    public static boolean RepublishTopicsForCollaboration(Workflow workflow, WorkflowSession wfSession,
                                                          String originalTopicsList, String updatedTopicsList) throws ApplicationException {
        // Compares two '|'-separated topic path lists. Every entry of the updated list that is
        // absent from the original is queued, in updated-list order, repeats included. If anything
        // is queued, a publish-map workflow is started on the parent folder of the first new
        // topic. It carries the running workflow's operation, a payload JSON of the form {base,
        // asset:[paths]}, and this workflow's ID as collabWorkflow. The method returns true
        // whenever no exception occurs, including when nothing is new; failures become
        // ApplicationException.
        try {
            // The operation entry must be present in the running workflow's metadata; otherwise
            // toString throws and the call ends in ApplicationException.
            String operation = workflow.getWorkflowData().getMetaDataMap().get("operation").toString();
            String[] listOrigTopics = originalTopicsList.split("\\|");
            Map<String, Boolean> mapOrigTopics = new HashMap<>();
            for (String topic : listOrigTopics) {
                mapOrigTopics.put(topic, true);
            }

            List<String> toPublishTopics = new ArrayList<>();
            String[] listUpdTopics = updatedTopicsList.split("\\|");
            for (String topic : listUpdTopics) {
                Boolean isNewTopic = !mapOrigTopics.containsKey(topic);
                if (isNewTopic) {
                    toPublishTopics.add(topic);
                }
            }

            if (toPublishTopics.size() > 0) {
                String firstTopic = toPublishTopics.get(0);
                int index = firstTopic.lastIndexOf('/');
                // Example: with new topics /content/dita/a.dita and /content/other/b.dita, base is
                // /content/dita, taken from the first topic only. A path with no '/' is used as
                // its own base.
                String basePath = index != -1 ? firstTopic.substring(0, index) : firstTopic;

                // Create Payload JSON
                JSONObject topicsJson = new JSONObject("{}");
                topicsJson.put("base", basePath);
                JSONArray assetsJson = new JSONArray("[]");

                for (int i = 0; i < toPublishTopics.size(); i++) {
                    assetsJson.put(toPublishTopics.get(i));
                }
                topicsJson.put("asset", assetsJson);
                String payloadJson = topicsJson.toString();

                // Publish topics
                WorkflowData newWFData = wfSession.newWorkflowData("JCR_PATH", basePath);
                // The model is looked up through AEMVarsImpl using the /models/publishditamap key,
                // not used as a literal path.
                WorkflowModel newWFModel = wfSession.getModel(AEMVarsImpl.getInstance().getWorkflowModel("/models/publishditamap"));
                newWFData.getMetaDataMap().put("operation", operation);
                newWFData.getMetaDataMap().put("payloadJson", payloadJson);
                // collabWorkflow links the publish run back to the collaboration workflow that
                // started it.
                newWFData.getMetaDataMap().put("collabWorkflow", workflow.getId());
                wfSession.startWorkflow(newWFModel, newWFData);
            }

            return true;
        } catch (Exception e) {
            throw new ApplicationException("Failed to republish topic for collab " + e.getMessage(), e);
        }
    }

    // Get task manager object for particular project
    public static TaskManager getProjectTaskManager(ResourceResolver resolver, Resource projectResource) throws PersistenceException {
        // Adapts the project's jcr:content/tasks resource to a TaskManager. If the tasks child is
        // absent, an empty one is created under jcr:content; the resolver is not committed here.
        // The project must have a jcr:content child, or the next call fails on null.
        String strTasksNode = "tasks";
        Resource projectContent = projectResource.getChild("jcr:content");
        Resource tasksNode = projectContent.getChild(strTasksNode);
        if (tasksNode == null) {
            tasksNode = resolver.create(projectContent, strTasksNode, null);
        }
        return tasksNode.adaptTo(TaskManager.class);
    }

    // Get title of the topics
    public static void getTopicTitles(MetaDataMap metaDataMap, JSONObject collabData, Session session) throws ApplicationException {
        // Reads versionJson, a JSON array of {path, version} objects, and builds a '|'-terminated
        // title list in array order, stored as topictitles in collabData. Each title is the
        // fmditaTitle property of the frozen jcr:content node of that version. If the property is
        // missing or any lookup fails, the file name from the path is used instead. For example,
        // two topics give "Intro|b.dita|", and an empty array gives an empty string.
        try {
            String topics = metaDataMap.get("versionJson", String.class);
            String titleList = "";
            JSONArray topicsArray = new JSONArray(topics);
            for (int i = 0; i < topicsArray.length(); i++) {
                String title = "";
                JSONObject origtopic = topicsArray.getJSONObject(i);
                String path = origtopic.get("path").toString();
                String versionName = origtopic.get("version").toString();

                try {
                    VersionHistory versionHistory = session.getWorkspace().getVersionManager().getVersionHistory(path);
                    Version version = versionHistory.getVersion(versionName);
                    Node node = version.getFrozenNode().getNode("jcr:content");
                    if (node.hasProperty("fmditaTitle")) {
                        title = node.getProperty("fmditaTitle").getString();
                    } else {
                        title = FilenameUtils.getName(path);
                    }
                } catch (Exception e) {
                    // A failure for one topic only logs a warning, so the remaining topics are
                    // still processed.
                    log.warn("Unable to get topic title for " + path + " due to ", e);
                    title = FilenameUtils.getName(path);
                }
                // CRLF and LF line breaks in a title each become a single space.
                title = title.replaceAll("(\r\n|\n)", " ");
                titleList += title + "|";
            }
            collabData.put("topictitles", titleList);
        } catch (Exception e) {
            throw new ApplicationException("Failed to get topic titles " + e.getMessage(), e);
        }
    }

    // Get title of the topics
    public static void getTopicTitles(JSONObject metadata, Session session) throws ApplicationException {
        // Same title lookup as the MetaDataMap variant, except that versionJson is read from, and
        // topictitles written back into, the same metadata object. Each entry's path field may
        // hold a UUID: UuidUtils resolves it to a repository path, and the raw value is kept when
        // that returns null.
        try {
            String topics = metadata.getString("versionJson");
            String titleList = "";
            JSONArray topicsArray = new JSONArray(topics);
            for (int i = 0; i < topicsArray.length(); i++) {
                String title = "";
                JSONObject origtopic = topicsArray.getJSONObject(i);
                String guid = origtopic.get("path").toString();

                String path = UuidUtils.getPathFromUUID(guid, session);
                if(path == null)  path = guid;

                String versionName = origtopic.get("version").toString();

                try {
                    VersionHistory versionHistory = session.getWorkspace().getVersionManager().getVersionHistory(path);
                    Version version = versionHistory.getVersion(versionName);
                    Node node = version.getFrozenNode().getNode("jcr:content");
                    if (node.hasProperty("fmditaTitle")) {
                        title = node.getProperty("fmditaTitle").getString();
                    } else {
                        title = FilenameUtils.getName(path);
                    }
                } catch (Exception e) {
                    log.warn("Unable to get topic title for " + path + " due to ", e);
                    title = FilenameUtils.getName(path);
                }
                title = title.replaceAll("(\r\n|\n)", " ");
                titleList += title + "|";
            }
            metadata.put("topictitles", titleList);
        } catch (Exception e) {
            throw new ApplicationException("Failed to get topic titles " + e.getMessage(), e);
        }
    }

    /**
     * Creates a per-user nt:unstructured child under rootNode, named by the user ID; if one
     * already exists, it returns without changing it. When the user has a profile, the node gets
     * id, displayName, the photo thumbnail path if a photos resource exists, and a lastOnlineTime
     * of 0, which getUserMetadata reads as never seen. Without a profile, only the empty node is
     * created. Any error becomes ApplicationException.
     */
    public static void addUserMetadata(Authorizable user, UserPropertiesManager upm, Node rootNode) throws ApplicationException {
        try {
            try {
                if (rootNode.hasNode(user.getID())) {
                    return;
                }
                Node node = JcrUtils.getOrCreateByPath(rootNode, user.getID(), false, "nt:unstructured", "nt:unstructured", true);
                String ID = "id";
                String PROFILE_IMAGE_PATH = "/primary/image.prof.thumbnail.28.png";

                UserProperties profile = upm.getUserProperties(user, "profile");
                if (profile != null) {
                    Resource photo = profile.getResource("photos");
                    if (photo != null) {
                        // The thumbnail path is the photos resource path with a fixed rendition
                        // suffix appended.
                        String thumbnail = photo.getPath() + PROFILE_IMAGE_PATH;
                        node.setProperty("photos", thumbnail);
                    }
                    node.setProperty(ID, user.getID());
                    node.setProperty("displayName", profile.getDisplayName());
                    node.setProperty("lastOnlineTime", 0L);
                }
                // rootNode's session is saved so the new user node is persisted before returning.
                rootNode.getSession().save();
            } catch (Exception ex) {
                throw ex;
            }
        } catch (Exception e) {
            throw new ApplicationException("Failed to add user metadata " + e.getMessage(), e);
        }
    }

    /**
     * Appends presence entries for every child of userNode to users, with the requesting user's
     * entry first and the others after it in node order. For other users, elapsedTime is the
     * milliseconds since their lastOnlineTime, or -1 when that is 0 or absent. The requesting user
     * gets 1 and has lastOnlineTime set to now. For example, a user last seen at 1000 with a
     * current time of 61000 gets 60000.
     */
    public static void getUserMetadata(Node userNode, String user, List<Object> users, String idx, ResourceResolver resolver, boolean preventAddUser) throws ApplicationException {
        try {
            Long currentTime = new Date().getTime();
            // Unless preventAddUser is set, a missing node for user is created from the resolver's
            // own Authorizable and profile; a failure there is only logged.
            if (!preventAddUser && !userNode.hasNode(user)) {
                try {
                    addUserMetadata(resolver.adaptTo(Authorizable.class), resolver.adaptTo(UserPropertiesManager.class), userNode);
                } catch (Exception e) {
                    log.error("Unable to addUserMetadata due to {}", e.getMessage());
                }
            }
            NodeIterator iter = userNode.getNodes();
            while (iter.hasNext()) {
                Node node = iter.nextNode();
                String nodeName = node.getName();
                Map<String, Object> userInfo = new HashMap<>();
                // id and displayName fall back to the node name when the properties are missing.
                userInfo.put("id", node.hasProperty("id") ? node.getProperty("id").getString() : nodeName);
                userInfo.put("displayName", node.hasProperty("displayName") ? node.getProperty("displayName").getString() : nodeName);
                if (node.hasProperty("photos")) {
                    userInfo.put("photos", node.getProperty("photos").getString());
                }
                if (nodeName.equals(user)) {
                    userInfo.put("elapsedTime", 1);
                    try {
                        node.setProperty("lastOnlineTime", currentTime);
                        // When idx is given, the requesting user's topics JSON keeps a
                        // lastOnlineTime per idx. The earlier value is returned as
                        // lastOnlineTopicTime before it is overwritten, so the first visit to an
                        // idx returns none.
                        if (idx != null) {
                            if (!node.hasProperty("topics")) {
                                node.setProperty("topics", (new JSONObject("{}")).toString());
                            }
                            JSONObject obj = new JSONObject(node.getProperty("topics").getString());
                            if (!obj.has(idx)) {
                                obj.put(idx, new JSONObject("{}"));
                            }
                            JSONObject topicobj = obj.getJSONObject(idx);
                            if (topicobj.has("lastOnlineTime")) {
                                userInfo.put("lastOnlineTopicTime", topicobj.get("lastOnlineTime"));
                            }
                            topicobj.put("lastOnlineTime", currentTime);

                            node.setProperty("topics", obj.toString());
                        }
                        node.getSession().save();
                    } catch (Exception e) {
                        // If stamping or saving fails, refresh(false) discards the pending
                        // changes, and the user's entry is still added.
                        node.getSession().refresh(false);
                    }
                    users.add(0, userInfo);
                } else {
                    // A stored 0 marks a user never seen online, as written by addUserMetadata.
                    long lastOnlineTime = node.hasProperty("lastOnlineTime") ? node.getProperty("lastOnlineTime").getLong() : 0;
                    if (lastOnlineTime == 0) {
                        userInfo.put("elapsedTime", -1);
                    } else {
                        Long elapsedTime =  currentTime - node.getProperty("lastOnlineTime").getLong();
                        userInfo.put("elapsedTime", elapsedTime);
                    }
                    users.add(userInfo);
                }
            }
        } catch (Exception e) {
            throw new ApplicationException("Failed to get user metadata " + e.getMessage(), e);
        }
    }

    /**
     * Converts a stored event node to JSON. Attachment events are handed whole to getAttachment.
     * For every other event the comment property is read unconditionally, so a node without it
     * ends in ApplicationException. Each other field defaults to an empty string when absent, and
     * attachmentId is added only when present.
     */
    public static JSONObject nodeToEvent(Node node) throws ApplicationException {
        try {
            JSONObject obj = new JSONObject("{}");
            obj.put("eventType", node.hasProperty("eventType") ? node.getProperty("eventType").getString() : "");
            if (node.hasProperty("eventType") && node.getProperty("eventType").getString().equals("attachment")) {
                return getAttachment(node);
            } else {
                String comments = node.getProperty("comment").getString();
                byte[] bytes = comments.getBytes(StandardCharsets.UTF_8);
                comments = new String(bytes, StandardCharsets.UTF_8);
                obj.put("comment", node.hasProperty("comment") ? comments  : "");
                obj.put("commentId", node.hasProperty("commentId") ? node.getProperty("commentId").getString() : "");
                obj.put("commentRange", node.hasProperty("commentRange") ? node.getProperty("commentRange").getString() : "");
                obj.put("timeStamp", node.hasProperty("timeStamp") ? node.getProperty("timeStamp").getString() : "");
                obj.put("user", node.hasProperty("user") ? node.getProperty("user").getString() : "");
                obj.put("replyId", node.hasProperty("replyId") ? node.getProperty("replyId").getString() : "");
                obj.put("commentStatus", node.hasProperty("commentStatus") ? node.getProperty("commentStatus").getString() : "");
                obj.put("version", node.hasProperty("version") ? node.getProperty("version").getString() : "");
                obj.put("selection", node.hasProperty("selection") ? node.getProperty("selection").getString() : "");
                if (node.hasProperty("attachmentId")) {
                    obj.put("attachmentId", node.getProperty("attachmentId").getString());
                }
                return obj;
            }
        } catch (Exception e) {
            throw new ApplicationException("Failed to convert node to event " + e.getMessage(), e);
        }
    }

    /**
     * Builds the JSON for an attachment event node with empty-string defaults; deleted defaults to
     * false. The path is the stored path property if present, otherwise the node path plus the
     * file name, which is where attachmentToNode puts the nt:file child. For example, node
     * /x/events/a1 with fileName f.png gives /x/events/a1/f.png.
     */
    public static JSONObject getAttachment(Node node) throws JSONException, RepositoryException {
        JSONObject obj = new JSONObject("{}");
        String fileName = node.hasProperty("fileName") ? node.getProperty("fileName").getString() : "";
        obj.put("eventType", node.hasProperty("eventType") ? node.getProperty("eventType").getString() : "");
        obj.put("commentId", node.hasProperty("commentId") ? node.getProperty("commentId").getString() : "");
        obj.put("timeStamp", node.hasProperty("timeStamp") ? node.getProperty("timeStamp").getString() : "");
        obj.put("replyId", node.hasProperty("replyId") ? node.getProperty("replyId").getString() : "");
        obj.put("attachmentId", node.hasProperty("attachmentId") ? node.getProperty("attachmentId").getString() : "");
        obj.put("fileName", fileName);
        obj.put("deleted", node.hasProperty("deleted") ? node.getProperty("deleted").getBoolean() : false);
        if (node.hasProperty("path")) {
            obj.put("path", node.getProperty("path").getString());
        } else {
            obj.put("path", node.getPath() + "/" + fileName);
        }

        obj.put("size", node.hasProperty("size") ? node.getProperty("size").getString() : "");
        return obj;
    }

    /**
     * Stores an event as a new nt:unstructured child of eventsNode, named by its eventId, which
     * must be present. Every other field defaults to an empty string, and deleted starts false.
     * timeStamp is the server time in milliseconds, not any client value. The same time is
     * returned with the eventId as {timestamp, eventId}. The session is not saved here.
     */
    public static JSONObject eventToNode(JSONObject event, Node eventsNode) throws JSONException, RepositoryException {
        String eventId = event.getString("eventId");

        Node node = eventsNode.addNode(eventId, "nt:unstructured");
        Long currentTime = (new Date()).getTime();
        node.setProperty("eventType", event.has("eventType") ? event.getString("eventType") : "");
        node.setProperty("comment", event.has("comment") ? event.getString("comment") : "");
        node.setProperty("timeStamp", currentTime);
        node.setProperty("commentRange", event.has("commentRange") ? event.getString("commentRange") : "");
        node.setProperty("commentId", event.has("commentId") ? event.getString("commentId") : "");
        node.setProperty("user", event.has("user") ? event.getString("user") : "");
        node.setProperty("replyId", event.has("replyId") ? event.getString("replyId") : "");
        node.setProperty("commentStatus", event.has("commentStatus") ? event.getString("commentStatus") : "");
        node.setProperty("version", event.has("version") ? event.getString("version") : "");
        node.setProperty("selection", event.has("selection") ? event.getString("selection") : "");
        node.setProperty("path", event.has("path") ? event.getString("path") : "");
        node.setProperty("fileName", event.has("fileName") ? event.getString("fileName") : "");
        node.setProperty("size", event.has("size") ? event.getString("size") : "");
        node.setProperty("deleted", false);
        node.setProperty("attachmentId", event.has("attachmentId") ? event.getString("attachmentId") : "");

        JSONObject timedObj = new JSONObject("{}");
        timedObj.put("timestamp", currentTime);
        timedObj.put("eventId", eventId);

        return timedObj;
    }

    /**
     * Marks as deleted each attachment child whose commentId equals the given eventId. It removes
     * the stored file node but keeps the event node, so getAttachment still reports it with
     * deleted true. Every child must have eventType, and matching attachment children must have
     * commentId and fileName, or a RepositoryException is thrown. Changes are left unsaved.
     */
    public static void deleteAttachment(String eventId, Node eventNodes) throws RepositoryException {
        NodeIterator nodeIter = eventNodes.getNodes();
        while (nodeIter.hasNext()) {
            Node node = nodeIter.nextNode();
            if (node.getProperty("eventType").getString().equals("attachment")) {
                if (node.getProperty("commentId").getString().equals(eventId)) {
                    Node ntResourceNode = node.getNode(node.getProperty("fileName").getString());
                    ntResourceNode.remove();
                    node.setProperty("deleted", true);
                }
            }
        }

    }

    /**
     * Creates the attachment event node under eventsNode through the NodeHolder wrapper, named by
     * attachmentId and holding the fields getAttachment reads. Under it goes an nt:file child
     * named by fileName, whose jcr:content resource holds the binary. attachmentId and fileName
     * are required; other fields default to empty strings. timeStamp and jcr:lastModified share
     * one time.
     */
    public static void attachmentToNode(JSONObject event, NodeHolder eventsNode, Binary content) throws ApplicationException {
        try {
        String eventId = event.getString("attachmentId");
        NodeHolder node = eventsNode.addNode(eventId, "nt:unstructured");

        Long currentTime = (new Date()).getTime();
        node.setProperty("eventType", event.has("eventType") ? event.getString("eventType") : "");
        node.setProperty("timeStamp", currentTime);
        node.setProperty("commentId", event.has("commentId") ? event.getString("commentId") : "");
        node.setProperty("replyId", event.has("replyId") ? event.getString("replyId") : "");
        node.setProperty("fileName", event.has("fileName") ? event.getString("fileName") : "");
        node.setProperty("size", event.has("size") ? event.getString("size") : "");
        node.setProperty("deleted", Boolean.valueOf(false));
        node.setProperty("attachmentId", eventId);

        NodeHolder fileNode = node.addNode(event.getString("fileName"), "nt:file");
        NodeHolder resNode = fileNode.addNode("jcr:content", "nt:resource");
        resNode.setProperty("jcr:mimeType", event.has("mimeType") ? event.getString("mimeType") : "");
        resNode.setProperty("jcr:data", content);
        resNode.setProperty("jcr:lastModified", currentTime);
        // The stored file's path is written back into the passed event JSON as path.
        event.put("path", fileNode.getPath());
        } catch(Exception e) {
            throw new ApplicationException("Failed to convert attachment to node " + e.getMessage(), e);
        }
    }

    /**
     * Hashes a string with the recurrence hash * 31 + char, where (hash << 5) - hash equals hash *
     * 31, in 64-bit long arithmetic. For example, "ab" gives 97, then 97 * 31 + 98 = 3105. An
     * empty string returns 0. Because the value is not truncated to int, it matches
     * String.hashCode only while no int overflow occurs.
     */
    public static long hashCode(String str) {
        long hash = 0;
        if (str.length() == 0) {
            return hash;
        }
        for (int i = 0; i < str.length(); i++) {
            char chr = str.charAt(i);
            hash = (hash << 5) - hash + chr;
            hash |= 0;
        }
        return hash;
    }

    /**
     * Indexes a JSON array of user objects by their id field. For duplicate ids the later entry
     * wins; an entry without an id causes ApplicationException.
     */
    public static JSONObject getUserMap(JSONArray users) throws ApplicationException {
        try {
            JSONObject obj = new JSONObject("{}");
            for (int i = 0; i < users.length(); i++) {
                JSONObject user = users.getJSONObject(i);
                obj.put(user.getString("id"), user);
            }
            return obj;
        } catch (Exception e) {
            throw new ApplicationException("Failed to get user map " + e.getMessage(), e);
        }
    }
}
