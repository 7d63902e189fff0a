package at.faw.alfresco.ezuno.model.paging;

import at.faw.alfresco.ezuno.application.tasks.ApplicationTask;

import java.util.List;

/**
 * A task to retrieve a page of data using a PageIterator. Max size, timeout, page size and an
 * optional total number can be set and read.
 */
public abstract class PageFetchTask<T> extends ApplicationTask<Integer, List<T>> {
    /**
     * Marks a total that was not requested.
     */
    public static final long UNKNOWN = -1;
    private long timeout;
    private int pageSize;
    private long maxSize;
    private long results;
    private long total;

    protected PageFetchTask(long maxSize, int pageSize, long timeout, boolean total) {
        this.maxSize = maxSize;
        this.pageSize = pageSize;
        this.timeout = timeout;
        this.results = 0;
        // 0 means the total was requested but not fetched yet; UNKNOWN means it was not requested.
        this.total = total ? 0 : UNKNOWN;
    }

    /**
     * Fetch all items as a PageIterator.
     */
    protected abstract PageIterator<T> fetch();

    @Override
    protected Integer doInBackground() throws Exception {
        boolean hasNext = true;
        int count = 0;
        long offset = 0;
        long now = System.currentTimeMillis();
        // The deadline is checked between pages, so a slow page runs to completion.
        long max = now + getTimeout();
        PageIterator<T> iterator = fetch();

        while(shouldFetch() && hasNext && now < max && maxSize > count) {
            // The page size is re-read on each pass, so setPageSize changes the size of the next
            // page while the offset keeps the sum of the sizes of the pages already fetched.
            int pageSize = getPageSize();
            // The offset is a long so the running sum does not overflow int. With pageSize 50 the
            // offsets are 0, 50, 100.
            PageIterator<T> currentPage = iterator.skipTo(offset).getPage(pageSize);
            offset += pageSize;
            // stop on an empty page
            if(currentPage.getPageNumItems() <= 0) {
                break;
            }

            List<T> elements = PageIteratorSupport.getPageAsList(currentPage);
            hasNext = currentPage.getHasMoreItems();
            now = System.currentTimeMillis();
            count += elements.size();
            results = count;

            // fetch the total only once (when known)
            if(total == 0) {
                total = iterator.getTotalNumItems();
            }

            // post the results
            // cancelled tasks must not be published
            if(!isCancelled()) {
                publish(elements);
            }
        }

        return count;
    }

    /**
     * @return the total number (if requested)
     */
    public long getTotal() {
        return total;
    }

    /**
     * @return the current downloaded results number.
     */
    public long getResults() {
        return results;
    }

    /**
     * @return true - default implementation returns false if the task has been cancelled.
     */
    protected boolean shouldFetch() {
        return !isCancelled();
    }

    public long getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(long maxSize) {
        this.maxSize = maxSize;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public long getTimeout() {
        return timeout;
    }
}
