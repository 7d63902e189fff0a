/*
 * Fixes the content-provider types for references: content is a page iterator of element
 * references, requested with a list of property types.
 */
package at.faw.alfresco.ezuno.application.ui.provider;

import at.faw.alfresco.ezuno.model.paging.PageIterator;
import at.faw.alfresco.ezuno.model.remote.ElementReference;
import at.faw.alfresco.ezuno.model.remote.type.PropertyType;

import java.util.List;

public abstract class ReferenceContentProvider extends AbstractContentProvider<PageIterator<ElementReference>, List<PropertyType>> {
}
