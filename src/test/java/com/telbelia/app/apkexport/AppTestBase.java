/*
 * Gives the Robolectric tests a simulated device whose background work runs only when a test asks.
 * resetProcess clears the static state that AppRepository and Main keep, since statics outlive
 * each test in the shared JVM. Work that AsyncTask would run goes to a paused executor, so loading
 * apps or copying files needs runTasks; the helpers that click rows or menu items call it
 * themselves. Row helpers count positions in the sorted, filtered list.
 */
package com.telbelia.app.apkexport;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The device's part: installed apps with APK files, the launcher's start, and the worker threads run step by step. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase
{
    /**
     * Holds submitted tasks until runAll is called; nothing here runs on its own.
     */
    final PausedExecutorService executor = new PausedExecutorService();
    ActivityController<Main> controller;
    Main main;

    @Before
    public void setUpDevice()
    {
        resetProcess();
        // Set in @Before, so the override is in place before any activity starts.
        ShadowPausedAsyncTask.overrideExecutor(executor);
    }

    /** What a new process starts with. */
    static void resetProcess()
    {
        // Without this, a test would see the apps, filter, query and receiver left by the previous
        // test. A null receiver also lets register install a fresh one.
        AppRepository.cache.clear();
        AppRepository.apps.clear();
        AppRepository.filter = 1;
        AppRepository.searchQuery = "";
        AppRepository.receiver = null;
        Main.infoDialog = null;
        Main.selectedApp = null;
    }

    /** Installs an app; its APK file, when it has one, holds a line with its package name. */
    static File installApp(String packageName, String label, int flags, boolean enabled, boolean withApk) throws IOException
    {
        File apk = new File(RuntimeEnvironment.getApplication().getFilesDir(), packageName + ".apk");

        // When withApk is false, the path is still recorded as sourceDir, but nothing is written
        // there.
        if (withApk)
        {
            try (FileOutputStream out = new FileOutputStream(apk))
            {
                out.write(("APK of " + packageName).getBytes(StandardCharsets.UTF_8));
            }
        }

        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Every app has version 1.0, so saved files are named after the label plus 1.0.apk.
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        info.applicationInfo.enabled = enabled;
        info.applicationInfo.sourceDir = apk.getPath();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        return apk;
    }

    static void sendPackageBroadcast(String action, String packageName)
    {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action, Uri.parse("package:" + packageName)));
        // Idling the main looper delivers the broadcast to registered receivers before the method
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app as the launcher does, without letting the first load run. */
    void startMain()
    {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.telbelia.app.apkexport");
        controller = Robolectric.buildActivity(Main.class, launch).setup();
        main = controller.get();
    }

    void launch()
    {
        startMain();
        runTasks();
    }

    /** Runs the worker threads' tasks and the main thread until both are idle. */
    void runTasks()
    {
        // The loop repeats because a finished task posts its result to the main looper, which may
        // submit new tasks. It stops once a pass runs none.
        do
            shadowOf(Looper.getMainLooper()).idle();
        while (executor.runAll() > 0);
    }

    List<String> shownNames()
    {
        ListView list = main.findViewById(R.id.appListView);
        List<String> names = new ArrayList<>();

        for (int i = 0; i < list.getCount(); i++)
            names.add(((AppInfo) list.getItemAtPosition(i)).getAppName());

        return names;
    }

    /** Clicks a menu button and returns its popup menu. */
    PopupMenu openMenu(int buttonId)
    {
        main.findViewById(buttonId).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    void chooseMenuItem(int buttonId, int itemId)
    {
        PopupMenu popup = openMenu(buttonId);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        runTasks();
    }

    void clickRow(int position)
    {
        ListView list = main.findViewById(R.id.appListView);
        // A null view is passed, so the item click listener gets only the position and id.
        list.performItemClick(null, position, position);
        runTasks();
    }

    void longPressRow(int position)
    {
        ListView list = main.findViewById(R.id.appListView);
        // Calls the long-click listener directly and, unlike clickRow, does not run tasks
        // afterwards.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
    }

    static String text(View root, int id)
    {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
