package at.faw.alfresco.ezuno.model.remote;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A country with the position to center a map on, keyed by its ISO 3166 code (e.g. "AT").
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GeoCountry extends JSONModel {

	private String country;
	private Double latitude;
	private Double longitude;

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}
}
