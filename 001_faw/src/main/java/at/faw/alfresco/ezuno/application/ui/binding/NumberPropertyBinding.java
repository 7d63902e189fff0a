/*
 * Binds a numeric model property to a single XBigDecimalTextField, optionally showing the value
 * multiplied by a shift factor. createControl builds the field through the subclass hook
 * doCreateControl, and bindControl registers this binding as the field's user-input listener,
 * whose update calls updateModel. Reading divides the field value back by the factor and writing
 * multiplies it, so the model keeps the unshifted number.
 */
package at.faw.alfresco.ezuno.application.ui.binding;

import at.faw.alfresco.ezuno.application.ui.form.FormFieldModel;
import at.faw.alfresco.ezuno.model.remote.type.PropertyType;
import at.faw.swing.XBigDecimalTextField;

import java.awt.Color;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Objects;

import javax.swing.JComponent;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.jdesktop.swingx.prompt.PromptSupport;

public abstract class NumberPropertyBinding extends AbstractPropertyBinding<XBigDecimalTextField> implements XBigDecimalTextField.UserInputListener {

    /**
     * When non-null, the field shows model values times this factor; null, as set by the
     * two-argument constructor, turns all shifting off.
     */
    private final BigDecimal shiftFactor;
    /**
     * Decimal places kept when a shifted field value is divided back; it has no effect without a
     * shift factor.
     */
    private int shiftScale;

    public NumberPropertyBinding(FormFieldModel model, PropertyType propertyType) {
        this(model, propertyType, null, 0);
    }

    public NumberPropertyBinding(FormFieldModel model, PropertyType propertyType, BigDecimal shiftFactor, int shiftScale) {
        super(model, propertyType);
        this.shiftFactor = shiftFactor;
        this.shiftScale = shiftScale;
    }

    @Override
    protected XBigDecimalTextField createControl() {
        XBigDecimalTextField control = doCreateControl();
        boolean enabled = !isReadOnly();
        control.setEditable(enabled);
        control.setEnabled(enabled);
        return control;
    }

    protected abstract XBigDecimalTextField doCreateControl();

    @Override
    protected void bindControl(XBigDecimalTextField control) {
        control.addUserInputListener(this);
    }

    /**
     * Undoes the shift to shiftScale places, rounding away from zero: with factor 100 and scale 2,
     * a typed 12.5 gives 0.125 and then 0.13. With a factor set, the field's value must be a
     * BigDecimal for the cast.
     */
    @Override
    protected Object getControlValue() {
        Number value = getControl().getValue();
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
     * Only BigDecimal values are multiplied by the factor; other numbers are shown as given. Text
     * is trimmed and parsed, and text that is blank or will not parse, like null or any other
     * type, leaves the field empty.
     */
    @Override
    public void setControlValue(Object value) {
        XBigDecimalTextField control = getControl();
        if (shiftFactor != null && value instanceof BigDecimal) {
            control.setValue(((BigDecimal) value).multiply(shiftFactor));
        } else if (value instanceof Number) {
            control.setValue((Number) value);
        } else if (value instanceof String) {
            try {
                control.setValue(NumberUtils.createNumber(StringUtils.trimToEmpty(Objects.toString(value, ""))));
            } catch (Throwable e) {
                control.setValue(null);
            }
        } else {
            control.setValue(null);
        }
    }

    /**
     * Does nothing while getControl returns null.
     */
    @Override
    public void prompt(String text, Color foreground, Color background) {
        XBigDecimalTextField control = getControl();
        if (control != null)
            PromptSupport.init(text, foreground, background, control);
    }

}
