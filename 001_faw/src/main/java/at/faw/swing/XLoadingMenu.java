/*
 * Base for menus that fill themselves from a paged source returned by fetch(), passing each item
 * to process(). load() runs one load at a time, guarded by the loading flag under the menu's lock.
 * Synchronous loads run under a busy indicator and clear the flag before returning. Asynchronous
 * loads run a PageFetchTask through the application's task service and clear the flag in its
 * finished() callback. Page size, timeout and blocking scope are read when the task is built, so
 * set them before loading.
 */
package at.faw.swing;

import at.faw.alfresco.ezuno.application.BaseApplication;
import at.faw.alfresco.ezuno.model.paging.PageFetchTask;
import at.faw.alfresco.ezuno.model.paging.PageIterator;
import at.faw.alfresco.ezuno.model.paging.PageIteratorSupport;
import at.faw.application.DefaultInputBlocker;
import at.faw.application.Task;

import java.util.List;

public abstract class XLoadingMenu<T> extends XDynamicMenu {
    private static final long serialVersionUID = 1L;

    /**
     * True from the start of a load until it ends; for async loads that is when the task finishes,
     * not when load() returns.
     */
    private boolean loading = false;
    private int pageSize = 50;
    private long timeout = 60000L;
    private Task.BlockingScope blockingScope = Task.BlockingScope.NONE;

    private boolean async;

    protected XLoadingMenu(boolean async) {
        this.async = async;
    }

    public void setAsync(boolean async) {
        this.async = async;
    }

    public boolean isAsync() {
        return async;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    protected long getTimeout() {
        return timeout;
    }

    protected int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setBlockingScope(Task.BlockingScope blockingScope) {
        this.blockingScope = blockingScope;
    }

    protected Task.BlockingScope getBlockingScope() {
        return blockingScope;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Loads the menu items, unless a load is already in progress.
     */
    @Override
    protected final void load() {
        synchronized (XLoadingMenu.this) {
            // A call made while a load is running is dropped, not queued.
            if (!isLoading()) {
                loading = true;

                if (isAsync()) {
                    doLoadAsync();
                } else {
                    // The finally clears the flag even if fetching or processing throws, so the
                    // next load() can run.
                    try {
                        doLoadSync();
                    } finally {
                        loading = false;
                    }
                }
            }
        }
    }

    protected final void doLoadSync() {
        XBusyIndicator.showWhile(XLoadingMenu.this, () -> {
            // Items are collected into a list first and then processed in order while the busy
            // indicator shows; the page size and timeout settings are not used on this path.
            List<T> items = PageIteratorSupport.getPageAsList(fetch());
            for (T item : items) {
                process(item);
            }
        });
    }

    protected final void doLoadAsync() {
        PageFetchTask<T> task = new PageFetchTask<T>(500L, getPageSize(), getTimeout(), false) {
            @Override
            protected PageIterator<T> fetch() {
                return XLoadingMenu.this.fetch();
            }

            @Override
            protected void processResults(List<List<T>> chunks) {
                super.processResults(chunks);
                // If the menu was hidden in the meantime, the task is cancelled and this batch is
                // dropped, so no items are added to a closed menu.
                if (!XLoadingMenu.this.isVisible()) {
                    cancel(true);
                    return;
                }
                if (chunks != null) {
                    for (List<T> chunk : chunks) {
                        for (T node : chunk) {
                            XLoadingMenu.this.process(node);
                        }
                    }
                }
            }

            @Override
            protected void finished() {
                XLoadingMenu.this.loading = false;

                // Hiding and reshowing the popup of a menu that is still selected and shown lets
                // it resize to fit the items added while loading.
                if (XLoadingMenu.this.isValid() && XLoadingMenu.this.isVisible() && XLoadingMenu.this.isDisplayable()
                        && XLoadingMenu.this.isSelected()) {
                    XLoadingMenu.this.setPopupMenuVisible(false);
                    XLoadingMenu.this.setPopupMenuVisible(true);
                }
            }
        };

        BaseApplication application = BaseApplication.getInstance();
        task.setInputBlocker(new DefaultInputBlocker(task, getBlockingScope(), XLoadingMenu.this));
        application.getContext().getTaskService().execute(task);
    }

    protected void process(T item) {
    }

    protected abstract PageIterator<T> fetch();

}
