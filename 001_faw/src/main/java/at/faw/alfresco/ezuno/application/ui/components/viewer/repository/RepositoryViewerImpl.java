/*
 * Shows a repository element by loading its content in a background task and opening the result,
 * or opening a text message that explains why nothing can be shown. open cancels any loader still
 * running, starts a new Loader, and closes the previous loader's data source once the new loader
 * reports finished. The Loader resolves the reference to a document and picks either a thumbnail
 * URL or the document content, based on the configured conditions. It rejects content larger than
 * maxSize and copies supported content into a temporary file before handing it to the viewer. Data
 * sources own their last stream and their temporary files, and release them on close.
 */
package at.faw.alfresco.ezuno.application.ui.components.viewer.repository;

import at.faw.alfresco.ezuno.application.actions.ProgressInputStream;
import at.faw.alfresco.ezuno.application.actions.ProgressMonitor;
import at.faw.alfresco.ezuno.application.events.LifecycleEvent;
import at.faw.alfresco.ezuno.application.tasks.FileMetricsProgressTask;
import at.faw.alfresco.ezuno.application.ui.components.viewer.AbstractViewer;
import at.faw.alfresco.ezuno.application.ui.components.viewer.CompositeViewer;
import at.faw.alfresco.ezuno.application.ui.components.viewer.ViewerConfiguration;
import at.faw.alfresco.ezuno.application.ui.components.viewer.repository.config.Condition;
import at.faw.alfresco.ezuno.application.ui.components.viewer.repository.config.Configuration;
import at.faw.alfresco.ezuno.application.ui.components.viewer.repository.config.Thumbnails;
import at.faw.alfresco.ezuno.application.ui.components.viewer.selection.Selection;
import at.faw.alfresco.ezuno.application.ui.support.MessageSupport;
import at.faw.alfresco.ezuno.common.io.CloseableDataSource;
import at.faw.alfresco.ezuno.common.io.FileDataSource;
import at.faw.alfresco.ezuno.common.io.ReferenceAwareDataSource;
import at.faw.alfresco.ezuno.common.support.FileContainer;
import at.faw.alfresco.ezuno.model.remote.DocumentReference;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.model.remote.Links;
import at.faw.alfresco.ezuno.service.RemoteService;
import at.faw.alfresco.ezuno.spring.annotation.Required;
import at.faw.application.ResourceMap;
import at.faw.application.Task;
import at.faw.application.TaskEvent;
import at.faw.application.TaskListener;

import com.google.common.collect.Sets;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.activation.DataSource;
import javax.swing.JComponent;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEvent;
import org.springframework.util.Assert;

public class RepositoryViewerImpl extends CompositeViewer implements RepositoryViewer {
    
    private static final Logger logger = LoggerFactory.getLogger(RepositoryViewerImpl.class);
    
    /**
     * 50 MiB, that is 50 * 1024 * 1024 = 52,428,800 bytes.
     */
    private static final long DEFAULT_MAX_SIZE = 50 * 1024L * 1024L;
    
    private RemoteService remoteService;
    
    /**
     * The most recently started loader. It is replaced on every open while the instance lock is
     * held, and it is kept afterwards so that the next load can close its data source.
     */
    private Loader loader;
    
    /**
     * Content whose reported size is larger than this is replaced by a size message instead of
     * being fetched; an unknown size of -1 never exceeds it.
     */
    private long maxSize = DEFAULT_MAX_SIZE;
    
    /**
     * Sets the loaders maximum size
     * 
     * @param maxSize a size in bytes
     */
    public void setMaxSize(long maxSize) {
        this.maxSize = maxSize;
    }
    
    /**
     * Gets the loaders maximum size
     * 
     * @return a size in bytes
     */
    public long getMaxSize() {
        return maxSize;
    }
    
    @Required
    public void setRemoteService(RemoteService remoteService) {
        this.remoteService = remoteService;
    }
    
    @Override
    @Required
    public void setConfiguration(ViewerConfiguration configuration) {
        // Any other configuration type fails here with an IllegalArgumentException, so the cast in
        // getConfiguration cannot fail for values set through this method.
        Assert.isInstanceOf(Configuration.class, configuration);
        super.setConfiguration(configuration);
    }
    
    @Override
    protected Configuration getConfiguration() {
        return (Configuration) super.getConfiguration();
    }
    
    @Override
    public synchronized void open(ElementReference reference, Map<String, Object> parameters) {
        // Captured before the field is replaced, so the listener below closes the data source of
        // the load being superseded, not the new one.
        final Loader prevLoader = loader;
        
        // A previous load that is still running is interrupted; its cancelled handler then calls
        // closeAll.
        if (prevLoader != null && !prevLoader.isDone()) {
            prevLoader.cancel(true);
        }
        
        // REFERENCE is put into the map returned by configure, and that map is the one succeeded
        // passes to open with the loaded source.
        parameters = configure(getConfiguration(), parameters);
        parameters.put("REFERENCE", reference);
        
        loader = new Loader(reference, parameters);
        // The previous data source stays open until this loader reports finished, so its file is
        // not released while the new content is still loading.
        loader.addTaskListener(new TaskListener.Adapter<PrefetchDataSource, Runnable>() {
            @Override
            public void finished(TaskEvent<Void> event) {
                IOUtils.closeQuietly(prevLoader);
            }
        });
        
        // Started without a blocking scope; open returns at once and the outcome arrives through
        // succeeded, failed or cancelled.
        executeTask(loader, Task.BlockingScope.NONE);
    }
    
    /**
     * Background task that turns a reference into a PrefetchDataSource, passes itself as the
     * ProgressMonitor for the download, and keeps the successful result so that it can be closed
     * later.
     */
    protected class Loader extends FileMetricsProgressTask<PrefetchDataSource> implements Closeable {
        /**
         * An element reference pointing to the element to fetch
         */
        private ElementReference reference;
        
        /**
         * A map containing arbitrary parameters
         */
        private Map<String, Object> parameters;
        
        /**
         * Set only when the load succeeds, so a failed or cancelled load leaves nothing here for
         * close to release.
         */
        private PrefetchDataSource dataSource;
        
        /**
         * C'tor
         * 
         * @param reference an element reference pointing to the element to load
         * @param parameters a map containing arbitrary parameters
         */
        public Loader(ElementReference reference, Map<String, Object> parameters) {
            this.reference = reference;
            this.parameters = parameters;
        }
        
        @Override
        protected PrefetchDataSource doInBackground() throws Exception {
            // The loading message is published first, so a placeholder can be shown while the
            // remote calls below run.
            publish(new Runnable() {
                @Override
                public void run() {
                    open(createMessageDataSource("viewer.status.loading"));
                }
            });
            
            // This may already be a message source; message sources then go through the same size
            // and support checks as content.
            PrefetchDataSource source = load(reference);
            
            // Example: with the 50 MiB default, a 60 MiB document (62,914,560 bytes) is closed
            // unopened and replaced by a message carrying both sizes; a size of -1 passes this
            // check.
            if (getMaxSize() < source.getSize()) {
                IOUtils.closeQuietly(source);
                return createMessageDataSource("viewer.condition.size", getMaxSize(), source.getSize());
            } else if (isSupported(source)) {
                try {
                    source.prefetch(this);
                } catch (Exception e) {
                    IOUtils.closeQuietly(source);
                    throw e;
                }
            }
            
            return source;
        }
        
        /**
         * Loads the given reference
         * 
         * @param reference an element reference
         * @return a data source; never empty
         * @throws Exception if an error occurred
         */
        protected PrefetchDataSource load(ElementReference reference) throws Exception {
            // File links are followed to their target document; any other element type yields the
            // type message.
            DocumentReference contentReference = getContentReference(reference);
            return contentReference != null ? load(contentReference) : createMessageDataSource("viewer.condition.type");
        }
        
        /**
         * Gets for the given reference the contents reference to load
         * 
         * @param reference an element reference
         * @return a document reference if any; otherwise {@code null}
         */
        protected DocumentReference getContentReference(ElementReference reference) {
            if (reference instanceof DocumentReference) {
                return (DocumentReference) reference;
            } else if (Links.isFileLink(reference)) {
                // The link's destination is resolved through the remote service and cast, so the
                // destination is expected to be a document.
                return (DocumentReference) remoteService.getElementReference(Links.getDestination(reference));
            }
            
            // not able to obtain a reference to the contents
            return null;
        }
        
        /**
         * Loads the given document reference as contents
         * 
         * @param reference a document reference
         * @return a data source; never empty
         * @throws Exception if an error occurred
         */
        protected PrefetchDataSource load(DocumentReference reference) throws Exception {
            // When offline, no remote call is made and the match message is returned.
            if (remoteService.isOnline()) {
                // load the element's details if needed
                if (reference.getMimeType() == null || reference.getSize() == -1) {
                    reference = remoteService.getElementByReference(reference, true);
                }
                
                // A non-null condition decides the source. ThumbnailsCache holds back the
                // thumbnail-definitions request until a condition asks about a thumbnail.
                Condition condition = getConfiguration().matches(reference, new ThumbnailsCache(remoteService, reference));
                if (condition != null) {
                    String thumbnail = condition.getThumbnail();
                    if (thumbnail != null) {
                        // A malformed thumbnail URL gives null and falls through to the document
                        // content. A non-200 response instead throws from the UrlDataSource
                        // constructor and fails the whole load.
                        URL url = getThumbnail(reference, thumbnail);
                        if (url != null) {
                            return new UrlDataSource(remoteService, reference, url);
                        }
                    }
                    
                    // fall back to direct document viewing
                    return new DocumentDataSource(remoteService, reference);
                }
            }
            
            // Reached when offline or when no condition matches; the message carries the name,
            // size and MIME type.
            return createMessageDataSource("viewer.condition.match", reference.getName(), reference.getSize(), reference.getMimeType());
        }
        
        /**
         * Builds the thumbnail URL through the remote service and returns null when it cannot be
         * parsed, which makes the caller fall back to the document itself.
         */
        protected URL getThumbnail(ElementReference reference, String thumbnail) {
            try {
                return new URL(remoteService.getThumbnailURL(reference, thumbnail, true, true));
            } catch (MalformedURLException e) {
                logger.error("Error parsing thumbnail URL", e);
                return null;
            }
        }
        
        @Override
        protected void succeeded(PrefetchDataSource result) {
            // Stored before opening, so close can release this source once the next load finishes.
            dataSource = result;
            open(result, parameters);
        }
        
        @Override
        protected void failed(Throwable cause) {
            // Stack traces are logged only at debug level; at other levels the failure is a single
            // info line.
            if (logger.isDebugEnabled()) {
                logger.debug("Failed to load preview: " + cause.getMessage(), cause);
            } else {
                logger.info("Failed to load preview: " + cause.getMessage());
            }
            
            closeAll();
        }
        
        @Override
        protected void cancelled() {
            closeAll();
        }
        
        @Override
        public void close() throws IOException {
            // Called from the listener registered by the next open; before succeeded, dataSource
            // is null and nothing is closed.
            IOUtils.closeQuietly(dataSource);
        }
    }
    
    /**
     * Answers thumbnail-availability questions for one reference, fetching the definitions from
     * the remote service at most once per instance, on the first isAvailable call.
     */
    protected static class ThumbnailsCache implements Thumbnails {
        
        private Set<String> thumbnails;
        private ElementReference reference;
        private RemoteService remoteService;
        
        /**
         * C'tor
         * 
         * @param remoteService the remote service used to load the information
         * @param reference the reference to check
         */
        public ThumbnailsCache(RemoteService remoteService, ElementReference reference) {
            this.remoteService = remoteService;
            this.reference = reference;
        }
        
        @Override
        public boolean isAvailable(String thumbnail) {
            if (thumbnails == null) {
                // Loaded lazily, so conditions that never ask about thumbnails cause no remote
                // request.
                this.thumbnails = Sets.newHashSet(remoteService.getThumbnailDefinitions(reference));
            }
            
            return thumbnails.contains(thumbnail);
        }
        
    }
    
    /**
     * The name is the TEXT resource and the body is the SHORT_DESCRIPTION resource of the same
     * key, both formatted with the same args.
     */
    protected MessageDataSource createMessageDataSource(String messageKey, Object... args) {
        ResourceMap resourceMap = getResourceMap();
        
        String name = MessageSupport.getString(resourceMap, messageKey, MessageSupport.Type.TEXT, args);
        String message = MessageSupport.getString(resourceMap, messageKey, MessageSupport.Type.SHORT_DESCRIPTION, args);
        
        return new MessageDataSource(name, message);
    }
    
    /**
     * Streams a thumbnail over HTTP. The constructor already sends the request to learn the
     * content type and length, and the same connection later supplies the body.
     */
    protected static class UrlDataSource extends AbstractDataSource {
        
        private HttpURLConnection connection;
        private URL url;
        
        /**
         * C'tor
         * 
         * @param remoteService the owning service
         * @param reference the element reference being shown
         * @param url the URL to load the contents from
         * @throws IOException if the URL could not be opened
         */
        public UrlDataSource(RemoteService remoteService, ElementReference reference, URL url) throws IOException {
            super(remoteService, reference);
            this.url = url;
            
            // load meta information
            HttpURLConnection connection = connection();
            
            int code = connection.getResponseCode();
            // Any status other than 200 disconnects and throws, so the load fails instead of
            // showing an error page.
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("Error opening connecting to URL " + url + " with status code " + code);
            }
            
            // Parameters are stripped, so "image/png; charset=binary" becomes "image/png"; a
            // missing length gives -1, which passes the size check.
            setContentType(StringUtils.substringBefore(connection().getContentType(), ";"));
            setSize(connection().getContentLengthLong());
        }
        
        /**
         * Created once and then reused, so createInputStream reads the response to the request
         * made in the constructor; the connect timeout is 3000 ms and the read timeout is 120000
         * ms.
         */
        private HttpURLConnection connection() throws IOException {
            if (connection == null) {
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(3));
                connection.setReadTimeout((int) TimeUnit.MINUTES.toMillis(2));
            }
            
            return connection;
        }
        
        @Override
        public InputStream createInputStream() throws IOException {
            return connection().getInputStream();
        }
        
        @Override
        public void close() throws IOException {
            // The connection opened by the constructor is released as well, also when no stream
            // was taken from it.
            super.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
        
    }
    
    protected static class DocumentDataSource extends AbstractDataSource {
        
        /**
         * The content type comes from the reference's MIME type, which load fills in first when it
         * is missing.
         */
        protected DocumentDataSource(RemoteService remoteService, DocumentReference reference) {
            super(remoteService, reference);
            setContentType(reference.getMimeType());
        }
        
        @Override
        public DocumentReference getReference() {
            return (DocumentReference) super.getReference();
        }
        
        @Override
        public InputStream createInputStream() throws IOException {
            // Each call opens a new content stream from the remote service.
            return getRemoteService().getContentStream(getReference());
        }
    }
    
    /**
     * Shared base for content sources: the size starts as the reference's size and becomes the
     * file length after prefetch, after which reads come from the temporary file instead of the
     * network.
     */
    protected static abstract class AbstractDataSource implements PrefetchDataSource {
        
        private ElementReference reference;
        private RemoteService remoteService;
        private File file;
        private FileContainer fileContainer;
        private InputStream stream;
        private String contentType;
        private long size;
        
        protected AbstractDataSource(RemoteService remoteService, ElementReference reference) {
            this.remoteService = remoteService;
            this.reference = reference;
            this.size = reference.getSize();
        }
        
        @Override
        public ElementReference getReference() {
            return reference;
        }
        
        protected RemoteService getRemoteService() {
            return remoteService;
        }
        
        @Override
        public File getFile() {
            return file;
        }
        
        @Override
        public void prefetch(ProgressMonitor progress) throws IOException {
            // Example: a document named report.pdf is stored as report.pdf.bin in a new child
            // container of the temporary preview container.
            String fileName = new StringBuilder(getName()).append(".bin").toString();
            
            // A separate child container for each prefetch lets close delete exactly this source's
            // files.
            fileContainer = getContainer().getChildFileContainer();
            File file = fileContainer.createFile(fileName);
            
            // Progress is reported as the bytes pass through the copy.
            InputStream is = new ProgressInputStream(progress, createInputStream());
            
            FileUtils.copyInputStreamToFile(is, file);
            file.setReadOnly();
            
            this.file = file;
            // The actual byte count replaces the reference's size, which may be stale or -1.
            this.size = file.length();
        }
        
        protected FileContainer getContainer() {
            return remoteService.getTempFileContainer().getChildFileContainer("preview");
        }
        
        @Override
        public final InputStream getInputStream() throws IOException {
            // Only the most recent stream is kept in the stream field, and close closes that one.
            return stream = file != null ? new FileInputStream(file) : createInputStream();
        }
        
        public abstract InputStream createInputStream() throws IOException;
        
        @Override
        public OutputStream getOutputStream() throws IOException {
            return null;
        }
        
        @Override
        public String getContentType() {
            return contentType;
        }
        
        protected void setContentType(String contentType) {
            this.contentType = contentType;
        }
        
        @Override
        public long getSize() {
            return size;
        }
        
        protected void setSize(long size) {
            this.size = size;
        }
        
        @Override
        public String getName() {
            return reference.getName();
        }
        
        @Override
        public void close() throws IOException {
            // Closes the last stream handed out, then deletes the container holding the prefetched
            // file; before prefetch the container is null and only the stream is closed.
            IOUtils.closeQuietly(stream);
            
            if (fileContainer != null) {
                fileContainer.delete();
            }
        }
    }
    
    /**
     * Text-only source for status and error messages, marked by a fixed content type; it has no
     * reference, no file and no download step.
     */
    public static class MessageDataSource implements PrefetchDataSource {
        
        private String name;
        private String message;
        
        /**
         * C'tor
         * 
         * @param name the name of the data source
         * @param message the text of the message
         */
        public MessageDataSource(String name, String message) {
            // Null resource strings become empty, so getInputStream and getSize never work on
            // null.
            this.name = StringUtils.trimToEmpty(name);
            this.message = StringUtils.trimToEmpty(message);
        }
        
        @Override
        public ElementReference getReference() {
            return null;
        }
        
        @Override
        public String getContentType() {
            return "ezuno/message";
        }
        
        @Override
        public InputStream getInputStream() throws IOException {
            return IOUtils.toInputStream(message, "UTF-8");
        }
        
        @Override
        public String getName() {
            return name;
        }
        
        @Override
        public OutputStream getOutputStream() throws IOException {
            throw new UnsupportedOperationException();
        }
        
        @Override
        public void close() throws IOException {
        }
        
        @Override
        public File getFile() {
            return null;
        }
        
        @Override
        public long getSize() {
            // The size is the message's character count, and it goes through the maxSize
            // comparison like that of any other source.
            return message.length();
        }
        
        @Override
        public void prefetch(ProgressMonitor progress) throws IOException {
        }
    }
    
    /**
     * Common type for everything a Loader returns: a closeable, reference-aware source that can
     * copy itself to a local file in prefetch and reports its size for the limit check.
     */
    protected static interface PrefetchDataSource extends FileDataSource, ReferenceAwareDataSource, CloseableDataSource {
        
        void prefetch(ProgressMonitor progress) throws IOException;
        
        long getSize();
        
    }
    
    /**
     * Viewer that accepts every source and shows nothing: it creates no control, holds no
     * selection, and ignores open and close calls.
     */
    protected static class LoadingViewer extends AbstractViewer {
        
        @Override
        public boolean isSupported(DataSource source) {
            return true;
        }
        
        @Override
        public void close(DataSource source) {
        }
        
        @Override
        public void closeAll() {
        }
        
        @Override
        public boolean hasSelection() {
            return false;
        }
        
        @Override
        public Selection getSelection() {
            return null;
        }
        
        @Override
        protected void doOpen(DataSource source, Map<String, Object> parameters) {
        }
        
        @Override
        protected JComponent createViewer() {
            return null;
        }
    }
    
    @Override
    protected void doOnEvent(ApplicationEvent event) {
        // A null event is dropped, and so is any event that arrives before the control has been
        // created.
        if (event == null || !isControlCreated()) {
            return;
        } else if (event instanceof LifecycleEvent) {
            LifecycleEvent lifecycleEvent = (LifecycleEvent) event;
            // On SHUTDOWN the viewer closes everything it has open.
            if (lifecycleEvent.getLifecycle() == LifecycleEvent.Lifecycle.SHUTDOWN) {
                closeAll();
            }
        }
        
        // other events are ignored
    }
    
}
