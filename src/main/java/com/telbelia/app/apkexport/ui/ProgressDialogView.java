/*
 * Wraps a non-cancelable AlertDialog around an inflated layout that holds a title, a description
 * and a progress bar. Callers show it, push fractional progress and text updates, and then dismiss
 * it.
 */
package com.telbelia.app.apkexport.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telbelia.app.apkexport.R;

public class ProgressDialogView {

    AlertDialog dialog;
    View contentView;
    TextView titleView, descriptionView;
    ProgressBar progressBar;

    /**
     * resId must name a layout with views titled titleLabel, descriptionLabel and progressBar.
     * Otherwise findViewById returns null and the calls that follow throw.
     */
    public ProgressDialogView(Context context, String title, int resId) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(resId, null);

        titleView = contentView.findViewById(R.id.titleLabel);
        descriptionView = contentView.findViewById(R.id.descriptionLabel);
        progressBar = contentView.findViewById(R.id.progressBar);
        // A max of 100 lets setProgress turn a fraction into a percentage.
        progressBar.setMax(100);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Back presses and outside touches won't close the dialog, so only dismiss removes it.
        builder.setCancelable(false);
        titleView.setText(title);
        builder.setView(contentView);
        dialog = builder.create();
    }

    public void show() {
        dialog.show();
    }

    public void setProgress(float fraction) {
        // fraction is meant to be in 0..1, and the cast truncates: 0.257 becomes 25.7 and then 25.
        progressBar.setProgress((int)(fraction * 100));
    }

    public void setDescription(String description) {
        descriptionView.setText(description);
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
