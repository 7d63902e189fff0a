/*
 * Describes one property of a remote type. The first constructor turns an OpenCMIS
 * PropertyDefinition into plain flags (multi-valued, updatable, required, open choice), a local
 * value type, default values and a private list of choices. The second constructor sets only the
 * id and the value type, so the flags stay false and the lists stay null. The derived fields have
 * protected setters, so outside code can only read them. The owning element type is the only field
 * that callers can attach afterwards.
 */
package at.faw.alfresco.ezuno.model.remote.type;

import java.util.ArrayList;
import java.util.List;

import org.apache.chemistry.opencmis.commons.definitions.Choice;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.enums.Cardinality;
import org.apache.chemistry.opencmis.commons.enums.Updatability;
import org.apache.commons.lang3.BooleanUtils;

public class PropertyType extends AbstractType {

	private PropertyValueType valueType;
	private boolean multi;
	private boolean updatable;
	private boolean required;
	private boolean openChoice;
	private List<Choice<?>> choices;
	private List<?> defaultValue;
	private ElementType elementType;

	public PropertyType(final PropertyDefinition<?> propertyDefinition) {
		super();
		setId(propertyDefinition.getId());
		setLocalName(propertyDefinition.getLocalName());
		setLocalNamespace(propertyDefinition.getLocalNamespace());
		setDescription(propertyDefinition.getDescription());
		setDisplayName(propertyDefinition.getDisplayName());
		setQueryName(propertyDefinition.getQueryName());

		// Only MULTI counts as multi-valued, so any other cardinality, including null, makes the
		// property single.
		setMulti(propertyDefinition.getCardinality() == Cardinality.MULTI);
		// Yields null for a CMIS property type that PropertyValueType does not map.
		setValueType(PropertyValueType.getValueType(propertyDefinition.getPropertyType()));
		// Only READWRITE counts as updatable; READONLY, ONCREATE and WHENCHECKEDOUT all give
		// false.
		setUpdatable(propertyDefinition.getUpdatability() == Updatability.READWRITE);
		setDefaultValue(propertyDefinition.getDefaultValue());
		// BooleanUtils.toBoolean turns a null Boolean into false, so an unspecified required flag
		// means optional.
		setRequired(BooleanUtils.toBoolean(propertyDefinition.isRequired()));
		// Unlike required, an unspecified open-choice flag defaults to true, which allows values
		// outside the choice list unless the definition says otherwise.
		setOpenChoice(propertyDefinition.isOpenChoice() == null ? true : BooleanUtils.toBoolean(propertyDefinition.isOpenChoice()));

		// Copying into a new ArrayList keeps later changes to this list away from the definition's
		// own list.
		List<Choice<?>> choices = new ArrayList<>();
		choices.addAll(propertyDefinition.getChoices());
		setChoices(choices);
	}

	public PropertyType(String id, PropertyValueType valueType) {
		super();
		setId(id);
		setValueType(valueType);
	}

	public PropertyValueType getValueType() {
		return valueType;
	}

	protected void setValueType(PropertyValueType valueType) {
		this.valueType = valueType;
	}

	public boolean isMulti() {
		return multi;
	}

	public boolean isSingle() {
		return !isMulti();
	}

	protected void setMulti(boolean multi) {
		this.multi = multi;
	}

	public boolean isUpdatable() {
		return updatable;
	}

	protected void setUpdatable(boolean updatable) {
		this.updatable = updatable;
	}

	public List<?> getDefaultValue() {
		return defaultValue;
	}

	protected void setDefaultValue(List<?> defaultValue) {
		this.defaultValue = defaultValue;
	}

	public boolean isRequired() {
		return required;
	}

	protected void setRequired(boolean required) {
		this.required = required;
	}

	public boolean isOpenChoice() {
		return openChoice;
	}

	protected void setOpenChoice(boolean openChoice) {
		this.openChoice = openChoice;
	}

	public List<Choice<?>> getChoices() {
		return choices;
	}

	protected void setChoices(List<Choice<?>> choices) {
		this.choices = choices;
	}

	public ElementType getElementType() {
		return elementType;
	}

	public void setElementType(ElementType elementType) {
		this.elementType = elementType;
	}
}
