package at.faw.alfresco.ezuno.service;

import at.faw.alfresco.ezuno.model.forms.Form;
import at.faw.alfresco.ezuno.model.forms.Forms;
import at.faw.alfresco.ezuno.model.forms.Type;
import at.faw.alfresco.ezuno.model.remote.ElementReference;

/**
 * Looks up form descriptions by scope and by an element's type and aspects, and saves them back.
 * The element's own type takes precedence over its aspects.
 */
public interface FormService {

    String DEFAULT_FORM_ID = "defaultForm";

    /**
     * Retrieves all forms.
     *
     * @return the forms
     */
    Forms getForms();

    /**
     * Returns all forms for id, type and aspects.
     *
     * @param scope the form scope
     * @param reference the element reference
     * @return the forms
     */
    Forms getForms(String scope, ElementReference reference);

    /**
     * Returns all forms for ids, type, and aspects.
     *
     * @param formIds the form ids
     * @param reference the element
     * @return the forms
     */
    Forms getForms(String[] formIds, ElementReference reference);

    /**
     * Return the form for the element.
     *
     * @param scope the form scope
     * @param reference the element reference
     *
     * @return the form or null if no form was found
     */
    Form getForm(String scope, ElementReference reference);

    /**
     * Get the form of the type.
     *
     * @param scope the form scope
     * @param type the type
     * @return the form or null if no form was found
     */
    Form getForm(String scope, Type type);

    /**
     * Returns all forms for id and type.
     *
     * @param scope the form scope
     * @param type the type
     * @return the forms
     */
    Forms getForms(String scope, Type type);

    /**
     * Save the description.
     *
     * @param form the form description
     */
    void saveForms(Forms form);

    /**
     * Persistently saves the forms description.
     *
     * @param newForm the new form
     */
    void saveForm(Form newForm);

    /**
     * Copies all form fields, that are marked as copyable, from a source object
     * to one or more target objects.
     *
     * @param formIds           the forms to evaluate for copying
     * @param sourceReference   the source object
     * @param targetReferences  the target objects
     */
    void copyFormProperties(String[] formIds, ElementReference sourceReference, ElementReference... targetReferences);

}
