/*
 * Declares five log level names as plain constants without fields or behaviour.
 */
package at.faw.alfresco.ezuno.common.support;

public enum LogLevel
{
	INFO, WARN, DEBUG, ERROR, TRACE;
}
