/*
 * Stand-in: binds behaviours to policies (the repository host is not served). A class binding fires for nodes of that
 * type or aspect; a service binding (bound to an object) fires for every node. The implementation is
 * org.alfresco.repo.standin.PolicyComponentImpl.
 */
package org.alfresco.repo.policy;

import org.alfresco.service.namespace.QName;

public interface PolicyComponent {

    void bindClassBehaviour(QName policy, QName className, Behaviour behaviour);

    void bindClassBehaviour(QName policy, Object service, Behaviour behaviour);

    void bindAssociationBehaviour(QName policy, Object service, Behaviour behaviour);
}
