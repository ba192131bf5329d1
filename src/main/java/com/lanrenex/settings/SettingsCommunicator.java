package com.lanrenex.settings;

/**
 * Recebe a chamada de onSettingsClick, executada por SettingsAdapter, e lida com constantes dos
 * itens clicados e realiza a execução correta
 */

public interface SettingsCommunicator {
    /**
     * The constant is the item's key, e.g. "KEY_AUTO_TUNING" or "language".
     */
    void onSettingClick(String constant);
}
