package at.faw.alfresco.ezuno.model.remote;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.lang3.math.NumberUtils;
import org.jxmapviewer.viewer.GeoBounds;
import org.jxmapviewer.viewer.GeoPosition;

/**
 * A place as the geocoding service answers it (format jsonv2): latitude and longitude as text,
 * the display name and the bounding box [south, north, west, east].
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GeoLocation extends JSONModel {

	private String lat;
	private String lon;
	@JsonProperty("display_name")
	private String displayName;
	@JsonProperty("boundingbox")
	private String[] boundingBox;

	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getLon() {
		return lon;
	}

	public void setLon(String lon) {
		this.lon = lon;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String[] getBoundingBox() {
		return boundingBox;
	}

	public void setBoundingBox(String[] boundingBox) {
		this.boundingBox = boundingBox;
	}

	/**
	 * @return the position or null without latitude and longitude.
	 */
	@JsonIgnore
	public GeoPosition getGeoPosition() {
		if (!NumberUtils.isCreatable(lat) || !NumberUtils.isCreatable(lon)) {
			return null;
		}
		return new GeoPosition(Double.parseDouble(lat), Double.parseDouble(lon));
	}

	/**
	 * @return the bounds of the bounding box or null without a complete one.
	 */
	@JsonIgnore
	public GeoBounds getGeoBounds() {
		if (boundingBox == null || boundingBox.length < 4) {
			return null;
		}
		for (String value : boundingBox) {
			if (!NumberUtils.isCreatable(value)) {
				return null;
			}
		}
		double south = Double.parseDouble(boundingBox[0]);
		double north = Double.parseDouble(boundingBox[1]);
		double west = Double.parseDouble(boundingBox[2]);
		double east = Double.parseDouble(boundingBox[3]);
		return new GeoBounds(south, west, north, east);
	}

	/**
	 * @return true for bounds that span an area (not a single point).
	 */
	public static boolean isValid(GeoBounds bounds) {
		if (bounds == null) {
			return false;
		}
		GeoPosition northWest = bounds.getNorthWest();
		GeoPosition southEast = bounds.getSouthEast();
		return northWest.getLatitude() != southEast.getLatitude() && northWest.getLongitude() != southEast.getLongitude();
	}
}
