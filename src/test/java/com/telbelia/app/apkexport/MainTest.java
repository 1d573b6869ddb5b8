/*
 * Checks the main screen with installed apps of every kind: Notes and Maps are user apps, Clock is
 * a system app, Phone an updated system app and Radio a disabled app, besides this app itself,
 * listed as APK Export. The tests cover the first load, the simple and advanced filter menus and
 * their saved settings, search, the details dialog and choice mode. They also cover the reaction
 * to package broadcasts and what survives recreation. With the default filter 1 the list is APK
 * Export, Maps, Notes, so row 1 is Maps and row 2 Notes.
 */
package com.telbelia.app.apkexport;

import static android.content.pm.ApplicationInfo.FLAG_SYSTEM;
import static android.content.pm.ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;

import com.telbelia.fileutil.FileUtils;
import com.telbelia.ui.AppEditText;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

public class MainTest extends AppTestBase
{
    @Before
    public void installApps() throws Exception
    {
        installApp("com.example.notes", "Notes", 0, true, true);
        installApp("org.maps", "Maps", 0, true, true);
        installApp("com.example.clock", "Clock", FLAG_SYSTEM, true, true);
        installApp("com.example.phone", "Phone", FLAG_SYSTEM | FLAG_UPDATED_SYSTEM_APP, true, true);
        installApp("com.example.radio", "Radio", 0, false, true);
    }

    @Test
    public void firstStartShowsProgressThenUserApps()
    {
        startMain();
        // The loading dialog is up before any task runs, since startMain leaves the queue
        // untouched.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals("Loading", text(progress.getWindow().getDecorView(), R.id.titleLabel));

        runTasks();
        assertFalse(progress.isShowing());
        assertEquals(100, ((ProgressBar) progress.findViewById(R.id.progressBar)).getProgress());
        // Only user apps are listed: filter 1 leaves out Clock, Phone and Radio.
        assertEquals(Arrays.asList("APK Export", "Maps", "Notes"), shownNames());
    }

    @Test
    public void simpleFilterIsCheckedAppliedAndKept()
    {
        launch();
        Menu menu = openMenu(R.id.filter_menu).getMenu();
        // In simple mode the first item is user apps and the fourth is disabled apps, and the
        // current filter is checked.
        assertEquals(R.id.op_show_user_apps, menu.getItem(0).getItemId());
        assertEquals(R.id.op_show_disabled_apps, menu.getItem(3).getItemId());
        assertTrue(menu.getItem(0).isChecked());

        chooseMenuItem(R.id.filter_menu, R.id.op_show_disabled_apps);
        assertEquals(Arrays.asList("Radio"), shownNames());

        // Destroying the activity and resetting statics stands for a new process. The filter of 8
        // can then come only from saved settings, since resetProcess sets it to 1.
        controller.pause().stop().destroy();
        resetProcess();
        launch();
        assertEquals(8, AppRepository.getFilter());
        assertTrue(openMenu(R.id.filter_menu).getMenu().getItem(3).isChecked());
        assertEquals(Arrays.asList("Radio"), shownNames());
    }

    @Test
    public void advancedModeSwitchesFlagsAndLeavesForNearestSimpleFilter()
    {
        launch();
        chooseMenuItem(R.id.main_menu, R.id.op_advanced_mode);
        // Advanced mode is stored under advanced_mode_pref_key and shown by the checked menu item.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("advanced_mode_pref_key", false));
        assertTrue(openMenu(R.id.main_menu).getMenu().findItem(R.id.op_advanced_mode).isChecked());

        Menu menu = openMenu(R.id.filter_menu).getMenu();
        // In advanced mode the filter menu holds one switch per kind bit; with filter 1, only the
        // user switch is on.
        assertEquals(R.id.op_sw_show_updated_apps, menu.getItem(1).getItemId());
        assertTrue(menu.getItem(0).isChecked());
        assertFalse(menu.getItem(1).isChecked());

        chooseMenuItem(R.id.filter_menu, R.id.op_sw_show_updated_apps);
        // Turning on the updated switch gives 1 | 4 = 5, which adds Phone.
        assertEquals(Arrays.asList("APK Export", "Maps", "Notes", "Phone"), shownNames());
        chooseMenuItem(R.id.filter_menu, R.id.op_sw_show_user_apps);
        // Turning off the user switch leaves 4, and that value is saved as filter_pref_key.
        assertEquals(Arrays.asList("Phone"), shownNames());
        assertEquals(4, PreferenceManager.getDefaultSharedPreferences(main).getInt("filter_pref_key", 0));

        chooseMenuItem(R.id.main_menu, R.id.op_advanced_mode);
        // Leaving advanced mode with filter 4 moves to 7, the simple filter that includes that
        // bit.
        assertEquals(7, AppRepository.getFilter());
        assertEquals(R.id.op_show_user_apps, openMenu(R.id.filter_menu).getMenu().getItem(0).getItemId());
    }

    @Test
    public void filterRules()
    {
        launch();
        // a disabled app shows only with the disabled bit, whatever its kind
        main.setFilter(7);
        // 7 = 1 | 2 | 4 lists every kind but Radio.
        assertEquals(Arrays.asList("APK Export", "Clock", "Maps", "Notes", "Phone"), shownNames());
        // an updated system app is its own kind, not a system app
        main.setFilter(2);
        assertEquals(Arrays.asList("Clock"), shownNames());
        main.setFilter(4);
        assertEquals(Arrays.asList("Phone"), shownNames());

        // leaving advanced mode: the simple filter sharing most bits, the first on a tie
        int[][] nearest = {{2 | 8, 2}, {8, 8}, {1 | 2, 7}, {4, 7}};
        for (int[] pair : nearest)
        {
            // Worked cases: 3 shares two bits with 7 but only one with 1 or with 2, so 7 wins. 10
            // shares one bit each with 2 and with 8, and the tie goes to 2.
            AppRepository.setFilter(pair[0]);
            main.setAdvancedMode(false);
            assertEquals(pair[1], AppRepository.getFilter());
        }
    }

    @Test
    public void searchNarrowsByNameOrPackageAndBackCloses()
    {
        launch();
        main.findViewById(R.id.search_button).performClick();
        AppEditText search = main.findViewById(R.id.txtSearch);
        assertEquals(View.VISIBLE, search.getVisibility());

        search.setText("EXAMPLE");
        // Upper case still matches, because the package com.example.notes contains example. Clock,
        // Phone and Radio match too but are hidden by filter 1.
        assertEquals(Arrays.asList("Notes"), shownNames());
        search.setText("map");
        // map matches Maps both by its name and by its package org.maps.
        assertEquals(Arrays.asList("Maps"), shownNames());

        search.setText("");
        assertEquals(3, shownNames().size());
        // Back pressed before the input method handles it hides the search field and brings back
        // the title.
        search.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.INVISIBLE, search.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.title_label).getVisibility());

        main.findViewById(R.id.search_button).performClick();
        search.setText("notes");
        // Pressing the search button while the field is open closes it and clears the query, so
        // all three apps return.
        main.findViewById(R.id.search_button).performClick();
        assertEquals(View.INVISIBLE, search.getVisibility());
        assertEquals(3, shownNames().size());
    }

    @Test
    public void rowOpensDetailsOfThatApp()
    {
        launch();
        clickRow(1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View details = dialog.findViewById(R.id.appInfoView);
        assertEquals("Maps", text(details, R.id.txtAppName));
        assertEquals("1.0", text(details, R.id.txtVersionName));
        assertEquals("org.maps", text(details, R.id.txtPackageName));
        // The size is the APK file length, which is the byte count of its single line.
        assertEquals(FileUtils.formatSize("APK of org.maps".length()), text(details, R.id.txtAppSize));
        assertEquals(main.getResources().getColor(R.color.user_app), ((android.graphics.drawable.ColorDrawable) details.findViewById(R.id.appTypeColorView).getBackground()).getColor());

        dialog.dismiss();
        // The dismissed dialog is shown again for the next row, now with Notes' details.
        clickRow(2);
        assertTrue(dialog.isShowing());
        assertEquals("Notes", text(details, R.id.txtAppName));
        // A row click outside choice mode leaves the row unchecked.
        assertFalse(((android.widget.ListView) main.findViewById(R.id.appListView)).isItemChecked(2));
    }

    @Test
    public void choiceModeCountsSizesAndEnds()
    {
        launch();
        View bar = main.findViewById(R.id.bottom_action_bar);
        longPressRow(1);
        clickRow(2);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("2 apps selected", text(bar, R.id.selectionCountLabel));
        // The size label sums the lengths of both APK files.
        assertEquals(FileUtils.formatSize("APK of org.maps".length() + "APK of com.example.notes".length()), text(bar, R.id.selectionSizeLabel));

        main.onBackPressed();
        assertEquals(View.GONE, bar.getVisibility());
        assertFalse(main.isChoiceMode());

        // Each way out ends choice mode: the back key, the bar's back button, and unchecking the
        // last chosen row.
        longPressRow(1);
        main.findViewById(R.id.backButton).performClick();
        assertEquals(View.GONE, bar.getVisibility());

        longPressRow(1);
        clickRow(1);
        assertEquals(View.GONE, bar.getVisibility());
        assertFalse(main.isChoiceMode());
    }

    @Test
    public void packageChangesUpdateListAndCloseDetailsOfRemovedApp() throws Exception
    {
        launch();
        clickRow(1);
        Dialog dialog = ShadowDialog.getLatestDialog();

        shadowOf(main.getPackageManager()).deletePackage("org.maps");
        sendPackageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "org.maps");
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("APK Export", "Notes"), shownNames());

        // The receiver reads the added package and it appears in its sorted place.
        installApp("com.example.books", "Books", 0, true, true);
        sendPackageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.books");
        assertEquals(Arrays.asList("APK Export", "Books", "Notes"), shownNames());
    }

    @Test
    public void choiceModeAndSearchSurviveRecreate()
    {
        launch();
        main.findViewById(R.id.search_button).performClick();
        ((AppEditText) main.findViewById(R.id.txtSearch)).setText("o");
        // With query o the list still holds three apps: APK Export by name, Maps by its package
        // org.maps, and Notes by name.
        longPressRow(1);

        controller.recreate();
        main = controller.get();
        // Tasks run after recreation, so the reload finishes before the checks.
        runTasks();
        assertTrue(main.isChoiceMode());
        assertEquals(View.VISIBLE, main.findViewById(R.id.bottom_action_bar).getVisibility());
        assertEquals("1 app selected", text(main.findViewById(R.id.bottom_action_bar), R.id.selectionCountLabel));
        assertEquals(View.VISIBLE, main.findViewById(R.id.txtSearch).getVisibility());
        assertEquals("o", text(main.getWindow().getDecorView(), R.id.txtSearch));
    }
}
