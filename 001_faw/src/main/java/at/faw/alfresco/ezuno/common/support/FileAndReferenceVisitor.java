/*
 * An abstract adapter that is both a SimpleFileVisitor over paths and an ElementReferenceVisitor.
 * Every reference visit is a no-op, so subclasses override only the reference kinds they handle
 * and the file-walk callbacks they need.
 */
package at.faw.alfresco.ezuno.common.support;

import at.faw.alfresco.ezuno.model.remote.DocumentReference;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.model.remote.ElementReferenceVisitor;
import at.faw.alfresco.ezuno.model.remote.FolderReference;
import at.faw.alfresco.ezuno.model.remote.SiteReference;

import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;

public abstract class FileAndReferenceVisitor extends SimpleFileVisitor<Path> implements ElementReferenceVisitor {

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
