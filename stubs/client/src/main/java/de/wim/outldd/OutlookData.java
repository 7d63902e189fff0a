/*
 * Stand-in: the Outlook drag-and-drop library's dropped data (not served): the dropped mails and attachments.
 */
package de.wim.outldd;

import java.util.List;

public class OutlookData {

    private final List<OutlookItem> items;

    public OutlookData(List<OutlookItem> items) {
        this.items = items;
    }

    public List<OutlookItem> getItems() {
        return items;
    }
}
