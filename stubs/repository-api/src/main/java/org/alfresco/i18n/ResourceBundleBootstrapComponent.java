/*
 * Stand-in: registers message bundles (class path base names, e.g. alfresco.module.x.messages.actions) with I18NUtil
 * (the repository host is not served).
 */
package org.alfresco.i18n;

import java.util.List;

import org.springframework.extensions.surf.util.I18NUtil;

public class ResourceBundleBootstrapComponent {

    public void setResourceBundles(List<String> resourceBundles) {
        for (String bundle : resourceBundles) {
            I18NUtil.registerResourceBundle(bundle);
        }
    }
}
