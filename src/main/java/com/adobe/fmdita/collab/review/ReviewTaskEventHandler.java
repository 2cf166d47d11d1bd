/*
 * Handles task-management events that the component properties filter to TASK_COMPLETED. For
 * review tasks, it reloads the task through a service-user resolver and asks ReviewManager to
 * close the review when the chosen action was review-complete. The resolver is opened for each
 * matching event and closed when handling ends.
 */
package com.adobe.fmdita.collab.review;

import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.service.ReviewManager;
import com.adobe.granite.taskmanagement.Task;
import com.adobe.granite.taskmanagement.TaskAction;
import com.adobe.granite.taskmanagement.TaskEvent;
import com.adobe.granite.taskmanagement.TaskManager;
import com.adobe.granite.taskmanagement.TaskManagerException;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(immediate = true)
@Service
@Properties({
    // The topic selects task-management events and the LDAP-style filter narrows them to
    // completions, so handleEvent is not called for other task changes.
    @Property(name = EventConstants.EVENT_TOPIC, value = "com/adobe/granite/taskmanagement/event"),
    @Property(name = EventConstants.EVENT_FILTER, value = "(EventTypeString=TASK_COMPLETED)")
})
public class ReviewTaskEventHandler implements EventHandler
{
	@Reference
	private ResourceResolverFactory resolverFactory;
	
	@Reference
	private ReviewManager reviewManager;
	
	private static final Logger LOG = LoggerFactory.getLogger(ReviewTaskEventHandler.class);
	
	public void handleEvent(Event event)
	{
		TaskEvent taskEvent = (TaskEvent) event;
		//if its the review task type
		if("review-task".equals(taskEvent.getTaskType()))
		{
			String taskId = taskEvent.getTaskId();
			// The event carries only the task type and id, so the task is reloaded to read which
			// action was selected.
			try (ClosableResolver loggedInResolver = new ClosableResolver(resolverFactory,"fmdita-serviceuser"))
			{
				ResourceResolver resolver = loggedInResolver.getResolver();
				TaskManager tM = resolver.adaptTo(TaskManager.class);
				Task t = tM.getTask(taskId);
				// A task completed without a selected action gives null and is ignored.
				TaskAction  selectedAction = t.getSelectedAction();
				//close the review when the task was completed with the review-complete action
				if(selectedAction != null && "review-complete".equals(selectedAction.getActionID()))
				{
					this.reviewManager.CloseReviewTask(resolver,taskId);
				}
			} 
			catch (LoginException | TaskManagerException e) 
			{
				LOG.error("Error in closing the review ",e);
			} 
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

	protected void bindReviewManager(ReviewManager reviewManager) {
		this.reviewManager = reviewManager;
	}
	
	// The reference is cleared only when the unbound instance is the one held.
	protected void unbindReviewManager(ReviewManager manager) {
		if (this.reviewManager == manager) {
			this.reviewManager = null;
		}
	}


}
