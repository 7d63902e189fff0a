/*
 * An ActiveMQ SSL connection factory that opens its trust store and key store locations through a
 * Spring ResourceLoader instead of its built-in lookup. Spring supplies the loader before it calls
 * afterPropertiesSet, which both getResource calls depend on.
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

public class SpringConnectionFactory extends ActiveMQSslConnectionFactory implements ResourceLoaderAware, InitializingBean {

	private ResourceLoader resourceLoader;

	@Override
	protected InputStream getInputStream(String location) throws IOException {
		Resource resource = getResource(location);
		return resource.getInputStream();
	}

	protected Resource getResource(String location) {
		return resourceLoader.getResource(location);
	}

	@Override
	public void setResourceLoader(ResourceLoader resourceLoader) {
		this.resourceLoader = resourceLoader;
	}

	/**
	 * A location of null or only blanks, such as "  ", becomes null after trimming and is cleared.
	 * A configured location whose resource does not exist is cleared as well, so the factory
	 * starts without that store.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		// clear stores that are not configured or cannot be found
		String store = StringUtils.trimToNull(getTrustStore());
		if(store == null || !getResource(store).exists()) {
			setTrustStore(null);
		}
		store = StringUtils.trimToNull(getKeyStore());
		if(store == null || !getResource(store).exists()) {
			setKeyStore(null);
		}
	}
}
