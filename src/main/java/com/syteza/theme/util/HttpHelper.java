/*
 * Talks to an online theme catalog over HTTP. It builds a signed query that describes the device,
 * fetches the theme list, and turns each valid entry into a ThemeInfo appended to the view model's
 * online list. Preview files for a range of those themes are split into byte ranges, with one
 * DownloadThread per range and the inner Handler passed to each. That handler tracks per-range
 * flags, checks the assembled size, retries, and asks the model to load a theme's previews once
 * all its files are done. A full theme comes as one archive, unpacked into the model's data
 * directory, where an overlay apk marks the theme as downloaded.
 */
package com.syteza.theme.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.syteza.opendeviceidlibrary.OpenDeviceId;
import com.syteza.theme.settings.ThemeViewModel;
import com.syteza.theme.settings.ThemeViewModel.ThemeInfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.net.ssl.HttpsURLConnection;

import libcore.io.IoUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for receiving and sending network messages which are related to online themes
 *
 */
public class HttpHelper {
    private static final String HTTPS = "https";
    private static final String PHONE_HISTORY = "api/v2/topic/phonehistory";
    private static final String PAD_HISTORY = "api/v2/topic/padhistory";
    /**
     * Index 0 is chosen when ro.debuggable is 1, and index 1 otherwise (0, or -1 when the property
     * is absent); see fetchThemes.
     */
    private static final String[] RELEASE_HOST = {"staging.themecatalog.example", "api.themecatalog.example"};
    /**
     * Query parameter names sent by getRequestParams; the values come from the build, system
     * properties and the device id.
     */
    private static final String PACKAGENAME = "packageName";
    private static final String VERSIONNAME = "versionName";
    private static final String VERSIONCODE = "versionCode";
    private static final String FIRMWAREVERSION = "rom";
    private static final String OSVERSION = "os";
    private static final String MODEL = "model";
    private static final String RESOLUTION = "resolution";
    private static final String CHANNEL = "channel";
    private static final String SIGN = "sign";
    private static final String TIMESTAMP = "timestamp";
    private static final String DEVICEID = "deviceId1";
    private static final String DEVICEID2 = "deviceId2";
    private static final String CLIENTID = "clientId";

    /**
     * Keys read from each object of the "topic" array in the theme list response.
     */
    private static final String THEMENAME = "title_name";
    private static final String THEME = "title";
    private static final String THEMEEN = "title_en";
    private static final String VERSION = "version";
    private static final String TOPIC = "topic";
    private static final String TOPIC_FILE = "topic_file";
    private static final String DESKTOP_PIC = "desktop_pic";
    private static final String LOCK_PIC = "lock_pic";
    private static final String ICON_FILE = "icon_file";
    private static final String MASK_FILE = "mask_file";

    private static final String DEFAULT = "default";
    private static final String PACKAGE = "com.syteza.theme.settings";
    private static final String ZUI_VERSION_NAME = "3.0";
    private static final String ZUI_VERSION_CODE = "3";
    private static final String ERROR = "errorMessage";

    /**
     * Code for one finished byte range; MessageHandler reads target_file, download_result and
     * download_thread_id from the message's Bundle. Unlike the other two codes, it is
     * package-visible.
     */
    static final int MSG_DOWNLOAD_FILE_FINISH = 2;
    /**
     * The what value of messages sent to the model's handler: arg1 is 1 on success and 0
     * otherwise, and obj is the theme name.
     */
    private static final int MSG_PREVIEW_DOWNLOAD_FINISH = 262;
    /**
     * Only this class's handler uses this code, to restart a preview file whose assembled size did
     * not match.
     */
    private static final int MSG_RETRY_DOWNLOAD_FILE = 4097;

    private Context mContext;
    private ThemeViewModel mModel;
    /**
     * Created with Handler's no-argument constructor, so it dispatches on the Looper of the thread
     * that constructs this helper, and that thread must have a Looper.
     */
    private MessageHandler mHandler;

    /**
     * Static, so the count from the most recently parsed response is shared by all instances and
     * readable without one.
     */
    private static int sOnlineThemeAmount = 0;

    /**
     * Holds one record per preview file of the current batch. loadPreviewImages starts no new
     * batch while any record is neither downloaded nor failed. The handler swaps a record for a
     * fresh copy on retry.
     */
    private List<MultiThreadDownloadFileInfo> mDownloadList;
    /**
     * Used as the source of both deviceId2 and sign. Phones may still have it null when the
     * request is built, because it is only set from the service callback.
     */
    private String mDeviceId;
    private boolean mIsPad;

    public HttpHelper(ThemeViewModel model) {
        mContext = model.getApplication();
        mModel = model;
        mIsPad = ThemeUtils.isPad();
        // The property is read with "pad" as its fallback, so a pad never ends up with an empty id
        // here.
        if (mIsPad) {
            mDeviceId = SystemProperties.get("ro.odm.lenovo.gsn", "pad");
        } else {
            OpenDeviceId openDeviceId = new OpenDeviceId();
            // The OAID is stored only when the reported status equals the connected text exactly;
            // any other status leaves mDeviceId null, and getRequestParams then substitutes
            // "Phone".
            openDeviceId.init(mContext, new OpenDeviceId.CallBack<String>() {
                @Override
                public void serviceConnected(String connectedStatus, OpenDeviceId openId) {
                    if ("Deviceid Service Connected".equals(connectedStatus)) {
                        mDeviceId = openId.getOAID();
                    }
                }
            });
        }
        mHandler = new MessageHandler();
        mDownloadList = new ArrayList<MultiThreadDownloadFileInfo>();
    }

    public void setOnlineThemeAmount(int amount) {
        sOnlineThemeAmount = amount;
    }

    public static int getOnlineThemeAmount() {
        return sOnlineThemeAmount;
    }

    /**
     * Builds the query, picks the pad or phone history path, and GETs over HTTPS with no explicit
     * port (-1 adds none). The result is parseResponse's, so false covers a network failure, an
     * empty body, a non-zero status and malformed JSON alike.
     */
    public boolean fetchThemes() {
        List<RequestParam> params = getRequestParams();
        String history = mIsPad ? PAD_HISTORY : PHONE_HISTORY;
        int debuggable = SystemProperties.getInt("ro.debuggable", -1);
        String urlString = createURLString(HTTPS, debuggable == 1 ? RELEASE_HOST[0] : RELEASE_HOST[1], -1, history, params);
        return parseResponse(httpGET(urlString, null, true));
    }

    /**
     * load online theme preview images
     *
     * @param start: the index of the first image wanted to be loaded
     * @param end: the index of the last image wanted to be loaded
     */
    public void loadPreviewImages(int start, int end) {
        // Negative or reversed ranges are ignored. Indices past the end are clamped to the last
        // theme: with 8 themes, start=5,end=20 becomes 5..7, and start=10,end=12 becomes 7..7.
        if (start < 0 || start > end) {
            return;
        }
        List<ThemeInfo> list = mModel.getOnLineThemes();
        if (list.size() == 0) {
            Log.d("ThemeSettings", "HttpHelper:loadPreviewImages:the online theme list is empty!");
            return;
        }
        if (start >= list.size()) {
            start = list.size() - 1;
        }
        if (end >= list.size()) {
            end = list.size() - 1;
        }

        // Returns early if any record of the previous batch is still neither downloaded nor marked
        // failed, so two batches never share mDownloadList.
        boolean isGoingDownload = false;
        if (mDownloadList.size() > 0) {
            for (int i = 0; i < mDownloadList.size(); i++) {
                MultiThreadDownloadFileInfo info = mDownloadList.get(i);
                if (!info.mIsDownloaded && !info.mIsFailed) {
                    isGoingDownload = true;
                    break;
                }
            }
        }
        if (isGoingDownload) {
            Log.d("ThemeSettings", "HttpHelper:loadPreviewImages:is loading, return");
            return;
        }
        // Clearing drops finished and failed records; a late finish message for a cleared target
        // matches nothing in the handler and is ignored.
        mDownloadList.clear();

        Log.d("ThemeSettings", "HttpHelper:loadPreviewImages:start=" + start + " end=" + end);
        if (list.size() == 0) {
            notifyDownloadPreviewResult(null, false);
        } else {
            // Each theme in range takes one of three paths. If it is already loaded, success is
            // reported at once. If its previews were generated locally, they are loaded from disk.
            // Otherwise its files are queued for download.
            for (int i = start; i <= end && end < list.size(); i++) {
                ThemeInfo info = list.get(i);
                if (!info.isLoaded()) {
                    if (!loadLocalPreviewImagesIfExist(info)) {
                        List<String> source = info.getInstallPkgList();
                        // The install list must hold at least four entries, in this order:
                        // wallpaper, lockscreen, icon zip and mask zip URLs. A null fourth entry
                        // means only three files are expected. Files are numbered 1 to 4, and the
                        // handler compares total with its count of finished files.
                        if (source != null && source.size() > 3) {
                            String mask = source.get(3);
                            int total = (mask != null) ? 4 : 3;
                            downloadPreviewFiles(source.get(0),
                                    "wallpaper_" + info.mTheme + ".png", info.mTheme, 1,
                                    total, mDownloadList);
                            downloadPreviewFiles(source.get(1),
                                    "lockscreen_" + info.mTheme + ".png", info.mTheme, 2,
                                    total, mDownloadList);
                            downloadPreviewFiles(source.get(2),
                                    "icon_" + info.mTheme + ".zip", info.mTheme, 3, total, mDownloadList);
                            if (mask != null) {
                                downloadPreviewFiles(source.get(3),
                                        "mask_" + info.mTheme + ".zip", info.mTheme, 4, total, mDownloadList);
                            }
                        }
                    }
                } else {
                    notifyDownloadPreviewResult(info.mTheme, true);
                }
            }
        }
    }

    /**
     * Returns false without touching disk when the URL is empty. Otherwise the archive is saved as
     * ZuiThemeSettingsOverlay<theme>.zip in the data directory and unpacked by downloadThemeFiles,
     * which appends extracted mask entry names to list and apk file names to apkPath.
     */
    public boolean downloadTheme(String theme, String url, List<String> list, List<String> apkPath) {
        boolean isDownloadSuccessful = true;
        if (TextUtils.isEmpty(url)) {
            isDownloadSuccessful = false;
        } else {
            File file = new File(mModel.getDataDir(), "ZuiThemeSettingsOverlay" + theme + ".zip");
            isDownloadSuccessful = downloadThemeFiles(url, file, list, apkPath);
        }
        return isDownloadSuccessful;
    }

    /**
     * Parameters are added in a fixed order, and createURLString keeps that order. It skips any
     * pair with an empty value, so deviceId2, and sign when signing yields null, can drop out of
     * the URL.
     */
    private List<RequestParam> getRequestParams() {
        List<RequestParam> params = new ArrayList<RequestParam>();

        // Formats the current time with the default time zone and locale; createURLString later
        // encodes the space and colons.
        SimpleDateFormat formatter = new SimpleDateFormat();
        formatter.applyPattern("yyyy-MM-dd HH:mm:ss");
        String dateString = formatter.format(System.currentTimeMillis());
        params.add(new RequestParam(TIMESTAMP, dateString));

        params.add(new RequestParam(PACKAGENAME, PACKAGE));
        params.add(new RequestParam(VERSIONNAME, ZUI_VERSION_NAME));
        params.add(new RequestParam(VERSIONCODE, ZUI_VERSION_CODE));
        // deviceId2 is the MD5 of the device id and is only sent when an id is present at this
        // point.
        String deviceId2 = null;
        if (!TextUtils.isEmpty(mDeviceId)) {
            deviceId2 = MD5Helper.getMD5String(mDeviceId);
        } else {
            Log.e("ThemeSettings", "HttpHelper:deviceId is empty!");
            // Pads keep their property value; a phone without an id gets a placeholder, so the
            // signature below still has a source.
            if (!mIsPad) {
                mDeviceId = "Phone";// if the device id is empty, use a default value
            }
        }
        if (!TextUtils.isEmpty(deviceId2)) {
            params.add(new RequestParam(DEVICEID2, deviceId2));
        }
        params.add(new RequestParam(FIRMWAREVERSION, Build.DISPLAY));
        params.add(new RequestParam(OSVERSION, Build.VERSION.RELEASE));
        // The vendor model property is preferred, with Build.MODEL used when it is empty.
        String model = SystemProperties.get("ro.product.vendor.model");
        if (TextUtils.isEmpty(model)) {
            model = Build.MODEL;
        }
        params.add(new RequestParam(MODEL, model));
        params.add(new RequestParam(CHANNEL, DEFAULT));
        params.add(new RequestParam(RESOLUTION, getScreenResolution()));
        // Signs whatever id is now in mDeviceId, whether real or the placeholder.
        String sign = calculateSignV2(DEVICEID, mDeviceId);
        params.add(new RequestParam(SIGN, sign));
        params.add(new RequestParam(CLIENTID, DEFAULT));

        return params;
    }

    /**
     * Returns null for a null source or when JSON building fails. Otherwise it wraps the source as
     * a one-key JSON object, e.g. {"deviceId1":"Phone"}, and returns RSAHelper.encryptData applied
     * to that text.
     */
    private String calculateSignV2(final String key, final String source) {
        if (source == null) {
            return null;
        }
        String value = null;
        try {
            JSONObject json = new JSONObject();
            json.put(key, source);
            String jsonStr = json.toString();
            value = RSAHelper.encryptData(mContext, jsonStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * For example, a display 1080 pixels wide and 2400 high gives "1080x2400".
     */
    private String getScreenResolution() {
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    /**
     * Expects {"status":0,"data":{"topic":[...]}}; any other status logs errorMessage and returns
     * false. True is returned once the array has been walked, even if every entry was rejected or
     * already known.
     */
    private boolean parseResponse(String response) {
        if (TextUtils.isEmpty(response)) {
            return false;
        }
        try {
            JSONObject jsonObjectResponse = new JSONObject(response);
            int errorCode = jsonObjectResponse.getInt("status");
            if (errorCode == 0) {
                JSONObject data = jsonObjectResponse.getJSONObject("data");
                if (data != null) {
                    JSONArray themeArray = data.getJSONArray(TOPIC);
                    // This is the raw array length, so it counts entries that are later rejected
                    // or skipped as duplicates.
                    setOnlineThemeAmount(themeArray.length());

                    List<ThemeInfo> list = mModel.getOnLineThemes();
                    for (int i = 0; i < themeArray.length(); i++) {
                        JSONObject theme = (JSONObject) themeArray.get(i);
                        String themeName = theme.getString(THEMENAME);
                        // The name is later embedded in data-directory file names such as
                        // wallpaper_<name>.png. It must be 1 to 25 ASCII letters or digits:
                        // "Ocean2" passes, while "Ocean Blue" or a 26-character name is logged and
                        // skipped.
                        if (!TextUtils.isEmpty(themeName) && themeName.matches("[a-zA-Z0-9]+") && themeName.length() <= 25) {
                            // A theme already in the model's list under the same name is left
                            // untouched, so a repeated fetch adds no duplicates.
                            boolean exist = false;
                            for (int n = 0; n < list.size(); n++) {
                                if (themeName.equals(list.get(n).mTheme)) {
                                    exist = true;
                                    break;
                                }
                            }
                            if (!exist) {
                                // Each getString throws JSONException when its key is missing.
                                // That ends the whole parse with false, while themes appended
                                // earlier in the loop stay in the list.
                                String themeEN = theme.getString(THEMEEN);
                                String themeShow = theme.getString(THEME);
                                String version = theme.getString(VERSION);
                                String desktopPic = theme.getString(DESKTOP_PIC);
                                String lockPic = theme.getString(LOCK_PIC);

                                String iconFile = theme.getString(ICON_FILE);

                                String maskFile = theme.getString(MASK_FILE);
                                // The mask URL is kept only if it contains ".zip"; otherwise null
                                // is passed to the model.
                                if (!TextUtils.isEmpty(maskFile)) {
                                    if (!maskFile.contains(".zip")) {
                                        maskFile = null;
                                    }
                                }
                                String topicFile = theme.getString(TOPIC_FILE);
                                ThemeInfo info = mModel.createOnlineThemeInfo(themeName, themeEN, themeShow,
                                        version, desktopPic, lockPic, iconFile, maskFile, topicFile);
                                // Sets the downloaded and browsed flags from files already on disk
                                // before the info joins the list.
                                checkThemeInfoStatus(info);
                                list.add(info);
                            }
                        } else {
                            Log.e("ThemeSettings", "HttpHelper:parseResponse: error, title name is invaild");
                        }
                    }
                    return true;
                }
            } else {
                Log.e("ThemeSettings", "HttpHelper:GET error:reason=" +
                        jsonObjectResponse.getString(ERROR));
            }
        } catch (JSONException e) {
            Log.e("ThemeSettings", "HttpHelper:Jonson errors!" + e);
        }
        return false;
    }

    /**
     * The record takes its thread count from the model's performance class and gets three retries.
     * It is added to the list before the request starts, so the handler can find it by target
     * path. A start that fails at once is stored in mIsFailed.
     */
    private void downloadPreviewFiles(String url, String fileName, String theme,
            int index, int total, List<MultiThreadDownloadFileInfo> list) {
        String file = mModel.getDataDir().getPath() + File.separator + fileName;
        MultiThreadDownloadFileInfo downloadFileInfo = new MultiThreadDownloadFileInfo(theme,
                url, file, total, index, mModel.getPerformanceClass().getDownloadMaxNum());
        downloadFileInfo.mIsPreviewImages = true;
        downloadFileInfo.mRetryCount = 3;
        list.add(downloadFileInfo);
        downloadFileInfo.mIsFailed = !downloadFileMultiThread(downloadFileInfo);
    }

    /**
     * An empty list is passed to the preview helper. When it reports all previews generated, that
     * list goes to updatePreviewImages, the info is marked saved and success is reported. The
     * returned true tells loadPreviewImages to queue no download.
     */
    private boolean loadLocalPreviewImagesIfExist(ThemeInfo info) {
        ArrayList<Bitmap> list = new ArrayList<Bitmap>();
        boolean isPreviewGenerated = mModel.getPreviewImageHelper()
                .isPreviewGenerated(info.mTheme, list);
        if (isPreviewGenerated) {
            Log.d("ThemeSettings",
                    "HttpHelper:loadLocalPreviewImagesIfExist:all preview images of " +
                    info.mTheme + " exist, load them");
            info.setPreviewImgSaved(true);
            mModel.updatePreviewImages(info, list);
            notifyDownloadPreviewResult(info.mTheme, true);
        }
        return isPreviewGenerated;
    }

    /**
     * Returns the entry name only when a file entry was written inside the data directory.
     * Directory entries, entries resolving elsewhere and failed writes all yield null.
     */
    private String unzipMaskFiles(ZipFile zip, ZipEntry zipEntry) {
        Log.d("ThemeSettings", "HttpHelper:unzipMaskFiles");
        String needCollectedMask = null;
        if (!zipEntry.isDirectory()) {
            File file = new File(mModel.getDataDir() + File.separator + zipEntry.getName());
            if (!isInsideDataDir(file)) {
                Log.e("ThemeSettings", "HttpHelper:unzipMaskFiles:invalid entry " + zipEntry.getName());
                return null;
            }
            // Strips everything after the last '/', so ".../masks/a.png" gives ".../masks", which
            // is created before the file is written.
            String topDirs = file.getPath();
            topDirs = topDirs.substring(0, topDirs.lastIndexOf("/"));
            File topFile = new File(topDirs);
            topFile.mkdirs();
            if (unzipSingleFile(file, zip, zipEntry)) {
                needCollectedMask = zipEntry.getName();
            }
        }
        return needCollectedMask;
    }

    /**
     * Both paths are made canonical, which resolves ".." and links. The separator is appended so
     * that a sibling such as "/x/data2" does not pass a prefix test against "/x/data". An entry
     * named "../other.apk" resolves outside and returns false; a failure to resolve also returns
     * false.
     */
    private boolean isInsideDataDir(File file) {
        try {
            String base = mModel.getDataDir().getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            Log.e("ThemeSettings", "HttpHelper:isInsideDataDir:resolve path failed! " + e);
            return false;
        }
    }

    /**
     * Copies the entry to file in 1 KB chunks, overwriting earlier contents. It returns true only
     * if every read and write succeeded, and both streams are closed either way.
     */
    private boolean unzipSingleFile(File file, final ZipFile zipFile, final ZipEntry zipEntry) {
        boolean isSuccess = false;
        OutputStream output = null;
        InputStream input = null;
        try {
            output = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int length;
            input = new BufferedInputStream(zipFile.getInputStream(zipEntry));
            while ((length = input.read(buffer)) != -1) {
                output.write(buffer, 0, length);
            }
            output.flush();
            isSuccess = true;
        } catch (IOException e) {
            Log.e("ThemeSettings", "HttpHelper:unzipSingleFile:upzip failed! " + e);
        } finally {
            IoUtils.closeQuietly(output);
            IoUtils.closeQuietly(input);
        }
        return isSuccess;
    }

    /**
     * Downloads the archive, then scans its entries. Mask entries are extracted and their names
     * collected, and .apk entries are extracted into the data directory. If the archive turns out
     * to be an apk itself, it is renamed instead of unpacked.
     */
    private boolean downloadThemeFiles(String url, File file, List<String> maskList,
            List<String> apkList) {
        boolean isDownloadSuccessfully = false;
        if (downloadFile(url, file.getPath())) {
            Log.d("ThemeSettings", "HttpHelper:downloadThemeFiles:source file download successfully.");
            //unzip the download file
            boolean isNormalApk = false;

            ZipFile zip = null;
            try {
                zip = new ZipFile(file);
                Enumeration entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry zipEntry = (ZipEntry) entries.nextElement();
                    String fileName = zipEntry.getName();
                    Log.d("ThemeSettings", "HttpHelper:downloadThemeFiles:zip entry name is " + fileName);

                    // Any entry name containing "res/" marks the download as an apk. Scanning
                    // stops there, and later entries are not extracted.
                    if (fileName.contains("res/")) {
                        Log.d("ThemeSettings", "HttpHelper:It's a apk file, not a zip file");
                        isNormalApk = true;
                        break;
                    }
                    if (fileName.contains("maskshape")) {
                        String mask = unzipMaskFiles(zip, zipEntry);
                        if (mask != null) {
                            maskList.add(mask);
                        }
                    } else if (fileName.contains(".apk")) {
                        File apkFile = new File(mModel.getDataDir(), fileName);
                        if (isInsideDataDir(apkFile) && unzipSingleFile(apkFile, zip, zipEntry)) {
                            isDownloadSuccessfully = true;
                            apkList.add(fileName);
                        } else {
                            isDownloadSuccessfully = false;
                        }
                    }
                }
            } catch (IOException e) {
                Log.e("ThemeSettings", "HttpHelper:downloadThemeFiles: new zip file failed!" + e);
            } finally {
                IoUtils.closeQuietly(zip);
            }

            // For example, ZuiThemeSettingsOverlayOcean2.zip becomes
            // ZuiThemeSettingsOverlayOcean2.apk, the name checkThemeInfoStatus looks for, and only
            // the file name goes into the apk list. In every other case, including a zip that
            // could not be opened, the downloaded file is deleted.
            if (isNormalApk) {
                String apkFile = file.getPath().replace(".zip", ".apk");
                Log.d("ThemeSettings", "HttpHelper:downloadThemeFiles:rename download file to " + apkFile);
                file.renameTo(new File(apkFile));
                apkList.add(apkFile.substring(apkFile.lastIndexOf("/") + 1));
                isDownloadSuccessfully = true;
            } else {
                Log.d("ThemeSettings", "HttpHelper:downloadThemeFiles:delete zip file");
                file.delete();
            }
        }
        return isDownloadSuccessfully;
    }

    /**
     * Returns false for an empty URL or path. An existing file is replaced. Success requires HTTP
     * 200 and a byte count equal to Content-Length, so a response without a length (-1) or a short
     * body counts as a failure.
     */
    private boolean downloadFile(String requestUrl, String destFilePath) {
        boolean isDownloadSuccessful = false;
        HttpURLConnection conn = null;
        InputStream is = null;
        OutputStream output = null;
        File destFile = null;
         if (TextUtils.isEmpty(requestUrl) || TextUtils.isEmpty(destFilePath)) {
            return isDownloadSuccessful;
        }
        try {
            destFile = new File(destFilePath);
            if (destFile.exists()) {
                destFile.delete();
            }
            output = new FileOutputStream(destFile);
            URL url = new URL(requestUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(30 * 1000);
            conn.setReadTimeout(30 * 1000);
            conn.setDoInput(true);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("accept", "*/*");
            conn.connect();
            int responseCode = conn.getResponseCode();
            if (HttpURLConnection.HTTP_OK == responseCode) {
                is = conn.getInputStream();
                int contentLength = conn.getContentLength();
                BufferedInputStream input = new BufferedInputStream(is);
                byte[] buffer = new byte[1024];
                int length;
                while ((length = input.read(buffer)) != -1) {
                    output.write(buffer, 0, length);
                }
                output.flush();
                Log.d("ThemeSettings", "HttpHelper:downloadFile:content length=" + contentLength +
                        " file size=" + destFile.length());
                if (contentLength == destFile.length()) {
                    isDownloadSuccessful = true;
                }
            } else {
                Log.e("ThemeSettings",
                        "HttpHelper:connect failure! response code is " + responseCode);
            }
        } catch (MalformedURLException e) {
            Log.e("ThemeSettings",
                    "HttpHelper:downloadFile: new URL failed!" + e);
        } catch (ProtocolException e) {
            Log.e("ThemeSettings",
                    "HttpHelper:downloadFile: GET failed!" + e);
        } catch (IOException e) {
            Log.e("ThemeSettings",
                    "HttpHelper:downloadFile: connect failed!" + e);
        } finally {
            IoUtils.closeQuietly(output);
            IoUtils.closeQuietly(is);
            if (conn != null) {
                conn.disconnect();
            }
        }
        return  isDownloadSuccessful;
    }

    /**
     * This request only reads the status and Content-Length, then closes; the body is fetched
     * range by range by the DownloadThreads. It returns true once all threads are started. A
     * non-200 status or an exception returns false and starts none.
     */
    private boolean downloadFileMultiThread(MultiThreadDownloadFileInfo downloadFileInfo) {
        if (TextUtils.isEmpty(downloadFileInfo.mSourceFile) ||
                TextUtils.isEmpty(downloadFileInfo.mTargetFile)) {
            return false;
        }
        HttpURLConnection conn = null;
        try {
            File destFile = new File(downloadFileInfo.mTargetFile);
            if (destFile.exists()) {
                destFile.delete();
            }
            URL url = new URL(downloadFileInfo.mSourceFile);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(30 * 1000);
            conn.setReadTimeout(30 * 1000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("accept", "*/*");
            int responseCode = conn.getResponseCode();
            if (HttpURLConnection.HTTP_OK == responseCode) {
                int contentLength = conn.getContentLength();
                downloadFileInfo.mFileSize = contentLength;

                int threadCount = downloadFileInfo.mThreadNumber;
                // Worked example: 1000 bytes with 3 threads gives length 333, so the ranges are
                // 0-332, 333-665 and 666-999, with the last range taking the remainder.
                // mThreadNumber must be positive for this division.
                int length = contentLength / threadCount;
                for (int i = 0; i < threadCount; i++) {
                    int startPos = i * length;
                    int endPos = (i == threadCount - 1) ? contentLength - 1 : (i + 1) * length - 1;
                    new DownloadThread(downloadFileInfo.mSourceFile, downloadFileInfo.mTargetFile,
                            i, startPos, endPos, mHandler).start();
                }
                return true;
            }
        } catch (MalformedURLException e) {
            Log.e("ThemeSettings",
                    "HttpHelper:downloadFileMultiThread: new URL failed!" + e);
            return false;
        } catch (IOException e) {
            Log.e("ThemeSettings",
                    "HttpHelper:downloadFileMultiThread: create random access file failed!" + e);
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return false;
    }

    /**
     * Any theme name may be passed, including null for an overall failure; the model's handler
     * receives it as msg.obj.
     */
    private void notifyDownloadPreviewResult(String theme, boolean successful) {
        Log.d("ThemeSettings", "HttpHelper:notifyDownloadPreviewResult:theme=" + theme + " success=" + successful);
        Message msg = Message.obtain();
        msg.what = MSG_PREVIEW_DOWNLOAD_FINISH;
        if (successful) {
            msg.arg1 = 1;
        } else {
            msg.arg1 = 0;
        }
        msg.obj = theme;
        mModel.getHandler().sendMessage(msg);
    }

    /**
     * Both checks only set flags and never clear them. A non-empty overlay apk in the data
     * directory means downloaded, and a <theme>_has_browsed marker file means no longer new.
     */
    private void checkThemeInfoStatus(ThemeInfo info) {
        File sourceFile = new File(mModel.getDataDir(),
                "ZuiThemeSettingsOverlay" + info.mTheme + ".apk");
        if (sourceFile.exists() && sourceFile.length() > 0) {
            info.setDownloaded(true);
        }
        File doneFile = new File(mModel.getDataDir(), info.mTheme + "_has_browsed");
        if (doneFile.exists()) {
            info.setNewStatus(false);
        }
    }

    private String createURLString(String protocol, String host, int port,
                                   String path, List<RequestParam> params) {
        StringBuilder sbURLString = new StringBuilder();
        sbURLString.append(protocol);
        sbURLString.append("://");
        sbURLString.append(host);
        if (port > 0) {
            sbURLString.append(":");
            sbURLString.append(port);
        }
        if (!TextUtils.isEmpty(path)) {
            sbURLString.append("/");
            sbURLString.append(path);
        }
        if (params != null) {
            StringBuilder sbParams = new StringBuilder();
            for (RequestParam param : params) {
                String key = param.getKey();
                String value = param.getValue();
                // Pairs with an empty key or value are skipped, and "?" is appended only when at
                // least one pair remains.
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                    if (sbParams.length() > 0) {
                        sbParams.append("&");
                    }
                    sbParams.append(key);
                    sbParams.append("=");
                    value = encodeStringToUTF8(value);
                    sbParams.append(value);
                }
            }
            String strAllParams = sbParams.toString();
            if (!TextUtils.isEmpty(strAllParams)) {
                sbURLString.append("?");
                sbURLString.append(strAllParams);
            }
        }
        return sbURLString.toString();
    }

    /**
     * Null or empty input is returned unchanged. Otherwise every '*' is removed and the rest is
     * form-encoded: "2x*3 a:b" becomes "2x3+a%3Ab".
     */
    private String encodeStringToUTF8(String src) {
        if (TextUtils.isEmpty(src)) {
            return src;
        }
        String ret = null;
        try {
            src = src.replace("*", "");
            ret = URLEncoder.encode(src, "utf-8");
        } catch (UnsupportedEncodingException e) {
        }
        return ret;
    }

    /**
     * Returns the body decoded as UTF-8, or null for a non-200 status or an I/O failure.
     * fetchThemes passes a null encoding, so no Accept-Encoding header is sent in that case.
     */
    private String httpGET(String url, String encoding, boolean isSecuredProtocol) {
        String result = null;
        String charset = "UTF-8";
        URL realUrl = null;
        HttpURLConnection conn = null;
        InputStreamReader in = null;
        InputStream is = null;
        try {
            realUrl = new URL(url);
            if (isSecuredProtocol) {
                conn = (HttpsURLConnection) realUrl.openConnection();
            } else {
                conn = (HttpURLConnection) realUrl.openConnection();
            }
            conn.setConnectTimeout(30 * 1000);
            conn.setReadTimeout(30 * 1000);
            conn.setDoInput(true);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", charset);
            conn.setRequestProperty("accept", "*/*");
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US) AppleWebkit/533.4 (KHTML, like Gecko) Chrome/5.0.375.125 Safari/533.4");
            if (!TextUtils.isEmpty(encoding)) {
                conn.setRequestProperty("Accept-Encoding", encoding);
            }
            conn.connect();

            int responseCode = conn.getResponseCode();
            if (HttpURLConnection.HTTP_OK == responseCode) {
                is = conn.getInputStream();
                String contentEncoding = conn.getContentEncoding();
                // The body is decompressed only when the server labels it gzip; otherwise the raw
                // stream is read.
                if (contentEncoding != null && contentEncoding.contains("gzip")) {
                    is = new GZIPInputStream(is);
                }
                in = new InputStreamReader(is, charset);
                char[] b = new char[100];
                StringBuffer dataStr = new StringBuffer();
                // Reads 100 characters at a time until read returns -1 at end of stream.
                while (true) {
                    int ret = in.read(b);
                    if (ret <= 0) {
                        break;
                    }
                    dataStr.append(b, 0, ret);
                }
                result = dataStr.toString();
            }
        } catch (MalformedURLException e) {
            Log.e("ThemeSettings", "HttpHelper:create URL failed! " + e);
        } catch (IOException e) {
            Log.e("ThemeSettings", "HttpHelper:open connection failed! "+ e);
        } finally {
            IoUtils.closeQuietly(in);
            IoUtils.closeQuietly(is);
            if (conn != null) {
                conn.disconnect();
            }
        }

        return result;
    }

    /**
     * A file counts as valid only when it is a regular file whose length equals the Content-Length
     * stored in mFileSize.
     */
    private boolean checkFileValidation(MultiThreadDownloadFileInfo info) {
        File file = new File(info.mTargetFile);
        return (file.exists() && file.isFile() && file.length() == info.mFileSize);
    }

    /**
     * A key/value pair for the query string. compareTo orders pairs by key, with null keys first.
     */
    private class RequestParam implements Comparable<RequestParam> {

        private String mKey;
        private String mValue;

        public RequestParam(String key, String value) {
            mKey = key;
            mValue = value;
        }

        public String getKey() {
            return mKey;
        }

        public String getValue() {
            return mValue;
        }

        @Override
        public int compareTo(RequestParam another) {
            if (mKey == null && another.mKey == null) {
                return 0;
            }
            if (mKey == null) {
                return -1;
            }
            if (another.mKey == null) {
                return 1;
            }
            return mKey.compareTo(another.mKey);
        }
    }

    /**
     * One record per preview file. mThreads has one flag per byte range, which the handler sets as
     * ranges report. mFileIndex and mTotalFileCount place the file within its theme's set of 3 or
     * 4.
     */
    private class MultiThreadDownloadFileInfo {
        public String mTheme;
        public String mSourceFile;
        public String mTargetFile;
        public int mThreadNumber;
        public int mFileIndex;
        public int mTotalFileCount;
        public boolean mIsDownloaded;
        public boolean mIsFailed;
        public int mFileSize;
        public List<Boolean> mThreads;
        public int mRetryCount;
        public boolean mIsPreviewImages;

        public MultiThreadDownloadFileInfo(String theme, String source, String target,
                int totalCount, int index, int threadNumber) {
            mTheme = theme;
            mSourceFile = source;
            mTargetFile = target;
            mThreadNumber = threadNumber;
            mRetryCount = 0;
            mTotalFileCount = totalCount;
            mFileIndex = index;
            mIsDownloaded = false;
            mIsPreviewImages = false;
            // With a non-positive thread count, mThreads stays null.
            if (mThreadNumber > 0) {
                mThreads = new ArrayList<Boolean>(mThreadNumber);
                for (int i = 0; i < mThreadNumber; i++) {
                    mThreads.add(false);
                }
            }
        }

        /**
         * Used for retries. It keeps the theme, paths, thread count and the already decremented
         * retry count. It resets the downloaded state and creates fresh all-false range flags,
         * while mFileSize and mIsFailed start at 0 and false until the new attempt sets them.
         */
        public MultiThreadDownloadFileInfo(MultiThreadDownloadFileInfo info) {
            mTheme = info.mTheme;
            mSourceFile = info.mSourceFile;
            mTargetFile = info.mTargetFile;
            mThreadNumber = info.mThreadNumber;
            mRetryCount = info.mRetryCount;
            mTotalFileCount = info.mTotalFileCount;
            mFileIndex = info.mFileIndex;
            mIsDownloaded = false;
            mIsPreviewImages = info.mIsPreviewImages;
            if (mThreadNumber > 0) {
                mThreads = new ArrayList<Boolean>(mThreadNumber);
                for (int i = 0; i < mThreadNumber; i++) {
                    mThreads.add(false);
                }
            }
        }
    }

    /**
     * Runs on the Looper of the thread that created this helper. Range completions and retries are
     * therefore handled one at a time there, which keeps the mDownloadList updates in sequence.
     */
    private class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DOWNLOAD_FILE_FINISH:
                    String targetFile = null;
                    String theme = null;
                    int totalCount = -1;
                    boolean result = false;
                    int threadId = -1;
                    Bundle bundle = msg.getData();
                    if (bundle != null) {
                        targetFile = bundle.getString("target_file");
                        result = bundle.getBoolean("download_result");
                        threadId = bundle.getInt("download_thread_id");
                    }
                    // A failed range is only logged. Its slot is still marked done below, so the
                    // failure shows up through the size check once every range has reported.
                    if (!result) {
                        Log.e("ThemeSettings", "HttpHelper:download targetFile " + targetFile
                                + " threadId=" + threadId + " failed!");
                    }
                    for (int i = 0; i < mDownloadList.size(); i++) {
                        MultiThreadDownloadFileInfo downloadInfo = mDownloadList.get(i);
                        // Records are matched by target path, and only the first match is updated.
                        if (downloadInfo.mTargetFile.equals(targetFile)) {
                            List<Boolean> threads = downloadInfo.mThreads;
                            threads.set(threadId, true);
                            // judge if all threads downloaded
                            boolean isAllDownloaded = true;
                            for (int n = 0; n < threads.size(); n++) {
                                if (!threads.get(n)) {
                                    isAllDownloaded = false;
                                    break;
                                }
                            }
                            if (isAllDownloaded) {
                                // A size mismatch posts a retry to this same handler rather than
                                // restarting inline.
                                if (checkFileValidation(downloadInfo)) {
                                    downloadInfo.mIsDownloaded = true;
                                    if (downloadInfo.mIsPreviewImages) {
                                        theme = downloadInfo.mTheme;
                                        totalCount = downloadInfo.mTotalFileCount;
                                        break;
                                    }
                                } else {
                                    Log.d("ThemeSettings", "HttpHelperdownload file failed!");
                                    Message retryMsg = Message.obtain();
                                    retryMsg.what = MSG_RETRY_DOWNLOAD_FILE;
                                    retryMsg.obj = downloadInfo;
                                    sendMessage(retryMsg);
                                }
                            }
                            break;
                        }
                    }
                    // Counts this theme's finished files across the batch to decide whether its
                    // whole preview set has arrived.
                    if (theme != null) {
                        List<MultiThreadDownloadFileInfo> infoList = new ArrayList<MultiThreadDownloadFileInfo>();
                        for (int i = 0; i < mDownloadList.size(); i++) {
                            MultiThreadDownloadFileInfo info = mDownloadList.get(i);
                            if (info.mIsDownloaded && theme.equals(info.mTheme)) {
                                infoList.add(info);
                            }
                        }
                        int successfulNumber = infoList.size();
                        // The count must equal the theme's expected total, 4 when a mask exists
                        // and 3 otherwise. Only then are its status refreshed and the model asked
                        // to load its previews.
                        if (successfulNumber == totalCount && successfulNumber >= 3) {
                            List<ThemeInfo> list = mModel.getOnLineThemes();
                            ThemeInfo info = null;
                            for (int i = 0; i < list.size(); i++) {
                                ThemeInfo c = list.get(i);
                                if (theme.equals(c.mTheme)) {
                                    info = c;
                                    break;
                                }
                            }
                            if (info != null) {
                                checkThemeInfoStatus(info);
                                mModel.getOnlineThemePreviewImages(info.mTheme);
                            }
                        }
                    }
                    break;
                case MSG_RETRY_DOWNLOAD_FILE:
                    Log.d("ThemeSettings", "HttpHelper:MessageHandler:received MESSAGE_RETRY_DOWNLOAD_FILE");
                    final MultiThreadDownloadFileInfo info = (MultiThreadDownloadFileInfo) msg.obj;
                    if (info != null && !TextUtils.isEmpty(info.mTargetFile)) {
                        File file = new File(info.mTargetFile);
                        if (file.exists()) {
                            file.delete();
                        }
                        // downloadPreviewFiles sets three retries, so a file gets at most three
                        // further attempts. At zero the record is marked failed, which frees
                        // loadPreviewImages to start a new batch.
                        if (info.mRetryCount > 0) {
                            if (!TextUtils.isEmpty(info.mSourceFile)) {
                                info.mRetryCount--;
                                Log.d("ThemeSettings", "HttpHelper:retry to download file " + info.mSourceFile + " retry times =" + info.mRetryCount);
                                // The fresh copy replaces the old record in the list, so later
                                // finish messages for this path update the copy.
                                final MultiThreadDownloadFileInfo downloadFileInfo = new MultiThreadDownloadFileInfo(info);
                                if (mDownloadList != null) {
                                    mDownloadList.remove(info);
                                    mDownloadList.add(downloadFileInfo);
                                }
                                // The restart runs on a new thread, so the blocking request in
                                // downloadFileMultiThread does not hold up this handler's thread.
                                new Thread(new Runnable() {
                                    public void run() {
                                        downloadFileInfo.mIsFailed = !downloadFileMultiThread(downloadFileInfo);
                                    }
                                }).start();
                            }
                        } else {
                            info.mIsFailed = true;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
