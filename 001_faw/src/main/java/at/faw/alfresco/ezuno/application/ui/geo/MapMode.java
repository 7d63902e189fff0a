package at.faw.alfresco.ezuno.application.ui.geo;

/**
 * A display mode of a map tile provider (for example road map or satellite). The id is what the
 * provider and the setting "setting.geo.provider.mode" use; the name is shown to the user.
 */
public class MapMode {

	private String id;
	private String name;

	public MapMode(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	/**
	 * Mode choosers show this text.
	 */
	@Override
	public String toString() {
		return name;
	}
}
