/*
 * Keeps two static lists shared across the process: cache holds every installed app, and apps
 * holds the filtered, sorted subset the UI shows. loadAll fills cache from the package manager,
 * and the receiver set up by register patches cache as packages are added, removed or changed.
 * Every change ends in refilter, which rebuilds apps from cache, the filter bitmask and the search
 * query; notifyChange then tells the single change listener. register returns early once a
 * receiver exists, so creating the activity again does not add a second receiver.
 */
package com.telbelia.app.apkexport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class AppRepository
{
    public interface AppChangeListener
    {
        void onPackageChanged(String action, String packageName);
    }

    public interface AppLoadListener
    {
        void onProgress(int pos, int total, AppInfo app);
    }

    public final static List<AppInfo> apps = new ArrayList<>();
    public final static List<AppInfo> cache = new ArrayList<>();

    /**
     * Bitmask of AppInfo kinds: 1 user, 2 system, 4 updated system, 8 disabled. The default 1
     * shows user apps only.
     */
    static int filter = 1;
    static String searchQuery = "";
    static AppChangeListener changeListener;
    static BroadcastReceiver receiver;

    public static void setFilter(final int value)
    {
        filter = value;
        refilter();
        notifyChange(null, null);
    }

    public static int getFilter()
    {
        return filter;
    }

    public static void setFilterFlag(final int flag, final boolean value)
    {
        // Example: filter 1 with flag 4 set gives 5, and clearing 4 again gives 1 & ~4 = 1.
        setFilter(value ? filter | flag : filter & ~flag);
    }

    public static void setSearchQuery(final String query)
    {
        searchQuery = query;
        // Only the list is rebuilt here; the change listener is not called.
        refilter();
    }

    public static String getSearchQuery()
    {
        return searchQuery;
    }

    public static void setChangeListener(final AppChangeListener listener)
    {
        changeListener = listener;
    }

    public static AppInfo findApp(final String packageName)
    {
        // Searches cache rather than apps, so a package hidden by the filter is still found.
        // Returns null when the package is not cached.
        for (AppInfo app : cache)
        {
            if (app.getPackageName().equals(packageName))
                return app;
        }

        return null;
    }

    public static void loadAll(final Context context, final AppLoadListener listener)
    {
        List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
        ArrayList<AppInfo> loaded = new ArrayList<>(packages.size());

        for (int i = 0; i < packages.size(); i++)
        {
            AppInfo app = new AppInfo(context, packages.get(i));
            loaded.add(app);

            if (listener != null)
                listener.onProgress(i + 1, packages.size(), app);
        }

        // cache is replaced only after every package has been read, so an exception during loading
        // leaves the previous cache in place.
        cache.clear();
        cache.addAll(loaded);

        // a reload that shows the same apps keeps the list's choices
        if (refilter())
            notifyChange(null, null);
    }

    public static void register(final Context context)
    {
        if (receiver != null)
            return;

        receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(final Context context, final Intent intent)
            {
                String packageName = intent.getData().getSchemeSpecificPart();
                // When the package was not cached, findApp gives null. remove then changes
                // nothing, because cache never holds null.
                cache.remove(findApp(packageName));

                if (!Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction()))
                {
                    try
                    {
                        // Added and changed packages are read again. If the package is already
                        // gone, the lookup throws and the app stays out of cache.
                        cache.add(new AppInfo(context, context.getPackageManager().getPackageInfo(packageName, 0)));
                    }
                    catch (PackageManager.NameNotFoundException ignored)
                    {
                    }
                }

                refilter();
                notifyChange(intent.getAction(), packageName);
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        intentFilter.addDataScheme("package");
        // Registered on the application context, so the receiver outlives any single activity.
        context.getApplicationContext().registerReceiver(receiver, intentFilter);
    }

    static void notifyChange(final String action, final String packageName)
    {
        if (changeListener != null)
            changeListener.onPackageChanged(action, packageName);
    }

    /**
     * Rebuilds apps from the cache, the filter and the search query; true when other apps are shown.
     */
    static boolean refilter()
    {
        // An empty query matches every app, since every string contains the empty string.
        String query = searchQuery.toLowerCase(Locale.ROOT);
        ArrayList<AppInfo> shown = new ArrayList<>();

        for (AppInfo app : cache)
        {
            if ((app.type & filter) != 0 && (app.getAppName().toLowerCase(Locale.ROOT).contains(query) || app.getPackageName().toLowerCase(Locale.ROOT).contains(query)))
                shown.add(app);
        }

        Collections.sort(shown, new Comparator<AppInfo>()
        {
            @Override
            public int compare(final AppInfo a, final AppInfo b)
            {
                return a.getAppName().compareToIgnoreCase(b.getAppName());
            }
        });

        // The shown apps count as changed when the count differs or any position holds a different
        // package. Example: old [Maps, Notes] and new [Maps, Notes] give false.
        boolean changed = shown.size() != apps.size();

        for (int i = 0; !changed && i < shown.size(); i++)
            changed = !shown.get(i).getPackageName().equals(apps.get(i).getPackageName());

        apps.clear();
        apps.addAll(shown);
        return changed;
    }
}
