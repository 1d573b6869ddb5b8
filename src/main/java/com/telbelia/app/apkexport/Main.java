/*
 * Drives the main screen: a list of installed apps backed by AppRepository, with filtering,
 * search, a per-app info dialog and multi-selection, and exports through ApkExporter to either
 * save or share. onCreate wires views and listeners, restores the saved filter and registers with
 * AppRepository, and onResume loads the apps. A tap opens the info dialog and a long press starts
 * selection. Both paths end in exportApps, which may first ask for storage permission and then
 * runs an ApkExporter whose result comes back to onExportFinished. The static selectedApp and
 * infoDialog carry the chosen app between showAppInfo, the dialog callbacks, the button handler
 * and package-change events, while the filter and advanced-mode flag are kept in default
 * SharedPreferences.
 */
package com.telbelia.app.apkexport;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.telbelia.app.apkexport.ui.AppInfoView;
import com.telbelia.app.apkexport.ui.ProgressDialogView;
import com.telbelia.permission.DialogFactory;
import com.telbelia.permission.PermissionHelper;
import com.telbelia.fileutil.FileUtils;
import com.telbelia.ui.AppEditText;

import java.io.File;
import java.util.ArrayList;

/**
 * Export mode 0 saves the APKs and mode 1 shares them, as handled in onExportFinished. Managed
 * dialog ids are 0 for about, 1 for app info and 3 for the permission warning.
 */
public class Main extends Activity implements ApkExporter.ExportListener, AppRepository.AppChangeListener
{
    /**
     * Simple-mode filter values, indexed in the same order as the items of the simple filter menu,
     * because inflateFilterMenu checks item i against filterValues[i].
     */
    final static int[] filterValues = new int[] {1, 2, 7, 8};

    /**
     * Single flags toggled by the advanced-mode switches; index i must match the i-th item of the
     * advanced filter menu. The order differs from the numeric order, so index 1 is the
     * updated-apps switch and index 2 the system-apps switch.
     */
    final static int[] advancedFilterValues = new int[] {1, 4, 2, 8};

    /**
     * Static so that the button handler, onPrepareDialog and onPackageChanged all reach the same
     * dialog and app; selectedApp must be set before showDialog(1).
     */
    static AlertDialog infoDialog;
    static AppInfo selectedApp;

    TextView titleLabel;
    AppEditText searchInput;
    ImageButton searchButton;
    /**
     * True while multi-selection is active; the bottom action bar is shown or hidden alongside it
     * by the callers.
     */
    boolean choiceMode;
    ListView appListView;
    AppListAdapter adapter;
    ViewGroup bottomActionBar;
    TextView selectionCountLabel;
    TextView selectionSizeLabel;
    SharedPreferences prefs;
    /**
     * An export that waits for the user to answer the permission warning dialog (id 3); the
     * dialog's OK button replays it.
     */
    int pendingMode;
    AppInfo[] pendingApps = null;

    /**
     * Every branch returns false. For checkable items the new state is the negation of the item's
     * current check mark, because the click has not yet toggled it.
     */
    private boolean handleMenuItem(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.op_rate_us:
                AppContext.openStore(this, "com.telbelia.app.apkexport");
                return false;
            case R.id.op_clear_cache:
                FileUtils.deleteContents(getCacheDir(), false);
                Toast.makeText(this, getString(R.string.cache_cleared), Toast.LENGTH_SHORT).show();
                return false;
            case R.id.op_advanced_mode:
                setAdvancedMode(!item.isChecked());
                return false;
            case R.id.op_about:
                showDialog(0);
                return false;
            case R.id.op_show_all_apps:
                setFilter(filterValues[2]);
                return false;
            case R.id.op_show_disabled_apps:
                setFilter(filterValues[3]);
                return false;
            case R.id.op_show_system_apps:
                setFilter(filterValues[1]);
                return false;
            case R.id.op_show_user_apps:
                setFilter(filterValues[0]);
                return false;
            case R.id.op_sw_show_user_apps:
                setFilterFlag(advancedFilterValues[0], !item.isChecked());
                return false;
            case R.id.op_sw_show_updated_apps:
                setFilterFlag(advancedFilterValues[1], !item.isChecked());
                return false;
            case R.id.op_sw_show_disabled_apps:
                setFilterFlag(advancedFilterValues[3], !item.isChecked());
                return false;
            case R.id.op_sw_show_system_apps:
                setFilterFlag(advancedFilterValues[2], !item.isChecked());
                return false;
        }

        return false;
    }

    void findViews()
    {
        titleLabel = findViewById(R.id.title_label);
        searchButton = findViewById(R.id.search_button);
        searchInput = findViewById(R.id.txtSearch);
        appListView = findViewById(R.id.appListView);
        bottomActionBar = findViewById(R.id.bottom_action_bar);
        selectionCountLabel = findViewById(R.id.selectionCountLabel);
        selectionSizeLabel = findViewById(R.id.selectionSizeLabel);
    }

    /**
     * The stored preference is read back from AppRepository, so whatever value the repository
     * keeps is what gets persisted, not necessarily the argument.
     */
    void setFilter(final int filter)
    {
        AppRepository.setFilter(filter);
        prefs.edit().putInt("filter_pref_key", AppRepository.getFilter()).apply();
    }

    /**
     * Shared by the context menu and the popup menu; the view id selects either the filter menu or
     * the main menu, and the check marks come from the current filter and advanced-mode
     * preference.
     */
    void inflateFilterMenu(int menuId, Menu menu)
    {
        boolean advanced = prefs.getBoolean("advanced_mode_pref_key", false);

        switch (menuId)
        {
            case R.id.filter_menu:
                int cur;

                if (advanced)
                {
                    getMenuInflater().inflate(R.menu.dummy_ae_0, menu);
                    cur = AppRepository.getFilter();

                    // Each switch is checked when its flag bit is in the filter; for example, a
                    // filter of 5 checks items 0 (flag 1) and 1 (flag 4). The menu must not have
                    // more items than advancedFilterValues.
                    for (int i = 0; i < menu.size(); i++)
                    {
                        MenuItem item = menu.getItem(i);
                        item.setChecked((advancedFilterValues[i] & cur) != 0);
                    }
                }
                else
                {
                    getMenuInflater().inflate(R.menu.menu_filter_simple, menu);
                    cur = AppRepository.getFilter();

                    // Only an exact match is checked, so a combined filter such as 5, which is not
                    // in filterValues, leaves no item checked.
                    for (int i = 0; i < menu.size(); i++)
                    {
                        MenuItem item = menu.getItem(i);

                        if (cur == filterValues[i])
                        {
                            item.setChecked(true);
                            break;
                        }
                    }
                }
                break;
            case R.id.main_menu:
                getMenuInflater().inflate(R.menu.menu_main, menu);
                menu.findItem(R.id.op_advanced_mode).setChecked(advanced);
                break;
        }
    }

    void setFilterFlag(final int flag, final boolean value)
    {
        AppRepository.setFilterFlag(flag, value);
        prefs.edit().putInt("filter_pref_key", AppRepository.getFilter()).apply();
    }

    /**
     * Undoes the orientation lock set in exportApps, then reports the result according to the
     * exporter's mode.
     */
    @Override
    public void onExportFinished(final ApkExporter exporter, final boolean ok)
    {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        File[] files = exporter.getOutputFiles();

        if (ok)
        {
            switch (exporter.getMode())
            {
                case 1:
                    Intent i = new Intent();
                    i.setType("application/vnd.android.package-archive");

                    // Several files go out as ACTION_SEND_MULTIPLE with a URI list; a single file
                    // uses ACTION_SEND with files[0].
                    if (exporter.getOutputFiles().length > 1)
                    {
                        final String pkg = getPackageName();
                        ArrayList<Uri> uris = new ArrayList<>();

                        for (File file : exporter.getOutputFiles())
                            uris.add(Uri.parse(String.format("content://%s/%s", pkg, file.getAbsolutePath())));

                        i.setAction(Intent.ACTION_SEND_MULTIPLE);
                        i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                    }
                    else
                    {
                        Uri uri = Uri.parse(String.format("content://%s/%s", getPackageName(), files[0].getAbsolutePath()));
                        i.setAction(Intent.ACTION_SEND);
                        i.putExtra(Intent.EXTRA_STREAM, uri);
                    }

                    startActivity(Intent.createChooser(i, getResources().getText(R.string.share_to)));
                    break;
                case 0:
                    // One saved file is reported by its full path; several are reported by count
                    // and save directory.
                    if (files.length == 1)
                        Toast.makeText(this, String.format(getString(R.string.apk_saved_in_fmt), files[0].getAbsolutePath()), Toast.LENGTH_LONG).show();
                    else
                        Toast.makeText(this, String.format(getString(R.string.files_saved_to_fmt), files.length, AppContext.getSaveDirectory(null)), Toast.LENGTH_LONG).show();
                    break;
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.apk_extract_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The dialog reads the static selectedApp both when it is created and when it is prepared, so
     * it has to be assigned before showDialog.
     */
    void showAppInfo(AppInfo app)
    {
        hideKeyboard();
        selectedApp = app;
        showDialog(1);
    }

    void exportApp(AppInfo app, final int mode)
    {
        exportApps(new AppInfo[] {app}, mode);
    }

    @Override
    public void onPackageChanged(final String action, final String packageName)
    {
        // Closes the info dialog when the shown app is the one that changed or is no longer found
        // in the repository.
        if (infoDialog != null && infoDialog.isShowing())
        {
            String pkg = selectedApp.getPackageName();

            if (pkg.equals(packageName) || AppRepository.findApp(pkg) == null)
                infoDialog.dismiss();
        }

        // The list is always redrawn. A null action, an add or a remove also clears the selection
        // and leaves choice mode, because the list positions may have shifted.
        refreshAppList();

        if (action == null || action.equals(Intent.ACTION_PACKAGE_ADDED) || action.equals(Intent.ACTION_PACKAGE_REMOVED))
            refreshList();
    }

    /**
     * Leaving advanced mode collapses the flag mask into the simple filter that shares the most
     * bits with it. For example, a filter of 5 scores 1 against 1, 0 against 2, 2 against 7 and 0
     * against 8, so 7 is chosen.
     */
    void setAdvancedMode(final boolean advancedModeEnabled)
    {
        if (!advancedModeEnabled)
        {
            int filter = AppRepository.getFilter();
            int bestFilter = 0;
            int maxScore = 0;

            for (int f : filterValues)
            {
                int score = 0;

                // Counts the bits set in both masks, checking from 0x80 down to 0x01.
                for (int bit = 0x80; bit != 0; bit >>= 1)
                {
                    if ((filter & bit) != 0 && (f & bit) != 0)
                        score++;
                }

                // The comparison is strict, so on a tie the earlier entry in filterValues wins; if
                // nothing overlaps, bestFilter stays 0.
                if (score > maxScore)
                {
                    maxScore = score;
                    bestFilter = f;
                }
            }

            AppRepository.setFilter(bestFilter);
        }

        // Both keys are written in one editor so that the filter and the mode are saved together.
        prefs.edit().putInt("filter_pref_key", AppRepository.getFilter()).putBoolean("advanced_mode_pref_key", advancedModeEnabled).apply();
    }

    void exportApps(final AppInfo[] apps, final int mode)
    {
        // Only saving (mode 0) needs the storage permission. A result of 0 calls exportApps again,
        // which checks once more. Results 1 and 2 stash the request and show the warning dialog.
        if (mode == 0 && !PermissionHelper.isGranted(Main.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            PermissionHelper.request(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionHelper.PermissionCallback()
            {
                @Override
                public void onResult(final int result)
                {
                    switch (result)
                    {
                        case 0:
                            exportApps(apps, mode);
                            break;
                        case 1:
                        case 2:
                            pendingApps = apps;
                            pendingMode = mode;
                            showDialog(3);
                            break;
                    }
                }
            });
        }
        else
        {
            // Orientation stays locked for the whole export; onExportFinished sets it back to the
            // sensor.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
            ApkExporter exporter = new ApkExporter(apps, mode);
            exporter.setListener(this);
            exporter.start();
        }
    }

    void loadApps()
    {
        // The first load, with an empty cache, runs in the background behind a progress dialog.
        // Later loads call loadAll on the calling thread without a listener.
        if (AppRepository.cache.isEmpty())
        {
            final ProgressDialogView progressDialog = new ProgressDialogView(this, getString(R.string.loading), R.layout.progress_dialog);
            progressDialog.show();

            new AsyncTask<Void, Void, Void>()
            {
                @Override
                protected Void doInBackground(final Void... params)
                {
                    AppRepository.loadAll(Main.this, new AppRepository.AppLoadListener()
                    {
                        @Override
                        public void onProgress(final int pos, final int total, final AppInfo app)
                        {
                            // The fraction is pos over total, so item 5 of 20 shows 0.25. The
                            // values are copied into finals so the runnable can apply them on the
                            // UI thread.
                            final float value = (float) pos / total;
                            final String desc = app.getAppName();

                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    progressDialog.setDescription(desc);
                                    progressDialog.setProgress(value);
                                }
                            });
                        }
                    });

                    return null;
                }

                @Override
                protected void onPostExecute(final Void aVoid)
                {
                    progressDialog.dismiss();
                    super.onPostExecute(aVoid);
                }
            }.execute();
        }
        else
            AppRepository.loadAll(Main.this, null);
    }

    /**
     * Only sets the flag; showing or hiding the bottom bar is left to the caller.
     */
    void setChoiceMode(final boolean enable)
    {
        choiceMode = enable;
    }

    /**
     * Drops every checked position and redraws on the UI thread, then leaves choice mode. Use
     * refreshAppList instead to redraw while keeping the selection.
     */
    void refreshList()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                appListView.clearChoices();
                adapter.notifyDataSetChanged();
            }
        });

        setChoiceMode(false);
        hideBottomBar();
    }

    void showKeyboard()
    {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
    }

    void hideKeyboard()
    {
        // Does nothing when no view has focus.
        View currentFocus = getCurrentFocus();

        if (currentFocus != null)
        {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            currentFocus.clearFocus();
        }
    }

    void hideBottomBar()
    {
        bottomActionBar.setVisibility(View.GONE);
    }

    void showBottomBar()
    {
        bottomActionBar.setVisibility(View.VISIBLE);
    }

    public void hideSearch()
    {
        // Setting the text fires the TextWatcher, which clears the repository's search query and
        // redraws the list.
        searchInput.setText(null);
        titleLabel.setVisibility(View.VISIBLE);
        searchInput.setVisibility(View.INVISIBLE);
        hideKeyboard();
        searchButton.setImageResource(R.drawable.ic_search_light);
    }

    AppInfo[] getCheckedApps()
    {
        // Positions are indices into AppRepository.apps, the adapter's list. Keys are walked from
        // last to first, so the result runs in descending list position, and positions that are
        // recorded but unchecked are skipped.
        SparseBooleanArray arr = appListView.getCheckedItemPositions();
        ArrayList<AppInfo> checkedApps = new ArrayList<>(arr.size());

        for (int i = arr.size() - 1; i >= 0; i--)
        {
            int pos = arr.keyAt(i);

            if (arr.get(pos))
                checkedApps.add(AppRepository.apps.get(pos));
        }

        return checkedApps.toArray(new AppInfo[checkedApps.size()]);
    }

    boolean updateSelection()
    {
        int selectedCount = 0;
        long sizeSum = 0;
        // The map can be null when the list has no choice mode, which leaves the count at zero.
        SparseBooleanArray arr = appListView.getCheckedItemPositions();

        if (arr != null)
        {
            for (int i = arr.size() - 1; i >= 0; i--)
            {
                int pos = arr.keyAt(i);

                if (arr.get(pos))
                {
                    AppInfo ai = AppRepository.apps.get(pos);
                    sizeSum += ai.getSize();
                    selectedCount++;
                }
            }
        }

        // The plural form is picked from the count, so 1 and 3 can get different wording.
        String countFmt = getResources().getQuantityString(R.plurals.selected_items_fmt, selectedCount);
        selectionCountLabel.setText(String.format(countFmt, selectedCount));
        selectionSizeLabel.setText(FileUtils.formatSize(sizeSum));
        // Callers use the boolean to decide whether choice mode should continue.
        return selectedCount != 0;
    }

    boolean isChoiceMode()
    {
        return choiceMode;
    }

    void refreshAppList()
    {
        Log.d("TEST", "refreshAppList()");

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        // Back first clears an active selection, then closes an open search field, and only then
        // falls through to the default handling.
        if (updateSelection())
            refreshList();
        else if (searchInput.getVisibility() == View.VISIBLE)
            hideSearch();
        else
            super.onBackPressed();
    }

    /**
     * Click handler for buttons bound by id. Save and share from the info dialog dismiss it,
     * export selectedApp and then clear it. The multi buttons export the checked apps, and the
     * back button clears the selection.
     */
    public void onButtonClick(final View v)
    {
        switch (v.getId())
        {
            case R.id.saveAPKButton:
                infoDialog.dismiss();
                exportApp(selectedApp, 0);
                selectedApp = null;
                break;
            case R.id.shareAPKButton:
                infoDialog.dismiss();
                exportApp(selectedApp, 1);
                selectedApp = null;
                break;
            case R.id.viewStoreButton:
                AppContext.openStore(this, selectedApp.getPackageName());
                break;
            case R.id.multiSaveButton:
                exportApps(getCheckedApps(), 0);
                break;
            case R.id.multiShareButton:
                exportApps(getCheckedApps(), 1);
                break;
            case R.id.backButton:
                refreshList();
                break;
            case R.id.appInfoButton:
                AppContext.openAppSettings(selectedApp.getPackageName());
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        // Context-menu path used by onMenuButtonClick below Honeycomb; it shares handleMenuItem
        // with the popup.
        return handleMenuItem(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The current activity is published in AppContext here and cleared in onDestroy.
        AppContext.activity = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.activity_main);
        findViews();
        appListView.setItemsCanFocus(false);
        adapter = new AppListAdapter(AppRepository.apps);
        appListView.setAdapter(adapter);

        appListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Outside choice mode a tap removes the check the list would keep and opens the
                // info dialog instead.
                if (!isChoiceMode())
                {
                    appListView.setItemChecked(position, false);
                    showAppInfo(AppRepository.apps.get(position));
                }
                else
                {
                    // In choice mode the list has already toggled the item; unchecking the last
                    // one ends choice mode.
                    if (!updateSelection())
                    {
                        setChoiceMode(false);
                        hideBottomBar();
                    }
                }
            }
        });

        appListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                // A long press enters choice mode with the pressed item checked. Inside choice
                // mode it only checks and never unchecks. Returning true consumes the press so no
                // click follows.
                if (!isChoiceMode())
                {
                    setChoiceMode(true);
                    appListView.setItemChecked(position, true);
                    updateSelection();
                    showBottomBar();
                }
                else if (!appListView.isItemChecked(position))
                    appListView.setItemChecked(position, true);

                return true;
            }
        });

        searchInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
            {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
            {
            }

            @Override
            public void afterTextChanged(final Editable s)
            {
                // Each edit pushes the full text to the repository as the search query and
                // redraws.
                AppRepository.setSearchQuery(searchInput.getText().toString());
                adapter.notifyDataSetChanged();
            }
        });

        searchInput.setEventListener(new AppEditText.KeyEventListener()
        {
            @Override
            public boolean onKey(final int keyCode, final KeyEvent event)
            {
                if (keyCode == KeyEvent.KEYCODE_BACK)
                {
                    // Back on an empty field closes search and consumes the key. Otherwise it only
                    // drops focus and returns false, leaving the key unconsumed.
                    if (TextUtils.isEmpty(searchInput.getText().toString()))
                    {
                        hideSearch();
                        return true;
                    }
                    else
                        searchInput.clearFocus();
                }

                return false;
            }
        });

        // The saved filter defaults to 1. setAdvancedMode then runs so that a flag mask saved in
        // advanced mode is collapsed when advanced mode is off.
        AppRepository.setFilter(prefs.getInt("filter_pref_key", 1));
        setAdvancedMode(prefs.getBoolean("advanced_mode_pref_key", false));
        // Listener and registration come last, after the adapter and filter are ready for change
        // callbacks.
        AppRepository.setChangeListener(this);
        AppRepository.register(this);
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        inflateFilterMenu(v.getId(), menu);
    }

    /**
     * Managed dialogs are built once per id and reused, with onPrepareDialog refreshing dialog 1
     * each time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(final int id, final Bundle args)
    {
        AlertDialog dialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        switch (id)
        {
            case 3:
                dialog = DialogFactory.createConfirmDialog(this,
                        getString(R.string.permission_warning_title),
                        getString(R.string.permission_warning_message),
                        getString(android.R.string.ok),
                        getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which)
                            {
                                // A permanently denied permission can only be granted from the
                                // app's settings page, opened by package id; otherwise the stashed
                                // export runs again and asks once more.
                                if (PermissionHelper.isPermanentlyDenied(Main.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                                {
                                    AppContext.openAppSettings("com.telbelia.app.apkexport");
                                }
                                else
                                {
                                    Main.this.exportApps(pendingApps, pendingMode);
                                }
                            }
                        },
                        null);
                // Not cancelable, so the dialog closes only through one of its buttons.
                dialog.setCancelable(false);
                break;
            case 0:
                View view = getLayoutInflater().inflate(R.layout.about_dialog, new LinearLayout(this));
                ((TextView) view.findViewById(R.id.appFullName)).setText(String.format("%s %s", getString(R.string.app_name), "3.2.4"));
                ((TextView) view.findViewById(R.id.hyperlink)).setMovementMethod(LinkMovementMethod.getInstance());
                builder.setView(view);
                dialog = builder.create();
                break;
            case 1:
                // With no selected app, null is returned and no dialog is built.
                if (selectedApp != null)
                {
                    builder.setView(AppInfoView.create(this, selectedApp));
                    dialog = builder.create();
                    // Kept so the dialog's buttons and onPackageChanged can dismiss it.
                    infoDialog = dialog;
                }
                break;
        }

        return dialog;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Detaches this activity from the repository and from AppContext so neither calls back
        // into a destroyed activity.
        AppRepository.setChangeListener(null);
        AppContext.activity = null;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onMenuButtonClick(final View v)
    {
        // A popup menu is used from Honeycomb on; older versions fall back to the view's context
        // menu.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            PopupMenu popup = new PopupMenu(this, v);
            inflateFilterMenu(v.getId(), popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    return Main.this.handleMenuItem(item);
                }
            });

            popup.show();
        }
        else
        {
            v.showContextMenu();
        }
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog, final Bundle args)
    {
        switch (id)
        {
            case 1:
                // The cached info dialog is rebound to the current selectedApp each time, since it
                // is created only once.
                AppInfoView aiv = dialog.findViewById(R.id.appInfoView);
                aiv.setItem(selectedApp);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // All permission results are forwarded to PermissionHelper.
        PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle state)
    {
        super.onRestoreInstanceState(state);
        // The saved choice mode brings back the bottom bar and recounts the restored checked
        // items.
        setChoiceMode(state.getBoolean("CHOICE_MODE"));

        if (isChoiceMode())
        {
            showBottomBar();
            updateSelection();
        }

        // The search field is reopened with the query still held by AppRepository rather than one
        // stored in the bundle.
        if (state.getBoolean("SEARCH_VISIBLE"))
        {
            titleLabel.setVisibility(View.GONE);
            searchInput.setVisibility(View.VISIBLE);
            searchInput.setText(AppRepository.getSearchQuery());
            searchInput.requestFocus();
            searchButton.setImageResource(R.drawable.ic_cancel_light);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Loads apps on every resume; after the first load the cache is non-empty, so no progress
        // dialog is shown.
        loadApps();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState)
    {
        // Only choice mode and search visibility are saved; the checked positions and the query
        // are not stored here.
        outState.putBoolean("CHOICE_MODE", isChoiceMode());
        outState.putBoolean("SEARCH_VISIBLE", searchInput.getVisibility() == View.VISIBLE);
        super.onSaveInstanceState(outState);
    }

    public void onSearchButtonClick(final View v)
    {
        // The search button toggles: with the field open it closes search, otherwise it opens an
        // empty field with the keyboard shown and switches to the cancel icon.
        if (searchInput.getVisibility() == View.VISIBLE)
        {
            hideSearch();
        }
        else
        {
            titleLabel.setVisibility(View.GONE);
            searchInput.setText(null);
            searchInput.setVisibility(View.VISIBLE);
            searchInput.requestFocus();
            showKeyboard();
            searchButton.setImageResource(R.drawable.ic_cancel_light);
        }
    }
}
