/*
 * Reacts to each saved review-notification task by syncing the review's stored reviewer data with
 * whoever currently holds its tasks. handleEvent loads the saved task under the fmdita-serviceuser
 * resolver, reads its rId and fetches the review metadata. getCurrentAssignees then rebuilds a
 * comma-separated list of current assignees from every task id the metadata records.
 * updateVersionJson compares that list with the stored assignee list and puts the saved task's
 * assignee in place of the dropped user in each version's reviewers. After that, the review
 * manager receives the same metadata and list.
 */
package com.adobe.fmdita.collab.review;

import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ReviewDataManager;
import com.adobe.fmdita.common.State;
import com.adobe.fmdita.common.UtilConstants;
import com.adobe.fmdita.service.ReviewManager;
import com.adobe.granite.taskmanagement.Task;
import com.adobe.granite.taskmanagement.TaskEvent;
import com.adobe.granite.taskmanagement.TaskManager;
import com.adobe.granite.taskmanagement.TaskManagerException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(immediate = true)
@Service
@Properties({
        // The component only receives task-management events whose EventTypeString is TASK_SAVED,
        // so other task events never reach handleEvent.
        @Property(name = EventConstants.EVENT_TOPIC, value = "com/adobe/granite/taskmanagement/event"),
        @Property(name = EventConstants.EVENT_FILTER, value = "(EventTypeString=TASK_SAVED)")
})
public class ReviewTaskSaveEventHandler implements EventHandler{
    @Reference
    private ResourceResolverFactory resolverFactory;

    @Reference
    private ReviewManager reviewManager;

    private static final Logger LOG = LoggerFactory.getLogger(  ReviewTaskSaveEventHandler.class );

    // Failures below are logged as warnings and swallowed, so no error leaves the event handler.
    // Try-with-resources closes the resolver on every path, including the early returns.
    public void handleEvent(Event event){
        TaskEvent taskEvent = (TaskEvent)event;
        if ("review-task-notification".equals(taskEvent.getTaskType())) {
            String taskId = taskEvent.getTaskId();
            try (ClosableResolver loggedInResolver = new ClosableResolver(this.resolverFactory, "fmdita-serviceuser")) {
                ResourceResolver resolver = loggedInResolver.getResolver();
                Session session = resolver.adaptTo(Session.class);
                TaskManager tM = resolver.adaptTo(TaskManager.class);
                Task reassignedTask = tM.getTask(taskId);
                ReviewDataManager reviewObj = new ReviewDataManager();

                // A task without an rId has no review metadata to look up, so it is skipped before
                // any metadata read.
                if (null == reassignedTask.getProperty("rId")){
                    return;
                }
                String rId = reassignedTask.getProperty("rId").toString();

                State state = new State(session);
                JSONObject topicReview = reviewObj.getMetadata(rId,state);

                String currentAssignees = getCurrentAssignees(topicReview, tM); //gets current assignees from Review Tasks

                // Null means the metadata records no taskIds, so there is no live assignee list to
                // compare against.
                if (currentAssignees == null){
                    return;
                }

                // This runs before SetReviewersData because it compares topicReview's stored
                // assignee list, as loaded, with the live assignees.
                updateVersionJson(reassignedTask.getCurrentAssignee(), topicReview, currentAssignees, reviewObj, session, rId, state);
                reviewManager.SetReviewersData(topicReview, currentAssignees, resolver, resolver, false);
            }

            catch (LoginException | JSONException | RepositoryException | TaskManagerException ex) {
                LOG.warn("Error : in re-assigning review task", ex);
            }
        }
    }

    /*
     * Replace re-assigned user in versionJson
     * @param currentAssignee/reassignedTo user
     * @param topicReview/topic properties in JSON format
     * @param currentAssignees/all assignees
     * @param reviewObj/reviewDataManager object
     * @param session/jcr-session
     * @param rId/reviewId
     */

    private void updateVersionJson(String currentAssignee, JSONObject topicReview, String currentAssignees,
                                   ReviewDataManager reviewObj, Session session, String rId, State state)
            throws JSONException, RepositoryException {

        // Without a stored assignee list there is nothing to compare, so versionJson is left
        // untouched.
        if (null == topicReview.opt("assignee")){
            return;
        }

        Set<String> originalAssignees = new HashSet<String>(Arrays.asList(topicReview.get("assignee").toString().split(",")));
        Set<String> updatedAssignees = new HashSet<String>(Arrays.asList(currentAssignees.split(",")));

        // Removes every still-assigned user from the stored set, leaving only users who no longer
        // hold a task; for example, stored "a,b,c" and current "a,d,c" leave {b}.
        for (String newAssignee : updatedAssignees){
            if (originalAssignees.contains(newAssignee)){
                originalAssignees.remove(newAssignee);
            }
        }
        if (originalAssignees.isEmpty()){
            return;
        }

        // Only one dropped user is handled per event; if several were dropped, HashSet iteration
        // order decides which one is replaced.
        String oldAssignee = originalAssignees.iterator().next();

        // versionJson is stored as a string holding a JSON array. In each entry with a reviewers
        // array, every match of the old user is replaced by the saved task's assignee; for
        // example, ["a","b"] becomes ["a","d"]. The whole array is then written back as a string.
        if (topicReview.has(UtilConstants.VERSION_JSON)) {
            JSONArray versionData = new JSONArray(topicReview.getString(UtilConstants.VERSION_JSON));
            for (int i = 0; i < versionData.length(); i++) {
                if (null != versionData.get(i)) {
                    JSONObject jsonObject = new JSONObject(versionData.get(i).toString());
                    if (null != jsonObject.opt("reviewers")) {
                        JSONArray topicReviewers = new JSONArray(jsonObject.get("reviewers").toString());
                        for (int j = 0; j < topicReviewers.length(); j++) {
                            if (topicReviewers.get(j).equals(oldAssignee)) {
                                topicReviewers.put(j, currentAssignee);
                            }
                        }
                        jsonObject.put("reviewers", topicReviewers);
                        versionData.put(i, jsonObject);
                        topicReview.put("versionJson", versionData.toString());
                        reviewObj.setMetadata(rId, topicReview, state);
                        session.save();

                    }
                }
            }
        }
    }
    // Splits the pipe-separated taskIds, looks up each task and joins their current assignees with
    // commas, trimming the trailing comma; for example, "t1|t2" gives "u1,u2". JSON or lookup
    // failures are logged and rethrown as a TaskManagerException carrying only a message.
    private String getCurrentAssignees(JSONObject topicReview, TaskManager tM ) throws TaskManagerException{
        try {
            if(!topicReview.has("taskIds")){
                return null;
            }
            String[] allTasks = topicReview.get("taskIds").toString().split("\\|");
            StringBuilder stringBuilder = new StringBuilder();
            for (String taskId : allTasks){
                Task task = tM.getTask(taskId);
                stringBuilder.append(task.getCurrentAssignee()).append(",");
            }
            return stringBuilder.deleteCharAt(stringBuilder.length() - 1).toString();
        }
        catch (JSONException | TaskManagerException ex){
            LOG.warn("Error : in fetching review tasks", ex);
            throw new TaskManagerException("Error : in fetching review tasks");
        }

    }

    // Each unbind clears its field only if it still holds the instance being removed, so a
    // replacement that was bound first is not wiped.
    protected void bindResolverFactory(ResourceResolverFactory resolverFactory) {
        this.resolverFactory = resolverFactory;
    }

    protected void unbindResolverFactory(ResourceResolverFactory factory) {
        if (this.resolverFactory == factory) {
            this.resolverFactory = null;
        }
    }

    protected void bindReviewManager(ReviewManager reviewManager) { this.reviewManager = reviewManager; }

    protected void unbindReviewManager( ReviewManager reviewManager) {
        if (this.reviewManager == reviewManager) this.reviewManager = null;
    }
}
