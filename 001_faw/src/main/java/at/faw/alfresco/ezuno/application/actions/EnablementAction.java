/*
 * Swing action whose enabled state is ANDed with a boolean getter on a source object, optionally
 * negated. The getter is resolved once by reflection from a property name. It is invoked on every
 * isEnabled call, so the result follows the source without being stored.
 */
package at.faw.alfresco.ezuno.application.actions;

import java.lang.reflect.Method;

import javax.swing.AbstractAction;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.ReflectionUtils;

public abstract class EnablementAction extends AbstractAction {
    
    private static final long serialVersionUID = 1L;

    private Method isEnabledMethod;
    
    private boolean enabledNegated = false;
    
    private Object source;
    
    /**
     * A blank property keeps plain AbstractAction behaviour. Otherwise a no-argument is<Name>
     * getter is preferred over get<Name>, and finding neither throws IllegalArgumentException.
     */
    public EnablementAction(Object source, String enabledProperty) {
        this.source = source;
        if (StringUtils.isNotBlank(enabledProperty)) {
            String methodName = "is" + StringUtils.capitalize(enabledProperty);
            isEnabledMethod = ReflectionUtils.findMethod(source.getClass(), methodName);
            if (isEnabledMethod == null) {
                methodName = "get" + StringUtils.capitalize(enabledProperty);
                isEnabledMethod = ReflectionUtils.findMethod(source.getClass(), methodName);
            }
            if (isEnabledMethod == null) {
                throw new IllegalArgumentException("No getter found for property name " + enabledProperty);
            }
        }
    }
    
    public void setEnabledNegated(boolean enabledNegated) {
        this.enabledNegated = enabledNegated;
    }
    
    public boolean isEnabledNegated() {
        return enabledNegated;
    }
    
    /**
     * With setEnabled(true) and a getter, the getter's value is XORed with the negation flag: a
     * getter returning true with negation on gives false. Any failure, including a non-Boolean or
     * null result, counts as disabled.
     */
    @Override
    public boolean isEnabled() {
        if (!super.isEnabled()) {
            return false;
        }
        if (isEnabledMethod == null) {
            return super.isEnabled();
        } else {
            try {
                boolean b = (Boolean) isEnabledMethod.invoke(source);
                return enabledNegated ^ b;
            } catch (Exception e) {
                return false;
            }
        }
    }
    
}
