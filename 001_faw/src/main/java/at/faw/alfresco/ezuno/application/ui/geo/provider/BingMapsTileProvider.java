/*
 * Supplies Bing (Virtual Earth) tiles in one of three modes, each MapMode paired with the
 * library's MVEMode constant. The hybrid mode, registered first, is kept as the fallback whenever
 * a stored mode id matches none of the keys. A new factory info is built on each request for
 * whatever mode getMode currently resolves.
 */
package at.faw.alfresco.ezuno.application.ui.geo.provider;

import at.faw.alfresco.ezuno.application.ui.geo.MapMode;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jxmapviewer.VirtualEarthTileFactoryInfo;
import org.jxmapviewer.VirtualEarthTileFactoryInfo.MVEMode;
import org.jxmapviewer.viewer.TileFactoryInfo;

public class BingMapsTileProvider extends AbstractTileProvider {
	public static final String ID = "bing";

	private Map<MapMode, MVEMode> modes = new LinkedHashMap<MapMode, MVEMode>();
	/**
	 * Fallback returned by getMode(String) for unmatched ids.
	 */
	private MapMode mode;

	public BingMapsTileProvider() {
		super(ID, "Bing Maps");

		modes.put(mode = new MapMode("HYBRID", "Hybrid"), VirtualEarthTileFactoryInfo.HYBRID);
		modes.put(new MapMode("MAP", "Map"), VirtualEarthTileFactoryInfo.MAP);
		modes.put(new MapMode("SATELLITE", "Satellite"), VirtualEarthTileFactoryInfo.SATELLITE);
	}

	@Override
	public Collection<MapMode> getModes() {
		return modes.keySet();
	}

	@Override
	public TileFactoryInfo getTileFactoryInfo() {
		MVEMode mvMode = modes.get(getMode());
		return new VirtualEarthTileFactoryInfo(mvMode);
	}

	@Override
	protected MapMode getMode(String id) {
		for (MapMode mode : modes.keySet()) {
			// Matching is exact and case-sensitive, so the OSM provider's stored id "map" does not
			// match "MAP" and yields HYBRID.
			if (mode.getId().equals(id)) {
				return mode;
			}
		}

		return mode;
	}
}
