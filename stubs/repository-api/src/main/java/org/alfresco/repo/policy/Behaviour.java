/*
 * Stand-in: a behaviour bound to a policy (the repository host is not served).
 */
package org.alfresco.repo.policy;

public interface Behaviour {

    enum NotificationFrequency {
        /** On every event. */
        EVERY_EVENT,
        /** Once per transaction for the same arguments. */
        FIRST_EVENT,
        /** Once at commit for the same node, with the latest arguments. */
        TRANSACTION_COMMIT
    }

    NotificationFrequency getNotificationFrequency();
}
