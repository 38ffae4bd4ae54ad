/*
 * Extends the framework progress bar so that, when CommonUtils.isLegionStyleProduct() returns
 * true, every constructor routes into init, which reads a size attribute and swaps in a dedicated
 * indeterminate drawable with fixed dimensions. The chosen dimensions flow through
 * setHeightAndWidth into callMethod, which invokes the framework size setters reflectively on this
 * instance. On other products the view keeps the framework's default look and bounds.
 */
package zui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import zui.platform.R;
import zui.util.CommonUtils;

public class ProgressBar extends android.widget.ProgressBar {

    public ProgressBar(Context context) {
        super(context);
        init(context, null, 0, 0);
    }

    public ProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    public ProgressBar(Context context, AttributeSet attrs,
                       int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Here attribute lookup falls back to the Widget_Zui_ProgressBar style when neither the
        // layout nor the theme attribute supplies a value; the superclass call receives only
        // defStyleAttr.
        init(context, attrs, defStyleAttr, R.style.Widget_Zui_ProgressBar);
    }

    public ProgressBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressBar, defStyleAttr, defStyleRes);
        String size = a.getString(R.styleable.ProgressBar_size);
        // A missing size attribute counts as normal; any value other than small, large or normal
        // still gets the drawable below but keeps the framework's own bounds.
        if (size == null) {
            size = "normal";
        }
        // Only the size string is needed, so the array is released before any further resource
        // lookups.
        a.recycle();

        boolean isLegionProduct = CommonUtils.isLegionStyleProduct();
        if (isLegionProduct) {
            setIndeterminateDrawable(context.getDrawable(R.drawable.progressbar_loading_zui_legion));
            if ("small".equals(size)) {
                // Minimum and maximum read the same dimension, which pins each axis to a single
                // pixel size; a 24px dimen, for example, makes min and max width both 24.
                int  width = getResources().getDimensionPixelSize(R.dimen.progress_bar_min_width_small_legion);
                int  width_max = getResources().getDimensionPixelSize(R.dimen.progress_bar_min_width_small_legion);
                int  height = getResources().getDimensionPixelSize(R.dimen.progress_bar_min_height_small_legion);
                int  height_max = getResources().getDimensionPixelSize(R.dimen.progress_bar_min_height_small_legion);
                setHeightAndWidth(width, width_max, height, height_max);
            } else if ("large".equals(size)) {
                int  width = getResources().getDimensionPixelSize(R.dimen.progress_bar_min_width_large_legion);
                int  width_max = getResources().getDimensionPixelSize(R.dimen.progress_bar_min_width_large_legion);
                int  height = getResources().getDimensionPixelSize(R.dimen.progress_bar_min_height_large_legion);
                int  height_max = getResources().getDimensionPixelSize(R.dimen.progress_bar_min_height_large_legion);
                setHeightAndWidth(width, width_max, height, height_max);
            } else if ("normal".equals(size)) {
                int  width = getResources().getDimensionPixelSize(R.dimen.progress_bar_min_width_mid_legion);
                int  width_max = getResources().getDimensionPixelSize(R.dimen.progress_bar_min_width_mid_legion);
                int  height = getResources().getDimensionPixelSize(R.dimen.progress_bar_min_height_mid_legion);
                int  height_max = getResources().getDimensionPixelSize(R.dimen.progress_bar_min_height_mid_legion);
                setHeightAndWidth(width, width_max, height, height_max);
            }
        }
    }

    // Applies the size bounds through reflection on the framework ProgressBar.
    private void setHeightAndWidth (int width,int width_max,int height,int height_max){
        Class<?> c = null;
        try {
            // The superclass is resolved by name so that getMethod looks up the framework's public
            // size setters rather than anything on this subclass.
            c = Class.forName("android.widget.ProgressBar");
            callMethod(c, "setMinWidth", width);
            callMethod(c, "setMaxWidth", width_max);
            callMethod(c, "setMinHeight", height);
            callMethod(c, "setMaxHeight", height_max);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void callMethod(Class<?> c,String name,int v){
        Method m = null;
        try {
            // getMethod finds only public methods, inherited ones included; if the platform lacks
            // one, its exception is printed and just that bound is skipped while the remaining
            // calls still run.
            m = c.getMethod(name, int.class);
            m.setAccessible(true);
            // The call runs on this instance, so it changes this view's own size bounds.
            m.invoke(this, v);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

}
