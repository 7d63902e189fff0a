/*
 * Holds a non-negative duration stored as a count of milliseconds in text form. The constructor
 * installs a validator that accepts only values that parse as a long of at least zero. The minute,
 * hour and day accessors all convert through the millisecond value. getDurationLabel renders that
 * value in words with Joda-Time.
 */
package at.faw.alfresco.ezuno.application.config;

import at.faw.alfresco.ezuno.application.ui.validation.ValidationResult;
import at.faw.alfresco.ezuno.application.ui.validation.ValidationResultImpl;
import at.faw.alfresco.ezuno.application.ui.validation.Validator;

import java.util.concurrent.TimeUnit;

import org.joda.time.Period;
import org.joda.time.format.PeriodFormat;

public class DurationSetting extends Setting
{

    public DurationSetting()
    {
        super(SettingType.DURATION);
        setValidator(new Validator<Object>()
        {

            @Override
            public ValidationResult validate(Object value)
            {
                try
                {
                    // String.valueOf turns null into the text "null", which fails to parse and is
                    // reported as an invalid format.
                    long duration = Long.parseLong(String.valueOf(value));
                    if (duration < 0)
                        return ValidationResultImpl.error("Duration must be >= 0");
                }
                catch (Exception e)
                {
                    return ValidationResultImpl.error("Invalid duration format: " + value);
                }
                return ValidationResultImpl.ok();
            }

        });
    }

    public long getMillis()
    {
        // A null conversion result reads as zero milliseconds.
        Long value = getValue(Long.class);
        return value == null ? 0 : value;
    }

    public void setMillis(long millis)
    {
        setValue(Long.valueOf(millis));
    }

    public long getMinutes()
    {
        // TimeUnit conversions truncate, so 150000 ms gives 2 minutes and not 2.5.
        return TimeUnit.MILLISECONDS.toMinutes(getMillis());
    }

    public void setMinutes(long minutes)
    {
        // TimeUnit.toMillis saturates at Long.MAX_VALUE on overflow instead of wrapping around.
        setMillis(TimeUnit.MINUTES.toMillis(minutes));
    }

    public long getHours()
    {
        return TimeUnit.MILLISECONDS.toHours(getMillis());
    }

    public void setHours(long hours)
    {
        setMillis(TimeUnit.HOURS.toMillis(hours));
    }

    public long getDays()
    {
        return TimeUnit.MILLISECONDS.toDays(getMillis());
    }

    public void setDays(long days)
    {
        setMillis(TimeUnit.DAYS.toMillis(days));
    }

    public String getDurationLabel()
    {
        return getDurationLabel(getValue());
    }

    public static String getDurationLabel(String value)
    {
        try
        {
            // Unparsable or null input falls into the catch below and yields an empty label; 90000
            // ms prints as "1 minute and 30 seconds".
            long millis = Long.parseLong(value);
            Period period = new Period(millis);
            return PeriodFormat.wordBased().print(period);
        }
        catch (Exception e)
        {
            return "";
        }
    }

}
