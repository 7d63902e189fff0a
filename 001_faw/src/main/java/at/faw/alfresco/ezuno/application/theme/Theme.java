/*
 * Maps each theme to a look-and-feel class name, choosing the Mac variants of the FlatLaf themes
 * on macOS. `isDark` reports the look and feel that is currently active.
 */
package at.faw.alfresco.ezuno.application.theme;

import at.faw.application.support.Platform;

import com.formdev.flatlaf.FlatDarculaLaf;
import com.formdev.flatlaf.FlatIntelliJLaf;
import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.themes.FlatMacDarkLaf;
import com.formdev.flatlaf.themes.FlatMacLightLaf;

import javax.swing.UIManager;

public enum Theme
{
    

    /**
     * No class name; `DEFAULT` names no look and feel.
     */
    DEFAULT(null),
    /**
     * The platform checks and class names are resolved once, when the enum is initialised.
     */
    SYSTEM(UIManager.getSystemLookAndFeelClassName()),
    LIGHT(Platform.isMacOSX() ? FlatMacLightLaf.class.getName() : FlatIntelliJLaf.class.getName()),
    DARK(Platform.isMacOSX() ? FlatMacDarkLaf.class.getName() : FlatDarculaLaf.class.getName());
    

    private String lookAndFeel;



    Theme(String lookAndFeel)
    {
        this.lookAndFeel = lookAndFeel;
    }



    public String getLookAndFeel()
    {
        return lookAndFeel;
    }
    
    public static boolean isDark() {
        // Reflects the active FlatLaf look and feel, not any theme constant.
        return FlatLaf.isLafDark();
    }



}
