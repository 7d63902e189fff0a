/*
 * Builds the choice list for a form field from two sources: the field's static values and values
 * fetched from the remote service for the field's query. getChoices merges both in insertion order
 * without duplicates. It keeps the fetched query results in a field for reuse. hasChoices answers
 * from the field definition alone and never contacts the service.
 */
package at.faw.alfresco.ezuno.application.ui.choice;

import at.faw.alfresco.ezuno.application.ui.binding.Value;
import at.faw.alfresco.ezuno.model.forms.FormField;
import at.faw.alfresco.ezuno.model.forms.FormFieldValue;
import at.faw.alfresco.ezuno.model.forms.FormFieldValueQuery;
import at.faw.alfresco.ezuno.service.RemoteService;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FormFieldChoiceProvider implements ChoiceProvider<Value> {

    protected static final Logger logger = LoggerFactory.getLogger(FormFieldChoiceProvider.class);

    private FormField formField;
    private RemoteService remoteService;
    /**
     * Last query result. It stays null until a fetch runs while online, and is then reused while
     * caching is enabled.
     */
    private List<Value> queryChoices;

    public FormFieldChoiceProvider(FormField formField, RemoteService remoteService) {
        this.formField = formField;
        this.remoteService = remoteService;
    }

    @Override
    public List<Value> getChoices() {
        // A LinkedHashSet drops duplicate Values and keeps static values ahead of query values.
        Set<Value> choices = new LinkedHashSet<>();

        // add statically defined choices
        List<FormFieldValue> values = formField.getValues();
        if (values != null) {
            values.forEach((v) -> choices.add(Value.create(v)));
        }

        // add dynamically defined choices, cached unless caching is disabled
        FormFieldValueQuery query = formField.getQuery();
        if (query != null) {
            // A null cache flag counts as enabled, so only an explicit false forces a new fetch on
            // each call. When offline with no cached result, query values are simply left out.
            if (BooleanUtils.isNotFalse(query.getCache()) && queryChoices != null) {
                choices.addAll(queryChoices);
            } else if (remoteService.isOnline()) {
                queryChoices = new ArrayList<>();

                try {
                    queryChoices.addAll(remoteService.getElementValues(query));
                } catch (Exception e) {
                    logger.error("Error loading choices for query " + query, e);
                }

                choices.addAll(queryChoices);
            }
        }

        return new ArrayList<>(choices);
    }

    @Override
    public boolean hasChoices() {
        // check for statically defined choices
        List<FormFieldValue> values = formField.getValues();
        if (values != null && !values.isEmpty()) {
            return true;
        }

        // check for dynamically defined choices
        FormFieldValueQuery query = formField.getQuery();
        // Returns true as soon as a query exists, even if that query would return nothing.
        if (query != null) {
            return true;
        }

        return false;
    }

}
