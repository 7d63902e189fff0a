package at.faw.alfresco.ezuno.application.properties;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.WritableResource;
import org.springframework.util.DefaultPropertiesPersister;
import org.springframework.util.PropertiesPersister;

/**
 * Reads and writes persistent properties in one resource and keeps VM-lifetime properties in
 * memory. afterPropertiesSet must run before save or load so the default PropertiesPersister is in
 * place.
 */
public class BasicPropertyPersister implements PropertyPersister, InitializingBean {

	private static final Logger logger = LoggerFactory.getLogger(BasicPropertyPersister.class);

	public static final String XML_FILE_EXTENSION = ".xml";

	// Properties bound to the lifetime of the VM, kept in memory only
	private static Collection<Property> VM_BOUND_PROPS = new ArrayList<Property>();
	private PropertiesPersister propertiesPersister;

	private boolean ignoreResourceNotFound = true;

	private String fileEncoding;

	private String fileHeader;

	private Resource location;

	/**
	 * Set the PropertiesPersister to use for parsing properties files. The default is a DefaultPropertiesPersister.
	 * 
	 * @see DefaultPropertiesPersister
	 */
	public void setPropertiesPersister(final PropertiesPersister propertiesPersister) {
		this.propertiesPersister = propertiesPersister;
	}

	/**
	 * Set the header that will be stored as file comment for the property file.
	 */
	public void setFileHeader(final String fileHeader) {
		this.fileHeader = fileHeader;
	}

	/**
	 * Set whether to ignore a failure to find the property file to load. Default is "true": A non-existing property file will just be logged, with default
	 * properties used instead.
	 */
	public void setIgnoreResourceNotFound(final boolean ignoreResourceNotFound) {
		this.ignoreResourceNotFound = ignoreResourceNotFound;
	}

	/**
	 * Set the encoding to use for parsing properties files. Default is none, using the {@code java.util.Properties} default encoding.
	 * <p>
	 * Only applies to classic properties files, not to XML files.
	 * 
	 * @see org.springframework.util.PropertiesPersister#load
	 */
	public void setFileEncoding(final String encoding) {
		this.fileEncoding = encoding;
	}

	/**
	 * Set the location of a property file resource. This can be an existing file like {@code classpath:/foo.properties} or the file where properties shall be
	 * saved to. Files saved to does not need to exist.
	 * <p>
	 * Supports any resource location via Spring's resource abstraction.
	 * 
	 * @see org.springframework.core.io.ResourceEditor
	 */
	public void setLocation(final Resource location) {
		this.location = location;
	}

	/**
	 * Set the location of a property file resource specified as file.
	 * 
	 * @see #setLocation
	 */
	public void setLocationAsFile(final File file) {
		this.setLocation(new FileSystemResource(file));
	}

	@Override
	public Collection<Property> save(final Collection<Property> properties) {
		// VM_BOUND_PROPS is static, so it is shared by every persister in the JVM and each save
		// replaces what any instance kept before.
		VM_BOUND_PROPS.clear();
		Map<String, Property> merged = new HashMap<String, Property>();
		Properties props = new Properties();
		// The file is rewritten from this collection alone: keys not passed, or passed with a null
		// value, disappear from it. Any lifetime other than the two constants throws
		// IllegalArgumentException.
		for (final Property p : properties) {
			int lifetime = p.getLifetime();
			if (Property.LIFETIME_VM == lifetime) {
				VM_BOUND_PROPS.add(p);
			} else if (Property.LIFETIME_PERSISTENT == lifetime) {
				String key = p.getKey();
				String value = p.getValue();
				if (value == null) {
					props.remove(key);
				} else {
					props.setProperty(key, value);
				}
			} else {
				throw new IllegalArgumentException("Unsupported property lifetime " + lifetime);
			}
		}

		try {
			props = this.savePersistentProperties(props);
		} catch (IOException e) {
			throw new RuntimeException("Error saving persistent properties", e);
		}

		// Only persistent properties are returned; VM-bound ones come back through load.
		for (String key : props.stringPropertyNames()) {
			Property p = Property.createPersistent(key, props.getProperty(key));
			merged.put(key, p);
		}
		
		return merged.values();
	}

	@Override
	public Collection<Property> load(final Collection<Property> properties) {
		Map<String, Property> merged = new HashMap<String, Property>();
		Properties props = new Properties();
		try {
			props = this.loadPersistentProperties(props);
		} catch (IOException e) {
			throw new RuntimeException("Error loading persistent properties", e);
		}

		for (String key : props.stringPropertyNames()) {
			Property p = Property.createPersistent(key, props.getProperty(key));
			merged.put(key, p);
		}

		// VM-bound properties are added last, so they override a stored property with the same
		// key.
		for (final Property p : VM_BOUND_PROPS) {
			merged.put(p.getKey(), p);
		}
		
		return merged.values();
	}

	protected Properties savePersistentProperties(final Properties props) throws IOException {
		// Save to the properties file (if writable).
		if (this.location != null && this.location instanceof WritableResource) {
			if (logger.isDebugEnabled()) {
				logger.debug("Saving properties file to " + this.location);
			}
			WritableResource writableLocation = (WritableResource) this.location;

			OutputStream os = null;
			try {
				os = writableLocation.getOutputStream();
				String filename = this.location.getFilename();
				// Files ending in ".xml" are stored as XML and ignore fileEncoding; otherwise the
				// encoding, if set, decides the writer.
				if (filename != null && filename.endsWith(XML_FILE_EXTENSION)) {
					this.propertiesPersister.storeToXml(props, os, this.fileHeader);
				} else if (this.fileEncoding != null) {
					this.propertiesPersister.store(props, new OutputStreamWriter(os, this.fileEncoding), this.fileHeader);
				} else {
					this.propertiesPersister.store(props, os, this.fileHeader);
				}
			} finally {
				IOUtils.closeQuietly(os);
			}
		}

		return props;
	}

	protected Properties loadPersistentProperties(final Properties props) throws IOException {
		// Try to load from the properties file (if available).
		if (this.location != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Loading properties file from " + this.location);
			}
			InputStream is = null;
			// Opening the stream is inside the try, so a missing file is handled like any other
			// IOException below.
			try {
				is = this.location.getInputStream();

				String filename = this.location.getFilename();
				if (filename != null && filename.endsWith(XML_FILE_EXTENSION)) {
					this.propertiesPersister.loadFromXml(props, is);
				} else if (this.fileEncoding != null) {
					this.propertiesPersister.load(props, new InputStreamReader(is, this.fileEncoding));
				} else {
					this.propertiesPersister.load(props, is);
				}
			} catch (IOException ex) {
				// With the flag set, any IOException is only logged and the properties read so far
				// are returned; otherwise it is rethrown and load wraps it in a RuntimeException.
				if (this.ignoreResourceNotFound) {
					if (logger.isWarnEnabled()) {
						logger.warn("Could not load properties from " + this.location + ": " + ex.getMessage());
					}
				} else {
					throw ex;
				}
			} finally {
				IOUtils.closeQuietly(is);
			}
		}
		
		return props;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		if (this.propertiesPersister == null) {
			this.propertiesPersister = new DefaultPropertiesPersister();
		}
	}
}
