/*
 * Declares a setting that holds a regular expression; its validator accepts a value only if
 * java.util.regex can compile it.
 */
package at.faw.alfresco.ezuno.application.config;

import at.faw.alfresco.ezuno.application.ui.validation.ValidationResult;
import at.faw.alfresco.ezuno.application.ui.validation.ValidationResultImpl;
import at.faw.alfresco.ezuno.application.ui.validation.Validator;

import java.util.Objects;
import java.util.regex.Pattern;

public class PatternSetting extends Setting
{
    public PatternSetting()
    {
        super(SettingType.PATTERN);

        setValidator(new Validator<Object>()
        {

            @Override
            public ValidationResult validate(Object value)
            {
                try
                {
                    // A null value is compiled as the empty pattern and therefore passes.
                    Pattern.compile(Objects.toString(value, ""));
                }
                catch (Throwable e)
                {
                    // Any Throwable from compiling is caught, and its message, such as the syntax
                    // error text, becomes the validation message.
                    return ValidationResultImpl.error(e.getMessage());
                }

                return ValidationResultImpl.ok();
            }
        });
    }
}
