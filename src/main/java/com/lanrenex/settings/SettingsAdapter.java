/*
 * Renders the settings list as rows in three layouts, chosen by each SettingsItem's type: section
 * titles, rows that show a current value, and rows with a switch. Value and switch rows send the
 * item's constant to the SettingsCommunicator when tapped. The communicator changes the stored
 * setting and calls notifySettingChanged, which makes RecyclerView rebind that row so it re-reads
 * the stored value from UserSettings or NotificationPrefs. Holders are recycled, so every bindData
 * call rewrites the views and listeners it relies on.
 */
package com.lanrenex.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.lanrenex.R;
import com.lanrenex.notification.NotificationPrefs;

import java.util.List;

public class SettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The list is kept as passed in, so the caller and this adapter share the same items and
     * positions.
     */
    List<SettingsItem> mItems;
    /**
     * Consulted only through isComputingLayout, to tell switch changes made during binding from
     * user taps.
     */
    RecyclerView mRecyclerView;
    /**
     * Used to resolve the localized language and notation names shown on value rows.
     */
    Context mContext;
    SettingsCommunicator mSettingsCommunicator;


    public SettingsAdapter(
            List<SettingsItem> list,
            SettingsCommunicator settingsCommunicator,
            Context context,
            RecyclerView recyclerView) {
        mItems = list;
        mSettingsCommunicator = settingsCommunicator;
        mContext = context;
        mRecyclerView = recyclerView;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type comes from getItemViewType, which is the item's own type, so each position
        // gets the layout its item declares. Any other type yields no holder.
        switch (viewType) {
            case SettingsItem.TYPE_TITLE:
                return new TitleViewHolder(
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.item_settings_title, parent, false)
                );
            case SettingsItem.TYPE_STANDARD:
                return new StandardViewHolder(
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.item_settings_standard, parent, false)
                );
            case SettingsItem.TYPE_SWITCH:
                return new SwitchViewHolder(
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.item_settings_switch, parent, false)
                );
            default:
        }

        // Unknown view type
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Value and switch rows need their subclass bindData to fill their extra views, while
        // titles only need the title text from the base class. The casts hold because
        // onCreateViewHolder built each holder from the same item type.
        if (getItemViewType(position) == SettingsItem.TYPE_STANDARD || getItemViewType(position) == SettingsItem.TYPE_SWITCH) {
            if (getItemViewType(position) == SettingsItem.TYPE_STANDARD) {
                ((StandardViewHolder) holder).bindData(mItems.get(position));
            } else if (getItemViewType(position) == SettingsItem.TYPE_SWITCH) {
                ((SwitchViewHolder) holder).bindData(mItems.get(position));
            }
        } else {
            ((ParentViewHolder) holder).bindData(mItems.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        return mItems.get(position).getType();
    }

    /**
     * Scans the list in order for the first item with the given constant. If none matches, it
     * returns 0, so the first row is the one refreshed.
     */
    private int getSettingPosition(String constant) {
        int position = 0;
        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i).getConstant().equals(constant)) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * Rebinds the row so it shows the value the caller has just stored.
     */
    public void notifySettingChanged(String constant) {
        int position = getSettingPosition(constant);
        notifyItemChanged(position);
    }



    /**
     * A row whose switch mirrors a boolean preference. A tap on the row and a tap on the switch
     * both end in clickSwitch.
     */
    class SwitchViewHolder extends ParentViewHolder {
        SettingsItem mSettingsItem;
        SwitchCompat mSwitch;
        ConstraintLayout mRoot;
        TextView mSettingsSelected;
        TextView mProLabel;

        SwitchViewHolder(View itemView) {
            super(itemView);
            mRoot = itemView.findViewById(R.id.root);
            mSwitch = itemView.findViewById(R.id.settings_switch);
            mProLabel = itemView.findViewById(R.id.pro_label);
            mSettingsSelected = itemView.findViewById(R.id.settings_selected);

            // Tapping anywhere on the row flips the switch, which fires the change listener set in
            // bindData, so row taps and switch taps take the same path.
            mRoot.setOnClickListener(view -> mSwitch.setChecked(!mSwitch.isChecked()));

            // Clearing and then setting the title's selected state restarts whatever the title
            // layout ties to selection. The long press is consumed.
            mRoot.setOnLongClickListener(v -> {
                mTitle.setSelected(false);
                mTitle.setSelected(true);
                return true;
            });
        }

        // Method that will update our ViewHolder
        @Override
        public void bindData(SettingsItem settingsItem) {
            // The base call sets the title. This class also keeps its own mSettingsItem, which
            // hides the parent's field, so it is assigned here as well.
            super.bindData(settingsItem);
            mSettingsItem = settingsItem;
            mSettingsSelected.setText(settingsItem.getDescription());

            String constant = settingsItem.getConstant();
            switch (constant) {
                case "KEY_AUTO_TUNING":
                    mProLabel.setVisibility(View.VISIBLE);
                    // Setting the switch here can fire the listener left from this holder's
                    // previous binding. clickSwitch ignores that call because the RecyclerView is
                    // computing layout during binding.
                    mSwitch.setChecked(UserSettings.get().getAutoTuningDefault());
                    break;
                case "KEY_LEFT_HAND_MODE":
                    mProLabel.setVisibility(View.GONE);
                    mSwitch.setChecked(UserSettings.get().getLeftHandMode());
                    break;
                case "KEY_DISPLAY_ADDITIONAL_INFO":
                    mProLabel.setVisibility(View.GONE);
                    mSwitch.setChecked(UserSettings.get().getDisplayAdditionalInfo());
                    break;
                case "KEY_NOTIFICATIONS":
                    mProLabel.setVisibility(View.GONE);
                    mSwitch.setChecked(NotificationPrefs.get().isNotificationsEnabled());
                default:
            }



            if (mSettingsSelected.getText().equals("")) {
                mSettingsSelected.setVisibility(View.GONE);
            } else {
                mSettingsSelected.setVisibility(View.VISIBLE);
            }



            // Attached after the switch state is set, replacing the listener from any earlier
            // binding of this recycled holder.
            mSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> clickSwitch());
        }

        void clickSwitch() {
            // Only user changes get through. Calls made while RecyclerView lays out and binds rows
            // are dropped, so restoring a switch state does not toggle the stored setting again.
            if (!mRecyclerView.isComputingLayout()) {
                mSettingsCommunicator.onSettingClick(
                        mSettingsItem.getConstant());

                // After the communicator has handled the click, the switch is set to the
                // auto-tuning value now stored, keeping the two in step even when the stored value
                // did not flip.
                if (mSettingsItem.getConstant().equals("KEY_AUTO_TUNING")) {
                    mSwitch.setChecked(UserSettings.get().getAutoTuningDefault());
                }


            }
        }

    }

    /**
     * A row that shows the setting's current value under its title, with the whole row as the tap
     * target.
     */
    class StandardViewHolder extends ParentViewHolder {

        TextView mSettingsSelected;
        RelativeLayout mRoot;

        StandardViewHolder(View itemView) {
            super(itemView);
            mSettingsSelected = itemView.findViewById(R.id.settings_selected);
            mRoot = itemView.findViewById(R.id.root);
            // Reads mSettingsItem at tap time, so a recycled holder reports the item it is bound
            // to now.
            mRoot.setOnClickListener(view -> mSettingsCommunicator.onSettingClick(
                    mSettingsItem.getConstant()
            ));
        }

        @Override
        public void bindData(SettingsItem settingsItem) {
            super.bindData(settingsItem);

            String constant = settingsItem.getConstant();

            // Each known constant gets its current value text. For example, the language row shows
            // the name UserSettings resolves for the stored language.
            switch (constant) {
                case "KEY_CAVAQUINHO_TUNING":
                    mSettingsSelected.setText(UserSettings.get().getTuningName());
                    break;
                case "language":
                    mSettingsSelected.setText(UserSettings.get().getLanguageName(mContext));
                    break;
                case "KEY_NOTATION_SYSTEM":
                    mSettingsSelected.setText(UserSettings.get().getNotationSystemName(mContext));
                    break;
                case "KEY_PRIVACY_POLICY":
                    mSettingsSelected.setText(settingsItem.getDescription());
                    break;
                default:
            }

            // Hides the value line when it is empty, so the title is not followed by a blank line.
            if (mSettingsSelected.getText().equals("")) {
                mSettingsSelected.setVisibility(View.GONE);
            } else {
                mSettingsSelected.setVisibility(View.VISIBLE);
            }

            // Disabled rows are dimmed to 30% opacity and made non-clickable, so their tap
            // listener cannot reach the communicator.
            if (settingsItem.isEnabled()) {
                mSettingsSelected.setAlpha(1);
                mRoot.setClickable(true);
                mRoot.setFocusable(true);
            } else {
                mSettingsSelected.setAlpha(0.3f);
                mRoot.setClickable(false);
                mRoot.setFocusable(false);
            }


        }
    }

    /**
     * A section header, which needs nothing beyond the title text set by the base bindData.
     */
    static class TitleViewHolder extends ParentViewHolder {
        TitleViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Base for every row. Each row layout must contain R.id.settings_title, which is looked up
     * once per holder.
     */
    abstract static class ParentViewHolder extends RecyclerView.ViewHolder {
        TextView mTitle;
        SettingsItem mSettingsItem;

        ParentViewHolder(View itemView) {
            super(itemView);
            mTitle = itemView.findViewById(R.id.settings_title);

        }

        public void bindData(SettingsItem settingsItem) {
            // Stored before anything else so that click listeners read the item currently bound.
            mSettingsItem = settingsItem;
            mTitle.setText(settingsItem.getTitle());
            if (settingsItem.isEnabled()) {
                mTitle.setAlpha(1);
            } else {
                mTitle.setAlpha(0.3f);
            }
        }
    }
}
