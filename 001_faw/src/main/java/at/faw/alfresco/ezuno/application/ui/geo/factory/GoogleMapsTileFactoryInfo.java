package at.faw.alfresco.ezuno.application.ui.geo.factory;

import org.jxmapviewer.viewer.TileFactoryInfo;

/**
 * Tiles from a Google static maps service: each 256 pixel tile is requested as a map image
 * centered on the tile's middle, in the given map type (hybrid, roadmap, satellite or terrain).
 * <p>
 * The service address is the system property {@value #BASE_URL_PROPERTY}, set from that setting.
 */
public class GoogleMapsTileFactoryInfo extends TileFactoryInfo {

	public static final String BASE_URL_PROPERTY = "setting.geo.provider.url";

	private static final int TILE_SIZE = 256;

	/**
	 * Highest zoom level of the map; jxmapviewer counts zoom levels down from here, so its zoom 0
	 * is this level of the service.
	 */
	private static final int TOTAL_MAP_ZOOM = 19;

	private String key;

	private String mode;

	public GoogleMapsTileFactoryInfo(String key, String mode) {
		super("Google Maps", 1, TOTAL_MAP_ZOOM - 2, TOTAL_MAP_ZOOM, TILE_SIZE, true, true,
				System.getProperty(BASE_URL_PROPERTY), "x", "y", "z");
		this.key = key;
		this.mode = mode;
	}

	@Override
	public String getTileUrl(int x, int y, int zoom) {
		int serviceZoom = getTotalMapZoom() - zoom;
		double tiles = Math.pow(2, serviceZoom);
		// Center of the tile in Web Mercator: for example tile 0/0 at zoom 1 is 90W, 66.5N.
		double longitude = (x + 0.5) / tiles * 360.0 - 180.0;
		double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * (y + 0.5) / tiles))));
		StringBuilder url = new StringBuilder(baseURL);
		url.append("?center=").append(latitude).append(',').append(longitude);
		url.append("&zoom=").append(serviceZoom);
		url.append("&size=").append(TILE_SIZE).append('x').append(TILE_SIZE);
		url.append("&maptype=").append(mode);
		// Without a key the service is asked anonymously.
		if (key != null) {
			url.append("&key=").append(key);
		}
		return url.toString();
	}

	@Override
	public String getAttribution() {
		return "\u00a9 Google";
	}
}
