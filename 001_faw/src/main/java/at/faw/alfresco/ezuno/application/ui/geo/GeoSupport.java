package at.faw.alfresco.ezuno.application.ui.geo;

import at.faw.alfresco.ezuno.model.remote.ElementReference;

import org.apache.commons.lang3.ArrayUtils;
import org.jxmapviewer.viewer.GeoPosition;

/**
 * Null or empty input returns null.
 */
public class GeoSupport {
	/*
	 * Returns the position of the first reference that has both longitude and
	 * latitude set, or null if none has.
	 */
	public static GeoPosition getGeoPosition(ElementReference... references) {
		if (ArrayUtils.isNotEmpty(references)) {
			for (ElementReference reference : references) {
				// Property values must be Numbers; any other type throws ClassCastException.
				Number longitude = (Number)reference.getProperty("cm:longitude");
				Number latitude = (Number)reference.getProperty("cm:latitude");

				// GeoPosition takes latitude first.
				if (longitude != null && latitude != null) {
					// convert coordinates to position
					return new GeoPosition(latitude.doubleValue(), longitude.doubleValue());
				}
			}
		}

		return null;
	}
}
