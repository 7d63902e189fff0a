/*
 * Stand-in: the repository's paging request (the repository host is not served).
 */
package org.alfresco.query;

public class PagingRequest {

    private final int skipCount;
    private final int maxItems;

    public PagingRequest(int skipCount, int maxItems) {
        this.skipCount = skipCount;
        this.maxItems = maxItems;
    }

    public int getSkipCount() {
        return skipCount;
    }

    public int getMaxItems() {
        return maxItems;
    }
}
