/*
 * Stand-in: the repository's page of results (the repository host is not served).
 */
package org.alfresco.query;

import java.util.List;

public interface PagingResults<R> {

    List<R> getPage();

    boolean hasMoreItems();
}
