/*
 * Describes a view by id, display name, description and three icon sizes.
 */
package at.faw.alfresco.ezuno.application.ui.components;

import javax.swing.Icon;

public interface ViewDescriptor
{
	public String getId();
	public String getName();
	public String getDescription();
	
	public Icon getIcon();
	public Icon getSmallIcon();
	public Icon getLargeIcon();
	
}
