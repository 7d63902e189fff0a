/*
 * Resolves countries and geographic positions. A JSON resource fills an in-memory map of countries
 * keyed by their country code, and getCountry looks up a locale's country there, falling back to
 * the configured home country. The two getGeoLocation methods query the OpenStreetMap Nominatim
 * service through the injected RestTemplate, one as a forward search and one as a reverse lookup.
 * The setters must run before any lookup, because until then the map stays empty and the home
 * country is null.
 */
package at.faw.alfresco.ezuno.service;

import at.faw.alfresco.ezuno.model.remote.GeoCountry;
import at.faw.alfresco.ezuno.model.remote.GeoLocation;
import at.faw.alfresco.ezuno.spring.annotation.Required;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.web.client.RestTemplate;

public class GeoLocationServiceImpl implements GeoLocationService {
  private static final Logger logger = LoggerFactory.getLogger(GeoLocationServiceImpl.class);

  /**
   * Filled only by setCountriesResource; a later entry with the same code replaces an earlier one.
   */
  private Map<String, GeoCountry> isoCountryMap = new HashMap<>();
  private GeoCountry homeCountry;
  private RestTemplate restTemplate;

  @Required
  public void setRestTemplate(RestTemplate restTemplate) {
    this.restTemplate = restTemplate;
  }

  @Required
  public void setHomeCountry(GeoCountry homeCountry) {
    this.homeCountry = homeCountry;
  }

  public GeoCountry getHomeCountry() {
    return homeCountry;
  }

  public void setCountriesResource(Resource countriesResource) {
    // A read or parse error is only logged, so the map keeps its earlier content and getCountry
    // then returns the home country.
    try (InputStream is = countriesResource.getInputStream()) {
      ObjectMapper mapper = new ObjectMapper();
      GeoCountry[] countries = mapper.readValue(is, GeoCountry[].class);

      for (GeoCountry country : countries) {
        isoCountryMap.put(country.getCountry(), country);
      }
    } catch (Exception e) {
      logger.error("Faile to read geo countries", e);
    }
  }

  @Override
  public GeoCountry getCountry(Locale locale) {
    String country = locale.getCountry();

    // Keys are matched after upper-casing, so only entries stored with an upper-case code can be
    // found. For example, an Austrian locale yields AT, while a language-only locale has a blank
    // country and goes straight to the home country.
    if (!StringUtils.isBlank(country)) {
      GeoCountry geoCountry = isoCountryMap.get(StringUtils.upperCase(country));

      if (geoCountry != null) {
        return geoCountry;
      }
    }
    return getHomeCountry();
  }

  @Override
  public GeoLocation getGeoLocation(String query) {
    String url =
        "https://nominatim.openstreetmap.org" +
            "/search?q={q}" +
            "&format={format}" + "&addressdetails={addressdetails}" + "&limit={limit}";
    // RestTemplate expands and URL-encodes these values into the braces placeholders, so a query
    // containing spaces or '&' stays one parameter. A limit of 1 asks for a single match.
    Map<String, Object> vars = new HashMap<>();
    vars.put("q", query);
    vars.put("format", "jsonv2");
    vars.put("addressdetails", 1);
    vars.put("limit", 1);

    GeoLocation[] positions = restTemplate.getForObject(url, GeoLocation[].class, vars);
    // An empty or missing response array gives null instead of an exception.
    return ArrayUtils.isEmpty(positions) ? null : positions[0];
  }

  @Override
  public GeoLocation getGeoLocation(double latitude, double longitude) {
    String url =
        "https://nominatim.openstreetmap.org" +
            "/reverse?format={format}" +
            "&lat={lat}" +
            "&lon={lon}" +
            "&zoom={zoom}" +
            "&addressdetails={addressdetails}" +
            "&limit={limit}";


    Map<String, Object> vars = new HashMap<>();
    vars.put("format", "jsonv2");
    // Latitude and longitude go in as doubles and are expanded into the URL by RestTemplate; zoom
    // 18 is passed unchanged to the service.
    vars.put("lat", latitude);
    vars.put("lon", longitude);
    vars.put("zoom", 18);
    vars.put("addressdetails", 1);
    vars.put("limit", 1);

    GeoLocation[] positions = restTemplate.getForObject(url, GeoLocation[].class, vars);
    return ArrayUtils.isEmpty(positions) ? null : positions[0];
  }
}
