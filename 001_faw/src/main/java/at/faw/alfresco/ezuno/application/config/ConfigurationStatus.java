/*
 * Lists the three configuration states DEFAULT, CHECKED and UNCHECKED.
 */
package at.faw.alfresco.ezuno.application.config;

public enum ConfigurationStatus
{
    DEFAULT, CHECKED, UNCHECKED
}
