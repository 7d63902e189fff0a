/*
 * Callback contract for walking a form definition tree, one accept overload per node kind;
 * composite nodes skip their children when accept returns false.
 */
package at.faw.alfresco.ezuno.model.forms;

public interface FormDefinitionVisitor {
    public boolean accept(Forms object);
    public boolean accept(Form object);
    public boolean accept(FormField object);
    public boolean accept(FormElementGroup object);
    public boolean accept(FormFieldValue object);
    public boolean accept(FormFieldValueQuery object);
    public boolean accept(Type object);
    public boolean accept(Join object);
    public boolean accept(Label object);
}
