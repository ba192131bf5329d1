/*
 * Opens the settings screen from a tuner and checks that each row used here changes the app.
 * Language restarts it, the privacy row records or withdraws consent, and default tuning, auto
 * tuning, extra labels, left-hand order and note names each reach the tuner view. The toolbar's
 * back control closes the screen. Rows are found by adapter position, list dialogs are answered
 * through pick, and rows that exit the app are caught as ExitTrapped.
 */
package com.lanrenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.billingclient.api.BillingClient;
import com.lanrenex.logic.Persistent;
import com.lanrenex.util.TuningPrefs;
import com.lanrenex.view.TunerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

/**
 * The tall screen qualifier lets the list lay out every row used here;
 * findViewHolderForAdapterPosition returns null for a row that is not laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class SettingsTest extends TunerTestBase {
    /**
     * Adapter positions of the settings rows; these tests use no row at positions 0 or 3.
     */
    private static final int LANGUAGE = 1;
    private static final int PRIVACY = 2;
    private static final int DEFAULT_TUNING = 4;
    private static final int AUTO_TUNING = 5;
    private static final int ADDITIONAL_INFO = 6;
    private static final int LEFT_HAND = 7;
    private static final int NOTATION = 8;

    /**
     * Set by openSettings and read by the row helpers, so a second openSettings call points them
     * at the new tuner.
     */
    private TunerActivity tuner;

    private TunerActivity openSettings() {
        tuner = startTuner();
        tuner.findViewById(R.id.settingsButton).performClick();
        idle();
        return tuner;
    }

    private View row(int position) {
        RecyclerView rows = tuner.findViewById(R.id.rv_settings);
        // Throws NullPointerException when the row at that position has no bound view holder.
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowValue(int position) {
        return ((TextView) row(position).findViewById(R.id.settings_selected)).getText().toString();
    }

    private static void pick(int which) {
        // Answers the newest dialog by clicking an entry of the first ListView in its window. The
        // argument serves as both position and id, so pick(2) clicks the third entry.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ListView list = find(dialog.getWindow().getDecorView(), ListView.class);
        list.performItemClick(null, which, which);
        idle();
    }

    /**
     * Choosing the second language queues a fresh splash and exits. The next tuner then shows that
     * language's strings on the settings button and in the default tuning name.
     */
    @Test
    public void languagePickRestartsTheAppInThatLanguage() {
        pastFirstStart();
        openSettings();
        assertEquals("English", rowValue(LANGUAGE));
        row(LANGUAGE).performClick();
        assertThrows(ExitTrapped.class, () -> pick(1));
        Intent restart = shadowOf(tuner).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());

        TunerActivity again = startTuner();
        assertEquals("Configurações", ((TextView) again.findViewById(R.id.settingsButton)).getText().toString());
        assertEquals("Padrão", tuningName(again));
    }

    /**
     * There is no pastFirstStart here, so the first tuner shows the privacy dialog and has already
     * cleared the first-start flag while the dialog shows. Accepting stores consent, after which
     * an analytics screen event reaches the log. Declining from the settings row clears consent
     * and exits.
     */
    @Test
    public void privacyPolicyIsAskedAtFirstStartAndConsentLetsAnalyticsSend() {
        openSettings();
        MaterialDialog firstStart = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(firstStart.isShowing());
        assertFalse(Persistent.getPersistent().getFirstStart());
        firstStart.getCustomView().findViewById(R.id.privacy_policy_accept).performClick();
        assertFalse(firstStart.isShowing());
        assertTrue(App.get().getMemory().isGDPRChecked());

        App.get().sendAnalyticsScreen(tuner, "Settings");
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(log -> log.msg.equals("screen: Settings")));

        row(PRIVACY).performClick();
        MaterialDialog fromSettings = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertThrows(ExitTrapped.class,
                () -> fromSettings.getCustomView().findViewById(R.id.privacy_policy_decline).performClick());
        assertFalse(App.get().getMemory().isGDPRChecked());
    }

    /**
     * The third default-tuning entry sets the tuner to Natural and changes its four labels. It
     * also saves Natural as the favourite tuning and shows its name in the row.
     */
    @Test
    public void defaultTuningSwitchesTheTunerAndBecomesTheFavourite() {
        pastFirstStart();
        openSettings();
        row(DEFAULT_TUNING).performClick();
        pick(2);
        assertEquals("Natural", tuningName(tuner));
        assertEquals(Arrays.asList("D4", "G4", "B4", "E5"), buttonLabels(tuner));
        assertTrue(TuningPrefs.get().haveFavoriteTuning());
        assertEquals("Natural", rowValue(DEFAULT_TUNING));
    }

    /**
     * Without pro, tapping the row opens the purchase flow and leaves both the switch and the
     * tuner's auto mode off. With an owned purchase and the pro flag set, a fresh settings screen
     * toggles auto mode on and then off.
     */
    @Test
    public void autoTuningOffersProToOthersAndSwitchesTheTunerForPro() {
        pastFirstStart();
        openSettings();
        row(AUTO_TUNING).performClick();
        idle();
        assertFalse(((SwitchCompat) row(AUTO_TUNING).findViewById(R.id.settings_switch)).isChecked());
        assertTrue(ShadowLog.getLogsForTag("BillingClient").stream().anyMatch(log -> log.msg.startsWith("purchase flow shown")));
        assertFalse(tunerView(tuner).isAutoTune());

        BillingClient.recordOwnedPurchase("pro.version");
        Persistent.getPersistent().setPro(true);
        // This call replaces the tuner field, so the rows below belong to the screen opened with
        // pro in place.
        openSettings();
        row(AUTO_TUNING).performClick();
        assertTrue(tunerView(tuner).isAutoTune());
        row(AUTO_TUNING).performClick();
        assertFalse(tunerView(tuner).isAutoTune());
    }

    @Test
    public void additionalInfoTogglesTheExtraLabelsAndBackReturnsToTheTuner() throws Exception {
        pastFirstStart();
        openSettings();
        TunerView view = tunerView(tuner);
        row(ADDITIONAL_INFO).performClick();
        // showAdditions is private and is read by reflection; each tap flips it.
        assertTrue((Boolean) getField(view, "showAdditions"));
        row(ADDITIONAL_INFO).performClick();
        assertFalse((Boolean) getField(view, "showAdditions"));

        ((Toolbar) tuner.findViewById(R.id.toolbar)).getChildAt(1).performClick();
        idle();
        assertNull(tuner.getSupportFragmentManager().findFragmentById(R.id.settingsContainer));
    }

    @Test
    public void leftHandModeReversesTheStrings() {
        pastFirstStart();
        openSettings();
        row(LEFT_HAND).performClick();
        assertEquals(Arrays.asList("D5", "B4", "G4", "D4"), buttonLabels(tuner));
        assertEquals("D5", tunerView(tuner).getSelectedString());
    }

    @Test
    public void notationSystemShowsSolmizationOnTheButtons() {
        pastFirstStart();
        openSettings();
        row(NOTATION).performClick();
        pick(1);
        assertEquals(Arrays.asList("Ré", "Sol", "Si", "Ré"), buttonLabels(tuner));
        assertEquals(app.getResources().getStringArray(R.array.notations)[1], rowValue(NOTATION));
    }
}
