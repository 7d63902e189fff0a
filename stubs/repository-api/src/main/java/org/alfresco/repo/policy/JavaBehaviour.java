/*
 * Stand-in: a behaviour that calls a named method of an instance (the repository host is not served).
 */
package org.alfresco.repo.policy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.alfresco.error.AlfrescoRuntimeException;

/**
 * Finds the target method by name and argument count alone and calls it by reflection, whereas the
 * repository's JavaBehaviour binds the method through a proxy of the policy interface.
 */
public class JavaBehaviour implements Behaviour {

    private final Object instance;
    private final String method;
    private final NotificationFrequency frequency;

    public JavaBehaviour(Object instance, String method) {
        this(instance, method, NotificationFrequency.EVERY_EVENT);
    }

    public JavaBehaviour(Object instance, String method, NotificationFrequency frequency) {
        this.instance = instance;
        this.method = method;
        this.frequency = frequency;
    }

    @Override
    public NotificationFrequency getNotificationFrequency() {
        return frequency;
    }

    /**
     * Calls the public method of this name that takes as many arguments.
     */
    public Object invoke(Object... args) {
        for (Method m : instance.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                try {
                    return m.invoke(instance, args);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException) {
                        throw (RuntimeException) e.getCause();
                    }
                    throw new AlfrescoRuntimeException("Behaviour " + this + " failed: " + e.getCause());
                } catch (IllegalAccessException e) {
                    throw new AlfrescoRuntimeException("Behaviour " + this + " not accessible");
                }
            }
        }
        throw new AlfrescoRuntimeException("No method " + method + " with " + args.length + " arguments on " + instance.getClass());
    }

    @Override
    public String toString() {
        return "JavaBehaviour[" + instance.getClass().getName() + "." + method + "]";
    }
}
