/*
 * Holds a key, a value and a lifetime. Values with the persistent lifetime are written to the
 * file, while those with the VM lifetime are kept only in memory. Saving a property with any other
 * lifetime throws IllegalArgumentException.
 */
package at.faw.alfresco.ezuno.application.properties;

public class Property {
	public static final int LIFETIME_PERSISTENT = 1;
	public static final int LIFETIME_VM = 2;

	private String key;
	private String value;
	private int lifetime;

	public Property(final String key, final String value, final int lifetime) {
		this.key = key;
		this.value = value;
		this.lifetime = lifetime;
	}

	public String getKey() {
		return this.key;
	}

	public String getValue() {
		return this.value;
	}

	public int getLifetime() {
		return this.lifetime;
	}
	
	public static Property createPersistent(String key, String value) {
		return new Property(key, value, LIFETIME_PERSISTENT);
	}
	
	public static Property create(String key, String value, int lifetime) {
		return new Property(key, value, lifetime);
	}
}
