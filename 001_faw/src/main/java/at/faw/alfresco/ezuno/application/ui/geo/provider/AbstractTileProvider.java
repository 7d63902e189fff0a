/*
 * Base tile provider that holds an id, a display name and a map mode that is persisted in the
 * setting "setting.geo.provider.mode". The mode is read from settings on the first getMode call
 * and cached. setMode updates both the cache and the setting. Subclasses turn the stored mode id
 * into one of their own MapMode instances.
 */
package at.faw.alfresco.ezuno.application.ui.geo.provider;

import at.faw.alfresco.ezuno.application.config.Setting;
import at.faw.alfresco.ezuno.application.config.Settings;
import at.faw.alfresco.ezuno.application.ui.geo.MapMode;
import at.faw.alfresco.ezuno.spring.annotation.Required;

public abstract class AbstractTileProvider implements TileProvider {
	private String id;
	private String name;
	private Settings settings;
	private MapMode mode;

	public AbstractTileProvider(String id, String name) {
		this.id = id;
		this.name = name;
	}

	@Required
	public void setSettings(Settings settings) {
		this.settings = settings;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public MapMode getMode() {
		// Settings must be injected before the first call. The same setting key is shared by every
		// provider, so each subclass resolves whatever id was last stored.
		if (mode == null) {
			String modeId = settings.<String>getSetting("setting.geo.provider.mode").getValue();
			mode = getMode(modeId);
		}

		return mode;
	}

	@Override
	public void setMode(MapMode mode) {
		this.mode = mode;

		Setting setting = settings.getSetting("setting.geo.provider.mode");
		// Writes the mode id back, so the choice survives a later lazy read by any provider
		// instance.
		setting.setValue(mode.getId());
	}

	protected abstract MapMode getMode(String id);
}
