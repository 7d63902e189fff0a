/*
 * Callback with one overload per element reference kind.
 */
package at.faw.alfresco.ezuno.model.remote;

public interface ElementReferenceVisitor {
	void visit(ElementReference reference);
	void visit(DocumentReference reference);
	void visit(FolderReference reference);
	void visit(SiteReference reference);
}
