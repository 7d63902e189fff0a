/*
 * Number range binding whose controls are integer text fields. Both constructors pass their
 * arguments, including the shift factor and scale, unchanged to NumberRangePropertyBinding.
 */
package at.faw.alfresco.ezuno.application.ui.binding;

import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.alfresco.ezuno.application.ui.form.FormFieldModel;
import at.faw.alfresco.ezuno.model.remote.type.PropertyType;
import at.faw.swing.XBigDecimalTextField;

import java.math.BigDecimal;

public class IntegerRangePropertyBinding extends NumberRangePropertyBinding {
	public IntegerRangePropertyBinding(FormFieldModel model, PropertyType propertyType) {
		super(model, propertyType);
	}
	
	public IntegerRangePropertyBinding(FormFieldModel model, PropertyType propertyType, BigDecimal shiftFactor, int shiftScale) {
		super(model, propertyType, shiftFactor, shiftScale);
    }
	
	/**
	 * Overrides NumberRangePropertyBinding's control hook and returns the factory's integer text
	 * field.
	 */
	@Override
	protected XBigDecimalTextField doCreateControl() {
		return ComponentFactory.getInstance().createIntegerTextField();
	}
}
