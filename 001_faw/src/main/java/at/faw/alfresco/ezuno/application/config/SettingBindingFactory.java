/*
 * Builds Swing labels and editing controls for configuration settings, and binds each control to
 * the setting's value in the currently selected profile. control picks a component by SettingType.
 * createModel then stacks four models: a profile-aware SettingValueModel, a BufferedValueModel
 * that holds edits until the commit trigger fires, a ValidationModel that checks every proposed
 * and committed value, and a DefaultComponentValueModel. Each validation result goes into a
 * per-control ValueHolder. A ValidationBinding listens to that holder and hands the result to the
 * publisher stored on the control. Label and tooltip texts come from resource keys built from the
 * setting key.
 */
package at.faw.alfresco.ezuno.application.config;

import at.faw.alfresco.ezuno.application.BaseApplication;
import at.faw.alfresco.ezuno.application.ui.factories.ComponentFactory;
import at.faw.alfresco.ezuno.application.ui.list.LabelProviderComboBoxRenderer;
import at.faw.alfresco.ezuno.application.ui.list.LocaleListCellRenderer;
import at.faw.alfresco.ezuno.application.ui.provider.EnumLabelProvider;
import at.faw.alfresco.ezuno.application.ui.validation.ValidationResult;
import at.faw.alfresco.ezuno.application.ui.validation.Validator;
import at.faw.alfresco.ezuno.application.ui.validation.publisher.BackgroundColorPublisher;
import at.faw.alfresco.ezuno.application.ui.validation.publisher.ValidationPublisher;
import at.faw.application.ResourceMap;
import at.faw.swing.XBigDecimalTextField;
import at.faw.swing.XHyperlinkField;

import com.jgoodies.binding.adapter.Bindings;
import com.jgoodies.binding.adapter.ComboBoxAdapter;
import com.jgoodies.binding.value.AbstractValueModel;
import com.jgoodies.binding.value.AbstractVetoableValueModel;
import com.jgoodies.binding.value.BindingConverter;
import com.jgoodies.binding.value.BufferedValueModel;
import com.jgoodies.binding.value.ConverterValueModel;
import com.jgoodies.binding.value.DefaultComponentValueModel;
import com.jgoodies.binding.value.ValueHolder;
import com.jgoodies.binding.value.ValueModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Locale;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.apache.commons.lang3.StringUtils;

public class SettingBindingFactory {

	/**
	 * Client property key under which each control stores the ValidationPublisher that
	 * ValidationBinding looks up for every result.
	 */
	private static final String PROP_VALIDATION_PUBLISHER = "validationPublisher";

	/**
	 * Client property key holding the ValueHolder of ValidationResults, so a control's validation
	 * state can be read back from the component.
	 */
	private static final String PROP_VALIDATION_MODEL = "validationModel";

	/**
	 * Created on the first getInstance call and shared after that.
	 */
	private static SettingBindingFactory INSTANCE;

	public static SettingBindingFactory getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new SettingBindingFactory();
		}
		return INSTANCE;
	}

	protected SettingBindingFactory() {
		super();
	}

	/**
	 * The label text comes from name, so a missing resource falls back to the setting key; the
	 * tooltip is the description resource.
	 */
	public JLabel label(Setting setting, ResourceMap resourceMap) {
		JLabel label = ComponentFactory.getInstance().createLabel(name(setting, resourceMap));
		label.setToolTipText(description(setting, resourceMap));

		return label;
	}

	/**
	 * Edits are buffered until trigger commits them. Each call gets its own validation
	 * ValueHolder, so results for one control never reach another. TEXT, CMISQL, XML, HTML, DATE,
	 * LOCALPATH and PATTERN have no branch of their own and end in the plain text field at the
	 * bottom.
	 */
	public JComponent control(Setting setting, ValueModel profile, ValueModel trigger) {

		ComponentFactory factory = ComponentFactory.getInstance();
		SettingType type = setting.getType();
		// Receives a ValidationResult from ValidationModel each time a value is proposed or the
		// commit trigger changes.
		ValueModel validation = new ValueHolder();

		if (type == SettingType.PASSWORD) {
			JTextField control = factory.createPasswordField();
			ValueModel model = createModel(setting, String.class, profile, validation, trigger);
			Bindings.bind(control, model);
			control.putClientProperty(PROP_VALIDATION_PUBLISHER, BackgroundColorPublisher.INSTANCE);
			addValidationHandler(control, validation);
			return control;
		}

		if (type == SettingType.TEXTAREA) {
			JTextArea control = factory.createTextArea();
			control.setRows(5);
			ValueModel model = createModel(setting, String.class, profile, validation, trigger);
			Bindings.bind(control, model);
			control.putClientProperty(PROP_VALIDATION_PUBLISHER, BackgroundColorPublisher.INSTANCE);
			addValidationHandler(control, validation);
			return control;
		}

		if (type == SettingType.URL) {
			XHyperlinkField control = factory.createHyperlinkTextField();
			ValueModel model = createModel(setting, String.class, profile, validation, trigger);
			Bindings.bind(control, model);
			control.putClientProperty(PROP_VALIDATION_PUBLISHER, BackgroundColorPublisher.INSTANCE);
			addValidationHandler(control, validation);
			return control;
		}

		if (type == SettingType.LOCALE) {
			JComboBox<Locale> control = factory.createComboBox();
			control.setRenderer(new LocaleListCellRenderer());
			List<Locale> locales = LocaleSetting.getLocaleList();
			// Typed as Locale so the model can serve as the combo's selection holder, with the
			// choices limited to LocaleSetting.getLocaleList.
			ValueModel model = createModel(setting, Locale.class, profile, validation, trigger);
			ComboBoxAdapter<Locale> adapter = new ComboBoxAdapter<>(locales, model);
			Bindings.bind(control, adapter);
			control.putClientProperty(PROP_VALIDATION_PUBLISHER, BackgroundColorPublisher.INSTANCE);
			addValidationHandler(control, validation);
			return control;
		}

		if (type == SettingType.BOOLEAN) {
			JCheckBox control = factory.createCheckBox();
			ValueModel model = createModel(setting, Boolean.class, profile, validation, trigger);
			Bindings.bind(control, model);
			control.putClientProperty(PROP_VALIDATION_PUBLISHER, BackgroundColorPublisher.INSTANCE);
			addValidationHandler(control, validation);
			return control;
		}

		if (type == SettingType.DECIMAL) {
			XBigDecimalTextField control = factory.createDecimalTextField();
			// The number field still binds a String model, so the setting's value is requested as
			// text.
			ValueModel model = createModel(setting, String.class, profile, validation, trigger);
			Bindings.bind(control, model);
			control.putClientProperty(PROP_VALIDATION_PUBLISHER, BackgroundColorPublisher.INSTANCE);
			addValidationHandler(control, validation);
			return control;
		}

		if (type == SettingType.INTEGER) {
			XBigDecimalTextField control = factory.createIntegerTextField();
			ValueModel model = createModel(setting, String.class, profile, validation, trigger);
			Bindings.bind(control, model);
			control.putClientProperty(PROP_VALIDATION_PUBLISHER, BackgroundColorPublisher.INSTANCE);
			addValidationHandler(control, validation);
			return control;
		}

		if (type == SettingType.ENUM) {
			// Throws ClassCastException if a setting reports ENUM but is not an EnumSetting.
			EnumSetting enumSetting = (EnumSetting) setting;

			JComboBox<Enum<?>> control = factory.createComboBox();
			control.setRenderer(new LabelProviderComboBoxRenderer<>(new EnumLabelProvider(BaseApplication.getInstance().getResourceMap())));
			// Typed with the enum class, so the selected value can be matched against the entries
			// of getEnumValues.
			ValueModel model = createModel(setting, enumSetting.getEnumType(), profile, validation, trigger);
			ComboBoxAdapter<Enum<?>> adapter = new ComboBoxAdapter<>(enumSetting.getEnumValues(), model);
			Bindings.bind(control, adapter);
			control.putClientProperty(PROP_VALIDATION_PUBLISHER, BackgroundColorPublisher.INSTANCE);
			addValidationHandler(control, validation);
			return control;
		}

		// Only the integer field is validated; the text field beside it shows a label derived from
		// the same model.
		if (type == SettingType.DURATION) {
			JPanel control = factory.createPanel();
			control.setLayout(new BoxLayout(control, BoxLayout.LINE_AXIS));
			XBigDecimalTextField field = factory.createIntegerTextField();
			ValueModel model = createModel(setting, String.class, profile, validation, trigger);
			Bindings.bind(field, model);
			field.putClientProperty(PROP_VALIDATION_PUBLISHER, BackgroundColorPublisher.INSTANCE);
			addValidationHandler(field, validation);
			control.add(field);
			control.add(Box.createHorizontalStrut(5));
			JTextField description = factory.createTextField();
			control.add(description);
			// Reads the same model as the number field, so the label follows each change of the
			// entered value.
			Bindings.bind(description, new ConverterValueModel(model, new DurationBindingConverter()));
			// Must stay non-editable: DurationBindingConverter.sourceValue throws
			// UnsupportedOperationException, so any write back through this field would fail.
			description.setEditable(false);
			description.setEnabled(false);
			return control;
		}

		// default: plain text field
		JTextField control = factory.createTextField();
		ValueModel model = createModel(setting, String.class, profile, validation, trigger);
		Bindings.bind(control, model);
		control.putClientProperty(PROP_VALIDATION_PUBLISHER, BackgroundColorPublisher.INSTANCE);
		addValidationHandler(control, validation);

		return control;
	}

	/**
	 * The ValidationBinding needs no field, because the model's listener list keeps it reachable
	 * as long as the model lives.
	 */
	protected void addValidationHandler(JComponent control, ValueModel model) {
		new ValidationBinding(control, model);
	}

	private static class ValidationBinding implements PropertyChangeListener {

		private JComponent control;

		public ValidationBinding(JComponent control, ValueModel model) {
			super();
			this.control = control;
			model.addValueChangeListener(this);
			control.putClientProperty(PROP_VALIDATION_MODEL, model);
		}

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// The new value must be a ValidationResult, which doValidate writes. The publisher is
			// read on every event, so replacing the client property takes effect at once, and a
			// control without a publisher ignores results.
			ValidationResult result = (ValidationResult) evt.getNewValue();
			ValidationPublisher publisher = (ValidationPublisher) this.control
					.getClientProperty(PROP_VALIDATION_PUBLISHER);
			if (publisher != null) {
				publisher.publish(this.control, result);
			}
		}
	}

	/**
	 * The wrapper order matters. Validation sits above the buffer, so it sees values before they
	 * are committed. The buffer sits above SettingValueModel, so the setting is written only when
	 * commitTrigger turns true and is reset on false.
	 */
	protected ValueModel createModel(Setting setting, Class<?> type, ValueModel profile, ValueModel validationTrigger,
			ValueModel commitTrigger) {
		ValueModel model = new BufferedValueModel(new SettingValueModel(type, setting, profile), commitTrigger);
		model = new ValidationModel(setting, model, validationTrigger, commitTrigger);
		return new DefaultComponentValueModel(model);
	}

	/**
	 * Never vetoes: proposedChange always returns true, so invalid input still reaches the buffer
	 * and only the published result marks it.
	 */
	protected static class ValidationModel extends AbstractVetoableValueModel implements Validator<Object> {

		private static final long serialVersionUID = 1L;

		private Setting setting;

		private ValueModel commitTrigger;

		private ValueModel validationTrigger;

		protected ValidationModel(Setting setting, ValueModel subject, ValueModel validationTrigger,
				ValueModel commitTrigger) {
			super(subject);
			this.setting = setting;
			this.validationTrigger = validationTrigger;
			this.commitTrigger = commitTrigger;
			// Any change of the commit trigger, whether commit or flush, re-validates the value
			// now read through the buffer.
			this.commitTrigger.addValueChangeListener(new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					doValidate(getValue());
				}
			});
		}

		@Override
		public boolean proposedChange(Object oldValue, Object proposedNewValue) {
			doValidate(proposedNewValue);
			return true;
		}

		/**
		 * Pushes the result into validationTrigger, which wakes the control's ValidationBinding,
		 * and returns its validity.
		 */
		protected boolean doValidate(Object value) {
			ValidationResult result = validate(value);
			this.validationTrigger.setValue(result);
			return result.isValid();
		}

		@Override
		public ValidationResult validate(Object value) {
			// The model holds no rules itself; every check comes from the setting.
			return setting.validate(value);
		}
	}

	/**
	 * The profile name is read on every get and set, so switching profiles needs no rebinding.
	 */
	protected static class SettingValueModel extends AbstractValueModel {

		private static final long serialVersionUID = 1L;

		private Setting setting;
		private ValueModel profile;
		private Class<?> type;

		public SettingValueModel(Class<?> type, Setting setting, ValueModel profile) {
			super();
			this.setting = setting;
			this.profile = profile;
			this.type = type;
			this.profile.addValueChangeListener(new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					// The old value is null, so the event fires unless the new profile's value is
					// also null.
					fireValueChange(null, getValue(), false);
				}
			});
		}

		@Override
		public void setValue(Object newValue) {
			String profileName = (String) this.profile.getValue();
			this.setting.setValue(profileName, newValue);
		}

		@Override
		public Object getValue() {
			String profileName = (String) this.profile.getValue();
			return this.setting.getValue(profileName, this.type);
		}
	}

	/**
	 * One-way converter: only targetValue is supported.
	 */
	protected static class DurationBindingConverter implements BindingConverter<String, String> {

		public DurationBindingConverter() {
			super();
		}

		@Override
		public String targetValue(String sourceValue) {
			return DurationSetting.getDurationLabel(sourceValue);
		}

		@Override
		public String sourceValue(String targetValue) {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Example: key mail.host looks up mail.host.label; if that text is blank, mail.host itself is
	 * shown.
	 */
	public String name(Setting setting, ResourceMap resourceMap) {
		String text = resourceMap.getString(getMessageKey(setting, "label"));
		return StringUtils.isBlank(text) ? setting.getKey() : text;
	}

	/**
	 * Uses the key "<setting key>.description", with no fallback.
	 */
	public String description(Setting setting, ResourceMap resourceMap) {
		return resourceMap.getString(getMessageKey(setting, "description"));
	}

	protected String getMessageKey(Setting setting, String type) {
		return new StringBuilder(setting.getKey()).append(".").append(type).toString();
	}

}
