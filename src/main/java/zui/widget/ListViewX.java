package zui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import zui.platform.R;

/**
 * A ListView of SlideView rows: a row swiped left shows its slide-out holder, and in edit mode
 * rows show check boxes and a ListViewXEditBar counts the checked ones.
 */
public class ListViewX extends ListView {

    private final boolean mIsHorizon;
    private boolean mEditMode;
    private ListViewXEditBar mEditBar;
    // The row under the finger, which gets the gesture while it slides
    private SlideView mTouchRow;

    public ListViewX(Context context) {
        this(context, null);
    }

    public ListViewX(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public ListViewX(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Theme_Zui, defStyleAttr, 0);
        mIsHorizon = a.getBoolean(R.styleable.Theme_Zui_isHorizontal, false);
        a.recycle();
    }

    /**
     * Enters edit mode: rows show their check boxes, taps check them, and the edit bar shows
     * over the list.
     */
    public void startEditScreen() {
        mEditMode = true;
        setChoiceMode(CHOICE_MODE_MULTIPLE);
        mEditBar = new ListViewXEditBar(this, R.layout.listview_x_edit_bar);
        mEditBar.show();
        updateRows(true);
    }

    public void closeEditScreen() {
        mEditMode = false;
        clearChoices();
        setChoiceMode(CHOICE_MODE_NONE);
        updateRows(true);
        mEditBar.close();
    }

    public void selectAllListItem(boolean select) {
        for (int i = getHeaderViewsCount(); i < getCount() - getFooterViewsCount(); i++) {
            setItemChecked(i, select);
        }
        updateRows(false);
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        boolean handled = super.performItemClick(view, position, id);
        if (mEditMode) updateRows(false);
        return handled;
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        // Rows the adapter has just made or rebound get the edit mode's check boxes too
        updateRows(false);
    }

    /**
     * Shows each shown SlideView row's check box as the edit mode is (animated when the mode has
     * just changed), checks it as the list has it, and updates the edit bar's count. A row whose
     * check box already shows as the mode wants is left alone, so layouts don't repeat.
     */
    private void updateRows(boolean modeChanged) {
        for (int i = 0; i < getChildCount(); i++) {
            if (!(getChildAt(i) instanceof SlideView)) continue;
            SlideView row = (SlideView) getChildAt(i);
            if (modeChanged) {
                row.startEditModeAnimation(mEditMode);
            }
            int shown = row.findViewById(R.id.slideview_check).getVisibility();
            if (modeChanged || shown != (mEditMode ? VISIBLE : GONE)) {
                row.showCheckItem(mEditMode);
            }
            row.setViewChecked(isItemChecked(getFirstVisiblePosition() + i));
        }
        if (mEditMode) mEditBar.updateTitle(getCheckedItemCount());
    }

    /**
     * Outside edit mode a horizontal swipe goes to the row under the finger; a tap on an open
     * row's slide-out holder clicks it, and a plain tap clicks the row.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            int position = pointToPosition((int) ev.getX(), (int) ev.getY());
            View row = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
            mTouchRow = !mEditMode && row instanceof SlideView ? (SlideView) row : null;
        }
        if (mTouchRow != null) {
            boolean used = false;
            if (ev.getAction() == MotionEvent.ACTION_UP && mTouchRow.isSliding()) {
                int[] origin = new int[2];
                getLocationInWindow(origin);
                used = mTouchRow.handleSlideOutItemClick(origin[0] + (int) ev.getX(), origin[1] + (int) ev.getY());
            }
            // The row claims an ACTION_UP only if it is left open
            if (used || mTouchRow.onRequireTouchEvent(ev)
                    && (ev.getAction() != MotionEvent.ACTION_UP || mTouchRow.isSliding())) {
                // The row took the gesture, so the list's own tap or scroll is cancelled
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancel);
                cancel.recycle();
                return true;
            }
        }
        return super.onTouchEvent(ev);
    }

    public boolean isHorizonTheme() {
        return mIsHorizon;
    }

    // The edit bar's look as the theme gives it: no customized colours, paddings or title.

    public ColorStateList getCustomizedLeftTextColor() {
        return null;
    }

    public ColorStateList getCustomizedRightTextColor() {
        return null;
    }

    public int getExtraTitlePaddingStartInEditMode() {
        return 0;
    }

    public int getExtraTitlePaddingEndInEditMode() {
        return 0;
    }

    public String getEditModeCustomizedTitle(int selected) {
        return null;
    }
}
