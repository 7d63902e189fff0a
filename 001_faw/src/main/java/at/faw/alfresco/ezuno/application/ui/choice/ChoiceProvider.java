/*
 * Supplies a list of selectable values, plus a cheap check whether any exist.
 */
package at.faw.alfresco.ezuno.application.ui.choice;

import java.util.List;

public interface ChoiceProvider<T> {

    boolean hasChoices();

    List<T> getChoices();

}
