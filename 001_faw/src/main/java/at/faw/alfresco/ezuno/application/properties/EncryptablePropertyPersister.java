/*
 * Adds encryption of chosen property values on save and decryption on load to the file-based
 * persister. A value is encrypted when its key is in a configured set or matches a configured
 * pattern. On load, every value in the encrypted form is decrypted, whatever its key. The
 * collection returned to callers always holds plaintext, because only a copy is encrypted before
 * writing.
 */
package at.faw.alfresco.ezuno.application.properties;

import at.faw.alfresco.ezuno.spring.annotation.Required;

import java.io.IOException;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jasypt.encryption.StringEncryptor;
import org.jasypt.properties.PropertyValueEncryptionUtils;

public class EncryptablePropertyPersister extends BasicPropertyPersister {
	/**
	 * Required, because both encrypting and decrypting go through it.
	 */
	private StringEncryptor stringEncryptor;

	private Pattern encryptedPropertiesPattern;

	private Set<String> encryptedProperties;

	public void setEncryptedProperties(final Set<String> encryptedProperties) {
		this.encryptedProperties = encryptedProperties;
	}

	/**
	 * This setter and the string variant below write the same field, so whichever is called last
	 * wins.
	 */
	public void setEncryptedPropertiesCompiledPattern(final Pattern encryptedPropertiesPattern) {
		this.encryptedPropertiesPattern = encryptedPropertiesPattern;
	}

	public void setEncryptedPropertiesPattern(final String encryptedPropertiesPattern) {
		this.encryptedPropertiesPattern = Pattern.compile(encryptedPropertiesPattern);
	}

	@Required
	public void setStringEncryptor(final StringEncryptor stringEncryptor) {
		this.stringEncryptor = stringEncryptor;
	}

	@Override
	protected Properties savePersistentProperties(final Properties props) throws IOException {
		// A separate copy is encrypted so that the caller's plaintext values stay unchanged.
		Properties encryptedProperties = new Properties();
		for (String key : props.stringPropertyNames()) {
			String value = props.getProperty(key);
			encryptedProperties.setProperty(key, this.onSavePersistentProperty(key, value));
		}
		
		super.savePersistentProperties(encryptedProperties);

		// The plaintext input is returned, so the properties built by save and kept by the store
		// hold decrypted values.
		return props;
	}

	protected String onSavePersistentProperty(String key, String value) {
		if (StringUtils.isEmpty(value)) {
			return value;
		}
		
		// A value that is already in encrypted form is kept as is, which prevents it from being
		// encrypted a second time.
		if (PropertyValueEncryptionUtils.isEncryptedValue(value)) {
			return value;
		}
		
		if (this.shouldEncrypt(key)) {
			return PropertyValueEncryptionUtils.encrypt(value, this.stringEncryptor);
		}
		
		return value;
	}

	protected boolean shouldEncrypt(final String key) {
		if (CollectionUtils.isNotEmpty(this.encryptedProperties) && this.encryptedProperties.contains(key)) {
			return true;
		}

		// matches() must match the whole key, so a pattern ".*password" matches "db.password" but
		// not "password.hint".
		if (this.encryptedPropertiesPattern != null && this.encryptedPropertiesPattern.matcher(key).matches()) {
			return true;
		}

		return false;
	}

	protected String onLoadPersistentProperty(String key, String value) {
		if (StringUtils.isEmpty(value)) {
			return value;
		}

		// Decryption depends only on the value's form, not on shouldEncrypt, so an encrypted value
		// under any key is decrypted.
		if (!PropertyValueEncryptionUtils.isEncryptedValue(value)) {
			return value;
		}
		
		return PropertyValueEncryptionUtils.decrypt(value, this.stringEncryptor);
	}

	@Override
	protected Properties loadPersistentProperties(Properties props) throws IOException {
		// The parent class fills props from the file, or leaves it unchanged when no location is
		// set or a missing file is ignored.
		props = super.loadPersistentProperties(props);

		Properties decryptedProperties = new Properties();
		for (String key : props.stringPropertyNames()) {
			String value = props.getProperty(key);
			decryptedProperties.put(key, this.onLoadPersistentProperty(key, value));
		}

		return decryptedProperties;
	}
}
