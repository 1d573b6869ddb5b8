/*
 * Takes a snapshot of one installed package's label, version, package name, APK path and icon, and
 * assigns it exactly one kind with a display color. The kind is a single bit, so AppRepository can
 * match it against a bitmask filter.
 */
package com.telbelia.app.apkexport;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.io.File;

public class AppInfo
{
    final String appName;
    final String versionName;
    final String packageName;
    final String apkPath;
    final Drawable icon;
    final int type;
    final int typeColor;

    AppInfo(final Context context, final PackageInfo info)
    {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo ai = info.applicationInfo;
        appName = ai.loadLabel(pm).toString();
        versionName = info.versionName;
        packageName = info.packageName;
        apkPath = ai.sourceDir;
        icon = ai.loadIcon(pm);

        // The checks run in priority order. A disabled app is kind 8 whatever its flags. An
        // updated system app also carries FLAG_SYSTEM, yet it is kind 4 rather than 2.
        if (!ai.enabled)
            type = 8;
        else if ((ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)
            type = 4;
        else if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
            type = 2;
        else
            type = 1;

        int[] colors = new int[] {R.color.user_app, R.color.system_app, R.color.updated_app, R.color.disabled_app};
        // The bit's position picks the color: kind 4 has two trailing zeros, which gives
        // colors[2], updated_app.
        typeColor = context.getResources().getColor(colors[Integer.numberOfTrailingZeros(type)]);
    }

    public String getAppName()
    {
        return appName;
    }

    public String getVersionName()
    {
        return versionName;
    }

    public String getPackageName()
    {
        return packageName;
    }

    public long getSize()
    {
        // The size is read from disk on each call; a missing APK file gives 0.
        return new File(apkPath).length();
    }

    public Drawable getIcon()
    {
        return icon;
    }

    public int getTypeColor()
    {
        return typeColor;
    }
}
