/*
 * A hidden settings screen with three tools: a button that shows icon images from a zip archive in
 * a grid, a button that deletes private files not tied to any installed theme, and a switch that
 * toggles the theme runtime debug mode. The debug flag also picks the icon source: when it is on,
 * icons come from res.zip through a content provider; otherwise they come from the bundled raw
 * resource. Both loaders fill the shared mIconList, which the adapter reads directly, so the grid
 * only updates after notifyDataSetChanged.
 */
package com.syteza.theme.settings;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.Toast;

import com.syteza.theme.util.ThemeUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import libcore.io.IoUtils;

import zui.themes.ThemeManager;

public class ThemeSecretSetting extends Activity {
    /**
     * Shared by reference with mIconAdapter and only cleared and refilled here, never reassigned,
     * so the adapter always sees the current contents.
     */
    private List<Bitmap> mIconList = new ArrayList<Bitmap>();
    private ImageView mImageView;
    private GridView mIconView;
    private ThemeIconAdapter mIconAdapter;
    private ThemeManager mThemeManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_theme_secret_setting);
        mImageView = findViewById(R.id.image);
        mIconView = findViewById(R.id.icons);
        Button iconBtn = findViewById(R.id.btn_show_icons);
        iconBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadIconsToGridView();
            }
        }
        );
        Button cleanOnlineBtn = findViewById(R.id.btn_clear_online_theme);
        cleanOnlineBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cleanOnlineThemeData();
            }
        }
        );
        Switch previewDB = findViewById(R.id.showPreviewData);
        previewDB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ThemeUtils.setRuntimeDebugMode(ThemeSecretSetting.this, isChecked);
            }
        });
        // Setting the checked state after the listener is installed fires the listener when the
        // stored mode is on, which just writes back the value that was read.
        previewDB.setChecked(ThemeUtils.isRuntimeDebugMode(ThemeSecretSetting.this));
        mIconAdapter = new ThemeIconAdapter(this, mIconList);
        mIconView.setAdapter(mIconAdapter);
        // Used only by cleanOnlineThemeData to get the installed theme names.
        mThemeManager = ThemeManager.getInstance(this.getApplication());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Deletes each plain file in the app's files directory whose name contains none of the
     * installed theme names as a substring; subdirectories and files with empty names are kept.
     * For example, with themes ["dark"], "dark_preview.png" stays and "old.zip" is removed.
     */
    private void cleanOnlineThemeData() {
        List<String> themeList = mThemeManager.getThemesList();
        File filesDir = this.getFilesDir();
        if (filesDir != null && filesDir.isDirectory()) {
            File[] files = filesDir.listFiles();
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                String fileName = file.getName();
                if (!TextUtils.isEmpty(fileName) && !file.isDirectory()) {
                    boolean contains = false;
                    for (int j = 0; j < themeList.size(); j++) {
                        if (fileName.contains(themeList.get(j))) {
                            contains = true;
                            break;
                        }
                    }
                    if (!contains) {
                        file.delete();
                    }
                }
            }
            // The toast appears whenever the directory exists, whether or not any delete
            // succeeded.
            Toast.makeText(this, this.getResources().getString(R.string.theme_delete_success), Toast.LENGTH_SHORT).show();
        }
    }

    private void loadIconsToGridView() {
        // Clearing first means repeated presses replace the icons rather than append to them.
        mIconList.clear();
        if (ThemeUtils.isRuntimeDebugMode(this)) {
            getProviderIcons(mIconList);
        } else {
            unzipResFile(mIconList);
        }
        if (mIconList.size() > 0) {
            // Assumes equal-height icons at eight per row plus one spare row: 20 icons give 20/8+1
            // = 3 rows, so the height is 3 times the first icon's height; 16 icons also give 3.
            int height = mIconList.get(0).getHeight() * (mIconList.size() / 8 + 1);
            mIconView.getLayoutParams().height = height;
            mIconView.requestLayout();
        }
        mIconAdapter.notifyDataSetChanged();
        // The placeholder image is hidden for good once icons have been requested, even if none
        // were found.
        mImageView.setVisibility(View.GONE);
        mIconView.setVisibility(View.VISIBLE);
    }

    /**
     * Scans the bundled raw resource as a zip and decodes each entry whose name contains .png or
     * .jpg. An IOException stops the scan but keeps the bitmaps already added.
     */
    private void unzipResFile(List<Bitmap> iconList) {
        InputStream fileIs = null;
        ZipInputStream zip = null;
        try {
            fileIs = getResources().openRawResource(R.raw.res);
            zip = new ZipInputStream(fileIs);
            ZipEntry zipEntry;
            // getNextEntry skips any unread data of the current entry, so skipped entries need no
            // draining.
            for (zipEntry = zip.getNextEntry(); null != zipEntry; zipEntry = zip.getNextEntry()) {
                if (!zipEntry.isDirectory()) {
                    String fileName = zipEntry.getName();
                    if (!TextUtils.isEmpty(fileName) && (fileName.contains(".png") || fileName.contains(".jpg"))) {
                        Bitmap bitmap = createBitmapFromZipEntry(zip);
                        if (bitmap != null) {
                            iconList.add(bitmap);
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(zip);
            IoUtils.closeQuietly(fileIs);
        }
    }

    /**
     * Same scan as unzipResFile, but the archive is opened read-only from a content provider URI
     * built from the name res.zip.
     */
    private void getProviderIcons(List<Bitmap> iconList) {
        FileInputStream fileIs = null;
        ZipInputStream zip = null;
        try {
            String themeUri = zui.themes.ThemeUtils.covertFilePathToUri("res.zip");
            ContentResolver cr = getContentResolver();
            // A missing file makes this throw FileNotFoundException, an IOException, which ends
            // the scan in the catch below.
            AssetFileDescriptor afdInput = cr.openAssetFileDescriptor(Uri.parse(themeUri), "r");
            fileIs = afdInput.createInputStream();
            zip = new ZipInputStream(fileIs);
            ZipEntry zipEntry;
            for (zipEntry = zip.getNextEntry(); null != zipEntry; zipEntry = zip.getNextEntry()) {
                if (!zipEntry.isDirectory()) {
                    String fileName = zipEntry.getName();
                    if (!TextUtils.isEmpty(fileName) && (fileName.contains(".png") || fileName.contains(".jpg"))) {

                        Bitmap bitmap = createBitmapFromZipEntry(zip);
                        if (bitmap != null) {
                            iconList.add(bitmap);
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(zip);
            IoUtils.closeQuietly(fileIs);
        }
    }

    /**
     * Drains the current zip entry in 1 KB chunks; read returns -1 at the entry's end, not the
     * archive's end. The bytes are then decoded. Returns null for an empty entry, a read error or
     * data BitmapFactory cannot decode.
     */
    private Bitmap createBitmapFromZipEntry(ZipInputStream zip) {
        Bitmap bitmap = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[1024];
            int count = -1;
            while ((count = zip.read(buffer, 0, buffer.length)) != -1) {
                baos.write(buffer, 0, count);
            }
            byte[] bytes = baos.toByteArray();
            if (bytes.length > 0) {
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(baos);
        }
        return bitmap;
    }

    /**
     * Grid adapter over the activity's icon list; it holds that same list, not a copy, so it needs
     * notifyDataSetChanged after each refill.
     */
    private class ThemeIconAdapter extends BaseAdapter {
        private Context mContext;
        private List<Bitmap> mIconList;

        public ThemeIconAdapter(Context context, List<Bitmap> icons) {
            this.mContext = context;
            mIconList = icons;
        }

        public int getCount() {
            return mIconList.size();
        }

        public Object getItem(int position) {
            return mIconList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Only new views are built here, so every recycled convertView is an ImageView and the
            // cast below holds.
            if (view == null) {
                ImageView image = new ImageView(mContext);
                image.setId(android.R.id.icon);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                view = image;
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            ((ImageView) view).setImageBitmap(mIconList.get(position));
            return view;
        }
    }
}
