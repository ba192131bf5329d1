/*
 * A lazily created singleton over persisted preferences. Most getters and putters go through
 * Persistent, and each put is followed by save. Tuning choices go through TuningPrefs, and
 * left-hand mode goes through the app's MemoryManager. initialize must run before get. On first
 * start, language resolution derives a stored index from the device locale, and auto tuning is
 * forced off for users who are not pro.
 */
package com.lanrenex.settings;

import android.content.Context;

import com.lanrenex.App;
import com.lanrenex.LocaleManager;
import com.lanrenex.R;
import com.lanrenex.TunerActivity;
import com.lanrenex.logic.Constants;
import com.lanrenex.logic.Persistent;
import com.lanrenex.util.TuningPrefs;

import java.util.Arrays;

public class UserSettings {

    /**
     * This is set by initialize, and get throws IllegalStateException while it is still null.
     */
    private static UserSettings sUniqueInstance;

    public static final String KEY_LANGUAGE = "language";
    public static final String KEY_NOTATION_SYSTEM = "KEY_NOTATION_SYSTEM";
    public static final String KEY_CAVAQUINHO_TUNING = "KEY_CAVAQUINHO_TUNING";
    public static final String KEY_AUTO_TUNING = "KEY_AUTO_TUNING";
    public static final String KEY_DISPLAY_ADDITIONAL_INFO = "KEY_DISPLAY_ADDITIONAL_INFO";
    public static final String KEY_LEFT_HAND_MODE = "KEY_LEFT_HAND_MODE";

    public static final String KEY_PRIVACY_POLICY = "KEY_PRIVACY_POLICY";
    public static final String KEY_NOTIFICATIONS = "KEY_NOTIFICATIONS";

    public static UserSettings get() {
        if (sUniqueInstance == null) {
            throw new IllegalStateException("SharedPrefsManager is not initialized, call initialize (applicationContext) method first");
        }
        return sUniqueInstance;
    }

    /**
     * Later calls keep the first instance.
     */
    public static void initialize() {
        if (sUniqueInstance == null) {
            sUniqueInstance = new UserSettings();
        }
    }

    public void putLanguage(int language) {
        Persistent.getPersistent().setLanguage(language);
        Persistent.getPersistent().save();
    }

    public int getLanguageId() {
        return Persistent.getPersistent().getLanguage();
    }

    /**
     * On first start, a device locale missing from languagesCodes stores the index of "en".
     * Otherwise ifFirstLaunchSetToPortuguese may store the locale's own index. The stored index
     * then selects the returned code. Example: on first start with a locale of "fr" that is not in
     * the array, the index of "en" is stored and "en" is returned.
     */
    public String getLanguage() {
        String currentLanguage = LocaleManager.getLocale(App.get().getApplicationContext().getResources()).getLanguage();
        String[] languagesCodes = App.get().getApplicationContext().getResources().getStringArray(R.array.languagesCodes);
        if (Persistent.getPersistent().getFirstStart()) {
            if (!Arrays.asList(languagesCodes).contains(currentLanguage)) {
                String defaultLanguage = "en";
                putLanguage(Arrays.asList(languagesCodes).indexOf(defaultLanguage));
            } else {
                ifFirstLaunchSetToPortuguese(currentLanguage, languagesCodes);
            }
        }

        // The stored language index must lie within languagesCodes.
        return App.get().getApplicationContext().getResources().getStringArray(R.array.languagesCodes)[Persistent.getPersistent().getLanguage()];
    }

    public void putNotationSystem(int notation) {
        Persistent.getPersistent().setNotationSystem(notation);
        Persistent.getPersistent().save();
    }

    public int getNotationSystem() {
        return Persistent.getPersistent().getNotationSystem();
    }

    /**
     * This stores the index of currentLanguage, whichever language that is, and sets notation
     * system 1. It does so only when the stored index differs and the first-start flag is still
     * set.
     */
    private void ifFirstLaunchSetToPortuguese(String currentLanguage, String[] languagesCodes) {

        if (getLanguageId() != Arrays.asList(languagesCodes).indexOf(currentLanguage)) {
            if (Persistent.getPersistent().getFirstStart()) {
                putLanguage(Arrays.asList(languagesCodes).indexOf(currentLanguage));
                putNotationSystem(1);
            }
        }
    }

    /**
     * getLanguage is called on each loop pass, so on first start this can also write the stored
     * language. A code with no match returns "N/A".
     */
    public String getLanguageName(Context context) {
        String[] languages = context.getResources().getStringArray(R.array.languagesCodes);
        for (int i = 0; i < languages.length; i++) {
            if (languages[i].equals(getLanguage()))
                return context.getResources().getStringArray(R.array.languages)[i];
        }
        return "N/A";
    }

    public String getNotationSystemName(Context context) {
        String[] names = context.getResources().getStringArray(R.array.notations);

        // A stored notation index at or past the end of the array falls back to 0. For example,
        // with three names and a stored value of 5, index 0 is used.
        return context.getResources().getStringArray(R.array.notations)[names.length <= getNotationSystem() ? 0 : getNotationSystem()];
    }

    /**
     * Index 0 means no favourite: the flag is cleared and TunerActivity.currentTuningPosition is
     * saved instead. Any other index becomes the favourite position.
     */
    public void putTuning(int tuningIndex) {
        if (tuningIndex == 0) {
            TuningPrefs.get().setFavoriteTuning(false);
            TuningPrefs.get().savePosition(TunerActivity.currentTuningPosition);
        } else {
            TuningPrefs.get().setFavoriteTuning(true);
            TuningPrefs.get().setFavoritePosition(tuningIndex);
        }
    }

    public int getTuning() {
        if (TuningPrefs.get().haveFavoriteTuning()) {
            return TuningPrefs.get().getFavoritePosition();
        } else {
            return TuningPrefs.get().getSavedPosition();
        }
    }

    /**
     * Without a favourite the name comes from tunings[0], not from the saved position that
     * getTuning returns.
     */
    public String getTuningName() {
        if (TuningPrefs.get().haveFavoriteTuning()) {
            return Constants.tunings[getTuning()].getName();
        }
        return Constants.tunings[0].getName();
    }

    /**
     * For users who are not pro, false is stored whatever value is passed in.
     */
    public void putAutoTuningDefault(boolean enabled) {
        if (!Persistent.getPersistent().isPro()) {
            Persistent.getPersistent().setDefaultAutoTuning(false);
        } else {
            Persistent.getPersistent().setDefaultAutoTuning(enabled);
        }

        Persistent.getPersistent().save();
    }

    /**
     * A stored true for a user who is not pro is corrected to false and saved before returning, so
     * the read and the stored value agree.
     */
    public boolean getAutoTuningDefault() {
        if (!Persistent.getPersistent().isPro() && Persistent.getPersistent().getDefaultAutoTuning()) {
            Persistent.getPersistent().setDefaultAutoTuning(false);
            Persistent.getPersistent().save();
        }
        return Persistent.getPersistent().getDefaultAutoTuning();
    }

    /**
     * Because the current value is read through the getter, inverting for a user who is not pro
     * always ends at false.
     */
    public void invertAutoTuningDefault() {
        putAutoTuningDefault(!getAutoTuningDefault());
    }

    public void putDisplayAdditionalInfo(boolean enabled) {
        Persistent.getPersistent().setDefaultAdditions(enabled);
        Persistent.getPersistent().save();
    }

    public boolean getDisplayAdditionalInfo() {
        return Persistent.getPersistent().getDefaultAdditions();
    }

    public void invertDisplayAdditionalInfo() {
        putDisplayAdditionalInfo(!getDisplayAdditionalInfo());
    }

    /**
     * This is stored through MemoryManager, which commits on its own, so no Persistent save is
     * needed.
     */
    public void putLeftHandMode(boolean enabled) {
        App.get().getMemory().setLeftHandMode(enabled);
    }

    public boolean getLeftHandMode() {
        return App.get().getMemory().isLeftHandMode();
    }

    public void invertLeftHandMode() {
        putLeftHandMode(!getLeftHandMode());
    }
}
