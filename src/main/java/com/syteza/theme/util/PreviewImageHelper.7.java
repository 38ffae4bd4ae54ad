package com.syteza.theme.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.syteza.theme.settings.R;
import com.syteza.theme.settings.ThemeViewModel;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import libcore.io.IoUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PreviewImageHelper {

    private Context mContext;    
    private ThemeViewModel mModel;
    
    private class MaskItem{
        
        public boolean isValid = false;
        public String name = null;
        int iconOffset = 0;
        public Bitmap backgroundImg  = null;
        public Bitmap foregroundImg  = null;
        public Bitmap maskImg  = null;

        public MaskItem() {
        }
        
        /**
         * Bitmaps are freed and cleared, but isValid and iconOffset keep their values.
         */
        public void cleanup(){
            ThemeUtils.freeBitmap(backgroundImg);
            ThemeUtils.freeBitmap(foregroundImg);
            ThemeUtils.freeBitmap(maskImg);
            
            backgroundImg = null;
            foregroundImg = null;
            maskImg = null;
        }
    }
    
    private class LauncherItem {
        public int itemType;
        public String title;
        public String pkgName;
        public Bitmap icon;
        public int container;
        public int screen;
        public int cellX;
        public int cellY;
        public int spanX;
        public int spanY;
        public int maxScreen;

        public boolean isCustomized;
        
        // use to store folder item when this is a folder
        public List<FolderItem> mFolderItems;

        public LauncherItem() {
        }
        
        /**
         * The folder list is emptied but stays non-null.
         */
        public void cleanup(){
            
           ThemeUtils.freeBitmap(icon);
           icon = null;
           if(mFolderItems != null){
               for(FolderItem item : mFolderItems){
                   if(item != null){
                       item.cleanup();
                   }
               }
               mFolderItems.clear();
           }
        }
    }
    
    private class WidgetLauncherItem{
        
        public String pkgName;
        public String title;
        public Bitmap icon;
        
        public int cellX;
        public int cellY;
        
        public WidgetLauncherItem(){            
        }        
       
        public void cleanup(){
            ThemeUtils.freeBitmap(icon);
            icon = null;         
        }
    }
    
    /**
     * index points into the list the item was built from.
     */
    private class IconItem {
        public String pkgName;
        public int index;
        
        public Bitmap icon;
        public List<String> iconFileNameList;
        public String currentIconFile;
        public IconItem(String pkg, int i) {
            pkgName = pkg;
            index = i;
            iconFileNameList = new ArrayList<String>();
        }
    }

    /**
     * The first element returned becomes pkgName before the label lookup. Only itemType 0 gets its
     * title from the application label. If the package is not installed, the title keeps its
     * previous value.
     */
    private void parsePkgNameAndTitleFromIntent(List<LauncherItem> itemList){
        
        PackageManager pm = mContext.getPackageManager();
        for (LauncherItem item : itemList) {
            
            List<String> nameList = parsePkgNameAndClassFromIntent(item.pkgName, item.title);
            if(nameList!=null){
                item.pkgName = nameList.get(0);
                
                if(item.itemType == 0){
                    try {
                        item.title = (String) (pm.getApplicationInfo(item.pkgName, PackageManager.GET_META_DATA))
                        .loadLabel(pm);
                        
                    } catch (PackageManager.NameNotFoundException e) {
                        Log.i("ThemeSettings", "PreviewImageHelper:parsePkgNameAndTitleFromIntent:"+item.pkgName+" does not exist in ROM");
                    }                    
                }
            }
        }
    }
    

    /**
     * Decides whether newFile should replace currentFile. The package is split on dots, and "com",
     * "android" and "zui" are dropped. A file containing a remaining segment wins over one that
     * does not. If that is a tie, a new file containing "launcher" wins over a current one without
     * it. Example: pkg "com.android.settings", current "ic_logo.png", new "settings_launcher.png"
     * gives true. An empty pkg always gives false.
     */
    private boolean hasMoreMatchedIcon(String pkg, String currentFile, String newFile) {

        boolean ret = false;

        if (TextUtils.isEmpty(pkg) == false) {
            String[] tmpStrArray = pkg.split("\\.");
            List<String> strList = new ArrayList<String>();
            boolean currentMatched = false;
            boolean newMatched = false;
            for (int i = 0; i < tmpStrArray.length; i++) {
                if (("com".equals(tmpStrArray[i])) == false && ("android".equals(tmpStrArray[i])) == false
                        && ("zui".equals(tmpStrArray[i])) == false) {
                    strList.add(tmpStrArray[i]);
                }
            }

            for (int i = 0; i < strList.size(); i++) {
                if (currentFile.contains(strList.get(i))) {
                    currentMatched = true;
                    break;
                }
            }

            for (int i = 0; i < strList.size(); i++) {
                if (newFile.contains(strList.get(i))) {
                    newMatched = true;
                    break;
                }
            }

            if (currentMatched && (newMatched == false)) {

                ret = false;

            } else if (newMatched && (currentMatched == false)) {
                ret = true;
            } else if (currentFile.contains("launcher") == false && newFile.contains("launcher")) {
                ret = true;
            } else {
                ret = false;
            }
        }
        return ret;
    }

    private void parseIconMapXml(InputStream in, List<IconItem> list, boolean isCommonRes){

       
        String pullTag = "drawable";
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(in, null);
            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {

                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (pullTag.equals(parser.getName())) {

                            // get name
                            String name = parser.getAttributeValue(null, "name");
                            String value = parser.nextText();
                            // The name attribute holds the package with dots written as
                            // underscores, followed by "__". For example, "com_example_app__icon"
                            // gives "com.example.app".
                            String pkgName = name.substring(0, name.indexOf("__"));
                            pkgName = pkgName.replace("_", ".");

                            for (IconItem item : list) {
                                String currentPkg = item.pkgName;
                                // Both sides are compared in dotted form, so "a_b" and "a.b" count
                                // as the same package.
                                if (currentPkg.contains("_")) {
                                    currentPkg = currentPkg.replace("_", ".");
                                }
                                if (currentPkg.equals(pkgName)) {

                                    // The text after the first "/" plus ".png" becomes the file
                                    // name, e.g. "@drawable/foo" gives "foo.png". With no "/" the
                                    // whole value is used.
                                    String file = value.substring(value.indexOf("/") + 1,
                                            value.length()) + ".png";
                                    if (item.iconFileNameList.contains(file) == false) {
                                        // For the common map, each new file replaces the earlier
                                        // ones, leaving at most one common file per package. The
                                        // theme map then appends, because it is parsed afterwards
                                        // with isCommonRes false.
                                        if(isCommonRes){
                                            item.iconFileNameList.clear();
                                        }
                                        item.iconFileNameList.add(file);
                                    }
                                }
                            }

                        }
                        break;

                }
                eventType = parser.next();
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    
    private void parseIconInfoXml(InputStream in,MaskItem maskItem){
               
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(in, null);
            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {

                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // The tag is matched with the spelling "icon_ofsset". Only name="default"
                        // sets the offset, and it comes from a resource dimension. The element
                        // text is read but ignored.
                        if ("icon_ofsset".equals(parser.getName())) {

                            String name = parser.getAttributeValue(null, "name");
                            parser.nextText();
                            if ("default".equals(name)) {
                              maskItem.iconOffset = mContext.getResources().getDimensionPixelSize(R.dimen.preview_home_icon_maskshape_default_offset);
                            }
                        }
                        break;

                }
                eventType = parser.next();
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    private void parseCommonIconMapFromZipFile(File file, List<IconItem> list) {
        
        InputStream is = null;
        ZipInputStream zipin = null;
        try {
            is = new FileInputStream(file);
            zipin = new ZipInputStream(is);

            ZipEntry entry = zipin.getNextEntry();

            while (entry != null) {
                String name = entry.getName();
               
                // Only the first res/update.xml entry is parsed.
                if("res/update.xml".equals(name)){
                    parseIconMapXml(zipin, list, true);
                    break;
                }
                entry = zipin.getNextEntry();
            }
            
            zipin.close();
            is.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }finally{
             IoUtils.closeQuietly(zipin);
             IoUtils.closeQuietly(is);          
        }
    }
    
    private void parseIconAndMaskFromZipFile(File file, List<IconItem> list, MaskItem mask) {

        InputStream is = null;
        ZipInputStream zipin = null;
        Iterator<IconItem> iter = null;
        Bitmap bg = null;
        Bitmap fg = null;
        Bitmap msk = null;
       
        try {
            
            is = new FileInputStream(file);
            zipin = new ZipInputStream(is);

            ZipEntry entry = zipin.getNextEntry();
            
            while (entry != null) {
                String name = entry.getName();
                if ("res/icons.xml".equals(name)) {
                    parseIconMapXml(zipin, list, false);              
                }else if("res/icons_info.xml".equals(name)){
                    parseIconInfoXml(zipin, mask);
                }else if(TextUtils.isEmpty(name) == false){
                    // Matching uses contains, so any entry path holding these names counts. A
                    // later match replaces the earlier Bitmap.
                    if(name.contains("theme_appbg.png")){
                        bg = ThemeUtils.createBitmapFromZipEntry(zipin);
                    }else if(name.contains("theme_appmask.png")){
                        msk = ThemeUtils.createBitmapFromZipEntry(zipin);
                    }else if(name.contains("theme_appfg.png")){
                        fg = ThemeUtils.createBitmapFromZipEntry(zipin);
                    }  
                }
           
                entry = zipin.getNextEntry();
            }
       
            zipin.close();
            is.close();
            
            // The mask counts as valid if any one of the three images was found. The missing ones
            // stay null.
            if(bg!=null || msk!= null || fg != null){
                mask.backgroundImg = bg;
                mask.foregroundImg = fg;
                mask.maskImg = msk;
                mask.isValid = true;
            }
            
            // second pass: match icon files against the parsed file name lists
            is = new FileInputStream(file);
            zipin = new ZipInputStream(is);
            entry = zipin.getNextEntry();
            
            while (entry != null) {

                if (entry.isDirectory()) {
                    // do nothing;
                } else {
                    String fileName = entry.getName();
                    // Only the last path segment is compared, e.g. "res/drawable/foo.png" becomes
                    // "foo.png". Same-named files in different folders collide, and a later entry
                    // overwrites an earlier match for single-name items.
                    fileName = fileName.substring(fileName.lastIndexOf("/") + 1, fileName.length());

                    iter = list.iterator();
                    boolean matched = false;
                    // decoded once per entry and shared by all items that match it
                    Bitmap icon = null;
                    while (iter.hasNext()) {
                        // An item with one candidate file matches only on exact name. An item with
                        // several candidates takes the first listed name it sees while it has no
                        // icon. After that it switches only to a "launcher" or "logo" file that
                        // hasMoreMatchedIcon prefers.
                        IconItem item = (IconItem)iter.next();
                        if (item.iconFileNameList.size() == 1) {
                            if(fileName.equals(item.iconFileNameList.get(0))){
                                matched = true;
                            }else{
                                matched = false;
                            }
                        } else if (item.iconFileNameList.size() > 1) {
                            matched = false;
                            for (String name : item.iconFileNameList) {
                                if (fileName.equals(name)) {
                                    if (item.icon == null) {
                                        matched = true;

                                    } else {
                                        if (fileName.contains("launcher") || fileName.contains("logo")) {
                                            boolean moreMatched = hasMoreMatchedIcon(item.pkgName,
                                                    item.currentIconFile, fileName);
                                            if (moreMatched) {
                                                matched = true;
                                            } else {
                                                matched = false;
                                            }
                                        }
                                    }
                                }
                            }
                        }else{
                            matched = false;
                        }
                        if(matched){

                            // Several records can end up holding the same Bitmap object, so
                            // freeing one record's icon in cleanup also affects every other record
                            // that shares it.
                            if(icon==null){
                                icon = ThemeUtils.createBitmapFromZipEntry(zipin);
                            }
                            item.icon = icon;
                            item.currentIconFile = fileName;
                        }
                    }

                }
                entry = zipin.getNextEntry();
            }
          
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }finally{
             IoUtils.closeQuietly(zipin);
             IoUtils.closeQuietly(is);       
        }

        
    }
    
    private void parseResZipFile(ZipInputStream zipin, String themeName, List<IconItem> list, MaskItem mask) {

        // The nested res.zip is copied to a file so it can be opened twice. The same file is
        // overwritten for each call with the same theme name. Parsing still runs if the copy
        // failed part way.
        File file = new File(mModel.getDataDir(), "res_" + themeName + ".zip");
        FileOutputStream os = null;
        
        try {
           
            os = new FileOutputStream(file);
            byte[] buffer = new byte[1024];// 1K
            int count = 0;

            // The read returns -1 at the end of the current entry, so only res.zip is copied, not
            // the rest of the outer archive.
            while ((count = zipin.read(buffer)) != -1) {
                os.write(buffer, 0, count);
            }
            os.flush();
            
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally{
            IoUtils.closeQuietly(os);
        }

        // The common icon pack is parsed before the theme's own map, so theme file names are added
        // after the common one.
        File commonFile = new File(zui.themes.ThemeUtils.getSystemIconPackResPath("common"));
        if (commonFile.exists()) {
            parseCommonIconMapFromZipFile(commonFile, list);
        }
        parseIconAndMaskFromZipFile(file, list, mask);
   
    }

    private void getIconBitmapFromApk(String themeName, List<LauncherItem> itemList, MaskItem mask) {
        if (itemList == null) {
            return;
        }
        List<IconItem> list = new ArrayList<IconItem>();
        for (int i = 0; i < itemList.size(); i++) {
            LauncherItem item = itemList.get(i);
            // Items in container 2 and items without a package are skipped, and their icons are
            // left as they were.
            if (item.container == 2 || TextUtils.isEmpty(item.pkgName)) {
                continue;
            }
            // The index keeps the position in itemList so that results can be written back after
            // parsing.
            list.add(new IconItem(item.pkgName, i));
        }

        if (list.size() > 0) {
            // A missing overlay APK raises FileNotFoundException, which is caught as an
            // IOException. The icons are then all set to null.
            File f = new File("/system/product/overlay", "ZuiThemeSettingsOverlay" + themeName + ".apk");

            InputStream is = null;
            ZipInputStream zipin = null;
            try {
                is = new FileInputStream(f);
                zipin = new ZipInputStream(is);

                ZipEntry entry = zipin.getNextEntry();

                while (entry != null) {
                    String name = entry.getName();

                    // Only the first res/raw/res.zip entry is used.
                    if ("res/raw/res.zip".equals(name)) {
                        parseResZipFile(zipin, themeName, list, mask);
                        break;
                    }

                    entry = zipin.getNextEntry();
                }

            } catch (IOException e) {
                e.printStackTrace();
            } finally {

                IoUtils.closeQuietly(zipin);
                IoUtils.closeQuietly(is);
            }

            // Every listed record's icon is replaced, with null when no file matched or the
            // overlay APK could not be read. isCustomized is only ever set to true here.
            for (IconItem item : list) {
                LauncherItem record = itemList.get(item.index);
                record.icon = item.icon;
                if (record.icon != null) {
                    record.isCustomized = true;
                }
            }
        }
    }
    
    private void getIconBitmapFromApkWidget(String themeName, List<WidgetLauncherItem> itemList, MaskItem mask) {
        if (itemList == null) {
            return;
        }
        List<IconItem> list = new ArrayList<IconItem>();
        for (int i = 0; i < itemList.size(); i++) {
            WidgetLauncherItem item = itemList.get(i);           
            if (TextUtils.isEmpty(item.pkgName)) {
                continue;
            }
            list.add(new IconItem(item.pkgName, i));
        }

        if (list.size() > 0) {
            File f = new File("/system/product/overlay", "ZuiThemeSettingsOverlay" + themeName + ".apk");

            InputStream is = null;
            ZipInputStream zipin = null;
            try {
                is = new FileInputStream(f);
                zipin = new ZipInputStream(is);

                ZipEntry entry = zipin.getNextEntry();

                while (entry != null) {
                    String name = entry.getName();

                    if ("res/raw/res.zip".equals(name)) {
                        parseResZipFile(zipin, themeName, list, mask);
                        break;
                    }

                    entry = zipin.getNextEntry();
                }

            } catch (IOException e) {
                e.printStackTrace();
            } finally {

                IoUtils.closeQuietly(zipin);
                IoUtils.closeQuietly(is);
            }

            // Unlike launcher items, widget records get no customized flag. Unmatched ones still
            // get a null icon.
            for (IconItem item : list) {
                WidgetLauncherItem record = itemList.get(item.index);              
                record.icon = item.icon;              
            }
        }
    }
    
}
