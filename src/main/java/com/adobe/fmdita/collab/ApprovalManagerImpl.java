/*
 * Manages approval workflows for topics as an OSGi service. It creates an approval task for an
 * assignee, records the approval state of each topic as properties on that topic's jcr:content
 * node, reports that state and closes the approval. CreateApproval starts from workflow metadata
 * and tags each source topic with the workflow and task IDs; SetTopicApprovalStatus records an
 * assignee's verdict on one topic; CloseApproval completes the tasks and marks the topics
 * approved. The workflow metadata map is the shared state: the pipe-separated orgTopics and
 * pubTopics lists, plus taskId, initiator and projectTask written at creation, are read back by
 * the later calls. Emails are built with Jsoup from HTML templates stored in the repository and
 * sent through the message gateway.
 */
package com.adobe.fmdita.collab;

import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.EmailUtils;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.common.XUtils;
import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.service.ApprovalManager;
import com.adobe.fmdita.service.ServiceController;
import com.adobe.granite.security.user.UserProperties;
import com.adobe.granite.security.user.UserPropertiesManager;
import com.adobe.granite.taskmanagement.Task;
import com.adobe.granite.taskmanagement.TaskAction;
import com.adobe.granite.taskmanagement.TaskManager;
import com.adobe.granite.workflow.exec.Status;
import com.day.cq.commons.Externalizer;
import com.day.cq.commons.jcr.JcrUtil;
import com.day.cq.mailer.MessageGatewayService;
import com.day.cq.workflow.WorkflowService;
import com.day.cq.workflow.WorkflowSession;
import com.day.cq.workflow.exec.Workflow;
import com.day.cq.workflow.metadata.MetaDataMap;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.Session;
import javax.jcr.Value;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service
public class ApprovalManagerImpl implements ApprovalManager {
	
	protected final Logger log = LoggerFactory.getLogger(this.getClass());
	/**
	 * Separate logger for timing lines such as CREATE_APPROVAL, so they can be enabled apart from
	 * the class log.
	 */
	protected final Logger perfLogger = LoggerFactory.getLogger("com.adobe.fmdita.perf");
	
	 /**
	  * Status codes written to topic nodes: 1 in progress, 2 approved, 3 rejected. IN_PROGRESS is
	  * an int, but it widens to the long overload of setProperty, so all three are stored and read
	  * back as JCR longs.
	  */
	 private final static int IN_PROGRESS = 1;
	 private final static long APPROVED = 2;
	 private final static long REJECTED = 3;
	 /**
	  * Keys of the JSON built by GetApprovalData for the comma-joined topic sizes and the
	  * pipe-joined statuses.
	  */
	 public final static String TOPIC_SIZES = "topicSizes";
	 public final static String TOPIC_STATUSES = "topicstatuses";
	 
	/**
	 * The reference fields are set by the bind methods at the end of the class and become null
	 * after a matching unbind.
	 */
	@Reference
	private ResourceResolverFactory resolverFactory;
	
	
	@Reference
	private WorkflowService workflowService;
	
	@Reference
	private MessageGatewayService messageGatewayService;
				
	@Activate
	protected void activate(ComponentContext ctx) {
		// Publishes this instance through a static holder so that callers without a service
		// reference can reach it.
		ServiceController.setApprovalManager(this);
	}
	
	@Override
	public boolean CreateApproval(MetaDataMap meta, final String wfID, String initiator) {
		try(
			ClosableResolver loggedInResolver = new ClosableResolver(resolverFactory, "fmdita-serviceuser");
		){
			ResourceResolver resolver = loggedInResolver.getResolver();
			if(meta == null){
				log.error("Workflow metadata null. Cannot proceed with review.");
				return false;
			}
			
			Session session = resolver.adaptTo(Session.class);
			// With no deadline in the metadata, the deadline defaults to ten years from now, so
			// absoluteTime is always set.
			Date deadline = null;
			String approvalDeadline = meta.get("deadline", String.class);
            if(!(approvalDeadline == null || approvalDeadline.isEmpty())) {
            	deadline = CollabUtil.FormatDeadline(approvalDeadline);
            } else {
            	deadline = new Date();
				Calendar c = Calendar.getInstance();
				c.setTime(deadline);
				c.add(Calendar.YEAR, 10);
				deadline = c.getTime(); 
            }
			// absoluteTime holds the deadline in epoch milliseconds.
			meta.put("absoluteTime", deadline.getTime());
			TaskManager tM = resolver.adaptTo(TaskManager.class);
			UserManager uM = resolver.adaptTo(UserManager.class);
			String userID = meta.get("assignee", String.class);
			
			// getAuthorizable returns null for an unknown ID; then no task, permission or topic
			// tag is created.
			Authorizable user = uM.getAuthorizable(userID);
			String taskId = "";
			String taskTitle = meta.get("title", String.class);
			String taskDesc = meta.get("description", String.class);
			
			if(taskTitle == null)
				taskTitle = "Needs Approval";
			if(taskDesc == null)
				taskDesc = "Needs Approval.";
			
			if(user != null) {
				// The type approval-task-notification keeps this assignee task apart from the
				// project-level approval-task made in createParentTask.
				Task t = tM.createTask(tM.getTaskManagerFactory().newTask("approval-task-notification"));
				taskId = t.getId();
				t.setName(taskTitle);
				t.setDescription(taskDesc);
				// The task must exist before its ID can go into the content path; idx=0 opens the
				// first topic of the approval.
				t.setContentPath("/libs/fmdita/approval/doapproval.html?taskId=" + taskId + "&idx=0");
				t.setCurrentAssignee(user.getID());
				
				CollabUtil.assignPermissiontoUser(user,wfID,session,false);
				if(initiator == null)
					initiator = "admin";
				
				// A failed email is only logged, so an assignee without a working address still
				// gets the task.
				try {
					sendApprovalEmail(t,meta,initiator,userID,resolver, true);
				} catch(Exception emailError) {
					log.info("Approval Creation Email is not sent to " + userID, emailError);
				}
					
					
				Object pubTopicsValue = meta.get("pubTopics");
				Object orgTopicsValue = meta.get("orgTopics");
				
				// orgTopics and pubTopics are parallel pipe-separated lists, where entry i of
				// pubTopics belongs to source topic i. The loop runs over pubTopics, so orgTopics
				// needs at least as many entries; otherwise the array access throws and the method
				// returns false.
				if(pubTopicsValue != null && orgTopicsValue != null){
					String [] pubTopics = pubTopicsValue.toString().split("\\|");
					String [] orgTopics = orgTopicsValue.toString().split("\\|");
					
					for (int i = 0 ; i < pubTopics.length ; i++){
						Node payloadJcrContentNode = session.getNode(orgTopics[i] + "/" + "jcr:content");
			        	// Appends wfID to the topic's approvalWorkflows, so the last entry is the
			        	// most recent approval; GetLatestApprovalWorkflow and
			        	// getApprovalStatusForNode depend on that order. A workflow already in the
			        	// list is appended again.
			        	String [] values = XUtils.getStringsProperty(payloadJcrContentNode,"approvalWorkflows");
			        	ArrayList<String> array = new ArrayList<String>(values.length);
		        	    for (String s: values) {
		        	    	array.add(s);
		        	    }
		        	    array.add(wfID);
		        	    String [] newArray = new String[array.size()];
		        	    array.toArray(newArray);
		        	    payloadJcrContentNode.setProperty("approvalWorkflows",newArray); 
		        	    payloadJcrContentNode.setProperty("path",pubTopics[i].toString());
		        	    //Approval Status is IN PROGRESS
		        	    payloadJcrContentNode.setProperty("status", ApprovalManagerImpl.IN_PROGRESS);
		        	    // Maps the workflow to its task through a property named after wfID with
		        	    // slashes replaced, e.g. a/b becomes a_b_tasks.
		        	    // getApprovalStatusForWorkFlow builds the same name to find the task.
		        	    String taskPropName = wfID.replaceAll("/", "_") + "_tasks";
		        	    payloadJcrContentNode.setProperty(taskPropName, taskId);
					}	
				}
				
				// taskId and initiator go into the metadata before createParentTask, which reads
				// initiator from it; CloseApproval and GetApprovalData read both later.
				meta.put("taskId",taskId);
				meta.put("initiator",initiator);
				List<TaskAction> actions = new ArrayList<TaskAction>();
				// This single done action is the one CloseApproval passes to completeTask.
				actions.add(tM.getTaskManagerFactory().newTaskAction("done"));
				t.setActions(actions); 
				t.setProperty("initiator", initiator);
				t.setProperty("wfId", wfID);
				tM.saveTask(t);
				
				createParentTask(wfID, resolver,meta, taskId);
			}
			// startTime is optional; when present, the time elapsed since it goes to the perf
			// logger.
			Long startTime = meta.get("startTime", Long.class);
			if(startTime != null) {
				long elapsedTime  = System.currentTimeMillis() - startTime;
				perfLogger.info("CREATE_APPROVAL : {} ms", elapsedTime);
			}
			// Only this save persists the topic properties written above. An exception earlier
			// skips it, while tasks already saved through the task manager remain.
			session.save();
			return true;
		} catch(Exception e) {
			log.error("Approval-workflow execution failed.Can not proceed with approval task creation. {}",e.getMessage());
			return false;
		}
	} 
	
	/**
	 * Creates a project-level approval-task assigned to the initiator when projectPath is in the
	 * metadata, and stores its ID under projectTask so CloseApproval can complete it. Any failure
	 * is logged at info level and does not change CreateApproval's result.
	 */
	void createParentTask(String wfID, ResourceResolver resolver, MetaDataMap meta, String taskId){
    	String projectPath = meta.get("projectPath", String.class);
    	if (projectPath!=null){
    		try{
    			// Unlike the path of the assignee task, this link carries wcmmode=disabled and no
    			// idx.
    			String approvalPage = "/libs/fmdita/approval/doapproval.html?taskId="+taskId+"&wcmmode=disabled";	
    			String taskTitle = meta.get("title", String.class);
    			String taskDesc = meta.get("description", String.class);
    			
    			if(taskTitle == null)
    				taskTitle = "Needs Approval";
    			if(taskDesc == null)
    				taskDesc = "Needs Approval.";
    			Resource projectResource = resolver.getResource(projectPath);
    			TaskManager projectTaskManager = CollabUtil.getProjectTaskManager(resolver, projectResource);
    			Task parentTask = projectTaskManager.createTask(projectTaskManager.getTaskManagerFactory().newTask("approval-task"));
   				parentTask.setName(taskTitle);
   				parentTask.setDescription(taskDesc);
   				parentTask.setProperty("projectPath", projectPath);
   				parentTask.setProperty("wfId", wfID);
   				parentTask.setContentPath(approvalPage);
   				// taskDueDate takes the raw deadline value, which may be null, not the ten-year
   				// default the caller computed.
   				parentTask.setProperty("taskDueDate", meta.get("deadline"));
   				// Reads the initiator the caller has just put into meta, which already defaults to
   				// admin.
   				String initiator = meta.get("initiator", String.class);
   				parentTask.setCurrentAssignee(initiator);
   				List<TaskAction> actions = new ArrayList<TaskAction>();
   				// The action ID approval-complete must match the action CloseApproval uses when it
   				// completes this task.
   				actions.add(new TaskAction() {
   					
   					// The ID is fixed, so setting it has no effect.
   					public void setActionID(String actionID) {
   				    
   					}
   					@Override
   					public String getActionID() {
   				    return "approval-complete";
   				    }
   				});
   				parentTask.setActions(actions);
   			    if(parentTask != null){
   			   
   			    	meta.put("projectTask", parentTask.getId());
   			    	// Links the project task back to the assignee task and the workflow; the
   			    	// workflow ID is stored under both wfId and RevWf.
   			    	parentTask.setProperty("taskIds", taskId);
   			    	parentTask.setProperty("RevWf", wfID);
   			    	projectTaskManager.saveTask(parentTask);
   			    }  
    		}catch (Exception ex) {
    		    log.info("Cant not create parent task for Approval ", ex);
    		}
    	}
   	}
	
    /**
     * Resolves a task ID to its workflow ID through a resolver built on the caller's session, so
     * the caller must be able to read the task. Any failure, including an unknown task, yields
     * null.
     */
    private String GetWorkFlowIdFromTaskId(String taskId, Session session) {
        try (ResourceResolver resourceResolver = resolverFactory.getResourceResolver(Collections.singletonMap("user.jcr.session", session))) {
            TaskManager tM = resourceResolver.adaptTo(TaskManager.class);
            Task task = tM.getTask(taskId);
            return (String)task.getProperty("wfId");
        }
        catch(Exception e) {
            return null;
        }
    }
	
	/**
	 * Builds and sends the email for a new approval (bCreateApproval true) or a closed one.
	 * Returns the parameters sent, or null when the recipient has no email. Only the first email
	 * value of the profile is used. Every failure, including an unknown recipient, is rethrown as
	 * ApplicationException, which both callers catch and log.
	 */
	private HashMap<String, String> sendApprovalEmail(Task task,MetaDataMap meta, String initiatorId, String recipientId, ResourceResolver resolver,
			boolean bCreateApproval) throws ApplicationException {
		 try {
			UserManager uM = resolver.adaptTo(UserManager.class);
			Authorizable recipient = uM.getAuthorizable(recipientId);
			if (!recipient.hasProperty("./profile/email")) {
				return null;
			}
				
			Value[] emailIds = recipient.getProperty("./profile/email");
			String recipientEmail = emailIds[0].toString();
			
			if (recipientEmail.isEmpty()) {
				return null;
			}
			
			//get the approval link			
			String approvalPage = "/libs/fmdita/approval/doapproval.html?taskId="+task.getId()+"&wcmmode=disabled";
			String approvalTitle = meta.get("title", String.class);
			String approvalDescription = meta.get("description", String.class);
			String approvalDeadline = meta.get("deadline", String.class);
			if(!(approvalDeadline == null || approvalDeadline.isEmpty())) {
				Date deadline = CollabUtil.FormatDeadline(approvalDeadline);
				// The date is rendered as day, full month name and year with a 24-hour clock, plus
				// a trailing " hrs".
				approvalDeadline = new SimpleDateFormat("dd MMMM, yyyy HH:mm").format(deadline);
				approvalDeadline = approvalDeadline + " hrs";
			}
			String pubTopicsValue = meta.get("pubTopics", String.class);
			// Defaults to one topic when pubTopics is missing; a|b|c gives 3.
			int approvalNumTopics = 1;
			if(pubTopicsValue != null){
				String [] pubTopics = pubTopicsValue.split("\\|");
				approvalNumTopics = pubTopics.length;
			}
			
			//Prepare the email from the email template with suitable Dynamic content
			Externalizer externalizer = resolver.adaptTo(Externalizer.class);
			// Turns the repository path into an absolute author link that works outside the
			// application.
			approvalPage = externalizer.authorLink(resolver, approvalPage);
			Document doc = Jsoup.parse("<!DOCTYPE HTML><html><head>" +
                    "  <meta http-equiv='Content-Type' content='text/html; charset=UTF-8'>" +
                    "  <title>AEM DITA CCMS</title>" +
                    "  <style type='text/css'>"+ 
                    "  </style>" + 
                    "</head><body></body></html>"); 
			
			Session session = resolver.adaptTo(Session.class);
			// The template is read from the jcr:data binary of the file's jcr:content node; the
			// flag picks the create or the close template.
			Node node = session.getNode((bCreateApproval ?
					"/libs/fmdita/mail/createapproval.html" : "/libs/fmdita/mail/closeapproval.html") +
					"/" + "jcr:content");
			InputStream content = node.getProperty("jcr:data").getBinary().getStream();
			String htmlTemplate = XUtils.convertStreamToString(content);
			
			node = session.getNode("/libs/fmdita/mail/reviewapproval.css/jcr:content");
			content = node.getProperty("jcr:data").getBinary().getStream();
			String css = XUtils.convertStreamToString(content);
			
			//email template consists of basic HTML tags and css styles
			Element emailCss = doc.head().select("style").first();
	        // The template CSS replaces the empty style element of the skeleton, and the template
	        // HTML replaces the whole body.
	        if(emailCss != null) {
	            emailCss.html(css);
	        }

	        Element emailBody = doc.body();
	        if(emailBody != null) {
	            emailBody.html(htmlTemplate);
	        }
			
	  		//Populate the Dynamic Content
	  		addTextToElement(doc, "#title", approvalTitle);
				
	  		if(bCreateApproval == true) {
	  			addTextToElement(doc, "#sender-name", initiatorId);
	  			addTextToElement(doc, "#num-topics", Integer.toString(approvalNumTopics));
	  			addTextToElement(doc, "#description", approvalDescription);
	  			// Without a deadline the email shows None rather than an empty field.
	  			addTextToElement(doc, "#date", (approvalDeadline != null) ? approvalDeadline : "None");
	  		}
	  		else {
	  			addTextToElement(doc, "#recipient-name", recipientId);
	  			// The same closure email goes to both the initiator and the assignee; the role
	  			// text tells each of them which side of the approval they were on.
	  			String recipientRole = initiatorId.equals(recipientId) ? "initiated by" : "assigned to";
	  			addTextToElement(doc, "#recipient-role", recipientRole);
	  			
	  			String approvalClosedBy = meta.get("approval-closed-by", String.class);
				if(approvalClosedBy == null)
					approvalClosedBy = "the system";
				addTextToElement(doc, "#approval-closed-by", approvalClosedBy);
				
				// approvalstatus is the task property that SetTopicApprovalStatus writes, holding
				// approved or rejected.
				String approvalStatus = (String) task.getProperty("approvalstatus");
				if(approvalStatus == null)
					approvalStatus = "The task was closed without an approval status."; 
				else 
					approvalStatus = "The current status of the approval task is " + approvalStatus;
				addTextToElement(doc, "#approval-status", approvalStatus);
	  		}		
	  		addTextToElement(doc, "#copy-link-text", approvalPage);
	  		
	  		Element emailLink =  doc.select("#page-link > a").first();
	  		if(emailLink != null) {
	  			emailLink.attr("href", approvalPage);
	  		}
		
	  		//Find operations tag. It can be at multiple places
	  		Elements emailOperations = doc.select("#operation");
	  		// Every #operation element is filled, whereas addTextToElement fills only the first
	  		// match.
	  		for (int index = 0; index < emailOperations.size(); index++) {
		  			Element emailOperation = emailOperations.get(index);
		  			if(emailOperation != null)
		  				emailOperation.text("Approval");
	  		}
		
	  		//Launch the email 
            String msg = doc.html();
            HashMap<String, String> emailParams = new HashMap<String, String>();
            emailParams.put("msg", msg);
            emailParams.put("subject", "Approval: "+ approvalTitle);
            emailParams.put("recipient", recipientEmail);
            
            EmailUtils.sendHTMLEmail(emailParams, this.messageGatewayService);
            return emailParams;
		
		} catch (Exception e) {
			throw new ApplicationException("Failed to send approval email " + e.getMessage(), e);
		}
	}

	/**
	 * Marks every source topic of the approval as approved, for the approval workflow wfID.
	 */
	private void setApprovalStatusClosed(MetaDataMap meta, ResourceResolver resourceResolver, String wfID)
			throws ApplicationException {
		try {
			//Mark every source topic of the approval as approved.
			Object orgTopicsValue = meta.get("orgTopics");
			if(orgTopicsValue != null){
				String [] orgTopics = orgTopicsValue.toString().split("\\|");
				for (int i = 0 ; i < orgTopics.length ; i++){
					// Writes APPROVED over whatever status each topic held, including a rejection
					// recorded by SetTopicApprovalStatus.
					getApprovalStatusForWorkFlow(orgTopics[i], resourceResolver, ApprovalManagerImpl.APPROVED, wfID);
				}	
			}	
			
		} catch (Exception e) {
			throw new ApplicationException("Failed to set closed approval status " + e.getMessage(), e);
		}
	}
	
	/**
	 * Sets the text of the first element matching the selector, so markup in the value is escaped.
	 * A null value clears the element, and a missing element is skipped. Always returns true.
	 */
	private boolean addTextToElement(Document doc, String selector, String textVal) {
		
		Element element = doc.select(selector).first();
		if(element != null) {
			element.text((textVal != null) ? textVal : "");
		}
		return true;
	}

	/**
	 * Reads the approval status of a topic for one workflow, and first writes setStatus when it is
	 * zero or more. Returns APPROVAL_STATUS_NONE when the topic has no workflows or no task mapped
	 * to the chosen workflow. Returns IN_PROGRESS when a task exists but no status was recorded,
	 * and the stored value otherwise.
	 */
	private long getApprovalStatusForWorkFlow(String topic, ResourceResolver resourceResolver, long setStatus,String workflowId)
			throws ApplicationException {
		
		try {
			long approvalStatus = Constants.APPROVAL_STATUS_NONE;
			Session session = resourceResolver.adaptTo(Session.class);
			Node contentnode = session.getNode(topic + "/" + "jcr:content");
			String [] workflowArr = XUtils.getStringsProperty(contentnode,"approvalWorkflows");
			if(workflowArr.length > 0){
				// Falls back to the latest workflow: with approvalWorkflows [w1, w2], a workflowId
				// of null or w3 picks w2, while w1 stays w1.
				if(workflowId == null || !Arrays.asList(workflowArr).contains(workflowId))
					workflowId = workflowArr[workflowArr.length -1];
				
				if(workflowId != null && !workflowId.isEmpty()){
					String taskPropName = workflowId.replaceAll("/", "_")+ "_tasks";
	        		Property taskProp = NodeUtils.getNodeProperty(contentnode,taskPropName);
	        		if(taskProp != null){
	        			String taskId = taskProp.getString();
					    // The status property is per task, e.g. task ID t/1 gives
					    // t_1_approvalStatus, so several approvals on one topic keep separate
					    // statuses.
					    String statusPropName = taskIdToApprovalStatusPropName(taskId);
		        		
		        		if(setStatus >= 0){
		        			//A negative status only reads the current value
		        			contentnode.setProperty(statusPropName, setStatus);
		        		}
		        		Property statusProp = NodeUtils.getNodeProperty(contentnode, statusPropName);
		        		if(statusProp != null){
		        			approvalStatus = statusProp.getLong();
		        		}else{
		        			approvalStatus = ApprovalManagerImpl.IN_PROGRESS;
		        		}
	        		}	
		        }	
			}
			return approvalStatus;
			
		} catch (Exception e) {
			throw new ApplicationException("Failed to get Status for approval workflow " + e.getMessage(), e);
		}
		
	}
	
	/**
	 * Status of the latest approval workflow on the topic; a negative setStatus only reads it.
	 */
	public long getApprovalStatus(String topic, ResourceResolver resourceResolver, long setStatus) throws ApplicationException {
		return getApprovalStatusForWorkFlow(topic, resourceResolver, setStatus, null);
	}
	
	/**
	 * getApprovalStatusForWorkFlow uses this name, while SetTopicApprovalStatus and
	 * getApprovalStatusForNode use taskIdToStatusPropName, so both methods must keep producing the
	 * same name.
	 */
	public static String taskIdToApprovalStatusPropName(String taskId){
		String taskPropName = taskId.replaceAll("/", "_");
		return taskPropName +  "_approvalStatus";
	}
	
	/**
	 * Finds the task's workflow, takes its pubTopics or orgTopics list and returns the entry at
	 * index after PathUtils.extractBaseUrl. Out-of-range indexes wrap to an end: with 3 topics,
	 * any index of 3 or more gives 0 and any negative index gives 2. Any failure, such as an
	 * unknown task or a missing list, returns null.
	 */
	private String GetApprovalTopic(int index,String taskId,Session session, boolean bPublish){
		
		try{
			WorkflowSession wfSession = workflowService.getWorkflowSession(session);
			MetaDataMap metaDataMap = wfSession.getWorkflow(GetWorkFlowIdFromTaskId(taskId, session)).getWorkflowData().getMetaDataMap();
			String topics = metaDataMap.get((bPublish ? "pubTopics" : "orgTopics")).toString();
			String[] topicPaths = topics.split("\\|");
			int count = topicPaths.length;
			
			if(index >= count){
				index = 0;
			}if(index < 0){
				index = count - 1;
			}
			
			String path = topicPaths[index];
			return PathUtils.extractBaseUrl(path);
		} catch (Exception e) {
			return null;
		}
	}

	public String GetSourceTopicPath(int index, String taskId, Session session) {
		return GetApprovalTopic(index, taskId, session, false);
	}
	
	public String GetPublishedTopicPath(int index, String taskId, Session session) {
		return GetApprovalTopic(index, taskId, session, true);
	}
	
    /**
     * Records the assignee's verdict on one topic: status 2 or 3 on the source topic, the verdict
     * on the task, the published topic's current version, the comment and the commenter data. It
     * then notifies the initiator by email and by a notification task. Task and topic writes go
     * through the caller's resolver, so the caller needs write access; the service resolver is
     * used only to look up the initiator. Returns false when the task is unknown or any step
     * throws.
     */
    public boolean SetTopicApprovalStatus(ResourceResolver resourceResolver, String taskId,boolean bApprove,String comment, String idx)
    {
        Session session = resourceResolver.adaptTo(Session.class);
        
        workflowService.getWorkflowSession(session);
        try(
        	ClosableResolver loggedInResolver = new ClosableResolver(resolverFactory, "fmdita-serviceuser");
        ){
	        	ResourceResolver adminResolver = loggedInResolver.getResolver();
	            TaskManager tM = resourceResolver.adaptTo(TaskManager.class);
	            Task task = tM.getTask(taskId);
	            if (task == null){
	            	return false;
	            }
	            int index = 0;
	            // A missing or non-numeric idx selects the first topic.
	            try{ index = Integer.parseInt(idx); }catch (Exception ex) { index = 0; }
	            // Both lookups use the same index, relying on orgTopics and pubTopics being
	            // parallel lists.
	            String orgTopic = GetSourceTopicPath(index,taskId,session);
	            String pubTopic = GetPublishedTopicPath (index,taskId,session);
	            
	            Node payloadJcrContentNode = session.getNode(orgTopic + "/" + "jcr:content");
	            payloadJcrContentNode.setProperty(taskIdToStatusPropName(task.getId()), bApprove ? APPROVED : REJECTED);
	            task.setProperty("approvalstatus",  (bApprove ? "approved" : "rejected"));
	            tM.saveTask(task);
	           
	            //Record the current version of the published topic in the Node.
	            String currentVersion = NodeUtils.GetCurrentVersionOfTopic(pubTopic, resourceResolver);
	            // Stores which version of the published topic was judged, under a property for
	            // this task.
	            payloadJcrContentNode.setProperty(taskIdToTopicVersionPropName(task.getId()), currentVersion);
	            
	            if(!(comment == null || comment.length() <= 0))
	               payloadJcrContentNode.setProperty(taskIdToCommentPropName(task.getId()), comment);
	            // Overwrites the topic's single commentData property with the current user's
	            // profile and the current time.
	            addApprovalCommentData(payloadJcrContentNode, resourceResolver, session);
	            String approvalInitiator = (task.getProperty("initiator") != null) ? (String) (task.getProperty("initiator")) : "admin"; 			
	            String approver = resourceResolver.getUserID();
	            UserManager uM = adminResolver.adaptTo(UserManager.class);
	            Authorizable user = uM.getAuthorizable(approvalInitiator);
	            // An initiator without a profile email gets no email but still gets the
	            // notification task below; notifyTopicApproval also sends nothing when the comment
	            // is null.
	            if (user.hasProperty("./profile/email")) {
	    			Value[] emailIds = user.getProperty("./profile/email");
	    			String recipient = emailIds[0].toString();
	    			
	    			if (!recipient.isEmpty())
	    				notifyTopicApproval(adminResolver, task, approver, recipient, comment,  bApprove ? "approved" : "rejected");
	            }
	            // Saved through the caller's task manager and assigned to the initiator by ID.
	            Task t = tM.createTask(tM.getTaskManagerFactory().newTask("approval-status-notification"));
				t.setCurrentAssignee(approvalInitiator);
				t.setName(task.getName());
				t.setDescription(approver + " has " +  (bApprove ? "approved" : "rejected") + " the following Topic with comment : " + comment);
				t.setContentPath(task.getContentPath());
				List<TaskAction> actions = new ArrayList<TaskAction>();
				actions.add(tM.getTaskManagerFactory().newTaskAction("done"));
				t.setActions(actions); 
				tM.saveTask(t);
			
                // Persists the topic properties written through the caller's session.
                session.save();
                return true;
        }catch (Exception ex){
        	log.error(ex.toString(),ex);
        } 
		return false;
    }
	
	/**
	 * Same lookup as getApprovalStatusForWorkFlow for a jcr:content node already loaded, but it
	 * always uses the latest workflow and never writes. Errors are logged, and the value found so
	 * far, APPROVAL_STATUS_NONE at the start, is returned.
	 */
	public long getApprovalStatusForNode(Node contentnode) {
        long approvalStatus = Constants.APPROVAL_STATUS_NONE;
        String nodePath = "";
        try
        {
        	nodePath = contentnode.getPath();        	
            String [] workflowArr = XUtils.getStringsProperty(contentnode,"approvalWorkflows");
            if(workflowArr.length > 0){
            	String workflowId = workflowArr[workflowArr.length -1];
            	if(workflowId != null && !workflowId.isEmpty()){
            		String taskPropName = workflowId.replaceAll("/", "_")+ "_tasks";
            		Property taskProp = NodeUtils.getNodeProperty(contentnode,taskPropName);
            		if(taskProp != null){
            			String taskId = taskProp.getString();
    					String statusPropName = taskIdToStatusPropName(taskId);
    					Property statusProp = NodeUtils.getNodeProperty(contentnode, statusPropName);
    					if(statusProp != null){
    						approvalStatus = statusProp.getLong();
    					}else{
    						approvalStatus = ApprovalManagerImpl.IN_PROGRESS;
    					}
    				}	
            	}	
            }
        }
        catch(Exception e)
        {
        	log.info("Get Approval Status from Content Node {} failed", nodePath);
        	if(log.isDebugEnabled()) {
        		log.debug("Get Approval Status from Content Node failed",e);	
        	}
        }
        return approvalStatus;
    }
	
	/**
	 * Stores as JSON who commented and when: created_by holds id, displayName and, when the
	 * profile has photos, a thumbnail path derived from them, plus created_time. Returns false
	 * when the user has no profile or any step throws; the caller ignores the result.
	 */
	private boolean addApprovalCommentData(Node payloadJcrContentNode, ResourceResolver resourceResolver, Session session) {

		try {
	        final String ID = "id";
            final String CREATED_TIME = "created_time";
            final String CREATED_BY = "created_by";
            final String PROFILE_IMAGE_PATH = "/primary/image.prof.thumbnail.28.png";

            JSONObject commentDataJson = new JSONObject();

            UserPropertiesManager upm = resourceResolver.adaptTo(UserPropertiesManager.class);
            // The user is the one behind resourceResolver, the approver calling
            // SetTopicApprovalStatus.
            Authorizable user = resourceResolver.adaptTo(Authorizable.class);
            UserProperties profile = upm.getUserProperties(user, "profile");

            JSONObject userJSON = new JSONObject("{}");

            if(profile == null) {
                return false;
            }

            Resource photo = profile.getResource("photos");

            if(photo != null) {
                String thumbnail = photo.getPath() + PROFILE_IMAGE_PATH;
                userJSON.put("photos", thumbnail);
            }

            userJSON.put(ID, user.getID());
            userJSON.put("displayName", profile.getDisplayName());
            commentDataJson.put(CREATED_BY, userJSON);

            commentDataJson.put(CREATED_TIME, JcrUtil.createValue(Calendar.getInstance(), session));
            String commentData = commentDataJson.toString();
            
            if(!(commentData == null || commentData.length() <= 0))
            	payloadJcrContentNode.setProperty("commentData", commentData);
            
            return true;
        } catch(Exception ex) {
            log.error("Failed in AddApprovalCommentData: Adding user data in approval status", ex);
        }
		return false;
	}
	
	private void notifyTopicApproval(ResourceResolver resourceResolver, Task task, String sender, String recipient, String comment, String topicAction) {
		
		// Returns without sending when the resolver, task, comment or recipient is null, so a
		// verdict given without a comment sends no email. Later failures are logged at info level
		// and never thrown.
		if(resourceResolver == null || task == null || comment == null || recipient == null)
			return;
		
		try {
			String approvalPage = task.getContentPath();
			Externalizer externalizer = resourceResolver.adaptTo(Externalizer.class);
			approvalPage = externalizer.authorLink(resourceResolver, approvalPage);
			String approvalTitle = task.getName();
			String approvalInitiator = (task.getProperty("initiator") != null) ? (String) (task.getProperty("initiator")) : "admin";
			
			Document doc = Jsoup.parse("<!DOCTYPE HTML><html><head>" +
					"  <meta http-equiv='Content-Type' content='text/html; charset=UTF-8'>" +
					"  <title>AEM DITA CCMS</title>" +
					"  <style type='text/css'>"+ 
					"  </style>" + 
					"</head><body></body></html>"); 
			
			Session session = resourceResolver.adaptTo(Session.class);
			Node node = session.getNode("/libs/fmdita/mail/topicapproval.html/jcr:content");
			InputStream content = node.getProperty("jcr:data").getBinary().getStream();
			String htmlTemplate = XUtils.convertStreamToString(content);
			
			node = session.getNode("/libs/fmdita/mail/reviewapproval.css/jcr:content");
			content = node.getProperty("jcr:data").getBinary().getStream();
			String css = XUtils.convertStreamToString(content);
			
			//email template consists of basic HTML tags and css styles
			Element emailCss = doc.head().select("style").first();
	        if(emailCss != null) {
	            emailCss.html(css);
	        }
	
	        Element emailBody = doc.body();
	        if(emailBody != null) {
	            emailBody.html(htmlTemplate);
	        }
			
			//Populate the Dynamic Content
			addTextToElement(doc, "#title", approvalTitle);
			
			addTextToElement(doc, "#sender-name", sender);
			addTextToElement(doc, "#topic-action", topicAction);
	  		addTextToElement(doc, "#comment", comment);
	  			
	  		addTextToElement(doc, "#copy-link-text", approvalPage);
	  		Element emailLink =  doc.select("#page-link > a").first();
	  		if(emailLink != null) {
	  			emailLink.attr("href", approvalPage);
	  		}
	  		//email launch
	        String msg = doc.html();
	        HashMap<String, String> emailParams = new HashMap<String, String>();
	        emailParams.put("msg", msg);
	        emailParams.put("subject", "Topic " + topicAction + " : " + approvalTitle);
	        emailParams.put("recipient", recipient);
	        try {
	        	EmailUtils.sendHTMLEmail(emailParams, this.messageGatewayService);
				
			} catch(Exception e) {
				log.info("Topic {} Email is not sent to {}",new Object[]{topicAction,approvalInitiator},e);
			}
		} catch (Exception e) {
			log.info("Topic {} Email is not sent to the initiator.",topicAction,e);
		}
	}
	
	//Get the latest approval workflow recorded on the topic
	String GetLatestApprovalWorkflow(String topic, ResourceResolver resourceResolver){
		Session session = resourceResolver.adaptTo(Session.class);
		Node contentnode = null;
		
		try {
			contentnode = session.getNode(topic + "/" + "jcr:content");
		} catch (Exception e) {
			log.error("Failed to GetLatestApprovalWorkflow ", e);
		}
		String [] workflowArr = XUtils.getStringsProperty(contentnode,"approvalWorkflows");
		if(workflowArr.length > 0){
			String workflowId = workflowArr[workflowArr.length -1];
			return workflowId;
		}
		return "";
	}
	
	/**
	 * Builds a pipe-terminated list of read-only statuses, one per source topic; e.g. one approved
	 * topic and one with no recorded status give 2|1|. A failure is logged, and the entries
	 * gathered so far are returned.
	 */
	private String addApprovalStatus(MetaDataMap metaDataMap, ResourceResolver resourceResolver, String workflowId) {
		String statuses = "";
		try{
			String topics = metaDataMap.get("orgTopics", String.class);
			String[] origTopics = topics.split("\\|");
			for (int i = 0 ; i < origTopics.length ; i++){
				statuses += getApprovalStatusForWorkFlow(origTopics[i], resourceResolver, -1, workflowId)  + "|";
			}
		}catch(Exception e){
			log.error("Failed to addApprovalStatus in ApprovalManagerImpl ", e);
		}
		return statuses;
	}
	
	/**
	 * Builds a JSON description of an approval, finding the workflow through taskId when given,
	 * otherwise through the latest approval on assetPath. Returns {} when neither yields a
	 * workflow. On any failure it logs at debug level and returns the fields added before the
	 * failure.
	 */
	public String GetApprovalData(ResourceResolver resourceResolver, String taskId, String assetPath) {
		JSONObject jsonObj = null;
		try {
			jsonObj = new JSONObject("{}");
			
			String workflowId = null;
			
			Session session = resourceResolver.adaptTo(Session.class);
			WorkflowSession wfSession = workflowService.getWorkflowSession(session);
			if(taskId != null){
				TaskManager tM = resourceResolver.adaptTo(TaskManager.class);
				Task task = tM.getTask(taskId);
				workflowId = task.getProperty("wfId").toString();
			}else if(assetPath != null) {
				workflowId = GetLatestApprovalWorkflow(assetPath, resourceResolver);
			}	
			
			if(workflowId != null && !workflowId.isEmpty()){
				Workflow workflow = wfSession.getWorkflow(workflowId);
				MetaDataMap metaDataMap = workflow.getWorkflowData().getMetaDataMap();
				
				String approvalTaskId = metaDataMap.get("taskId").toString();
				jsonObj.put("taskId", approvalTaskId);
				
				String topics = metaDataMap.get("orgTopics", String.class);
				jsonObj.put("orgTopics", topics);
				String[] origTopics = topics.split("\\|");
				
				String topicSizes = "";
				// Sizes come from dam:size on each topic's metadata node, each followed by a
				// comma; e.g. 1200,0, when the second topic has no size.
				for (int i = 0 ; i < origTopics.length ; i++){
					// session.getNode throws for a missing metadata node rather than returning
					// null, which ends the method early.
					Node jcrNode = session.getNode(origTopics[i] + "/jcr:content" + "/metadata");
					if(jcrNode != null && NodeUtils.getNodeProperty(jcrNode, "dam:size") != null){	
						topicSizes += jcrNode.getProperty("dam:size").getString() + ",";
					}else{
						topicSizes += "0,";
					}	
				}
				
				jsonObj.put(TOPIC_SIZES, topicSizes);
				jsonObj.put(TOPIC_STATUSES, addApprovalStatus(metaDataMap, resourceResolver, workflowId));
				CollabUtil.getTopicTitles(metaDataMap, jsonObj, session);
				if(metaDataMap.get("pubTopics") != null){
					String pubTopics = metaDataMap.get("pubTopics", String.class);
					jsonObj.put("pubTopics", pubTopics);
				}
				if(metaDataMap.get("deadline") != null){
					String approvalDeadline = metaDataMap.get("deadline").toString();
					jsonObj.put("deadline", approvalDeadline);
				}
				String approver = metaDataMap.get("assignee").toString();
				jsonObj.put("assignee", approver);
				String approvalTitle = metaDataMap.get("title").toString();
				jsonObj.put("title", approvalTitle);
				if(metaDataMap.get("description") != null){
					String approvalDescription = metaDataMap.get("description").toString();
					jsonObj.put("description", approvalDescription);
				}	
				String initiator = metaDataMap.get("initiator").toString();
				jsonObj.put("initiator", initiator);
				if(metaDataMap.get("parentDitamap") != null){
					String parentDitamap = metaDataMap.get("parentDitamap").toString();
					jsonObj.put("parentDitamap", parentDitamap);
				}
				if(metaDataMap.get("projectPath") != null){
					String projectPath = metaDataMap.get("projectPath").toString();
					jsonObj.put("projectPath", projectPath);	
				}	
                // CloseApproval sets status to 2 in the stored workflow metadata.
                if(metaDataMap.containsKey("status")) {
                    long approvalStatus = metaDataMap.get("status", Long.class);
                    jsonObj.put("status", approvalStatus);
                }
			}
		}catch(Exception ex){
			log.debug("Failed to GetApprovalData in Review Comments");
		}
		return jsonObj != null ? jsonObj.toString() : null;
    }
	
	/**
	 * Applies the edited title, description and orgTopics from approvalData to the workflow of
	 * taskId; all three keys are required, or the JSON get throws. Text is compared ignoring case,
	 * so a change only in letter case is not written. Returns true also when taskId is null or
	 * unknown and nothing changes, and false on invalid JSON or any failure.
	 */
	public boolean SetApprovalData(ResourceResolver resourceResolver, String approvalData, String taskId) {
		JSONObject jsonObj = null;
        
		try {
			jsonObj = new JSONObject(approvalData);
			String workflowId = null;
			if(taskId != null){
				TaskManager tM = resourceResolver.adaptTo(TaskManager.class);
				Task task = tM.getTask(taskId);
				if(task != null){
					workflowId = (String) task.getProperty("wfId");
				}
			}
			
			Session session = resourceResolver.adaptTo(Session.class);
			WorkflowSession wfSession = workflowService.getWorkflowSession(session);	
			if(workflowId != null && !workflowId.isEmpty()){
				Workflow workflow = wfSession.getWorkflow(workflowId);
				
				MetaDataMap metaDataMap = workflow.getWorkflowData().getMetaDataMap();
				String currentTitle = metaDataMap.get("title").toString();
				String newTitle = jsonObj.get("title").toString();
				if(!(currentTitle.equalsIgnoreCase(newTitle))){
					workflow.getWorkflowData().getMetaDataMap().put("title", newTitle);
				}	
				
				String currentDescription = null;
				if(metaDataMap.get("description") == null){
					currentDescription = "";
				}else{
					currentDescription = metaDataMap.get("description").toString();
				}
				String newDescription = jsonObj.get("description").toString();
				if(!(currentDescription.equalsIgnoreCase(newDescription))){
					workflow.getWorkflowData().getMetaDataMap().put("description", newDescription);
				}	
				
				String currentTopics = metaDataMap.get("orgTopics").toString();
				String newTopics = jsonObj.get("orgTopics").toString();
				
				// Changes to the topic list are handed to CollabUtil as the old and the new
				// pipe-separated lists.
				CollabUtil.RepublishTopicsForCollaboration(workflow, wfSession, currentTopics, newTopics);

				// refresh(true) keeps pending changes while picking up saved changes from other
				// sessions, before the workflow data is written and saved.
				session.refresh(true);
				wfSession.updateWorkflowData(workflow, workflow.getWorkflowData());
				session.save();
			}
			
		} catch (Exception ex) {
			log.info("Failed to SetApprovalData in Review comments ", ex);
			return false;
		}
		return true;
	}
	
	/**
	 * Per-task property names on a topic: slashes in the task ID become underscores, then a fixed
	 * suffix is added, e.g. t/1 gives t_1_approvalMessage.
	 */
	private String taskIdToCommentPropName(String taskId){
		String taskPropName = taskId.replaceAll("/", "_");
		return taskPropName +  "_approvalMessage";
	}
	
	private String taskIdToStatusPropName(String taskId){
		String taskPropName = taskId.replaceAll("/", "_");
		return taskPropName +  "_approvalStatus";
	}
	
	private String taskIdToTopicVersionPropName(String taskId){
		String taskPropName = taskId.replaceAll("/", "_");
		return taskPropName +  "_approvedTopicVersion";
	}
	
	/**
	 * Closes an approval from its workflow metadata. It sets status 2 in the passed map and in the
	 * stored workflow metadata, gives the initiator an approval-done task, emails initiator and
	 * assignee, marks every source topic approved, and completes the assignee and project tasks.
	 * Tasks go through the taskmanagement-service resolver, content through fmdita-serviceuser.
	 * Returns false when taskId is missing or any step throws.
	 */
	@Override
	public boolean CloseApproval(MetaDataMap meta) {
        try (
        	ClosableResolver taskClosableInResolver = new ClosableResolver(resolverFactory, "taskmanagement-service");
        ){
	            try(
		        	ClosableResolver loggedInResolver = new ClosableResolver(resolverFactory, "fmdita-serviceuser");
		        ){
	            		ResourceResolver taskResolver = taskClosableInResolver.getResolver();
	            		ResourceResolver resourceResolver = loggedInResolver.getResolver();
	            		String taskId = meta.get("taskId", String.class);
	            		if(taskId == null) {
	            			log.info("Missing taskId parameter in Close Dita Approval");
	            			return false;
	            		}
	            		meta.put("status", 2);
	            		Session session = resourceResolver.adaptTo(Session.class);
	            		WorkflowSession wfSession = workflowService.getWorkflowSession(session);
	            		TaskManager tM = taskResolver.adaptTo(TaskManager.class);
	            		Task task = tM.getTask(taskId);
	            		String wfID = (String) task.getProperty("wfId");
	            		Workflow approvalWorkflow = wfSession.getWorkflow(wfID);
	            		MetaDataMap approvalMeta = approvalWorkflow.getWorkflowData().getMetaDataMap();
	            		approvalMeta.put("status", 2);
	            		String initiator = (task.getProperty("initiator") != null) ? (String) (task.getProperty("initiator")) : "admin";
	                    
	            		session = resourceResolver.adaptTo(Session.class);
	                    Task t = tM.createTask(tM.getTaskManagerFactory().newTask("approval-done"));
	    				t.setName("Approval Workflow Complete");
	    				t.setDescription("Approval Workflow Complete");
	    				t.setContentPath("/notifications.html");
	    				UserManager uM = resourceResolver.adaptTo(UserManager.class);
	    				Authorizable user = uM.getAuthorizable(initiator);
	    				t.setCurrentAssignee(user.getID());
	    				tM.saveTask(t);
	    				
	    				// When the initiator is also the assignee, that user gets two emails, both
	    				// with the role text initiated by.
	    				String recipientUsers[] = {initiator, task.getCurrentAssignee()};
	    				for(String recipientUser : recipientUsers)
	    				{
	    					try {
	    						sendApprovalEmail(task, meta, initiator, recipientUser,resourceResolver, false);
	    					} catch(Exception emailError) {
	    						log.info("Approval Closure Email is not sent to " + recipientUser, emailError);
	    					}
	    				}
	    				
	    				setApprovalStatusClosed(meta, resourceResolver, wfID);
	    				// Only an active task is completed, so a task already finished is not
	    				// completed a second time.
	    				if(task.getStatus() == Status.ACTIVE) {
	    					tM.completeTask(task.getId(), "done");
	    				}	
	    				String projectTask = meta.get("projectTask", String.class);
	    				if(projectTask != null) {
	    					// Completes the project task made by createParentTask with its
	    					// approval-complete action.
	    					tM.completeTask(projectTask, "approval-complete");
	    				}
	    				// Writes the status change back to the stored workflow before the session
	    				// is saved.
	    				wfSession.updateWorkflowData(approvalWorkflow, approvalWorkflow.getWorkflowData());
	    				session.refresh(true);
	    				session.save();
	            }
        }catch(Exception e){
            log.info("failed to close approval task", e);
            return false;
        }
        return true;
    }
	
	/**
	 * An unbind clears a field only when it still holds the instance being removed, so a late
	 * unbind of a replaced service keeps the newer one.
	 */
	protected void bindResolverFactory(ResourceResolverFactory resolverFactory) {
		this.resolverFactory = resolverFactory;
	}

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
	
	protected void bindMessageGatewayService(MessageGatewayService msgGatewayService){
		this.messageGatewayService = msgGatewayService;
	}
	
	protected void unbindMessageGatewayService(MessageGatewayService msgGatewayService) {
		if(this.messageGatewayService == msgGatewayService) {
			this.messageGatewayService = null;
		}
	}
}
