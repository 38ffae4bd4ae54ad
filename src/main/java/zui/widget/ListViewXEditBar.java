/*
 * Shows the edit-mode title bar of a ListViewX as a PopupWindow sized to the display width and the
 * theme's action bar height. The constructor inflates the layout, applies the list's customized
 * colors and extra paddings, loads the select labels, sets the initial title and creates the
 * popup. Afterwards the list drives it: show places the bar and updateTitle is called with the
 * selected count. The cancel and select-all buttons call back into the list to close edit mode or
 * toggle every row.
 */
package zui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import zui.platform.R;

/**
 * ZUI edit-bar of ListViewX
 */

public class ListViewXEditBar {

    /**
     * Both labels are loaded in the constructor before updateTitle first runs.
     */
    private final String SELECT_ALL;

    private final String UNSELECT_ALL;
    private View mContainerView;

    /**
     * Action bar height in pixels from the theme, used both as the popup height and as the
     * vertical shift in show().
     */
    private int mTitlebarHeight;

    /**
     * True when the selected count equals the number of data rows. It decides the select-all label
     * and which way a click toggles.
     */
    private boolean mAllSelected = true;

    private ListViewX mListView;

    private ImageView mCancel;

    private android.widget.TextView mSelectAll;

    private android.widget.TextView mTitle;

    private View mDivider;

    private Context mContext;

    private PopupWindow mPopWin = null;

    private boolean mIsHorizon;

    /**
     * Receives the list's window coordinates in show(); only the y entry is used.
     */
    private int[] mOffset = new int[] { 0, 0 };

    public ListViewXEditBar(ListView listView, int layoutId) {
        // The cast requires the passed list to be a ListViewX.
        mListView = (ListViewX) listView;
        mContext = mListView.getContext();

        final View view = LayoutInflater.from(mContext).inflate(layoutId, mListView, false);

        mContainerView = view.findViewById(R.id.parentPanel);
        mCancel = view.findViewById(R.id.listviewx_cancel);
        setLeftTextColor(mListView.getCustomizedLeftTextColor());
        mSelectAll = view.findViewById(R.id.listviewx_select_all);
        // Called after mSelectAll is looked up, since setRightTextColor ignores a null view.
        setRightTextColor(mListView.getCustomizedRightTextColor());
        mTitle = view.findViewById(R.id.listviewx_edit_title);
        mDivider = view.findViewById(R.id.listviewx_edit_bar_divider);

        int exStart = mListView.getExtraTitlePaddingStartInEditMode();
        int exEnd = mListView.getExtraTitlePaddingEndInEditMode();
        // A positive extra padding replaces that side of the layout padding. For example, start 24
        // and end 0 gives a start padding of 24 and keeps the layout's end padding.
        if (exStart > 0 || exEnd > 0) {
            final int paddingStart = exStart > 0 ? exStart : mContainerView.getPaddingStart();
            final int paddingEnd = exEnd > 0 ? exEnd : mContainerView.getPaddingEnd();
            mContainerView.setPadding(paddingStart, mContainerView.getPaddingTop(), paddingEnd, mContainerView.getPaddingBottom());
        }

        SELECT_ALL = mContext.getResources().getString(R.string.listview_x_title_select_all);
        UNSELECT_ALL = mContext.getResources().getString(R.string.listview_x_title_unselect_all);
        updateTitle(0);

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListView.closeEditScreen();
            }
        });

        mSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSelectAll();
            }
        });

        mIsHorizon = mListView.isHorizonTheme();
        TypedValue value = new TypedValue();

        mContext.getTheme().resolveAttribute(android.R.attr.actionBarSize,
                value, true);
        mTitlebarHeight = (int) value.getDimension(mContext.getResources().getDisplayMetrics());
        // The popup wraps the whole inflated view, not just mContainerView.
        mPopWin = new PopupWindow(view);
        screenLayout();
    }

    public void show() {
        mListView.getLocationInWindow(mOffset);
        screenLayout();
        // Gravity.TOP with y set to the list's window top minus the bar height places the bar just
        // above the list. For example, a list at y 300 with a 168 px bar shows the bar at y 132.
        mPopWin.showAtLocation(mListView, Gravity.TOP, 0, mOffset[1] - mTitlebarHeight);
    }

    public void show(int x, int y) {
        screenLayout();
        mPopWin.showAtLocation(mListView, Gravity.TOP, x, y);
    }

    /**
     * Re-reads the display width and resizes the shown popup to it and the bar height.
     */
    public void refresh() {
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getMetrics(dm);
        mPopWin.update(dm.widthPixels, mTitlebarHeight);
    }

    public void updateTitle(int selected) {
        String customizedTitle = mListView.getEditModeCustomizedTitle(selected);
        if (customizedTitle == null) {
            // More than one uses the plural string with the count; exactly one uses the singular
            // string; zero or less uses the no-item string.
            if (selected > 1) {
                customizedTitle = mContext.getResources().getString(
                        R.string.listview_x_title_items_selected, selected);
            } else if (selected > 0) {
                customizedTitle = mContext.getResources().getString(
                        R.string.listview_x_title_one_item_selected);
            } else {
                customizedTitle = mContext.getResources().getString(
                        R.string.listview_x_title_no_item_selected);
            }
        }

        mTitle.setText(customizedTitle);
        // Header and footer views are excluded. For example, 12 rows with one header and one
        // footer means 10 selected counts as all selected. With no data rows, updateTitle(0) also
        // marks everything as selected.
        if (selected == mListView.getCount() - mListView.getHeaderViewsCount() - mListView.getFooterViewsCount()) {
            mAllSelected = true;
        } else {
            mAllSelected = false;
        }
        updateSelectAllText();
    }

    public void close() {
        mPopWin.dismiss();
    }

    public void setLeftTextColor(ColorStateList color) {

    }

    public void setRightTextColor(ColorStateList color) {
        if (mSelectAll != null && color != null) {
            mSelectAll.setTextColor(color);
        }
    }

    public void showDivider(boolean show) {
        if (mDivider != null) {
            mDivider.setVisibility(show? View.VISIBLE : View.GONE);
        }
    }

    private void screenLayout() {
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getMetrics(dm);
        mPopWin.setWidth(dm.widthPixels);
        mPopWin.setHeight(mTitlebarHeight);

        if (mIsHorizon) {
            if (mTitle != null) {
                mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        mContext.getResources().getDimensionPixelSize(R.dimen.text_size_title_zui_toolbar_horizontal));
            }
        }
    }

    private void onSelectAll() {
        // Asks the list to select every row, or to clear the selection when all rows are already
        // selected.
        mListView.selectAllListItem(!mAllSelected);
    }

    private void updateSelectAllText() {
        if (mAllSelected) {
            mSelectAll.setText(UNSELECT_ALL);
        } else {
            mSelectAll.setText(SELECT_ALL);
        }
    }
}
