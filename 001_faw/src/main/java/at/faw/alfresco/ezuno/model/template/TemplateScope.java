/*
 * Separates public from private templates; a new TemplateQuery searches both.
 */
package at.faw.alfresco.ezuno.model.template;

public enum TemplateScope {
	PUBLIC, PRIVATE;
}
