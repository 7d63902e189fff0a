/*
 * Stand-in: turns class behaviours off and on for the current thread (the repository host is not served).
 */
package org.alfresco.repo.policy;

import org.alfresco.service.namespace.QName;

public interface BehaviourFilter {

    void disableBehaviour(QName className);

    void enableBehaviour(QName className);
}
