/*
 * Shows one theme's preview images, version line and switch or download buttons, and runs theme
 * switching, downloading and deletion through an activity-scoped ThemeViewModel whose change-data
 * state it observes. A switch runs as a chain of steps. The overlay is enabled, or the chain
 * continues at once if it already is. LoadImageTask then fetches the wallpaper and
 * SwitchWallpaperTask applies it, LoadImageTask fetches the lock image and SwitchLockScreenTask
 * applies it, and switchThemeOtherStuff copies resources and requests the icon switch.
 * endSwitchTheme closes the switch when the observer reports a result or a step fails. In detail
 * mode the fragment builds the full layout with buttons; in switch mode (mForSwitchTheme) it only
 * inflates a preview layout and drives the switch. A main-thread handler shows toasts and loads
 * preview images, retrying every 500 ms until they are ready, while an app-state value on the host
 * activity lets a recreated fragment resume a switch in progress.
 */
package com.syteza.theme.settings;

import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.lenovo.artlock.gallery.load.LockScreenManager;
import com.syteza.theme.util.IconUtils;
import com.syteza.theme.util.ThemeUtils;
import com.syteza.theme.widget.CirclePageIndicator;
import com.syteza.theme.widget.DraggableGridViewPager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import libcore.io.IoUtils;

import zui.app.ProgressDialogX;

public class ThemeDetailFragment extends Fragment implements View.OnClickListener {

    /**
     * Log tag prefix; every log line here is written under "ThemeSettings" with this class name in
     * front.
     */
    private static final String CLASS = ThemeDetailFragment.class
            .getSimpleName();

    private ThemeViewModel mModel;

    /**
     * Registered with observeForever in onCreate, so it is not tied to the fragment lifecycle and
     * must be removed explicitly in onDestroy.
     */
    Observer<ThemeViewModel.ThemeChangeData> mDataObserver = null;

    /**
     * The theme on display; starts as the model's selected theme and is replaced by
     * updateThemeInfo.
     */
    private ThemeViewModel.ThemeInfo mThemeInfo;

    /**
     * Assigned only when mForSwitchTheme is false; in switch mode nothing here sets it, so it
     * stays null.
     */
    private ThemeSettingActivity mParentActivity;
    private Activity mActivity;
    private Application mApplication;

    /**
     * Created lazily by the handler the first time a detail-image load asks for a dialog, then
     * reused; dismissed in onDestroy.
     */
    private ProgressDialogX mWaitingDialog;

    private DraggableGridViewPager mThemeDetailShowView;
    private CirclePageIndicator mThemeDetailShowMore;
    private Button mBtnSwitchTheme;
    private Button mBtnDownload;

    private TextView mThemePkgVersion;

    private ThemeDetailAdapter mThemeDetailAdapter;

    /**
     * Created with the no-argument Handler constructor, so it runs on the looper of the thread
     * that constructs the fragment.
     */
    private ThemeDetailHandler mHandler = new ThemeDetailHandler();

    /**
     * arg1 of this message carries the string resource id to show.
     */
    private static final int MESSAGE_SHOW_TOAST = 1;
    /**
     * arg1 of this message is 1 when the waiting dialog should be shown; retries send 0.
     */
    private static final int MESSAGE_LOAD_DETAIL_IMAGE = 2;

    /**
     * Computed from screen size in adjustLayout and applied to each pager item view in
     * updateViewItem, so adjustLayout must run before items are created.
     */
    private int mImageWidth, mImageHeight;
    /**
     * True when hosted by ThemeSwitchActivity: no buttons, preview layout only; saved under
     * "for_theme_switch" so it survives recreation.
     */
    private boolean mForSwitchTheme;
    /**
     * Theme system property read in onCreate, i.e. the theme active before any switch started
     * here; endSwitchTheme compares it with the new theme.
     */
    private String mCurrentTheme;
    private OnThemeSwitchListener mThemeSwitchListener;

    public ThemeDetailFragment() {
        Log.d("ThemeSettings", CLASS + ":ThemeDetailFragment");
    }

    /**
     * The system recreates fragments through the no-argument constructor, so this flag is restored
     * from saved state in onCreate.
     */
    public ThemeDetailFragment(boolean forSwitchTheme) {
        Log.d("ThemeSettings", CLASS + ":ThemeDetailFragment:mForSwitchTheme="
                + forSwitchTheme);
        mForSwitchTheme = forSwitchTheme;
    }

    /**
     * Falls back to the ThemeContext singleton until onAttach has stored the activity, so
     * getContext here does not return null before attach.
     */
    @Override
    public Context getContext() {
        if (mActivity == null) {
            return ThemeContext.getInstance();
        }
        return mActivity;
    }

    /**
     * Releases the preview bitmaps held by the current theme; the adapter then skips any recycled
     * bitmaps it still holds.
     */
    public void clearDetailImages() {
        if (mThemeInfo != null) {
            mThemeInfo.freeDetailImages();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = getActivity();
        // Kept for WallpaperManager.getInstance, which the wallpaper tasks call from background
        // threads.
        mApplication = mActivity.getApplication();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the mode lost when the fragment was recreated through the no-argument
        // constructor.
        if (savedInstanceState != null) {
            mForSwitchTheme = savedInstanceState.getBoolean(
                    "for_theme_switch", false);
        }
        Log.d("ThemeSettings", CLASS
                + ":onCreate:mForSwitchTheme=" + mForSwitchTheme);
        if (!mForSwitchTheme) {
            mParentActivity = (ThemeSettingActivity) getActivity();
        }
        // Using the activity as owner shares one ThemeViewModel, and so one change-data object,
        // with the activity and its other fragments.
        ViewModelProvider.AndroidViewModelFactory factory = ViewModelProvider.AndroidViewModelFactory
                .getInstance(getActivity().getApplication());
        mModel = new ViewModelProvider(getActivity(), factory)
                .get(ThemeViewModel.class);
        // Read before any switch so endSwitchTheme can tell the previous theme from the new one.
        mCurrentTheme = SystemProperties.get("persist.sys.zui.theme");
        mThemeInfo = mModel.getSelectedTheme();
        // Dispatches first on request type (download, delete, switch) and then on state; across
        // these handlers state 5 is treated as success and state 6 as failure.
        mDataObserver = new Observer<ThemeViewModel.ThemeChangeData>() {
            @Override
            public void onChanged(ThemeViewModel.ThemeChangeData themeChangeData) {
                Log.d("ThemeSettings",
                        CLASS + "themeChangeData:onChanged:state="
                                + themeChangeData.getStateString()
                                + " request type ="
                                + themeChangeData.getRequestType());
                switch (themeChangeData.getRequestType()) {
                    case 1: // download
                        switch (themeChangeData.getState()) {
                            case 5:
                                // A finished download first updates system multi-theme data, then
                                // installs any packages the theme carries; with no packages it
                                // goes straight to the installed path.
                                updateSystemMultiThemeInfo();
                                List<String> pkgList = mThemeInfo
                                        .getInstallPkgList();
                                if (pkgList != null && pkgList.size() > 0) {
                                    // App state 1 marks an install in progress; onCreateView
                                    // clears it if the activity is relaunched during the install.
                                    mParentActivity.setAppState(1);
                                    mParentActivity.installThemeApk(pkgList);
                                } else {
                                    mParentActivity.dismissWaitingDialog();
                                    onThemeApkInstalled(true, null);
                                }
                                break;
                            case 6:
                                mBtnDownload.setEnabled(true);
                                showToastMessage(
                                        R.string.theme_download_failed);
                                mParentActivity.dismissWaitingDialog();
                                break;
                        }
                        // State 0 matches no inner case, so a later delivery of the reset value
                        // does nothing here.
                        mModel.getThemeChangeData().setState(0);
                        break;
                    case 2: // delete
                        switch (themeChangeData.getState()) {
                            case 5:
                                showToastMessage(R.string.theme_delete_success);
                                mModel.updateOnlineThemeInLocalThemeList(
                                        mThemeInfo, true);
                                // Leaves the detail screen once the deleted theme has been dropped
                                // from the local list.
                                mParentActivity.onBackPressed();
                                break;
                            case 6:
                                showToastMessage(R.string.theme_delete_failed);
                                break;
                        }
                        // Reset after handling so the same delete result is not acted on twice.
                        mModel.getThemeChangeData().setState(0);
                        break;
                    // The switch branch does not reset state here: endSwitchTheme resets it at its
                    // end, and continueSwitchTheme moves it to 3.
                    case 0: // switch
                        switch (themeChangeData.getState()) {
                            case 5:
                                endSwitchTheme(true);
                                break;
                            case 2:
                                // Switch mode has no buttons.
                                if (!mForSwitchTheme) {
                                    mBtnSwitchTheme.setEnabled(false);
                                }
                                // State 2 arrives after enableOverlay when the overlay was not yet
                                // on, and restarts the image-loading chain.
                                continueSwitchTheme();
                                break;
                            case 6:
                                endSwitchTheme(false);
                                break;
                        }
                        break;
                }
            }
        };
        // Observing forever lets results still arrive while the view is torn down, e.g. during an
        // overlay-triggered relaunch.
        mModel.getThemeChangeData().observeForever(mDataObserver);
        // Does nothing in switch mode, where mParentActivity is null.
        updateTitle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.d("ThemeSettings", CLASS + ":onCreateView:savedInstanceState="
                + savedInstanceState);
        View v = null;
        if (!mForSwitchTheme) {
            mParentActivity = (ThemeSettingActivity) getActivity();
            v = inflater.inflate(R.layout.activity_theme_detail_main, container,
                    false);
            mThemeDetailShowView = (DraggableGridViewPager) v
                    .findViewById(R.id.theme_detail_show_list);
            // One column by one row gives one preview image per page.
            mThemeDetailShowView.setColCount(1);
            mThemeDetailShowView.setRowCount(1);
            if (mThemeInfo == null) {
                mThemeInfo = mModel.getSelectedTheme();
            }
            Log.d("ThemeSettings",
                    CLASS + ":onCreateView:theme is " + mThemeInfo.mTheme);
            // Only queues a handler message; it is handled after this method returns, by which
            // time the adapter and pager below exist.
            loadDetailImages();
            mThemeDetailAdapter = new ThemeDetailAdapter(mParentActivity,
                    mThemeInfo);
            mThemeDetailShowView.setAdapter(mThemeDetailAdapter);

            mThemeDetailShowMore = (CirclePageIndicator) v
                    .findViewById(R.id.theme_detail_show_more);
            // Binds the dot indicator to the pager, starting at page 0.
            mThemeDetailShowMore.setViewPager(mThemeDetailShowView, 0);

            mThemePkgVersion = (TextView) v
                    .findViewById(R.id.theme_detail_pkg_version);
            // The version line also acts as a hidden tap target for the secret settings screen.
            addSecretSettingsEntrance(mThemePkgVersion);
            mBtnSwitchTheme = v.findViewById(R.id.btn_switch_theme);
            mBtnSwitchTheme.setOnClickListener(this);
            mBtnDownload = v.findViewById(R.id.btn_download_theme);
            mBtnDownload.setOnClickListener(this);
            // Sizes views and sets mImageWidth and mImageHeight before the pager lays out its
            // items.
            adjustLayout(v);
            updateButtons();

            // App state 2 means a switch was under way when the activity was recreated. Model
            // states 0, 5 and 6 mean it is over, so the button is re-enabled and the app state
            // cleared. States 1, 3 and 4 mean a step is still running, and state 2 means the chain
            // must be restarted here.
            if (mParentActivity.getAppState() == 2) {
                switch (mModel.getThemeChangeData().getState()) {
                    case 0:
                    case 5:
                    case 6:
                        mBtnSwitchTheme.setEnabled(true);
                        mParentActivity.setAppState(0);
                        break;
                    case 1:
                    case 3:
                    case 4:
                        mBtnSwitchTheme.setEnabled(false);
                        break;
                    case 2:
                        mBtnSwitchTheme.setEnabled(false);
                        continueSwitchTheme();
                        break;
                }
            } else if (mParentActivity.getAppState() == 1) {
                Log.d("ThemeSettings", CLASS
                        + ":relaunched because installing of overlay package");
                mParentActivity.setAppState(0);
            }
            updatePkgVersion();
        } else {
            // Switch mode only resumes a switch that was waiting in state 2 when the activity was
            // recreated; no buttons are built.
            if (((ThemeSwitchActivity) getActivity()).getAppState() == 2
                    && mModel.getThemeChangeData().getState() == 2) {
                continueSwitchTheme();
            }
            v = inflater.inflate(R.layout.activity_theme_preview_main, container,
                    false);
        }
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d("ThemeSettings", CLASS
                + ":onSaveInstanceState:mForSwitchTheme=" + mForSwitchTheme);
        // Persists the mode so onCreate can restore it after recreation.
        outState.putBoolean("for_theme_switch", mForSwitchTheme);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        Log.d("ThemeSettings", CLASS + ":onDestroy");
        if (mDataObserver != null) {
            // Without this the model's change data keeps a reference to this fragment and keeps
            // calling it after destruction.
            mModel.getThemeChangeData().removeObserver(mDataObserver);
        }
        if (mThemeInfo != null) {
            mThemeInfo.freeDetailImages();
        }
        if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
            mWaitingDialog.dismiss();
            mWaitingDialog = null;
        }
        // Drops pending image-load retries so the handler stops touching this fragment; queued
        // toast messages are left in place.
        if (mHandler.hasMessages(MESSAGE_LOAD_DETAIL_IMAGE)) {
            mHandler.removeMessages(MESSAGE_LOAD_DETAIL_IMAGE);
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v == mBtnSwitchTheme) {
            Log.d("ThemeSettings", CLASS + ":onClick:switch button");
            mParentActivity.logAction(4097,
                    mThemeInfo.mTheme, mThemeInfo.mIsOnlineTheme, false);
            startSwitchTheme();
        } else if (v == mBtnDownload) {
            Log.d("ThemeSettings", CLASS + ":onClick:download button");
            mParentActivity.logAction(4096,
                    mThemeInfo.mTheme, mThemeInfo.mIsOnlineTheme, false);
            // Disabled before the network check to block repeat taps; re-enabled on no network
            // here, or by the observer on a failed download.
            mBtnDownload.setEnabled(false);
            if (!checkNetworkConnected()) {
                showToastMessage(R.string.theme_no_network_access_message);
                mBtnDownload.setEnabled(true);
                return;
            }
            mParentActivity.showWaitingDialog(R.string.theme_downloading_message);
            // The outcome comes back through the observer with request type 1.
            mModel.getThemeChangeData().downloadTheme(mThemeInfo.mTheme);
        }
    }

    /**
     * A null info is logged and ignored. Otherwise the theme is marked not new and the title,
     * version line, buttons and images are refreshed.
     */
    public void updateThemeInfo(ThemeViewModel.ThemeInfo info) {
        if (info != null) {
            mThemeInfo = info;
            mThemeInfo.setNewStatus(false);
            updateTitle();
            updatePkgVersion();
            updateButtons();
            loadDetailImages();
        } else {
            Log.e("ThemeSettings",
                    CLASS + ":updateThemeInfo:info is null");
        }
    }

    /**
     * Switches to the theme currently on display.
     */
    public void startSwitchTheme() {
        startSwitchTheme(mThemeInfo.mTheme);
    }

    /**
     * If the overlay is already enabled the chain starts right away; otherwise enableOverlay is
     * requested and the observer continues on state 2. App state 2 is set last so a recreated
     * fragment knows a switch is in progress.
     */
    public void startSwitchTheme(String theme) {
        Log.d("ThemeSettings", CLASS + ":startSwitchTheme");
        if (!mForSwitchTheme) {
            mParentActivity.showWaitingDialog(R.string.theme_switch_applying_message);
            mBtnSwitchTheme.setEnabled(false);
        }
        if (mModel.isThemeOverlayEnabled(theme)) {
            continueSwitchTheme();
        } else {
            mModel.getThemeChangeData().enableOverlay(theme);
        }
        if (mForSwitchTheme) {
            ((ThemeSwitchActivity) getActivity()).setAppState(2);
        } else {
            mParentActivity.setAppState(2);
        }
    }

    public void setSwitchThemeListener(OnThemeSwitchListener listener) {
        mThemeSwitchListener = listener;
    }

    /**
     * On success, every non-empty package name is recorded on the theme, the local list is updated
     * and the buttons refreshed. On failure the theme is marked not downloaded, so updateButtons
     * shows the download button again.
     */
    public void onThemeApkInstalled(boolean success, List<String> pkgs) {
        if (success) {
            if (pkgs != null) {
                for (int i = 0; i < pkgs.size(); i++) {
                    if (!TextUtils.isEmpty(pkgs.get(i))) {
                        mThemeInfo.addInstalledPkgName(pkgs.get(i));
                    }
                }
            }
            mModel.updateOnlineThemeInLocalThemeList(mThemeInfo, false);
            mBtnDownload.setEnabled(true);
            updateButtons();
        } else {
            showToastMessage(R.string.theme_switch_result_fail);
            mBtnSwitchTheme.setEnabled(true);
            mBtnDownload.setEnabled(true);
            mThemeInfo.setDownloaded(false);
            updateButtons();
        }
    }

    /**
     * The delete request is sent whether or not the uninstall succeeded; its own result comes back
     * through the observer with request type 2.
     */
    public void onThemeApkUninstalled(boolean success) {
        Log.d("ThemeSettings",
                CLASS + ":onThemeApkUninstalled:sucess=" + success);
        mModel.getThemeChangeData().deleteTheme(mThemeInfo.mTheme);
        if (!success) {
            showToastMessage(R.string.theme_delete_failed);
        }
    }

    /**
     * Runs toast display and detail-image loading on the handler's looper, so callers only post
     * messages.
     */
    private class ThemeDetailHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_SHOW_TOAST:
                    Toast.makeText(getContext(), msg.arg1, Toast.LENGTH_SHORT)
                            .show();
                    break;
                case MESSAGE_LOAD_DETAIL_IMAGE:
                    // With no theme the message is dropped and no retry is scheduled.
                    if (mThemeInfo == null) {
                        return;
                    }
                    // Only loadDetailImages sends arg1 1; retries leave it at 0, so a dialog
                    // already showing stays up without being shown again.
                    boolean showDialog = msg.arg1 == 1;
                    Log.d("ThemeSettings",
                            CLASS
                                    + ":receive MESSAGE_LOAD_DETAIL_IMAGE:showDialog="
                                    + showDialog + " theme="
                                    + mThemeInfo.mTheme);
                    if (showDialog) {
                        Log.d("ThemeSettings",
                                CLASS + ":loadDetailImages:mActivity="
                                        + mActivity + " mWaitingDialog="
                                        + mWaitingDialog);
                        if (mActivity != null) {
                            if (mWaitingDialog == null) {
                                mWaitingDialog = new ProgressDialogX(
                                        mActivity);
                                mWaitingDialog
                                        .setMessage(R.string.theme_preview_loading_message);
                            }
                            if (!mWaitingDialog.isShowing()) {
                                Log.d("ThemeSettings",
                                        CLASS + ":show waiting dialog");
                                mWaitingDialog.setCanceledOnTouchOutside(false);
                                mWaitingDialog.show();
                            }
                        }
                    }

                    // ThemeInfo reports false while its preview images are not yet available,
                    // which drives the retry below.
                    boolean loaded = mThemeInfo.loadDetailImages();
                    Log.d("ThemeSettings",
                            CLASS + ":loadDetailImage result=" + loaded);
                    if (loaded) {
                        // Clears retries queued by earlier load requests, since this load already
                        // succeeded.
                        if (mHandler.hasMessages(MESSAGE_LOAD_DETAIL_IMAGE)) {
                            mHandler.removeMessages(MESSAGE_LOAD_DETAIL_IMAGE);
                        }
                        if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
                            Log.d("ThemeSettings",
                                    CLASS + ":dismiss waiting dialog");
                            mWaitingDialog.dismiss();
                        }

                        // Setting the adapter again makes the pager rebuild its pages from the new
                        // bitmap list.
                        if (mThemeDetailAdapter != null) {
                            mThemeDetailAdapter.updateThemeInfo(mThemeInfo);
                            if (mThemeDetailShowView != null) {
                                mThemeDetailShowView
                                        .setAdapter(mThemeDetailAdapter);
                            }
                        }
                        if (mThemeDetailShowMore != null) {
                            mThemeDetailShowMore.setCurrentItem(0);
                            mThemeDetailShowMore.requestLayout();
                        }
                    } else {
                        // Empties the adapter while waiting so it does not show bitmaps from a
                        // previous theme.
                        if (mThemeDetailAdapter != null) {
                            mThemeDetailAdapter.updateThemeInfo(null);
                        }
                        // retry later without showing the dialog again
                        Message message = Message.obtain();
                        message.what = MESSAGE_LOAD_DETAIL_IMAGE;
                        // Retries every 500 ms with no limit, until a load succeeds or onDestroy
                        // removes the pending message.
                        mHandler.sendMessageDelayed(message, 500);
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Returns false when there is no active network, since getActiveNetworkInfo then returns null.
     */
    private boolean checkNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null) {
            return ni.isConnected();
        } else {
            return false;
        }
    }

    /**
     * Queues a load that shows the waiting dialog; see the handler for the retry loop.
     */
    private void loadDetailImages() {
        Message msg = Message.obtain();
        msg.what = MESSAGE_LOAD_DETAIL_IMAGE;
        msg.arg1 = 1;
        mHandler.sendMessage(msg);
    }

    /**
     * Default themes use a fixed title string, other themes their own title; nothing happens
     * without a parent activity.
     */
    private void updateTitle() {
        if (mThemeInfo != null && mParentActivity != null) {
            if (mThemeInfo.isDefaultTheme()) {
                mParentActivity.setTitle(R.string.theme_type_default);
            } else {
                mParentActivity.setTitle(mThemeInfo.getThemeTitle());
            }
        }
    }

    /**
     * The version is formatted into a string resource, and the same text is used as the content
     * description for accessibility.
     */
    private void updatePkgVersion() {
        if (mThemePkgVersion != null) {
            mThemePkgVersion.setText(
                    mParentActivity.getResources().getString(R.string.theme_detail_pkg_version,
                            mThemeInfo.getVersion()));
            mThemePkgVersion.setContentDescription(
                    mThemePkgVersion.getText());
        }
    }

    /**
     * An online theme not yet downloaded shows only the download button; every other theme shows
     * only the switch button. Nothing happens until both buttons exist.
     */
    private void updateButtons() {
        if (mBtnSwitchTheme != null && mBtnDownload != null) {
            if (mThemeInfo.isOnlineTheme() && !mThemeInfo.isDownloaded()) {
                mBtnDownload.setVisibility(View.VISIBLE);
                mBtnSwitchTheme.setVisibility(View.GONE);
            } else {
                mBtnDownload.setVisibility(View.GONE);
                mBtnSwitchTheme.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sizes and places the pager, indicator, version line and buttons as fractions of the screen,
     * reading each fraction from an orientation-specific dimen resource.
     */
    private void adjustLayout(View v) {
        Resources res = mParentActivity.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        float gv_top_margin_ratio;
        float gv_screen_width_ratio;
        float gv_width_height_ratio;
        float gv_scroll_gap_ratio;
        float ind_top_margin_ratio;
        float ind_radius_ratio;
        float ind_space_ratio;
        float version_top_margin_ratio;
        float btn_top_margin_ratio;
        if (mParentActivity.isHorizontal()) {
            gv_top_margin_ratio = ThemeUtils.getFloat(res,
                    R.dimen.detail_gridview_top_margin_ratio_land);
            gv_screen_width_ratio = ThemeUtils.getFloat(res,
                    R.dimen.detail_gridview_screen_width_ratio_land);
            gv_width_height_ratio = ThemeUtils.getFloat(res,
                    R.dimen.detail_gridview_width_height_ratio_land);
            gv_scroll_gap_ratio = ThemeUtils.getFloat(res,
                    R.dimen.detail_gridview_scroll_gap_ratio_land);
            ind_top_margin_ratio = ThemeUtils.getFloat(res,
                    R.dimen.detail_indicator_top_margin_ratio_land);
            ind_radius_ratio = ThemeUtils.getFloat(res,
                    R.dimen.detail_indicator_radius_ratio_land);
            ind_space_ratio = ThemeUtils.getFloat(res,
                    R.dimen.detail_indicator_space_ratio_land);
            version_top_margin_ratio = ThemeUtils.getFloat(res,
                    R.dimen.detail_version_top_margin_ratio_land);
            btn_top_margin_ratio = ThemeUtils.getFloat(res,
                    R.dimen.detail_btn_top_margin_ratio_land);
        } else {
            gv_top_margin_ratio = ThemeUtils.getFloat(res,
                    R.dimen.detail_gridview_top_margin_ratio);
            gv_screen_width_ratio = ThemeUtils.getFloat(res,
                    R.dimen.detail_gridview_screen_width_ratio);
            gv_width_height_ratio = ThemeUtils.getFloat(res,
                    R.dimen.detail_gridview_width_height_ratio);
            gv_scroll_gap_ratio = ThemeUtils.getFloat(res,
                    R.dimen.detail_gridview_scroll_gap_ratio);
            ind_top_margin_ratio = ThemeUtils.getFloat(res,
                    R.dimen.detail_indicator_top_margin_ratio);
            ind_radius_ratio = ThemeUtils.getFloat(res,
                    R.dimen.detail_indicator_radius_ratio);
            ind_space_ratio = ThemeUtils.getFloat(res,
                    R.dimen.detail_indicator_space_ratio);
            version_top_margin_ratio = ThemeUtils.getFloat(res,
                    R.dimen.detail_version_top_margin_ratio);
            btn_top_margin_ratio = ThemeUtils.getFloat(res,
                    R.dimen.detail_btn_top_margin_ratio);
        }
        // Example: a 1080 px wide screen with width ratio 0.8 gives 864 px; a width-to-height
        // ratio of 1.5 then gives a height of 1296 px, so the aspect ratio follows the resource,
        // not the screen height.
        mImageWidth = (int) (screenWidth * gv_screen_width_ratio);
        mImageHeight = (int) (screenWidth * gv_screen_width_ratio * gv_width_height_ratio);
        updateViewSizeAndTopMargin(mThemeDetailShowView, mImageWidth,
                mImageHeight, (int) (screenHeight * gv_top_margin_ratio));
        // The gap between pager pages also scales with screen width.
        mThemeDetailShowView.setPageGap(
                (int) (screenWidth * gv_scroll_gap_ratio));
        CirclePageIndicator indicator = v.findViewById(R.id.theme_detail_show_more);
        indicator.setRadius(screenHeight * ind_radius_ratio);
        indicator.setIndicatorSpace((int) (screenWidth * ind_space_ratio));
        // Passing -1 for width and height keeps the view's own size and changes only its top
        // margin.
        updateViewSizeAndTopMargin(indicator, -1, -1,
                (int) (screenHeight * ind_top_margin_ratio));
        TextView tv_version = (TextView) v
                .findViewById(R.id.theme_detail_pkg_version);
        updateViewSizeAndTopMargin(tv_version, -1, -1,
                (int) (screenHeight * version_top_margin_ratio));

        Button btn = v.findViewById(R.id.btn_switch_theme);
        updateViewSizeAndTopMargin(btn, -1, -1,
                (int) (screenHeight * btn_top_margin_ratio));
        btn = v.findViewById(R.id.btn_download_theme);
        updateViewSizeAndTopMargin(btn, -1, -1,
                (int) (screenHeight * btn_top_margin_ratio));
    }

    /**
     * Expects the view to sit in a LinearLayout; the cast fails for other parent types. Size
     * changes only when both width and height are positive, and a positive top margin also zeroes
     * the left, right and bottom margins.
     */
    private void updateViewSizeAndTopMargin(View v, int width, int height,
            int topMargin) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) v
                .getLayoutParams();
        if (width > 0 && height > 0) {
            layoutParams.width = width;
            layoutParams.height = height;
        }
        if (topMargin > 0) {
            layoutParams.setMargins(0, topMargin, 0, 0);
        }
        v.setLayoutParams(layoutParams);
    }

    /**
     * Gives each newly inflated pager item the size computed in adjustLayout.
     */
    private void updateViewItem(View v) {
        ViewGroup.LayoutParams params = v.getLayoutParams();
        params.width = mImageWidth;
        params.height = mImageHeight;
        v.setLayoutParams(params);
    }

    /**
     * State 3 marks the chain as running before the first step loads the wallpaper bitmap.
     */
    private void continueSwitchTheme() {
        Log.d("ThemeSettings", CLASS + ":continueSwitchTheme");
        mModel.getThemeChangeData().setState(3);
        new LoadImageTask().execute(mThemeInfo.mTheme, "wallpaper");
    }

    /**
     * State 0 means the switch has already been ended and reset, so a second end call, e.g. from a
     * failed task after an observer result, does nothing.
     */
    private void endSwitchTheme(boolean success) {
        Log.d("ThemeSettings", CLASS + ":endSwitchTheme:success=" + success
                + " mForSwitchTheme=" + mForSwitchTheme + " getState="
                + mModel.getThemeChangeData().getState()
                + " mThemeSwitchListener=" + mThemeSwitchListener);
        if (mModel.getThemeChangeData().getState() == 0) {
            return;
        }
        if (!mForSwitchTheme) {
            // Drops queued toasts so the result toast below is the one the user sees.
            if (mHandler.hasMessages(MESSAGE_SHOW_TOAST)) {
                mHandler.removeMessages(MESSAGE_SHOW_TOAST);
            }
            mBtnSwitchTheme.setEnabled(true);
            if (mParentActivity != null) {
                mParentActivity.updateOptionMenuVisibility();
            }
            mParentActivity.dismissWaitingDialog();
            mParentActivity.setAppState(0);

            int reason;
            if (success) {
                // When the boolean resource read here is true and the theme really changed, the
                // loaded themes and the previous theme are saved back to the theme provider.
                boolean isMultiThemeSupported = mParentActivity.getResources()
                        .getBoolean(17891840);
                if (isMultiThemeSupported && !TextUtils.isEmpty(mCurrentTheme)
                        && !mCurrentTheme.equals(mThemeInfo.mTheme)) {
                    Log.e("ThemeSettings", "jdoe:endSwitchTheme last theme="
                            + mCurrentTheme + "; current theme="
                            + mThemeInfo.mTheme);
                    mModel.updateLoadedThemesInProvider();
                    mModel.saveThemeToThemeProvider(mCurrentTheme);
                }
                reason = R.string.theme_switch_result_success;
                // Turns the themed-icon setting off and disables themed icons; any failure is only
                // logged and the switch still counts as a success.
                try {
                    int originValue = Settings.System.getInt(
                            getContext().getContentResolver(),
                            "icon_themed_enable", 0);
                    if (originValue == 1) {
                        Settings.System.putInt(getContext().getContentResolver(),
                                "icon_themed_enable", 0);
                    }
                    IconUtils.setThemedIconEnabled(mParentActivity, false);
                } catch (Exception e) {
                    Log.e("ThemeSettings", "oprate settings icon_themed_enable happens "
                            + e.getMessage());
                }
                // Stores "theme:timestamp" in the NotifyFile preferences; commit writes
                // synchronously before the result toast.
                final SharedPreferences prefs = mParentActivity
                        .getSharedPreferences("NotifyFile", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("ThemeChanged",
                        mThemeInfo.mTheme + ":"
                                + String.valueOf(System.currentTimeMillis()));
                edit.commit();
            } else {
                reason = R.string.theme_switch_result_fail;
            }
            // The result toast is delayed by 1000 ms.
            showToastMessage(reason, 1000);
        }
        // The listener is told the result in both modes, even though only detail mode updates the
        // UI above.
        if (mThemeSwitchListener != null) {
            mThemeSwitchListener.themeSwitched(success);
        }
        mModel.getThemeChangeData().setState(0);
    }

    /**
     * Final step of a successful switch: reads the theme's overlay APK as a zip and copies two raw
     * resources into the provider. It then asks the model to switch icons and, in detail mode,
     * sets app state 3.
     */
    private void switchThemeOtherStuff() {
        File overlay;
        // Online themes come from the model's data directory and preinstalled ones from the system
        // overlay directory.
        if (mThemeInfo.isOnlineTheme()) {
            overlay = new File(mModel.getDataDir(),
                    "ZuiThemeSettingsOverlay" + mThemeInfo.mTheme + ".apk");
        } else {
            overlay = new File("/system/product/overlay",
                    "ZuiThemeSettingsOverlay" + mThemeInfo.mTheme + ".apk");
        }
        Log.d("ThemeSettings",
                CLASS + ":switchThemeOtherStuff:overlayFile=" + overlay);
        FileInputStream inputStream = null;
        ZipInputStream zipInputStream = null;
        try {
            inputStream = new FileInputStream(overlay);
            zipInputStream = new ZipInputStream(inputStream);
            ZipEntry entry = zipInputStream.getNextEntry();
            while (entry != null) {
                String name = entry.getName();
                if ("res/raw/res.zip".equals(name)) {
                    // A ZipInputStream is positioned at the current entry, so reading from it
                    // yields only this entry's data.
                    ThemeUtils.saveFileToProvider(getContext(), zipInputStream,
                            "res.zip");
                } else if ("res/raw/activeicon_config.xml".equals(name)) {
                    ThemeUtils.saveFileToProvider(getContext(), zipInputStream,
                            zui.themes.ThemeUtils.getDynamicIconConfigFileName());
                }
                entry = zipInputStream.getNextEntry();
            }
        } catch (IOException e) {
            // A missing or unreadable APK is only logged; the icon switch below still runs.
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(zipInputStream);
            IoUtils.closeQuietly(inputStream);
        }
        mModel.getThemeChangeData().switchThemeIcons(mThemeInfo.mTheme);
        if (!mForSwitchTheme) {
            mParentActivity.setAppState(3);
        }
    }

    /**
     * Runs on a background thread from SwitchWallpaperTask. Writes a settings value, then sets the
     * home-screen wallpaper. It returns false on a null bitmap, a failed settings write or any
     * exception, and the bitmap is recycled after use and cannot be reused.
     */
    private boolean switchWallpaper(Bitmap wallpaperImage) {
        try {
            Log.d("ThemeSettings", CLASS + ":switchWallpaper");
            if (wallpaperImage == null) {
                Log.e("ThemeSettings", CLASS
                        + ":switchWallpaper: get wallpaperImage failed !");
                return false;
            }
            boolean written = Settings.System.putInt(getContext().getContentResolver(),
                    "set_wallpaper_value", 3);
            if (!written) {
                Log.e("ThemeSettings", CLASS
                        + ":switchWallpaper:set wallpaper value to settings fail !");
                return false;
            }
            WallpaperManager wpm = WallpaperManager.getInstance(mApplication);
            ThemeUtils.saveBitmapForDebug(getActivity(), wallpaperImage,
                    "wallpaper.png");
            int result = wpm.setBitmap(wallpaperImage, null, true,
                    WallpaperManager.FLAG_SYSTEM);
            wallpaperImage.recycle();
            Log.d("ThemeSettings", CLASS
                    + ":switchWallpaper:set wallpaperImage bitmap " + result);
        } catch (Exception e) {
            Log.e("ThemeSettings", CLASS
                    + ":switchWallpaper:WallpaperManager set wallpaper image happens "
                    + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Applies the lock-screen image: a static bitmap, or two dynamic video streams when the theme
     * has them and both open. It falls back to static if either stream is missing, then records
     * the style and turns off the every-day wallpaper setting.
     */
    private boolean switchWallpaperLock(Bitmap wallpaperLockImage) {
        if (wallpaperLockImage == null) {
            Log.e("ThemeSettings", CLASS
                    + ":switchWallpaperLock wallpaperLockImage == null ! ");
            return false;
        }
        boolean hasDynamicWallpapers = mThemeInfo.hasDynamicWallpapers();
        if (!hasDynamicWallpapers) {
            try {
                WallpaperManager wpm = WallpaperManager.getInstance(mApplication);
                ThemeUtils.saveBitmapForDebug(getActivity(), wallpaperLockImage,
                        "wallpaper_lock.png");
                int result = wpm.setBitmap(wallpaperLockImage, null, true,
                        WallpaperManager.FLAG_LOCK);
                wallpaperLockImage.recycle();
                Log.d("ThemeSettings", CLASS
                        + ":switchWallpaperLock:set wallpaper lock bitmap "
                        + result);
            } catch (Exception e) {
                Log.e("ThemeSettings", CLASS
                        + ":switchWallpaperLock:set wallpaper lock image happens "
                        + e.getMessage());
                return false;
            }
        } else {
            // Both streams must be present; if either is null, both are closed and the static
            // image is used instead.
            InputStream[] streams = mThemeInfo.getDynamicWallPapers();
            if (streams[0] == null || streams[1] == null) {
                IoUtils.closeQuietly(streams[0]);
                IoUtils.closeQuietly(streams[1]);
                try {
                    WallpaperManager wpm = WallpaperManager.getInstance(mApplication);
                    int ret = wpm.setBitmap(wallpaperLockImage, null, true,
                            WallpaperManager.FLAG_LOCK);
                    wallpaperLockImage.recycle();
                    Log.d("ThemeSettings", CLASS
                            + ":switchWallpaperLock:Downgrade dynamic wallpaper to "
                            + " static wallpaper, set wallpaper lock bitmap " + ret);
                } catch (Exception e) {
                    Log.e("ThemeSettings", CLASS
                            + ":switchWallpaperLock:WallpaperManager set wallpaper lock image happens "
                            + e.getMessage());
                    return false;
                }
                // Cleared so the style written below records a static wallpaper after the
                // fallback.
                hasDynamicWallpapers = false;
            } else {
                try {
                    LockScreenManager lsm = new LockScreenManager(getContext());
                    // The same bitmap is passed twice alongside the two streams; the finally block
                    // closes both streams whether or not this call throws.
                    lsm.setVideoWallpaper2(wallpaperLockImage, null,
                            wallpaperLockImage, streams[0], "mp4", streams[1],
                            "mp4", 0);
                } catch (Exception e) {
                    Log.e("ThemeSettings", CLASS
                            + ":switchWallpaperLock:set lockscreen dynamic wallpaper happens "
                            + e.getMessage());
                    return false;
                } finally {
                    IoUtils.closeQuietly(streams[0]);
                    IoUtils.closeQuietly(streams[1]);
                }
            }
        }
        // 3 is written when dynamic wallpapers were applied, 1 otherwise.
        int type = hasDynamicWallpapers ? 3 : 1;
        Log.d("ThemeSettings", CLASS
                + ":switchWallpaperLock:getLockscreenWallpaerType " + type);
        boolean written = Settings.System.putInt(getContext().getContentResolver(),
                "wallpaper_style_value", type);
        if (!written) {
            Log.d("ThemeSettings", CLASS + ":" + "switchWallpaperLock"
                    + " : set wallpaper style value to settings fail !");
            return false;
        }
        // Only returns true when both settings writes succeed.
        written = Settings.System.putInt(getContext().getContentResolver(),
                "every_day_wallpaper_on_off", 0);
        if (written) {
            Log.d("ThemeSettings", CLASS + ":" + "switchWallpaperLock"
                    + " : return true !");
            return true;
        } else {
            Log.d("ThemeSettings", CLASS + ":" + "switchWallpaperLock"
                    + " : cancel everyday lockscreen fail !");
            return false;
        }
    }

    /**
     * Supplies the preview bitmaps for the current orientation to the pager, one bitmap per page.
     */
    private class ThemeDetailAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;
        private List<Bitmap> mImageList;

        private class ViewHolder {
            ImageView mThemeDetailItem;
        }

        public ThemeDetailAdapter(Context context, ThemeViewModel.ThemeInfo info) {
            super();
            // Orientation picks which image set is shown; a rotation recreates the adapter with
            // the other set.
            mImageList = info.getDetailImages(mParentActivity.isHorizontal());
            mInflater = LayoutInflater.from(context);
        }

        public void updateThemeInfo(ThemeViewModel.ThemeInfo info) {
            if (info == null) {
                // A null theme clears the list, so getCount returns 0 while images load.
                mImageList = null;
            } else {
                mImageList = info.getDetailImages(mParentActivity.isHorizontal());
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            if (mImageList != null) {
                return mImageList.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            // Returns null for positions past the end and for recycled bitmaps.
            if (mImageList != null && position < mImageList.size()
                    && !mImageList.get(position).isRecycled()) {
                return mImageList.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;
            // Inflates and sizes a new item only when no view is recycled; a reused view carries
            // its ViewHolder in the tag.
            if (view == null) {
                view = mInflater.inflate(R.layout.theme_detail_display_item, parent,
                        false);
                updateViewItem(view);
                holder = new ViewHolder();
                holder.mThemeDetailItem = (ImageView) view
                        .findViewById(R.id.img_theme_detail_item);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // A recycled bitmap is skipped, leaving whatever image the reused view already had.
            if (mImageList != null && !mImageList.get(position).isRecycled()) {
                holder.mThemeDetailItem.setImageBitmap(mImageList.get(position));
            }
            return view;
        }
    }

    /**
     * Loads one bitmap from the theme's overlay APK in the background; the second parameter
     * chooses wallpaper or lock image and so the next step of the chain.
     */
    private class LoadImageTask extends AsyncTask<String, Integer, Bitmap> {

        private String mLoadType;

        @Override
        protected Bitmap doInBackground(String... params) {
            String theme = params[0];
            // Must be set before getBitmapFromResourceApk, which reads mLoadType to choose what to
            // extract.
            mLoadType = params[1];
            return getBitmapFromResourceApk(theme,
                    mThemeInfo.isOnlineTheme());
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null bitmap ends the switch as failed.
            if (bitmap == null) {
                // Either load type ends the switch as failed when nothing was found.
                endSwitchTheme(false);
            } else if ("wallpaper".equals(mLoadType)) {
                new SwitchWallpaperTask().execute(bitmap);
            } else if ("wallpaper_lock".equals(mLoadType)) {
                new SwitchLockScreenTask().execute(bitmap);
            }
        }

        /**
         * The overlay helper fills loadBmp; only its first element is used, as the bitmap.
         */
        private Bitmap getBitmapFromResourceApk(String theme, boolean isOnline) {
            List<Object> loadBmp = new ArrayList<Object>();
            boolean needWallPaper = "wallpaper".equals(mLoadType);
            boolean needWallPaperLock = "wallpaper_lock".equals(mLoadType);
            String path = isOnline ? mModel.getDataDir().getPath()
                    : "/system/product/overlay";
            ThemeUtils.getContentsFromOverlayApk(theme, path, loadBmp, needWallPaper,
                    needWallPaperLock, false, null);
            Bitmap bitmap = null;
            if (loadBmp.size() > 0) {
                bitmap = (Bitmap) loadBmp.get(0);
            }
            return bitmap;
        }

    }

    /**
     * Applies the wallpaper off the main thread; on success it starts loading the lock image,
     * otherwise it ends the switch as failed.
     */
    private class SwitchWallpaperTask extends AsyncTask<Bitmap, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Bitmap... params) {
            boolean ret = false;
            Bitmap wallpaperImage = params[0];
            if (wallpaperImage != null) {
                ret = switchWallpaper(wallpaperImage);
            }
            Log.d("ThemeSettings", CLASS
                    + ":SwitchWallpaperTask:doInBackground switchWallpaper " + ret);
            return ret;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result != null && result) {
                new LoadImageTask().execute(mThemeInfo.mTheme, "wallpaper_lock");
            } else {
                Log.e("ThemeSettings",
                        CLASS
                                + ":SwitchWallpaperTask:continueSwitchTheme"
                                + ":switchWallpaper fail ====== ");
                endSwitchTheme(false);
            }

        }

    }

    /**
     * Applies the lock-screen image off the main thread; on success switchThemeOtherStuff runs on
     * the main thread, otherwise the switch ends as failed.
     */
    private class SwitchLockScreenTask extends AsyncTask<Bitmap, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Bitmap... params) {
            boolean ret = false;
            Bitmap wallpaperLockImage = params[0];
            if (wallpaperLockImage != null) {
                ret = switchWallpaperLock(wallpaperLockImage);
            }
            Log.d("ThemeSettings", CLASS
                    + ":SwitchLockScreenTask:doInBackground switchWallpaperLock " + ret);
            return ret;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result != null && result) {
                switchThemeOtherStuff();
            } else {
                Log.e("ThemeSettings",
                        CLASS
                                + ":SwitchLockScreenTask:continueSwitchTheme"
                                + ":switchWallpaperLock fail ====== ");
                endSwitchTheme(false);
            }
        }

    }

    /**
     * Toasts go through the handler so they can be requested from anywhere and still show on its
     * looper.
     */
    private void showToastMessage(int resid) {
        Message msg = Message.obtain();
        msg.what = MESSAGE_SHOW_TOAST;
        msg.arg1 = resid;
        mHandler.sendMessage(msg);
    }

    /**
     * Delayed variant; endSwitchTheme uses it with 1000 ms.
     */
    private void showToastMessage(int resid, int delayMillis) {
        Message msg = Message.obtain();
        msg.what = MESSAGE_SHOW_TOAST;
        msg.arg1 = resid;
        mHandler.sendMessageDelayed(msg, delayMillis);
    }

    /**
     * Told the result of every switch that reaches endSwitchTheme past its state-0 check.
     */
    public interface OnThemeSwitchListener {
        void themeSwitched(boolean success);
    }

    /**
     * Runs after a download succeeds. It copies the theme's mask-shape file into the provider and
     * collects the font package names found in its package files. It passes both to the theme
     * manager only when a mask name or at least one font package was found.
     */
    private void updateSystemMultiThemeInfo() {
        boolean hasIconsOrWordings = false;
        String maskPath = mThemeInfo.getMaskShape();
        String maskName = maskPath;
        if (maskPath != null) {
            hasIconsOrWordings = true;
            File file = new File(getContext().getFilesDir() + File.separator + maskPath);
            FileInputStream inStream = null;
            try {
                inStream = new FileInputStream(file);
                ThemeUtils.saveFileToProvider(getContext(), inStream, zui.themes.ThemeUtils.getIconMaskShapeFileName());
            } catch (FileNotFoundException e) {
                Log.w("ThemeSettings", CLASS + ":open mask shape file failed!", e);
            } finally {
                IoUtils.closeQuietly(inStream);
            }
            // The mask path is expected as "folder/name": "masks/round.png" gives "round.png" and
            // keeps the flag set, while a path with no "/" splits to one part and clears it.
            String[] paths = maskPath.split("/");
            if (paths != null && paths.length > 1) {
                maskName = paths[1];
            } else {
                hasIconsOrWordings = false;
            }
        }
        List<String> fontPackages = mThemeInfo.getInstallPkgList();
        List<String> installedFontPkgs = new ArrayList<>();
        if (fontPackages != null) {
            for (String pkgName : fontPackages) {
                String pkgNameApk = mModel.getPackageNameFromApk(getContext()
                        .getFilesDir() + File.separator + pkgName);
                if (!TextUtils.isEmpty(pkgNameApk)) {
                    // Keeps the part before ".overlay": "com.example.font.overlay" becomes
                    // "com.example.font".
                    installedFontPkgs.add(
                            pkgNameApk.substring(0, pkgNameApk.indexOf(".overlay")));
                }
            }
        }
        // Any installed font package sets the flag.
        if (installedFontPkgs.size() > 0) {
            hasIconsOrWordings = true;
        }
        if (hasIconsOrWordings) {
            mParentActivity.mThemeManager.updateMultiThemeInfo(maskName, installedFontPkgs, 0);
        }
    }


    /**
     * Taps counted on the version line; only preinstalled themes count, and the count resets after
     * the screen opens.
     */
    private int mViewClickCount;
    private void addSecretSettingsEntrance(final View v) {
        if (v == null) {
            return;
        }
        v.setClickable(true);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mThemeInfo.isOnlineTheme()) {
                    return;
                }
                mViewClickCount++;
                // The eighth tap exceeds 7 and opens the secret settings screen.
                if (mViewClickCount > 7) {
                    Intent toMain = new Intent();
                    toMain.setClass(getContext(), ThemeSecretSetting.class);
                    getContext().startActivity(toMain);
                    mViewClickCount = 0;
                }

            }
        });
    }
}
