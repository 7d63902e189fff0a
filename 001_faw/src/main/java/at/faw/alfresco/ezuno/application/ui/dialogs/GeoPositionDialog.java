/*
 * Lets the user pick a map position: the given map viewer is embedded in geotag mode,
 * onControlCreated resets it and shows the preset position, and onFinish reads the map's current
 * position back. For the map to open on a position, setPosition must be called before the dialog
 * is shown.
 */
package at.faw.alfresco.ezuno.application.ui.dialogs;

import at.faw.alfresco.ezuno.application.ui.components.MapViewerComponent;
import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jxmapviewer.viewer.GeoPosition;

public class GeoPositionDialog extends AbstractDialog<GeoPosition>
{
	private MapViewerComponent map;
	private GeoPosition position;

	public GeoPositionDialog(MapViewerComponent map)
	{
		this.map = map;
	}
	
	public void setPosition(GeoPosition position)
	{
		this.position = position;
	}
	
	public GeoPosition getPosition()
	{
		return position;
	}
	
	@Override
	protected Result<GeoPosition> onFinish()
	{
		// The position is read from the map whatever option closed the dialog, and it also
		// overwrites the stored position.
		position = map.getGeoPosition();
		return new SingleResult<GeoPosition>(getOption(), position);
	}
	
	@Override
	protected JComponent createContent()
	{
		ComponentFactory factory = ComponentFactory.getInstance();
		
		JPanel control = factory.createPanel(new BorderLayout());
		map.setMode(MapViewerComponent.ViewerMode.GEOTAG);
		control.add(map.getControl());
		control.setPreferredSize(new Dimension(600, 400));
		
		return control;
	}
	
	@Override
	protected void onControlCreated()
	{
		super.onControlCreated();
		
		map.reset();
		map.show(position, true);
	}
}
