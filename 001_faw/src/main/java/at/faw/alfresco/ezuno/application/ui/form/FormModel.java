/*
 * Groups field models by property id and aggregates their state for the whole form. The form is
 * dirty if any field is dirty and valid only if every field is valid, so an empty form is clean
 * and valid. The form listens to each added field and re-fires that field's property change
 * events, so one listener on the form sees changes to any field.
 */
package at.faw.alfresco.ezuno.application.ui.form;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class FormModel extends AbstractFormElementModel implements PropertyChangeListener{

	private Map<String, FormFieldModel> models;
	
	public FormModel() {
		super();
		models = new HashMap<String, FormFieldModel>();
	}
	
    public void addPropertyModel(FormFieldModel model) {
    	// Keyed by property id, so a model whose property is already present replaces the earlier
    	// map entry.
    	models.put(model.getProperty(), model);
    	model.addPropertyChangeListener(this);
    }

    public void removePropertyModel(String property) {
    	FormFieldModel model = models.remove(property);
    	
    	if (model != null) {
    		model.removePropertyChangeListener(this);
    	}
    }
	
	@Override
	public boolean isDirty() {
		// Returns true at the first dirty field.
		for (FormFieldModel model : models.values()) {
			if (model.isDirty()) {
				return true;
			}
		}
		
		return false;
	}

	@Override
	public boolean isValid() {
		for (FormFieldModel model : models.values()) {
			if (!model.isValid()) {
				return false;
			}
		}
		
		return true;
	}
	
	public void updateModel(String property, Object value) {
		FormFieldModel model = models.get(property);
		
		if (model != null) {
			model.setPropertyValue(value);
			model.reset();
		}
	}
	
	/**
	 * Only models whose property appears in the map are touched. Keys without a matching model are
	 * ignored, and a present key with a null value is applied as null.
	 */
	public void updateModel(Map<String, Object> values) {
		for (FormFieldModel model : models.values()) {
			String name = model.getProperty();
			if (values.containsKey(name)) {
				Object value = values.get(name);
				model.setPropertyValue(value);
				model.reset();
			}
		}
	}

	public Object getPropertyModelValue(String property) {
		FormFieldModel model = models.get(property);
		
		if (model != null) {
			return model.getPropertyValue();
		}
	
		// Null is returned both for an unknown property and for a known property whose value is
		// null.
		return null;
	}
	
	public void setPropertyModelValue(String property, Object value) {
		FormFieldModel model = models.get(property);
		
		if (model != null) {
			model.setPropertyValue(value);
		}
	}

	public Map<String, Object> getValues(boolean dirty) {
		Map<String, Object> values = new HashMap<String, Object>();
		
		for (Map.Entry<String, FormFieldModel> entry : models.entrySet()) {
			String property =	entry.getKey();
			FormFieldModel model = entry.getValue();
			// With dirty true, only changed fields are returned, for example just the edited ones
			// when saving. With dirty false, every field's current value is returned, including
			// null values.
			if (dirty && !model.isDirty()) {
				continue;
			}
			values.put(property, model.getPropertyValue());
		}
		
		return values;
	}
	
	public Collection<FormFieldModel> getModels() {
		// This returns the map's live values view, not a copy.
		return models.values();
	}

	@Override
	public void reset() {
		for (FormFieldModel model : models.values()) {
			if (model.isDirty()) {
				model.reset();
			}
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		firePropertyChange(evt);
	}

}
