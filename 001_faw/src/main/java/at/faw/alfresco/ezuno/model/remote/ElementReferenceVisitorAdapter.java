/*
 * Visitor whose every method does nothing, so subclasses override only the kinds they handle.
 */
package at.faw.alfresco.ezuno.model.remote;

public class ElementReferenceVisitorAdapter implements ElementReferenceVisitor {

	@Override
	public void visit(ElementReference reference) {
	}

	@Override
	public void visit(DocumentReference reference) {
	}

	@Override
	public void visit(FolderReference reference) {
	}

	@Override
	public void visit(SiteReference reference) {
	}
}
