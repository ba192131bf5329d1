/*
 * Shows a tunings list in a dialog held in a static field. Each showTuningsDialog call rebuilds
 * the dialog through initTuningsDialog, then binds the adapter and scrolls before showing.
 * hideTuningDialog dismisses whichever instance is current, but only if it is showing.
 */
package com.lanrenex.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lanrenex.R;
import com.lanrenex.adapters.TuningAdapter;
import com.lanrenex.util.Helper;
import com.l4digital.fastscroll.FastScrollRecyclerView;

public class Dialogs {

    public static MaterialDialog tuningDialog;

    public static void initTuningsDialog(Context context) {
        tuningDialog = new MaterialDialog.Builder(context)
                .canceledOnTouchOutside(true)
                .customView(R.layout.dialog_tunings, false)
                .build();
        // A transparent window background lets the custom layout supply its own background.
        tuningDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        // This is half the screen height after a 52 dp top offset. For example, a 2000 px screen
        // at density 2 gives (2000 - 104) / 2 = 948.
        int height = (Resources.getSystem().getDisplayMetrics().heightPixels - Helper.dpToPx(52)) / 2;
        int width = Resources.getSystem().getDisplayMetrics().widthPixels - Helper.dpToPx(108);

        Window window = tuningDialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.width = width;
        wlp.height = height;

        wlp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // This is the same 52 dp that was taken off the height, so the dialog starts just below
        // that band.
        wlp.y = Helper.dpToPx(52);
        window.setAttributes(wlp);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

    }

    public static void showTuningsDialog(Activity activity, TuningAdapter adapter, int selected) {
        initTuningsDialog(activity);

        FastScrollRecyclerView recyclerView = tuningDialog.findViewById(R.id.tuningsRecyclerView);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.scrollToPosition(selected - 1);
        tuningDialog.show();
    }

    public static void hideTuningDialog() {
        if (tuningDialog != null && tuningDialog.isShowing()) {
            tuningDialog.dismiss();
        }
    }
}
