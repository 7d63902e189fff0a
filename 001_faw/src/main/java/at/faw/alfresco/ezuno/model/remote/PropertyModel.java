package at.faw.alfresco.ezuno.model.remote;

/**
 * Common property model.
 */
public interface PropertyModel
{
    <T> T getProperty(String name);
}
