/*
 * Environment kinds; ApplicationDescriptorImpl falls back to PRODUCTION when the configured type
 * cannot be converted.
 */
package at.faw.alfresco.ezuno.application.descriptor;

public enum EnvironmentType {
    PRODUCTION, INTEGRATION, TEST, DEVELOPMENT;
}
