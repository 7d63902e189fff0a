/*
 * Carries a command descriptor to listeners, wrapped as an action event so a handler can mark it
 * consumed.
 */
package at.faw.alfresco.ezuno.application.events;

import at.faw.alfresco.ezuno.application.events.command.CommandDescriptor;

public class CommandEvent extends ActionApplicationEvent {
    private static final long serialVersionUID = 1L;

    private CommandDescriptor descriptor;

    public CommandEvent(EventSource source, CommandDescriptor descriptor) {
        super(source);
        this.descriptor = descriptor;
    }

    public CommandDescriptor getDescriptor() {
        return descriptor;
    }
}
