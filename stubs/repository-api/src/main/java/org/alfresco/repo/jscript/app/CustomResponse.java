/*
 * Stand-in: one entry of the document library's custom response (the repository host is not served).
 */
package org.alfresco.repo.jscript.app;

import java.io.Serializable;

public interface CustomResponse {

    Serializable populate();
}
