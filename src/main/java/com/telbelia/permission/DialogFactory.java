/*
 * Builds, without showing, a two-button confirmation dialog from the given texts and click
 * handlers.
 */
package com.telbelia.permission;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogFactory {

    public static AlertDialog createConfirmDialog(Context context, String title, String message, String positive, String negative,
                                                  DialogInterface.OnClickListener onPositive, DialogInterface.OnClickListener onNegative) {
        // A null handler still leaves its button dismissing the dialog when clicked.
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive, onPositive)
                .setNegativeButton(negative, onNegative)
                .create();
    }
}
