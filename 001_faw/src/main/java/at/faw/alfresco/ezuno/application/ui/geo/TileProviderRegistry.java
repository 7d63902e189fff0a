/*
 * Contract for looking up the active map tile provider and listing every registered provider.
 */
package at.faw.alfresco.ezuno.application.ui.geo;

import at.faw.alfresco.ezuno.application.ui.geo.provider.TileProvider;

import java.util.Collection;

public interface TileProviderRegistry {
	public TileProvider getTileProvider();
	public Collection<TileProvider> getTileProviders();
}
