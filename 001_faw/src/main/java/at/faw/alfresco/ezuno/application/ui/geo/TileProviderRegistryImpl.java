/*
 * Holds tile providers keyed by their lower-cased id in registration order, and resolves a
 * configured provider id to one of them. Both setters must run before any lookup. An unknown id
 * falls back to the first registered provider, and that provider's key then replaces the stored
 * id.
 */
package at.faw.alfresco.ezuno.application.ui.geo;

import at.faw.alfresco.ezuno.application.ui.geo.provider.TileProvider;
import at.faw.alfresco.ezuno.spring.annotation.Required;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class TileProviderRegistryImpl implements TileProviderRegistry {
	private Map<String, TileProvider> providers;
	private String providerId;

	@Required
	public void setProviderId(String providerId) {
		// Lower-cased so that "OSM" and "osm" name the same provider during lookup.
		this.providerId = StringUtils.lowerCase(providerId);
	}

	protected String getProviderId() {
		return providerId;
	}

	@Required
	public void setProviders(Collection<TileProvider> providers) {
		this.providers = new LinkedHashMap<String, TileProvider>();
		for (TileProvider provider : providers) {
			// Ids that collide after lower-casing keep the later provider in the first one's
			// position, because LinkedHashMap keeps insertion order when a key is re-put.
			this.providers.put(StringUtils.lowerCase(provider.getId()), provider);
		}
	}

	@Override
	public TileProvider getTileProvider() {
		TileProvider provider = providers.get(getProviderId());

		if (provider == null) {
			// in case provider id is invalid return first available provider
			providerId = providers.keySet().iterator().next();
			provider = providers.get(providerId);
		}

		return provider;
	}

	@Override
	public Collection<TileProvider> getTileProviders() {
		return providers.values();
	}
}
