/*
 * Extends the ActiveMQ SSL connection factory so Spring can hand it a resource loader, through
 * which locations are resolved as Spring resources. Once Spring has set all properties, the trust
 * store and key store settings are cleared if they are blank or name a resource that does not
 * exist.
 */
package at.faw.alfresco.ezuno.jms;

import java.io.IOException;
import java.io.InputStream;

import org.apache.activemq.ActiveMQSslConnectionFactory;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ResourceLoaderAware;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

public class SpringConnectionFactory extends ActiveMQSslConnectionFactory implements
		ResourceLoaderAware, InitializingBean {

	private ResourceLoader resourceLoader;

	/**
	 * Helper method to resolve a property that can refer to a spring resource.
	 */
	protected InputStream getInputStream(String location) throws IOException {
		Resource resource = getResource(location);
		return resource.getInputStream();
	}

	protected Resource getResource(String location) {
		// Needs setResourceLoader to have run first. Spring calls ResourceLoaderAware setters
		// before afterPropertiesSet.
		return resourceLoader.getResource(location);
	}

	public void setResourceLoader(ResourceLoader resourceLoader) {
		this.resourceLoader = resourceLoader;
	}

	public void afterPropertiesSet() throws Exception {
		String store = StringUtils.trimToNull(getTrustStore());
		// Blank and missing locations both end as null, so a store that cannot be found counts as
		// not configured.
		if (store == null || !getResource(store).exists()) {
			setTrustStore(null);
		}
		store = StringUtils.trimToNull(getKeyStore());
		if (store == null || !getResource(store).exists()) {
			setKeyStore(null);
		}
	}

}
