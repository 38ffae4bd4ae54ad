/*
 * Collects static helpers that read device and theme facts. Framework resources are looked up by
 * name in the system Resources and fall back to a caller default when the name is null or unknown.
 * System properties are read by reflecting android.os.SystemProperties.get, and the device-type
 * checks build on those reads.
 */
package zui.util;

import android.content.Context;
import android.util.TypedValue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import zui.platform.R;

public class CommonUtils {

    public static boolean isThemedResources(Context context){
        boolean isNewStyle = false;
        final TypedValue tmpValue = new TypedValue();
        android.content.res.Resources.Theme theme = context.getTheme();
        // With resolveRefs true, references are followed to the final value. An unresolved
        // attribute leaves the result false, and only a resolved data value of exactly 1 gives
        // true.
        if (theme.resolveAttribute(R.attr.themeStyle, tmpValue, true)) {
            isNewStyle = tmpValue.data == 1;
        }
        return isNewStyle;
    }

    public static boolean isNewerThanVersion(String verStr) {
        // Compares numerically against 15: "14.5" gives true, while "15" and "16" give false. A
        // non-numeric string throws NumberFormatException, and null throws NullPointerException.
        return Double.parseDouble("15") > Double.parseDouble(verStr);
    }

    public static boolean getAndroidInternalResBoolean(String resName,
                                                boolean defValue) {
        boolean retValue = defValue;
        if (null != resName) {
            android.content.res.Resources res = android.content.res.Resources.getSystem();
            // getIdentifier returns 0 for an unknown name, which keeps defValue; the string and
            // dimen lookups below follow the same pattern.
            int id = res.getIdentifier(resName, "bool", "android");
            if (0 != id) {
                retValue = res.getBoolean(id);
            }
        }
        return retValue;
    }

    public static String getAndroidInternalResString(String resName,
                                              String defValue) {
        String retValue = defValue;
        if (null != resName) {
            android.content.res.Resources res = android.content.res.Resources.getSystem();
            int id = res.getIdentifier(resName, "string", "android");
            if (0 != id) {
                retValue = res.getString(id);
            }
        }
        return retValue;
    }

    public static int getAndroidInternalResDimen(String resName,
                                                 int defValue) {
        int retValue = defValue;
        if (null != resName) {
            android.content.res.Resources res = android.content.res.Resources.getSystem();
            int id = res.getIdentifier(resName, "dimen", "android");
            if (0 != id) {
                // Converts the dimension to whole pixels for the current display density.
                retValue = res.getDimensionPixelSize(id);
            }
        }
        return retValue;
    }
    public static int getAndroidInternalResId(String resName) {
        int retValue = 0;
        if (null != resName) {
            android.content.res.Resources res = android.content.res.Resources.getSystem();
            // Returns 0 both for a null name and for a name with no framework id.
            retValue = res.getIdentifier(resName, "id", "android");
        }
        return retValue;
    }

    public static String getSystemProperties(String key) {
        ClassLoader cl = ClassLoader.getSystemClassLoader();
        Class SystemProperties = null;
        try {
            // Resolves the class by name at run time and calls its static get; the receiver passed
            // to invoke is ignored for a static method.
            SystemProperties = cl.loadClass("android.os.SystemProperties");
            Method method = SystemProperties.getMethod("get",
                    String.class);
            method.setAccessible(true);
            // key must be non-null, since new String(null) throws a NullPointerException that none
            // of these catches handle.
            return (String) method
                    .invoke(SystemProperties, new String(key));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean isLegionStyleProduct(){
        if(isPadProduct()){
            return false;
        }
        String propKey = "ro.zui.product.gamephone";
        String propValue = getSystemProperties(propKey);
        if(propValue==null){
            return false;
        }else{
            return false;
        }
    }

    public static boolean isPadProduct(){
        String deviceTypeKey = "ro.config.zui.devicetype";
        String lgsiTypeKey = "ro.config.lgsi.device.type";
        String deviceType = getSystemProperties(deviceTypeKey);
        String lgsiType = getSystemProperties(lgsiTypeKey);
        boolean isPad = false;
        // The checks are case-sensitive. A device type containing "PAD" or equal to "DISPLAY"
        // marks a pad, as does an lgsi type containing lowercase "pad"; either property alone is
        // enough.
        if((deviceType!=null)&&(deviceType.contains("PAD")||"DISPLAY".equals(deviceType))){
            isPad=true;
        }
        if((lgsiType!=null)&&(lgsiType.contains("pad"))){
            isPad = true;
        }
        return isPad;
    }

    public static boolean isPCMode() {
        String mode = getSystemProperties("persist.sys.zui.pcmode");
        if (mode == null) {
            return false;
        }
        // Any value containing the character 1 counts, so "1" and "10" both give true, while an
        // empty value gives false.
        return mode.contains("1");
    }

}
