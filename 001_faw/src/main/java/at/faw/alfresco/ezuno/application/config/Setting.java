/*
 * Base class for a configuration entry whose text value is kept per profile in a Values holder,
 * transformed by an optional ValueAdapter on read and write and checked by an optional Validator.
 * Spring supplies the key through the bean name, and afterPropertiesSet rejects a blank key. The
 * value and status methods without a profile argument act on the profile the Values holder
 * currently reports, while the overloads that take a profile act on the named one. apply passes
 * the setting to an optional Applyable, and subclasses choose a SettingType and set adapters or
 * validators in their constructors.
 */
package at.faw.alfresco.ezuno.application.config;

import at.faw.alfresco.ezuno.application.config.apply.Applyable;
import at.faw.alfresco.ezuno.application.config.value.AbstractValue;
import at.faw.alfresco.ezuno.application.config.value.ValueStatus;
import at.faw.alfresco.ezuno.application.config.value.Values;
import at.faw.alfresco.ezuno.application.ui.validation.Validatable;
import at.faw.alfresco.ezuno.application.ui.validation.ValidationResult;
import at.faw.alfresco.ezuno.application.ui.validation.ValidationResultImpl;
import at.faw.alfresco.ezuno.application.ui.validation.Validator;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.InitializingBean;

public class Setting extends AbstractValue implements BeanNameAware, InitializingBean, Validator<Object>, Validatable
{
    /**
     * Empty profile name given to each new Values holder as its initial profile.
     */
    public static final String DEFAULT_PROFILE = "";

    /**
     * Null until the constructor or setBeanName sets it; afterPropertiesSet requires a non-blank
     * key.
     */
    private String key;

    private String group;

    private SettingType type;

    private boolean visible;

    private boolean editable;

    private boolean fixed;

    private boolean advanced;
    
    private Values values;

    /**
     * When null, values pass through reads and writes unchanged.
     */
    private ValueAdapter adapter;

    private Validator<Object> validator;

    private Applyable applyable;

    /**
     * Constructor
     */
    public Setting()
    {
        this(SettingType.TEXT);
    }

    /**
     * Constructor
     * @param type
     */
    public Setting(SettingType type)
    {
        this(type, null);
    }

    /**
     * Constructor
     * @param type
     * @param key
     */
    public Setting(SettingType type, String key)
    {
        super();
        this.type = type;
        this.key = key;
        // Defaults: visible and editable, not fixed, not advanced.
        this.visible = true;
        this.editable = true;
        this.fixed = false;
        this.advanced = false;
        this.values = new Values(DEFAULT_PROFILE);
    }

    public String getKey()
    {
        return key;
    }

    public SettingType getType()
    {
        return type;
    }

    public String getGroup()
    {
        return this.group;
    }

    /**
     * Returns this so calls can be chained.
     */
    public Setting setGroup(String group)
    {
        this.group = group;
        return this;
    }

    @Override
    public void setBeanName(String name)
    {
        // Trims the bean name, and a null name becomes empty, which afterPropertiesSet then
        // rejects.
        this.key = StringUtils.trimToEmpty(name);
    }

    public boolean isVisible()
    {
        return visible;
    }

    /**
     * Determines whether the property is visible or not in profile GUI. Defaults to true.
     * @param visible
     */
    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    /**
     * Returns whether the property is editable; fixed properties never are.
     */
    public boolean isEditable()
    {
        // Fixed overrides editable: with editable true and fixed true this returns false.
        return editable && !isFixed();
    }

    /**
     * Indicates if the property is editable in profile gui. defaults to true. fixed properties must not be editable.
     * @param editable
     */
    public void setEditable(boolean editable)
    {
        this.editable = editable;
    }

    public boolean isFixed()
    {
        return fixed;
    }

    /**
     * Indicates if the property may never be changed. defaults to false.
     * @param fixed
     */
    public void setFixed(boolean fixed)
    {
        this.fixed = fixed;
    }

    /**
     * Defines whether this property is an advanced configuration or not.
     * Defaults to false.
     * @param advanced
     */
    public void setAdvanced(boolean advanced)
    {
        this.advanced = advanced;
    }

    public boolean isAdvanced()
    {
        return advanced;
    }

    @Override
    public void afterPropertiesSet() throws Exception
    {
        if (StringUtils.isBlank(this.key))
        {
            // Runs after Spring has set the bean properties, so a setting defined without a name
            // fails at context startup.
            throw new IllegalArgumentException("Setting key must be set");
        }
    }

    public Values getValues()
    {
        return values;
    }

    @Override
    public final String getValue()
    {
        // get current profile from values
        String profile = getValues().getProfile();
        // Reads the stored value of the current profile and then externalizes it, so callers see
        // the adapted form.
        String value = getValues().getOrCreateProfileValue(profile,"").getValue();
        return adapter == null ? value : adapter.externalize(profile, value);
    }

    @Override
    public final Setting setValue(String value)
    {
        // get current profile from values
        String profile = getValues().getProfile();
        // Internalizes before storing, so storage holds the adapted form; a PathSetting, for
        // example, stores paths relative to its root.
        value = adapter == null ? value : adapter.internalize(profile, value);
        getValues().getOrCreateProfileValue(profile).setValue(value);
        return this;
    }

    /**
     * Sets the adapter which converts the value read from persistence layer
     * and sets the converted string representation back when setting the value
     * <p>
     * The adapter is convenient e.g. for classes where we always read and write absolute paths, but if the root dir can be different
     * @param adapter
     */
    public void setAdapter(ValueAdapter adapter)
    {
        this.adapter = adapter;
    }

    /**
     * Returns the value adapter.
     */
    public ValueAdapter getAdapter()
    {
        return adapter;
    }

    @Override
    public Setting setAsDefault()
    {
        Values values = getValues();
        String profile = values.getProfile();
        // Does nothing when the current profile has no entry yet, rather than creating one.
        if (!values.hasProfile(profile))
            return this;
        
        values.getOrCreateProfileValue(profile).setAsDefault();
        return this;
    }

    @Override
    public boolean hasDefault()
    {
        Values values = getValues();
        String profile = values.getProfile();
        if (values.hasProfile(profile))
        {
            return values.getOrCreateProfileValue(profile).hasDefault();
        }
        return false;
    }

    @Override
    public Setting resetToDefault()
    {
        Values values = getValues();
        String profile = values.getProfile();
        // Unlike setAsDefault, this delegates without first checking that the profile exists.
        values.resetProfileToDefault(profile);
        return this;
    }

    @Override
    public boolean isDirty()
    {
        Values values = getValues();
        String profile = values.getProfile();
        if (values.hasProfile(profile))
        {
            // A profile without an entry counts as not dirty.
            return values.getOrCreateProfileValue(profile).isDirty();
        }

        return false;
    }

    public final String getValue(String profile)
    {
        // Works like getValue() but reads the named profile instead of the current one, still
        // passing through the adapter.
        String value = getValues().getOrCreateProfileValue(profile,"").getValue();
        return adapter == null ? value : adapter.externalize(profile, value);
    }

    public final void setValue(String profile, String value)
    {
        value = adapter == null ? value : adapter.internalize(profile, value);
        getValues().getOrCreateProfileValue(profile).setValue(value);
    }

    public <T> T getValue(String profile, Class<T> type)
    {
        String value = getValue(profile);
        // Converts the externalized string with the convert method inherited from AbstractValue.
        return convert(type, value);
    }

    public <T> void setValue(String profile, T value)
    {
        // Converts to a string first and then goes through setValue(profile, String), so the
        // adapter is still applied.
        String convertedValued = convert(String.class, value);
        setValue(profile, convertedValued);
    }

    @Override
    public ValueStatus getStatus()
    {
        Values values = getValues();
        String profile = values.getProfile();
        if (values.hasProfile(profile))
        {
            return values.getOrCreateProfileValue(profile).getStatus();
        }
        else
        {
            // A profile with no stored entry reports TRANSIENT.
            return ValueStatus.TRANSIENT;
        }

    }

    @Override
    public Setting setStatus(ValueStatus status)
    {
        Values values = getValues();
        String profile = values.getProfile();
        if (values.hasProfile(profile))
        {
            // Ignored when the current profile has no entry.
            values.getOrCreateProfileValue(profile).setStatus(status);
        }
        return this;
    }

    public void setValidator(Validator<Object> validator)
    {
        this.validator = validator;
    }

    public Validator<Object> getValidator()
    {
        return validator;
    }

    @Override
    public ValidationResult isValid()
    {
        // Validates the adapted value of the current profile.
        return validate(getValue());
    }

    /**
     * Checks whether the value of the given profile is valid.
     * @param profile
     */
    public ValidationResult isValid(String profile)
    {
        return validate(getValue(profile));
    }

    public ValidationResult isValidProfiles()
    {
        // Returns the result of the first invalid profile in the order getProfiles gives; with no
        // profiles, or all valid, the result is ok.
        for (String profile : getValues().getProfiles())
        {
            ValidationResult result = isValid(profile);
            if (!result.isValid())
                return result;
        }
        return ValidationResultImpl.ok();
    }

    @Override
    public ValidationResult validate(Object value)
    {
        if (validator == null)
        {
            // no validation by default
            return ValidationResultImpl.ok();
        }

        // Setting is itself a Validator that delegates to the installed one, so a subclass changes
        // its rules by calling setValidator.
        return validator.validate(value);
    }

    public void setApplyable(Applyable applyable)
    {
        this.applyable = applyable;
    }

    protected Applyable getApplyable()
    {
        return applyable;
    }

    public void apply()
    {
        Applyable applyable = getApplyable();
        // With no Applyable set, apply does nothing.
        if (applyable != null)
            applyable.apply(this);
    }
}
