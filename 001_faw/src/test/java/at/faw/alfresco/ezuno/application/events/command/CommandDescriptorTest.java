/*
 * Checks how CommandDescriptor splits a command line into a name and arguments and writes it back,
 * and how CommandRegistry dispatches a parsed descriptor to the handler registered under its name.
 * The first test parses, dispatches and fills a template. The second writes arguments that need
 * quoting through getCommand and parses the result with the constructor.
 */
package at.faw.alfresco.ezuno.application.events.command;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class CommandDescriptorTest {

    @Test
    void commandBusParsesAndDispatchesCommandLines() {
        // The line the server's quick check-in action sends, dispatched by name without regard to case.
        CommandRegistry registry = new CommandRegistry();
        List<CommandDescriptor> executed = new ArrayList<>();
        registry.registerCommand("QUICKCHECKIN", executed::add);
        // The two spaces after the name still yield exactly two arguments, so a run of blanks
        // separates arguments. executeCommand returns true when a handler ran.
        assertTrue(registry.executeCommand(new CommandDescriptor("quickcheckin  workspace://SpacesStore/42 MAJOR")));
        CommandDescriptor descriptor = executed.get(0);
        // The name keeps the case it was typed in; only the lookup ignores case.
        assertEquals("quickcheckin", descriptor.getCommandName());
        assertArrayEquals(new String[] { "workspace://SpacesStore/42", "MAJOR" }, descriptor.getArguments());
        // Asking past the last argument gives null rather than an exception.
        assertNull(descriptor.getArgument(2));
        // With no handler registered for the name, executeCommand reports false.
        assertFalse(registry.executeCommand(new CommandDescriptor("UNKNOWN")));

        // Commands.createDescriptor fills the template, e.g. the availability broadcast.
        assertEquals("AVAILABLE true", Commands.createDescriptor(Commands.TEMPLATE_COMMAND_AVAILABLE, true).getCommand());
    }

    @Test
    void argumentsWithSpacesQuotesOrNoValueSurviveTheCommandLine() {
        CommandDescriptor search = new CommandDescriptor("SEARCH");
        search.setArguments("fulltext", "annual \"report\" C:\\temp", null);
        String line = search.getCommand();
        // An argument with a space or a quote is wrapped in quotes, and each inner quote and
        // backslash gets a backslash. A null argument is written as an empty quoted pair.
        assertEquals("SEARCH fulltext \"annual \\\"report\\\" C:\\\\temp\" \"\"", line);
        // Parsing the written line gives the arguments back, except that the null comes back as an
        // empty string.
        assertArrayEquals(new String[] { "fulltext", "annual \"report\" C:\\temp", "" }, new CommandDescriptor(line).getArguments());

        // A backslash outside quotes stays as it is; an open quote or a blank line is no command.
        assertEquals("C:\\temp", new CommandDescriptor("OPEN C:\\temp").getArgument(0));
        assertThrows(IllegalArgumentException.class, () -> new CommandDescriptor("MESSAGE \"unterminated"));
        assertThrows(IllegalArgumentException.class, () -> new CommandDescriptor(" "));
    }
}
