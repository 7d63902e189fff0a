/*
 * Delegates reader creation to an ordered list of providers. The first provider whose isSupported
 * accepts the source is the one used, both to answer isSupported and to build the reader.
 */
package at.faw.alfresco.ezuno.common.io.reader.image;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.activation.DataSource;

public class ImageReaderFactoryImpl implements ImageReaderFactory {
    /**
     * Empty by default, so until setProviders is called no source is supported.
     */
    private List<ImageReaderProvider<?>> providers = new ArrayList<>();

    public void setProviders(List<ImageReaderProvider<?>> providers) {
        this.providers = providers;
    }

    /**
     * Gives the same answer as isSupported.
     */
    protected boolean hasProvider(DataSource source) {
        for (ImageReaderProvider<?> provider: this.providers) {
            if (provider.isSupported(source)) {
                return true;
            }
        }
        return false;
    }

    protected ImageReaderProvider<?> getProvider(DataSource source) {
        for (ImageReaderProvider<?> provider: this.providers) {
            if (provider.isSupported(source)) {
                return provider;
            }
        }
        return null;
    }

    @Override
    public ImageReader createImageReader(DataSource source, Map<String, ?> parameters) {
        ImageReaderProvider<?> provider = getProvider(source);
        if (provider == null) {
            return null;
        }
        return provider.createImageReader(source, parameters);
    }

    @Override
    public boolean isSupported(DataSource source) {
        return getProvider(source) != null;
    }
}
