/*
 * Contract for Swing tree nodes whose children load lazily and can be reloaded, stopped and
 * awaited.
 */
package at.faw.alfresco.ezuno.application.ui.tree;

import javax.swing.tree.TreeNode;

public interface LazyTreeNode extends TreeNode {

	public void reload();

	public void reload(long time);

	public void load();

	public boolean isLoaded();

	public boolean isLoading();

	public void stop();

	public void await();
}
