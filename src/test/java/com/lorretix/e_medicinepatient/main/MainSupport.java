package com.lorretix.e_medicinepatient.main;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.shadows.ShadowDialog;

/** What the main-menu tests share: finding a dialog among those shown. */
final class MainSupport
{
    static final int OK = DialogInterface.BUTTON_POSITIVE;

    private MainSupport()
    {
    }

    /** The shown dialog whose message holds the text, or null. */
    static AlertDialog dialog(String text)
    {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
        {
            TextView message = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && message != null && message.getText().toString().contains(text))
                return (AlertDialog) dialog;
        }
        return null;
    }
}
