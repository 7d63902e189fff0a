/*
 * Supplies Google Maps tiles from an API key and one of four modes, whose lower-case ids are
 * passed straight to GoogleMapsTileFactoryInfo. Hybrid, added first, is the fallback for any
 * stored id that matches nothing. setKey carries no @Required marker, unlike setSettings, and
 * getTileFactoryInfo passes the key as currently set, including null.
 */
package at.faw.alfresco.ezuno.application.ui.geo.provider;

import at.faw.alfresco.ezuno.application.ui.geo.MapMode;
import at.faw.alfresco.ezuno.application.ui.geo.factory.GoogleMapsTileFactoryInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jxmapviewer.viewer.TileFactoryInfo;

public class GoogleMapsTileProvider extends AbstractTileProvider {
	public static final String ID = "google";

	private List<MapMode> modes = new ArrayList<>();
	/**
	 * Default mode used when a stored mode id is not one of the four.
	 */
	private MapMode mode;
	private String key;

	public GoogleMapsTileProvider() {
		super(ID, "Google Maps");

		modes.add(mode = new MapMode("hybrid", "Hybrid"));
		modes.add(new MapMode("roadmap", "Roadmap"));
		modes.add(new MapMode("satellite", "Satellite"));
		modes.add(new MapMode("terrain", "Terrain"));
	}

	@Override
	public Collection<MapMode> getModes() {
		return modes;
	}

	@Override
	public TileFactoryInfo getTileFactoryInfo() {
		return new GoogleMapsTileFactoryInfo(getKey(), getMode().getId());
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	@Override
	protected MapMode getMode(String id) {
		for (MapMode mode : modes) {
			// Case-sensitive, so Bing's stored "HYBRID" does not match "hybrid" here and falls
			// through to the default, which happens to be the same mode.
			if (mode.getId().equals(id)) {
				return mode;
			}
		}

		return mode;
	}
}
