/*
 * Static helpers for the theme settings screens: device and locale checks, file copying to disk or
 * through a content provider, and reading wallpapers and theme info out of an overlay APK archive.
 * Overlay APK names are built and parsed around the same fixed prefix. getContentsFromOverlayApk
 * uses that name to find the archive and decodes its image entries through
 * createBitmapFromZipEntry. Bitmap helpers scale, inspect and recycle images, and a debug flag
 * kept in shared preferences gates saving images to a private debug folder.
 */
package com.syteza.theme.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.core.text.TextUtilsCompat;

import com.syteza.theme.settings.ThemeViewModel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import libcore.io.IoUtils;

public class ThemeUtils {
    private static final String CLASS = ThemeUtils.class.getSimpleName();
    public static final Uri THEME_PROVIDER_THEMES_URI = Uri.parse("content://com.syteza.themes.provider.themesprovider/Themes");
    public static final Uri THEME_PROVIDER_THEME_NAMES_URI = Uri.parse("content://com.syteza.themes.provider.themesprovider/NameList");
    /**
     * Uses the default locale's text direction, not any view's layout direction.
     */
    public static boolean isRtl() {
        return TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }
    // Tablet-type or display-type device
    public static boolean isPad() {
        String device = SystemProperties.get("ro.config.zui.devicetype");
        if(null == device) {
            return false;
        }
        // Matches when the device-type property contains "PAD" anywhere or equals "DISPLAY"
        // exactly.
        return device.contains("PAD") || "DISPLAY".equals(device);
    }
    public static boolean isRowProduct() {
        // An unset region defaults to "PRC", so only an explicit "ROW" value yields true.
        String region = SystemProperties.get("ro.config.zui.region", "PRC");
        return "ROW".equals(region);
    }
    public static float getFloat(Resources res, int rid) {
        float ret = -1f;
        try {
            // Calls Resources.getFloat through reflection. A missing resource surfaces as
            // InvocationTargetException and, like any lookup failure, leaves the result at -1,
            // which callers cannot tell apart from a real -1 value.
            Class resClass = Class.forName("android.content.res.Resources");
            Method method = resClass.getMethod("getFloat", int.class);
            method.setAccessible(true);
            Object value = method.invoke(res, rid);
            if (null != value) {
                ret = (float)value;
            }
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            //no-op
        }
        return ret;
    }
    public static boolean isStrInList(List<String> array, String s) {
        // A null list or null string gives false; otherwise a linear equals scan runs, so a null
        // item in the list never matches.
        if (array != null && s != null) {
            for (String item : array) {
                if (s.equals(item)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean copyFile(File src, File dest, boolean isForce) {
        boolean ret = true;
        // An existing destination counts as success without copying unless forced, in which case
        // it is deleted and rewritten.
        if (dest.exists()) {
            if (isForce) {
                dest.delete();
            } else {
                return ret;
            }
        }
        FileInputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dest);
            byte[] buffer = new byte[1024];
            int readLen = 0;
            while ((readLen = in.read(buffer)) != -1) {
                out.write(buffer, 0, readLen);
            }
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
            ret = false;
        } finally {
            IoUtils.closeQuietly(in);
            IoUtils.closeQuietly(out);
        }
        return ret;
    }
    public static String getThemeApkName(String themeName) {
        return "ZuiThemeSettingsOverlay" + themeName + ".apk";
    }
    public static String getThemeFromString(String src) {
        if (null != src) {
            // Takes the last occurrence of the prefix and the first ".apk" after it, so
            // "/data/x/<prefix>Blue.apk" yields "Blue". A null input, or a missing prefix or
            // suffix, gives null.
            int start = src.lastIndexOf("ZuiThemeSettingsOverlay");
            if (start > -1) {
                src = src.substring(start+"ZuiThemeSettingsOverlay".length());
                int end = src.indexOf(".apk");
                if (end > -1) {
                    return src.substring(0, end);
                }
            }
        }
        return null;
    }
    public static Bitmap createBitmapFromZipEntry(ZipInputStream zipInputStream) {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        try {
            int nRead;
            byte[] data = new byte[1024];
            // ZipInputStream.read returns -1 at the end of the current entry, so only that entry
            // is buffered and the stream stays positioned for getNextEntry.
            while ((nRead = zipInputStream.read(data, 0, data.length)) != -1) {
                outStream.write(data, 0, nRead);
            }
            byte[] imageByte = outStream.toByteArray();
            // An empty entry returns null, as does data that BitmapFactory cannot decode.
            if (imageByte.length > 0) {
               return BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(outStream);
        }
        return null;
    }
    public static void cleanFileInProvider(Context context, String filePath) {
        AssetFileDescriptor assetDescriptor = null;
        try {
            // Opens the target in mode "d" and closes it at once; whatever clearing happens is
            // done by the provider when it handles that mode. Failures are only logged.
            assetDescriptor = context.getContentResolver().openAssetFileDescriptor(Uri.parse(filePath), "d");
            if (assetDescriptor != null) {
                assetDescriptor.close();
            }
        } catch (IOException e) {
            Log.e("ThemeSettings", CLASS+":clear target uri failed!" + e.getMessage());
        } catch (Exception e1) {
            Log.e("ThemeSettings", CLASS+":clear target uri file failed, happens Exception ", e1);
        }
    }
    public static boolean saveFileToProvider(Context context, InputStream src,  String dest) {
        boolean ret = false;
        String destUri = zui.themes.ThemeUtils.covertFilePathToUri(dest);
        AssetFileDescriptor assetDescriptor = null;
        OutputStream os = null;
        // Clearing runs first and its failures are only logged, so writing goes ahead either way.
        cleanFileInProvider(context, destUri);
        try {
            assetDescriptor = context.getContentResolver().openAssetFileDescriptor(Uri.parse(destUri), "w");
            if (assetDescriptor == null) {
                return false;
            }
            os = assetDescriptor.createOutputStream();
            byte[] bytes = new byte[1024 * 5];
            int len = -1;
            // Copies in 5 KB chunks until src is exhausted; src is not closed here, so the caller
            // keeps ownership of it.
            while ((len = src.read(bytes)) != -1) {
                os.write(bytes, 0, len);
            }
            os.flush();
            // True only after every byte has been written and flushed.
            ret = true;
        } catch(IOException e) {
            Log.w("ThemeSettings", CLASS+":open activeicon_config.xml failed!", e);
        } finally {
            IoUtils.closeQuietly(os);
        }
        return ret;
    }
    public  static void getContentsFromOverlayApk(String theme, String dataDir, List<Object> results, boolean wallpaperNeeded, boolean lockWallpaperNeeded, boolean themeInfoNeeded, ThemeViewModel viewModel) {
        File themeApkFile = new File(dataDir, getThemeApkName(theme));
        FileInputStream fis = null;
        ZipInputStream zis = null;
        try {
            fis = new FileInputStream(themeApkFile);
            zis = new ZipInputStream(fis);
            ZipEntry zipEntry = zis.getNextEntry();
            String entryName = null;
            Bitmap bitmap = null;
            while (zipEntry != null) {
                if (!zipEntry.isDirectory()) {
                    entryName = zipEntry.getName();
                    // Matching uses the name after the last slash, so "assets/wallpaper" and
                    // "wallpaper" both count as the wallpaper entry.
                    if (entryName.contains("/")) {
                        entryName = entryName.substring(entryName.lastIndexOf("/")+1);
                    }
                    // Each entry matches at most one branch. Items are appended in the order the
                    // entries appear in the archive, not in the order of the flags, and a bitmap
                    // that fails to decode is skipped.
                    if (wallpaperNeeded && "wallpaper".equals(entryName)) {
                        bitmap = createBitmapFromZipEntry(zis);
                        if (null != bitmap) {
                            results.add(bitmap);
                        }
                    } else if (lockWallpaperNeeded && "wallpaper_lock".equals(entryName)) {
                        bitmap = createBitmapFromZipEntry(zis);
                        if (null != bitmap) {
                            results.add(bitmap);
                        }
                    } else if (themeInfoNeeded && null != viewModel && "theme_info.xml".equals(entryName)) {
                        // Whatever getThemeInfoFile returns is appended without a null check; it
                        // reads from the same stream, positioned at this entry.
                        results.add(viewModel.getThemeInfoFile(zis, theme));
                    }
                }
                zipEntry = zis.getNextEntry();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(zis);
            IoUtils.closeQuietly(fis);
        }
    }
    public static void freeBitmap(Bitmap bitmap) {
        // Skips null and already recycled bitmaps, so calling it twice on the same bitmap is
        // harmless.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
    public static void freeBitmapList(List<Bitmap> thumbs) {
        if (null != thumbs) {
            for (Bitmap bitmap : thumbs) {
                freeBitmap(bitmap);
            }
            // The list is cleared after recycling, so it must be mutable.
            thumbs.clear();
        }
    }
    public static Bitmap scaleBitmap(Bitmap origin, float scaleX, float scaleY) {
        Bitmap newBM = null;
        try {
            int w = origin.getWidth();
            int h = origin.getHeight();
            Matrix matrix = new Matrix();
            matrix.postScale(scaleX, scaleY);
            newBM = Bitmap.createBitmap(origin, 0, 0, w, h, matrix, false);
        } catch(Exception e) {
            Log.e("ThemeSettings", "scaleBitmap error:" + e.getMessage());
            // On any failure the original bitmap itself is returned, so callers compare identity
            // before recycling the result.
            newBM = origin;
        }
        return newBM;
    }
    public static boolean isDarkImage(Bitmap bitmap) {
        if (null == bitmap) {
            return false;
        }
        Bitmap bm = scaleBitmap(bitmap, 0.125f, 0.125f);// downscale before averaging the luminance
        int width = bm.getWidth();
        int height = bm.getHeight();
        // At 1/8 per side a 1080x1920 image becomes 135x240, so 32,400 pixels are averaged.
        int size = width * height;
        int pixels[] = new int[size];
        bm.getPixels(pixels, 0, width, 0, 0, width, height);
        int avgLum = 0;
        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                // Pixels are stored row by row with stride width, so column i of row j sits at
                // width*j + i.
                int pixel = pixels[width * j + i];
                int r = (pixel >> 16) & 0xff;
                int g = (pixel >>  8) & 0xff;
                int b = (pixel) & 0xff;
                // Rec. 601 luma weights are used. The running sum is truncated to int at each step
                // and fits in an int for up to about 8.4 million pixels at full white.
                avgLum = (int) (avgLum + 0.299 * r + 0.587 * g + 0.114 * b);
            }
        }
        avgLum = avgLum / size;
        // On the 0-255 scale an average of 180 or less counts as dark, e.g. mid-grey 128 is dark
        // while 200 is not.
        boolean ret = (avgLum<=180);
        // scaleBitmap hands back the caller's own bitmap when scaling fails
        if (bm != bitmap) {
            bm.recycle();
        }
        return ret;
    }
    public static void setRuntimeDebugMode(Activity activity, boolean debug) {
        if (activity != null && activity.getApplication() != null) {
            // commit writes synchronously, so isRuntimeDebugMode sees the new value as soon as
            // this returns.
            activity.getApplication().getSharedPreferences("switching_status_file", Context.MODE_PRIVATE)
                    .edit().putBoolean("debug_mode", debug).commit();
            if (!debug) {
                File dir = new File(activity.getFilesDir(), "debug");
                if (dir.exists() && dir.isDirectory()) {
                    // Only plain files inside the debug folder are removed; a non-empty subfolder
                    // makes the final dir.delete return false.
                    for (File f : dir.listFiles()) {
                        f.delete();
                    }
                }
                dir.delete();
            }
        }
    }
    public static boolean isRuntimeDebugMode(Activity activity) {
        boolean ret = false;
        if (activity != null && activity.getApplication() != null) {
            SharedPreferences sp = activity.getApplication().getSharedPreferences("switching_status_file", Context.MODE_PRIVATE);
            // False when the activity or its application is null, or when the flag was never
            // stored.
            ret = sp.getBoolean("debug_mode", false);
        }
        return ret;
    }
    public static void saveBitmapForDebug(Activity activity, Bitmap bitmap, String imageName) {
        // Saving happens only in debug mode with a non-null bitmap and a non-empty name; the file
        // replaces any earlier one of the same name.
        if (isRuntimeDebugMode(activity) && null != bitmap && !TextUtils.isEmpty(imageName)) {
            File dir = new File(activity.getFilesDir(), "debug");
            if (!dir.exists()) {
                dir.mkdir();
            }
            File imageFile = new File(dir, imageName);
            if (imageFile.exists()) {
                imageFile.delete();
            }
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(imageFile);
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                IoUtils.closeQuietly(fos);
            }
        }
    }
}
