/*
 * Working replacement for com.afollestad.materialdialogs.MaterialDialog (0.9 API), whose served
 * build needs the old support library that no registry here serves. It builds a real dialog with
 * the members this app calls: a title, a single-choice list with its preselected row and callback,
 * a negative button, a custom view, and the cancel and dismiss switches.
 */
package com.afollestad.materialdialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MaterialDialog extends Dialog {

    public interface ListCallbackSingleChoice {
        /** Returning true lets the dialog close (when auto-dismiss is on). */
        boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text);
    }

    private final View customView;

    /**
     * Lays out plain platform widgets with no theme colors or styled button bar, unlike the
     * library, which builds the dialog from its own themed layouts.
     */
    private MaterialDialog(final Builder builder) {
        super(builder.context);
        setCancelable(builder.cancelable);
        setCanceledOnTouchOutside(builder.canceledOnTouchOutside);
        Context context = builder.context;
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        if (builder.title != null) {
            TextView title = new TextView(context);
            title.setText(builder.title);
            title.setTextSize(20);
            title.setPadding(pad, pad, pad, pad / 2);
            root.addView(title);
        }

        if (builder.customViewRes != 0) {
            View inflated = LayoutInflater.from(context).inflate(builder.customViewRes, root, false);
            customView = inflated;
            if (builder.wrapInScrollView) {
                ScrollView scrollView = new ScrollView(context);
                scrollView.addView(inflated);
                inflated = scrollView;
            }
            root.addView(inflated);
        } else {
            customView = null;
        }

        if (builder.items != null) {
            final ListView list = new ListView(context);
            list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // Uses the stock platform single-choice row, not the library's own list row layout.
            list.setAdapter(new ArrayAdapter<>(context,
                    android.R.layout.simple_list_item_single_choice, builder.items));
            if (builder.selectedIndex >= 0) {
                list.setItemChecked(builder.selectedIndex, true);
            }
            list.setOnItemClickListener((parent, view, position, id) -> {
                boolean allowDismiss = builder.singleChoiceCallback == null
                        || builder.singleChoiceCallback.onSelection(
                        this, view, position, builder.items.get(position));
                if (allowDismiss && builder.autoDismiss) {
                    dismiss();
                }
            });
            root.addView(list, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        }

        if (builder.negativeText != null) {
            // A plain full-width platform Button added below the content, where the library shows
            // a text-style action button in its button row.
            Button negative = new Button(context);
            negative.setText(builder.negativeText);
            negative.setOnClickListener(v -> {
                if (builder.autoDismiss) {
                    dismiss();
                }
            });
            root.addView(negative);
        }
        setContentView(root);
    }

    public View getCustomView() {
        return customView;
    }

    public static class Builder {
        private final Context context;
        private CharSequence title;
        private List<CharSequence> items;
        private int selectedIndex = -1;
        private ListCallbackSingleChoice singleChoiceCallback;
        private CharSequence negativeText;
        private int customViewRes;
        private boolean wrapInScrollView;
        private boolean autoDismiss = true;
        private boolean cancelable = true;
        private boolean canceledOnTouchOutside = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(int titleRes) {
            title = context.getText(titleRes);
            return this;
        }

        public Builder items(Collection<?> collection) {
            items = new ArrayList<>();
            for (Object item : collection) {
                items.add(String.valueOf(item));
            }
            return this;
        }

        public Builder itemsCallbackSingleChoice(int selectedIndex, ListCallbackSingleChoice callback) {
            this.selectedIndex = selectedIndex;
            this.singleChoiceCallback = callback;
            return this;
        }

        public Builder negativeText(int textRes) {
            negativeText = context.getText(textRes);
            return this;
        }

        public Builder customView(int layoutRes, boolean wrapInScrollView) {
            this.customViewRes = layoutRes;
            this.wrapInScrollView = wrapInScrollView;
            return this;
        }

        public Builder autoDismiss(boolean autoDismiss) {
            this.autoDismiss = autoDismiss;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder canceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        public MaterialDialog build() {
            return new MaterialDialog(this);
        }

        public MaterialDialog show() {
            MaterialDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }
}
