/*
 * Contract for a map tile source: its id and display name, the current and selectable modes, and
 * the jxmapviewer factory info for the current mode.
 */
package at.faw.alfresco.ezuno.application.ui.geo.provider;

import at.faw.alfresco.ezuno.application.ui.geo.MapMode;

import java.util.Collection;

import org.jxmapviewer.viewer.TileFactoryInfo;

public interface TileProvider {
	public String getId();
	public String getName();

	public MapMode getMode();
	public void setMode(MapMode mode);
	public Collection<MapMode> getModes();

	public TileFactoryInfo getTileFactoryInfo();
}
