/*
 * Marker for objects that may act as the source of action events.
 */
package at.faw.alfresco.ezuno.application.events;

public interface EventSource {}
