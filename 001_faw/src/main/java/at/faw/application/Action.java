package at.faw.application;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method as an action. The {@link ApplicationActionMap} of the method's object turns it
 * into an {@link ApplicationAction}, named after the method unless {@link #name()} is given, and
 * configured from the resource keys {@code <name>.Action.*}.
 * <p>
 * A method may take an {@link java.awt.event.ActionEvent} parameter. If it returns a {@link Task},
 * the task is executed by the application's task service, blocking input within {@link #block()}.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Action {

    /**
     * The action name, the method name if empty.
     */
    String name() default "";

    /**
     * Name of a boolean property of the actions object that tells whether the action is enabled.
     */
    String enabledProperty() default "";

    /**
     * Name of a boolean property of the actions object that tells whether the action is disabled.
     */
    String disabledProperty() default "";

    /**
     * Name of a boolean property of the actions object bound to the action's selected state.
     */
    String selectedProperty() default "";

    /**
     * The input blocked while a task returned by the method runs.
     */
    Task.BlockingScope block() default Task.BlockingScope.NONE;
}
