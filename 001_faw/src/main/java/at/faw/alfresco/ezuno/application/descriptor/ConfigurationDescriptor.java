/*
 * Marker for the descriptor of the configuration profile in use; it adds no members.
 */
package at.faw.alfresco.ezuno.application.descriptor;

public interface ConfigurationDescriptor extends EnvironmentDescriptor {
}
