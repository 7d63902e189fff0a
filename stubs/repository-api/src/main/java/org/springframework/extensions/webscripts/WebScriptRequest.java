/*
 * Stand-in: a webscript request, the members the module calls (the webscript framework is not served).
 */
package org.springframework.extensions.webscripts;

public interface WebScriptRequest {

    String getParameter(String name);

    Match getServiceMatch();
}
