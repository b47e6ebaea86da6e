package org.fenvavia.ngn.utils;

import android.preference.PreferenceManager;

import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.R;
import org.fenvavia.ngn.services.INgnConfigurationService;

/**
 * Themes and stored versions of the application. The theme is chosen by name
 * ("GENERAL_THEME_NAME.", written by provisioning) among {@link #getThemesNames()}.
 */
public class PreferencesUtils {
    private static final String[] THEMES_NAMES = {"canvrs"};
    private static final int[] THEMES_APPCOMPAT = {R.style.Theme_Canvrs};
    private static final int[] THEMES_PREFERENCES = {R.style.Theme_Canvrs_Preferences};

    public static String[] getThemesNames() {
        return THEMES_NAMES;
    }

    private static int getThemeIndex() {
        final INgnConfigurationService configurationService = NgnEngine.getInstance().getConfigurationService();
        final String name = configurationService.getString("GENERAL_THEME_NAME.", THEMES_NAMES[0]);
        for (int i = 0; i < THEMES_NAMES.length; i++) {
            if (THEMES_NAMES[i].equals(name)) {
                return i;
            }
        }
        return 0;
    }

    public static int getThemeResId() {
        return THEMES_APPCOMPAT[getThemeIndex()];
    }

    public static int getThemeAppCompatResId() {
        return THEMES_APPCOMPAT[getThemeIndex()];
    }

    public static int getThemePreferencesResId() {
        return THEMES_PREFERENCES[getThemeIndex()];
    }

    public static void setVersions(String version) {
        NgnEngine.getInstance().getConfigurationService().putString("GENERAL_VERSION.", version, true);
    }

    /**
     * Writes the default value of every setting of the settings screen that has no value yet.
     */
    public static void setAppDefaultValues() {
        PreferenceManager.setDefaultValues(NgnApplication.getContext(), R.xml.canvrs_settings_main_preferences, false);
    }
}
