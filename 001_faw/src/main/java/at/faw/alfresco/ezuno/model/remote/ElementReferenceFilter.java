/*
 * Predicates that select element references by subclass or by checkout state. Each constant
 * overrides accept, and the Filter interface's matches forwards to it, so both names give the same
 * answer.
 */
package at.faw.alfresco.ezuno.model.remote;

import at.faw.alfresco.ezuno.common.filter.Filter;

public abstract class ElementReferenceFilter implements Filter<ElementReference> {

	public static final ElementReferenceFilter TRUE_FILTER = new ElementReferenceFilter() {
		@Override
		public boolean accept(final ElementReference reference) {
			return true;
		}
	};

	public static final ElementReferenceFilter FALSE_FILTER = new ElementReferenceFilter() {
		@Override
		public boolean accept(final ElementReference reference) {
			return false;
		}
	};

	public static final ElementReferenceFilter NO_PWC = new ElementReferenceFilter() {
		@Override
		public boolean accept(final ElementReference reference) {
			// Anything that is not a document passes; documents pass unless they are the private
			// working copy.
			if (!(reference instanceof DocumentReference)) {
				return true;
			}

			final DocumentReference documentReference = (DocumentReference) reference;
			return !documentReference.isPrivateWorkingCopy();
		}
	};

	public static final ElementReferenceFilter NO_CHECKED_OUT = new ElementReferenceFilter() {
		@Override
		public boolean accept(final ElementReference reference) {
			// Keeps non-documents, documents that are not checked out, and the private working
			// copy, so only a checked-out original is dropped.
			if (!(reference instanceof DocumentReference)) {
				return true;
			}

			final DocumentReference documentReference = (DocumentReference) reference;

			if (!documentReference.isCheckedOut()) {
				return true;
			}

			return documentReference.isPrivateWorkingCopy();
		}
	};

	public static final ElementReferenceFilter DOCUMENTS = new ElementReferenceFilter() {
		@Override
		public boolean accept(final ElementReference reference) {
			return reference instanceof DocumentReference;
		}
	};

	public static final ElementReferenceFilter FOLDERS = new ElementReferenceFilter() {
		@Override
		public boolean accept(final ElementReference reference) {
			return reference instanceof FolderReference;
		}
	};

	public static final ElementReferenceFilter ITEMS = new ElementReferenceFilter() {
		@Override
		public boolean accept(final ElementReference reference) {
			return reference instanceof ItemReference;
		}
	};

	@Override
	public final boolean matches(final ElementReference item) {
		return accept(item);
	}

	public abstract boolean accept(ElementReference element);
}
