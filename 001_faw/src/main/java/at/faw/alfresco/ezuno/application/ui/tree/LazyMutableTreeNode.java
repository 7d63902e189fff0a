/*
 * Tree node that fills its children in the background from paged results. load starts a
 * PageFetchTask at most once per load cycle, and a latch marks the node as loading while the task
 * runs. The task pulls pages from the subclass's fetch and adds each node through processNode.
 * When it finishes it stamps the load time, sets loaded, releases the latch and reports LOADED
 * through stateChanged. With loadOnAccess on, asking for the child count triggers that load, and
 * await lets another thread block until the load ends.
 */
package at.faw.alfresco.ezuno.application.ui.tree;

import at.faw.alfresco.ezuno.application.BaseApplication;
import at.faw.alfresco.ezuno.common.tree.Node;
import at.faw.alfresco.ezuno.common.tree.NodeVisitor;
import at.faw.alfresco.ezuno.model.paging.PageFetchTask;
import at.faw.alfresco.ezuno.model.paging.PageIterator;
import at.faw.application.DefaultInputBlocker;
import at.faw.application.Task;

import java.util.List;
import java.util.concurrent.CountDownLatch;

public abstract class LazyMutableTreeNode<T> extends Node<T> implements LazyTreeNode {

	public enum NodeState {
		LOADING, LOADED;
	}

	protected boolean loaded = false;
	private boolean loadOnAccess;
	private long loadedStamp = 0;
	private int pageSize = 25;
	private int maxSize = 10000;
	private long timeout = 60000;

	private CountDownLatch loading;

	protected LazyMutableTreeNode() {
		this(true);
	}

	protected LazyMutableTreeNode(boolean loadOnAccess) {
		super(true);
		this.loadOnAccess = loadOnAccess;
	}

	public boolean isLoadOnAccess() {
		return loadOnAccess;
	}

	public void setLoadOnAccess(boolean loadOnAccess) {
		this.loadOnAccess = loadOnAccess;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	protected long getTimeout() {
		return timeout;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	protected int getPageSize() {
		return pageSize;
	}

	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}

	protected int getMaxSize() {
		return maxSize;
	}

	@Override
	public int getChildCount() {
		if (isLoadOnAccess()) {
			load();
		}
		return super.getChildCount();
	}

	@Override
	public boolean isLeaf() {
		// isLoaded is checked first, so an unloaded node is never a leaf, and getChildCount, with
		// its load side effect, isn't reached for it.
		return isLoaded() && getChildCount() == 0;
	}

	@Override
	public void stop() {
		this.visit(new NodeVisitor<T>() {

			@Override
			public int visit(Node<T> node) {
				// Every lazy node reached is marked loaded through doStop; nodes that weren't
				// loaded yet return 1 and loaded ones return 0.
				if (node instanceof LazyMutableTreeNode<?>) {
					LazyMutableTreeNode<?> target = (LazyMutableTreeNode<?>) node;
					if (!target.isLoaded()) {
						target.doStop();
						return 1;
					} else {
						target.doStop();
						return 0;
					}
				}
				return 1;
			}
		});
	}

	protected void doStop() {
		// Setting loaded also makes shouldFetch of a running task false, so its remaining pages
		// are not fetched.
		loaded = true;
	}

	public void reload() {
		// A reload while loading is ignored, because clear would not empty the node mid-load.
		if (!isLoading()) {
			clear();
			load();
		}
	}

	public void reload(final long millis) {
		if (elapsed(millis)) {
			reload();
		}
	}

	protected boolean elapsed(long time) {
		// Example: loaded at 10000, now 75000, time 60000 gives 10000 < 15000, so true; after
		// elapse() the stamp is 0, so any cutoff above 0 gives true.
		if (this.loadedStamp < (System.currentTimeMillis() - time)) {
			return true;
		}
		return false;
	}

	public void elapse() {
		this.loadedStamp = 0;
	}

	public void reset() {
		clear();
	}

	protected final void clear() {
		if (!isLoading()) {
			loaded = false;
			removeAllChildren();
			elapse();
		}
	}

	@Override
	public final void load() {
		synchronized (this) {
			// Synchronized so two threads can't both pass this check and start two tasks; the
			// latch is created before doLoad so isLoading is already true while the task runs.
			if (!isLoading() && !isLoaded() && canLoad()) {
				loading = new CountDownLatch(1);
				stateChanged(NodeState.LOADING);
				doLoad();
			}
		}
	}

	/**
	 * Checks state prior to loading data. Might check if the owner node is appropriate for
	 * loading.
	 */
	protected boolean canLoad() {
		return true;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public boolean isLoading() {
		return loading != null && loading.getCount() > 0;
	}

	public void await() {
		// Returns at once if no load was ever started; otherwise it blocks until finished counts
		// the latch down, and on interrupt it sets the thread's interrupt flag again.
		if (loading != null) {
			try {
				loading.await();
			} catch (InterruptedException e) {

				Thread.currentThread().interrupt();
			}
		}
	}

	protected final void doLoad() {

		// Page size, maximum size and timeout are read once here, so setter calls after a load has
		// started don't affect that load.
		final PageFetchTask<Node<T>> task = new PageFetchTask<Node<T>>(getMaxSize(), getPageSize(),
				getTimeout(), false) {

			@Override
			protected PageIterator<Node<T>> fetch() {

				return LazyMutableTreeNode.this.fetch();
			}

			@Override
			protected void processResults(List<List<Node<T>>> results) {
				super.processResults(results);
				// Each page's nodes are added in order, then onLoadProcess gets the task even when
				// results is null.
				if (results != null) {
					for (List<Node<T>> nodes : results) {
						for (Node<T> node : nodes) {
							LazyMutableTreeNode.this.processNode(node);
						}
					}
				}
				LazyMutableTreeNode.this.onLoadProcess(this);
			}

			@Override
			protected boolean shouldFetch() {

				return super.shouldFetch() && !LazyMutableTreeNode.this.isLoaded();
			}

			@Override
			protected void finished() {
				// The stamp and the loaded flag are set before countDown() so threads released by
				// await() see them, and the node never looks neither loading nor loaded.
				LazyMutableTreeNode.this.loadedStamp = System.currentTimeMillis();
				LazyMutableTreeNode.this.loaded = true;
				LazyMutableTreeNode.this.loading.countDown();
				LazyMutableTreeNode.this.stateChanged(NodeState.LOADED);
			}

			@Override
			protected void failed(Throwable e) {
				LazyMutableTreeNode.this.onLoadFailed(e);
			}
		};

		BaseApplication application = BaseApplication.getInstance();
		task.setInputBlocker(new DefaultInputBlocker(task, Task.BlockingScope.NONE, null));
		application.getContext().getTaskService().execute(task);
	}

	protected void onLoadProcess(PageFetchTask<Node<T>> task) {
		// do nothing
	}

	protected void onLoadFailed(Throwable e) {
		BaseApplication.getInstance().handleException(e);
	}

	protected void processNode(Node<T> node) {
		add(node);
	}

	protected abstract PageIterator<Node<T>> fetch();

	protected abstract void stateChanged(NodeState state);
}
