package at.faw.alfresco.ezuno.application.ui.binding;

import java.awt.event.FocusListener;

/**
 * Each component bound to a property has a standard {@link FocusListener}.
 * <p>
 * This interface defines a listener for the binding itself. This listener allows
 * to execute code after focus change.
 * </p>
 */
public interface BindingListener extends FocusListener {}
