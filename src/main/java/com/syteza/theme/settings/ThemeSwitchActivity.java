/*
 * Switches to the theme named in the launching intent and reports the outcome by broadcast. On a
 * fresh start, it checks the target against the installed theme list, loads local themes into the
 * view model and attaches a detail fragment. It can also show a progress activity, and one second
 * later it asks the fragment to start the switch. The fragment's callback broadcasts the result,
 * hides the progress activity and finishes. Invalid input broadcasts failure and finishes at once,
 * while a restored non-zero app state only re-attaches the fragment.
 */
package com.syteza.theme.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import java.util.List;

import zui.themes.ThemeManager;

public class ThemeSwitchActivity extends FragmentActivity {
    private static final String CLASS = ThemeSwitchActivity.class.getSimpleName();
    /**
     * 0 selects the fresh-switch path in onCreate; any other value, restored from saved state,
     * skips validation and the delayed switch.
     */
    private int mAppState = 0;
    private ThemeViewModel mModel;
    private ThemeDetailFragment mDetailFragment;
    private String mTargetTheme;
    public ThemeManager mThemeManager;
    /**
     * Built during activity construction, so its messages are handled on that thread's looper.
     */
    private SwitchHandler mHandler = new SwitchHandler();
    private boolean mIsSilent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Log.d("ThemeSettings", CLASS + ":enter onCreate:intent=" + intent);

        // The fragment is only saved when it was added, so it can come back null; then a fresh one
        // is built.
        if(savedInstanceState != null) {
            mTargetTheme = savedInstanceState.getString("switch_theme_target_theme");
            mAppState = savedInstanceState.getInt("app_state_before_relaunch", 0);
            mDetailFragment = (ThemeDetailFragment) getSupportFragmentManager()
                    .getFragment(savedInstanceState, "themeswitch_detail_fragment");
            if (mDetailFragment == null) {
                mDetailFragment = new ThemeDetailFragment(true);
            }
        }
        // Persists the current state, restored or 0, on every creation.
        setAppState(mAppState);
        if(0 == mAppState) {
            if (intent == null) {
                sendSwitchResult(false);
                finish();
            } else {
                String target = mTargetTheme = intent.getStringExtra("switch_theme_target_theme");
                if (TextUtils.isEmpty(target)) {
                    sendSwitchResult(false);
                    finish();
                } else {
                    mIsSilent = intent.getBooleanExtra("switch_theme_keep_silent", false);
                    setContentView(R.layout.activity_theme_settings);
                    mThemeManager = ThemeManager.getInstance(this);
                    List<String> themeList = mThemeManager.getThemesList();
                    // The target must exactly match an installed theme name.
                    if(!themeList.contains(target)) {
                        sendSwitchResult(false);
                        finish();
                        return;
                    }
                    mDetailFragment = new ThemeDetailFragment(true);
                    // initViewModel must run before addDetailFragment, which looks up the target's
                    // info in mModel.
                    initViewModel(true);
                    addDetailFragment();
                    if(!mIsSilent) {
                        showWaitingDialog(R.string.theme_switch_applying_message);
                    }
                    // SwitchHandler starts the switch one second later, after onCreate has
                    // returned.
                    mHandler.sendEmptyMessageDelayed(ThemeSwitchActivity.SwitchHandler.MESSAGE_SWITCH_THEME, 1000);
                }
            }
        } else {
            // A non-zero restored state reuses the view model's existing data without reloading it
            // and starts no new switch.
            initViewModel(false);
            addDetailFragment();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d("ThemeSettings", CLASS + ":onSaveInstanceState:mAppState=" + mAppState);
        outState.putString("switch_theme_target_theme", mTargetTheme);
        outState.putInt("app_state_before_relaunch", mAppState);
        // Skipped when the fragment is not added; on restore, onCreate then builds a new one.
        if (mDetailFragment != null && mDetailFragment.isAdded()) {
            getSupportFragmentManager().putFragment(outState, "themeswitch_detail_fragment", mDetailFragment);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("ThemeSettings", CLASS + ":onDestroy");
    }

    public void showWaitingDialog(int msgId) {
        Log.d("ThemeSettings", CLASS + ":showWaitingDialog");
        showOrHideProgressActivity(true, msgId);
    }

    public void dismissWaitingDialog() {
        Log.d("ThemeSettings", CLASS + ":dismissWaitingDialog");
        showOrHideProgressActivity(false, -1);
    }

    /**
     * Stores the state in the field and in the private switching_status_file preferences under
     * app_state, where it outlives this activity.
     */
    public void setAppState(int state) {
        mAppState = state;
        // commit writes synchronously on the calling thread.
        SharedPreferences settings = getApplication().getSharedPreferences("switching_status_file", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("app_state", mAppState);
        editor.commit();
    }

    public int getAppState() {
        return mAppState;
    }

    private void initViewModel(boolean isNeedToLoad) {
        new ThemeViewModel(this.getApplication());
        ViewModelProvider.AndroidViewModelFactory factory = ViewModelProvider.AndroidViewModelFactory.getInstance(this.getApplication());
        // The provider is scoped to this activity, so it returns the same ThemeViewModel across
        // recreation.
        mModel = new ViewModelProvider(this, factory).get(ThemeViewModel.class);
        mModel.setDataDir(this.getFilesDir());
        if (isNeedToLoad) {
            Thread loadThread = new Thread() {
                @Override
                public void run() {
                    mModel.loadLocalThemes();
                }
            };
            // run() executes the body on the calling thread, so loadLocalThemes completes before
            // addDetailFragment looks up the target.
            loadThread.run();
        }
    }

    private void addDetailFragment() {
        mModel.setSelectedTheme(mModel.getThemeInfo(mTargetTheme));
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // A restored fragment may already be in the manager, so it is shown rather than added
        // twice.
        if (!mDetailFragment.isAdded()) {
            ft.add(android.R.id.content, mDetailFragment);
        } else {
            ft.show(mDetailFragment);
        }
        ft.commit();
        // Set on every call, so a restored fragment also reports to the current activity instance.
        ThemeDetailFragment.OnThemeSwitchListener switchListener = new ThemeDetailFragment.OnThemeSwitchListener() {
            @Override
            public void themeSwitched(boolean result) {
                Log.d("ThemeSettings", CLASS+ ":theme switch result success " + result);
                sendSwitchResult(result);
                dismissWaitingDialog();
                finish();
            }
        };
        mDetailFragment.setSwitchThemeListener(switchListener);
    }

    /**
     * Drives the progress UI by starting ProgressDialogActivity: state 1 with the resolved message
     * shows it, and state 2 with no message hides it. This is why dismissWaitingDialog can pass -1
     * as msgId.
     */
    private void showOrHideProgressActivity(boolean isNeedToShow, int msgId) {
        Intent i = new Intent();
        Log.d("ThemeSettings", CLASS+ ":showOrHideProgressActivity:show=" + isNeedToShow);
        i.setClass(this, ProgressDialogActivity.class);
        i.putExtra("progress_dialog_activity_launch_mode", 0);
        if (isNeedToShow) {
            i.putExtra("progress_activity_message"
                    , getResources().getString(msgId));
            i.putExtra("progress_activity_state", 1);
        } else {
            i.putExtra("progress_activity_state", 2);
        }
        startActivity(i);
    }

    private void sendSwitchResult(boolean result) {
        Intent intent = new Intent("com.syteza.theme.settings.ACTION_SWITCH_RESULT");
        if(result) {
            // Receivers read 1 for success and 0 for failure.
            intent.putExtra("switch_theme_result", 1);
        } else {
            intent.putExtra("switch_theme_result", 0);
        }
        Log.d("ThemeSettings", CLASS + ":sendSwitchResult:sendBroadcat, result is " + result);
        sendBroadcast(intent);
    }


    private class SwitchHandler extends Handler {
        private static final int MESSAGE_SWITCH_THEME = 1;
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_SWITCH_THEME:
                    Log.d("ThemeSettings", CLASS+ ":handleMessage:MESSAGE_SWITCH_THEME received, theme="+mTargetTheme);
                    // The result arrives later through the listener set in addDetailFragment,
                    // which finishes the activity.
                    mDetailFragment.startSwitchTheme(mTargetTheme);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
}
