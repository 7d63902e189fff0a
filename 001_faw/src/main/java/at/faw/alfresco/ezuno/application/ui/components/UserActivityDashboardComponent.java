/*
 * A dashboard component whose createContent returns null, so it supplies no content of its own.
 */
package at.faw.alfresco.ezuno.application.ui.components;

import javax.swing.JComponent;

public class UserActivityDashboardComponent extends AbstractDashboardComponent
{

	@Override
	protected JComponent createContent()
	{
		return null;
	}
}
