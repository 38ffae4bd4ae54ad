/*
 * Shows the theme settings screen, moving between a theme list fragment and a theme detail
 * fragment inside android.R.id.content and keeping the option menu in step with whichever is
 * shown: refresh on the list, delete on the detail page. mFragmentState (0 list, 1 detail) is the
 * shared state that switching, back handling, menu updates and state saving all read, and each
 * switch method sets it before refreshing the menu. Theme data comes from a ThemeViewModel loaded
 * in onCreate(). A widget can open a theme through intent extras, handled by initFragments() on
 * first launch and by onResume() afterwards. Package installs and uninstalls are handed to
 * ProgressDialogActivity, their results arrive as broadcasts that are passed on to the detail
 * fragment, and usage events are queued on a Handler and inserted into a content provider.
 */
package com.syteza.theme.settings;

import android.Manifest;
import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import zui.themes.ThemeManager;

public class ThemeSettingActivity extends FragmentActivity {
    private static final String CLASS = ThemeSettingActivity.class.getSimpleName();

    /**
     * Set in onCreate() before super.onCreate(), so fragments attached during restore can already
     * use it.
     */
    public ThemeManager mThemeManager;
    /**
     * Computed once per activity instance by isHorizontal(); a rotation recreates the activity, so
     * the value stays fixed for that instance.
     */
    public boolean mIsOrientationLandscape;

    /**
     * Fragment currently shown; switchFragment() hides it on the next switch, so only one fragment
     * is visible at a time.
     */
    private Fragment mCurrentFragment;
    private ThemePreviewFragment mPreviewFragment;
    private ThemeDetailFragment mDetailFragment;
    /**
     * Registered in onCreate() and unregistered in onDestroy(); both calls must stay paired to the
     * same instance.
     */
    private InstallResultReceiver mReceiver;

    private ThemeViewModel mModel;
    /**
     * Null until onCreateOptionsMenu() runs, so every menu helper checks it before touching items.
     */
    private Menu mOptionMenu;

    /**
     * Created in the constructor, so its messages are handled on the looper of the thread that
     * built the activity.
     */
    private LogMessageHandler mHandler;
    /**
     * Mirrors the "app_state" value written by setAppState() and is also carried across relaunches
     * in the saved instance state.
     */
    private int mAppState = 0;
    // 0: preview list, 1: theme detail
    private int mFragmentState;
    /**
     * Records whether the last updateOptionMenu() before the menu existed asked to show items (1)
     * or to hide them (-1), so onCreateOptionsMenu() replays that request once the menu is
     * inflated.
     */
    private int mUpdateOptionMenuStateBeforeCreated = -1;

    /**
     * When false, onResume() ignores widget extras entirely.
     */
    private boolean mThemeWidgetEnabled;

    public ThemeSettingActivity() {
        mHandler = new LogMessageHandler();
    }

    /**
     * setTheme() has to run before super.onCreate() and setContentView() so that the window and
     * layout are built with the orientation-specific style.
     */
    protected void onCreate(Bundle savedInstanceState) {
        mIsOrientationLandscape = isHorizontal();
        Log.d("ThemeSettings",
                CLASS + ":enter onCreate:savedInstanceState=" + savedInstanceState + " mIsOrientationLandscape=" + mIsOrientationLandscape + ", version = 15.0.006");

        if (mIsOrientationLandscape) {
            setTheme(R.style.ThemeZuiHorizontal);
        } else {
            setTheme(R.style.ThemeZui);
        }

        mThemeManager = ThemeManager.getInstance(this);

        // The view model and its local theme list must exist before fragment setup below, because
        // initFragments() may look up a theme by name.
        initViewModel();

        super.onCreate(savedInstanceState);

        // Receives the install and uninstall results that follow installThemeApk() and
        // uninstallThemeApk().
        mReceiver = new InstallResultReceiver();
        IntentFilter filter = new IntentFilter("com.syteza.theme.settings.INSTALL_RESULT");
        filter.addAction("com.syteza.theme.settings.UNINSTALL_RESULT");
        this.registerReceiver(mReceiver, filter);

        initLayout();
        setContentView(R.layout.activity_theme_settings);

        // framework boolean resource telling whether the theme widget is supported
        mThemeWidgetEnabled = getResources().getBoolean(17891840);

        // After a relaunch, the fragment manager has already re-added any saved fragments, so they
        // are fetched rather than recreated; initFragments() runs only on a fresh start.
        if (savedInstanceState != null) {
            mFragmentState = savedInstanceState.getInt("themesettings_preference_state", 0);
            mAppState = savedInstanceState.getInt("app_state_before_relaunch", 0);
            mPreviewFragment = (ThemePreviewFragment) getSupportFragmentManager()
                    .getFragment(savedInstanceState, "themesettings_preview_fragment");
            mDetailFragment = (ThemeDetailFragment) getSupportFragmentManager()
                    .getFragment(savedInstanceState, "themesettings_detail_fragment");
            Log.d("ThemeSettings", CLASS
                    + ":load saved fragments:mPreviewFragment=" + mPreviewFragment + " mDetailFragment=" + mDetailFragment + " mAppState=" + mAppState);
            // A fragment is saved only if it was added, so either fragment can be missing after a
            // relaunch and is recreated empty here.
            if (null == mPreviewFragment) {
                mPreviewFragment = new ThemePreviewFragment();
            }
            if (null == mDetailFragment) {
                mDetailFragment = new ThemeDetailFragment();
            }
            // Any saved state other than 1 falls back to the list, matching the default of 0.
            if (mFragmentState == 1) {
                mCurrentFragment = mDetailFragment;
            } else {
                mCurrentFragment = mPreviewFragment;
                mPreviewFragment.updateTitle();
            }
        } else {
            initFragments();
        }

        // Nothing is shown yet because the menu is not inflated; this call only records the
        // request for onCreateOptionsMenu() to replay.
        updateOptionMenuVisibility();

        Log.d("ThemeSettings", CLASS + ":mFragmentState=" + mFragmentState);
    }

    /**
     * The keys written here are the ones onCreate() reads back; renaming one on either side loses
     * that value after a relaunch.
     */
    protected void onSaveInstanceState(Bundle outState) {
        Log.d("ThemeSettings", CLASS + ":onSaveInstanceState:mAppState=" + mAppState);
        outState.putInt("themesettings_preference_state", mFragmentState);
        outState.putInt("app_state_before_relaunch", mAppState);
        if (mPreviewFragment != null && mPreviewFragment.isAdded()) {
            getSupportFragmentManager()
                    .putFragment(outState, "themesettings_preview_fragment", mPreviewFragment);
        }

        if (mDetailFragment != null && mDetailFragment.isAdded()) {
            getSupportFragmentManager()
                    .putFragment(outState, "themesettings_detail_fragment", mDetailFragment);
        }
        super.onSaveInstanceState(outState);
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("ThemeSettings", CLASS + ":onNewIntent");
        // Replaces the stored intent so that the following onResume() sees the new widget extras
        // rather than the launch intent.
        setIntent(intent);
    }

    protected void onResume() {
        Intent intent = getIntent();
        Log.d("ThemeSettings",
                CLASS + ":onResume:intent=" + intent + " mFragmentState=" + mFragmentState);
        // Widget deep links are handled here only when the widget feature is on and both fragments
        // exist; otherwise resume proceeds normally.
        if (!mThemeWidgetEnabled
                || intent == null
                || mPreviewFragment == null
                || mDetailFragment == null) {
            super.onResume();
            return;
        }
        boolean isLaunchedFromWidget =
                intent.getBooleanExtra("isLaunchedFromWidget", false);
        if (isLaunchedFromWidget) {
            String theme = intent.getStringExtra("theme");
            Log.d("ThemeSettings", CLASS + ":onResume:intent theme=" + theme);
            // A missing theme or "No_Theme" means no particular theme, so a visible detail page
            // gives way to the list.
            if (theme == null || "No_Theme".equals(theme)) {
                if (mFragmentState == 1) {
                    switchToPreviewUI();
                }
            } else {
                // A known theme is selected either by switching from the list to the detail page
                // or, if the detail page is already up, by refreshing it in place.
                ThemeViewModel.ThemeInfo themeInfo = mModel.getThemeInfo(theme);
                if (themeInfo != null) {
                    themeInfo.setPreviewImgSaved(true);
                    if (mFragmentState == 0) {
                        mModel.setSelectedTheme(themeInfo);
                        switchToDetailUI();
                    } else {
                        mModel.setSelectedTheme(themeInfo);
                        mDetailFragment.updateThemeInfo(mModel.getSelectedTheme());
                        updateOptionMenuVisibility();
                    }
                } else {
                    // An unknown name with isOnlineTheme set and no connected network sends the
                    // detail page back to the list, since the theme cannot be shown; with a
                    // network, nothing changes here.
                    Log.d("ThemeSettings", CLASS + ":onResume:theme info is null");
                    boolean isOnlineTheme = intent.getBooleanExtra("isOnlineTheme", false);
                    if (isOnlineTheme) {
                        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                        NetworkInfo info = cm.getActiveNetworkInfo();
                        boolean isNetworkAvailable = info != null ? info.isConnected() : false;
                        if (!isNetworkAvailable && mFragmentState == 1) {
                            Log.d("ThemeSettings",
                                    CLASS + ":onResume:no network, switch to preview list");
                            switchToPreviewUI();
                        }
                    }
                }
            }
            // Removing the consumed extras keeps a later resume with the same intent from
            // repeating the deep link.
            intent.removeExtra("isLaunchedFromWidget");
            if (theme != null) {
                intent.removeExtra("theme");
            }
        }
        super.onResume();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first avoids duplicate items if the menu is inflated again.
        menu.clear();
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.actions_detail_fragment, menu);

        mOptionMenu = menu;

        // Replays the request stored before inflation. For example, at start-up on the list,
        // onCreate() stores 1, and here (true, true) makes refresh visible and hides delete.
        updateOptionMenu(mUpdateOptionMenuStateBeforeCreated > 0,
                mFragmentState == 0);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        int id = item.getItemId();
        switch (id) {
            // Refresh acts only while the list is visible; the button is disabled here and turned
            // back on elsewhere through enableOptionMenuRefreshButton(true).
            case R.id.refresh:
                if (mPreviewFragment != null && mPreviewFragment.isVisible()) {
                    ThemeSettingsApp app = (ThemeSettingsApp) getApplication();
                    app.clearProgressStatus();
                    enableOptionMenuRefreshButton(false);
                    mPreviewFragment.refreshUI(false);
                }
                break;
            // Delete uninstalls every installed package of the selected theme, and the result
            // returns through InstallResultReceiver.
            case R.id.delete:
                if (mDetailFragment != null && mDetailFragment.isVisible()) {
                    List<String> pkgList = mModel.getSelectedTheme().getInstalledPkgNameList();
                    Log.d("ThemeSettings",
                            CLASS + ":onOptionsItemSelected:delete:pkgList=" + pkgList);
                    uninstallThemeApk(pkgList);
                }
                break;
            case android.R.id.home:
                // The up arrow enabled in initLayout() behaves like the back key.
                ret = handleBackPress();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    public void onBackPressed() {
        // handleBackPress() returns false only when mFragmentState is neither 0 nor 1, and only
        // then does default back handling run here.
        if (!handleBackPress()) {
            super.onBackPressed();
        }
    }

    protected void onDestroy() {
        Log.d("ThemeSettings", CLASS + ":onDestory");
        this.unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Log.d("ThemeSettings",
                CLASS + ":onRequestPermissionsResult:requestCode=" + requestCode + " permissions=" + permissions + " grantResults=" + grantResults);
        // 34 is the request code used by every requestPermissions() call in
        // checkAccessNetworkRuntimePermissions(), so only those results are handled.
        if (requestCode == 34) {
            // The result is dropped if the list is no longer visible when it arrives.
            if (mPreviewFragment != null && mPreviewFragment.isVisible()) {
                // Every requested permission, one or two, must be granted before the online
                // preview opens.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && (grantResults.length == 1
                        || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                    mPreviewFragment.showOnlineThemePreviewScreen();
                } else {
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.theme_access_network_runtime_permission_request),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Landscape counts only outside multi-window mode, so a split-screen window in landscape still
     * gets the portrait style and layout.
     */
    public boolean isHorizontal() {
        boolean isHorizontal = getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        boolean isFreeFormMode = isInMultiWindowMode();
        return isHorizontal && !isFreeFormMode;
    }

    /**
     * mFragmentState must be set before updateOptionMenuVisibility(), which reads it to choose
     * between delete and refresh.
     */
    public void switchToDetailUI() {
        switchFragment(mDetailFragment);
        mDetailFragment.updateThemeInfo(mModel.getSelectedTheme());
        mFragmentState = 1;
        updateOptionMenuVisibility();
    }

    public void switchToPreviewUI() {
        // Online theme data is refreshed before the list is shown; the back-press variant skips
        // this step.
        mPreviewFragment.updateOnlineThemeUI();
        switchFragment(mPreviewFragment);
        mFragmentState = 0;
        mPreviewFragment.updateTitle();
        updateOptionMenuVisibility();

        // Detail images are cleared once the detail page is hidden; the null check covers calls
        // made before initFragments() creates the fragment.
        if (mDetailFragment != null) {
            mDetailFragment.clearDetailImages();
        }
    }

    /**
     * Unlike switchToPreviewUI(), this skips updateOnlineThemeUI() and instead clears the "new"
     * mark of the selected online theme.
     */
    public void switchToPreviewUIOnBackPress() {
        switchFragment(mPreviewFragment);
        mFragmentState = 0;
        mPreviewFragment.updateTitle();
        updateOptionMenuVisibility();
        updateNewLogoVisibility();

        if (mDetailFragment != null) {
            mDetailFragment.clearDetailImages();
        }
    }

    /**
     * On the detail page, delete appears only for an online theme that is downloaded and is not
     * the current theme; the list always offers refresh; any other state hides every item.
     */
    public void updateOptionMenuVisibility() {
        ThemeViewModel.ThemeInfo info = mModel.getSelectedTheme();
        if (mFragmentState == 1) {
            if (info != null && info.isOnlineTheme() && info.isDownloaded()
                    && !info.isCurrentTheme()) {
                updateOptionMenu(true, false);
            } else {
                updateOptionMenu(false, false);
            }
        } else if (mFragmentState == 0) {
            updateOptionMenu(true, true);
        } else {
            updateOptionMenu(false, false);
        }
    }

    /**
     * Only the enabled flag changes, not visibility, and the call does nothing before the menu is
     * inflated.
     */
    public void enableOptionMenuRefreshButton(boolean enable) {
        if (mOptionMenu != null) {
            for (int i = 0; i < mOptionMenu.size(); i++) {
                MenuItem item = mOptionMenu.getItem(i);
                if (item.getItemId() == R.id.refresh) {
                    item.setEnabled(enable);
                }
            }
        }
    }

    /**
     * The message resource is resolved here; the dialog itself is a separate activity started by
     * showOrHideProgressActivity().
     */
    public void showWaitingDialog(int resId) {
        Log.d("ThemeSettings", CLASS + ":showWaitingDialog");
        showOrHideProgressActivity(true, resId);
    }

    public void dismissWaitingDialog() {
        Log.d("ThemeSettings", CLASS + ":dismissWaitingDialog");
        showOrHideProgressActivity(false, -1);
    }

    /**
     * Returns true only when both ACCESS_NETWORK_STATE and INTERNET are already granted; otherwise
     * it either shows a rationale toast or starts a request whose answer arrives in
     * onRequestPermissionsResult(). hasRequestPermission here means that ACCESS_NETWORK_STATE is
     * granted.
     */
    public boolean checkAccessNetworkRuntimePermissions() {
        boolean isAllGranted = false;
        boolean isRationaleShown = false;
        boolean hasRequestPermission = true;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            // A rationale toast is shown at most once per call, even if both permissions would
            // want one.
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(this,
                            Manifest.permission.ACCESS_NETWORK_STATE)) {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.theme_access_network_runtime_permission_request),
                        Toast.LENGTH_SHORT).show();
                isRationaleShown = true;
            }
            // The request for this permission is deferred so it can be combined with INTERNET in a
            // single request below.
            hasRequestPermission = false;
        }

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(this, Manifest.permission.INTERNET)) {
                if (!isRationaleShown) {
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.theme_access_network_runtime_permission_request),
                            Toast.LENGTH_SHORT).show();
                }
            } else if (hasRequestPermission) {
                ActivityCompat
                        .requestPermissions(this,
                                new String[]{Manifest.permission.INTERNET,},
                                34);
            } else {
                ActivityCompat
                        .requestPermissions(this,
                                new String[]{
                                        Manifest.permission.ACCESS_NETWORK_STATE,
                                        Manifest.permission.INTERNET,},
                                34);
            }
        } else if (!hasRequestPermission && !isRationaleShown) {
            ActivityCompat
                    .requestPermissions(this,
                            new String[]{Manifest.permission.ACCESS_NETWORK_STATE,},
                            34);
        } else {
            isAllGranted = hasRequestPermission;
        }
        return isAllGranted;
    }

    /**
     * files holds names relative to getFilesDir(); an empty or null list only closes the waiting
     * dialog.
     */
    public void installThemeApk(List<String> files) {
        Log.d("ThemeSettings", CLASS + ":installThemeApk:packageList=" + files);
        if (files == null || files.size() <= 0) {
            dismissWaitingDialog();
            return;
        }

        // the settings overlay apk is installed first
        for (int i = 0; i < files.size(); i++) {
            String file = files.get(i);
            if (file == null) {
                continue;
            }
            String apkName = file.substring(file.lastIndexOf("/") + 1);
            if (apkName != null
                    && apkName.contains("ZuiThemeSettingsOverlay")) {
                files.remove(i);
                files.add(0, file);
                break;
            }
        }

        Intent intent = new Intent(this, ProgressDialogActivity.class);
        intent.setAction("com.syteza.theme.settings.REQUEST_PACKAGE_INSTALL");
        intent.putExtra("progress_dialog_activity_launch_mode", 1);

        ArrayList<String> apkList = new ArrayList<String>();
        // Each entry becomes a full path, such as getFilesDir() + "/a.apk", in the reordered
        // order.
        for (int i = 0; i < files.size(); i++) {
            apkList.add(getFilesDir().toString() + File.separator + files.get(i));
        }
        intent.putStringArrayListExtra("intall_apk_full_path_list", apkList);
        startActivity(intent);
    }

    /**
     * An empty or null list is reported to a visible detail page as a successful uninstall, since
     * nothing is left to remove.
     */
    public void uninstallThemeApk(List<String> apkList) {
        Log.d("ThemeSettings", CLASS + ":uninstallThemeApk:packageList=" + apkList);
        if (apkList == null || apkList.size() <= 0) {
            dismissWaitingDialog();

            if (mDetailFragment != null && mDetailFragment.isVisible()) {
                mDetailFragment.onThemeApkUninstalled(true);
            }
            return;
        }

        // the theme settings package is uninstalled first
        for (int i = 0; i < apkList.size(); i++) {
            String apk = apkList.get(i);
            if (apk != null && apk.contains("com.syteza.theme.settings")) {
                apkList.remove(i);
                apkList.add(0, apk);
                break;
            }
        }

        Intent intent = new Intent(this, ProgressDialogActivity.class);
        intent.setAction("com.syteza.theme.settings.REQUEST_PACKAGE_UNINSTALL");
        intent.putExtra("progress_dialog_activity_launch_mode", 2);
        intent.putStringArrayListExtra("uninstall_apk_package_list", (ArrayList<String>) apkList);
        startActivity(intent);
    }

    /**
     * commit() writes synchronously, so the value is on disk before this returns.
     */
    public void setAppState(int state) {
        mAppState = state;
        SharedPreferences preferences = getApplication().getSharedPreferences("switching_status_file",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("app_state", mAppState);
        editor.commit();
    }

    public int getAppState() {
        return mAppState;
    }

    /**
     * id selects the event type, and only 4096 and 4097 are recorded by LogMessageHandler; other
     * ids are ignored.
     */
    public void logAction(int id, String themeName, boolean isOnlineTheme, boolean isFromWidget) {
        Message message = Message.obtain();
        message.what = id;
        Bundle bundle = new Bundle();
        bundle.putString("theme_name", themeName);
        bundle.putBoolean("is_online_theme", isOnlineTheme);
        bundle.putBoolean("is_from_widget", isFromWidget);
        message.setData(bundle);
        mHandler.sendMessage(message);
    }

    /**
     * Viewing an online theme clears its new mark, and the list data is refreshed so the mark
     * disappears there too.
     */
    private void updateNewLogoVisibility() {
        ThemeViewModel.ThemeInfo info = mModel.getSelectedTheme();
        if (info != null && info.isOnlineTheme()) {
            info.setNewStatus(false);
            mPreviewFragment.updateOnlineThemeData();
        }
    }

    private void initViewModel() {
        ThemeViewModel model = new ThemeViewModel(this.getApplication());
        ViewModelProvider.AndroidViewModelFactory viewModelFactory
                = ViewModelProvider.AndroidViewModelFactory.getInstance(this.getApplication());
        // Obtained through ViewModelProvider, so the same model instance is returned after a
        // configuration change and its loaded themes are kept.
        mModel = new ViewModelProvider(this, viewModelFactory).get(ThemeViewModel.class);
        // The data directory has to be set before loadLocalThemes() runs.
        mModel.setDataDir(getFilesDir());
        Thread thread = new Thread() {
            public void run() {
                mModel.loadLocalThemes();
            }
        };
        // run() rather than start() executes the load on the calling thread, so local themes are
        // loaded before onCreate() goes on to initFragments().
        thread.run();
    }

    private void initLayout() {
        if (mIsOrientationLandscape) {
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            // In landscape, content may extend into a short-edge display cutout.
            layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(layoutParams);
        }

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
        }
    }

    /**
     * On a fresh start, a widget launch with a named local theme opens that theme's detail page. A
     * widget launch with an online theme opens the list and passes the theme name on to it; every
     * other case opens the list.
     */
    private void initFragments() {
        mPreviewFragment = new ThemePreviewFragment();
        mDetailFragment = new ThemeDetailFragment();
        Intent intent = getIntent();
        if (intent != null) {
            String theme = intent.getStringExtra("theme");
            boolean fromWidget = intent.getBooleanExtra("isLaunchedFromWidget", false);
            boolean isOnlineTheme = intent.getBooleanExtra("isOnlineTheme", false);
            Log.d("ThemeSettings", CLASS
                    + ":initFragments:start with intent:theme=" + theme + " fromWidget=" + fromWidget + " isOnlineTheme=" + isOnlineTheme);
            if (fromWidget) {
                if (theme == null || "No_Theme".equals(theme)) {
                    switchToPreviewUI();
                } else {
                    if (isOnlineTheme) {
                        switchToPreviewUI();
                        mPreviewFragment.setWidgetTheme(theme);
                    } else {
                        mModel.setSelectedTheme(mModel.getThemeInfo(theme));
                        switchToDetailUI();
                    }
                }
            } else {
                switchToPreviewUI();
            }
        } else {
            switchToPreviewUI();
        }
    }

    /**
     * The first switch to a fragment adds it to android.R.id.content; later switches only hide and
     * show, so each fragment keeps its views and state. A null target leaves everything unchanged.
     */
    private void switchFragment(Fragment targetFrag) {
        Log.d("ThemeSettings", CLASS + ":switchFragment:targetFrag=" + targetFrag + " mCurrentFragment=" + mCurrentFragment);
        if (targetFrag == null) {
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        if (!targetFrag.isAdded()) {
            if (mCurrentFragment != null) {
                transaction.hide(mCurrentFragment);
            }
            transaction.add(android.R.id.content, targetFrag);
        } else {
            if (mPreviewFragment != null) {
                // Local theme data in the list is refreshed on every re-show, whichever fragment
                // is the target.
                mPreviewFragment.updateLocalThemeData();
            }

            if (mCurrentFragment != null) {
                transaction.hide(mCurrentFragment);
            }
            transaction.show(targetFrag);
        }
        mCurrentFragment = targetFrag;
        // commit() is asynchronous, so isAdded() and isVisible() on the target may not reflect
        // this switch until the transaction runs.
        transaction.commit();
    }

    /**
     * Returns true for states 0 and 1. On the list, the fragment's own handleBack() gets the first
     * chance and default back handling runs only if it declines; on the detail page, back always
     * returns to the list.
     */
    private boolean handleBackPress() {
        boolean ret = true;
        Log.d("ThemeSettings", CLASS + ":handleBackPress:mFragmentState=" + mFragmentState);
        if (mFragmentState == 0) {
            if (mPreviewFragment != null && mPreviewFragment.handleBack()) {
            } else {
                super.onBackPressed();
            }
        } else if (mFragmentState == 1) {
            switchToPreviewUIOnBackPress();
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Launch mode 0 asks ProgressDialogActivity to show (state 1, with a message) or dismiss
     * (state 2) its dialog; install and uninstall use modes 1 and 2. resIdString is read only when
     * show is true.
     */
    private void showOrHideProgressActivity(boolean show, int resIdString) {
        Intent intent = new Intent();
        Log.d("ThemeSettings", CLASS + ":showOrHideProgressActivity:show=" + show);
        intent.setClass(this, ProgressDialogActivity.class);
        intent.putExtra("progress_dialog_activity_launch_mode", 0);
        if (show) {
            String progressString = getResources().getString(resIdString);
            intent.putExtra("progress_activity_message", progressString);
            intent.putExtra("progress_activity_state", 1);
        } else {
            intent.putExtra("progress_activity_state", 2);
        }
        startActivity(intent);
    }

    /**
     * When available is true, delete and refresh are mutually exclusive: delete shows on the
     * detail page, refresh on the download list. When available is false, every item is hidden and
     * disabled. Before the menu exists, the last request is remembered.
     */
    private void updateOptionMenu(boolean available, boolean isDownloadFragment) {
        if (mOptionMenu != null) {
            for (int i = 0; i < mOptionMenu.size(); i++) {
                MenuItem item = mOptionMenu.getItem(i);
                if (available) {
                    if (item.getItemId() == R.id.delete) {
                        item.setVisible(!isDownloadFragment);
                        item.setEnabled(!isDownloadFragment);
                    } else if (item.getItemId() == R.id.refresh) {
                        item.setVisible(isDownloadFragment);
                        item.setEnabled(isDownloadFragment);
                    }
                } else {
                    item.setVisible(false);
                    item.setEnabled(false);
                }
            }
        } else {
            mUpdateOptionMenuStateBeforeCreated = available ? 1 : -1;
        }
    }

    /**
     * Install and uninstall results both carry their outcome in "install_result"; a missing extra
     * counts as failure.
     */
    private class InstallResultReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            if ("com.syteza.theme.settings.INSTALL_RESULT".equals(intent.getAction())) {
                boolean success = intent.getBooleanExtra("install_result", false);
                ArrayList<String> installedAppList = intent
                        .getStringArrayListExtra("package_name_list");
                Log.d("ThemeSettings", CLASS + ":install success is " + success + " installedAppList=" + installedAppList);

                // The waiting dialog is closed even when the detail page is not visible to receive
                // the result.
                dismissWaitingDialog();

                if (mDetailFragment != null && mDetailFragment.isVisible()) {
                    mDetailFragment.onThemeApkInstalled(success, installedAppList);
                }
            } else if ("com.syteza.theme.settings.UNINSTALL_RESULT"
                    .equals(intent.getAction())) {
                boolean success = intent.getBooleanExtra("install_result", false);
                Log.d("ThemeSettings", CLASS + ":uninstall success is " + success);

                dismissWaitingDialog();

                if (mDetailFragment != null && mDetailFragment.isVisible()) {
                    mDetailFragment.onThemeApkUninstalled(success);
                }
            }
        }
    }

    private class LogMessageHandler extends Handler {
        public void handleMessage(Message msg) {
            String themeName = null;
            boolean isOnlineTheme = false;
            boolean isFromWidget = false;
            // Cleared for unknown message ids, so those produce no provider insert.
            boolean needUELog = true;

            Bundle bundle = msg.getData();
            if (bundle != null) {
                themeName = bundle.getString("theme_name");
                isOnlineTheme = bundle.getBoolean("is_online_theme");
                isFromWidget = bundle.getBoolean("is_from_widget");
            }

            ContentValues values = new ContentValues();
            switch (msg.what) {
                case 4097:
                    values.put("Event", "ZPC105");
                    values.put("timestamp", System.currentTimeMillis());
                    // type is 2 for a widget action and 1 otherwise, and widget_name is "NA" when
                    // the action did not come from the widget.
                    values.put("type", isFromWidget ? 2 : 1);
                    values.put("name", themeName);
                    values.put("widget_name",
                            isFromWidget ? "com.syteza.theme.settings.ThemeWidgetProvider" : "NA");
                    break;
                case 4096:
                    values.put("Event", "ZPC104");
                    values.put("timestamp", System.currentTimeMillis());
                    values.put("name", themeName);
                    break;
                default:
                    needUELog = false;
                    super.handleMessage(msg);
                    break;
            }

            // Insert failures from a missing provider or missing access are logged and dropped, so
            // logging never interrupts the UI.
            if (needUELog) {
                Uri uri = Uri.parse("content://com.lenovo.ue.device.provider/app");
                ContentResolver resolver = getApplicationContext().getContentResolver();
                try {
                    resolver.insert(uri, values);
                } catch (IllegalArgumentException e) {
                    Log.e("ThemeSettings",
                            CLASS + ":UE insert values failed! " + "error is " + e.getMessage());
                } catch (SecurityException e) {
                    Log.e("ThemeSettings",
                            CLASS + ":UE insert values failed! " + "error is " + e.getMessage());
                }
            }
        }
    }
}
