package zui.themes;

import java.util.ArrayList;
import java.util.List;

/**
 * Where the system keeps the theme files that apps share: the system icon packs, the icon mask
 * shapes, and the files that the themes provider serves.
 */
public class ThemeUtils {

    private static final String SYSTEM_ICON_PACK_DIR = "/system/etc/zuithemes/icons/";
    private static final String MASK_SHAPE_DIR = "/system/etc/zuithemes/masks/";
    private static final String THEME_FILE_URI =
            "content://com.syteza.themes.provider.themesprovider/files/";

    /** The zip of the named system icon pack, e.g. "common". */
    public static String getSystemIconPackResPath(String name) {
        return SYSTEM_ICON_PACK_DIR + name + ".zip";
    }

    /** The zip of the named icon mask shape (theme_appbg/appmask/appfg and res/icons_info.xml). */
    public static String getMaskShapeFilePath(String name) {
        return MASK_SHAPE_DIR + name + ".zip";
    }

    /** The themes provider's content URI of a theme file, given by its path under the provider. */
    public static String covertFilePathToUri(String filePath) {
        return THEME_FILE_URI + filePath;
    }

    public static String getDynamicIconConfigFileName() {
        return "activeicon_config.xml";
    }

    public static String getIconMaskShapeFileName() {
        return "icon_mask_shape.zip";
    }

    /** Splits a comma separated theme list, such as ro.sys.zui.theme.list; never null. */
    public static List<String> convertThemesStringToList(String themes) {
        List<String> list = new ArrayList<>();
        if (themes != null) {
            for (String theme : themes.split(",")) {
                if (!theme.trim().isEmpty()) {
                    list.add(theme.trim());
                }
            }
        }
        return list;
    }
}
