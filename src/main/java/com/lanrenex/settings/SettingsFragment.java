/*
 * Shows the settings screen and carries out what each row asks for. onAttach keeps the context and
 * the host TunerActivity as the SettingsChangedCommunicator. onViewCreated then builds the item
 * list from that context's strings and hands it to a SettingsAdapter, which reports taps back
 * through onSettingClick. onSettingClick dispatches on the item's constant: it flips boolean
 * preferences, opens single-choice dialogs for tuning, language and notation, schedules or cancels
 * notification work, or opens the privacy dialog, and it tells the activity what changed. The
 * resource helpers work only while the fragment is attached, since onDetach clears the context.
 */
package com.lanrenex.settings;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lanrenex.App;
import com.lanrenex.R;
import com.lanrenex.TunerActivity;
import com.lanrenex.logic.Constants;
import com.lanrenex.notification.NotificationPrefs;
import com.lanrenex.notification.NotificationUtils;
import com.lanrenex.notification.NotificationWorker;
import com.lanrenex.util.Helper;
import com.lanrenex.util.SLog;
import com.lanrenex.util.TuningPrefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SettingsFragment extends Fragment implements SettingsCommunicator {
    /**
     * Kept so dialog callbacks can ask for a single row to be rebound.
     */
    SettingsAdapter mAdapter;
    /**
     * The same list instance the adapter renders. Row positions follow the order in which
     * populateSettingItems adds items.
     */
    private List<SettingsItem> mSettingsItems;
    RecyclerView mRecyclerView;
    Toolbar toolbar;
    /**
     * Set in onAttach and cleared in onDetach. Every find helper and dialog builder reads it.
     */
    Context fragmentContext;
    private static final String TAG = "SettingsFragment";

    /**
     * The host activity, which is told about each change so it can react.
     */
    SettingsChangedCommunicator settingsChangedCommunicator;
    private MaterialDialog mGDPRDialog;
    /**
     * Static, so every instance shares it, and it is set from outside through isTransitioning.
     * While it is true, the toolbar's back arrow does nothing.
     */
    static boolean transition = false;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The toolbar is installed first. The list is then built from resource strings, which
        // needs the context saved in onAttach.
        setToolbar(view);

        mRecyclerView = view.findViewById(R.id.rv_settings);
        mSettingsItems = new ArrayList<>();
        populateSettingItems();
        setupSettingsRecyclerView();
    }

    private void setToolbar(View view) {
        // Makes this screen's toolbar the activity's action bar, with an up arrow. onDestroyView
        // removes it again.
        toolbar = view.findViewById(R.id.toolbar);
        ((TunerActivity) getActivity()).setSupportActionBar(toolbar);
        ((TunerActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(v -> {
                    if (!transition) {
                        getActivity().onBackPressed();
                    }
                }
        );
    }

    @Override
    public void onSettingClick(final String constant) {
        // Called for every tapped row before dispatch, including rows that only open a dialog the
        // user may cancel.
        settingsChangedCommunicator.settingsChanged();

        switch (constant) {
            case "KEY_CAVAQUINHO_TUNING":
                showTuningDialog();
                break;
            case "language":
                showLanguageDialog();
                break;
            // Switch rows flip the stored boolean here, so each tap must reach this method exactly
            // once. This is why SettingsAdapter drops calls made during layout.
            case "KEY_AUTO_TUNING":
                UserSettings.get().invertAutoTuningDefault();
                settingsChangedCommunicator.onDefaultAutoTuneChanged();
                break;
            case "KEY_LEFT_HAND_MODE":
                UserSettings.get().invertLeftHandMode();
                settingsChangedCommunicator.onLeftHandModeChanged();
                break;

            case "KEY_NOTATION_SYSTEM":
                showNotationSystemDialog();
                break;
            case "KEY_DISPLAY_ADDITIONAL_INFO":
                UserSettings.get().invertDisplayAdditionalInfo();
                settingsChangedCommunicator.onDisplayAdditionalInfoChanged();
                break;
            case "KEY_NOTIFICATIONS":
                // The flip happens first, so handleNotificationsEnabledChanged reads the new
                // state.
                NotificationPrefs.get().invertEnableNotifications();
                handleNotificationsEnabledChanged();
                break;
            case "KEY_PRIVACY_POLICY":
                showGDPRDialog();
                break;

            default:
        }

    }

    private void handleNotificationsEnabledChanged() {

        // When notifications are off, all work tagged for notifications is cancelled. When they
        // are on, a fresh request is scheduled.
        if (!NotificationPrefs.get().isNotificationsEnabled()) {
            WorkManager.getInstance(requireContext()).cancelAllWorkByTag(NotificationUtils.TAG_NOTIFICATION_WORK);

        } else {
            scheduleNotification();
        }


    }

    private void scheduleNotification() {
        SLog.d(NotificationPrefs.get().getNotificationRepeatValue(requireContext()));
        String titleToBeNotified = findString(R.string.notification_title);
        String messageToBeNotified = findString(R.string.notification_text);

        // The repeat preference is matched by its position in notifications_values, and that
        // position picks the period in days.
        String[] notificationArray = requireContext().getResources().getStringArray(R.array.notifications_values);
        int arrayIndex = 0;

        String repeatValue = NotificationPrefs.get().getNotificationRepeatValue(requireContext());

        // If the stored value is not in the array, arrayIndex stays 0 and the period is one day.
        for (int i = 0; i < notificationArray.length; i++) {
            if (notificationArray[i].equals(repeatValue)) {
                arrayIndex = i;
                break;
            }
        }

        String period = "";
        // For example, a value equal to the third array entry gives index 2 and the period "30".
        // An index past 2 leaves the period empty.
        switch(arrayIndex) {
            case 0:
                period = "1";
                break;
            case 1:
                period = "7";
                break;
            case 2:
                period = "30";
                break;
            default:
        }

        Data inputData = new Data.Builder()
                .putString(NotificationUtils.KEY_NOTIFICATION_TITLE, titleToBeNotified)
                .putString(NotificationUtils.KEY_NOTIFICATION_MESSAGE, messageToBeNotified)
                .putString(NotificationUtils.KEY_NOTIFICATION_PERIOD, period)
                .build();

        // A one-time request whose first run is delayed by the milliseconds
        // NotificationUtils.scheduleFirstNotification returns. The title, message and period reach
        // NotificationWorker as input data.
        OneTimeWorkRequest periodicNotificationWorkRequest = new OneTimeWorkRequest.Builder(NotificationWorker.class)
                .setInitialDelay(NotificationUtils.scheduleFirstNotification(), TimeUnit.MILLISECONDS)
                .setInputData(inputData)
                .addTag(NotificationUtils.TAG_NOTIFICATION_WORK)
                .build();

        // Cancelling by tag before enqueuing leaves only one pending notification request.
        WorkManager.getInstance(requireContext()).cancelAllWorkByTag(NotificationUtils.TAG_NOTIFICATION_WORK);
        WorkManager.getInstance(requireContext()).enqueue(periodicNotificationWorkRequest);

        Log.d(TAG, "scheduleNotification" + NotificationUtils.scheduleFirstNotification());
    }

    /**
     * Render settings via a RecyclerView.
     */
    public void setupSettingsRecyclerView() {
        // Passes this fragment as the receiver of clicks, and passes the RecyclerView so the
        // adapter can check whether a layout pass is running.
        mAdapter = new SettingsAdapter(mSettingsItems, this, fragmentContext, mRecyclerView);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(fragmentContext);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(
                requireContext(), DividerItemDecoration.VERTICAL));
    }

    /**
     * Populates the list of settings.
     */
    private void populateSettingItems() {
        // Clearing first means a repeated call rebuilds the list instead of appending to it. Title
        // rows carry no constant, while the others carry the constant that onSettingClick and the
        // adapter switch on.
        mSettingsItems.clear();
        mSettingsItems.add(SettingsItem.newBuilder()
                .withType(SettingsItem.TYPE_TITLE)
                .withTitle(findString(R.string.general))
                .build());
        mSettingsItems.add(SettingsItem.newBuilder()
                .withType(SettingsItem.TYPE_STANDARD)
                .withTitle(findString(R.string.selectLocalize))
                .withConstant("language")
                .build());

        mSettingsItems.add(SettingsItem.newBuilder()
                .withType(SettingsItem.TYPE_STANDARD)
                .withTitle(findString(R.string.privacy_policy))
                .withConstant("KEY_PRIVACY_POLICY")
                .build());
        mSettingsItems.add(SettingsItem.newBuilder()
                .withType(SettingsItem.TYPE_TITLE)
                .withTitle(findString(R.string.tuning_preferences))
                .build());
        mSettingsItems.add(SettingsItem.newBuilder()
                .withType(SettingsItem.TYPE_STANDARD)
                .withTitle(findString(R.string.defaulttuning))
                .withConstant("KEY_CAVAQUINHO_TUNING")
                .build());
        mSettingsItems.add(SettingsItem.newBuilder()
                .withType(SettingsItem.TYPE_SWITCH)
                .withTitle(findString(R.string.enableautotuning))
                .withConstant("KEY_AUTO_TUNING")
                .build());
        mSettingsItems.add(SettingsItem.newBuilder()
                .withType(SettingsItem.TYPE_SWITCH)
                .withTitle(findString(R.string.displayadditional))
                .withConstant("KEY_DISPLAY_ADDITIONAL_INFO")
                .build());
        mSettingsItems.add(SettingsItem.newBuilder()
                .withType(SettingsItem.TYPE_SWITCH)
                .withTitle(findString(R.string.left_hand_settings))
                .withConstant("KEY_LEFT_HAND_MODE")
                .build());
        mSettingsItems.add(SettingsItem.newBuilder()
                .withType(SettingsItem.TYPE_STANDARD)
                .withTitle(findString(R.string.notation_system))
                .withConstant("KEY_NOTATION_SYSTEM")
                .build());

        mSettingsItems.add(SettingsItem.newBuilder()
                .withType(SettingsItem.TYPE_SWITCH)
                .withTitle(findString(R.string.notification_settings))
                .withConstant("KEY_NOTIFICATIONS")
                .build());




    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.fragmentContext = context;
        // The cast requires the host to be a TunerActivity. Any other host throws
        // ClassCastException here.
        this.settingsChangedCommunicator = (TunerActivity) getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the fragment holds no reference to the activity or its context once detached.
        settingsChangedCommunicator = null;
        fragmentContext = null;
    }

    /**
     * Detach the toolbar from the activity's action bar
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((TunerActivity) getActivity()).setSupportActionBar(null);
    }


    private void showLanguageDialog() {
        // Entries appear in the order of R.array.languages, and the chosen index is stored as the
        // language id. The preselected entry is looked up in R.array.languagesCodes, so both
        // arrays must list the languages in the same order.
        ArrayList<String> languages = new ArrayList<>(Arrays.asList(
                findStringArray(R.array.languages)));

        new MaterialDialog.Builder(fragmentContext)
                .title(R.string.selectLocalize)
                .items(languages)
                .itemsCallbackSingleChoice(
                        getDialogPosition("language"), (dialog, itemView, which, text) -> {
                            // Picking the current language does nothing. Any other choice is
                            // stored and flagged as a settings change, and the app restarts so the
                            // new language takes effect.
                            if (UserSettings.get().getLanguageId() != which) {
                                UserSettings.get().putLanguage(which);
                                App.get().getMemory().setSettingsChanged(true);
                                App.get().restartApplication(requireActivity());
                            }
                            return true;
                        }
                )
                .negativeText(R.string.cancel)
                .show();
    }

    public void showGDPRDialog() {
        // Built on first use and reused afterwards.
        if (mGDPRDialog == null) {
            initializeGDPRDialog();
        }
        mGDPRDialog.show();
    }

    private void showTuningDialog() {
        new MaterialDialog.Builder(fragmentContext)
                .title(R.string.defaulttuning)
                .items(Arrays.asList(Constants.tunings))
                .itemsCallbackSingleChoice(
                        getDialogPosition("KEY_CAVAQUINHO_TUNING"), (dialog, itemView, which, text) -> {
                            // Dialog position 0 is stored but not passed to the activity. Other
                            // positions reach the activity shifted down by one; for example,
                            // position 3 arrives as tuning 2.
                            if (which > 0) {
                                settingsChangedCommunicator.onTuningChanged(which - 1);
                            }

                            UserSettings.get().putTuning(which);
                            // Rebinds the tuning row so it shows the name of the newly stored
                            // tuning.
                            mAdapter.notifySettingChanged("KEY_CAVAQUINHO_TUNING");
                            return true;
                        }
                )
                .negativeText(R.string.cancel)
                .show();
    }



    private void showNotationSystemDialog() {
        ArrayList<String> notationSystems = new ArrayList<>(Arrays.asList(
                findStringArray(R.array.notations)));

        new MaterialDialog.Builder(fragmentContext)
                .title(R.string.notation_system)
                .items(notationSystems)
                .itemsCallbackSingleChoice(
                        getDialogPosition("KEY_NOTATION_SYSTEM"), (dialog, itemView, which, text) -> {
                            // Only a different choice is stored, shown in the row and passed to
                            // the activity.
                            if (UserSettings.get().getNotationSystem() != which) {
                                UserSettings.get().putNotationSystem(which);
                                mAdapter.notifySettingChanged("KEY_NOTATION_SYSTEM");
                                settingsChangedCommunicator.onNotationSystemChanged();
                            }
                            return true;
                        }
                )
                .negativeText(R.string.cancel)
                .show();
    }

    /**
     * Searches for a string within a String[] returning its position
     */
    private int getPosition(String string, String[] array) {
        // Returns the index of the first exact match, or -1 when the string is absent.
        for (int i = 0; i < array.length; i++) {
            if (array[i].equals(string)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Get the position of the current setting selected
     */
    private int getDialogPosition(String constant) {
        // Gives the index each dialog preselects. Tuning uses the stored tuning only when a
        // favorite tuning exists, and 0 otherwise. Language and notation look up the stored value
        // in the matching resource array and give -1 when it is not there. Unknown constants also
        // give -1.
        switch (constant) {
            case "KEY_CAVAQUINHO_TUNING":
                return TuningPrefs.get().haveFavoriteTuning() ? UserSettings.get().getTuning() : 0;
            case "language":
                return getPosition(UserSettings.get().getLanguage(),
                        findStringArray(R.array.languagesCodes));
            case "KEY_NOTATION_SYSTEM":
                return getPosition(UserSettings.get().getNotationSystemName(fragmentContext),
                        findStringArray(R.array.notations));
            default:
        }
        return -1;
    }

    private void initializeGDPRDialog() {
        mGDPRDialog = Helper.getGDPRDialog(fragmentContext).build();
        View customView = mGDPRDialog.getCustomView();
        TextView privacyPolicyLink = customView.findViewById(R.id.privacy_policy_content);
        TextView declinePrivacyPolicy = customView.findViewById(R.id.privacy_policy_decline);
        TextView closePrivacyPolicy = customView.findViewById(R.id.privacy_policy_close_app);
        TextView acceptPrivacyPolicy = customView.findViewById(R.id.privacy_policy_accept);

        // One listener serves all four views and branches on the clicked view's id. A tap on the
        // link view falls to default and does nothing.
        View.OnClickListener onClickListener = view -> {
            switch (view.getId()) {
                case R.id.privacy_policy_accept:
                    App.get().confirmGdprConsent();
                    mGDPRDialog.dismiss();
                    // User accepted GDPR
                    break;
                case R.id.privacy_policy_close_app:
                case R.id.privacy_policy_decline:

                    // Declining or closing records the refusal and finishes all activities in this
                    // task, then System.exit ends the process.
                    App.get().getMemory().setGDPRCanceled();
                    mGDPRDialog.dismiss();

                    getActivity().finishAffinity();
                    System.exit(0);

                    // User declined GDPR, close app
                    break;
                default:
            }
        };

        privacyPolicyLink.setOnClickListener(onClickListener);
        declinePrivacyPolicy.setOnClickListener(onClickListener);
        acceptPrivacyPolicy.setOnClickListener(onClickListener);
        closePrivacyPolicy.setOnClickListener(onClickListener);

        mGDPRDialog.show();
    }

    public int findDrawableId(String drawable) {
        // Looks up a drawable by its resource name. getIdentifier returns 0 when no resource has
        // that name.
        return fragmentContext.getResources().getIdentifier(drawable,
                "drawable", fragmentContext.getPackageName()
        );
    }

    public Drawable findDrawable(int id) {
        return ContextCompat.getDrawable(fragmentContext, id);

    }

    /**
     * Works only while the fragment is attached, because fragmentContext is null after onDetach.
     */
    public String findString(int id) {
        return fragmentContext.getResources().getString(id);
    }

    public String findString(int id, Object... variables) {
        return fragmentContext.getResources().getString(id, variables);
    }

    public String[] findStringArray(int id) {
        return fragmentContext.getResources().getStringArray(id);
    }


    /**
     * Sets the flag that the toolbar's back handler checks.
     */
    public static void isTransitioning(boolean transitioning) {
        transition = transitioning;
    }





}
