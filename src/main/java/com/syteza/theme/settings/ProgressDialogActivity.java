/*
 * Shows a dialog that cannot be dismissed while theme APKs are installed, or packages uninstalled,
 * one at a time through the PackageInstaller session API; it can also show a plain message until a
 * timeout. The mode comes from the launch intent or from saved state. Install and uninstall queues
 * hand their head item to WorkerHandler. Each PackageInstaller result returns through onNewIntent
 * as a PendingIntent aimed at this activity, which then queues the next item or broadcasts a final
 * result. Home, back, recent, the notification shade and screen-off stay blocked from onCreate
 * until onDestroy.
 */
package com.syteza.theme.settings;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.StatusBarManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import libcore.io.IoUtils;

public class ProgressDialogActivity extends Activity {
    private final static String CLASS = ProgressDialogActivity.class.getSimpleName();

    /**
     * Values of mMode; 0 is the message-only mode and -1 means no mode has been chosen yet.
     */
    private static final int MODE_INSTALL = 1;
    private static final int MODE_UNINSTALL = 2;

    /**
     * The what codes for WorkerHandler; install and uninstall messages carry the APK path or
     * package name in obj.
     */
    private static final int MESSAGE_INSTALL = 1;
    private static final int MESSAGE_UNINSTALL = 2;
    private static final int MESSAGE_TIMEOUT = 3;

    /**
     * Values of "app_state" in the "switching_status_file" preferences; 2 and 3 both start the
     * timeout, but only 3 can let it close the dialog.
     */
    private static final int APP_STATE_DEFAULT = 0;
    private static final int APP_STATE_PERFORMANCE = 2;
    private static final int APP_STATE_RUNNING = 3;

    /**
     * APK full paths waiting to install; index 0 is the current item and is removed by
     * WorkerHandler right after its session is committed.
     */
    private List<String> mInstallAppList;
    /**
     * Package names waiting to uninstall, consumed from index 0 the same way.
     */
    private List<String> mUninstallAppList;
    /**
     * Package names reported as done; every result broadcast sends this list.
     */
    private List<String> mSuccessedAppList;
    private WorkerHandler mHandler = new WorkerHandler();
    /**
     * File name, after the last '/', of the APK most recently committed; it is checked when an
     * overlay package reports success.
     */
    private String mLastInstallingApk;
    private String mMessage;
    private int mMode = -1;
    private TextView mMessageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Orientation is read before setContentView to pick the layout; multi-window mode always
        // gets the portrait layout.
        boolean isInLandscape = isInLandscape();
        setTheme(R.style.Theme_Zui_ProgressDialogX);
        int layoutId = isInLandscape ? R.layout.progress_dialog_x_land : R.layout.progress_dialog_x;
        super.onCreate(savedInstanceState);
        // On recreation the queues and the mode come back from onSaveInstanceState under the same
        // keys.
        if (null != savedInstanceState) {
            mInstallAppList = savedInstanceState.getStringArrayList("install_packages_list");
            mUninstallAppList = savedInstanceState.getStringArrayList("uninstall_packages_list");
            mSuccessedAppList = savedInstanceState.getStringArrayList("successed_packages_list");
            mMessage = savedInstanceState.getString("message");
            mMode = savedInstanceState.getInt("current_mode", -1);
        }
        // Must precede setContentView; requesting a window feature after the content is set
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        View view = LayoutInflater.from(this).inflate(layoutId, null, false);
        mMessageView = view.findViewById(R.id.message);

        setContentView(view);
        adjustWindowSize();
        setFinishOnTouchOutside(false);
        // Runs after setContentView so mMessageView exists and the system UI flags can be set on
        // it.
        disableInterrupt(true);

        Intent intent = getIntent();
        // A restored mode takes priority over the intent, so a recreated activity resumes from its
        // saved queues instead of rereading the launch extras and enqueuing the same items again.
        if (null == intent || mMode != -1) {
            switch (mMode) {
                case 0:
                    setMessage(mMessage);
                    startTimeoutIfNeeded();
                    break;
                case MODE_INSTALL:
                    // Re-queues the head of the saved install queue; an empty queue closes the
                    // dialog without any broadcast.
                    boolean installResult = startInstallApp();

                    if (!installResult) {
                        mMode = -1;
                        finish();
                    }

                    break;
                case MODE_UNINSTALL:
                    boolean uninstallResult = startUninstallApp();

                    if (!uninstallResult) {
                        mMode = -1;
                        finish();
                    }

                    break;
                // With no intent and no known mode there is nothing to resume, so all state is
                // dropped and the dialog closes.
                default:
                    mInstallAppList = null;
                    mUninstallAppList = null;
                    mSuccessedAppList = null;
                    finish();
                    break;
            }
        } else {
            // Falls back to 0, the message mode, when the extra is absent.
            mMode = intent.getIntExtra("progress_dialog_activity_launch_mode", 0);

            switch (mMode) {
                case 0:
                    mInstallAppList = null;
                    mUninstallAppList = null;
                    mSuccessedAppList = null;

                    mMessage = intent.getStringExtra("progress_activity_message");
                    // Only state 1 shows the message; any other value, including a missing extra
                    // (-1), closes the dialog at once.
                    int state = intent.getIntExtra("progress_activity_state", -1);

                    if (state == 1) {
                        setMessage(mMessage);
                        startTimeoutIfNeeded();
                    } else {
                        finish();
                    }
                    break;
                case MODE_INSTALL:
                    handleInstallApk(intent);
                    break;
                case MODE_UNINSTALL:
                    handleUninstallApk(intent);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Receives the PackageInstaller callbacks set up in installApk and uninstallApk, plus requests
     * for more work or message updates that arrive while the dialog is open.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        String action = intent.getAction();
        boolean isInstalledCallback = "com.syteza.theme.settings.SESSION_API_PACKAGE_INSTALLED".equals(action);
        boolean isUninstalledCallback = "com.syteza.theme.settings.SESSION_API_PACKAGE_UNINSTALLED".equals(action);
        if (isInstalledCallback || isUninstalledCallback) {
            Bundle b = intent.getExtras();
            int status = b.getInt("android.content.pm.extra.STATUS");
            b.getString("android.content.pm.extra.STATUS_MESSAGE");
            String packageName = b.getString("android.content.pm.extra.PACKAGE_NAME");

            switch (status) {
                case PackageInstaller.STATUS_SUCCESS:
                    // Every success is recorded, including an overlay success that stops just
                    // below without queuing more work.
                    mSuccessedAppList.add(packageName);

                    if (isInstalledCallback) {
                        // an overlay result only goes on when the last committed apk was the overlay apk
                        if (packageName != null && packageName.contains("com.syteza.theme.settings.overlay")) {
                            // Example: after committing "Foo.apk", an overlay package success hits
                            // this break, so no next install is queued and no result is broadcast.
                            if ((mLastInstallingApk == null) || (mLastInstallingApk != null && !mLastInstallingApk.contains("ZuiThemeSettingsOverlay"))) {
                                break;
                            }
                        }

                        // continueToInstallApp returns false only when the queue is empty, so the
                        // broadcast and the theme registration run only after the last APK.
                        if (!continueToInstallApp(packageName)) {
                            sendInstallResult(true);

                            // The theme name is the last dot segment of the package name, e.g.
                            // "a.b.dark" gives "dark".
                            String themeName_hyphen = packageName.split("\\.")[packageName.split("\\.").length - 1];
                            String current_all_theme_available_theme = Settings.System.getString(ProgressDialogActivity.this.getApplication().getContentResolver(), "local_available_theme");
                            if (null == current_all_theme_available_theme) {
                                current_all_theme_available_theme = "";
                            }
                            // The leading "_" makes the check match whole names: in "light_dark_",
                            // "dark" matches as "_dark_" but "ark" does not, so "ark" would be
                            // appended to give "light_dark_ark_".
                            if (!("_" + current_all_theme_available_theme).contains("_" + themeName_hyphen + "_")) {
                                current_all_theme_available_theme += themeName_hyphen + "_";
                            }
                            Settings.System.putString(ProgressDialogActivity.this.getApplication().getContentResolver(), "local_available_theme", current_all_theme_available_theme);
                            Log.d("ThemeSettings", CLASS + "; onNewIntent; theme is " + themeName_hyphen + "; current all theme available theme is :" + current_all_theme_available_theme);
                        }
                    } else {
                        continueToUninstallApp(packageName);
                    }
                    break;
                case PackageInstaller.STATUS_FAILURE:
                case PackageInstaller.STATUS_FAILURE_ABORTED:
                case PackageInstaller.STATUS_FAILURE_BLOCKED:
                case PackageInstaller.STATUS_FAILURE_CONFLICT:
                case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                case PackageInstaller.STATUS_FAILURE_INVALID:
                case PackageInstaller.STATUS_FAILURE_STORAGE:
                    // An install failure ends the whole install run with a false broadcast; an
                    // uninstall failure just moves on to the next package, so one bad package does
                    // not stop the rest.
                    if (isInstalledCallback) {
                        Log.e("ThemeSettings", CLASS + ":install " + packageName + " failed!");
                        sendInstallResult(false);
                    } else {
                        Log.e("ThemeSettings", CLASS + ":uninstall " + packageName + " failed!");
                        continueToUninstallApp(packageName);
                    }
                    break;
                // The installer wants user confirmation; its intent is launched, and the final
                // status arrives later through another callback.
                case PackageInstaller.STATUS_PENDING_USER_ACTION:
                    Intent extraIntent = (Intent) b.get("android.intent.extra.INTENT");
                    startActivity(extraIntent);
                    break;
                default:
                    break;
            }
        } else if ("com.syteza.theme.settings.REQUEST_PACKAGE_INSTALL".equals(action)) {
            // A request that arrives while the dialog is open is appended to the current queue by
            // handleInstallApk.
            mMode = ProgressDialogActivity.MODE_INSTALL;
            handleInstallApk(intent);
        } else if ("com.syteza.theme.settings.REQUEST_PACKAGE_UNINSTALL".equals(action)) {
            mMode = ProgressDialogActivity.MODE_UNINSTALL;
            handleUninstallApk(intent);
        } else {
            setIntent(intent);

            // Defaults to 1 here, unlike onCreate, so a message update without a state keeps the
            // dialog open; only state 2 closes it.
            int state = intent.getIntExtra("progress_activity_state", 1);

            if (state == 2) {
                finish();
            } else {
                super.onNewIntent(intent);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The casts require ArrayList instances, which holds for lists taken from intent extras,
        // saved state or the constructors used here.
        outState.putStringArrayList("install_packages_list", (ArrayList<String>) mInstallAppList);
        outState.putStringArrayList("uninstall_packages_list", (ArrayList<String>) mUninstallAppList);
        outState.putStringArrayList("successed_packages_list", (ArrayList<String>) mSuccessedAppList);
        outState.putString("message", mMessage);
        outState.putInt("current_mode", mMode);
        super.onSaveInstanceState(outState);
    }

    /**
     * Left empty so back cannot dismiss the dialog during work.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onDestroy() {
        // Restores system UI and screen-off first, then drops pending messages so the handler
        // cannot act on a destroyed activity.
        disableInterrupt(false);

        if (mHandler.hasMessages(MESSAGE_INSTALL)) {
            mHandler.removeMessages(MESSAGE_INSTALL);
        }

        if (mHandler.hasMessages(MESSAGE_UNINSTALL)) {
            mHandler.removeMessages(MESSAGE_UNINSTALL);
        }
        if (mHandler.hasMessages(MESSAGE_TIMEOUT)) {
            mHandler.removeMessages(MESSAGE_TIMEOUT);
        }

        super.onDestroy();
    }

    @Override
    public void finish() {
        // Every finish path, including the timeout, uses these enter and exit animations.
        overridePendingTransition(R.anim.progress_dialog_activity_enter, R.anim.progress_dialog_activity_exit);
        super.finish();
    }

    private boolean isInLandscape() {
        int orientation = getResources().getConfiguration().orientation;
        return Configuration.ORIENTATION_LANDSCAPE == orientation && !isInMultiWindowMode();
    }

    private void adjustWindowSize() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Only the width is fixed from the dimension; the height keeps the value set by the theme.
        params.width = getResources().getDimensionPixelSize(R.dimen.progress_dialog_x_width);
        getWindow().setAttributes(params);
    }

    private void setMessage(String message) {
        // A null or empty message keeps whatever text is already shown.
        if (mMessageView != null && !TextUtils.isEmpty(message)) {
            mMessageView.setText(message);
        }
    }

    private void handleInstallApk(Intent intent) {
        // The extra key is read exactly as spelled.
        ArrayList<String> apkFullPathList = intent.getStringArrayListExtra("intall_apk_full_path_list");
        if (apkFullPathList != null) {
            // In install mode the success list carries over across appended requests, while
            // handleUninstallApk starts a new one for each request.
            if (mSuccessedAppList == null) {
                mSuccessedAppList = new ArrayList<String>();
            }
            // An empty queue is replaced by the incoming list; otherwise items are appended, and
            // the running sequence reaches them after its current items.
            if (mInstallAppList == null || mInstallAppList.size() <= 0) {
                mInstallAppList = apkFullPathList;
            } else {
                for (int i = 0; i < apkFullPathList.size(); i++) {
                    mInstallAppList.add(apkFullPathList.get(i));
                }
            }

            // startInstallApp fails only on an empty list, which is reported as a failed install.
            if (!startInstallApp()) {
                sendInstallResult(false);
            }
        } else {
            sendInstallResult(false);
        }
    }

    /**
     * Creates a full-install session, streams the APK into it, and commits with a PendingIntent
     * that reopens this activity, where onNewIntent reads the status.
     */
    private void installApk(String apkPath) {
        PackageInstaller.Session session = null;
        try {
            PackageManager pm = getApplication().getPackageManager();
            PackageInstaller packageInstaller = pm.getPackageInstaller();

            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            int sessionId = packageInstaller.createSession(params);
            session = packageInstaller.openSession(sessionId);
            addApkToInstallSession(session, apkPath);

            Intent callbackIntent = new Intent(this, ProgressDialogActivity.class);
            callbackIntent.setAction("com.syteza.theme.settings.SESSION_API_PACKAGE_INSTALLED");
            // FLAG_MUTABLE lets the installer add the status extras that onNewIntent reads.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, callbackIntent, PendingIntent.FLAG_MUTABLE);

            session.commit(pendingIntent.getIntentSender());

            if (apkPath != null) {
                // Recorded after commit, e.g. "/data/x/Overlay.apk" gives "Overlay.apk".
                mLastInstallingApk = apkPath.substring(apkPath.lastIndexOf("/") + 1);
            }
        } catch (IOException e) {
            e.printStackTrace();
            sendInstallResult(false);
        } catch (RuntimeException e) {
            if (session != null) {
                session.abandon();
            }
            sendInstallResult(false);
        }
    }

    private boolean addApkToInstallSession(PackageInstaller.Session session, String apkPath) {
        OutputStream sessionStream = null;
        FileInputStream apkInput = null;
        boolean result = false;
        try {
            // Opens one entry named "package" at offset 0 with length -1, meaning the size is not
            // known in advance.
            sessionStream = session.openWrite("package", 0, -1);
            File file = new File(apkPath);
            apkInput = new FileInputStream(file);
            byte[] buffer = new byte[5 * 1024];
            int c;
            // Copies in 5 KiB chunks until read returns -1 at end of file.
            while ((c = apkInput.read(buffer)) >= 0) {
                sessionStream.write(buffer, 0, c);
            }
            // Flushes the written bytes to storage before the streams are closed and the session
            // is committed.
            session.fsync(sessionStream);
            result = true;
        } catch (IOException e) {
            // result stays false
        } finally {
            // All three are closed whether the copy succeeded or not.
            IoUtils.closeQuietly(apkInput);
            IoUtils.closeQuietly(sessionStream);
            IoUtils.closeQuietly(session);
        }

        return result;
    }

    private void sendInstallResult(boolean result) {
        // The broadcast carries the successes gathered so far, so a false result still names the
        // packages finished before the failure.
        Intent closeIntent = new Intent("com.syteza.theme.settings.INSTALL_RESULT");
        closeIntent.putExtra("install_result", result);
        closeIntent.putStringArrayListExtra("package_name_list", (ArrayList<String>) mSuccessedAppList);
        sendBroadcast(closeIntent);
    }

    /**
     * Queues only the head item; later items are queued from onNewIntent after each success.
     * Returns false when the queue is null or empty.
     */
    private boolean startInstallApp() {
        boolean result = true;
        if (mInstallAppList != null && mInstallAppList.size() > 0) {
            setMessage(getResources().getString(R.string.theme_installing_message));
            String apkPath = mInstallAppList.get(0);

            Message msg = Message.obtain();
            msg.what = MESSAGE_INSTALL;
            msg.obj = apkPath;
            mHandler.sendMessage(msg);
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Works like startInstallApp, but waits 2000 ms before the next install when the package just
     * installed has a name containing this app's package prefix.
     */
    private boolean continueToInstallApp(String packageName) {
        boolean result = true;
        if (mInstallAppList != null && mInstallAppList.size() > 0) {
            setMessage(getResources().getString(R.string.theme_installing_message));
            String apkPath = mInstallAppList.get(0);

            Message msg = Message.obtain();
            msg.what = MESSAGE_INSTALL;
            msg.obj = apkPath;

            if (packageName != null && packageName.contains("com.syteza.theme.settings")) {
                mHandler.sendMessageDelayed(msg, 2000);
            } else {
                mHandler.sendMessage(msg);
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * A new request resets the success list, so the final broadcast names only packages from this
     * run.
     */
    private void handleUninstallApk(Intent intent) {
        ArrayList<String> packageNameList = intent.getStringArrayListExtra("uninstall_apk_package_list");
        if (packageNameList != null) {
            mSuccessedAppList = new ArrayList<String>();
            if (mUninstallAppList == null || mUninstallAppList.size() <= 0) {
                mUninstallAppList = packageNameList;
            } else {
                for (int i = 0; i < packageNameList.size(); i++) {
                    mUninstallAppList.add(packageNameList.get(i));
                }
            }

            if (!startUninstallApp()) {
                sendUninstallResult(false);
            }
        } else {
            sendUninstallResult(false);
        }
    }

    /**
     * Returns true only when a head item was queued.
     */
    private boolean startUninstallApp() {
        boolean result = false;
        if (mUninstallAppList != null && mUninstallAppList.size() > 0) {
            setMessage(getResources().getString(R.string.theme_deleting_message));
            String packageName = mUninstallAppList.get(0);

            Message msg = Message.obtain();
            msg.what = MESSAGE_UNINSTALL;
            msg.obj = packageName;
            mHandler.sendMessage(msg);

            result = true;
        }

        return result;
    }

    /**
     * On an empty queue the run always ends with a true broadcast, even if some uninstalls failed;
     * those packages are only left out of the success list. Waits 3000 ms when the previous
     * package name contains this app's prefix.
     */
    private void continueToUninstallApp(String packageName) {
        if (mUninstallAppList != null && mUninstallAppList.size() > 0) {
            setMessage(getResources().getString(R.string.theme_deleting_message));
            String nextPackageName = mUninstallAppList.get(0);
            Message msg = Message.obtain();
            msg.what = MESSAGE_UNINSTALL;
            msg.obj = nextPackageName;
            if (packageName != null && packageName.contains("com.syteza.theme.settings")) {
                mHandler.sendMessageDelayed(msg, 3000);
            } else {
                mHandler.sendMessage(msg);
            }
        } else {
            sendUninstallResult(true);
        }
    }

    private void sendUninstallResult(boolean result) {
        Intent closeIntent = new Intent("com.syteza.theme.settings.UNINSTALL_RESULT");
        closeIntent.putExtra("install_result", result);
        closeIntent.putStringArrayListExtra("package_name_list", (ArrayList<String>) mSuccessedAppList);
        sendBroadcast(closeIntent);
    }

    /**
     * The result comes back through onNewIntent with the uninstalled action.
     */
    private void uninstallApk(String packageName) {
        PackageManager pm = getPackageManager();
        PackageInstaller packageInstaller = pm.getPackageInstaller();

        Intent callbackIntent = new Intent(this, ProgressDialogActivity.class);
        callbackIntent.setAction("com.syteza.theme.settings.SESSION_API_PACKAGE_UNINSTALLED");
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, callbackIntent, PendingIntent.FLAG_MUTABLE);
        try {
            packageInstaller.uninstall(packageName, pendingIntent.getIntentSender());
        } catch (IllegalArgumentException e) {
            Log.e("ThemeSettings", CLASS + ":uninstallApk:target apk " + packageName + " doesn't exist");
            continueToUninstallApp(null);
        }
    }

    /**
     * true blocks these interruptions and false restores them; onCreate and onDestroy call it in
     * pairs.
     */
    private void disableInterrupt(boolean set) {
        disableHomeAndRecent(set);
        disableNotificationPanel(set);
        disableScreenOff(set);
    }

    private void disableHomeAndRecent(boolean set) {
        if (mMessageView != null) {
            if (set) {
                // The flags are set on the message view and ask the status bar to hide home, back
                // and recent.
                mMessageView.setSystemUiVisibility(View.STATUS_BAR_DISABLE_HOME
                        | View.STATUS_BAR_DISABLE_BACK
                        | View.STATUS_BAR_DISABLE_RECENT);
            } else {
                // Clears only these three flags and keeps any others already set.
                int newUiOptions = mMessageView.getSystemUiVisibility();
                newUiOptions &= ~View.STATUS_BAR_DISABLE_HOME;
                newUiOptions &= ~View.STATUS_BAR_DISABLE_RECENT;
                newUiOptions &= ~View.STATUS_BAR_DISABLE_BACK;
                mMessageView.setSystemUiVisibility(newUiOptions);
            }
        }
    }

    private void disableNotificationPanel(boolean set) {
        // disable(int) is called through reflection; any exception is logged and the dialog
        // carries on.
        Object service = getSystemService(Context.STATUS_BAR_SERVICE);
        try {
            Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
            Method disableMethod = statusbarManager.getMethod("disable", int.class);
            disableMethod.setAccessible(true);
            if (set) {
                disableMethod.invoke(service, StatusBarManager.DISABLE_EXPAND);
            } else {
                disableMethod.invoke(service, StatusBarManager.DISABLE_NONE);
            }
        } catch (Exception e) {
            Log.e("ThemeSettings", CLASS + ":controlNoficationPanel failed! " + e);
        }
    }

    private void disableScreenOff(boolean set) {
        if (set) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void startTimeoutIfNeeded() {
        // Arms the timeout only when the shared switching status reports state 2 or 3.
        SharedPreferences sp = getSharedPreferences("switching_status_file", Context.MODE_PRIVATE);
        int appState = sp.getInt("app_state", APP_STATE_DEFAULT);
        if (appState == APP_STATE_RUNNING || appState == APP_STATE_PERFORMANCE) {
            mHandler.sendEmptyMessageDelayed(MESSAGE_TIMEOUT, 30 * 1000);
        }
    }

    /**
     * Created with the no-argument constructor on the thread that builds the activity, so messages
     * are handled on that thread's looper between lifecycle callbacks.
     */
    private class WorkerHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_INSTALL:
                    String apkPath = (String) msg.obj;
                    installApk(apkPath);
                    // The head is removed after commit; the result callback arrives later, so
                    // continueToInstallApp then sees the next path at index 0.
                    mInstallAppList.remove(0);
                    break;
                case MESSAGE_UNINSTALL:
                    String packageName = (String) msg.obj;
                    // The head is removed before the uninstall call so that the unknown-package
                    // path, which continues at once, finds the next name at index 0.
                    if (mUninstallAppList != null && mUninstallAppList.size() > 0) {
                        mUninstallAppList.remove(0);
                    }
                    uninstallApk(packageName);
                    break;
                case MESSAGE_TIMEOUT:
                    SharedPreferences sp = getSharedPreferences("switching_status_file", Context.MODE_PRIVATE);
                    int appState = sp.getInt("app_state", APP_STATE_DEFAULT);
                    boolean isSwitching = sp.getBoolean("is_switching", false);
                    // State 2 keeps polling every 30 s; state 3 closes the dialog once
                    // is_switching is false, otherwise it polls again; any other state stops
                    // polling and leaves the dialog open.
                    if (appState == APP_STATE_PERFORMANCE) {
                        mHandler.sendEmptyMessageDelayed(MESSAGE_TIMEOUT, 30 * 1000);
                    } else if (appState == APP_STATE_RUNNING) {
                        if (!isSwitching) {
                            Log.d("ThemeSettings", CLASS + ":close ProgressDialogActivity because of timeout!");
                            finish();
                        } else {
                            mHandler.sendEmptyMessageDelayed(MESSAGE_TIMEOUT, 30 * 1000);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
