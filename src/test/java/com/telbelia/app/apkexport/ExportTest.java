/*
 * Checks the export side end to end: saving and sharing single and chosen apps, the storage
 * permission flow, the store, settings and rate links, clearing the cache, the about dialog and a
 * failing copy. Each test installs Maps and Notes, launches Main, then drives rows, dialog buttons
 * and menus through AppTestBase. In the sorted user list, row 0 is APK Export, row 1 Maps and row
 * 2 Notes, unless a test installs more apps. Results are read from copied files, toasts, dialogs
 * and the activities Main starts.
 */
package com.telbelia.app.apkexport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.telbelia.fileutil.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ExportTest extends AppTestBase
{
    /**
     * The APK files written by installApp, which serve as the expected bytes of every copy.
     */
    File mapsApk, notesApk;

    @Before
    public void installApps() throws Exception
    {
        mapsApk = installApp("org.maps", "Maps", 0, true, true);
        notesApk = installApp("com.example.notes", "Notes", 0, true, true);
        // Granted up front so saves go straight to copying; the permission tests deny it again
        // themselves.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Opens the details of the app in that row and clicks one of their buttons. */
    void clickDetailsButton(int row, int buttonId)
    {
        clickRow(row);
        // After the row click, the details dialog is the latest dialog shown.
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
        runTasks();
    }

    /** Answers the last permission request as the system does: denied, or cancelled with no results. */
    void answerPermissionRequest(String[] names, int[] results)
    {
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // Consumes the permission request's own intent, so later assertStarted calls see the next
        // started activity.
        shadowOf(main).getNextStartedActivity();
        // Delivers the answer under the key Activity uses for permission results, with the request
        // code of the last request.
        shadowOf(main).internalCallDispatchActivityResult("@android:requestPermissions:", shadowOf(main).getLastRequestedPermission().requestCode, Activity.RESULT_OK, answer);
    }

    void assertStarted(String action, String uri)
    {
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(action, started.getAction());
        assertEquals(Uri.parse(uri), started.getData());
    }

    static byte[] read(File file) throws Exception
    {
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void saveCopiesTheApkIntoTheSaveFolder() throws Exception
    {
        launch();
        clickDetailsButton(1, R.id.saveAPKButton);
        // Maps at version 1.0 is saved as Maps 1.0.apk.
        File saved = new File(AppContext.getSaveDirectory(null), "Maps 1.0.apk");
        assertArrayEquals(read(mapsApk), read(saved));
        assertEquals("APK saved in " + saved.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        // The progress dialog is the latest dialog, and it is dismissed once the copy ends.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void copyReportsProgressOnTheMainThreadAndFinishes()
    {
        final List<Boolean> onMainThread = new ArrayList<>();
        // Calls the copy directly, without the activity. The listener records whether each
        // progress report arrives on the main thread, then records the ok flag.
        FileUtils.copyFile(mapsApk, new File(RuntimeEnvironment.getApplication().getCacheDir(), "copy.apk"), new FileUtils.ProgressListener()
        {
            public void onProgress(float value)
            {
                onMainThread.add(Looper.myLooper() == Looper.getMainLooper());
            }

            public void onFinished(boolean ok)
            {
                onMainThread.add(ok);
            }
        });
        runTasks();
        // The small file yields a single progress report, so the expected list is one main-thread
        // check followed by a successful finish.
        assertEquals(Arrays.asList(true, true), onMainThread);
    }

    @Test
    public void deniedPermissionAsksAgainOrOpensSettings() throws Exception
    {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch();
        // With a rationale to show, the warning's positive button leads back to saving.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        clickDetailsButton(1, R.id.saveAPKButton);
        answerPermissionRequest(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});

        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.permission_warning_message), shadowOf(warning).getMessage());
        // Granting before the click lets the renewed attempt complete the copy.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runTasks();
        assertArrayEquals(read(mapsApk), read(new File(AppContext.getSaveDirectory(null), "Maps 1.0.apk")));

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without a rationale, the same button opens this app's settings page instead.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        clickDetailsButton(1, R.id.saveAPKButton);
        answerPermissionRequest(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runTasks();
        assertStarted(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package:com.telbelia.app.apkexport");
    }

    @Test
    public void cancelledPermissionRequestShowsTheWarning()
    {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch();
        clickDetailsButton(1, R.id.saveAPKButton);
        // A cancelled request still counts as a refusal, so the same warning appears.
        answerPermissionRequest(new String[0], new int[0]);
        assertEquals(main.getString(R.string.permission_warning_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void shareSendsAContentUriThatServesTheApk() throws Exception
    {
        launch();
        clickDetailsButton(1, R.id.shareAPKButton);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());

        // The stream is a content URI, and reading it through the resolver must give the APK's
        // exact bytes.
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        try (InputStream in = main.getContentResolver().openInputStream(uri))
        {
            assertArrayEquals(read(mapsApk), in.readAllBytes());
        }
    }

    @Test
    public void chosenAppsAreSavedAndSharedTogether() throws Exception
    {
        launch();
        // Long-pressing Maps starts choice mode with Maps chosen; clicking Notes then adds it
        // instead of opening its details.
        longPressRow(1);
        clickRow(2);
        main.findViewById(R.id.multiSaveButton).performClick();
        runTasks();
        assertEquals("2 files saved to " + AppContext.getSaveDirectory(null), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(read(notesApk), read(new File(AppContext.getSaveDirectory(null), "Notes 1.0.apk")));

        // Choice mode is still on after saving, so sharing uses the same two apps.
        main.findViewById(R.id.multiShareButton).performClick();
        runTasks();
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // One content URI per chosen app.
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
    }

    @Test
    public void storeRateAndSettingsOpenTheirPages()
    {
        launch();
        clickDetailsButton(1, R.id.viewStoreButton);
        assertStarted(Intent.ACTION_VIEW, "market://details?id=org.maps");
        // After the store page opens, the details dialog is still the latest dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.appInfoButton).performClick();
        assertStarted(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package:org.maps");

        // Rate us opens this app's own store page.
        chooseMenuItem(R.id.main_menu, R.id.op_rate_us);
        assertStarted(Intent.ACTION_VIEW, "market://details?id=com.telbelia.app.apkexport");
    }

    @Test
    public void clearCacheEmptiesTheCacheFolder() throws Exception
    {
        launch();
        // Sharing copies into the cache folder first, so the folder is not empty before clearing.
        clickDetailsButton(1, R.id.shareAPKButton);
        assertTrue(main.getCacheDir().list().length > 0);
        chooseMenuItem(R.id.main_menu, R.id.op_clear_cache);
        assertEquals(0, main.getCacheDir().list().length);
        assertEquals("Cache cleared", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutShowsNameVersionAndLink()
    {
        launch();
        chooseMenuItem(R.id.main_menu, R.id.op_about);
        Dialog about = ShadowDialog.getLatestDialog();
        assertEquals("APK Export 3.2.4", text(about.getWindow().getDecorView(), R.id.appFullName));
        TextView link = about.findViewById(R.id.hyperlink);
        // The link text carries a URLSpan whose target is the store page.
        URLSpan[] spans = ((android.text.Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class);
        assertEquals("market://details?id=com.telbelia.app.apkexport", spans[0].getURL());
    }

    @Test
    public void unreadableApkEndsInErrorToast() throws Exception
    {
        // Gone has no APK file and sorts between APK Export and Maps, so row 1 is Gone.
        installApp("com.example.gone", "Gone", 0, true, false);
        launch();
        clickDetailsButton(1, R.id.saveAPKButton);
        // The failed copy ends the export with ok false, which shows the error toast and dismisses
        // the progress dialog.
        assertEquals(main.getString(R.string.apk_extract_error), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
