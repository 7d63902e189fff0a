/*
 * The stock options that Store move and copy take as variadic arguments.
 */
package at.faw.alfresco.ezuno.common.content;

public enum StandardCreateOption implements CreateOption {
	REPLACE, PRESERVE_ATTRIBUTES
}
