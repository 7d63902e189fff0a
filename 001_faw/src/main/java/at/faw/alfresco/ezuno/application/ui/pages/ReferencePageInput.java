/*
 * Page input that holds a list of element references together with the id of the source page, and
 * passes both to DefaultPageInput.
 */
package at.faw.alfresco.ezuno.application.ui.pages;

import at.faw.alfresco.ezuno.model.remote.ElementReference;

import java.util.List;

public class ReferencePageInput extends DefaultPageInput<List<ElementReference>> {

	public ReferencePageInput(String sourcePageId, List<ElementReference> input) {
		super(sourcePageId, input);
	}

}
