package com.lanrenex.settings;

/**
 * Informa à atividade que uma configuração mudou, para que as ações relevantes
 * sejam executadas
 */

public interface SettingsChangedCommunicator {
    /**
     * SettingsFragment calls this first on every setting click, before the specific handler.
     */
    void settingsChanged();
    void onDefaultAutoTuneChanged();
    void onTuningChanged(int tuning);
    void onLeftHandModeChanged();
    void onDisplayAdditionalInfoChanged();
    void onNotationSystemChanged();
}
