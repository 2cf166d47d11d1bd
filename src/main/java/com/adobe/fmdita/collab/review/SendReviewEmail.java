/*
 * Sends review-invitation emails as a step in an AEM workflow. execute opens a service-user
 * resolver and reads the comma-separated "assignee" metadata. It expands each group into its
 * members and collects the first profile email of every resolved user. It then hands the workflow
 * and the address array to sendCreateReviewEmail, which fills a repository-stored HTML template
 * from the workflow metadata and mails it to each recipient in turn through the injected gateway.
 * Exceptions in either method are logged rather than rethrown, so the step completes even when no
 * mail is sent.
 */
package com.adobe.fmdita.collab.review;

import com.adobe.fmdita.collab.CollabUtil;
import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.EmailUtils;
import com.adobe.fmdita.common.XUtils;
import com.day.cq.commons.Externalizer;
import com.day.cq.mailer.MessageGatewayService;
import com.day.cq.workflow.WorkflowException;
import com.day.cq.workflow.WorkflowService;
import com.day.cq.workflow.WorkflowSession;
import com.day.cq.workflow.exec.WorkItem;
import com.day.cq.workflow.exec.Workflow;
import com.day.cq.workflow.exec.WorkflowProcess;
import com.day.cq.workflow.metadata.MetaDataMap;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.Session;
import javax.jcr.Value;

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
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.osgi.framework.Constants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The "process.label" property is the name under which this step appears when it is chosen in a
 * workflow model.
 */
@Component()
@Service
@Properties({
		@Property(name = Constants.SERVICE_DESCRIPTION, value = "Send Review Email"),
		@Property(name = Constants.SERVICE_VENDOR, value = "Adobe"),
		@Property(name = "process.label", value = "Send Review Email") })
public class SendReviewEmail implements WorkflowProcess {
	protected final Logger log = LoggerFactory.getLogger(this.getClass());
	
    @Reference
    protected SlingRepository repository;
	@Reference
	private WorkflowService workflowService;
	@Reference
	private ResourceResolverFactory resolverFactory;
	@Reference
	private MessageGatewayService messageGatewayService;
	Session session = null;

	@Override
	public void execute(WorkItem item, WorkflowSession wfsession, MetaDataMap args) throws WorkflowException {
		// The resolver stays open through the call to sendCreateReviewEmail and is closed when the
		// try block exits, so everything that uses it must run inside this block.
		try (ClosableResolver cr = new ClosableResolver(resolverFactory, "fmdita-serviceuser")) {
			ResourceResolver resolver = cr.getResolver();
			MetaDataMap meta = item.getWorkflowData().getMetaDataMap();
			if (meta == null) {
			    log.error("Workflow metadata null. Cannot proceed with review.");
			    return;
			}
			UserManager userManager = resolver.adaptTo(UserManager.class);
			String reviewGroup = meta.get("assignee", String.class);
			reviewGroup = (reviewGroup == null)?"":reviewGroup;
			// No trimming is done: "alice,reviewers" yields two IDs, but "alice, bob" looks up "
			// bob" with a leading space.
			String[] reviewList = reviewGroup.split(",");
			List<Authorizable> authorizers = new ArrayList<Authorizable>();
			for (String reviewer : reviewList) {
				Authorizable auth = userManager.getAuthorizable(reviewer);
				// Skip reviewers that do not resolve to a user or group
				if (auth == null) {
					continue;
				}
				// With the second argument false, setScope takes inherited as well as declared
				// members of the group. A user who is listed directly and also belongs to a listed
				// group is added twice and is mailed twice.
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
			}

			ArrayList<String> recipientEmails = new ArrayList<>();
			for (Iterator<Authorizable> result = authorizers.listIterator(); result.hasNext();) {
				Authorizable user = result.next();
				// Only the first value of the profile email property is used. Users without the
				// property, or whose first value is empty, are left out silently.
				if (user.hasProperty("./profile/email")) {
					Value[] emailIds = user.getProperty("./profile/email");
					String recipient = emailIds[0].toString();
					if (!recipient.isEmpty()) {
						recipientEmails.add(recipient);
					}
				}
			}
			String[] emailRecipients = new String[recipientEmails.size()];
			recipientEmails.toArray(emailRecipients);

			// An empty recipient array is passed through, and sendCreateReviewEmail then returns
			// without building a message.
			sendCreateReviewEmail( messageGatewayService, resolver, item.getWorkflow(), emailRecipients);
		} catch (Exception e) {
			log.error("Failed to send email to reviewers ", e);
		}
	}

	public void sendCreateReviewEmail( MessageGatewayService messageGatewayService, ResourceResolver resourceResolver, 
			Workflow workflow, String[] recipients) {
		
		// The method can be called on its own, so every input is checked. A missing service,
		// workflow or recipient list ends it quietly without logging.
		if (workflow == null || resourceResolver==null || messageGatewayService== null 
				|| recipients == null ||  recipients.length < 1) {
			return;
		}
		
		try {
			
			MetaDataMap meta = workflow.getWorkflowData().getMetaDataMap();
			String rId = meta.get("rId", String.class); 
			// The rId value is appended as it stands, with no URL encoding. The path is relative
			// here and becomes absolute only after the notifyViaEmail check.
			String reviewPage = "/libs/fmdita/clientlibs/xmleditor_review/page.html" + "?rId=" + rId;
			
			String reviewNotifyViaEmail = meta.get("notifyViaEmail", String.class);
			// Any value other than a case-insensitive "true", including absence of the key, skips
			// the whole email.
			if (reviewNotifyViaEmail != null && reviewNotifyViaEmail.equalsIgnoreCase("true")){			

				String reviewTitle = meta.get("title", String.class);
				String reviewDescription = meta.get("description", String.class);
				String reviewDeadline = meta.get("deadline", String.class);
				// A missing or empty deadline becomes null, which is shown later as "None".
				// Otherwise the parsed date is rendered with the day, the full month name, the
				// year and a 24-hour time.
				if( reviewDeadline != null && !reviewDeadline.isEmpty()) {
					Date deadline = CollabUtil.FormatDeadline(reviewDeadline);
					// The HH pattern is a 24-hour clock. The fixed " hrs"
					// suffix is appended after formatting.
					reviewDeadline=(new SimpleDateFormat("dd MMMM, yyyy HH:mm")).format(deadline);
					reviewDeadline+=" hrs";
				} else {
					reviewDeadline = null;
				}
				String reviewInitiator = meta.get("initiator", String.class);
				// The topic count defaults to 1 when orgTopics is absent. The value is split on
				// the literal '|': "a|b|c" gives 3, and "a|b|" gives 2 because split drops
				// trailing empty strings.
				int reviewNumTopics = 1;
				Object orgTopicsValue = meta.get("orgTopics");
				if (orgTopicsValue != null) {
					String[] orgTopics = orgTopicsValue.toString().split("\\|");
					reviewNumTopics = orgTopics.length;
				}

				Externalizer externalizer = resourceResolver.adaptTo(Externalizer.class);
				// authorLink turns the relative review path into an absolute URL on the author
				// instance, which recipients outside the server need.
				reviewPage = externalizer.authorLink(resourceResolver, reviewPage);

				// Email Content
				Document doc = Jsoup.parse("<!DOCTYPE HTML><html><head>  <meta http-equiv='Content-Type' content='text/html; charset=UTF-8'>  <title>AEM DITA CCMS</title>  <style type='text/css'>  </style></head><body></body></html>");

				// Read template
				Session session = resourceResolver.adaptTo(Session.class);
				// The template and stylesheet are read from the jcr:data binary of each file's
				// jcr:content node. A missing node throws and is caught by the outer handler, so
				// nothing is sent.
				Node node = session.getNode("/libs/fmdita/mail/createreview.html/jcr:content");
				InputStream content = node.getProperty("jcr:data").getBinary().getStream();
				String htmlTemplate = XUtils.convertStreamToString(content);
				node = session.getNode("/libs/fmdita/mail/reviewapproval.css/jcr:content");
				content = node.getProperty("jcr:data").getBinary().getStream();
				String css = XUtils.convertStreamToString(content);

				// Add templates to HTML Email document
				Element emailCss = doc.head().select("style").first();
				// html() replaces the existing children, so the empty style block from the
				// skeleton gets the whole stylesheet.
				if (emailCss != null)
					emailCss.html(css);

				Element emailBody = doc.body();
				// The template markup must be placed in the body before the id lookups below,
				// because those elements exist only in the template.
				if (emailBody != null)
					emailBody.html(htmlTemplate);

				// Transform Template
				Element emailTitle = doc.select("#title").first();
				// Each placeholder is optional: if the template lacks an id, that field is simply
				// not filled. text() escapes the values, so metadata cannot inject markup.
				if (emailTitle != null)
					emailTitle.text((reviewTitle != null) ? reviewTitle : "");
				
				Element emailSender = doc.select("#sender-name").first();
				if (emailSender != null)
					emailSender.text(reviewInitiator);

				Element emailTopics = doc.select("#num-topics").first();
				if (emailTopics != null)
					emailTopics.text(Integer.toString(reviewNumTopics));

				Element emailDescription = doc.select("#description").first();
				if (emailDescription != null)
					emailDescription.text((reviewDescription != null) ? reviewDescription : "");

				Element emailDate = doc.select("#date").first();
				if (emailDate != null)
					emailDate.text((reviewDeadline != null) ? reviewDeadline : "None");
					
				Element emailLink = doc.select("#page-link > a").first();
				if (emailLink != null)
					emailLink.attr("href", reviewPage);

				Element emailCopyLink = doc.select("#copy-link-text").first();
				if (emailCopyLink != null)
					emailCopyLink.text(reviewPage);
				
				// Unlike the single-use ids above, #operation may appear several times, and every
				// match is set to "Review".
				Elements emailOperations = doc.select("#operation");
				for(int index =0; index <emailOperations.size(); index++ ) {
					Element emailOperation = emailOperations.get(index);
					if (emailOperation != null)
						emailOperation.text("Review");
				}

				// Send email
				String msg = doc.html();
				// One map is reused for all sends, and only "recipient" changes on each pass. Each
				// recipient gets a separate message, so addresses are not exposed to one another.
				HashMap<String, String> emailParams = new HashMap<String, String>();
				emailParams.put("msg", msg);
				emailParams.put("subject", "Review: " + reviewTitle);
				for (String recipient : recipients) {
					emailParams.put("recipient", recipient);
					// A failure for one address is logged and the loop goes on to the next
					// recipient.
					try {
						EmailUtils.sendHTMLEmail(emailParams, messageGatewayService);	
					} catch(Exception e) {
						log.info("Review Creation Email is not sent to " + recipient, e);
					}									
				}
			}
		} catch (Exception e) {
			log.info("Review Creation Email is not sent to reviewers", e);
		}
	}

    protected void bindRepository(SlingRepository repository) {
        this.repository = repository;
    }

    // The field is cleared only if it still holds the service being unbound. A late unbind of a
    // replaced instance therefore cannot null out its successor; the unbind methods below follow
    // the same rule.
    protected void unbindRepository(SlingRepository repository) {
        if (this.repository == repository) {
            this.repository = null;
        }
    }

	protected void bindWorkflowService(WorkflowService workflowService) {
		this.workflowService = workflowService;
	}

	protected void unbindWorkflowService(WorkflowService workflowService) {
		if (this.workflowService == workflowService) {
			this.workflowService = null;
		}
	}
	
	protected void bindResolverFactory(ResourceResolverFactory resolverFactory) {
		this.resolverFactory = resolverFactory;
	}

	protected void unbindResolverFactory(ResourceResolverFactory resolverFactory) {
		if (this.resolverFactory == resolverFactory) {
			this.resolverFactory = null;
		}
	}

	// This is the gateway execute passes to sendCreateReviewEmail. While it is null, that method
	// returns without sending anything.
	protected void bindMessageGatewayService(MessageGatewayService messageGatewayService) {
		this.messageGatewayService =messageGatewayService;
	}

	protected void unbindMessageGatewayService(MessageGatewayService messageGatewayService) {
		if (this.messageGatewayService == messageGatewayService) {
			this.messageGatewayService = null;
		}
	}

}
