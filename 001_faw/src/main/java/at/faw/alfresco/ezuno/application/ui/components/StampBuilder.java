/*
 * Renders HTML stamps for element references by merging a Velocity template with a "stamps" list.
 * build makes one Stamp per reference, taking its title and actions from a StampDecorator, or from
 * DefaultStampDecorator when none is given. The decorator receives the default actions, which are
 * empty here, and may return its own list. getRemoteAction and getCommandAction build link-backed
 * actions for subclasses or decorators to use. Stamp and StampAction HTML-escape their display
 * text at construction, so templates get escaped text.
 */
package at.faw.alfresco.ezuno.application.ui.components;

import at.faw.alfresco.ezuno.application.events.command.CommandDescriptor;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.service.LinkService;
import at.faw.alfresco.ezuno.service.RemoteService;
import at.faw.alfresco.ezuno.spring.annotation.Required;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.velocity.app.VelocityEngine;
import org.springframework.ui.velocity.VelocityEngineUtils;

public class StampBuilder
{
	private VelocityEngine velocityEngine;
	private LinkService linkService;
	private RemoteService remoteService;

	private String templateName;

	protected String getTemplateName()
	{
		return templateName;
	}

	@Required
	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}

	@Required
	public void setVelocityEngine(VelocityEngine velocityEngine)
	{
		this.velocityEngine = velocityEngine;
	}

	protected VelocityEngine getVelocityEngine()
	{
		return velocityEngine;
	}

	@Required
	public void setLinkService(LinkService linkService)
	{
		this.linkService = linkService;
	}

	protected LinkService getLinkService()
	{
		return linkService;
	}

	@Required
	public void setRemoteService(RemoteService remoteService)
	{
		this.remoteService = remoteService;
	}

	protected RemoteService getRemoteService()
	{
		return remoteService;
	}

	public String build(StampDecorator decorator, ElementReference... references)
	{
		// A null decorator falls back to using the reference name as the title with the default
		// actions unchanged.
		decorator = decorator == null ? new DefaultStampDecorator() : decorator;

		Map<String, Object> vars = new HashMap<>();
		List<Stamp> stamps = new ArrayList<>();

		// With no references the template still runs, with an empty stamps list.
		for (ElementReference reference : references)
		{
			Stamp stamp = new Stamp(decorator.getTitle(this, reference));
			stamp.getActions().addAll(decorator.getActions(this, reference, getDefaultActions(reference)));

			stamps.add(stamp);
		}

		vars.put("stamps", stamps);
		
		
		// The template is looked up by the configured name and rendered as UTF-8 with only the
		// "stamps" variable in scope.
		return VelocityEngineUtils.mergeTemplateIntoString(getVelocityEngine(), getTemplateName(), "UTF-8", vars);
	}

	protected List<StampAction> getDefaultActions(ElementReference reference)
	{
		List<StampAction> actions = new ArrayList<>();

		return actions;
	}

	protected StampAction getRemoteAction(ElementReference reference, LinkService.LinkTarget target)
	{
		// The details target maps to the remote open command; any other target, including null,
		// maps to the metadata command.
		String commandName = LinkService.LinkTarget.DETAILS == target ? "OPEN_REMOTE" : "OPEN_METADATA_REMOTE";
		CommandDescriptor descriptor = new CommandDescriptor(commandName);
		
		String url = this.linkService.getRemoteLink(reference, target, null);
		
		return new StampAction(commandName, descriptor.getTitle(), descriptor.getDescription(), url);
	}

	protected StampAction getCommandAction(String commandName, String... args)
	{
		CommandDescriptor descriptor = new CommandDescriptor(commandName);
		// The sender is the user of the current connection; this fails if the connection state has
		// no user.
		descriptor.setSender(getRemoteService().getConnectionState().getUser().getUserName());
		descriptor.setArguments(args);

		String url = this.linkService.getCommandLink(descriptor, null);
		
		return new StampAction(commandName, descriptor.getTitle(), descriptor.getDescription(), url);
	}

	public static class Stamp
	{
		private String title;
		private List<StampAction> actions;

		public Stamp(String title)
		{
			// escapeHtml4 returns null for null, so a null title stays null.
			this.title = StringEscapeUtils.escapeHtml4(title);

			this.actions = new ArrayList<>();
		}

		public String getTitle()
		{
			return title;
		}

		public List<StampAction> getActions()
		{
			return actions;
		}
	}

	public static class StampAction
	{
		private String id;
		private String name;
		private String title;
		private String url;

		public StampAction(String id, String name, String title, String url)
		{
			this.id = id;
			// Only name and title are escaped; id and url are stored as given, because url already
			// comes out of the link service.
			this.name = StringEscapeUtils.escapeHtml4(name);
			this.title = StringEscapeUtils.escapeHtml4(title);
			this.url = url;
		}

		public String getId()
		{
			return id;
		}

		public String getName()
		{
			return name;
		}

		public String getTitle()
		{
			return title;
		}

		public String getUrl()
		{
			return url;
		}
	}

	public static abstract class StampDecorator
	{
		public abstract String getTitle(StampBuilder builder, ElementReference reference);

		public List<StampAction> getActions(StampBuilder builder, ElementReference reference, List<StampAction> actions)
		{
			return actions;
		}
	}

	public static class DefaultStampDecorator extends StampDecorator
	{
		@Override
		public String getTitle(StampBuilder builder, ElementReference reference)
		{
			// A null reference yields an empty title rather than failing.
			return reference == null ? "" : reference.getName();
		}
	}

}
