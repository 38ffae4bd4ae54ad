/*
 * Holds the theme catalogue and drives theme requests for a settings screen. The list of installed
 * themes is built from two overlay folders, the system product folder and the app's data folder.
 * Online themes are fetched and downloaded through HttpHelper. UI requests go through three
 * LiveData holders (ThemeChangeData, OnLineThemeData, LocalThemeData), and each request becomes a
 * message to one Handler. Background threads report back to that Handler with result messages, and
 * it updates the holders' integer states and posts them to observers. Preview images come from a
 * bounded queue of AsyncTasks, and when the widget flag is on, each theme is also mirrored into a
 * themes content provider. setDataDir must run before loadLocalThemes, because downloads, marker
 * files and previews all live in that directory.
 */
package com.syteza.theme.settings;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.android.internal.util.XmlUtils;
import com.syteza.theme.util.HttpHelper;
import com.syteza.theme.util.PerformanceClass;
import com.syteza.theme.util.PreviewImageHelper;
import com.syteza.theme.util.ThemeUtils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import libcore.io.IoUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import zui.themes.ThemeManager;

public class ThemeViewModel extends AndroidViewModel {
    private ThemeManager mThemeManager;
    /**
     * Ordered names of every theme the screen shows. Entry 0 is what isDefaultTheme reports as the
     * default. It is null until loadLocalThemes runs, and it is edited in place by
     * updateOnlineThemeInLocalThemeList.
     */
    private List<String> mSupportThemeNames = null;
    /**
     * Theme name to ThemeInfo for installed and downloaded themes. It stays null until the first
     * loadLocalThemes, and its being non-null is what stops later calls from rebuilding it.
     */
    private HashMap<String,ThemeInfo> mLocalAvailableThemeList = null;
    /**
     * A copy-on-write list, so it can be iterated in getThemeInfo and the handler while another
     * thread replaces or clears its contents, without a ConcurrentModificationException.
     */
    private List<ThemeInfo> mOnlineThemeList = new CopyOnWriteArrayList<>();
    private final HttpHelper mHttpHelper;
    private final ThemeChangeData mThemeChangeData;
    private final OnLineThemeData mOnLineThemeData;
    private final LocalThemeData mLocalThemeData;
    private File mDataDir;
    private final PreviewImageHelper mPreviewImageHelper;
    /**
     * Set by resetData(true) and cleared by FetchPreviewTask once the ready preview count reaches
     * the total. isLocalThemesDataReady reports its inverse.
     */
    private boolean mIsLocalThemeRefreshing;
    private ThemeInfo mSelectedTheme;
    private boolean mThemeWidgetEnabled;
    /**
     * Themes whose provider row is complete. It is a synchronized list because the preview-saving
     * threads add to it while the main thread reads it and removes from it.
     */
    private List<String> mLoadedThemesInProvider;
    private ContentResolver mResolver;

    public ThemeViewModel(Application application) {
        super(application);
        mThemeChangeData = new ThemeChangeData();
        mOnLineThemeData = new OnLineThemeData();
        mLocalThemeData = new LocalThemeData();
        // A boolean framework resource, read by numeric id, that switches on or off every
        // content-provider write and delete in this class.
        mThemeWidgetEnabled = application.getResources().getBoolean(17891840);
        mThemeManager = ThemeManager.getInstance(getApplication());
        mHttpHelper = new HttpHelper(this);
        mPreviewImageHelper = new PreviewImageHelper(this);
        // Wrapped so that add and remove from worker threads and main-thread reads do not
        // interleave inside the list.
        mLoadedThemesInProvider = Collections.synchronizedList(new ArrayList<>());
        mResolver = getApplication().getContentResolver();
        // These two fields are declared lower in the class, but mHandler and mReceiver are field
        // initializers, so they already exist when this constructor body runs.
        mFetchPreviewTaskQueue = new FetchPreviewTaskQueue();
        mPerformanceClass = PerformanceClass.getInstance(application.getApplicationContext());
    }
    @Override
    protected void onCleared() {
        Log.d("ThemeSettings", "ThemeViewModel:onCleared");
        super.onCleared();
        freeAllThemeInfo();
        mFetchPreviewTaskQueue.clearup();
    }

    /**
     * The shared placeholder and load-more bitmaps are released here and nowhere else, because
     * every theme's placeholder list points at the same Bitmap objects.
     */
    private void freeAllThemeInfo() {
        if (mLocalAvailableThemeList != null) {
            mLocalAvailableThemeList.clear();
        }
        if (mOnlineThemeList != null) {
            mOnlineThemeList.clear();
        }
        ThemeUtils.freeBitmapList(mDefaultImages);
        ThemeUtils.freeBitmapList(mLoadMoreImages);
    }

    /**
     * Recomputes the supported names on every call, but builds the ThemeInfo map only on the first
     * successful call. Each theme apk that is found is parsed for its info, given placeholder
     * previews, and queued for real preview generation. Themes that are not built in are marked as
     * online, loaded and downloaded, and their install info is reloaded from the marker file.
     */
    public void loadLocalThemes() {
        mSupportThemeNames = getSupportThemeList(mThemeManager.getThemesList(), getDownloadOnlineThemeList());
        if (mLocalAvailableThemeList != null || mSupportThemeNames == null) {
            return;
        }
        mLocalAvailableThemeList = new HashMap<>();
        // setPreviewTotalCount also resets the ready count to zero, so FetchPreviewTask's
        // comparison of ready against total starts a fresh round here.
        mLocalThemeData.setPreviewTotalCount(mSupportThemeNames.size());
        for (String theme : mSupportThemeNames) {
            String apkName = ThemeUtils.getThemeApkName(theme);
            // The system overlay directory is checked before the data directory. A theme found in
            // neither is skipped and no longer counts toward Ready.
            String path = "/system/product/overlay";
            File file = new File(path, apkName);
            if (!file.exists()) {
                path = getDataDir().getPath();
                file = new File(path, apkName);
                if (!file.exists()) {
                    Log.e("ThemeSettings", "ThemeViewModel:loadLocalThemes:theme " + theme + " overlay does not exist!");
                    mLocalThemeData.setPreviewTotalCount(mLocalThemeData.getPreviewTotalCount() - 1);
                    continue;
                }
            }
            List<Object> infoList = new ArrayList<>();
            // The helper fills infoList, and its first element is taken as this theme's ThemeInfo.
            ThemeUtils.getContentsFromOverlayApk(theme, path, infoList, false,false,true, this);
            ThemeInfo info =(ThemeInfo)infoList.get(0);
            List<PreviewImage> previewImageList = new ArrayList<>();
            // The placeholders stay visible until the queued task's onPostExecute copies the
            // generated bitmaps into the same PreviewImage objects. Every theme here is queued as
            // local, so downloaded themes also get the local priority in the queue.
            setDefaultPreviewImages(theme, previewImageList);
            mFetchPreviewTaskQueue.enQueue(theme, false);
            info.mPreviewImageList = previewImageList;
            if (!isLocalTheme(theme)) {
                info.mIsOnlineTheme = true;
                info.mIsLoaded = true;
                info.mDownloaded = true;
                info.mIsNewOnlineTheme = false;
                loadThemeInstallInfo(info);
            }
            mLocalAvailableThemeList.put(theme, info);
        }
        // With the widget flag on, the in-memory list of provider-ready themes is rebuilt from the
        // provider's rows.
        if (mThemeWidgetEnabled) {
            updateLoadedThemesInProvider();
        }
    }

    /**
     * Names are returned in the order of mSupportThemeNames, not the map's order, and only those
     * that have an entry. The result is null before loadLocalThemes.
     */
    public List<String> getLocalAvailableThemes() {
        if (mLocalAvailableThemeList == null || mSupportThemeNames == null) {
            return null;
        }
        List<String> themeNames = new ArrayList<>();
        for (String theme : mSupportThemeNames) {
            if (mLocalAvailableThemeList.get(theme)!= null) {
                themeNames.add(theme);
            }
        }
        return themeNames;
    }

    /**
     * Looks in the local map first, then scans the online list linearly for the first entry with
     * the same name. The result is null for an empty or null name.
     */
    public ThemeInfo getThemeInfo(String theme) {
        if (TextUtils.isEmpty(theme)) {
            return null;
        }
        ThemeInfo info = null;

        if (mLocalAvailableThemeList != null) {
            info = mLocalAvailableThemeList.get(theme);
        }
        if (info == null && mOnlineThemeList != null) {
            Iterator<ThemeInfo> iter = mOnlineThemeList.iterator();
            while(iter.hasNext()) {
                 ThemeInfo tmp = iter.next();
                 if (theme.equals(tmp.mTheme)) {
                     info = tmp;
                     break;
                 }
            }
        }
        return info;
    }

    /**
     * With forLocalCache, every built-in theme that has a preview list is sent back to
     * placeholders: its detail images are freed, its saved previews are cleaned, and its provider
     * row is deleted. All such themes are then queued again. Otherwise, online themes that are not
     * downloaded lose their previews and provider rows, and the online list is emptied.
     */
    public void resetData(boolean forLocalCache) {
        Log.d("ThemeSettings", "ThemeViewModel:resetData:isLocal=" + forLocalCache);
        if (forLocalCache) {
            if (mLocalAvailableThemeList == null || mSupportThemeNames == null) {
                return;
            }
            // The flag is raised before any reset, so isLocalThemesDataReady answers false until
            // the last regenerated preview arrives.
            mIsLocalThemeRefreshing = true;
            int count = 0;
            for (String theme : mSupportThemeNames) {
                ThemeInfo info = mLocalAvailableThemeList.get(theme);
                if (!info.isOnlineTheme()) {
                    if (info.mPreviewImageList != null) {
                        count++;
                        info.freeDetailImages();
                        info.setPreviewImgSaved(false);
                        info.mPreviewImageList.clear();
                        setDefaultPreviewImages(theme, info.mPreviewImageList);
                        mPreviewImageHelper.cleanPreview(theme);
                        if (mThemeWidgetEnabled) {
                            mResolver.delete(ThemeUtils.THEME_PROVIDER_THEMES_URI,
                                    "theme=?",
                                    new String[]{theme});
                        }
                    }
                }
            }
            // Only the themes reset above are counted. For example, with five supported themes of
            // which two are online, the count is 3, and the state reaches Ready after three local
            // tasks post.
            mLocalThemeData.setPreviewTotalCount(count);
            //generate preview images for local themes
            for (String theme : mSupportThemeNames) {
                ThemeInfo info = mLocalAvailableThemeList.get(theme);
                if (!info.isOnlineTheme()) {
                    mFetchPreviewTaskQueue.enQueue(theme,false);
                }
            }
        } else {
             if (mOnlineThemeList != null) {
                for (ThemeInfo info:mOnlineThemeList) {
                     // The containsKey test keeps downloaded online themes intact, because those
                     // also sit in the local map.
                     if (mLocalAvailableThemeList != null && !mLocalAvailableThemeList.containsKey(info.mTheme)) {
                         info.mIsLoaded = false;
                         mPreviewImageHelper.cleanPreview(info.mTheme);
                         if (info.mPreviewImageList != null) {
                             info.mPreviewImageList.clear();
                         }
                         if (mThemeWidgetEnabled) {
                             mResolver.delete(ThemeUtils.THEME_PROVIDER_THEMES_URI,
                                     "theme=?",
                                     new String[] {info.mTheme});
                         }
                    }
                }
                // Cleared even when entries were skipped above, so the next fetch rebuilds the
                // list from scratch.
                mOnlineThemeList.clear();
             }
        }
    }

    public boolean isLocalThemesDataReady() {
        return !mIsLocalThemeRefreshing;
    }

    /**
     * Besides answering the question, a true result moves the change state to 2. enableOverlay
     * acts only from state 0, so after that it records the theme but sends nothing.
     */
    public boolean isThemeOverlayEnabled(String theme) {
        // The overlay package name is this fixed prefix plus the theme name. loadDynamicWallpapers
        // builds the same name.
        String overlayPkgName =  "com.syteza.theme.settings.overlay." + theme;
        boolean isEnabled = mThemeManager.isOverlayEnabled("com.syteza.theme.settings", overlayPkgName);
        if (isEnabled) {
           mThemeChangeData.setState(2);
        }
        return isEnabled;
    }

    /**
     * Builds the entry for a theme listed online: not loaded, not downloaded, flagged new. Names
     * are kept only when enTitle is non-empty, and the Chinese title is added only alongside an
     * English one.
     */
    public ThemeInfo createOnlineThemeInfo( String theme,
            String enTitle, String zhTitle,
            String version,
            String installApp1, String installApp2,
            String maskShape, String installApp3, String url) {
        ThemeInfo info = new ThemeInfo(theme);
        info.mIsOnlineTheme = true;
        info.mIsLoaded = false;
        info.mDownloaded = false;
        info.mIsNewOnlineTheme = true;
        if (!TextUtils.isEmpty(enTitle)) {
            info.mNameList = new ArrayList<>();
            info.mNameList.add(new ThemeName("en", null, enTitle));
            if (!TextUtils.isEmpty(zhTitle)) {
                info.mNameList.add(new ThemeName("zh", null, zhTitle));
            }
        }
        info.mVersion = version;
        // The slots are positional: 0 and 1 are install apps, 2 is the mask shape, 3 is the third
        // install app. Readers rely on this order.
        info.mInstallPkgList =new ArrayList<>();
        info.mInstallPkgList.add(installApp1);
        info.mInstallPkgList.add(installApp2);
        info.mInstallPkgList.add(maskShape);
        info.mInstallPkgList.add(installApp3);
        // The download URL is kept in the apk path field, which getDownloadPath returns.
        info.mApkPath = url;
        return info;
    }

    /**
     * If placeholders exist, each slot i takes bitmap i and name i in place, so both lists must be
     * at least as long as the placeholder list. Otherwise a new list is built, one entry per
     * preview name. The install list is then dropped and the theme is marked loaded.
     */
    public void updatePreviewImages(ThemeInfo info, List<Bitmap> previewImages) {
        List<String> previewImageNames = mPreviewImageHelper.getPreviewImageNameList(info.mTheme);
        if (info.mPreviewImageList != null && info.mPreviewImageList.size() > 0) {
            for (int i = 0; i < info.mPreviewImageList.size(); i++) {
                 info.mPreviewImageList.get(i).mBitmap = previewImages.get(i);
                 info.mPreviewImageList.get(i).mName = previewImageNames.get(i);
            }
        } else {
            info.mPreviewImageList = new ArrayList<>();
            for (int i = 0; i < previewImageNames.size(); i++) {
                 info.mPreviewImageList.add(new PreviewImage(previewImageNames.get(i),previewImages.get(i)));
            }
        }
        info.mInstallPkgList = null;
        info.mIsLoaded = true;
    }

    /**
     * Applies to online entries only. When kept, the map entry is replaced by this exact object
     * and the name is appended at the end if missing. When deleted, the theme leaves both the map
     * and the name list. Install info is then written to the theme's marker file, but only if that
     * file already exists.
     */
    public void updateOnlineThemeInLocalThemeList(ThemeInfo selectedInfo, boolean deleted) {
        if ( mLocalAvailableThemeList == null || selectedInfo == null || !selectedInfo.isOnlineTheme()) {
            return;
        }
        String theme = selectedInfo.mTheme;
        if (mLocalAvailableThemeList.containsKey(theme)) {
            mLocalAvailableThemeList.remove(theme);
            if (!deleted) {
                mLocalAvailableThemeList.put(theme, selectedInfo);
            }
        } else if (!deleted) {
            mLocalAvailableThemeList.put(theme, selectedInfo);
        }

        if (deleted) {
            mSupportThemeNames.remove(theme);
        } else {
            if (!mSupportThemeNames.contains(theme)) {
                mSupportThemeNames.add(theme);
            }
        }
        saveThemeInstallInfo(selectedInfo);
    }
    public void setSelectedTheme(ThemeInfo info) {
        mSelectedTheme = info;
    }
    public ThemeInfo getSelectedTheme() {
        return mSelectedTheme;
    }

    public ThemeChangeData getThemeChangeData() {
        return mThemeChangeData;
    }

    public List<ThemeInfo> getOnLineThemes() {
        return mOnlineThemeList;
    }

    public OnLineThemeData getOnLineThemeData() {
        return mOnLineThemeData;
    }

    public LocalThemeData getLocalThemeData() {
        return mLocalThemeData;
    }

    /**
     * Also initialises the preview helper, so this must come before any preview work or
     * loadLocalThemes.
     */
    public void setDataDir(File dataDir) {
        mDataDir = dataDir;
        mPreviewImageHelper.init();
    }

    public File getDataDir() {
        return mDataDir;
    }

    /**
     * Reads the package name from the apk archive without installing it. The result is null for an
     * empty path or an archive the package manager cannot parse.
     */
    public String getPackageNameFromApk(String path) {
        String packageName = null;
        if (!TextUtils.isEmpty(path)) {
            PackageManager pm = getApplication().getPackageManager();
            PackageInfo packageInfo = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
            if (packageInfo != null) {
                packageName = packageInfo.applicationInfo.packageName;
            }
        }

        return packageName;
    }

    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Returns a fresh ThemeInfo filled from a theme_info XML stream. If parsing fails, its fields
     * other than the name stay unset.
     */
    public ThemeInfo getThemeInfoFile(InputStream fis, String theme) {
        ThemeInfo info = new ThemeInfo(theme);
        parseThemeInfoFile(fis, info);
        return info;
    }

    /**
     * Holds one pending request (a theme and a type: 0 enable or switch, 1 download, 2 delete) and
     * a state from 0 to 6, named as in getStateString. The request methods only store fields and
     * post a bare message. The handler reads mTheme when it runs, so a second request before that
     * overwrites the theme. setState does not notify observers; the handler posts the value
     * itself.
     */
    public class ThemeChangeData extends MutableLiveData<ThemeChangeData> {
        private int mRequestType = 0;
        private String mTheme;
        private int mState = 0;
        public void enableOverlay(String theme) {
            mTheme = theme;
            mRequestType = 0;
            Log.d("ThemeSettings", "ThemeViewModel:enableOverlay:theme=" + mTheme + " mState=" + mState);
            if (mState == 0) {
                mHandler.sendEmptyMessage(MessageHandler.MESSAGE_ENABLE_OVERLAY);
            }
        }

        /**
         * Sends only when the state is 3. Nothing in this class assigns 3 to this holder, so that
         * state has to be set through setState before this call.
         */
        public void switchThemeIcons(String theme) {
            mRequestType = 0;
            mTheme = theme;
            Log.d("ThemeSettings", "ThemeViewModel:switchThemeIcons:theme=" + mTheme + " mState=" + mState);
            if (mState == 3) {
                mHandler.sendEmptyMessage(MessageHandler.MESSAGE_SWITCH_THEME_ICON);
            }
        }

        /**
         * Accepted only from state 0. The handler leaves the state at 5 or 6 when it finishes, so
         * the next request needs setState(0) first.
         */
        public void downloadTheme(String theme) {
            Log.d("ThemeSettings", "ThemeViewModel:downloadTheme:theme=" + theme + " mState=" + mState);
            if ( mState != 0) {
                Log.d("ThemeSettings", "ThemeViewModelother operation is going, no response");
                return;
            }
            mRequestType = 1;
            mTheme = theme;
            mHandler.sendEmptyMessage(MessageHandler.MESSAGE_DOWNLOAD_THEME);
        }

        public void deleteTheme(String theme) {
            Log.d("ThemeSettings", "ThemeViewModel:deleteTheme:theme=" + mTheme + " mState=" + mState);
            if ( mState != 0) {
                Log.d("ThemeSettings", "ThemeViewModelother operation is going, no response");
                return;
            }
            mRequestType = 2;
            mTheme = theme;
            mHandler.sendEmptyMessage(MessageHandler.MESSAGE_DELETE_THEME);
        }

        /**
         * Changes the field only and does not post, so observers see the new state only when
         * postValue is called.
         */
        public void setState(int state) {
            if (state != mState) {
                mState = state;
            }
        }
        public int getState() {
            return mState;
        }

        public String getStateString() {
            String stateString;
            switch (mState) {
            case 0:
                stateString = "Not Start";
                break;
            case 1:
                stateString = "In Progress";
                break;
            case 2:
                stateString = "Overlay Is Ready for Switch";
                break;
            case 3:
                stateString = "Enabling Overlay";
                break;
            case 4:
                stateString = "Switching Theme Icons";
                break;
            case 5:
                stateString = "Success";
                break;
            case 6:
                stateString = "Fail";
                break;
            default:
                stateString = "Unknown";
                break;
            }
            return stateString;
        }
        public int getRequestType() {
            return mRequestType;
        }
    }

    /**
     * State 2 marks work in progress and blocks both fetchThemes and loadPreviewImages. The
     * handler then moves it to 3 or 0 after the list fetch, to 5 as soon as preview loading
     * starts, and to 1, 6 or 4 as preview results arrive.
     */
    public class OnLineThemeData extends MutableLiveData<OnLineThemeData> {
        public int mPreviewStart =0;
        public int mPreviewEnd=0;
        private int mState = 0;
        public void fetchThemes() {
            Log.d("ThemeSettings", "ThemeViewModel:OnLineThemeData:fetchThemes:mState=" + getStateString());
            if (mState == 2) {
                return;
            }
            mState = 2;
            mHandler.sendEmptyMessage(MessageHandler.MESSAGE_FETCH_ONLINE_THEMES);
        }

        /**
         * The handler resets placeholders for start through end inclusive, but the result check
         * walks from mPreviewStart up to but not including mPreviewEnd. For example, start 0 and
         * end 5 reset six entries, while items 0 to 4 decide whether the range is loaded.
         */
        public void loadPreviewImages(int start, int end) {
            Log.d("ThemeSettings", "ThemeViewModel:loadPreviewImages:mState=" + getStateString() +
                        " start=" + start + " end=" + end);
            if (mState == 2) {
                return;
            }
            mState = 2;
            mPreviewStart = start;
            mPreviewEnd = end;

            Message msg = Message.obtain();
            msg.what = MessageHandler.MESSAGE_FETCH_ONLINE_THEMES_PREVIEW_IMAGES;
            msg.arg1 = start;
            msg.arg2 = end;
            mHandler.sendMessage(msg);
        }

        public void setState(int state) {
            if (state != mState) {
                mState = state;
            }
        }

        public int getState() {
            return mState;
        }

        public String getStateString() {
            String stateString;
            switch (mState) {
                case 0:
                    stateString = "Fetch Failed";
                    break;
                case 1:
                    stateString = "Fetch Success";
                    break;
                case 2:
                    stateString = "Fetch Ongoing";
                    break;
                case 3:
                    stateString = "Fetch List Done";
                    break;
                case 4:
                    stateString = "Fetch Partially";
                    break;
                case 5:
                    stateString = "Default Content Is Loaded For Partially Fetch";
                    break;
                case 6:
                    stateString = "Fetch Partial Themes Done";
                    break;
                default:
                    stateString = "Unknown";
                    break;
            }
            return stateString;
        }
    }

    /**
     * Every member is synchronized on the holder, so the total, the ready count and the state are
     * read and written atomically with respect to each other. The states are 0 not ready, 1
     * preparing, 2 ready.
     */
    public class LocalThemeData extends MutableLiveData<LocalThemeData> {
        private int mState = 0;
        private int mPreviewCount = 0;
        private int mPreviewTotalCount = 0;

        public synchronized void setState(int state) {
            if (state != mState) {
                mState = state;
            }
        }

        public synchronized int getState() {
            return mState;
        }

        public synchronized String getStateString() {
            String stateString = "Unknown";
            switch (mState) {
                case 0:
                    stateString = "Not Ready";
                    break;
                case 1:
                    stateString = "Preparing";
                    break;
                case 2:
                    stateString = "Ready";
                    break;
            }
            return stateString;
        }

        public synchronized void setPreviewTotalCount(int total) {
            mPreviewTotalCount = total;
            mPreviewCount = 0;
        }

        public synchronized int getPreviewTotalCount() {
            return mPreviewTotalCount;
        }

        /**
         * Called once per local theme whose generated previews reached its ThemeInfo.
         */
        public synchronized void increasePreviewCount() {
            mPreviewCount++;
        }
        public synchronized int getReadyPreviewCount() {
            return mPreviewCount;
        }
    }

    /**
     * Per-theme record. It is an inner class, so its methods reach the view model's helpers, lists
     * and file directory.
     */
    public class ThemeInfo {
        private List<ThemeName> mNameList;
        private String mVersion;
        private List<PreviewImage> mPreviewImageList;
        private List<PreviewImage> mDetailImageList;
        public boolean mIsOnlineTheme;
        private boolean mDownloaded;
        private boolean mIsNewOnlineTheme;
        private boolean mIsLoaded;
        public String mTheme;
        private boolean mIsPreviewImgSaved;
        private String mApkPath;
        private String mDynamicWallpaperPort;
        private String mDynamicWallpaperLand;
        private String mMaskShape;
        private List<String> mInstallPkgList;
        private List<String> mInstalledPkgNameList;
        public ThemeInfo(String theme) {
            mTheme = theme;
        }
        /**
         * Lookup order is an exact language and country match, then a language-only entry, then
         * the first English entry as a backup, and finally the raw theme name. For example, under
         * zh_CN with entries (en, "A") then (zh, no country, "B"), "A" is saved as backup and then
         * replaced by "B". If the entries came in the reverse order, the English backup would be
         * ignored because a title is already set.
         */
        public String getThemeTitle() {
            if (mNameList != null) {
                Locale currentLocale = Locale.getDefault();
                String title = null;
                for (ThemeName name : mNameList) {
                     if(currentLocale.getLanguage().equals(name.mLang)) {
                         //if language is matched
                         if (currentLocale.getCountry().equals(name.mCountry)) {
                             //if country is matched, done
                             title = name.mValue;
                             break;
                         } else if (name.mCountry == null) {
                             //current language is matched, but do not get it yet
                             title = name.mValue;
                         }
                     } else {
                         if ("en".equals(name.mLang) && title == null) {
                             //save it as backup item
                             title = name.mValue;
                         }
                     }
                }
                if (title != null) {
                    return title;
                }
            }
            return mTheme;
        }

        /**
         * A theme with no version in its info file reports "1.0".
         */
        public String getVersion() {
            return mVersion != null? mVersion : "1.0";
        }

        /**
         * Returns the first image whose orientation matches, judged by "_land_" in its name. A
         * landscape request with no landscape image falls back to the first entry. A portrait
         * request with no portrait image gives null.
         */
        public Bitmap getPreviewImage(boolean landscape) {
            Bitmap image = null;
            if (mPreviewImageList != null && mPreviewImageList.size() > 0) {
                for (PreviewImage previewImage: mPreviewImageList) {
                    if (previewImage != null) {
                        if ((landscape && previewImage.isHorizontal()) ||
                            (!landscape && !previewImage.isHorizontal())) {
                            image = previewImage.mBitmap;
                            break;
                        }
                    }
                }
                if (landscape && image == null) {
                    image = mPreviewImageList.get(0).mBitmap;
                }
                return image;
            } else {
                return null;
            }
        }

        /**
         * Returns false until the preview files are saved. The details are loaded once into the
         * list. If the helper fails, the partial bitmaps are freed and the list stays empty, so
         * the next call tries again. Success means exactly four detail images.
         */
        public boolean loadDetailImages() {
            if (mDetailImageList == null) {
               mDetailImageList = new ArrayList<> ();
            }

            Log.d("ThemeSettings", "ThemeViewModel:loadDetailImages:mIsPreviewImgSaved=" + mIsPreviewImgSaved);
            if (!mIsPreviewImgSaved) {
                return false;
            }

            if (mDetailImageList.size() == 0) {
                List<Bitmap> detailImages = new ArrayList<>();
                List<String> detailImageNames = new ArrayList<>();
                if (mPreviewImageHelper.getDetailImages(mTheme, detailImages, detailImageNames)) {
                    for (int i = 0; i < detailImages.size(); i++) {
                        PreviewImage previewImage = new PreviewImage(detailImageNames.get(i), detailImages.get(i));
                        mDetailImageList.add(previewImage);
                    }
                } else {
                    ThemeUtils.freeBitmapList(detailImages);
                }
            }
            Log.d("ThemeSettings", "ThemeViewModel:loadDetailImages:mDetailImageList.size()=" + mDetailImageList.size());
            return mDetailImageList.size() == 4;
        }

        /**
         * The list is recycled and set to null, so the next loadDetailImages starts from a new
         * list.
         */
        public void freeDetailImages() {
            if (mDetailImageList != null) {
               for (PreviewImage previewImage : mDetailImageList) {
                   previewImage.cleanup();
               }
               mDetailImageList.clear();
               mDetailImageList = null;
            }
        }

        /**
         * Filters by orientation in the same way as getPreviewImage. When nothing matches,
         * landscape falls back to every detail image, and portrait returns null.
         */
        public List<Bitmap> getDetailImages(boolean landscape) {
            if (mDetailImageList != null) {
                List<Bitmap> images = new ArrayList<>();
                for (PreviewImage previewImage : mDetailImageList) {
                    if ((landscape && previewImage.isHorizontal()) ||
                        (!landscape && !previewImage.isHorizontal())) {
                        images.add(previewImage.mBitmap);
                    }
                }
                if (images.size() == 0) {
                    if (landscape && mDetailImageList.size() > 0) {
                        for (PreviewImage previewImage : mDetailImageList) {
                           images.add(previewImage.mBitmap);
                        }
                    } else {
                        return null;
                    }
                }
                return images;
            } else {
                return null;
            }
        }

        public boolean isCurrentTheme() {
            // The active theme is read from a persistent system property and compared with this
            // theme's name.
            String theme = SystemProperties.get("persist.sys.zui.theme");
            return mTheme.equals(theme);
        }

        public boolean isDefaultTheme() {
            // The default theme is simply whichever name is first in the supported list.
            return mSupportThemeNames != null && mSupportThemeNames.size() != 0
                    && mTheme.equals(mSupportThemeNames.get(0));
        }

        public boolean hasDynamicWallpapers() {
            return (mDynamicWallpaperLand != null) && (mDynamicWallpaperPort != null);
        }

        /**
         * Opens both wallpaper assets from the theme's overlay package; the caller owns and closes
         * the streams. If an open fails, the matching path is cleared so hasDynamicWallpapers
         * answers false from then on. When the portrait open throws, both slots stay null and both
         * paths are cleared.
         */
        public InputStream[] getDynamicWallPapers() {
            if (hasDynamicWallpapers()) {
                InputStream[] streams = loadDynamicWallpapers(this);
                if (streams[0] == null) {
                    mDynamicWallpaperPort = null;
                }
                if (streams[1] == null) {
                    mDynamicWallpaperLand = null;
                }
                return streams;
            }
            return null;
        }
        public boolean isOnlineTheme() {
            return mIsOnlineTheme;
        }

        public boolean isDownloaded() {
            return mDownloaded;
        }

        public void setDownloaded(boolean downloaded) {
            mDownloaded = downloaded;
        }
        public boolean isNewOnlineTheme() {
            return mIsNewOnlineTheme;
        }

        /**
         * For online themes the flag is mirrored to a marker file named after the theme: new
         * deletes it, seen creates it. The same file carries install info, which
         * saveThemeInstallInfo writes only while the file exists.
         */
        public void setNewStatus(boolean newStatus) {
            mIsNewOnlineTheme = newStatus;
            if (mIsOnlineTheme) {
                updateBrowsedFile(mTheme, newStatus);
            }
        }

        public boolean isLoaded() {
            return mIsLoaded;
        }

        public void setPreviewImgSaved(boolean saved) {
            mIsPreviewImgSaved = saved;
        }

        public String getDownloadPath() {
            return mApkPath;
        }

        public String getMaskShape() {
            return mMaskShape;
        }

        public List<String> getInstallPkgList() {
            return mInstallPkgList;
        }

        public List<String> getInstalledPkgNameList() {
            return mInstalledPkgNameList;
        }

        /**
         * Empty names and duplicates are ignored, and the list is created on first use.
         */
        public void addInstalledPkgName(String pkgName) {
            if (!TextUtils.isEmpty(pkgName)) {
                if (mInstalledPkgNameList == null) {
                    mInstalledPkgNameList = new ArrayList<>();
                }
                if (!mInstalledPkgNameList.contains(pkgName)) {
                    mInstalledPkgNameList.add(pkgName);
                }
            }
        }
        public boolean isMoreItem() {
            // True only for the load-more placeholder tile built by getItemMore.
            return "load_more".equals(mTheme);
        }
    }

    /**
     * A named bitmap. The name decides its orientation and is the key the preview helper uses for
     * the image.
     */
    private class PreviewImage {
        public String mName;
        public Bitmap mBitmap;
        public PreviewImage(String name, Bitmap bitmap) {
           mName = name;
           mBitmap = bitmap;
        }
        public boolean isHorizontal() {
            return (mName != null) && mName.contains("_land_");
        }
        /**
         * Frees the bitmap through ThemeUtils and drops the reference, so a second call does
         * nothing.
         */
        public void cleanup() {
            if (mBitmap != null) {
                 ThemeUtils.freeBitmap(mBitmap);
                 mBitmap = null;
            }
        }
    }

    /**
     * One localized title. A null country means the entry applies to the whole language.
     */
    private class ThemeName{
        public String mLang;
        public String mCountry;
        public String mValue;
        public ThemeName(String lang, String country, String value) {
            mLang = lang;
            mCountry = country;
            mValue = value;
        }
    }

    /**
     * The field initializer runs before the constructor body. A Handler built with no Looper
     * argument binds to the looper of the thread that creates the view model.
     */
    private MessageHandler mHandler = new MessageHandler();

    /**
     * Turns requests from the holders and results from worker threads into state changes, and
     * publishes each change with postValue. Slow work is started on new threads, and those threads
     * report back with further messages.
     */
    private class MessageHandler extends Handler {
        public final static int MESSAGE_ENABLE_OVERLAY = 1;
        public final static int MESSAGE_SWITCH_THEME_ICON = 2;
        public final static int MESSAGE_THEME_SWITCH_DONE = 3;
        public final static int MESSAGE_FETCH_ONLINE_THEMES = 4;
        public final static int MESSAGE_FETCH_ONLINE_THEMES_RESULT = 5;
        public final static int MESSAGE_FETCH_ONLINE_THEMES_PREVIEW_IMAGES = 6;
        public final static int MESSAGE_DOWNLOAD_THEME = 7;
        public final static int MESSAGE_DOWNLOAD_THEME_RESULT = 8;
        public final static int MESSAGE_DELETE_THEME = 9;
        public final static int MESSAGE_LOADING_ONLINE_THEMES_PREVIEW_RESULT = 262;
        public final static int MESSAGE_SAVE_THEME=16;
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MESSAGE_ENABLE_OVERLAY:
                Log.d("ThemeSettings", "ThemeViewModel:MessageHandler:MESSAGE_ENABLE_OVERLAY received, theme name is " + mThemeChangeData.mTheme);
                // The theme must be in the supported list. Success moves to 2, ready for the icon
                // switch. Failure moves to 6 and runs doCorrectiveOperation, which deletes the
                // theme's downloaded files and marks the selected theme as not downloaded.
                if (mSupportThemeNames != null && mSupportThemeNames.contains(mThemeChangeData.mTheme)) {
                    mThemeChangeData.setState(1);
                    mThemeChangeData.postValue(mThemeChangeData);
                    if (mThemeManager.enableThemeOverlays(mThemeChangeData.mTheme)) {
                        //go ahead to switch theme icon
                        mThemeChangeData.setState(2);
                        mThemeChangeData.postValue(mThemeChangeData);
                    } else {
                        mThemeChangeData.setState(6);
                        mThemeChangeData.postValue(mThemeChangeData);
                        doCorrectiveOperation(mThemeChangeData.mTheme);
                    }
                } else {
                    mThemeChangeData.setState(6);
                    mThemeChangeData.postValue(mThemeChangeData);
                    doCorrectiveOperation(mThemeChangeData.mTheme);
                }
                break;
            case MESSAGE_SWITCH_THEME_ICON:
                Log.d("ThemeSettings", "ThemeViewModel:MessageHandler:MESSAGE_SWITCH_THEME_ICON received, theme name is " + mThemeChangeData.mTheme);
                // State 4 is posted before the switch starts. The final 5 or 6 arrives later
                // through MESSAGE_THEME_SWITCH_DONE from the broadcast receiver.
                mThemeChangeData.setState(4);
                mThemeChangeData.postValue(mThemeChangeData);

                //To register theme switched message
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.syteza.intent.action.THEME_CHANGED");
                // The receiver is registered before changeThemeIcons, so the change broadcast
                // cannot arrive unheard. The persisted switching flag is cleared again in the
                // receiver.
                getApplication().registerReceiver(mReceiver,filter);
                mThemeManager.changeThemeIcons(mThemeChangeData.mTheme);
                saveSwitchingState(true);
                break;

            case MESSAGE_THEME_SWITCH_DONE: {
                // arg1 is 5 or 6, as set by the receiver.
                int switchStatus = msg.arg1;
                Log.d("ThemeSettings", "ThemeViewModel:MessageHandler:MESSAGE_THEME_SWITCH_DONE received switchStatus " + switchStatus);
                mThemeChangeData.setState(switchStatus);
                mThemeChangeData.postValue(mThemeChangeData);
                break;
             }

            case MESSAGE_FETCH_ONLINE_THEMES:
                Log.d("ThemeSettings", "ThemeViewModel:MessageHandler:MESSAGE_FETCH_ONLINE_THEMES received");
                fetchOnlineThemes();
                break;
            case MESSAGE_FETCH_ONLINE_THEMES_RESULT: {
                int result = msg.arg1;
                Log.d("ThemeSettings", "ThemeViewModel:MessageHandler:MESSAGE_FETCH_ONLINE_THEMES_RESULT received, result is " + result);
                // A result of 1 moves the online state to 3, list fetched. Anything else moves it
                // back to 0.
                if (result == 1) {
                    mOnLineThemeData.setState(3);
                } else {
                    mOnLineThemeData.setState(0);
                }
                mOnLineThemeData.postValue(mOnLineThemeData);
                break;
            }

            case MESSAGE_FETCH_ONLINE_THEMES_PREVIEW_IMAGES: {
                int start = msg.arg1;
                int end = msg.arg2;
                Log.d("ThemeSettings", "ThemeViewModel:MessageHandler:MESSAGE_FETCH_ONLINE_THEMES_PREVIEW_IMAGES received, start="+start + " end="+end);
                // Every index in start through end inclusive that exists in the list gets fresh
                // placeholders and is marked not loaded, before HttpHelper starts on its own
                // thread.
                if ( mOnlineThemeList != null) {
                    for (int i = start; i <= end; i++) {
                        if ( i < mOnlineThemeList.size()) {
                            ThemeInfo info = mOnlineThemeList.get(i);
                            List<PreviewImage> previewImageList = new ArrayList<> ();
                            setDefaultPreviewImages(info.mTheme, previewImageList);
                            info.mPreviewImageList = previewImageList;
                            info.mIsLoaded = false;
                        }
                    }
                }
                 new Thread() {
                      public void run() {
                          mHttpHelper.loadPreviewImages(start, end);
                      }
                 }.start();

                 // State 5 is posted at once and does not wait for the loading thread; the real
                 // outcome comes through preview result messages.
                 mOnLineThemeData.setState(5);
                 mOnLineThemeData.postValue(mOnLineThemeData);
                 break;
            }

            case MESSAGE_LOADING_ONLINE_THEMES_PREVIEW_RESULT: {
                int result = msg.arg1;
                Log.d("ThemeSettings", "ThemeViewModel:MessageHandler:MESSAGE_LOADING_ONLINE_THEMES_PREVIEW_RESULT received, theme is "+msg.obj + " result is " + result);
                // Sent by FetchPreviewTask with arg1 set to 1. For example, with ten themes, range
                // 0 to 5, items 0 to 4 loaded and item 7 not, the state becomes 6; if every item
                // were loaded it would become 1, and an unloaded item inside the range gives 4.
                if ( result == 1) {
                    boolean rangeLoaded = true;
                    for (int i = mOnLineThemeData.mPreviewStart ; i < mOnLineThemeData.mPreviewEnd; i++) {
                         if (i < mOnlineThemeList.size() && !mOnlineThemeList.get(i).mIsLoaded) {
                             rangeLoaded = false;
                             break;
                          }
                    }
                    if (rangeLoaded) {
                         boolean allLoaded = true;
                         for (int i = 0; i < mOnlineThemeList.size(); i++) {
                             if (!mOnlineThemeList.get(i).mIsLoaded) {
                                 allLoaded = false;
                                 break;
                             }
                         }
                         if (allLoaded) {
                             mOnLineThemeData.setState(1);
                         } else {
                             mOnLineThemeData.setState(6);
                         }
                    } else {
                        mOnLineThemeData.setState(4);
                    }
                } else {
                    mOnLineThemeData.setState(4);
                }
                mOnLineThemeData.postValue(mOnLineThemeData);
                break;
            }

            case MESSAGE_DOWNLOAD_THEME:
                Log.d("ThemeSettings", "ThemeViewModel:MessageHandler:MESSAGE_DOWNLOAD_THEME received, theme name is " + mThemeChangeData.mTheme);
                // Only an immediate false here sets 6. The real download outcome arrives later as
                // MESSAGE_DOWNLOAD_THEME_RESULT.
                boolean result = downloadOnlineTheme(mThemeChangeData.mTheme);
                if (!result) {
                    mThemeChangeData.setState(6);
                    mThemeChangeData.postValue(mThemeChangeData);
                }
                break;
            case MESSAGE_DELETE_THEME:{
                Log.d("ThemeSettings", "ThemeViewModel:MessageHandler:MESSAGE_DELETE_THEME received, theme name is " + mThemeChangeData.mTheme);
                // Deletion succeeds only for online themes. The online entry is then marked not
                // downloaded and ThemeManager is told the theme is gone.
                boolean status = deleteOnlineTheme(mThemeChangeData.mTheme);
                if (status) {
                    updateOnlineThemeDownloadStatus(mThemeChangeData.mTheme, false, null,null);
                    mThemeChangeData.setState(5);
                } else {
                    mThemeChangeData.setState(6);
                }
                mThemeChangeData.postValue(mThemeChangeData);
                break;
            }
            case MESSAGE_DOWNLOAD_THEME_RESULT:
               Bundle downloadResult = msg.getData();
               int downloadStatus = downloadResult.getInt("download_theme_status");
               Log.d("ThemeSettings", "ThemeViewModel:MessageHandler:MESSAGE_DOWNLOAD_THEME_RESULT received, result is " + downloadStatus);
               if (downloadStatus == 1) {
                    List<String> installAppList = downloadResult.getStringArrayList("download_theme_install_app_list");
                    String maskShape = downloadResult.getString("download_theme_maskshape",null);
                    //find supporter apk
                    if (installAppList != null) {
                        for (int i = 0; i < installAppList.size(); i++) {
                            String fileName = installAppList.get(i);
                            if (fileName.contains("ZuiThemeSettingsOverlay")) {
                                installAppList.remove(i);
                                break;
                            }
                        }
                    }
                    updateOnlineThemeDownloadStatus(mThemeChangeData.mTheme, true, maskShape, installAppList);
                    mThemeChangeData.setState(5);
               } else {
                    mThemeChangeData.setState(6);
               }
               mThemeChangeData.postValue(mThemeChangeData);
               break;

            case MESSAGE_SAVE_THEME:
               // The provider write runs on a fresh thread with the ThemeInfo looked up at that
               // moment. A theme that is no longer known gives null, which
               // saveThemeInfoToThemeProvider ignores.
               final String theme = (String)msg.obj;
               new Thread() {
                    public void run() {
                        ContentValues values = new ContentValues();
                        ThemeInfo info = getThemeInfo(theme);
                        saveThemeInfoToThemeProvider(info, values);
                    }
                }.start();

                break;
            default:
               super.handleMessage(msg);
            }
        }
    }

    /**
     * Removes the theme's downloaded files and clears the download flag on the currently selected
     * theme.
     */
    private void doCorrectiveOperation(String theme) {
        deleteOnlineTheme(theme);
        mSelectedTheme.setDownloaded(false);
    }

    /**
     * Tags for theme
     */
    private static final String TAG_THEME_INFO = "theme-info";
    private static final String TAG_THEME_MASK_SHAPE = "mask-shapes";
    private static final String TAG_THEME_DYNAMIC_WALLPAPER = "dynamic-wallpaper";
    private static final String TAG_NAME_ARRAY = "name-array";
    private static final String TAG_NAME = "name";
    private static final String TAG_VERSION = "version";
    private void parseThemeInfoFile(InputStream fis, ThemeInfo info) {
        List<ThemeName> themeNames = new ArrayList<>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(fis, null);

            int type;
            // Skips declarations and whitespace up to the first start tag or the end of the
            // document.
            while ((type=parser.next()) != parser.START_TAG
                       && type != parser.END_DOCUMENT) {
                 ;// Empty loop
            }
            if (type != parser.START_TAG) {
                 Log.e("ThemeSettings", "ThemeViewModel:No start tag found in config file");
                 return;
            }
            if (!TAG_THEME_INFO.equals(parser.getName())) {
                 Log.e("ThemeSettings", "ThemeViewModel:Unexpected start tag in config file found " + parser.getName()
                        + ", expected '" + TAG_THEME_INFO + "'");
                 return;
            }
            String version = null;
            String maskShapeStr = null;
            String dynaPort = null;
            String dynaLand = null;
            while (true) {
                 // Moves to the next start tag or the document end. Every branch below consumes
                 // the current element, so the loop always makes progress.
                 XmlUtils.nextElement(parser);
                 int eventType = parser.getEventType();
                 if (eventType == parser.END_DOCUMENT) {
                    break;
                 }
                 String name = parser.getName();
                 if (name == null) {
                     XmlUtils.skipCurrentTag(parser);
                     continue;
                 }
                 switch (name) {
                      case TAG_NAME_ARRAY:
                           readNames(parser, themeNames);
                           break;
                      case TAG_VERSION:
                           version = parser.getAttributeValue(null, "value");
                           XmlUtils.skipCurrentTag(parser);
                           break;
                      case TAG_THEME_MASK_SHAPE:
                            maskShapeStr=parser.getAttributeValue(null, "value");
                            XmlUtils.skipCurrentTag(parser);
                            break;
                     case TAG_THEME_DYNAMIC_WALLPAPER:
                           dynaPort = parser.getAttributeValue(null,"portrait");
                           dynaLand = parser.getAttributeValue(null,"landscape");
                           XmlUtils.skipCurrentTag(parser);
                           break;
                     default:
                           Log.d("ThemeSettings", "ThemeViewModel:Tag " + name
                                  + " is unknown in config file at " + parser.getPositionDescription());
                           XmlUtils.skipCurrentTag(parser);
                      }
                }
                if (themeNames.size() > 0) {
                    info.mNameList = themeNames;
                }
                info.mVersion = version;
                info.mMaskShape = maskShapeStr;
                info.mDynamicWallpaperPort = dynaPort;
                info.mDynamicWallpaperLand = dynaLand;
            } catch (XmlPullParserException e) {
                 Log.e("ThemeSettings", "ThemeViewModel:setInput error in parseThemeInfoFile " + e.getMessage());
            } catch (IOException e) {
                 Log.e("ThemeSettings", "ThemeViewModel:parse xml error in parseThemeInfoFile " + e.getMessage());
            }
       }
       /**
        * Reads the children of name-array until its own end tag. Each name element becomes a
        * ThemeName only if it has a lang attribute. Each child is skipped to its end, so nested
        * content is never read as a name.
        */
       private void readNames(XmlPullParser parser, List<ThemeName> themeNameList)
                      throws IOException, XmlPullParserException {
            final int depth = parser.getDepth();
            while (true) {
                 int type = parser.next();
                 if (type == parser.END_DOCUMENT || (type == parser.END_TAG && parser.getDepth() <= depth)) {
                     break;
                 }
                 if (type == parser.END_TAG || type == parser.TEXT) {
                     continue;
                 }
                 if (TAG_NAME.equals(parser.getName())) {
                     String lang = parser.getAttributeValue(null,"lang");
                     String country = parser.getAttributeValue(null,"country");
                     String value = parser.getAttributeValue(null, "value");
                     if (!TextUtils.isEmpty(lang)) {
                        ThemeName themeName = new ThemeName(lang, country, value);
                        themeNameList.add(themeName);
                     }
                 }
                 XmlUtils.skipCurrentTag(parser);
            }
   }

    /**
     * The built-in themes are the ones listed in a read-only system property. Anything else is
     * treated as downloaded.
     */
    private boolean isLocalTheme(String theme) {
        List<String> localThemes = zui.themes.ThemeUtils.convertThemesStringToList(SystemProperties.get("ro.sys.zui.theme.list"));
        return localThemes != null && localThemes.contains(theme);
    }

    /**
     * Both slots stay null when the overlay package is not installed or an asset cannot be opened.
     * If the second open fails, the first stream is still returned.
     */
    private InputStream[] loadDynamicWallpapers(ThemeInfo info) {
        InputStream[] streams = new InputStream[] {null,null};
        PackageManager pm = getApplication().getPackageManager();
        String targetPackageName = "com.syteza.theme.settings.overlay." + info.mTheme;
        try {
           Resources res =pm.getResourcesForApplication(targetPackageName);
           if (res != null) {
              AssetManager am = res.getAssets();
              if ( am != null) {
                streams[0] = am.open(info.mDynamicWallpaperPort);
                streams[1] = am.open(info.mDynamicWallpaperLand);
              }
           }
        } catch(PackageManager.NameNotFoundException e) {
           Log.e("ThemeSettings", "ThemeViewModel:loadDynamicWallpapers:open overlay file failed!" + e.getMessage());
        } catch(IOException e) {
           Log.e("ThemeSettings", "ThemeViewModel:loadDynamicWallpapers:open wallpaper file failed!" + e.getMessage());
        }

        return streams;
    }

    /**
     * These bitmaps are shared by every placeholder list. They are decoded or fetched once and
     * released only in freeAllThemeInfo.
     */
    private List<Bitmap> mDefaultImages;
    private List<Bitmap> mLoadMoreImages;
    /**
     * Pairs default bitmap i with preview name i, so the theme's name list must have at least as
     * many entries as there are default images.
     */
    private void setDefaultPreviewImages(String theme, List<PreviewImage> previewImageList) {
        List<String> imageNames = mPreviewImageHelper.getPreviewImageNameList(theme);
        if (mDefaultImages == null) {
            mDefaultImages = mPreviewImageHelper.getDefaultPreviewImages();
        }
        for (int i = 0; i < mDefaultImages.size(); i++) {
             previewImageList.add(new PreviewImage(imageNames.get(i), mDefaultImages.get(i)));
        }
    }

    /**
     * Updates the first online entry with this name. The mask shape and install list are
     * overwritten only when given. Its download state is also forwarded to ThemeManager through
     * updateDownloadThemeInfo.
     */
    private void updateOnlineThemeDownloadStatus(String theme, boolean downloadStatus, String maskShapeStr, List<String> installPkgList) {
        if (mOnlineThemeList != null && !TextUtils.isEmpty(theme)) {
            for (int i=0; i < mOnlineThemeList.size(); i++) {
                 ThemeInfo info = mOnlineThemeList.get(i);
                 if ( theme.equals(info.mTheme))  {
                     info.mDownloaded = downloadStatus;
                     if (maskShapeStr != null) {
                         info.mMaskShape = maskShapeStr;
                     }
                     if (installPkgList != null) {
                         info.mInstallPkgList = installPkgList;
                     }
                     updateDownloadThemeInfo(theme,  downloadStatus);
                     break;
                 }
            }
        }
    }

    /**
     * The outcome is reported as MESSAGE_FETCH_ONLINE_THEMES_RESULT with arg1 1 or 0.
     */
    private boolean fetchOnlineThemes() {
        new Thread() {
            public void run() {
                Message msg = Message.obtain();
                msg.what = MessageHandler.MESSAGE_FETCH_ONLINE_THEMES_RESULT;
                if (mHttpHelper.fetchThemes()) {
                    msg.arg1 = 1;
                } else {
                    msg.arg1 = 0;
                }
                mHandler.sendMessage(msg);
            }
        }.start();

        return true;
    }

    /**
     * Finds the online entry by name and downloads its URL on a new thread. The result Bundle
     * carries a status, the first mask shape, and the install app list, the last two only when
     * non-empty.
     */
    private boolean downloadOnlineTheme(String theme) {
        if (mOnlineThemeList != null) {
            ThemeInfo info = null;
            for (int i = 0; i < mOnlineThemeList.size(); i++) {
                 ThemeInfo temp = mOnlineThemeList.get(i);
                 if ( temp.mTheme.equals(theme)) {
                      info = temp;
                      break;
                 }
            }
            if (info != null) {
                final String url = info.getDownloadPath();
                new Thread() {
                    public void run() {
                        Message msg = Message.obtain();
                        msg.what = MessageHandler.MESSAGE_DOWNLOAD_THEME_RESULT;
                        Bundle bundle = new Bundle();
                        List<String> maskShapeList = new ArrayList<>();
                        ArrayList<String> installAppList =  new ArrayList<>();
                        if (mHttpHelper.downloadTheme(theme, url, maskShapeList, installAppList)) {
                           bundle.putInt("download_theme_status", 1);
                           if (maskShapeList.size() > 0) {
                               bundle.putString("download_theme_maskshape",maskShapeList.get(0));
                           }
                           if (installAppList.size() > 0) {
                               bundle.putStringArrayList("download_theme_install_app_list",installAppList);
                           }
                        } else {
                           bundle.putInt("download_theme_status", 0);
                        }
                        msg.setData(bundle);
                        mHandler.sendMessage(msg);
                    }
                }.start();
            }
            return true;
        }
        return true;
    }

    private void deleteThemeSettingsOverlay(String theme) {
        File file = new File(getDataDir(), ThemeUtils.getThemeApkName(theme));
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    /**
     * Looks in the online list first, then in the local map. Built-in themes are never deleted.
     * For an online theme, the settings overlay apk and every file named in the install info from
     * the marker file are removed from the data directory.
     */
    private boolean deleteOnlineTheme(String theme) {
        boolean status = false;
        ThemeInfo info = null;
        if (mOnlineThemeList != null) {
            for (int i=0; i < mOnlineThemeList.size(); i++) {
                 ThemeInfo temp = mOnlineThemeList.get(i);
                 if ( temp.mTheme.equals(theme)) {
                     info =temp;
                     break;
                 }
            }
        }
        if (info == null && mLocalAvailableThemeList.containsKey(theme)) {
             info = mLocalAvailableThemeList.get(theme);
        }
        if (info != null && info.mIsOnlineTheme) {
            deleteThemeSettingsOverlay(info.mTheme);
            loadThemeInstallInfo(info);
            List<String> installList = info.getInstallPkgList();
            if (installList != null) {
                for (String name: installList) {
                     File file = new File(mDataDir, name);
                     if (file != null && file.exists()) {
                         file.delete();
                     }
                }
            }
            status = true;
        }
        return status;
    }

    /**
     * Both the create and delete steps check existence first, so repeating a call with the same
     * status changes nothing.
     */
    private void updateBrowsedFile(String theme, boolean newStatus) {
        File file = new File(mDataDir, theme + "_has_browsed");
        try {
            if (newStatus) {
               if (file.exists()) {
                   file.delete();
               }
            } else {
               if (!file.exists()) {
                  file.createNewFile();
               }
            }
        } catch (IOException e) {
             Log.e("ThemeSettings", "ThemeViewModel:createBrowsedFile failed! " + e);
        }
    }

    /**
     * Writes the install info as comma-joined apk names, then "::", then comma-joined installed
     * package names. For example, apks a.apk and b.apk with package p1 give "a.apk,b.apk::p1".
     * Nothing is written when the marker file is absent.
     */
    private void saveThemeInstallInfo(ThemeInfo info) {
        File file = new File(mDataDir, info.mTheme + "_has_browsed");
        if (file.exists()) {
            FileOutputStream outputStream = null;
            try {
               outputStream = new FileOutputStream(file);
               StringBuilder contentBuilder = new StringBuilder();
               if (info.mInstallPkgList != null) {
                   for (int i = 0; i < info.mInstallPkgList.size(); i++) {
                        contentBuilder.append(info.mInstallPkgList.get(i));
                            if (i != info.mInstallPkgList.size()-1) {
                               contentBuilder.append(",");
                            }
                        }
               }
               contentBuilder.append("::");
               if (info.mInstalledPkgNameList != null) {
                   for (int i = 0; i < info.mInstalledPkgNameList.size(); i++) {
                       contentBuilder.append(info.mInstalledPkgNameList.get(i));
                       if (i != info.mInstalledPkgNameList.size()-1) {
                           contentBuilder.append(",");
                       }
                   }
               }
               String content = contentBuilder.toString();
               Log.d("ThemeSettings", "ThemeViewModel:saveThemeInstallInfo:content=" + content);
               outputStream.write(content.getBytes());
               outputStream.flush();
            } catch (IOException e) {
               Log.e("ThemeSettings", "ThemeViewModel:saveThemeInstallInfo:open info file failed! " + e);
            } finally {
               closeStream(outputStream);
            }
        }
    }

    /**
     * String.split on an empty string gives one empty element, so an empty section becomes a list
     * holding "" rather than an empty list.
     */
    private List<String> parsePackageNameFromString(String content) {
        List<String> list = null;
        String[] subStrs = content.split(",");
        if (subStrs != null && subStrs.length > 0) {
            list = new ArrayList<>();
            for (int i = 0; i < subStrs.length; i++) {
                list.add(subStrs[i]);
            }
        }
        return list;
    }
    /**
     * Reads back what saveThemeInstallInfo wrote. Lines are joined without separators, and the
     * text is split at the first "::" into the install list and the installed list.
     */
    private void loadThemeInstallInfo(ThemeInfo info) {
       File file = new File(mDataDir, info.mTheme + "_has_browsed");
       if (file.exists()) {
           InputStreamReader reader = null;
           FileInputStream inputStream = null;
           try {
             inputStream = new FileInputStream(file);
             StringBuilder contentBuilder = new StringBuilder();
             reader = new InputStreamReader(inputStream);
             BufferedReader bfReader = new BufferedReader(reader);
             String line = null;
             while ((line = bfReader.readLine()) != null) {
                     contentBuilder.append(line);
             }
             if (contentBuilder.length() > 0) {
                 String installPkgStr = contentBuilder.substring(0,contentBuilder.indexOf("::"));
                 String installedPkgStr = contentBuilder.substring(contentBuilder.indexOf("::")+2);
                 info.mInstallPkgList = parsePackageNameFromString(installPkgStr);
                 info.mInstalledPkgNameList = parsePackageNameFromString(installedPkgStr);
             }
           } catch (IOException e) {
               Log.e("ThemeSettings", "ThemeViewModel:loadThemeInstallInfo:open info file failed! " + e);
           } finally {
               closeStream(inputStream);
           }
        }
    }

    /**
     * commit writes synchronously, so the flag is on disk before the handler continues.
     */
    private void saveSwitchingState(boolean switching) {
        SharedPreferences pref = getApplication()
            .getSharedPreferences("switching_status_file", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("is_switching",switching);
        editor.commit();
    }

    /**
     * Each file in the data directory that ThemeUtils recognises as a theme file contributes its
     * theme name. All other files are ignored.
     */
    private List<String> getDownloadOnlineThemeList() {
        List<String> themes = new ArrayList<>();
        File[] files = getDataDir().listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                String theme = ThemeUtils.getThemeFromString(files[i].getName());
                if (theme != null) {
                    themes.add(theme);
                }
            }
        }
        return themes;
    }

    /**
     * Starts from ThemeManager's list, appends downloaded themes it lacks, and drops listed themes
     * that are neither built in nor downloaded. Each change is reported through
     * updateDownloadThemeInfo. For example, manager [A, B, X], built-in [A, B] and downloads [C]
     * give [A, B, C], with C reported as added and X as removed.
     */
    private List<String> getSupportThemeList(List<String> localThemes, List<String> downloadThemes) {
        List<String> newList = new ArrayList<>(localThemes);
        //Add downloaded themes if not exist in local themes
        List<String> addList = new ArrayList<>();
        for (String item : downloadThemes) {
             if (!ThemeUtils.isStrInList(localThemes, item)) {
                  addList.add(item);
             }
        }
        for (String item : addList) {
             newList.add(item);
             updateDownloadThemeInfo(item,true);
        }

        //remove themes that are neither system default themes nor downloaded
        List<String> removeList = new ArrayList<>();
        List<String> sysDefaultLocalThemes = zui.themes.ThemeUtils.convertThemesStringToList(SystemProperties.get("ro.sys.zui.theme.list"));
        for (String item : localThemes) {
             if (!sysDefaultLocalThemes.contains(item) && !ThemeUtils.isStrInList(downloadThemes, item)) {
                 removeList.add(item);
             }
        }
        for (String item : removeList) {
             newList.remove(item);
             updateDownloadThemeInfo(item,false);
        }
        return newList;
    }

    /**
     * When adding, assets/theme_info.xml is copied from the downloaded overlay apk to the provider
     * through ThemeUtils. In both cases ThemeManager is told of the change.
     */
    private void updateDownloadThemeInfo(String theme, boolean add) {
        if (add) {
            InputStream inputStream = null;
            ZipInputStream zis = null;
            File file = new File(getDataDir(), "ZuiThemeSettingsOverlay" + theme + ".apk");
            try {
                 inputStream = new FileInputStream(file);
                 zis = new ZipInputStream(inputStream);
                 ZipEntry entry;
                 while ((entry = zis.getNextEntry()) != null) {
                       if ("assets/theme_info.xml".equals(entry.getName())) {
                            ThemeUtils.saveFileToProvider(getApplication(), zis, "theme_info.xml");
                        }
                  }

            } catch (IOException e) {
                 e.printStackTrace();
            } finally {
                 IoUtils.closeQuietly(zis);
                 closeStream(inputStream);
            }
       }
       mThemeManager.updateOnlineTheme(theme, add);
    }

    /**
     * Close failures are only logged, so callers in finally blocks never throw.
     */
    private void closeStream(Closeable stream) {
        try {
           if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
                 Log.e("ThemeSettings", "; Steam close failed!", e);
        }
    }

    /**
     * Builds the load-more tile. Its two bitmaps, portrait first and landscape second, are decoded
     * once and reused. It is marked loaded and saved, so loadDetailImages does not stop early at
     * the saved check.
     */
    public ThemeInfo getItemMore() {
        ThemeInfo themeItem = new ThemeInfo("load_more");
        List<PreviewImage> previewImageList = new ArrayList<>();
        List<String> imageNames = mPreviewImageHelper.getPreviewImageNameList(themeItem.mTheme);
        if (mLoadMoreImages == null) {
             mLoadMoreImages = new ArrayList<>();
             Bitmap imagePort = BitmapFactory.decodeResource(
                    getApplication().getResources(),
                    R.drawable.load_more_bg);
             mLoadMoreImages.add(imagePort);
             Bitmap imageLand = BitmapFactory.decodeResource(
                    getApplication().getResources(),
                    R.drawable.load_more_bg_horizontal);
             mLoadMoreImages.add(imageLand);
        }
        for (int i = 0; i < mLoadMoreImages.size(); i++) {
             previewImageList.add(new PreviewImage(imageNames.get(i),
                        mLoadMoreImages.get(i)));
        }

        themeItem.mPreviewImageList = previewImageList;
        themeItem.mIsLoaded = true;
        themeItem.mIsOnlineTheme = false;
        themeItem.mIsPreviewImgSaved =true;
        return themeItem;
    }
    public void getOnlineThemePreviewImages(String theme) {
        // Online themes are queued behind every local theme already waiting.
        mFetchPreviewTaskQueue.enQueue(theme, true);
    }

    public PreviewImageHelper getPreviewImageHelper() {
        return mPreviewImageHelper;
    }

    public PerformanceClass getPerformanceClass() {
        return mPerformanceClass;
    }

    /**
     * A pending list and a count of running tasks. At most PerformanceClass's thread limit of
     * tasks run at once, and each finished task calls updateQueue to free its slot. A name already
     * pending is ignored, but a theme whose task has started has left the list, so it can be
     * queued again.
     */
    private class FetchPreviewTaskQueue {
         private final boolean DEBUG = true;
         private int mFetchingCount = 0;
         private List<FetchItem> mList;
         public FetchPreviewTaskQueue() {
            mList = new ArrayList<>();
         }

         public synchronized void enQueue(String theme, boolean isOnlineTheme) {
            if (DEBUG) {
                  Log.d("ThemeSettings", "ThemeViewModel:FetchPreviewTaskQueue:enQueue:theme="+theme);
            }
            for (FetchItem item: mList) {
                 if (theme.equals(item.mTheme)) {
                     if (DEBUG) {
                        Log.d("ThemeSettings", "ThemeViewModel:FetchPreviewTaskQueue:enQueue:item is in queue");
                     }
                     return;
                 }
            }
            FetchItem item = new FetchItem(theme, isOnlineTheme);
            // A local theme goes before the first online item, after the local ones already
            // waiting. For example, [L1, O1, O2] plus L2 becomes [L1, L2, O1, O2].
            if (!isOnlineTheme) {
                 //queue local themes ahead of online themes
                 boolean isQueued =false;
                 for (int i = 0; i < mList.size(); i++) {
                      if (mList.get(i).mOnlineTheme) {
                          mList.add(i,item);
                          isQueued = true;
                          break;
                      }
                 }
                 if (!isQueued) {
                      mList.add(item);
                 }
            } else {
                mList.add(item);
            }
            popupItemFromQueue();
        }
        /**
         * The count never drops below zero, so an extra call only tries to start more work.
         */
        public synchronized void updateQueue() {
            if (mFetchingCount > 0) {
               mFetchingCount--;
            }
            popupItemFromQueue();
        }

        public synchronized void clearup() {
           if (mList != null) {
               mList.clear();
           }
           mFetchingCount = 0;
        }
        /**
         * Called only from synchronized methods, so the count and the list change together. For
         * example, a limit of 2, nothing running and three pending starts two tasks and leaves one
         * waiting.
         */
        private void popupItemFromQueue() {
            if (DEBUG ) {
                printQueue();
            }

            while (mFetchingCount < mPerformanceClass.getGeneratePreviewThreadMaxNum() &&
                        mList.size() > 0) {
                FetchItem item = mList.get(0);
                new FetchPreviewTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{item.mTheme, item.mOnlineTheme? "online": "local"});
                mFetchingCount++;
                mList.remove(item);
            }
       }

       private void printQueue(){
            Log.d("ThemeSettings", "ThemeViewModel:FetchPreviewTaskQueue:mFetchingCount="+mFetchingCount);
            if (mList != null) {
                Log.d("ThemeSettings", "ThemeViewModel:FetchPreviewTaskQueue:mList size="+mList.size());
                for (FetchItem item: mList) {
                    Log.d("ThemeSettings", "ThemeViewModel:FetchPreviewTaskQueue:item="+item.mTheme+" isOnlineTheme="+item.mOnlineTheme);
                }
            }
       }

       private class FetchItem {
           public String mTheme;
           /**
            * The Boolean is boxed, and it is unboxed wherever it is tested.
            */
           public Boolean mOnlineTheme;
           public FetchItem(String theme, boolean isOnlineTheme) {
                mTheme = theme;
                mOnlineTheme = isOnlineTheme;
           }
       }
   }

   private PerformanceClass mPerformanceClass;
   private FetchPreviewTaskQueue mFetchPreviewTaskQueue;

   /**
    * Produces one theme's preview bitmaps off the main thread, then hands them to that theme's
    * ThemeInfo on the main thread.
    */
   private class FetchPreviewTask extends AsyncTask<String, Integer, List<Bitmap>> {
         private String mTheme;
         boolean mIsOnlineTheme;
         private boolean mFetched;
         @Override
         protected List<Bitmap> doInBackground(String... params) {
              mTheme = params[0];
              mIsOnlineTheme = "online".equals(params[1]);

              // Polls the application's progress status for this theme every two seconds while it
              // equals 1, then records its own progress. setProgressFinishStatus is called after
              // either outcome in onPostExecute.
              while (((ThemeSettingsApp)getApplication()).getProgressStatus(mTheme) ==1) {
                try {
                   Thread.sleep(2000);
                   Log.d("ThemeSettings", ":wait 2000 ..., theme="+mTheme);
                } catch(InterruptedException e) {
                   Log.e("ThemeSettings", e.getMessage(), e);
                }
              }
              ((ThemeSettingsApp)getApplication()).setProgressStatus(mTheme);
              List<Bitmap> previewImages = new ArrayList<>();
              Log.d("ThemeSettings", "ThemeViewModel:FetchPreviewTask:doInBackground:theme=" + mTheme + " mIsOnlineTheme=" + mIsOnlineTheme);
              // The last argument is true for themes that are not built in. When mFetched is
              // false, the bitmaps are new and are saved in onPostExecute.
              mFetched = mPreviewImageHelper.getPreviewImages(mTheme, previewImages, !isLocalTheme(mTheme));
              Log.d("ThemeSettings", ":doInBackground:theme=" + mTheme + " mFetched=" + mFetched);
              // The files the previews were made from are removed once read, before the previews
              // reach a theme: after that, a refresh may fetch them again for a load of its own.
              if (!mFetched) {
                  mPreviewImageHelper.cleanup(mTheme, mIsOnlineTheme);
              }
              return previewImages;
         }

         @Override
         protected void onPostExecute(List<Bitmap> previewImages) {
             ThemeInfo info = null;
             if (mIsOnlineTheme) {
                if ( mOnlineThemeList != null) {
                     //find out theme's position
                     for (int i = 0; i < mOnlineThemeList.size(); i++) {
                          ThemeInfo temp = mOnlineThemeList.get(i);
                          if (mTheme.equals(temp.mTheme)) {
                              info = temp;
                              break;
                          }
                     }

                     if (info != null) {
                         if ( previewImages.size() >=2) {
                             updatePreviewImages(info, previewImages);
                             //send notification to UI thread
                             Message msg = Message.obtain();
                             msg.what = MessageHandler.MESSAGE_LOADING_ONLINE_THEMES_PREVIEW_RESULT;
                             msg.arg1 = 1;
                             msg.obj = mTheme;
                             mHandler.sendMessage(msg);
                        }
                    }
                }
            } else {
                if (mLocalAvailableThemeList != null) {
                    info = mLocalAvailableThemeList.get(mTheme);
                    if (info != null) {
                        if (previewImages.size() >= info.mPreviewImageList.size()) {
                             for (int i = 0; i < info.mPreviewImageList.size(); i++) {
                                       info.mPreviewImageList.get(i).mBitmap =
                                             previewImages.get(i);
                              }
                             info.mIsLoaded = true;// for local theme, we always consider the preview image is loaded
                             mLocalThemeData.increasePreviewCount();
                             int previewCount = mLocalThemeData.getReadyPreviewCount();
                             Log.d("ThemeSettings", "ThemeViewModel:FetchPreviewTask:local:onPostExecute:theme=" + mTheme + " mFetched=" + mFetched +
                                  " previewCount=" + previewCount);
                             if (previewCount == mLocalThemeData.getPreviewTotalCount()) {
                                 mLocalThemeData.setState(2);
                                 mIsLocalThemeRefreshing = false;
                            } else {
                                 mLocalThemeData.setState(1);
                            }
                           mLocalThemeData.postValue(mLocalThemeData);
                        }
                     }
                }
            }

            // Saving runs on its own thread, and the queue slot is freed only after the files are
            // written. A theme that gets a provider row is added to the list unconditionally here.
            if (!mFetched) {
                final ThemeInfo themeInfo = info;
                new Thread() {
                    public void run() {
                       mPreviewImageHelper.saveGeneratedPreviewImages(mTheme, previewImages);
                       previewImages.clear();
                       //remove one from queue when finish saving
                       mFetchPreviewTaskQueue.updateQueue();

                       if (themeInfo != null) {
                           themeInfo.mIsPreviewImgSaved = true;
                           if (mThemeWidgetEnabled && !themeInfo.isCurrentTheme()) {
                               saveThemeToThemeProvider(mTheme);
                               mLoadedThemesInProvider.add(themeInfo.mTheme);
                           }
                       }
                       ((ThemeSettingsApp)getApplication()).setProgressFinishStatus(mTheme);
                       Log.d("ThemeSettings", ":save finish asysc task, theme = "+mTheme);
                    }
                }.start();
            } else {
                 //remove one from queue if no saving operation
                 mFetchPreviewTaskQueue.updateQueue();
                 // Here the provider list is checked first, so a theme already in the provider is
                 // not written twice.
                 if (info != null) {
                    info.mIsPreviewImgSaved = true;
                    if (mThemeWidgetEnabled && isThemeInLoadedThemesInProviderList(info.mTheme) < 0
                            && !info.isCurrentTheme()) {
                           saveThemeToThemeProvider(info.mTheme);
                           mLoadedThemesInProvider.add(info.mTheme);
                    }
                 }
                 ((ThemeSettingsApp)getApplication()).setProgressFinishStatus(mTheme);
                Log.d("ThemeSettings", ":do nothing finish asysc task, theme = "+mTheme);
            }
            Log.d("ThemeSettings", "ThemeViewModel:FetchPreviewTask:onPostExecute:theme=" + mTheme + " mIsOnlineTheme=" + mIsOnlineTheme);
      }
  }

  private BroadcastReceiver mReceiver = new BroadcastReceiver() {
            // A broadcast with no status extra counts as success. The receiver unregisters itself
            // after the first change broadcast and clears the persisted switching flag.
            @Override
            public void onReceive(Context context, Intent intent) {
                // Listen to theme switch message
                if ("com.syteza.intent.action.THEME_CHANGED".equals(intent.getAction())) {
                    Log.d("ThemeSettings", "ThemeViewModel:BroadcastReceiver:received ACTION_THEME_CHANGED");
                    Message msg = Message.obtain();
                    msg.what = MessageHandler.MESSAGE_THEME_SWITCH_DONE;
                    if (intent.hasExtra("ThemeSwitchStatus")) {
                        boolean status = intent.getBooleanExtra("ThemeSwitchStatus",true);
                        if (!status) {
                            msg.arg1 = 6;
                        } else {
                            msg.arg1 = 5;
                        }
                    } else {
                        msg.arg1 = 5;
                    }
                    mHandler.sendMessage(msg);

                    getApplication().unregisterReceiver(mReceiver);
                    saveSwitchingState(false);
                 }
            }
        };

    public void updateLoadedThemesInProvider() {
        // Syncs the in-memory list with the provider. A row counts only when both loaded and
        // previewSaved are 1. The current theme's row is deleted, other complete rows are added to
        // the list, and incomplete rows are taken off it.
        Cursor c = mResolver.query(ThemeUtils.THEME_PROVIDER_THEMES_URI, null, null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                String theme = c.getString(c.getColumnIndex("theme"));
                boolean isLoaded = (1 == c.getInt(c.getColumnIndex("loaded")));
                boolean isPreviewLoaded = (1 == c.getInt(c.getColumnIndex("previewSaved")));
                int index = isThemeInLoadedThemesInProviderList(theme);
                Log.d("ThemeSettings", "ThemeViewModel:updateLoadedThemesInProvider:theme="+theme+" isLoaded="+isLoaded + " isPreviewLoaded=" + isPreviewLoaded);
                if (isLoaded && isPreviewLoaded) {
                    String currentTheme = SystemProperties.get("persist.sys.zui.theme");
                    if (theme.equals(currentTheme)) {
                       //the current theme is not kept in the theme provider
                        if (index > -1) {
                             mLoadedThemesInProvider.remove(index);
                        }
                        Log.d("ThemeSettings", "ThemeViewModel:updateLoadedThemesInProvider:duplicate view, delete");
                        mResolver.delete(ThemeUtils.THEME_PROVIDER_THEMES_URI,
                                "theme=?",
                                new String[]{theme});
                    } else {
                        if (index < 0) {
                           mLoadedThemesInProvider.add(theme);
                        }
                    }
                } else {
                    //the view content in theme provider is not ready
                    if ( index > -1) {
                        mLoadedThemesInProvider.remove(index);
                    }
                }
           }
           c.close();
       }
    }
    /**
     * Returns the position of the theme, or -1 when the name is empty or absent.
     */
    private int isThemeInLoadedThemesInProviderList(String theme) {
        if (!TextUtils.isEmpty(theme)) {
            for (int i = 0; i < mLoadedThemesInProvider.size(); i++) {
                 if (theme.equals(mLoadedThemesInProvider.get(i))) {
                    return i;
                 }
            }
        }
        return -1;
    }
    /**
     * Only posts a message. The handler performs the write on a new thread, so this returns before
     * the provider changes.
     */
    public void saveThemeToThemeProvider (String theme) {
        Message msg = Message.obtain();
        msg.what = MessageHandler.MESSAGE_SAVE_THEME;
        msg.obj = theme;
        mHandler.sendMessage(msg);
    }
    /**
     * Upserts the theme row keyed by theme name. The widget image paths are built from the data
     * directory as name_widget_port.png and name_widget_land.png. One name row is then upserted
     * for each localized title.
     */
    private void saveThemeInfoToThemeProvider(ThemeInfo info, ContentValues values) {
        if (info != null) {
            values.clear();
            values.put("theme", info.mTheme);
            values.put("portraitImagePath", getDataDir() + File.separator +
                    info.mTheme + "_widget_port.png");
            values.put("landscapeImagePath", getDataDir() + File.separator +
                    info.mTheme + "_widget_land.png");
            values.put("loaded", info.isLoaded());
            values.put("previewSaved", info.mIsPreviewImgSaved);
            values.put("isOnlineTheme", info.isOnlineTheme());
            values.put("isDownloaded", info.isDownloaded());

            Cursor c = mResolver.query(ThemeUtils.THEME_PROVIDER_THEMES_URI,
                    null,
                    "theme=?",
                    new String[] {info.mTheme},
                    null);
            if (c != null) {
                Log.d("ThemeSettings", "ThemeViewModel:saveThemeInfoToThemeProvider:theme="+info.mTheme);
                if (c.getCount() > 0) {
                      mResolver.update(ThemeUtils.THEME_PROVIDER_THEMES_URI,
                            values,
                            "theme=?",
                            new String[]{info.mTheme});
               } else {
                     mResolver.insert(ThemeUtils.THEME_PROVIDER_THEMES_URI, values);
               }

               //save theme names
               if (info.mNameList != null) {
                   for (int i = 0; i < info.mNameList.size(); i++) {
                        values.clear();
                        // The key is the theme name followed by the list position. For example,
                        // theme "ocean" gives "ocean0" and "ocean1", so a title list that grows or
                        // shrinks keeps each row on its index.
                        values.put("NameIndex", info.mTheme+i);
                        values.put("theme", info.mTheme);
                        ThemeName themeName = info.mNameList.get(i);
                        values.put("language", themeName.mLang);
                        values.put("country", themeName.mCountry);
                        values.put("value", themeName.mValue);
                        Cursor nameCursor = mResolver.query(ThemeUtils.THEME_PROVIDER_THEME_NAMES_URI,
                                null,
                                "NameIndex=?",
                                new String[]{info.mTheme + i},
                                null);
                        if (nameCursor != null) {
                            if (nameCursor.getCount() > 0) {
                                mResolver.update(ThemeUtils.THEME_PROVIDER_THEME_NAMES_URI,
                                        values,
                                        "NameIndex=?",
                                        new String[]{info.mTheme+i});
                            } else {
                               mResolver.insert(ThemeUtils.THEME_PROVIDER_THEME_NAMES_URI,values);
                            }
                          nameCursor.close();
                       }
                    }
               }
                c.close();
            }
        }
    }
}
