/*
 * Click listener holding a settings activity and, on each click, asking it to show its
 * server-selection dialog.
 */
package com.fentenex.moovz.moovz;

import android.view.View;

class ShowServerDialogListener implements View.OnClickListener {

    final ProfileSettingsActivity activity;

    ShowServerDialogListener(ProfileSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.showServerDialog();
    }
}
