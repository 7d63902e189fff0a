/*
 * Login dialog outcome: ready() restarts on RESTART, exits on SHUTDOWN, otherwise continues
 * startup.
 */
package at.faw.alfresco.ezuno.application;

public enum ApplicationStatus {

OK, RESTART, SHUTDOWN
}
