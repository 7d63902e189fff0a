/*
 * Lets a component receive the ChoiceProvider that supplies its selectable values.
 */
package at.faw.alfresco.ezuno.application.ui.choice;

public interface ChoiceAware<T> {

    void setChoiceProvider(ChoiceProvider<T> choiceProvider);

}
