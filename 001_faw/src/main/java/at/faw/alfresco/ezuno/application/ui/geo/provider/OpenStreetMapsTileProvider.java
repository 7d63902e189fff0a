/*
 * Supplies OpenStreetMap tiles in a single fixed mode. The mode list and every id lookup return
 * the same static MODE, so a stored mode id has no effect here. setMode inherited from the base
 * class still writes to the shared setting.
 */
package at.faw.alfresco.ezuno.application.ui.geo.provider;

import at.faw.alfresco.ezuno.application.ui.geo.MapMode;

import java.util.Collection;
import java.util.Collections;

import org.jxmapviewer.OSMTileFactoryInfo;
import org.jxmapviewer.viewer.TileFactoryInfo;

public class OpenStreetMapsTileProvider extends AbstractTileProvider {
	public static final String ID = "osm";
	private static final MapMode MODE = new MapMode("map", "Roadmap");

	public OpenStreetMapsTileProvider() {
		super(ID, "Open Street Maps");
	}

	@Override
	public Collection<MapMode> getModes() {
		return Collections.singleton(MODE);
	}

	@Override
	public TileFactoryInfo getTileFactoryInfo() {
		return new OSMTileFactoryInfo();
	}

	@Override
	protected MapMode getMode(String id) {
		return MODE;
	}
}
