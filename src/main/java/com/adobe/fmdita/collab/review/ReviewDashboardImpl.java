/*
 * Builds JSON for the review dashboard from project review tasks, stored review metadata and
 * recorded comment events. getReviewTasks lists each review task of a project the caller may write
 * to, along with its metadata and a count of comments still marked new. getReviewUsers lists, for
 * one review, each assignee with a user node, along with their status, last-online date and
 * per-topic comment counts, and also returns topic titles and paths. Both methods read review data
 * through a service-user resolver opened and closed within the call. Both replay each topic's
 * events through getCommentStructure to find which comments survive.
 */
package com.adobe.fmdita.collab.review;

import com.adobe.fmdita.collab.CollabUtil;
import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.NodeHolder;
import com.adobe.fmdita.common.ReviewDataManager;
import com.adobe.fmdita.common.State;
import com.adobe.fmdita.exception.ApplicationException;
import com.adobe.fmdita.service.ReviewDashboard;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.concrete.PathConverter;
import com.adobe.granite.security.user.UserPropertiesManager;
import com.adobe.granite.taskmanagement.Filter;
import com.adobe.granite.taskmanagement.Task;
import com.adobe.granite.taskmanagement.TaskManager;
import com.adobe.granite.workflow.exec.Status;
import com.day.cq.dam.commons.util.UIHelper;
import com.day.cq.workflow.WorkflowService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Session;
import javax.jcr.security.AccessControlManager;
import javax.jcr.security.Privilege;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service
public class ReviewDashboardImpl implements ReviewDashboard
{
	@Reference
	private WorkflowService workflowService;
	@Reference
	private ResourceResolverFactory resolverFactory;
	
	protected final Logger log = LoggerFactory.getLogger(getClass());	
	
	@Override
	public JSONArray getReviewTasks(String projectpath,ResourceResolver resolver) throws ApplicationException 
	{
		try 
		{
			JSONArray res=new JSONArray();
			AccessControlManager acm = resolver.adaptTo(Session.class).getAccessControlManager();
			Privilege p = acm.privilegeFromName(Privilege.JCR_WRITE);
			
			// If the caller's session lacks jcr:write on the project's jcr:content node, an empty
			// array is returned rather than an error, so such callers see no tasks.
			if(!acm.hasPrivileges(projectpath+"/jcr:content", new Privilege[]{p}))return res;
			
			//Get the project node by path
			Resource project = resolver.getResource(projectpath);
			
			// The service-user resolver reads metadata, events and user profiles, while the task
			// manager is obtained with the caller's resolver and project resource.
			try (ClosableResolver loggedInResolver = new ClosableResolver(resolverFactory,"fmdita-serviceuser"))
			{
				ResourceResolver adminresolver=loggedInResolver.getResolver();
				UserPropertiesManager upm = adminresolver.adaptTo(UserPropertiesManager.class);
				//Adapt it to project task manager object
				TaskManager tm = CollabUtil.getProjectTaskManager(resolver, project);
				//Filter to getting all the tasks with task type = review task
				Filter filter = new Filter("review-task");
				//Get iterator by passing the filter
				Iterator<Task> tasks = tm.getTasks(filter);
				//for each task
				while(tasks.hasNext())
				{
					final Task task = tasks.next();
					//get all details required for review asset management dashboard
					try
					{
						final JSONObject obj=new JSONObject();
						
						String rId=task.getProperty("rId").toString();
						ReviewDataManager dataManager=new ReviewDataManager();
						Session session = adminresolver.adaptTo(Session.class);
						final State state=new State(session);
						
						final JSONObject metadata=dataManager.getMetadata(rId,state);
						
						obj.put("rId", rId);
						obj.put("taskid", task.getId());
						obj.put("title",metadata.getString("title"));
						obj.put("initby", metadata.getString("initiator"));
						obj.put("starton", task.getTimeStarted().getTime());
						// The deadline must match the pattern with milliseconds and a zone offset,
						// otherwise parse throws and the task is skipped; like starton, it is
						// stored as epoch milliseconds.
						obj.put("duedate", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").parse(metadata.getString("deadline")).getTime());
						obj.put("status", metadata.getDouble("status"));
						// Reviews stored without reviewVersion are reported as "1.0".
						obj.put("reviewVersion", metadata.optString("reviewVersion","1.0"));
						String reviewGroup = metadata.getString("assignee");
						reviewGroup = reviewGroup == null ? "" : reviewGroup;
						final String[] groups = reviewGroup.split(",");
						//get individual users from list of users/groups
						final List<Authorizable> authorizers = CollabUtil.getIndividualUsers(metadata,adminresolver,resolver);
						// Each display name is followed by ", ", so two reviewers A and B give "A,
						// B, " and no reviewers give "".
						String reviewers="";
						for (final Authorizable auth : authorizers) {
							
							reviewers+=upm.getUserProperties(auth, "profile").getDisplayName() + ", ";
						}
						
						obj.put("reviewers", reviewers);
						
						//count the new comments of each topic in this task
						Node eventnode=dataManager.getEventsNode(rId, state).getJcrNode();
						NodeIterator iter=eventnode.getNodes();
						int newcomments=0;
						while(iter.hasNext())
						{
							Node n=iter.nextNode();
							List<Comment> comments=getCommentStructure(n);
							// Each comment adds its status, which is 1 while it is new or its last
							// status event was "none", so this counts comments still in that state
							// across all topics.
							for(Comment comment:comments)
							{
								newcomments+=comment.status;
							}
						}
						obj.put("newcomments", newcomments);
						res.put(obj);
					}
					catch(Exception e)
					{
						log.error("Unable to get task details due to "+e.getMessage());
					}
				}
				return res;
			}
		}
		catch(Exception e)
		{
			// Failures outside the per-task loop, such as the permission check, resolver login or
			// task lookup, are wrapped so the caller gets a single exception type.
			throw new ApplicationException("Failed to get review tasks "+e.getMessage(),e);
		}
	}
	
	/**
	 * Returns "users", "titles", "paths" and "reviewtitle". titles and paths are parallel arrays
	 * ordered by the topics' position under the events node. Each user's "topics" object is keyed
	 * by that same position written as a string.
	 */
	public JSONObject getReviewUsers(final String rId,final ResourceResolver userResolver) throws ApplicationException
	{
		try 
		{
			JSONArray res=new JSONArray();
			JSONArray titles=new JSONArray();
			JSONArray paths=new JSONArray();
			// Holds one result object per assignee id, which the comment loop later updates. If
			// two tasks have the same assignee, the later one replaces the earlier.
			HashMap<String,JSONObject> mapper=new HashMap<String, JSONObject>();
			SimpleDateFormat sdf=new SimpleDateFormat("d MMM, yyyy");

			try (ClosableResolver loggedInResolver = new ClosableResolver(resolverFactory,"fmdita-serviceuser"))
			{
				ResourceResolver adminresolver=loggedInResolver.getResolver();
				UserManager userManager = adminresolver.adaptTo(UserManager.class);
				UserPropertiesManager upm = adminresolver.adaptTo(UserPropertiesManager.class);
				TaskManager tM = adminresolver.adaptTo(TaskManager.class);
				// The caller's task manager is the fallback when the service user's lookup throws.
				// A task found by neither is skipped.
				TaskManager userTm = userResolver.adaptTo(TaskManager.class);
				Session session = adminresolver.adaptTo(Session.class);
				State state=new State(session);
				
				String reviewTitle="";
				
				// Errors in this block are only logged, so a result is still returned with
				// whatever was collected; for example, if metadata can't be read, it has an empty
				// reviewtitle and empty arrays.
				try
				{
					ReviewDataManager dataManager=new ReviewDataManager();
					final JSONObject metadata=dataManager.getMetadata(rId,state);
					final String projectPath=metadata.getString("projectPath");
					final String parentTaskId=metadata.getString("projectTask");
					
					reviewTitle=metadata.getString("title");
					
					//get the project node and task
					Task projectTask=null;
					if(projectPath!= null)
					{
						final Resource projectResource=adminresolver.getResource(projectPath);
						final TaskManager projectTm = CollabUtil.getProjectTaskManager(adminresolver, projectResource);
						projectTask = projectTm.getTask(parentTaskId);
					}
					
					
					
					NodeHolder reviewNode=dataManager.getReviewNode(rId, state);
					Node usersnode=dataManager.getUserNode(reviewNode).getJcrNode();
					// The project task's taskIds property joins child task ids with "|". Blank
					// segments, such as one left by a trailing separator, are skipped below.
					String[] taskids=projectTask.getProperty("taskIds").toString().split("\\|");
					for(String taskid:taskids)
					{
						if(StringUtils.isBlank(taskid))continue;
						
						JSONObject obj=new JSONObject();
						
						Task task=null;
						
						try
						{
							task=tM.getTask(taskid);
						}
						catch(Exception e)
						{
							try
							{
								task=userTm.getTask(taskid);
							}
							catch(Exception e1)
							{
								continue;
							}
						}
						String id=task.getCurrentAssignee();
						// Only assignees that have a node under the review's users node are
						// reported.
						if(usersnode.hasNode(id))
						{
							obj.put("id", upm.getUserProperties(userManager.getAuthorizable(id),"profile").getDisplayName());
							// The running total starts at 0 and rises by one for each surviving
							// comment by this user in any topic.
							obj.put("commentsleft", 0);//assume that no comments are left
							Node usernode=usersnode.getNode(id);
							
							// Stored topic data is a JSON string; without it, the user starts with
							// an empty topics object.
							if(usernode.hasProperty("topics"))obj.put("topics", new JSONObject(usernode.getProperty("topics").getString()));
							else obj.put("topics", new JSONObject("{}"));
							
							// Status is derived as follows: lastOnlineTime of 0 gives "Not
							// Started"/"Never"; any other stored time keeps "In Progress" with a
							// formatted date; no property at all keeps "In Progress"/"Never". A
							// completed task overrides each of these with "Complete".
							String status="In Progress";
							String lastonline="Never";
							if(usernode.hasProperty("lastOnlineTime"))
							{
								Long time=usernode.getProperty("lastOnlineTime").getLong();
								if(time==0)
								{
									lastonline="Never";
									status="Not Started";
								}
								else lastonline=sdf.format(new Date(time));
							}
							if(task.getStatus()==Status.COMPLETE)
							{
								status="Complete";
							}
							obj.put("status", status);
							obj.put("lastonlinetime", lastonline);
							mapper.put(id, obj);
						}
						
						
					}
					Node eventsNode=dataManager.getEventsNode(rId, state).getJcrNode();
					
					//iterate over event node and count total comments left
					NodeIterator iter=eventsNode.getNodes();
					// idx is the topic's position in iteration order and matches the entries just
					// added to titles and paths.
					int idx=0;
					while(iter.hasNext())
					{
						Node eventNode=iter.nextNode();
						//get topic title
						PathConverter pc = PathConverter.getinstance(session);		
						// The stored topicPath is turned into a reference and resolved to a
						// repository path, and the title is read through the caller's resolver.
						com.adobe.fmdita.uuid.Reference reference = ReferenceFactory.getInstance().getReference(null, eventNode.getProperty("topicPath").getString());
						String topicPath=reference.accept(pc).getString();
						Resource resource = userResolver.getResource(topicPath);
						String title = UIHelper.getTitle(resource);
						titles.put(title);
						paths.put(topicPath);
						
						List<Comment> comments=getCommentStructure(eventNode);
						for(Comment comment:comments)
						{
							// Comments by users not in mapper are not counted.
							JSONObject obj=mapper.get(comment.user);
							if(obj==null)continue;
							
							int commentsleft=obj.getInt("commentsleft");
							commentsleft++;
							
							JSONObject topics = obj.getJSONObject("topics");
							// Per-topic entries are created on first use. If the stored topics
							// already carry a commentsleft for this index, the new counts are
							// added to it; for example, two comments in topic 0 on an empty entry
							// give topics["0"].commentsleft = 2.
							if(!topics.has(Integer.toString(idx)))
								topics.put(Integer.toString(idx), new JSONObject("{}"));
							JSONObject topic = topics.getJSONObject(Integer.toString(idx));
							if(!topic.has("commentsleft"))
								topic.put("commentsleft", 0);
							topic.put("commentsleft", topic.getInt("commentsleft")+1);
							obj.put("commentsleft", commentsleft);
						}
						idx++;
					}
					
					
					// User order follows HashMap iteration, not task order.
					for(String key:mapper.keySet())
					{
						res.put(mapper.get(key));
					}
					
				}
				catch(Exception e)
				{
					log.error("Unable to get task users due to "+e.getMessage());
				}
				
				JSONObject result = new JSONObject();
				result.put("users", res);
				result.put("titles", titles);
				result.put("reviewtitle", reviewTitle);
				result.put("paths", paths);
				return result;
				
			}
		}
		catch(Exception e)
		{
			throw new ApplicationException("Failed to get review users "+e.getMessage(),e);
		}
	}
	
	
	/**
	 * Replays a topic's event children in iteration order, keyed by commentId. highlight,
	 * strikethrough, insertext and addcomment events register a comment with its user, and a
	 * repeated id replaces the earlier entry. deletecomment drops the comment. commentstatus sets
	 * status to 1 for "none" (any case) and 0 otherwise. Status events for ids not yet registered
	 * are ignored, so results depend on events being iterated in the order they occurred. A child
	 * without eventType, or a handled event without its expected properties, makes the whole call
	 * throw. Surviving comments are returned in hash order.
	 */
	private List<Comment> getCommentStructure(final Node eventnode) throws ApplicationException
	{
		try 
		{
			NodeIterator iter=eventnode.getNodes(); 
			HashMap<String, Comment> mapper=new HashMap<String, Comment>();
			List<Comment> comments=new ArrayList<Comment>();
			
			while(iter.hasNext())
			{
				Node node=iter.nextNode();
				String type=node.getProperty("eventType").getString();
				switch(type)
				{
					case "highlight":
					case "strikethrough":
					case "insertext":
					case "addcomment":
					{
						String id=node.getProperty("commentId").getString();
						String user=node.getProperty("user").getString();
						Comment c = new Comment();
						c.user = user;
						mapper.put(id, c);
						break;
					}
					case "deletecomment":
					{
						String id=node.getProperty("commentId").getString();
						if(mapper.containsKey(id)) mapper.remove(id);
						break;
					}
					case "commentstatus":
					{
						String id=node.getProperty("commentId").getString();
						if(mapper.containsKey(id))
						{
							String commentStatus=node.getProperty("commentStatus").getString();
							mapper.get(id).status = commentStatus.equalsIgnoreCase("none") ? 1 : 0;
						}
						break;
					}
					default:break;
				}
				
			}
			for(String key:mapper.keySet())
			{
				comments.add(mapper.get(key));
			}
			return comments;
		}
		catch(Exception e)
		{
			throw new ApplicationException("Failed to get reviw comment structure "+e.getMessage(),e);
		}
		
	}
	
	/**
	 * Unbind clears the field only when given the currently bound instance, so unbinding any other
	 * instance leaves it untouched.
	 */
	protected void bindWorkflowService(WorkflowService workflowService) 
	{ 
		this.workflowService = workflowService; 
	}
	
	protected void unbindWorkflowService(WorkflowService service) {
		if (this.workflowService == service) {
			this.workflowService = null;
		}
	}
	
	protected void bindResolverFactory(ResourceResolverFactory resolverFactory) 
	{ 
		this.resolverFactory = resolverFactory; 
	}
	
	protected void unbindResolverFactory(ResourceResolverFactory factory) {
		if (this.resolverFactory == factory) {
			this.resolverFactory = null;
		}
	}
	
}
