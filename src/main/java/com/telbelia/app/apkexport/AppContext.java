/*
 * Holds the process-wide context and activity that other code reaches statically, and builds the
 * store, settings and save-folder targets.
 */
package com.telbelia.app.apkexport;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;

public class AppContext
{
    /**
     * Both fields must be assigned before use. openAppSettings relies on activity, and openStore
     * uses the context passed in.
     */
    public static Context context;
    public static Activity activity;

    public static void openStore(final Context context, final String packageName)
    {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
    }

    public static void openAppSettings(final String packageName)
    {
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName)));
    }

    /**
     * The folder that saved APK files go to, or the file of that name in it.
     */
    public static File getSaveDirectory(final String fileName)
    {
        // The folder is not created here; ApkExporter calls ensureParentDirs before copying into
        // it.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ApkExport");
        return fileName == null ? dir : new File(dir, fileName);
    }
}
