/*
 * Stand-in: the repository's action instance, the member the module calls (the repository host is not served). The
 * implementation is org.alfresco.repo.action.ActionImpl.
 */
package org.alfresco.service.cmr.action;

import java.io.Serializable;

public interface Action {

    Serializable getParameterValue(String name);
}
