/*
 * Binds a numeric property to a from/to pair of XBigDecimalTextFields and reads and writes the
 * pair as one range value. createControl must run first: it builds both fields through
 * doCreateControl and stores them, and bindControl, getControlValue and setControlValue all work
 * on those stored fields. User input in either field reaches update, which calls updateModel. As
 * in the single-value binding, an optional shift factor multiplies bounds for display and divides
 * them back on reading.
 */
package at.faw.alfresco.ezuno.application.ui.binding;

import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.alfresco.ezuno.application.ui.form.FormFieldModel;
import at.faw.alfresco.ezuno.model.remote.type.PropertyType;
import at.faw.swing.XBigDecimalTextField;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.lang.math.NumberRange;
import org.apache.commons.lang3.Range;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public abstract class NumberRangePropertyBinding extends AbstractPropertyBinding<JComponent> implements XBigDecimalTextField.UserInputListener {

    private final BigDecimal shiftFactor;
    private int shiftScale;
    private XBigDecimalTextField fromField;
    private XBigDecimalTextField toField;

    public NumberRangePropertyBinding(FormFieldModel model, PropertyType propertyType) {
        this(model, propertyType, null, 0);
    }

    public NumberRangePropertyBinding(FormFieldModel model, PropertyType propertyType, BigDecimal shiftFactor, int shiftScale) {
        super(model, propertyType);
        this.shiftFactor = shiftFactor;
        this.shiftScale = shiftScale;
    }

    @Override
    protected JPanel createControl() {
        ComponentFactory factory = ComponentFactory.getInstance();
        // The row holds a field, a "<>" label and a field in grid columns 0 to 2. Weights of 1.0,
        // 0.1 and 1.0 give each field about 48% of any extra width and the label about 5%, and
        // both fields share one enabled state that is cleared when the binding is read-only.
        JPanel control = factory.createPanel(new GridBagLayout());
        boolean enabled = !isReadOnly();
        {
            fromField = doCreateControl();
            fromField.setEditable(enabled);
            fromField.setEnabled(enabled);

            GridBagConstraints constraints = new GridBagConstraints();
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.weightx = 1.0d;
            constraints.gridx = 0;
            control.add(fromField, constraints);
        }
        {
            GridBagConstraints constraints = new GridBagConstraints();
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.weightx = .1d;
            constraints.gridx = 1;
            control.add(factory.createLabel("<>", SwingConstants.CENTER), constraints);
        }
        {
            toField = doCreateControl();
            toField.setEditable(enabled);
            toField.setEnabled(enabled);

            GridBagConstraints constraints = new GridBagConstraints();
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.weightx = 1.0d;
            constraints.gridx = 2;
            control.add(toField, constraints);
        }
        return control;
    }

    protected abstract XBigDecimalTextField doCreateControl();

    /**
     * Ignores the panel argument and listens on both stored fields, so an edit in either one
     * reports to update.
     */
    @Override
    protected void bindControl(JComponent control) {
        fromField.addUserInputListener(this);
        toField.addUserInputListener(this);
    }

    /**
     * Returns null only when both fields are empty. Entered bounds are first divided back by the
     * shift factor. A missing bound is filled with Integer.MIN_VALUE or Integer.MAX_VALUE,
     * converted to the other field's number class and not shifted. For example, an empty from
     * field and a to field of 50 give a range from -2147483648 to 50.
     */
    @Override
    protected Object getControlValue() {
        Number fromValue = scale(fromField.getValue());
        Number toValue = scale(toField.getValue());

        if (fromValue == null && toValue == null)
            return null;

        fromValue = fromValue == null ? getMinValue(toField.getNumberClass()) : fromValue;
        toValue = toValue == null ? getMaxValue(fromField.getNumberClass()) : toValue;
        return new NumberRange(fromValue, toValue);
    }

    /**
     * Upper bound used for an empty to field. ConvertUtils turns Integer.MAX_VALUE into the
     * requested Number class, and subclasses may override this.
     */
    protected Number getMaxValue(Class<?> type) {
        return (Number) ConvertUtils.convert(Integer.MAX_VALUE, type);
    }

    /**
     * Lower bound used for an empty from field, built from Integer.MIN_VALUE in the same way.
     */
    protected Number getMinValue(Class<?> type) {
        return (Number) ConvertUtils.convert(Integer.MIN_VALUE, type);
    }

    /**
     * Divides by the shift factor to shiftScale places, rounding away from zero. Null values, and
     * any value when no factor is set, pass through unchanged.
     */
    protected Number scale(Number value) {
        if (value != null && shiftFactor != null) {
            return ((BigDecimal) value).divide(shiftFactor, shiftScale, RoundingMode.UP);
        }
        return value;
    }

    @Override
    public void update(JComponent source) {
        updateModel();
    }

    /**
     * Accepts a commons-lang3 Range as well as the older NumberRange that getControlValue
     * produces, passing each bound through createNumber. Any other value, null included, empties
     * both fields.
     */
    @Override
    public void setControlValue(Object value) {
        if (value instanceof Range<?>) {
            Range<?> range = (Range<?>) value;

            Number number = createNumber(range.getMinimum());
            fromField.setValue(number);

            number = createNumber(range.getMaximum());
            toField.setValue(number);
        } else if (value instanceof NumberRange) {
            NumberRange range = (NumberRange) value;

            Number number = createNumber(range.getMinimumNumber());
            fromField.setValue(number);

            number = createNumber(range.getMaximumNumber());
            toField.setValue(number);
        } else {
            fromField.setValue(null);
            toField.setValue(null);
        }
    }

    /**
     * Converts one bound for display. A BigDecimal is multiplied by the shift factor, other
     * numbers pass unshifted, and text is trimmed and parsed. Unparsable text, null or any other
     * type yields null, which leaves that field empty.
     */
    protected Number createNumber(Object value) {
        if (shiftFactor != null && value instanceof BigDecimal) {
            return ((BigDecimal) value).multiply(shiftFactor);
        } else if (value instanceof Number) {
            return (Number) value;
        } else if (value instanceof String) {
            try {
                return NumberUtils.createNumber(StringUtils.trimToEmpty(Objects.toString(value, "")));
            } catch (Throwable e) {
                return null;
            }
        }
        return null;
    }

}
