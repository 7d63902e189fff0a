/*
 * Only on Windows, takes a Theme from the setting, using SYSTEM when the setting gives none.
 * SYSTEM is then resolved to DARK or LIGHT by asking OSThemeDetector, and the chosen theme's
 * look-and-feel class is installed through UIManager. On other platforms apply does nothing.
 */
package at.faw.alfresco.ezuno.application.config.apply;

import at.faw.alfresco.ezuno.application.config.Setting;
import at.faw.alfresco.ezuno.application.theme.OSThemeDetector;
import at.faw.alfresco.ezuno.application.theme.Theme;
import at.faw.application.support.Platform;

import java.util.Objects;

import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LookAndFeelApplyable extends AbstractApplyable {

	@Override
	public void apply(Setting setting) {
		if (Platform.isWindows()) {
			Theme theme = Objects.requireNonNullElse(setting.getValue(Theme.class), Theme.SYSTEM);
			if (Theme.SYSTEM == theme) {
				try {
					theme = OSThemeDetector.isDarkMode() ? Theme.DARK : Theme.LIGHT;
				} catch (Exception ex) {
					logger.error("Failed to detected OS theme", ex);
				}
			}
			String lookAndFeel = theme.getLookAndFeel();
			// A theme without a look-and-feel name leaves the current one in place.
			if (lookAndFeel != null) {
				try {
					UIManager.setLookAndFeel(lookAndFeel);
				} catch (Exception ex) {
					logger.error("Failed to apply theme look and feel: " + lookAndFeel, ex);
				}
			}
		}
	}

	private static final Logger logger = LoggerFactory.getLogger(LookAndFeelApplyable.class);
}
