/*
 * Stand-in: the single-instance library's listener (the library is not served). The running instance is told of
 * each process that starts after it, with that process's working directory and arguments.
 */
package de.ailis.oneinstance;

import java.io.File;

public interface OneInstanceListener {

    /**
     * Called in the running instance when another process registers.
     *
     * @return true when the new process shall start too, false when it shall exit
     */
    boolean newInstanceCreated(File workingDir, String[] args);
}
