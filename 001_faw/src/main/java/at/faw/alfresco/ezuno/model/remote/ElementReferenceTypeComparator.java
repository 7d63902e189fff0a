/*
 * Orders element references by a fixed type priority, where lower numbers come first.
 */
package at.faw.alfresco.ezuno.model.remote;

import java.util.Comparator;

public class ElementReferenceTypeComparator implements Comparator<ElementReference> {

	@Override
	public int compare(ElementReference o1, ElementReference o2) {
		return Integer.compare(getPriority(o1), getPriority(o2));
	}

	/**
	 * Order: sites -30, searches -20, folders and folder links -10, null 0, everything else 1. For
	 * example, a file link sorts after a plain folder.
	 */
	public int getPriority(ElementReference reference) {

		if (reference == null) {
			return 0;
		}

		if (reference instanceof SiteReference) {
			return -30;
		}

		if (reference instanceof SearchReference) {
			return -20;
		}

		if (reference instanceof FolderReference) {
			return -10;
		}

		if (reference.getLinkType() == LinkType.FOLDER) {
			return -10;
		}

		return 1;
	}
}
