package com.brimetia.common;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * OK button of an error dialog: finishes the activity that it was given.
 */
public class ErrorDialogListener implements DialogInterface.OnClickListener
{
    private final Activity activity;

    /**
     * Keeps the activity so the dialog's button can end it.
     */
    public ErrorDialogListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The button index is ignored: any button this listener is set on finishes the activity.
        activity.finish();
    }
}
