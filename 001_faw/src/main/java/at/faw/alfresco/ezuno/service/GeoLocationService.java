/*
 * Contract for geographic lookups: a country for a locale, and a location from a street string or
 * from latitude and longitude.
 */
package at.faw.alfresco.ezuno.service;

import at.faw.alfresco.ezuno.model.remote.GeoCountry;
import at.faw.alfresco.ezuno.model.remote.GeoLocation;

import java.util.Locale;

public interface GeoLocationService {

    GeoCountry getCountry(Locale locale);

    GeoLocation getGeoLocation(String street);

    GeoLocation getGeoLocation(double latitude, double longitude);
}
