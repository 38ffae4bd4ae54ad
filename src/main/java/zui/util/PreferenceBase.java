/*
 * Holds layout behaviour shared by preference views and reports back through a PreferenceCallback.
 * init reads start and end paddings from the Zui theme attributes, and adjustPaddings later
 * applies them to a view. onCreateView installs a one-shot pre-draw check that counts the title
 * and summary lines and asks the callback to refresh when that count differs from the last one
 * seen.
 */
package zui.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import zui.platform.R;

public class PreferenceBase {
    /**
     * -1 means no padding was given, and adjustPaddings treats any value of 0 or less as unset.
     */
    private int mPaddingStart = -1;
    private int mPaddingEnd = -1;
    private Drawable mActivatedBg;
    private boolean mNeedRefresh;
    /**
     * Line count seen at the previous pre-draw check. It starts at 0, so a first layout showing
     * any text triggers a refresh.
     */
    private int mLineCount;
    private PreferenceCallback mCallback;

    public interface PreferenceCallback {
        void refreshSelf();
    }

    public PreferenceBase(PreferenceCallback callback) {
        mCallback = callback;
    }

    public void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Theme_Zui,
                defStyleAttr, 0);
        mActivatedBg = a.getDrawable(R.styleable.Theme_Zui_preferenceActivatedBackground);
        mPaddingStart = a.getDimensionPixelSize(
                R.styleable.Theme_Zui_android_paddingStart, -1);
        // Start falls back to left, and end falls back to right below, only when the start or end
        // attribute is absent.
        if (mPaddingStart < 0) {
            mPaddingStart = a.getDimensionPixelSize(
                    R.styleable.Theme_Zui_android_paddingLeft, -1);
        }
        mPaddingEnd = a.getDimensionPixelSize(
                R.styleable.Theme_Zui_android_paddingEnd, -1);
        if (mPaddingEnd < 0) {
            mPaddingEnd = a.getDimensionPixelSize(
                    R.styleable.Theme_Zui_android_paddingRight, -1);
        }
        a.recycle();
    }

    public void onBindView(View view) {

    }

    public void onCreateView(final View view) {
        final ViewTreeObserver vto = view.getViewTreeObserver();
        vto.addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // The listener removes itself on the first pre-draw, so the check runs
                        // once per onCreateView call. If the observer captured earlier is no
                        // longer alive, the removal is skipped.
                        if (vto.isAlive()) {
                            vto.removeOnPreDrawListener(this);
                        }
                        int count = 0;
                        TextView title = view.findViewById(android.R.id.title);
                        if (title != null) {
                            count += title.getLineCount();
                        }
                        TextView summary = view.findViewById(android.R.id.summary);
                        // Summary lines only count when the summary sits below the title
                        if (summary != null && (title == null || title.getBottom() <= summary.getTop())) {
                            count += summary.getLineCount();
                        }
                        if (mLineCount != count) {
                            mLineCount = count;
                            mNeedRefresh = true;
                        }
                        if (mNeedRefresh) {
                            mNeedRefresh = false;
                            if (mCallback != null) {
                                mCallback.refreshSelf();
                            }
                        }
                        // Returning true lets the current frame draw unchanged.
                        return true;
                    }
                });
    }

    public void adjustPaddings(View view) {
        if (view != null && (mPaddingStart > 0 || mPaddingEnd > 0)) {
            // Example: start 24 and end -1 give setPadding(24, top, the view's own end padding,
            // bottom). Top and bottom are never changed.
            int start = mPaddingStart > 0 ? mPaddingStart : view.getPaddingStart();
            int top = view.getPaddingTop();
            int end = mPaddingEnd > 0 ? mPaddingEnd : view.getPaddingEnd();
            int bottom = view.getPaddingBottom();
            view.setPadding(start, top, end, bottom);
        }
    }
}
