/*
 * Stand-in: the webscript URL template a request matched, with the values of its {variables} (the webscript
 * framework is not served).
 */
package org.springframework.extensions.webscripts;

import java.util.Map;

public class Match {

    private final String templatePath;
    private final Map<String, String> templateVars;

    public Match(String templatePath, Map<String, String> templateVars) {
        this.templatePath = templatePath;
        this.templateVars = templateVars;
    }

    public String getTemplate() {
        return templatePath;
    }

    public Map<String, String> getTemplateVars() {
        return templateVars;
    }
}
