package at.faw.alfresco.ezuno.common.transformer;

/**
 * Transformer settings
 */
public interface TransformerSettings {

}
