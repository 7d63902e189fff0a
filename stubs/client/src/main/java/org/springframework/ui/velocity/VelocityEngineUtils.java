/*
 * Stand-in: Spring removed org.springframework.ui.velocity.VelocityEngineUtils in 5.0 and no served
 * package holds it. This is the one method the client calls, merging a Velocity template into a string.
 */
package org.springframework.ui.velocity;

import java.io.StringWriter;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

public abstract class VelocityEngineUtils {

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static String mergeTemplateIntoString(VelocityEngine velocityEngine, String templateLocation,
            String encoding, Map model) {
        StringWriter result = new StringWriter();
        velocityEngine.mergeTemplate(templateLocation, encoding, new VelocityContext(model), result);
        return result.toString();
    }
}
