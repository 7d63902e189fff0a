package at.faw.alfresco.ezuno.application.config.apply;

import at.faw.alfresco.ezuno.application.config.Setting;
import at.faw.alfresco.ezuno.application.config.value.Value;
import at.faw.alfresco.ezuno.application.config.value.Values;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * To maintain backward compatibility we must update current setting values
 * with the ones from the legacy setting.
 */
public class LegacySettingApplyable extends AbstractApplyable {

	private Setting legacySetting;

	/**
	 * The legacy setting is only read; values move from it into the applied setting, never back.
	 */
	public LegacySettingApplyable(Setting legacySetting) {
		this.legacySetting = legacySetting;
	}

	@Override
	public void apply(Setting setting) {
		Values values = setting.getValues();
		String profile = values.getProfile();
		// update only if the current profile has no value yet
		if (!values.hasProfile(profile)) {
			// Only the active profile is copied; the legacy setting's other profiles are left
			// alone.
			Values legacyValues = legacySetting.getValues();
			if (legacyValues.hasProfile(profile)) {
				Value legacyValue = legacyValues.getOrCreateProfileValue(profile);
				Value value = values.getOrCreateProfileValue(profile);
				value.setValue(legacyValue.getValue());
				if (logger.isDebugEnabled()) {
					logger.debug("Applied legacy setting {}={}={}", setting.getKey(), legacySetting.getKey(),
							legacyValue.getValue());
				}
			}
		}
	}

	private static Logger logger = LoggerFactory.getLogger(LegacySettingApplyable.class);
}
