/*
 * Wraps one private SharedPreferences file holding booleans for privacy consent, notifications,
 * left-hand mode and a settings-changed flag. A single editor is created in the constructor and
 * shared by all setters. Each setter commits synchronously, so the value is written before the
 * call returns.
 */
package com.lanrenex.util;

import android.content.Context;
import android.content.SharedPreferences;

public class MemoryManager {
    private static final String PREF_NAME = "cavaquinho_tuner_prefs";
    public SharedPreferences pref;
    public SharedPreferences.Editor editor;
    Context context;

    private static final String KEY_NOTIF_OPTION = "key_notif_option";
    private static final String KEY_GDPR = "key_gdrp";
    private static final String KEY_LEFT_HAND_MODE = "key_left_hand_mode";
    private static final String KEY_SETTINGS_CHANGED = "key_settings_changed";

    public MemoryManager(Context context){
        this.context=context;
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        editor = pref.edit();
    }
    public boolean isGDPRChecked() {
        // Reads false until setGDPRChecked has been called.
        return pref.getBoolean(KEY_GDPR, false);
    }
    public void setGDPRChecked() {
        editor.putBoolean(KEY_GDPR, true).commit();
    }
    /**
     * This writes false rather than removing the key, so isGDPRChecked reads the same as when it
     * was never set.
     */
    public void setGDPRCanceled() {
        editor.putBoolean(KEY_GDPR, false).commit();
    }
    public void setNotificationOption(boolean enabled){
        editor.putBoolean(KEY_NOTIF_OPTION, enabled).commit();
    }
    public boolean isNotificationEnabled(){
        // Notifications default to on when nothing is stored, while the other flags default to
        // off.
        return pref.getBoolean(KEY_NOTIF_OPTION,true);
    }
    public boolean isLeftHandMode() {
        return pref.getBoolean(KEY_LEFT_HAND_MODE, false);
    }
    public void setLeftHandMode(boolean state) {
        editor.putBoolean(KEY_LEFT_HAND_MODE, state).commit();
    }

    public boolean isSettingsChanged() {
        return pref.getBoolean(KEY_SETTINGS_CHANGED, false);
    }
    public void setSettingsChanged(boolean state) {
        editor.putBoolean(KEY_SETTINGS_CHANGED, state).commit();
    }
}
