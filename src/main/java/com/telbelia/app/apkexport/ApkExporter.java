/*
 * Copies the APK files of a list of installed apps one at a time while a progress dialog shows
 * each app's name and progress. start shows the dialog and begins the first copy. FileUtils
 * reports back through onProgress and onFinished, and onFinished starts the next copy, so only one
 * copy runs at a time. The index field walks the apps array, and the listener hears once, after
 * the last copy or the first failure.
 */
package com.telbelia.app.apkexport;

import com.telbelia.app.apkexport.ui.ProgressDialogView;
import com.telbelia.fileutil.FileUtils;

import java.io.File;

/**
 * Copies the APK files of apps one after another: mode 0 into the save folder, mode 1 into the cache folder for sharing.
 */
public class ApkExporter implements FileUtils.ProgressListener
{
    public interface ExportListener
    {
        void onExportFinished(ApkExporter exporter, boolean ok);
    }

    final AppInfo[] apps;
    final int mode;
    final File[] outputFiles;
    ExportListener listener;
    ProgressDialogView progressDialog;
    /**
     * Position of the app being copied; it advances only in onFinished after a successful copy.
     */
    int index;

    public ApkExporter(final AppInfo[] apps, final int mode)
    {
        this.apps = apps;
        this.mode = mode;
        outputFiles = new File[apps.length];
    }

    public void setListener(final ExportListener listener)
    {
        this.listener = listener;
    }

    public File[] getOutputFiles()
    {
        return outputFiles;
    }

    public int getMode()
    {
        return mode;
    }

    public void start()
    {
        String title = AppContext.activity.getString(mode == 0 ? R.string.save_apk : R.string.share_apk);
        progressDialog = new ProgressDialogView(AppContext.activity, title, R.layout.progress_dialog);
        progressDialog.show();
        copyNext();
    }

    void copyNext()
    {
        // start needs at least one app, because index 0 is read without a length check.
        AppInfo app = apps[index];
        // Example: Maps at version 1.0 becomes Maps 1.0.apk. Two apps with the same label and
        // version get the same file name.
        String name = FileUtils.sanitizeFileName(app.getAppName() + " " + app.getVersionName(), "_") + ".apk";
        File file = mode == 0 ? AppContext.getSaveDirectory(name) : new File(AppContext.context.getCacheDir(), name);
        FileUtils.ensureParentDirs(file);
        outputFiles[index] = file;
        progressDialog.setDescription(app.getAppName());
        progressDialog.setProgress(0);
        FileUtils.copyFile(new File(app.apkPath), file, this);
    }

    @Override
    public void onProgress(final float value)
    {
        progressDialog.setProgress(value);
    }

    @Override
    public void onFinished(final boolean ok)
    {
        // A failed copy ends the batch at once, and the outputFiles entries of later apps stay
        // null.
        if (ok && ++index < apps.length)
        {
            copyNext();
            return;
        }

        progressDialog.dismiss();

        if (listener != null)
            listener.onExportFinished(this, ok);
    }
}
