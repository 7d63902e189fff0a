/*
 * Contract for form definition nodes that accept a visitor traversal.
 */
package at.faw.alfresco.ezuno.model.forms;

public interface VisitableFormDefinition {
    void visit(FormDefinitionVisitor visitor);
}
