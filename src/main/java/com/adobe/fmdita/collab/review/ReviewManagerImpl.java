/*
 * Manages reviews of DITA topics and maps kept in the JCR. It reads and writes review metadata
 * through ReviewDataManager, keeps each topic's event log (comments, replies and status changes)
 * under the review node's events child, creates review tasks, and mails notices built from HTML
 * templates under /libs/fmdita/mail. SetReviewData and SetReviewersData update the metadata and
 * then call the deadline, task, permission and email helpers. The comment entry points find the
 * latest review of an asset and its topic index, then pass events to AddEvents, which serializes
 * writes on a shared mutex and writes nothing when the caller's event count is stale. Many lookups
 * open a resolver or session as the "fmdita-serviceuser" service user.
 */
package com.adobe.fmdita.collab.review;

import com.adobe.fmdita.collab.CollabUtil;
import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ClosableResourceFactory;
import com.adobe.fmdita.common.ClosableState;
import com.adobe.fmdita.common.EmailUtils;
import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.common.MiscUtils;
import com.adobe.fmdita.common.NodeHolder;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.common.ReviewDataManager;
import com.adobe.fmdita.common.State;
import com.adobe.fmdita.common.TopicReviewData;
import com.adobe.fmdita.common.TopicReviewUtils;
import com.adobe.fmdita.common.UtilConstants;
import com.adobe.fmdita.common.XUtils;
import com.adobe.fmdita.ditacore.MapDocument;
import com.adobe.fmdita.ditacore.MapTOCEntry;
import com.adobe.fmdita.ditacore.Utils;
import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.postprocess.BTree;
import com.adobe.fmdita.profiles.states.ProfileService;
import com.adobe.fmdita.service.AEMVars;
import com.adobe.fmdita.service.JobScheduler;
import com.adobe.fmdita.service.ReviewManager;
import com.adobe.fmdita.service.ServiceController;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.fmdita.uuid.concrete.PathConverter;
import com.adobe.granite.security.user.UserPropertiesManager;
import com.adobe.granite.taskmanagement.ComparisonOperator;
import com.adobe.granite.taskmanagement.Condition;
import com.adobe.granite.taskmanagement.Filter;
import com.adobe.granite.taskmanagement.Task;
import com.adobe.granite.taskmanagement.TaskManager;
import com.adobe.granite.taskmanagement.TaskManagerException;
import com.adobe.granite.workflow.exec.Status;
import com.day.cq.commons.Externalizer;
import com.day.cq.commons.jcr.JcrUtil;
import com.day.cq.dam.commons.util.UIHelper;
import com.day.cq.mailer.MessageGatewayService;
import com.day.cq.workflow.WorkflowException;
import com.day.cq.workflow.WorkflowService;
import com.day.cq.workflow.WorkflowSession;
import com.day.cq.workflow.exec.Workflow;
import com.day.cq.workflow.exec.WorkflowData;
import com.day.cq.workflow.metadata.MetaDataMap;
import com.day.cq.workflow.model.WorkflowModel;

import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.stream.Stream;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.Group;
import org.apache.jackrabbit.api.security.user.Query;
import org.apache.jackrabbit.api.security.user.QueryBuilder;
import org.apache.jackrabbit.api.security.user.User;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.jackrabbit.util.Text;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.commons.scheduler.Job;
import org.apache.sling.commons.scheduler.JobContext;
import org.apache.sling.jcr.api.SlingRepository;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.NodeList;

/**
 * Registered as an OSGi component and service. activate hands this instance to ServiceController.
 * The bind and unbind pairs at the end keep each referenced service field current while services
 * come and go.
 */
@Component
@Service
public class ReviewManagerImpl implements ReviewManager {

    private final Logger log = LoggerFactory.getLogger(this.getClass());
    @Reference
    private ResourceResolverFactory resolverFactory;
    @Reference
    private WorkflowService workflowService;

    /**
     * Metadata key that holds a review's whole comments JSON as one string.
     * UpdateLatestReviewComments writes it, and GetLatestReviewComments and GetComments(int,
     * String, boolean) read it back unchanged.
     */
    public static final String WORKFLOW_COMMENTS_JSON = "wfCommentsJSON";
    /**
     * Metadata key stamped with System.currentTimeMillis() each time UpdateLatestReviewComments
     * stores new comments on a review.
     */
    public static final String COMMENTS_MODIFIED_TIME = "commentsModifiedTime";
    public static final String TOPIC_SIZES = "topicSizes";
    private static final String VERSION = "versions";
    /**
     * Id selector of the template element that shows the review link as plain text. The
     * version-review and close-review mails use this constant, while the create-review mail spells
     * out the same selector.
     */
    private static final String COPY_LINK_TEXT = "#copy-link-text";
    /**
     * One lock per component instance. AddEvents holds it while it reads a topic's stored
     * eventCount, appends events, raises the count and saves. Two appends through this instance
     * therefore cannot both pass the count check with the same value.
     */
    private final Object mutex = new Object();
    @Reference
    MessageGatewayService messageGatewayService;
    @Reference
    private SlingRepository repository;
    @Reference
    private AEMVars aemVars;

    @Activate
    protected void activate(ComponentContext ctx) {
        // From here on, code that gets the review manager through ServiceController receives this
        // component instance.
        ServiceController.setReviewManager(this);
    }

    @Reference
    private ClosableResourceFactory closableResourceFactory;

    @Reference
    private DitamapHierarchyService ditamapHierarchyService;

    /**
     * Lists every task of type "review-task" whose projectPath property equals the given project's
     * path. The lookup uses a service-user resolver rather than the caller's. Any failure is
     * logged and yields the tasks gathered so far, usually none.
     */
    public List<Task> getProjectTasks(Resource projectResource) {

        List<Task> projectTasks = new ArrayList<Task>();
        try {
            // The resolver closes when this block ends, so the matching tasks are copied into the
            // list inside it and not returned as a live iterator.
            try (ClosableResolver loggedInResolver = closableResourceFactory.getResolver("fmdita-serviceuser")) {
                ResourceResolver resolver = loggedInResolver.getResolver();
                TaskManager tM = resolver.adaptTo(TaskManager.class);
                Filter filter = new Filter();
                Condition cond = new Condition();
                cond.setPropertyName("projectPath");
                cond.setComparisonValue(projectResource.getPath());
                cond.setComparisonOperator(ComparisonOperator.EQUALS);

                filter.addCondition(cond);
                filter.setTaskTypes(new String[]{"review-task"});
                Iterator<Task> tasks = tM.getTasks(filter);

                while (tasks.hasNext()) {
                    projectTasks.add(tasks.next());
                }

            }
        } catch (Exception ex) {
            log.error("Error getting tasks for project", ex);
        }

        return projectTasks;

    }

    /**
     * Mails reviewers when the versions of reviewed topics change. The mail carries the title,
     * description and deadline, plus one link per changed topic into the review page at that
     * topic's position. Nothing is sent when the resolver, mail gateway, recipients or topics are
     * missing, or when notifyViaEmail is not "true". Any failure while building or sending is
     * rethrown as ApplicationException.
     */
    public void sendVersionReviewEmail(ResourceResolver resourceResolver, JSONObject metadata,String[] topics, String[] recipients, UserManager userManager) throws ApplicationException {

        try {
            if (resourceResolver == null || messageGatewayService == null || recipients == null || recipients.length < 1 || topics.length==0) {
                return;
            }

            Session session = resourceResolver.adaptTo(Session.class);
            String reviewPage = metadata.getString("reviewPage");

            String reviewNotifyViaEmail = metadata.getString("notifyViaEmail");
            // The flag is compared ignoring case, so "TRUE" also enables mail. Any other value,
            // including "false", ends the method quietly.
            if (reviewNotifyViaEmail == null || !reviewNotifyViaEmail.equalsIgnoreCase("true")) {
                return;
            }

            String reviewTitle = metadata.getString("title");
            String reviewDescription = metadata.getString("description");
            String reviewDeadline = metadata.getString("deadline");
            String strVersionJSON = metadata.getString(UtilConstants.VERSION_JSON);
            JSONArray versionJSON = new JSONArray(strVersionJSON);

            // The stored deadline string is parsed by CollabUtil.FormatDeadline and re-rendered
            // with the pattern "dd MMMM, yyyy HH:mm" plus " hrs". An empty deadline becomes null,
            // and the mail then shows "None".
            if (reviewDeadline != null && !reviewDeadline.isEmpty()) {
                Date deadline = CollabUtil.FormatDeadline(reviewDeadline);
                reviewDeadline = (new SimpleDateFormat("dd MMMM, yyyy HH:mm")).format(deadline);
                reviewDeadline = reviewDeadline + " hrs";
            } else {
                reviewDeadline = null;
            }

            // The sender name here is the session user who triggered the change, while the
            // create-review mail takes the "initiator" field from the metadata.
            String reviewInitiator = session.getUserID();
            Object orgTopicsValue = metadata.getString("orgTopics");
            int[] indices = new int[topics.length];
            String[] topicTitles = new String[topics.length];

            // The whole mail is built and sent only inside this branch, so the topic positions it
            // links to come from the review's orgTopics list.
            if (orgTopicsValue != null) {
                //getting the index of the topics in orgTopics
                String[] orgTopics = orgTopicsValue.toString().split("\\|");
                // For each changed topic, indices[i] ends up as the last position j where
                // orgTopics[j] equals the topic path, and stays 0 when no entry matches. For
                // example, orgTopics "a|b|c" with changed topic "c" gives index 2, and the link
                // ends in "&idx=2".
                for(int i=0;i<topics.length;i++){
                    indices[i]=0;
                    Resource res = resourceResolver.getResource(topics[i]);
                    topicTitles[i] = UIHelper.getTitle(res);
                    for (int j=0;j<orgTopics.length;j++) {
                        if (orgTopics[j].equals(topics[i])) {
                            indices[i]=j;
                        }
                    }
                }

                // Get Review Page Link
                Externalizer externalizer = resourceResolver.adaptTo(Externalizer.class);
                // Turns the repository path of the review page into an absolute author URL, which
                // is used both as link text and as the base of each per-topic link.
                String externalReviewPage = externalizer.authorLink(resourceResolver, reviewPage);

                // Starts from an empty HTML skeleton. The style element and the body are filled
                // next from the repository template and CSS, and the placeholders are then set by
                // element id.
                Document doc = Jsoup.parse("<!DOCTYPE HTML><html><head>"
                        + "  <meta http-equiv='Content-Type' content='text/html; charset=UTF-8'>"
                        + "  <title>AEM DITA CCMS</title>"
                        + "  <style type='text/css'>"
                        + "  </style></head><body></body></html>");

                // The template and the stylesheet are read as jcr:data binaries with the caller's
                // session, so that session needs read access to these /libs nodes.
                Node node = session.getNode("/libs/fmdita/mail/versionreview.html/jcr:content");
                InputStream content = node.getProperty("jcr:data").getBinary().getStream();
                String htmlTemplate = XUtils.convertStreamToString(content);

                node = session.getNode("/libs/fmdita/mail/reviewapproval.css/jcr:content");
                content = node.getProperty("jcr:data").getBinary().getStream();
                String css = XUtils.convertStreamToString(content);

                Element emailCss = doc.head().select("style").first();
                if (emailCss != null) {
                    emailCss.html(css);
                }

                Element emailBody = doc.body();
                if (emailBody != null) {
                    emailBody.html(htmlTemplate);
                }

                // addTextToElement sets the text of the first element matching each id and leaves
                // the document unchanged when the template lacks that id.
                addTextToElement(doc, "#title", reviewTitle);
                addTextToElement(doc, "#sender-name", reviewInitiator);
                addTextToElement(doc, "#description", reviewDescription);
                addTextToElement(doc, "#date", (reviewDeadline != null) ? reviewDeadline : "None");
                addTextToElement(doc, COPY_LINK_TEXT, externalReviewPage);
                // Under #page-link, each changed topic gets a div holding an anchor with the
                // topic's title and a link to the review page at that topic's index.
                Element pageLink= doc.select("#page-link").first();
                for(int i=0;i<topicTitles.length;i++) {
                    Element Div = doc.createElement("div");
                    Element Anchor = doc.createElement("a");
                    Anchor.text(topicTitles[i]);
                    Anchor.attr("href", externalReviewPage + "&idx=" + indices[i]);
                    Div.appendChild(Anchor);
                    pageLink.appendChild(Div);
                }

                // Every element with id "operation" gets the text "Review", not just the first
                // one.
                Elements emailOperations = doc.select("#operation");
                for (int index = 0; index < emailOperations.size(); index++) {
                    Element emailOperation = emailOperations.get(index);
                    if (emailOperation != null) {
                        emailOperation.text("Review");
                    }
                }

                // One parameter map is reused for all recipients. sendEmail overwrites "msg" and
                // "recipient" on each call, and the subject stays the same.
                HashMap<String, String> emailParams = new HashMap<String, String>();
                emailParams.put("subject", "Review: " + reviewTitle);

                // Sending goes one recipient at a time because the #num-topics count differs per
                // recipient. An exception from sendEmail leaves this loop, and later recipients
                // get no mail.
                for (String recipient : recipients) {
                    sendEmail(doc,recipient,emailParams,versionJSON,userManager); //get correct number of topics
                }

            }
        } catch (Exception e) {
            throw new ApplicationException("Failed to send version review email " + e.getMessage(), e );
        }
    }

    /**
     * Sets #num-topics to the number of versionJSON entries this recipient reviews, renders the
     * shared document to HTML and sends it. Because it changes the shared doc and emailParams,
     * calls must run one after another, and each call replaces the count left by the previous one.
     * Any failure is rethrown as ApplicationException.
     */
    public void sendEmail(Document doc, String recipient, HashMap<String, String> emailParams,JSONArray versionJSON, UserManager userManager) throws ApplicationException {
        try {
            Integer reviewNumTopics = getNumTopics(recipient,versionJSON,userManager);
            addTextToElement(doc, "#num-topics", Integer.toString(reviewNumTopics));
            emailParams.put("msg", doc.html());
            emailParams.put("recipient", recipient);
            EmailUtils.sendHTMLEmail(emailParams, messageGatewayService);
        } catch (Exception e) {
            throw new ApplicationException("Failed to send email " + e.getMessage(), e );
        }
    }

    /**
     * Counts the version entries for which isTopicReviewer is true, skipping entries that fail to
     * parse. For example, entries [{review:true, reviewers:[g]}, {review:false}] give 1 if the
     * recipient's address belongs to g or one of its members, else 0.
     */
    public Integer getNumTopics(String recipient, JSONArray versions, UserManager userManager) {
        Integer numTopics=0;
        int size = versions.length();
        for(int i=0;i<size;i++) {
            try {
                JSONObject version = versions.getJSONObject(i);
                if(isTopicReviewer(version,recipient,userManager)) {
                    numTopics++;
                }
            } catch (JSONException e) {
                log.debug("Failed to get num topics", e);
            }
        }
        return numTopics;
    }

    /**
     * An entry counts only when its "review" flag is true and one of its reviewers resolves to
     * this recipient's address. A missing "review" or "reviewers" key is logged at debug level and
     * gives false.
     */
    protected boolean isTopicReviewer(JSONObject version, String user, UserManager userManager) {
        try {
            boolean bReview = version.getBoolean("review");
            if (!bReview) {
                return false;
            }
            JSONArray reviewers = version.getJSONArray("reviewers");
            return includesReviewer(reviewers,user, userManager);
        } catch (JSONException e) {
            log.debug("failed to check is reviewer", e);
            return false;
        }
    }

    /**
     * The comparison is by email address, not user id. Each reviewer id is expanded through
     * getEmailIds, which replaces a group with its members, and each address is compared to the
     * recipient ignoring case. The first match returns true.
     */
    protected boolean includesReviewer(JSONArray reviewers, String recipientEmail, UserManager userManager) {
        int rsize = reviewers.length();
        for(int j=0;j<rsize;j++) {
            try {
                String strReviewer = reviewers.getString(j);
                List<String> emails = getEmailIds(strReviewer, userManager);
                int esize = emails.size();
                for(int i=0;i<esize;i++) {
                    String email = emails.get(i);
                    if(email.equalsIgnoreCase(recipientEmail)) {
                        return true;
                    }
                }
            } catch (JSONException e) {
                log.debug("failed to check includes reviewer", e);
            }
        }
        return false;
    }

    /**
     * Tells reviewers they have been added to a review, using the createreview.html template and
     * one link to the review page. Unlike the version mail it sends no per-topic links, and the
     * sender name comes from the metadata's "initiator". Sending goes through sendEmail, so each
     * recipient still gets their own #num-topics count.
     */
    public void sendCreateReviewEmail(ResourceResolver resourceResolver, JSONObject metadata, String[] recipients, UserManager userManager) throws ApplicationException {

        try {
            if (resourceResolver == null || messageGatewayService == null || recipients == null || recipients.length < 1) {
                return;
            }

            ReviewDataManager datamanager = new ReviewDataManager();
            // The review page path is computed before the notify check, then turned into an
            // absolute author URL further down, once mail is known to be wanted.
            String reviewPage = datamanager.getReviewPage(metadata ,false);

            String reviewNotifyViaEmail = metadata.getString("notifyViaEmail");
            if (reviewNotifyViaEmail == null || !reviewNotifyViaEmail.equalsIgnoreCase("true")) {
                return;
            }

            String reviewTitle = metadata.getString("title");
            String reviewDescription = metadata.getString("description");
            String reviewDeadline = metadata.getString("deadline");

            if (reviewDeadline != null && !reviewDeadline.isEmpty()) {
                Date deadline = CollabUtil.FormatDeadline(reviewDeadline);
                reviewDeadline = (new SimpleDateFormat("dd MMMM, yyyy HH:mm")).format(deadline);
                reviewDeadline = reviewDeadline + " hrs";
            } else {
                reviewDeadline = null;
            }

            String reviewInitiator = metadata.getString("initiator");

            // Get Review Page Link
            Externalizer externalizer = resourceResolver.adaptTo(Externalizer.class);
            reviewPage = externalizer.authorLink(resourceResolver, reviewPage);

            Document doc = Jsoup.parse("<!DOCTYPE HTML><html><head>"
                    + "  <meta http-equiv='Content-Type' content='text/html; charset=UTF-8'>"
                    + "  <title>AEM DITA CCMS</title>"
                    + "  <style type='text/css'>"
                    + "  </style></head><body></body></html>");

            Session session = resourceResolver.adaptTo(Session.class);

            Node node = session.getNode("/libs/fmdita/mail/createreview.html/jcr:content");
            InputStream content = node.getProperty("jcr:data").getBinary().getStream();
            String htmlTemplate = XUtils.convertStreamToString(content);

            node = session.getNode("/libs/fmdita/mail/reviewapproval.css/jcr:content");
            content = node.getProperty("jcr:data").getBinary().getStream();
            String css = XUtils.convertStreamToString(content);

            Element emailCss = doc.head().select("style").first();
            if (emailCss != null) {
                emailCss.html(css);
            }

            Element emailBody = doc.body();
            if (emailBody != null) {
                emailBody.html(htmlTemplate);
            }

            addTextToElement(doc, "#title", reviewTitle);
            addTextToElement(doc, "#sender-name", reviewInitiator);
            addTextToElement(doc, "#description", reviewDescription);
            addTextToElement(doc, "#date", (reviewDeadline != null) ? reviewDeadline : "None");
            addTextToElement(doc, "#copy-link-text", reviewPage);
            // Only the first anchor directly under #page-link gets the review URL as its href.
            Element emailLink = doc.select("#page-link > a").first();
            if (emailLink != null) {
                emailLink.attr("href", reviewPage);
            }

            Elements emailOperations = doc.select("#operation");
            for (int index = 0; index < emailOperations.size(); index++) {
                Element emailOperation = emailOperations.get(index);
                if (emailOperation != null) {
                    emailOperation.text("Review");
                }
            }

            HashMap<String, String> emailParams = new HashMap<String, String>();
            emailParams.put("subject", "Review: " + reviewTitle);
            // The stored version list is parsed once here and passed to sendEmail for every
            // recipient so each count is worked out from the same data.
            JSONArray versionJSON = new JSONArray(metadata.getString(UtilConstants.VERSION_JSON));
            for (String recipient : recipients) {
                sendEmail(doc,recipient,emailParams,versionJSON,userManager);
            }
        } catch (Exception e) {
            throw new ApplicationException("Failed to send create review email " + e.getMessage(), e );
        }

    }

    /**
     * Applies edits from a JSON payload to the review named by the task's "rId" property. The
     * fields handled are allowAllReviewers, rootMap, title, versions (which also mails the
     * reviewers of changed topics), description, deadline (which also moves due dates and the
     * closure job) and assignees. It then stores the metadata and saves. It returns false when
     * there is no task or review id, when assignee is absent, or on any exception. The session
     * behind resourceResolver is logged out in finally whatever the outcome.
     */
    public boolean SetReviewData(ResourceResolver adminResolver, ResourceResolver resourceResolver, JobScheduler scheduler, String reviewData, String taskId) {
        JSONObject jsonObj = null;
        Session session = null;

        try {
            jsonObj = new JSONObject(reviewData);
            session = resourceResolver.adaptTo(Session.class);

            String reviewId = null;
            // Without a task id, or when the task is not found, reviewId stays null and the method
            // returns false before touching the metadata.
            if (taskId != null) {
                TaskManager tM = resourceResolver.adaptTo(TaskManager.class);
                Task task = tM.getTask(taskId);
                if (task != null) {
                    reviewId = task.getProperty("rId").toString();
                }
            }

            if (reviewId == null) {
                return false;
            }

            ReviewDataManager dataManager = new ReviewDataManager();
            State state = new State(session);
            JSONObject metadata = dataManager.getMetadata(reviewId,state);

            // The two optional settings are copied only when the payload has them. Stored values
            // stay as they are otherwise.
            if(jsonObj.has("allowAllReviewers")) {
                Boolean allowAllReviewers = jsonObj.getBoolean("allowAllReviewers");
                if (allowAllReviewers != null) {
                    metadata.put("allowAllReviewers", allowAllReviewers);
                }
            }

            if(jsonObj.has("rootMap")){
                String rootMap = jsonObj.getString("rootMap");
                if (rootMap != null) {
                    metadata.put("rootMap", rootMap);
                }
            }

            
            String reviewTitle = metadata.getString("title");
            String newTitle = jsonObj.get("title").toString();
            // Titles are compared ignoring case, so a change of case alone is not stored. A new
            // title is re-encoded by taking its ISO-8859-1 bytes and decoding them as UTF-8. For
            // example, UTF-8 "é" read as Latin-1 arrives as "Ã©" and is turned back into "é".
            if (!reviewTitle.equalsIgnoreCase(newTitle)) {
                byte[] bytes = newTitle.getBytes(StandardCharsets.ISO_8859_1);
                newTitle = new String(bytes, StandardCharsets.UTF_8);
                metadata.put("title", newTitle);
            }

            // Version mails are considered only when the payload has versions and the review
            // already has stored version data to compare against.
            if(jsonObj.has("versions")){
                if(metadata.has(UtilConstants.VERSION_JSON)){
                    try {
                        List<String> topics = new ArrayList<String>();
                        JSONArray storedVersions = new JSONArray(metadata.getString(UtilConstants.VERSION_JSON));
                        JSONArray newVersions = new JSONArray(jsonObj.get("versions").toString());
                        // For each stored entry, the first new entry with the same path is
                        // compared. If the stored entry is under review and the version strings
                        // differ, the path is listed as changed. For example, stored
                        // {path:/a.dita, version:"1.1", review:true} and new {path:/a.dita,
                        // version:"1.2"} list /a.dita. Paths found only in the new list are
                        // ignored.
                        for(int i=0;i<storedVersions.length();i++){
                            JSONObject storedVersion = storedVersions.getJSONObject(i);
                            for(int j=0;j<newVersions.length();j++){
                                JSONObject newVersion = newVersions.getJSONObject(j);
                                if(storedVersion.getString("path").equals(newVersion.getString("path"))){
                                    if(storedVersion.getBoolean("review")) {
                                        if (!storedVersion.getString("version").equals(newVersion.getString("version"))) {
                                            topics.add(storedVersion.getString("path"));
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                        // Recipients are all individual users of the review, as returned by
                        // CollabUtil.getIndividualUsers. Each contributes the first value of its
                        // profile email when that value is not empty.
                        List<Authorizable> auths = CollabUtil.getIndividualUsers(metadata,adminResolver,resourceResolver);
                        List<String> recipientEmails = new ArrayList<String>();
                        for(Authorizable auth: auths){
                            if (auth.hasProperty("./profile/email")) {
                                Value[] emailIds = auth.getProperty("./profile/email");
                                String recipient = emailIds[0].toString();
                                if (!recipient.isEmpty()) {
                                    recipientEmails.add(recipient);
                                }
                            }
                        }
                        String[] recipients = new String[recipientEmails.size()];
                        recipientEmails.toArray(recipients);
                        UserManager userManager = resourceResolver.adaptTo(UserManager.class);
                        // At this point the metadata still holds the stored version list, since
                        // the new one is written only afterwards. sendVersionReviewEmail therefore
                        // counts each recipient's topics from the stored list.
                        sendVersionReviewEmail(resourceResolver,metadata,topics.toArray(new String[topics.size()]),recipients,userManager);
                    }catch(Exception e){
                        // A mail failure is only logged, and the rest of the update goes on.
                        log.warn("Unable to send version review email due to " + e.getMessage());
                    }
                }
                // The payload's versions replace the stored list whether or not the mail step ran.
                metadata.put(UtilConstants.VERSION_JSON,jsonObj.get("versions").toString());
            }
        
            String reviewDescription = null;
            if(metadata.getString("description") == null){
                reviewDescription = "";
            }else{
                reviewDescription = metadata.getString("description");
            }
            String newDescription = jsonObj.get("description").toString();
            // As with the title, a change that only alters letter case is not stored.
            if (!reviewDescription.equalsIgnoreCase(newDescription)) {
                metadata.put("description", newDescription);
            }

            String reviewDeadline = metadata.getString("deadline");
            String newDeadline = jsonObj.get("deadline").toString();
            // A changed deadline is handed to ChangeCollaborationDeadline. That method writes the
            // new deadline into this metadata object, updates the due dates of the project task
            // and child tasks, and reschedules the review-closure job.
            if (!reviewDeadline.equalsIgnoreCase(newDeadline)) {
                ChangeCollaborationDeadline(metadata, reviewDeadline, newDeadline,scheduler,resolverFactory,workflowService);
            }

            if (null == jsonObj.get("assignee")) {
                log.warn("Error : List of assignees can not be null");
                return false;
            }
            // The assignee value is a comma-separated list of user or group ids. SetReviewersData
            // compares it with the stored list as a set, and stores metadata, creates tasks and
            // sends mail only when the set differs.
            String reviewGroup = jsonObj.get("assignee").toString();
            SetReviewersData(metadata, reviewGroup, adminResolver, resourceResolver , true);

            // refresh(true) brings in changes saved by others while keeping this session's pending
            // changes. The metadata written by SetReviewersData is then overwritten with this
            // fuller object and saved.
            session.refresh(true);
            dataManager.setMetadata(reviewId,metadata,state);

            session.save();

            return true;
        } catch (Exception ex) {
            log.error("Failed to SetReviewData in Review Comments", ex);
        } finally {
            if (session != null) {
                session.logout();
            }

        }
        return false;
    }

    /**
     * Expands one reviewer id into email addresses: a user gives its own, and a group gives those
     * of its members (see getNestedAuthorizables). Each authorizable contributes the first value
     * of its profile email when that value is not empty. An unknown id gives an empty list.
     */
    protected List<String> getEmailIds(String reviewer, UserManager userManager) {
        List<String> recipientEmails = new ArrayList<String>();
        List<Authorizable> auths = getNestedAuthorizables(userManager, reviewer);
        for(Authorizable auth: auths){
            try {
                if (auth.hasProperty("./profile/email")) {
                    Value[] emailIds = auth.getProperty("./profile/email");
                    String recipient = emailIds[0].toString();
                    if (!recipient.isEmpty()) {
                        recipientEmails.add(recipient);
                    }
                }
            } catch (RepositoryException e) {
                log.error("Failed to get email is due to", e);
            }
        }

        return recipientEmails;
    }
    /**
     * Returns the "rId" property of the task, or null when taskId is null, the task does not
     * exist, or the task manager throws.
     */
    public String GetReviewId(ResourceResolver resourceResolver,String taskId){
        try {
            String reviewId = null;
            Session session = resourceResolver.adaptTo(Session.class);
            if (taskId != null) {
                TaskManager tM = resourceResolver.adaptTo(TaskManager.class);
                Task task = tM.getTask(taskId);
                if (task != null) {
                    reviewId = (String) task.getProperty("rId");
                }
            }
            return reviewId;
        } catch (TaskManagerException e) {
            log.error("Unable to get task data due to ", e.getMessage());
        }
        return null;
    }

    /**
     * Builds the JSON the review page loads. The review id comes from the task, else from the
     * reviewId argument, else from the latest review on assetPath. When no id or no review node is
     * found it returns "{}". Otherwise it loads the metadata, turns UUID references into paths,
     * adds topic titles and the indices of the topics the current user reviews, and then adds
     * either inline per-topic data or zero sizes. Errors are logged, and the metadata built so far
     * is returned.
     */
    public String GetReviewData(ResourceResolver resourceResolver, String taskId, String assetPath, String reviewId, String index, boolean inline, boolean preventAddUser) {

        JSONObject metadata = null;
        Map<String,String> uuid2PathCache = new HashMap<String, String>();

        try {
            Session session = resourceResolver.adaptTo(Session.class);
            String rId = null;
            if (taskId != null) {
                // A failed task lookup is ignored on purpose, so the reviewId argument or the
                // asset path can still identify the review.
                try {
                    TaskManager tM = resourceResolver.adaptTo(TaskManager.class);
                    Task task = tM.getTask(taskId);
                    if (task != null) {
                        rId = task.getProperty("rId").toString();
                    }
                } catch(TaskManagerException e) {
                    // do nothing, continue.
                }
            } 

            rId = (rId != null) ? rId : reviewId;
            if(rId == null && assetPath != null) {
                rId = getLatestReviewId(assetPath);
            }

            metadata = new JSONObject("{}");
            if (rId == null) {
                return metadata.toString();
            }

            ReviewDataManager datamanager = new ReviewDataManager();
            State state = new State(session);
            NodeHolder reviewNode = datamanager.getReviewNode(rId,state);
            if (reviewNode == null) {
                return metadata.toString(); // no metadata
            }

            metadata = datamanager.getMetadata(rId, state);
            // Conversion has to happen before orgTopics is split below, so the origTopics array
            // holds repository paths. The cache is shared with updateMetaData so each UUID is
            // looked up once per call.
            updateMetaData(metadata,session,uuid2PathCache);

            String topics = metadata.getString("orgTopics");
            // updateMetaData leaves a trailing "|", which String.split drops. For example,
            // "/a|/b|" gives ["/a", "/b"].
            String[] origTopics = topics.split("\\|");
	        
	        CollabUtil.getTopicTitles(metadata, session);

            String reviewGroup = metadata.getString("assignee");

	        String curUser = getCurrentUser(resourceResolver);
	        JSONArray topicArray = new JSONArray(metadata.getString(UtilConstants.VERSION_JSON));
	        
	        // The list starts with -1, which the code adds for the map itself, followed by the
	        // versionJson positions where the current user is a reviewer. For example, a user
	        // listed on entries 0 and 2 gets the string "[-1, 0, 2]", rendered by List.toString.
	        ArrayList<Integer> curUserTopics = new ArrayList<Integer>();
	        curUserTopics.add(-1); //add map as well
	        for (int i = 0; i < topicArray.length(); i++) {
	            JSONArray reviewers = null;
	            JSONObject object = topicArray.getJSONObject(i);
	            try {
                    reviewers = object.getJSONArray("reviewers");
                    String[] topicReviewers = getReviewersforTopic(reviewers); //returns array of reviewers or reveiwer group for a topic 
                    Stream<String> stream = Arrays.stream(topicReviewers);
                    if (isCurReviewer(stream,curUser,resourceResolver)) {
                        curUserTopics.add(i);
                    }
                } catch(JSONException e) {
	            }
            }	 
            metadata.put("curUserTopics", curUserTopics.toString());
            
            // Inline mode serves one topic. When no index is given, GetWorkflowIndex finds it from
            // the asset path by matching topicPath on the events children and returns the child's
            // name. That name is parsed as an int and used as a position in orgTopics, so it must
            // be numeric and within range.
            if (inline) {
                if(index == null) {
                    index = GetWorkflowIndex(assetPath,reviewNode,session);
                }
                String topicPath = origTopics[Integer.parseInt(index)];
                metadata.put("allreviews", getAllReviews(topicPath));
                metadata.put("idx", index);
                metadata.put("topicPath", topicPath);
                metadata.put("topicCount", origTopics.length);

                List<Object> users = new ArrayList<Object>();
                String sessionUserId = resourceResolver.adaptTo(Authorizable.class).getID();
                metadata.put("sessionuser", sessionUserId);

                Node usersNode = datamanager.getUserNode(reviewNode).getJcrNode();
                // Fills users with the user metadata stored under the review. preventAddUser is
                // passed through unchanged to CollabUtil.getUserMetadata.
                CollabUtil.getUserMetadata(usersNode, resourceResolver.adaptTo(Authorizable.class).getID(), users,null,resourceResolver,preventAddUser);
                metadata.put("users", users);

                String initiator = metadata.getString("initiator");
                // Access is granted to admins, to the initiator, and to anyone in the assignee
                // list either by id or through a group (see isAssignee). The page receives the
                // negation as "unauthorized".
                boolean isAuthorized = resourceResolver.adaptTo(User.class).isAdmin() || 
                            sessionUserId.equals(initiator) ||
                            isAssignee(sessionUserId, reviewGroup);
                metadata.put("unauthorized", !isAuthorized);
                // Adding the asset version history.
                List<String> versions = new ArrayList<String>();
                NodeUtils.getAssetVersionHistory(topicPath, resourceResolver, versions);
                metadata.put("versions", versions);
            } else {
                // Outside inline mode every topic size is reported as zero: three topics give
                // "0,0,0,". A map review also gets mapSize "0".
                String topicSizes = "";
                for (int i = 0; i < origTopics.length; i++) {
                    try {
                        topicSizes = topicSizes + "0,";
                    } catch (Exception e) {
                        topicSizes = topicSizes + "0,";
                        log.warn(e.getMessage());
                    }
                }

                boolean isDitamap = metadata.getBoolean("isDitamap");
                metadata.put("topicSizes", topicSizes);

                if (isDitamap) {
                    String mapSize = "";
                    try {
                        mapSize = "0";
                    } catch (Exception e) {
                        mapSize = "0";
                        log.warn(e.getMessage());
                    }

                    metadata.put("mapSize", mapSize);
                }
            }

        } catch (Exception ex) {
            log.error("Failed to GetReviewData in Review Comments due to", ex);
        }

        // metadata is null only when an exception occurs before the empty object is created. In
        // that case the method returns null, not "{}".
        return metadata != null ? metadata.toString() : null;
    }

	/**
	 * Rewrites UUID references in the metadata as repository paths. It converts the ditamap for
	 * map reviews, each orgTopics entry, each versionJson path, the ditamap hierarchy through
	 * DitamapHierarchyService, and the first payload asset. A reference that cannot be resolved is
	 * kept as given. A JSONException stops the remaining steps but keeps the conversions already
	 * put into the metadata.
	 */
	private void updateMetaData(JSONObject metadata, Session session,Map<String,String> uuid2PathCache) {
		try {
			PathConverter pc = PathConverter.getinstance(session);
			if(metadata.getBoolean("isDitamap")) {
				// The ditamap goes through ReferenceFactory and PathConverter directly, not
				// through getPathFromUuid, so it neither uses nor fills the cache.
				com.adobe.fmdita.uuid.Reference reference = ReferenceFactory.getInstance().getReference(null, metadata.getString("ditamap"));
				String ditamappath = reference.accept(pc).getString();
				metadata.put("ditamap", ditamappath);
			}
					
			String topics = metadata.getString("orgTopics");
			String[] origTopics = topics.split("\\|");
			
			for(int i=0;i<origTopics.length;i++) {
				String path = getPathFromUuid(origTopics[i], session,uuid2PathCache);
				if(path == null) {
					path = origTopics[i];
				} 
				origTopics[i] = path;
			}
			
			// The list is rebuilt with a separator after every entry, so ["/a", "/b"] becomes
			// "/a|/b|".
			StringBuilder sb = new StringBuilder();
			for(int i=0;i<origTopics.length;i++) {
				sb.append(origTopics[i]);
				sb.append("|");
			}
			
			metadata.put("orgTopics", sb.toString());
			
			JSONArray versionData = new JSONArray(metadata.getString("versionJson"));
			
			for(int i=0;i<versionData.length();i++) {
				// Each version entry is re-parsed from its string form, given its converted path,
				// and written back at the same position, so the order of entries is kept.
				JSONObject jsonObject = new JSONObject(versionData.get(i).toString());
				String reference = (String)jsonObject.get("path");
				String path = getPathFromUuid(reference, session,uuid2PathCache);
				if(path == null) {
					path = reference;
				}
				jsonObject.put("path", path);
				versionData.put(i, jsonObject);
			}
			
			metadata.put("versionJson", versionData.toString());

			// Updating ditamap Hierarchy data in metadata.
            String ditamapHierarchyStr = metadata.getString("ditamapHierarchy");
			if (StringUtils.isNotBlank(ditamapHierarchyStr)) {
			    metadata.put("ditamapHierarchy", ditamapHierarchyService.convertHierarchyToPath(ditamapHierarchyStr, session, uuid2PathCache));
			}
			
			// Only element 0 of the payload's asset array is converted. Any further assets keep
			// their stored form.
			JSONObject payLoadData = new JSONObject(metadata.getString("payloadJson"));
			JSONArray assetArray = payLoadData.getJSONArray("asset");
			String asset = assetArray.get(0).toString();
			String path = getPathFromUuid(asset, session,uuid2PathCache);
			if(path == null) {
				path = asset;
			}
			assetArray.put(0, path);
			metadata.put("payloadJson", payLoadData.toString());
		} catch(JSONException e) {
			log.debug("Error putting data in json object", e);
		}
	}
	
	/**
	 * Copies the reviewer ids of one version entry into a String array in the same order. A
	 * JSONException goes to GetReviewData, which then skips that entry.
	 */
	private String[] getReviewersforTopic(JSONArray reviewers) throws JSONException {
		String[] reviewerIds = new String[reviewers.length()];
		for (int j = 0; j < reviewers.length(); j++) {
			reviewerIds[j] = reviewers.getString(j);
		}
		return reviewerIds;
	}
	
	/**
	 * anyMatch stops at the first reviewer that matches. The stream can be consumed only once, so
	 * each entry needs a fresh stream.
	 */
	private Boolean isCurReviewer(Stream<String> stream, String curUser, ResourceResolver resourceResolver) {
	    if(stream.anyMatch((String reviewer) -> 
                isReviewer(reviewer,curUser,resourceResolver)
        )){
        return true;
        }
        return false;
	}
	
	/**
	 * Reviewer ids beginning with "project" are treated as groups: the result is true when
	 * memberOf lists a group with exactly that id for the current user. Any other id must equal
	 * the current user's id. Repository errors are logged or ignored and the result is false.
	 */
	private Boolean isReviewer(String reviewer, String currentuser, ResourceResolver resourceResolver) {
		if(reviewer.startsWith("project")) {
			UserManager userManager = resourceResolver.adaptTo(UserManager.class);
			Authorizable auth = null;
			try {
				auth = userManager.getAuthorizable(currentuser);
			} catch (RepositoryException ex) {
				java.util.logging.Logger.getLogger(ReviewManagerImpl.class.getName()).log(Level.SEVERE, null, ex);
			}
			try {
				Iterator<Group> groups = auth.memberOf();
				while (groups.hasNext()) {
					String groupId = groups.next().getID();
						 if (reviewer.equals(groupId)) {
							 return true;
						 }
					 }
			} catch (RepositoryException e1) {
			}
	    } else if(currentuser.equals(reviewer)) {
	        return true;
	    }
	    return false;
	}
	
	/**
	 * When the environment is not in UUID mode the input is returned unchanged. Otherwise results
	 * are cached per call, including null for references that do not resolve, because containsKey
	 * is checked rather than the value.
	 */
	private  String getPathFromUuid(String uuid,  Session session,Map<String,String> uuid2PathCache) {
		if(!Environment.isUUID())
			return uuid;
		if(uuid2PathCache.containsKey(uuid)) 
		    return uuid2PathCache.get(uuid);
		
		String path = UuidUtils.getPathFromUUID(uuid, session);
		uuid2PathCache.put(uuid, path);
		return path;
	}
	/**
	 * Returns the id of the resolver's authorizable. A RepositoryException is logged through
	 * java.util.logging and gives an empty string.
	 */
	private String getCurrentUser(ResourceResolver resourceResolver) {
		String currentUser = "";

		try {
			currentUser = resourceResolver.adaptTo(Authorizable.class).getID();
		} catch (RepositoryException ex) {
			java.util.logging.Logger.getLogger(ReviewManagerImpl.class.getName()).log(Level.SEVERE, null, ex);
		}
		return currentUser;
	}

    /**
     * Replaces a review's assignee list and brings the users who are new to it on board. It adds
     * their user metadata, updates the parent project task, creates a notification task for each
     * of them when asked, grants permissions and emails them. The lists are compared as sets, so
     * "a,b" against "b,a" or "a,a,b" changes nothing and returns true. Any exception is logged and
     * gives false.
     */
    @Override
    public boolean SetReviewersData(JSONObject metadata, String updatedReviewers, ResourceResolver adminResolver, ResourceResolver resourceResolver, boolean shouldCreateNotification) {
        try {
            ReviewDataManager dataManager = new ReviewDataManager();
            // optString gives "" for a missing key, so a review without assignees compares as the
            // set {""}.
            Set<String> originalAssignees = new HashSet<>(Arrays.asList(metadata.optString("assignee").split(",")));
            Set<String> updatedAssignees = new HashSet<>(Arrays.asList(updatedReviewers.split(",")));

            if(originalAssignees.equals(updatedAssignees)) {
                return true;
            }

            metadata.put("assignee", updatedReviewers);
            Session session = resourceResolver.adaptTo(Session.class);
            UserManager userManager = resourceResolver.adaptTo(UserManager.class);
            String[] listUpdReviewers = updatedReviewers.split(",");
            List<Authorizable> authorizers = new ArrayList<Authorizable>();
            // Each id in the new list is resolved. Unknown ids are skipped, and groups are
            // expanded with findAuthorizables scoped to the group with declaredOnly false, so
            // members of nested groups are included.
            for(String reviewer : listUpdReviewers) {
                Authorizable auth = userManager.getAuthorizable(reviewer);
                // Skip reviewers that do not resolve to a user or group
                if (auth == null) {
                    continue;
                }
                if(auth.isGroup()) {
                    final String groupName = reviewer;
                    Iterator<Authorizable> members = userManager.findAuthorizables(new Query() {
                        public <T> void build(QueryBuilder<T> builder) {
                            builder.setScope(groupName, false);
                        }
                    });

                    while (members.hasNext()) {
                        Authorizable rev = members.next();
                        // Only ids are compared with the old list. A member of a group that was
                        // already assigned therefore counts as new unless that member's own id was
                        // in the old list.
                        if(!originalAssignees.contains(rev.getID())) {
                            authorizers.add(rev);
                        }
                    }
                } else {
                    if(!originalAssignees.contains(auth.getID())) {
                        authorizers.add(auth);   
                    }
                }
            }

            String reviewId = metadata.getString("rId");
            State state = new State(session);
            // The new assignee list is stored before tasks are touched. The taskIds written at the
            // end reach the repository only if the caller stores the metadata again, as
            // SetReviewData does.
            dataManager.setMetadata(reviewId, metadata, state);
			
            NodeHolder reviewNode = dataManager.getReviewNode(reviewId, state);
            Node usersNode = dataManager.getUserNode(reviewNode).getJcrNode();
            for(Authorizable user : authorizers ) {
                CollabUtil.addUserMetadata(user, resourceResolver.adaptTo(UserPropertiesManager.class), usersNode);
            }
            
            TaskManager tM = resourceResolver.adaptTo(TaskManager.class);
            String reviewTitle = metadata.getString("title");
            String reviewDescription = metadata.getString("description");
            String reviewPage = dataManager.getReviewPage(metadata, true); 
            String reviewDeadline = metadata.getString("deadline");

            Task parentTask = null;
            TaskManager projectTaskManager = null;
            final String projectPath = metadata.getString("projectPath");
            final String parentTaskId = metadata.getString("projectTask");
            
            // When the review belongs to a project, its parent task is renamed "Close Review - "
            // plus the title, and gets the current description and due date.
            if(projectPath != null) {
                Resource projectResource = resourceResolver.getResource(projectPath);
                projectTaskManager = CollabUtil.getProjectTaskManager(resourceResolver,projectResource);
                parentTask = projectTaskManager.getTask(parentTaskId);
                parentTask.setName("Close Review - " + reviewTitle);
                parentTask.setDescription(reviewDescription);
                parentTask.setProperty("taskDueDate", reviewDeadline);
            }
            
            // taskIds is a chain of "id|" tokens. It starts from the parent task's stored chain,
            // or from "" without a project, so new ids are appended after existing ones.
            String taskIds = (parentTask != null) ? parentTask.getProperty("taskIds").toString() : "";
            
            Iterator<Authorizable> reviewerIterator = authorizers.listIterator();

            // Each new user gets a "review-task-notification" task pointing at the review page,
            // carrying the review id and due date. Its id is appended to the chain before the task
            // is saved.
            if(shouldCreateNotification) {
            while (reviewerIterator.hasNext()) {
                Authorizable user = reviewerIterator.next();
                Task t = tM.createTask(tM.getTaskManagerFactory().newTask("review-task-notification"));
                t.setName(reviewTitle);
                t.setDescription(reviewDescription);
                t.setContentPath(reviewPage);
                t.setCurrentAssignee(user.getID());
                t.setProperty("rId", reviewId);
                ReviewUtils.setDueDate(t,reviewDeadline);
                taskIds = taskIds + t.getId() + "|";
                tM.saveTask(t);

                try {
                    String wfId = metadata.getString("wfId");
                    // A failure to grant permissions is logged at info level and does not stop
                    // task creation for the remaining users.
                    CollabUtil.assignPermissiontoUser(user, wfId, session,true);
                } catch (Exception e) {
                    log.info("Assigning Permissions to Reviewer Failed.");
                }
            }
            }

            // Only the newly added users are mailed. A mail failure is logged and the update still
            // succeeds.
            String[] emailRecipients = getMailIdsForRecipients(authorizers);

            try {
                sendCreateReviewEmail(resourceResolver,metadata,emailRecipients,userManager);
            } catch (Exception e) {
                log.info("Review Creation Email is not sent to reviewers");
            }


            // The chain goes on the metadata object and on the parent task. The session is
            // refreshed with pending changes kept before the project task is saved.
            metadata.put("taskIds",taskIds);
            if(parentTask != null) {
                parentTask.setProperty("taskIds",taskIds);
                session.refresh(true);
                projectTaskManager.saveTask(parentTask);
            }
        } catch (Exception e) {
            log.error("Failed to update Reviewers Data in Workflow.", e);
            return false;
        }
        return true;
    }
    
    /**
     * Returns one address per authorizable: the first value of its profile email, when not empty.
     * Users without the property are skipped, and repository errors are logged and that user is
     * skipped too.
     */
    public String[] getMailIdsForRecipients(List<Authorizable> authorizers) {
        ArrayList<String> usersList = new ArrayList<String>();
        Iterator<Authorizable> authorizableIterator = authorizers.listIterator();
        while (authorizableIterator.hasNext()) {
            Authorizable user = authorizableIterator.next();
            try {
                if (user.hasProperty("./profile/email")) {
                    Value[] emailIds = user.getProperty("./profile/email");
                    String recipient = emailIds[0].toString();
                    if (!recipient.isEmpty()) {
                        usersList.add(recipient);
                    }
                }
            } catch (RepositoryException e) {
                log.error("Error : repository exception while retrieving email id for user {}",user , e);
            }
        }
        return usersList.stream().toArray(String[]::new);
    }

    /**
     * A user id gives that user alone. A group id gives its members, including members of nested
     * groups since declaredOnly is false, but not the group itself. An unknown id or a repository
     * error gives an empty list.
     */
    protected List<Authorizable> getNestedAuthorizables(UserManager userManager, String reviewer) {
        List<Authorizable> authorizers = new ArrayList<>();
        try {
            Authorizable auth = userManager.getAuthorizable(reviewer);
            // A reviewer that does not resolve to a user or group yields no one
            if (auth == null) {
                return authorizers;
            }
            if(auth.isGroup()) {
                final String groupName = reviewer;
                Iterator<Authorizable> members = userManager.findAuthorizables(new Query() {
                    public <T> void build(QueryBuilder<T> builder) {
                        builder.setScope(groupName, false);
                    }
                });

                while (members.hasNext()) {
                    Authorizable rev = members.next();
                    authorizers.add(rev);
                }
            } else {
                authorizers.add(auth);   
            }
        } catch (RepositoryException e) {
            log.error("Could not get user for userid {} due to {}", reviewer, e);
        }
        return authorizers;
    }
    
    /**
     * Moves a review's deadline. It writes the new value into the metadata, updates the due dates
     * of the project task and of every child task, and reschedules the review-closure job to fire
     * two seconds after the new deadline. The resolverFactory and workflowService parameters take
     * the place of the fields of the same names. The method returns true even when a step fails,
     * since failures are only logged.
     */
    public boolean ChangeCollaborationDeadline(JSONObject metadata, String originalDeadline, String updatedDeadline, JobScheduler scheduler, ResourceResolverFactory resolverFactory, WorkflowService workflowService) {

        try {
            try (ClosableResolver loggedInResolver = new ClosableResolver(resolverFactory, "fmdita-serviceuser")) {
                ResourceResolver resolver = loggedInResolver.getResolver();
                // If FormatDeadline returns null, absoluteTime stays at the current time, so the
                // closure job would be due about two seconds after this call.
                Date deadline = CollabUtil.FormatDeadline(updatedDeadline);
                TaskManager tM = resolver.adaptTo(TaskManager.class);

                metadata.put("deadline", updatedDeadline);
                String wfID = metadata.getString("wfId");

                final String projectPath = metadata.getString("projectPath");

                if(projectPath != null) {
                    Resource projectResource = resolver.getResource(projectPath);
                    TaskManager projectTaskManager = CollabUtil.getProjectTaskManager(resolver,projectResource);
                    Task task = projectTaskManager.getTask(metadata.getString("projectTask"));
                    ReviewUtils.setDueDate(task,updatedDeadline);
                    projectTaskManager.saveTask(task);
                }

                // The stored task ids are split on "|". Blank tokens, such as the one between two
                // "|" in a row, are skipped.
                String[] taskids = (metadata.getString("taskIds")).split("\\|");
                for (String taskid : taskids) {
                    if(!StringUtils.isBlank(taskid)) {
                        Task task = tM.getTask(taskid);
                        ReviewUtils.setDueDate(task,updatedDeadline);
                        tM.saveTask(task);
                    }
                }

                long delay = 2000; //set to 2 seconds delay
                long absoluteTime = System.currentTimeMillis();
                if (deadline != null) {
                    absoluteTime = deadline.getTime();
                }
                Date fireDate = new Date();
                fireDate.setTime(absoluteTime + delay);

                Map<String, Serializable> config = new HashMap<String, Serializable>();

                // The job runs later, when the request's resolver is gone, so it opens its own
                // service-user resolver. It starts the close-review workflow model with operation
                // AEM_REVIEW and the review's wfId as "collabWorkflow". Failures are logged only
                // at debug level.
                Job job = new Job() {

                    @Override
                    public void execute(JobContext jobContext) {
                        Session session = null;

                        try {
                            try (ClosableResolver loggedInResolver = new ClosableResolver(resolverFactory, "fmdita-serviceuser")) {
                                ResourceResolver resolver = loggedInResolver.getResolver();
                                session = resolver.adaptTo(Session.class);

                                WorkflowSession wfSession = workflowService.getWorkflowSession(session);
                                WorkflowData newWFData = wfSession.newWorkflowData("JCR_PATH", "");
                                WorkflowModel newWFModel = wfSession.getModel(aemVars.getWorkflowModel("/models/close-review"));
                                newWFData.getMetaDataMap().put("operation", "AEM_REVIEW");
                                newWFData.getMetaDataMap().put("collabWorkflow", wfID);
                                wfSession.startWorkflow(newWFModel, newWFData);
                            }
                        } catch (Exception e) {
                            log.debug("Failed to start Review Closure Workflow.");
                        }
                    }
                };
                // A new job is scheduled only when unscheduling the job id stored in
                // reviewClosureJobId succeeds. The new id then replaces it. A missing id throws,
                // the empty catch swallows it, and no job is scheduled.
                try {
                    String jobId = metadata.get("reviewClosureJobId").toString();
                    if (scheduler.Unschedule(jobId)) {
                        jobId = scheduler.Schedule(job, config, fireDate, "close-review", "collaboration");
                        metadata.put("reviewClosureJobId", jobId);
                    }

                } catch (Exception e) {
                }
            }
        } catch (Exception e1) {
            log.error("Failed to Change Collaboration Deadline.", e1);
        }
        return true;
    }
	
	/**
	 * Sets the text of the first element matching selector and does nothing when none matches. It
	 * returns true in every case.
	 */
	private boolean addTextToElement(Document doc, String selector, String textVal) {
        Element element = doc.select(selector).first();
        if (element != null) {
            element.text(textVal);
        }
        return true;
    }

    /**
     * Uses the last id from NodeUtils.getReviewIds as the latest review of the topic. It returns
     * that review's stored comments JSON, or "{}" when that review has none. An empty string comes
     * back when the topic has no reviews or a step fails.
     */
    public String GetLatestReviewComments(String topicPath) {
        Session adminSession = null;

        try {
            try (ClosableState loggedInState = new ClosableState("fmdita-serviceuser", repository, null)) {
                adminSession = loggedInState.getSession();

                // Get Latest Review Comments for Topic Path
                String[] reviewIdsArr = NodeUtils.getReviewIds(topicPath, adminSession);
                if (reviewIdsArr.length > 0) {
                    String reviewId = reviewIdsArr[reviewIdsArr.length - 1];
                    JSONObject metadata = getReviewMetadata(reviewId, adminSession);
                    if (metadata.has(WORKFLOW_COMMENTS_JSON)) {
                        return metadata.getString(WORKFLOW_COMMENTS_JSON);
                    }
                    return "{}";
                }
            }
        } catch (Exception e) {
            log.error("Failed to get latest comments on review ", e);
        }

        return "";
    }

    public String GetComments(int idx, String wfOrSrcTopicPath, boolean bRId) {
        try {
            try (ClosableResolver loggedInResolver = new ClosableResolver(resolverFactory, "fmdita-serviceuser")) {
                ResourceResolver adminResolver = loggedInResolver.getResolver();
                Session adminSession = adminResolver.adaptTo(Session.class);
                // When bRId is true the string is a review id; otherwise it is a topic path whose
                // latest review is used. A missing comments key or any other failure gives "{}".
                String rId = bRId ? wfOrSrcTopicPath : getLatestReviewId(wfOrSrcTopicPath);
                JSONObject metadata = getReviewMetadata(rId,adminSession);
                return metadata.get(WORKFLOW_COMMENTS_JSON).toString();
            }
        } catch (Exception e) {
            log.error("Failed to GetComments ", e);
        }
        return "{}";
    }

    /**
     * Returns the topic's eventCount under the name "modifiedTime", so the value rises by one for
     * each stored event, e.g. {"modifiedTime":5}. It is a change counter, not a clock time.
     * Failures give "{}".
     */
    public String GetCommentsModifiedTime(String wfOrSrcTopicPath) {
        try {
            try (ClosableResolver loggedInResolver = new ClosableResolver(resolverFactory, "fmdita-serviceuser")) {
                ResourceResolver adminResolver = loggedInResolver.getResolver();
                Session adminSession = adminResolver.adaptTo(Session.class);
                NodeHolder reviewNode = getLatestReviewNode(wfOrSrcTopicPath, adminSession);
                ReviewDataManager dataManager = new ReviewDataManager();
                String index = GetWorkflowIndex(wfOrSrcTopicPath, reviewNode, adminSession);
                Node reviewEventsNode = dataManager.getEventsNode(reviewNode).getJcrNode();
                Node eventsNode = reviewEventsNode.getNode(index);
                long count = eventsNode.getProperty("eventCount").getLong();
                JSONObject obj = new JSONObject("{}");
                obj.put("modifiedTime",count);
                return obj.toString();
            }
        } catch (Exception e) {
            log.error("Failed to GetCommentsModifiedTime ", e);
        }
        return "{}";
    }

    private NodeHolder getReviewNode(String reviewId, Session session) {
        ReviewDataManager datamanager = new ReviewDataManager();
        State state = new State(session);
        return datamanager.getReviewNode(reviewId, state);
    }

    // The review node is read with the caller's session, which stays open after the lookup.
    private NodeHolder getLatestReviewNode(String topicPath, Session session) {
        NodeHolder reviewNode = null;

        try {
            try(ClosableState loggedInState = new ClosableState("fmdita-serviceuser", repository, null)) {
                Session adminSession = loggedInState.getSession();
                // The review ids are looked up with a separate service-user session, which closes
                // when this block ends, and the last id is taken as the latest.
                String[] reviewIds = NodeUtils.getReviewIds(topicPath, adminSession);
                if (reviewIds.length > 0) {
                    String reviewId = reviewIds[reviewIds.length - 1];
                    reviewNode = getReviewNode(reviewId,session);
                }
            }
        } catch (Exception e) {
            log.error("Failed to GetLatestWorkFlow for topic {}", topicPath);
            log.debug("Failed to GetLatestWorkFlow ", e);
        }
        return reviewNode;
    }

    /**
     * Returns the last review id recorded for the topic, or null when there is none or the lookup
     * fails.
     */
    private String getLatestReviewId(String topicPath) {
        String reviewId = null;
        try {
            try (ClosableState loggedInState = new ClosableState("fmdita-serviceuser", repository, null)) {

                Session adminSession = loggedInState.getSession();
                String[] reviewIds = NodeUtils.getReviewIds(topicPath, adminSession);
                if (reviewIds.length > 0) {
                    reviewId = reviewIds[reviewIds.length - 1];
                }
            }
        } catch (Exception e) {
            log.error("Failed to getLatestReviewId for topic {}", topicPath);
            log.debug("Failed to getLatestReviewId ", e);
        }
        return reviewId;
    }

    /**
     * Lists the topic's reviews newest first, walking the ids from getReviewIds in reverse. Each
     * review with a stored status becomes {rId, status, title}. Reviews whose metadata cannot be
     * read are logged and skipped, and a failure outside the loop returns null.
     */
    @Override
    public JSONArray getAllReviews (String topicPath) {
        JSONArray jsonArr = new JSONArray();
        try {
            try (ClosableState loggedInState = new ClosableState("fmdita-serviceuser", repository, null)) {
                Session adminSession = loggedInState.getSession();
                String[] reviewIdsArr = NodeUtils.getReviewIds(topicPath, adminSession);
                for(int i=reviewIdsArr.length - 1; i>=0;i--) {
                    String reviewId = reviewIdsArr[i];
                    try {
                        JSONObject metadata = getReviewMetadata(reviewId, adminSession);
                        if(metadata.has("status")) {
                            JSONObject jsonObj = new JSONObject();
                            long reviewStatus = metadata.getLong("status");
                            String title = metadata.getString("title");
                            jsonObj.put("rId", reviewId);
                            jsonObj.put("status", reviewStatus);
                            jsonObj.put("title", title);
                            jsonArr.put(jsonObj);
                        }
                    }  catch (Exception e1) {
                         log.info("Skipping review id " + reviewId + " due to " + e1.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            log.error("Failed to GetLatestWorkFlow for topic {}", topicPath);
            log.debug("Failed to GetLatestWorkFlow ", e);
            return null;
        }
        return jsonArr;
    }

    /**
     * Stores the comments JSON and the current time on the topic's latest review and saves with
     * the service session. A topic without reviews is left untouched. Failures are logged, not
     * thrown to the caller.
     */
    public void UpdateLatestReviewComments(String topicPath, String wfComments) {
        try {
            try {
                try (ClosableState loggedInState = new ClosableState("fmdita-serviceuser", repository, null)) {
                    Session adminSession = loggedInState.getSession();
                    // Get Latest Review Comments for Topic Path
                    String[] reviewIds = NodeUtils.getReviewIds(topicPath, adminSession);
                    if (reviewIds.length > 0) {
                        String reviewId = reviewIds[reviewIds.length - 1];
                        JSONObject metadata = getReviewMetadata(reviewId, adminSession);
                        // Set Comments                        
                        metadata.put(WORKFLOW_COMMENTS_JSON, wfComments);
                        metadata.put(COMMENTS_MODIFIED_TIME, System.currentTimeMillis());
                        ReviewDataManager datamanager = new ReviewDataManager();
                        State state = new State(adminSession);
                        datamanager.setMetadata(reviewId, metadata, state);
                        adminSession.save();
                    }
                }
            } catch (Exception e) {
                log.error("Failed to update comments on review ", e);
            }
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * Picks one topic of a review from pubTopics or orgTopics and returns its base URL through
     * PathUtils.extractBaseUrl. Out-of-range indexes wrap to the ends: with three topics, index 3
     * gives topic 0 and index -1 gives topic 2. Any failure gives null.
     */
    private String GetReviewTopic(int index, String reviewId, Session session, boolean bPublish) {
        try {
            State state = new State(session);
            ReviewDataManager dataManager = new ReviewDataManager();
            JSONObject metadata = dataManager.getMetadata(reviewId, state);
            String topics = metadata.getString(bPublish ? "pubTopics" : "orgTopics");
            String[] topicPaths = topics.split("\\|");
            int count = topicPaths.length;
            if (index >= count) {
                index = 0;
            }
            if (index < 0) {
                index = count - 1;
            }
            String path = topicPaths[index];
            return PathUtils.extractBaseUrl(path);
        } catch (Exception e) {

        }
        return null;
    }

    public String GetSourceTopicPath(int index, String reviewID, Session session) {
        return GetReviewTopic(index, reviewID, session, false);
    }

    /**
     * Index -1 means the string is a source topic path. Its position in the latest review's
     * orgTopics (matched ignoring case) selects the published path at the same position in
     * pubTopics. When no entry matches, the call falls through to GetReviewTopic with the same
     * arguments.
     */
    public String GetPublishedTopicPath(int index, String rIdOrSourcePath, Session session) {
        if (index == -1) {
            NodeHolder reviewNode = getLatestReviewNode(rIdOrSourcePath, session);
            ReviewDataManager datamanager = new ReviewDataManager();
            JSONObject metadata = datamanager.getMetadata(reviewNode);
            try {
                String[] srcTopics = metadata.getString("orgTopics").split("\\|");
                String[] pubTopics = metadata.getString("pubTopics").split("\\|");
                for (int i = 0; i < srcTopics.length; i++) {
                    if (srcTopics[i].equalsIgnoreCase(rIdOrSourcePath)) {
                        return PathUtils.extractBaseUrl(pubTopics[i]);
                    }
                }
            } catch (JSONException e) {
                log.info("GetPublishedTopicPath failed", e);
            }
        }
        return GetReviewTopic(index, rIdOrSourcePath, session, true);
    }

    JSONObject getReviewMetadata(String reviewId,Session session) {
        ReviewDataManager datamanager = new ReviewDataManager();
        State state = new State(session);
        return datamanager.getMetadata(reviewId,state);
    }

    /**
     * The content node's parent is taken as the asset, and the status of the asset's latest review
     * is returned. No reviews or any failure gives 0. getReviewmapTopics treats 1 as "in review".
     */
    public long getReviewStatusForNode(Node contentnode) {
        long reviewStatus = 0;

        try {
            try (ClosableResolver loggedInResolver = new ClosableResolver(resolverFactory, "fmdita-serviceuser")) {
                ResourceResolver adminResolver = loggedInResolver.getResolver();
                Session adminSession = adminResolver.adaptTo(Session.class);
                String[] reviewIdsArr = NodeUtils.getReviewIds(contentnode.getParent().getPath(), adminSession);
                if (reviewIdsArr.length > 0) {
                    String reviewId = reviewIdsArr[reviewIdsArr.length - 1];
                    JSONObject metadata = getReviewMetadata(reviewId,adminSession);
                    reviewStatus = metadata.getLong("status");
                }
            }
        } catch (Exception e) {
            log.info("Get Review Status from Content Node failed", e);
        }
        return reviewStatus;
    }

    /**
     * Closes a review from its project task. It completes each child task listed in the project
     * task's taskIds, marks as "Reviewed" the review's topics, and the map for map reviews, that
     * no other review holds with status 1, sets status 2, stores the metadata, mails the reviewers
     * and saves. It returns false on failure, and the session is logged out in finally either way.
     */
    @Override
    public boolean CloseReviewTask(ResourceResolver resourceResolver, String taskId) {
        Session session = null;
        try {
            TaskManager tM = resourceResolver.adaptTo(TaskManager.class);
            session = resourceResolver.adaptTo(Session.class);

            Task projectTaskObj = tM.getTask(taskId);
            String taskIds = (String) projectTaskObj.getProperty("taskIds");
            // The review id is read from the same project task, which therefore must carry "rId".
            String reviewId = GetReviewId(resourceResolver,taskId);
            ReviewDataManager dataManager = new ReviewDataManager();
            State state = new State(session);
            JSONObject metadata = dataManager.getMetadata(reviewId,state);
            if (taskIds != null) {
                String[] taskIdArr = taskIds.split("\\|");
                for (String curTaskId : taskIdArr) {
                    try {
                        Task task = tM.getTask(curTaskId);
                        // Tasks already complete are left alone. A failure on one task is logged
                        // and the loop continues with the next.
                        if (task.getStatus() != Status.COMPLETE) {
                            tM.completeTask(task.getId(), null);
                        }
                    } catch (Exception e) {
                        log.error("Review Task completion Failed.: {}", e);
                    }
                }
            }
            TopicReviewData reviewData = getReviewTopics(metadata,session);
            List<String> inReviewList = new ArrayList<String>(Arrays.asList(reviewData.inReviewTopics));
            
            Boolean isDitamap = metadata.getBoolean("isDitamap");
            // For map reviews the map itself is converted to a path and also considered for the
            // "Reviewed" state.
            if(isDitamap != null && isDitamap) {
                String ditamap = metadata.getString("ditamap");
                PathConverter pc = PathConverter.getinstance(session);
                com.adobe.fmdita.uuid.Reference reference = ReferenceFactory.getInstance().getReference(null, ditamap);
                ditamap = reference.accept(pc).getString();
                inReviewList.add(ditamap);
            }

            try {
                // If setting document states fails, refresh(false) drops this session's unsaved
                // changes before the status is written, so the close still goes through.
                List<String> reviewedTopics = getReviewedTopics(inReviewList,reviewId, dataManager, state, session);
                if(!reviewedTopics.isEmpty()) {
                    ProfileService.setdocstates(reviewedTopics.toArray(new String[reviewedTopics.size()]),"Reviewed", session);
                }
            } catch(Exception e) {
                log.error("Unable to set docstate due to: {} ", e);
                session.refresh(false);
            }
            metadata.put("status",2);
            
            session.refresh(true);
            dataManager.setMetadata(reviewId,metadata,state);
            sendCloseReviewEmail(resourceResolver, metadata);
            session.save();

        } catch (Exception e) {
            log.error("Failed to close review task: {}", e);
            return false;
        } finally {
            if (session != null) {
                session.logout();
            }
        }
        return true;

    }

    /**
     * Keeps the assets for which isReviewed returns false, meaning no other review of the asset
     * has status 1. For example, an asset also held by another review with status 1 keeps its
     * current state.
     */
    private List<String> getReviewedTopics(List<String> inReviewList, String reviewId,ReviewDataManager dataManager,State state, Session session) {
        List<String> reviewedTopics = new ArrayList<String>();
        for(String assetPath : inReviewList){
            String[] reviewIds = NodeUtils.getReviewIds(assetPath, session);
            if(!isReviewed(reviewIds,reviewId,dataManager,state,assetPath)) {
                reviewedTopics.add(assetPath);
            }
        }
        return reviewedTopics;
    }	
    
    /**
     * Returns true at the first review of the asset, other than reviewId, whose status is exactly
     * 1.0. Reviews whose metadata cannot be read are logged and ignored.
     */
    private boolean isReviewed(String[] reviewIds, String reviewId, ReviewDataManager dataManager, State state, String assetPath) {
        boolean inOtherReview = false;
        for (String currReviewId : reviewIds) {
            try {
                if (!currReviewId.equals(reviewId)) {
                    JSONObject currMetadata = dataManager.getMetadata(currReviewId,state);
                    if (currMetadata.getDouble("status") == 1.0) {
                        inOtherReview = true;
                        return inOtherReview;
                    }
                }
            } catch (Exception e) {
                log.error("Failed process review tasks for path:{}, Exception: {}", assetPath ,e);
            }
        }
        return inOtherReview;
    }
	
    private void createCloseReviewTask(ResourceResolver resourceResolver, Workflow workflow) {
        if (workflow == null || resourceResolver == null)
            return;
        try {
            ReviewDataManager dataManager = new ReviewDataManager();
            Session session = resourceResolver.adaptTo(Session.class);
            String reviewPage = dataManager.getReviewPage(workflow.getId() ,true , session);
            TaskManager tM = resourceResolver.adaptTo(TaskManager.class);
            Task t = tM.createTask(tM.getTaskManagerFactory().newTask("review-done"));
            t.setName("Review Completed - " + workflow.getMetaDataMap().get("title", String.class));
            t.setContentPath(reviewPage);
            UserManager uM = resourceResolver.adaptTo(UserManager.class);
            Authorizable user = uM.getAuthorizable(workflow.getMetaDataMap().get("initiator",String.class));
            t.setCurrentAssignee(user.getID());
            tM.saveTask(t);

        } catch (Exception e) {
        }
    }

    /**
     * The input maps topic indexes to {"eventCount": n}. For each topic the result carries the
     * events stored after the first n, with n echoed back. A topic without an events node gets
     * eventCount 0 and an empty list. Any failure gives null.
     */
    public JSONObject GetEvents(String rId, String eventstring, boolean all , ResourceResolver resolver)
    {
        try
        {
            Session session = resolver.adaptTo(Session.class);

            JSONObject event_json = new JSONObject(eventstring);
            Iterator<String> keys = event_json.keys();
            ReviewDataManager datamanager = new ReviewDataManager();
            State state = new State(session);
            Node reviewEventNode = datamanager.getEventsNode(rId,state).getJcrNode();

            while (keys.hasNext())
            {
                String key = keys.next();

                if(reviewEventNode.hasNode(key))
                {
                    Node eventsNode = reviewEventNode.getNode(key);

                    JSONObject eventObj = event_json.getJSONObject(key);
                    int eventCount = eventObj.getInt("eventCount");

                    JSONArray events = getTopicEvents(eventsNode, eventCount);

                    eventObj.put("eventCount", eventCount);
                    eventObj.put("event", events);
                    event_json.put(key, eventObj);
                }
                else{
                    JSONObject eventObj = event_json.getJSONObject(key);
                    eventObj.put("eventCount",0);
                    JSONArray events = new JSONArray("[]");
                    eventObj.put("event", events);
                    event_json.put(key, eventObj);
                }
            }

            return event_json;
        }
        catch(Exception e)
        {
            log.error(e.getMessage());
        }
        return null;
    }

    /**
     * Returns the events of topic idx after the first eventCount. Pass 0 to get all of them. A
     * missing topic node or other failure gives null.
     */
    public JSONArray GetEventsOnly(String idx, String rId, int eventCount , ResourceResolver resolver)
    {
        try
         {
            Session session = resolver.adaptTo(Session.class);
            ReviewDataManager datamanager = new ReviewDataManager();
            State state = new State(session);
            Node eventsNode = datamanager.getEventsNode(rId,state).getJcrNode().getNode(idx);
            return getTopicEvents(eventsNode, eventCount);
         }
         catch (Exception e)
         {
            log.error(e.getMessage());
            return null;
         }
    }

    /**
     * Events are the child nodes of the topic's events node, in the order the iterator returns
     * them. When the stored count exceeds eventCount, the first eventCount children are skipped.
     * For example, stored 5 and eventCount 3 give children 4 and 5. Otherwise the result is empty.
     */
    private JSONArray getTopicEvents(Node eventsNode,int eventCount) throws ApplicationException
    {
        try{
            JSONArray events = new JSONArray("[]");
            long count = eventsNode.getProperty("eventCount").getLong();
            
            NodeIterator iter = eventsNode.getNodes();
            if(count > eventCount )
            {
                iter.skip(eventCount);
                while(iter.hasNext())
                {
                    Node node = iter.nextNode();
                    JSONObject obj = CollabUtil.nodeToEvent(node);
                    events.put(obj);
                }
            }
            return events;
        } catch (Exception e) {
            throw new ApplicationException("Failed to get topic events " + e.getMessage(), e );
        }
    }

    /**
     * Appends events per topic, using the caller's count to detect stale data. For each topic
     * index in {"idx": {"eventCount": n, "events": [...]}}, events are written only when n equals
     * the stored count. The count then grows by the number of events and the session is saved. A
     * mismatch writes nothing and marks the topic outofsync. The reply comes from GetEvents with
     * the caller's n, so it holds every event from n on. Example: stored 4, n 4, two events: the
     * count becomes 6 and the reply lists events 5 and 6.
     */
    public JSONObject AddEvents(String rId,String eventstr, ResourceResolver resolver)
    {
        try
        {
            synchronized(mutex)
            {
                Session session = resolver.adaptTo(Session.class);
                // Refreshing while keeping pending changes brings in events saved by other
                // sessions, so the count compared below is current.
                session.refresh(true); //refresh the session before beginning anything
                State state = new State(session);
                ReviewDataManager datamanager = new ReviewDataManager();
                NodeHolder reviewNode = datamanager.getReviewNode(rId, state);
                // Reviews without a reviewVersion are treated as "1.0". For those, events of type
                // "attachment" are not written as nodes.
                String reviewVersion = datamanager.getMetadata(reviewNode).optString("reviewVersion", "1.0");
                Node eventsNode = datamanager.getEventsNode(rId,state).getJcrNode();
                JSONObject event_json = new JSONObject(eventstr);
                Iterator<String> keys = event_json.keys();
                JSONObject query = new JSONObject("{}");
                
                
                while(keys.hasNext())
                {
                    String key = keys.next();
                    // A topic index without a node throws and the method returns null, but topics
                    // handled earlier in the loop have already been saved.
                    Node keyNode = eventsNode.getNode(key);
                    long eventCount = event_json.getJSONObject(key).getInt("eventCount");
                    long count = keyNode.getProperty("eventCount").getLong();
                    if(count == eventCount)
                    {
                        JSONArray jsonEvents = event_json.getJSONObject(key).getJSONArray("events");
                        for(int i=0;i<jsonEvents.length();i++)
                        {
                            JSONObject event = jsonEvents.getJSONObject(i);
                            if (!(event.getString("eventType").equals("attachment") && reviewVersion.equals("1.0"))) {
                                CollabUtil.eventToNode(event, keyNode);
                            }
                            // A "deleteattachment" event with a path also deletes the attachment,
                            // but only when the path starts with the review node's path.
                            if(event.getString("eventType").equals("deleteattachment") && event.has("path")) {
                                deleteAttachment(event,reviewNode.getPath(),session);
                            }
                        }
                        
                        count += jsonEvents.length();
                        keyNode.setProperty("eventCount", count);
                        session.save();
                        
                        JSONObject subquery = new JSONObject("{}");
                        subquery.put("eventCount", eventCount);
                        subquery.put("outofsync", false);
                        query.put(key, subquery);
                    }
                    else
                    {
                        JSONObject subquery = new JSONObject("{}");
                        subquery.put("eventCount", eventCount);
                        subquery.put("outofsync", true);
                        query.put(key, subquery);
                   }
                }

                return GetEvents(rId,query.toString(),false,resolver);
            }
        }
        catch(Exception e)
        {
            log.error(e.getMessage());
        }
        return null;
    }
    /**
     * Records a plain comment on the asset named by the "source" or "src" parameter, in that
     * asset's latest review. Event and comment ids are the hash of the user id plus a random UUID.
     * The event count is read just before the append, so the count check in AddEvents passes
     * unless another write comes in between. The outcome of AddEvents is not checked, and only an
     * exception here gives false.
     */
    public boolean AddComment(SlingHttpServletRequest request, ResourceResolver resolver)
    {
        try
        {
            Session session = resolver.adaptTo(Session.class);
            Authorizable user = resolver.adaptTo(Authorizable.class);
            String userId = user.getID();
            String eventId = CollabUtil.hashCode(userId) + "-" + UUID.randomUUID().toString();
            String commentId =CollabUtil.hashCode(userId) + "-" + UUID.randomUUID().toString();  
            String assetPath = request.getParameter("source");
            if(assetPath == null) {
                assetPath = request.getParameter("src");
            }
            
            // The timeline toolbar field takes precedence, and the "comment" parameter is used
            // when that field is missing or empty.
            String comment = request.getParameter("cq-common-admin-timeline-toolbar-actions-comment");
            if(comment == null || comment.isEmpty()) {
                comment = request.getParameter("comment");
            }
            String rId = getLatestReviewId(assetPath);
            NodeHolder reviewNode = getReviewNode(rId,session);
            String idx = GetWorkflowIndex(assetPath,reviewNode,session);
            JSONArray arr = new JSONArray("[]");
            JSONObject obj = new JSONObject("{}");
            obj.put("eventId", eventId);
            obj.put("eventType", "addcomment");
            obj.put("comment", comment);
            obj.put("timeStamp", 0);
            obj.put("commentId", commentId);
            obj.put("user", userId);
            obj.put("replyId", "");
            obj.put("commentStatus", "None");
            obj.put("selection", "");
            obj.put("version", NodeUtils.getCurrentAssetVersion(assetPath, resolver));
            obj.put("commentRange", "");
            arr.put(obj);
            AddEvents(rId,topicEvents(idx,reviewNode,arr),resolver);
        }
        catch(Exception e)
        {
            log.error(e.getMessage());
            return false;
        }
        return true;
    }
    
    // AddEvents takes {"<topic index>": {"eventCount": <stored count>, "events": [...]}}.
    private String topicEvents(String idx, NodeHolder reviewNode, JSONArray events) throws RepositoryException {
        // Reads the stored count fresh from the repository, so the wrapper AddEvents receives
        // matches the topic's current eventCount.
        long count = new ReviewDataManager().getEventsNode(reviewNode).getJcrNode().getNode(idx).getProperty("eventCount").getLong();
        return new JSONObject().put(idx, new JSONObject().put("eventCount", count).put("events", events)).toString();
    }

    boolean deleteAttachment(JSONObject event,String reviewNodePath,Session session) throws JSONException {
        String path = event.getString("path");
        if (path.startsWith(reviewNodePath)) { 
            return ReviewAttachment.deleteAttachment(path,session);
        }
        return false;
    }

    /**
     * Adds a reply to the comment named by the "commentId" parameter. The reply gets its own
     * replyId, which later edits can target. The lookup and append path is the same as
     * AddComment's.
     */
    public boolean AddReply(SlingHttpServletRequest request, ResourceResolver resolver)
    {
        try
        {
            Session session = resolver.adaptTo(Session.class);
            Authorizable user = resolver.adaptTo(Authorizable.class);
            String reply = request.getParameter("reply");
            String commentId = request.getParameter("commentId");
            String userId = user.getID();
            String eventId = CollabUtil.hashCode(userId) + "-" + UUID.randomUUID().toString();
            String replyId = CollabUtil.hashCode(userId) + "-" + UUID.randomUUID().toString();
            String assetPath = request.getParameter("source");
            if(assetPath == null) {
                assetPath = request.getParameter("src");
            }
            String rId = getLatestReviewId(assetPath);
            NodeHolder reviewNode = getReviewNode(rId,session);
            String idx = GetWorkflowIndex(assetPath,reviewNode, session);
            JSONArray arr = new JSONArray("[]");
            JSONObject obj = new JSONObject("{}");
            obj.put("eventId", eventId);
            obj.put("eventType", "postreply");
            obj.put("comment", reply);
            obj.put("timeStamp", 0);
            obj.put("commentId", commentId);
            obj.put("user", userId);
            obj.put("replyId", replyId);
            obj.put("commentStatus", "");
            obj.put("selection", "");
            obj.put("version", NodeUtils.getCurrentAssetVersion(assetPath, resolver));
            obj.put("commentRange", "");
            arr.put(obj);
            AddEvents(rId,topicEvents(idx,reviewNode,arr),resolver);
        }
        catch(Exception e)
        {
            log.error(e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Rebuilds the asset's comment threads by replaying every event of its topic in stored order.
     * Comment-like events create entries, "editcomment" changes the text and time of a comment or
     * reply, "postreply" adds to a comment's replies, and "commentstatus" sets a lower-case status
     * or "none". For example, addcomment c1, postreply r1 on c1, then commentstatus Accepted give
     * [{id:c1, status:"accepted", replies:[{id:r1}]}]. Any failure, such as an event naming an
     * unknown id, gives "[]".
     */
    public String GetComments(SlingHttpServletRequest request, ResourceResolver resolver)
    {
        try
        {
            JSONArray fmObjects = new JSONArray("[]");
            Session session = resolver.adaptTo(Session.class);
            String assetPath = request.getParameter("source");
            if(assetPath == null) {
                assetPath = request.getParameter("src");
            }
            String rId = getLatestReviewId(assetPath);
            NodeHolder reviewNode = getReviewNode(rId,session);
            String idx = GetWorkflowIndex(assetPath,reviewNode,session);
            JSONArray events = GetEventsOnly(idx,rId,0,resolver);
            List<Object> userList = new ArrayList<Object>();
            CollabUtil.getUserMetadata(new ReviewDataManager().getUserNode(reviewNode).getJcrNode(), resolver.getUserID(), userList, null, resolver, false);
            JSONArray users = new JSONArray(userList);
            JSONObject userMap = CollabUtil.getUserMap(users);
            // Comments and replies are indexed here by id. They are the same objects that sit in
            // fmObjects, so later edits and replies change the output directly.
            JSONObject commentMap = new JSONObject("{}");

            for(int i=0;i<events.length();i++)
            {
                JSONObject event = events.getJSONObject(i);
                String eventType = event.get("eventType").toString();
                switch (eventType)
                {
                    case "highlight":
                    case "strikethrough":
                    case "insertext":
                    case "addcomment":
                    {
                        JSONObject fmObject = new JSONObject("{}");
                        fmObject.put("text", event.getString("comment"));
                        String commentId = event.getString("commentId");
                        fmObject.put("id", commentId);
                        fmObject.put("type", "comment");
                        fmObject.put("status", "none");
                        fmObject.put("created_time", event.getLong("timeStamp"));
                        // The author is looked up by user id among the review's users. An id
                        // missing from that map throws and the whole call returns "[]".
                        fmObject.put("created_by", userMap.getJSONObject(event.getString("user")));
                        fmObject.put("replies", new JSONArray());
                        fmObject.put("asset_path", assetPath);
                        fmObject.put("subject_version", event.getString("version"));
                        fmObjects.put(fmObject);
                        commentMap.put(commentId, fmObject);
                    }
                    break;
                    case "editcomment":
                    {
                        String commentId = event.getString("commentId");
                        // A non-empty replyId means the edit targets a reply rather than the
                        // comment itself.
                        if (event.getString("replyId").length() != 0) {
                            commentId = event.getString("replyId");
                        }
                        JSONObject comment = commentMap.getJSONObject(commentId);
                        comment.put("text", event.getString("comment"));
                        comment.put("created_time", event.getLong("timeStamp"));
                    }
                    break;
                    case "postreply":
                    {
                        String commentId = event.getString("commentId");
                        String replyId = event.getString("replyId");
                        JSONObject comment = commentMap.getJSONObject(commentId);
                        JSONArray replies = comment.getJSONArray("replies");
                        JSONObject fmObject =new JSONObject("{}");
                        fmObject.put("text", event.getString("comment"));
                        fmObject.put("id", event.getString("replyId"));
                        fmObject.put("created_time", event.getLong("timeStamp"));
                        fmObject.put("created_by", userMap.getJSONObject(event.getString("user")));
                        replies.put(fmObject);
                        commentMap.put(replyId, fmObject);
                    }
                    break;
                    case "commentstatus":
                    {
                        String commentId = event.getString("commentId");
                        JSONObject comment = commentMap.getJSONObject(commentId);
                        comment.put("status",event.getString("commentStatus").isEmpty() ? "none" : event.getString("commentStatus").toLowerCase());
                    }
                    break;

                }
            }
            return fmObjects.toString();
        }
        catch (Exception e)
        {
            log.error(e.getMessage());
            return "[]";
        }
    }

    /**
     * Records a status on a comment: "accepted" and "rejected" become "Accepted" and "Rejected",
     * and any other value becomes "None". Only the "source" parameter names the asset here. The
     * event is appended through AddEvents like a comment, and only an exception gives false.
     */
    public boolean SaveCommentStatus(SlingHttpServletRequest request, ResourceResolver resolver)
    {
        try
        {
            Session session = resolver.adaptTo(Session.class);
            Authorizable user = resolver.adaptTo(Authorizable.class);
            String userId = user.getID();
            String eventId = CollabUtil.hashCode(userId) + "-" + UUID.randomUUID().toString();
            String assetPath = request.getParameter("source");
            String status = request.getParameter("status");
            if(status.equals("accepted"))
            {
                status = "Accepted";
            }
            else if(status.equals("rejected"))
            {
                status = "Rejected";
            }
            else
            {
                status = "None";
            }
            String commentId = request.getParameter("commentId");
            String rId = getLatestReviewId(assetPath);
            NodeHolder reviewNode = getReviewNode(rId,session);
            String idx = GetWorkflowIndex(assetPath,reviewNode, session);
            JSONArray arr = new JSONArray("[]");
            JSONObject obj = new JSONObject("{}");
            obj.put("eventId", eventId);
            obj.put("eventType", "commentstatus");
            obj.put("comment", "");
            obj.put("timeStamp", 0);
            obj.put("commentId", commentId);
            obj.put("user", userId);
            obj.put("replyId", "");
            obj.put("commentStatus", status);
            obj.put("selection", "");
            obj.put("version", NodeUtils.getCurrentAssetVersion(assetPath, resolver));
            obj.put("commentRange", "");
            arr.put(obj);
            AddEvents(rId,topicEvents(idx,reviewNode,arr),resolver);
        }
        catch(Exception e)
        {
            log.error(e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Finds the topic's index within a review. The asset path is first turned into its
     * UUID-with-extension form through UuidUtils, then compared with each events child's
     * topicPath, and the first match's node name is returned. No match gives null, and errors are
     * rethrown as ApplicationException.
     */
    private String GetWorkflowIndex(String assetPath, NodeHolder reviewNode, Session session) throws ApplicationException {
        try {
            assetPath = UuidUtils.getUUIDWithExtension(assetPath, session);
            ReviewDataManager dataManager = new ReviewDataManager();
            NodeHolder eventsNode = dataManager.getEventsNode(reviewNode);
            NodeIterator iter = eventsNode.getJcrNode().getNodes();
            while(iter.hasNext()) {
                Node pathNode = iter.nextNode();
                String path = pathNode.getProperty("topicPath").getString();
                if(path.equals(assetPath)) {
                    return pathNode.getName();
                }
            }
        } catch (Exception e) {
            throw new ApplicationException("Failed to get workflow index " + e.getMessage(), e );
        }
        return null;
    }


    /**
     * Collects the topics a map references, depth first through nested maps, each as {title, path,
     * reviewStatus}. excludeMaps holds the maps on the current path. It must be a non-null,
     * modifiable list, since mapPath is added to it before recursing and removed again when done.
     * A map already on the path returns an empty list, which stops cycles.
     */
    public List<JSONObject> getReviewmapTopics(String mapPath, Session session, List<String> excludeMaps) throws ApplicationException {
        try {
            if (excludeMaps != null && excludeMaps.contains(mapPath)) {
                return new ArrayList<>();
            }
            excludeMaps.add(mapPath);
            MapDocument mapDocument = new MapDocument(session.getNode(mapPath));
            List<MapTOCEntry> topicrefsList = getTopicrefs(mapDocument);
            List<String> topicPaths = new ArrayList<>();
            List<JSONObject> topicsFromNestedMaps = new ArrayList<>();
            topicrefsList.forEach(tocEntry -> {
                // Bookmarks and query parameters are stripped so the href can be checked as a
                // repository node path.
                String href = PathUtils.getURLWithoutBookmark(tocEntry.getHref());
                href = PathUtils.getURLWithoutQueryParams(href);
                String scope = tocEntry.getScope();
                // The scope defaults to local if not present.
                if (scope.isEmpty() || scope.equalsIgnoreCase("local")) {
                    // Only local references are followed. A relative href is resolved against the
                    // map's own path.
                    if (!PathUtils.isAbsolutePath(href)) {
                        href = PathUtils.getAbsolutePath(mapPath, href);
                    }
                    try {
                        // Targets that do not exist in the repository are skipped without logging.
                        if (session.nodeExists(href)) {
                            String format = tocEntry.getFormat();
                            // A reference counts as a topic when its format is blank or "dita" and
                            // its path ends in "dita" or "xml", ignoring case. The same path is
                            // kept only once.
                            if (StringUtils.isBlank(format) || "dita".equalsIgnoreCase(format)) {
                                if (href.toLowerCase().endsWith("dita") || href.toLowerCase().endsWith("xml")) {
                                    if(!topicPaths.contains(href)) {
                                        topicPaths.add(href);
                                    }
                                }
                            } else if("ditamap".equalsIgnoreCase(format)){
                                try {
                                    // excludeMaps keeps the maps already being visited, so cyclic references stop.
                                    topicsFromNestedMaps.addAll(getReviewmapTopics(href, session, excludeMaps));
                                } catch (Exception e1) {
                                    log.error("Error in getting topics from nested map {} with error {}", href, e1.getMessage());
                                }
                            }
                        }
                    } catch (RepositoryException e1) {
                        log.warn("Failed checking the existence of {} with error {}", href, e1.getMessage());
                    }
                }
            });
            List<JSONObject> topicsList = new ArrayList<>();
            for (String topicPath : topicPaths) {
                try {
                    Node node = session.getNode(topicPath);
                    Node jcrContentNode = node.getNode("jcr:content");
                    // The title is fmditaTitle when present. Otherwise it is the file name without
                    // its extension, so ".../intro.dita" gives "intro".
                    String title = NodeUtils.getNodeProperty(jcrContentNode, "fmditaTitle") != null ? NodeUtils.getNodeProperty(jcrContentNode, "fmditaTitle").getString() : "";
                    if (title == null || "".equals(title)) {
                        title = topicPath.substring(topicPath.lastIndexOf("/") + 1);
                        title = FilenameUtils.removeExtension(title);
                    }
                    // reviewStatus is true only when the topic's latest review has status 1.
                    long status = getReviewStatusForNode(jcrContentNode);
                    Boolean reviewStatus = status == 1;
                    JSONObject topicJson = new JSONObject();
                    topicJson.put("title", title);
                    topicJson.put("path", topicPath);
                    topicJson.put("reviewStatus", reviewStatus);
                    topicsList.add(topicJson);
                } catch (RepositoryException | JSONException e) {
                    log.error("Error in extracting details of {} with error {}", topicPath, e.getMessage());
                }
            }
            // Topics from nested maps are appended after this map's own topics. Entries that
            // have the path of one already in the list are skipped.
            for (JSONObject topic : topicsFromNestedMaps) {
                if (topicsList.stream().noneMatch(t -> t.optString("path").equals(topic.optString("path")))) {
                    topicsList.add(topic);
                }
            }
            // The map leaves excludeMaps once finished. A map reached through two different
            // branches is therefore read twice, and the path check above drops the duplicate
            // topics.
            excludeMaps.remove(mapPath);
            return topicsList;
        } catch (Exception e) {
            throw new ApplicationException("Failed to get reviewmap topics " + e.getMessage(), e);
        }
    }

    /**
     * Selects every element whose class attribute contains "map/topicref" and keeps those that
     * Utils.hasClass also accepts. An XPath failure is logged and gives an empty list.
     */
    private List<MapTOCEntry> getTopicrefs(MapDocument mapDocument) throws UnsupportedEncodingException {
        List<MapTOCEntry> topicrefsList = new ArrayList<>();
        try {
            NodeList topicRefs = (NodeList) mapDocument.query("//*[contains(@class, 'map/topicref')]",
                    XPathConstants.NODESET);
            for (int i = 0; i < topicRefs.getLength(); i++) {
                org.w3c.dom.Node node = topicRefs.item(i);
                if (node instanceof org.w3c.dom.Element) {
                    org.w3c.dom.Element element = (org.w3c.dom.Element) node;
                    if (Utils.hasClass(element, "map/topicref")) {
                        MapTOCEntry entry = new MapTOCEntry(element, null);
                        topicrefsList.add(entry);
                    }
                }
            }
        } catch (XPathExpressionException ex) {
            log.warn("Failed reading Topicrefs from map document. Exception {} ", ex.getMessage());
        }
        return topicrefsList;
    }

    private String getFileSize(String path, Session session) throws ApplicationException {
        try{
            Node jcrNode = session.getNode(path + "/jcr:content" + "/metadata");
            if (jcrNode == null || jcrNode.getProperty("dam:size") == null) {
                return "0";
            }
            return jcrNode.getProperty("dam:size").getString();
        } catch (Exception e) {
            throw new ApplicationException("Failed to get file size " + e.getMessage(), e );
        }
    }

    /**
     * Sends "Review Complete: " plus the title to every individual reviewer with a non-empty first
     * email, using the closereview.html template. All recipients get the same HTML. A failure for
     * one recipient is logged and the others are still tried. A failure while building the mail
     * ends the method with an info log.
     */
    private void sendCloseReviewEmail(ResourceResolver resourceResolver,JSONObject metadata) {

        if (metadata == null || resourceResolver == null || messageGatewayService == null) {
            return;
        }

        try{

            // The value is not kept, but a missing "rId" makes getString throw, so the method ends
            // in the catch below without sending.
            metadata.getString("rId");

            ReviewDataManager reviewDataManager = new ReviewDataManager();
            String reviewPage = reviewDataManager.getReviewPage(metadata ,true);

            String reviewTitle = metadata.getString("title");
            String reviewInitiator = metadata.getString("initiator");
            String EMAIL_PROPERTY = "./profile/email";

            String reviewGroup = metadata.getString("assignee");
            if (reviewGroup == null) {
                log.error("Assignee list is null");
                return;
            }
            // The same resolver is passed in both positions of CollabUtil.getIndividualUsers.
            List<Authorizable> authorizers = CollabUtil.getIndividualUsers(metadata,resourceResolver,resourceResolver);
            ArrayList<String> recipientEmails = new ArrayList<>();

            Iterator<Authorizable> userIterator = authorizers.listIterator();
            while (userIterator.hasNext()) {
                Authorizable user = userIterator.next();
                if (user.hasProperty(EMAIL_PROPERTY)) {
                    Value[] emailIds = user.getProperty(EMAIL_PROPERTY);
                    if (emailIds != null && emailIds.length > 0 && !emailIds[0].getString().isEmpty()) {
                        recipientEmails.add(emailIds[0].getString());
                    }
                }
            }

            String[] emailRecipients = new String[recipientEmails.size()];
            recipientEmails.toArray(emailRecipients);

            Externalizer externalizer = resourceResolver.adaptTo(Externalizer.class);
            reviewPage = externalizer.authorLink(resourceResolver, reviewPage);

            HashMap<String, String> emailParams = new HashMap<>();

            Document doc = Jsoup.parse("<!DOCTYPE HTML><html><head>"
                    + "  <meta http-equiv='Content-Type' content='text/html; charset=UTF-8'>"
                    + "  <title>AEM DITA CCMS</title>"
                    + "  <style type='text/css'>"
                    + "  </style></head><body></body></html>");

            Session session = resourceResolver.adaptTo(Session.class);

            Node node = session.getNode("/libs/fmdita/mail/closereview.html/jcr:content");
            InputStream content = node.getProperty("jcr:data").getBinary().getStream();
            String htmlTemplate = XUtils.convertStreamToString(content);

            node = session.getNode("/libs/fmdita/mail/reviewapproval.css/jcr:content");
            content = node.getProperty("jcr:data").getBinary().getStream();
            String css = XUtils.convertStreamToString(content);

            Element emailCss = doc.head().select("style").first();
            if (emailCss != null) {
                emailCss.html(css);
            }

            Element emailBody = doc.body();
            if (emailBody != null) {
                emailBody.html(htmlTemplate);
            }

            Element emailTitle = doc.select("#title").first();
            if (emailTitle != null) {
                emailTitle.text(reviewTitle);
            }

            Element emailSender = doc.select("#sender-name").first();
            if (emailSender != null) {
                emailSender.text(reviewInitiator);
            }

            Element emailLink = doc.select("#page-link > a").first();
            if (emailLink != null) {
                emailLink.attr("href", reviewPage);
            }

            Element emailCopyLink = doc.select(COPY_LINK_TEXT).first();
            if (emailCopyLink != null) {
                emailCopyLink.text(reviewPage);
            }

            Elements emailOperations = doc.select("#operation");
            for (int index = 0; index < emailOperations.size(); index++) {
                Element emailOperation = emailOperations.get(index);
                if (emailOperation != null) {
                    emailOperation.text("Review");
                }
            }

            emailParams.put("msg", doc.html());
            emailParams.put("subject", "Review Complete: " + reviewTitle);
            for (String recipient : emailRecipients) {
                emailParams.put("recipient", recipient);
                try {
                    EmailUtils.sendHTMLEmail(emailParams, messageGatewayService);
                } catch (Exception e) {
                    log.info("Review Closure Email is not sent to " + recipient, e);
                }
            }
        }
        catch (Exception e) {
            log.info("Review Closure Emails are not sent to reviewers.", e);
        }

    }
    
    /**
     * True when userId equals one of the comma-separated entries, or when an entry is a group that
     * counts the user as a member. The check uses a service-user resolver rather than the
     * caller's. Errors on one entry are logged and the loop goes on. Null arguments or a failed
     * login give false.
     */
    private boolean isAssignee(String userId, String reviewerGroupStr) throws RepositoryException {
        if (userId != null && reviewerGroupStr != null) {
            try {
                try (ClosableResolver loggedInResolver = new ClosableResolver(resolverFactory, "fmdita-serviceuser")) {
                    ResourceResolver fmditaResolver = loggedInResolver.getResolver();
                    UserManager uM = fmditaResolver.adaptTo(UserManager.class);
                    Authorizable userAuth = uM.getAuthorizable(userId);
                    String[] reviewers = reviewerGroupStr.split(",");
                    for (String reviewer : reviewers) {
                        try {
                            if(userId.equals(reviewer)) {
                                return true;
                            }
                            Authorizable reviewerAuth = uM.getAuthorizable(reviewer);
                            if (reviewerAuth != null && reviewerAuth.isGroup()) {
                                if (((Group) reviewerAuth).isMember(userAuth)) {
                                    return true;
                                }
                            } 
                        } catch (RepositoryException e1) {
                            log.error("Error: ", e1);
                        } 
                    }
                }
            } catch (LoginException e) {
                log.error("Error: ", e);
            } 
        } 
        return false;
    }	
	
   /**
    * Adds a key to a JSON object, logging a failure at debug level instead of throwing, so it can
    * run inside a forEach lambda.
    */
   private void putData(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            log.debug("Error putting data in json object", e);
        }
    }

    /**
     * Lists the running, completed and aborted workflows of the
     * "/var/workflow/models/ReviewDITAMAP" model whose metadata has no "rId". Each becomes a JSON
     * copy of its metadata plus "wfId". A WorkflowException is logged and the list gathered so far
     * is returned.
     */
    public List<JSONObject> getListOfReviews(Session session) {
        List<JSONObject> reviewList = new ArrayList<>();
        try {
            String[] workflowStates = {"RUNNING", "COMPLETED", "ABORTED"};
            WorkflowSession wfSession = workflowService.getWorkflowSession(session);
            Workflow[] items = wfSession.getWorkflows(workflowStates);
            for (Workflow item : items) {
                MetaDataMap metadataMap = item.getMetaDataMap();
                WorkflowModel model = item.getWorkflowModel();
                if (model != null && "/var/workflow/models/ReviewDITAMAP".equals(model.getId()) && !metadataMap.containsKey("rId")) {
                    JSONObject data = new JSONObject();
                    metadataMap.entrySet().forEach(entry -> putData(data, entry.getKey(), entry.getValue()));
                    putData(data, "wfId", item.getId());
                    reviewList.add(data);
                }
            }

        } catch (WorkflowException e) {
            log.error("Error getting workflows to fetch review list::{}", e.getMessage());
            log.debug("Error getting workflows to fetch review list::", e);
        }
        return reviewList;
    }

    /**
     * Copies the listed workflow metadata keys onto the review node as string, boolean or long
     * properties. Keys absent from the map leave the node's existing properties as they are.
     */
    public void setReviewMetadata(MetaDataMap meta, NodeHolder reviewNode) {
        String[] strProperties = {"operation", "versionJson", "payloadJson", "deadline", "assignee", "title", "description", "notifyViaEmail", "projectPath",
            "startTime", "asset", "initiator", "orgTopics", "wfId", "absoluteTime", "ditamap"};
        String[] longProperties = {"status"};
        String[] boolProperties = {"allowAllReviewers", "isDitamap"};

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

    @Override
    public void updateTopicJcrNode(String path, String reviewId, State state) {
        // A modifiable list, since ids already stored are removed from it.
        updateTopicJcrNode(path, new ArrayList<>(Arrays.asList(reviewId)), state);
    }

    /**
     * Keeps a BTree under /var/dxml/reviews/paths that maps each asset to the JSON
     * {"reviewWorkflows": [...]}. Ids already listed are removed from reviewIds and the rest are
     * appended. For example, stored ["r1"] with ids ["r1","r2"] becomes ["r1","r2"]. The caller's
     * list is changed, and the session is not saved here.
     */
    public void updateTopicJcrNode(String path, List<String> reviewIds, State state) {
        try {
            BTree btree = new BTree(state.getJCRNode("/var/dxml/reviews/paths"));
            String escapedPath = Text.escapeIllegalJcrChars(path);
            String searchBtreePath = escapedPath;
            // In UUID mode the key is the raw path. Otherwise it is the path with illegal JCR
            // characters escaped.
            if (Environment.isUUID()) {
                searchBtreePath = path;
            }
            Node btreenode = btree.getBTreeNodeForKey(searchBtreePath);
            if (!btreenode.hasProperty(escapedPath)) {
                btree.addPropertyToNode(btreenode, searchBtreePath, state.getSession().getValueFactory().createValue(new JSONObject("{}").toString()));
            }

            Property prop = btree.getProperty(searchBtreePath);
            JSONObject obj = new JSONObject(prop.getString());
            if (!obj.has("reviewWorkflows")) {
                obj.put("reviewWorkflows", new JSONArray("[]"));
            }
            JSONArray arr = obj.getJSONArray("reviewWorkflows");
            for (int i = 0; i < arr.length(); i++) {
                reviewIds.remove(arr.getString(i));
            }
            reviewIds.forEach(arr::put);
            prop.setValue(obj.toString());

        } catch (RepositoryException | JSONException e) {
            log.error("Unable to create topics Node due to {}", e.getMessage());
            log.debug("Unable to create topics Node due to:: ", e);
        } catch (Exception e) {
            log.error("Unable to create topics Node due to {}", e.getMessage());
            log.debug("Unable to create topics Node due to:: ", e);
        }
    }

    /**
     * Creates the review's events node with one child per in-review topic, named by the matching
     * entry of inReviewIndices, with eventCount 0 and the topic path. Each topic is also
     * registered under this review id. The two arrays must be the same length and in the same
     * order.
     */
    @Override
    public void addTopicEventsNode(String[] inReviewTopics, String[] inReviewIndices, String reviewId, NodeHolder reviewNode, State state) {

        NodeHolder eventsNode = reviewNode.addNode("events");
        for (int i = 0; i < inReviewTopics.length; i++) {
            String topicIndex = inReviewIndices[i];
            NodeHolder addedNode = eventsNode.addNode(topicIndex);
            addedNode.setProperty("eventCount", 0);
            addedNode.setProperty("topicPath", inReviewTopics[i]);
            updateTopicJcrNode(inReviewTopics[i], reviewId, state);
        }
    }

    /**
     * Converts orgTopics and the versionJson paths through PathConverter, then asks
     * TopicReviewUtils which topics are in review. A JSONException gives null.
     */
    public TopicReviewData getReviewTopics(JSONObject meta, Session session) {
        try {
            String orgTopics = getProp(meta, "orgTopics");

            // commons-lang split treats each character of "\\|" as a separator, so both "\" and
            // "|" split entries, and empty tokens are dropped.
            String [] orgTopicsList = StringUtils.split ( orgTopics, "\\|" );
            for(int i=0;i<orgTopicsList.length;i++) {
                PathConverter pc = PathConverter.getinstance(session);
                com.adobe.fmdita.uuid.Reference reference = ReferenceFactory.getInstance().getReference(null, orgTopicsList[i]);
                orgTopicsList[i] = reference.accept(pc).getString();
            }

            JSONArray versionData = new JSONArray(getProp(meta, UtilConstants.VERSION_JSON));

            for (int i = 0; i < versionData.length(); i++) {
                JSONObject jsonObject = new JSONObject(versionData.get(i).toString());
                String reviewReference = (String) jsonObject.get("path");
                PathConverter pc = PathConverter.getinstance(session);
                com.adobe.fmdita.uuid.Reference reference = ReferenceFactory.getInstance().getReference(null, reviewReference);
                String path = reference.accept(pc).getString();
                jsonObject.put("path", path);
                versionData.put(i, jsonObject);
            }

            String versionJson = versionData.toString();
            return TopicReviewUtils.getInReviewTopics(orgTopicsList, versionJson);
        } catch (JSONException e) {
            log.debug("Error putting data in json object", e);
        }
        return null;
    }

    /**
     * Expands the assignee list into users, replacing groups with all their members including
     * nested ones and skipping unknown ids, then passes the list to addInitiator for permissions
     * and user metadata.
     */
    public void setPermissions(JSONObject metadata, ResourceResolver resolver, NodeHolder usersNode, Session session) {
        UserManager userManager = resolver.adaptTo(UserManager.class);
        String reviewGroup = getProp(metadata, "assignee");
        reviewGroup = reviewGroup == null ? "" : reviewGroup;
        String[] reviewList = reviewGroup.split(",");
        List<Authorizable> authorizers = new ArrayList<>();
        for (String reviewer : reviewList) {
            try {
                Authorizable auth = userManager.getAuthorizable(reviewer);
                // Skip reviewers that do not resolve to a user or group
                if (auth == null) {
                    continue;
                }
                if (auth.isGroup()) {
                    final String groupName = reviewer;
                    Iterator<Authorizable> members = userManager.findAuthorizables(new Query() {
                        public <T> void build(QueryBuilder<T> builder) {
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
                log.error("Unable to addPermission for review due to {}", e.getMessage());
            }
        }
        String wfID = getProp(metadata, "wfId");        
        String initiator = getProp(metadata, "initiator");
        addInitiator( userManager,initiator,authorizers,resolver, usersNode, session, wfID);
    }
    /**
     * Returns the value as a string when it is a String or a JCR Value, and null for other types.
     * A missing key is logged and also gives null.
     */
    private String getProp(JSONObject meta, String prop) {
        try {
            Object data = meta.get(prop);
            if (data instanceof String) {
                return (String)data;
            } else if(data instanceof Value) {
                Value val = (Value) data;
                return val.getString();
            } else return null;
        } catch (JSONException | RepositoryException e) {
            log.error("Error getting prop from review metadata {}", e.getMessage());
        }
        return null;
    }

    /**
     * Appends the initiator to the caller's list, then grants every authorizable on it permission
     * on wfID and adds its user metadata under usersNode. A failure for one user is logged and the
     * others continue.
     */
    public void addInitiator(UserManager userManager, String initiator, List<Authorizable> authorizers, ResourceResolver resolver, NodeHolder usersNode, Session session, String wfID) {
        try {
            Authorizable authReviewInitiator = userManager.getAuthorizable(initiator);
            authorizers.add(authReviewInitiator);

            Iterator<Authorizable> userIterator = authorizers.listIterator();
            while (userIterator.hasNext()) {
                Authorizable user = userIterator.next();
                try {
                    CollabUtil.assignPermissiontoUser(user, wfID, session, true);
                } catch (Exception e) {
                    log.error("Unable to assignPermissiontoUser due to {}", e.getMessage());
                }
            }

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

    /**
     * Reads events from the workflow's metaData node. Each child of "events" gives one object with
     * the workflow's users, all events of that child, the workflow's status and the version
     * history of the child's topicPath. The status is the same for every entry, and a failure on
     * one child is logged and that child is skipped.
     */
    public JSONArray getOlderEvents(State state, ResourceResolverFactory resolverFactory, String wfId) throws JSONException, RepositoryException, LoginException {
        JSONArray array = new JSONArray("[]");
        Session session = state.getSession();
        Node wfNode = session.getNode(wfId).getNode("metaData");
        Node usersNode = wfNode.getNode("users");
        Node eventsNode = wfNode.getNode("events");
        NodeIterator iter = eventsNode.getNodes();
        while (iter.hasNext()) {
            Node eventNode = iter.nextNode();
            long reviewStatus = wfNode.getProperty("status").getLong();
            ResourceResolver resolver = MiscUtils.getResourceResolver(resolverFactory, session);
            List<Object> users = new ArrayList<Object>();
            try {
                CollabUtil.getUserMetadata(usersNode, resolver.adaptTo(Authorizable.class).getID(), users, null, resolver, false);
                JSONArray arr = new JSONArray(users);
                JSONArray events = getTopicEvents(eventNode, 0);
                // Adding the asset version history.
				List<String> versions = new ArrayList<String>();
				NodeUtils.getAssetVersionHistory(eventNode.getProperty("topicPath").getString(), resolver, versions);
                JSONObject result = new JSONObject("{}");
                result.put("users", arr);
                result.put("events", events);
                result.put("status", reviewStatus);
            	result.put("versions", versions);
                array.put(result);
            } catch (Exception e) {
                log.error("Error getting user metadata:{}", e.getMessage());
            }
        }
        return array;
    }

    /**
     * Copies the workflow's events subtree under the review node. A null name keeps the source
     * name "events". Repository errors are logged, and no save happens here.
     */
    public void copyOlderEvents(String wfId, NodeHolder reviewNode, State state) {
        try {
            Node wfNode = state.getSession().getNode(wfId).getNode("metaData");
            Node eventsNode = wfNode.getNode("events");
            JcrUtil.copy(eventsNode, reviewNode.getJcrNode(), null);
        } catch (RepositoryException e) {
            log.error("Error adding event: {}", e.getMessage());
            log.debug("Error adding event:", e);
        }
    }

	/**
	 * Points the project task and the child review tasks at the new review URL and review id.
	 */
	public void updateTaskUrl(JSONObject reviewItem, String reviewUrl, String reviewId, State state) {
		updateProjectTask(reviewItem, reviewUrl,reviewId, state);
		updateChildTask(reviewItem, reviewUrl,reviewId, state);
	}

	private void updateProjectTask(JSONObject reviewItem, String reviewUrl, String reviewId, State state) {
		String projectTaskId = getProp(reviewItem, "projectTask"); 
		updateTask(projectTaskId, reviewUrl,reviewId, state);
	}
 

	private void updateChildTask(JSONObject reviewItem, String reviewUrl, String reviewId, State state) {
		try {
			String taskIds = getProp(reviewItem, "taskIds"); 
			ResourceResolver resolver = MiscUtils.getResourceResolver(resolverFactory, state.getSession());
			TaskManager userTaskManager = resolver.adaptTo(TaskManager.class);
			// commons-lang split on "|" drops empty tokens, and only tasks still ACTIVE are
			// changed and saved.
			for (String taskId : StringUtils.split(taskIds, "|")) {
				Task childTask = userTaskManager.getTask(taskId);
				if(childTask.getStatus() == Status.ACTIVE) {
					childTask.setContentPath(reviewUrl);
					childTask.setProperty("rId", reviewId);
					userTaskManager.saveTask(childTask);
				}
			}		 
		 } catch(Exception e) {
			 log.error("Failed to update child review task for upgrade {} - {}",reviewId, e.getMessage());
		 }
	}

	/**
	 * Writes straight onto the task's node, reached through State by the task id, setting
	 * contentPath and rId and removing "wId". Errors are logged and nothing is saved here.
	 */
	private void updateTask(String taskId, String reviewUrl, String reviewId, State state) {
		try {
			NodeHolder node = state.getNode(taskId);
			node.setProperty("contentPath", reviewUrl);
			node.setProperty("rId", reviewId);
			NodeUtils.removePropertyIfExists(node.getJcrNode(), "wId");
		 } catch(Exception e) {
			 log.error("Error in updating task {}: {}",taskId,e.getMessage());
		 }
	}
	
	protected void bindResolverFactory(ResourceResolverFactory resolverFactory) {
        this.resolverFactory = resolverFactory;
    }
    
    /**
     * Each unbind clears its field only when the service being removed is the one held. An unbind
     * that arrives after a replacement was bound leaves the new service in place.
     */
    protected void unbindResolverFactory(ResourceResolverFactory factory) {
        if(this.resolverFactory == factory) {
            this.resolverFactory = null;
        }
    }
    
    protected void bindWorkflowService(WorkflowService workflowService) {
        this.workflowService = workflowService;
    }
    
    protected void unbindWorkflowService(WorkflowService service) {
        if(this.workflowService == service) {
            this.workflowService = null;
        }
    }
    
    protected void bindMessageGatewayService(MessageGatewayService messageGatewayService) {
        this.messageGatewayService = messageGatewayService;
    }
    
    protected void unbindMessageGatewayService(MessageGatewayService service) {
        if(this.messageGatewayService == service) {
            this.messageGatewayService = null;
        }
    }

    protected void bindRepository(SlingRepository repository) {
        this.repository = repository;
    }

    protected void unbindRepository(SlingRepository repository) {
        if(this.repository == repository) {
            this.repository = null;
        }
    }

    protected void bindAemVars(AEMVars aemVars) {
        this.aemVars = aemVars;
    }

    protected void unbindAemVars(AEMVars vars) {
        if(this.aemVars == vars) {
            this.aemVars = null;
        }
    }
    
    protected void bindClosableResourceFactory(ClosableResourceFactory closableResourceFactory) {
        this.closableResourceFactory = closableResourceFactory;
    }
    
    protected void unbindClosableResourceFactory(ClosableResourceFactory factory) {
        if(this.closableResourceFactory == factory) {
            this.closableResourceFactory = null;
        }
    }
	
    protected void bindDitamapHierarchyService(DitamapHierarchyService ditamapHierarchyService) {
        this.ditamapHierarchyService = ditamapHierarchyService;
    }
    
    protected void unbindDitamapHierarchyService(DitamapHierarchyService service) {
        if(this.ditamapHierarchyService == service) {
            this.ditamapHierarchyService = null;
        }
    }
}
