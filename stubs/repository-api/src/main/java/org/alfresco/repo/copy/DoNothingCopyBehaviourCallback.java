/*
 * Stand-in: the copy callback that leaves the aspect and its properties out of the copy (the repository host is not
 * served).
 */
package org.alfresco.repo.copy;

import org.alfresco.service.namespace.QName;

public final class DoNothingCopyBehaviourCallback implements CopyBehaviourCallback {

    private static final CopyBehaviourCallback INSTANCE = new DoNothingCopyBehaviourCallback();

    private DoNothingCopyBehaviourCallback() {
    }

    public static CopyBehaviourCallback getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean getMustCopy(QName classQName, CopyDetails copyDetails) {
        return false;
    }
}
