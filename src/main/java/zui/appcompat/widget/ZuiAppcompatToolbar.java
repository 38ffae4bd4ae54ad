/*
 * A Toolbar subclass that applies a custom look to AppCompat's Toolbar by searching its own child
 * views for pieces Toolbar does not expose. After each layout pass it looks up the overflow button
 * by content description, the navigation button by the description set through
 * setNavigationContentDescription, and the title and subtitle views by their text. A click on the
 * overflow button opens a FloatDialog fed by the inner MenuPresenter, which copies the menu's
 * non-action items and forwards selections to the listener saved in setOnMenuItemClickListener. In
 * horizontal mode a posted step lays title and subtitle on one line in landscape.
 */
package zui.appcompat.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;

import zui.app.FloatDialog;
import zui.platform.R;

/**
 *
 * 自定义的Toolbar继承AppCompat的Toolbar并修改为zui样式。
 * 功能：支持水平布局模式（Toolbar的Title和SubTitle可以在同一行），支持功能按钮改为zui样式
 *
 */
public class ZuiAppcompatToolbar extends Toolbar {
    private static final String TAG = ZuiAppcompatToolbar.class.getSimpleName();
    /**
     * content description used to find the overflow button.
     */
    private static String OVERFLOW_BUTTON_DESCRIPTION;
    /**
     * Per instance, chosen in the constructor by mIsHorizon; passed as the horizontal offset when
     * the popup is shown at the overflow button.
     */
    private int POPUP_MENU_HORIZONTAL_OFFSET;
    /**
     * Static, so each constructed toolbar rewrites it; used as the gap between the title's edge
     * and the subtitle in landscape.
     */
    private static int TITLE_SUBTITLE_PADDING;

    private Context mContext;

    /**
     * Read from Theme_Zui_isHorizontal, false when the attribute is absent; enables the title text
     * size and one-line relayout in onLayout.
     */
    private boolean mIsHorizon;
    /**
     * Cached once a layout pass finds it; until then each onLayout searches again.
     */
    private AppCompatImageView mOverflowMenuBtn;
    private AppCompatTextView mTitleView;
    private AppCompatTextView mSubtitleView;
    private MenuPresenter mMenuPresenter;
    private OverFlowButtonClickListener mOverFlowBtnListener;
    /**
     * Guards so the click listener is replaced and the menu captured only once, on the first
     * layout that finds the button.
     */
    private boolean mIsOverflowBtnOverrided;
    /**
     * Reset to false whenever a navigation description is set, so the next layout restyles the
     * button under its new description.
     */
    private boolean mIsNavigationBtnModified;

    /**
     * Content description used to locate the navigation button; null means no navigation restyle
     * is attempted.
     */
    private CharSequence mNavBtnDescription;

    // Toolbar keeps its own listener private, so a copy is kept here
    private Toolbar.OnMenuItemClickListener mListener;

    private WindowManager mWindowManager;
    /**
     * Created on the constructing thread; used to defer the title relayout until the current
     * layout pass has returned.
     */
    private Handler mHandler = new Handler();

    private class OverFlowButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The presenter builds the popup lazily on first click.
            mMenuPresenter.showPopupWindow();
        }
    }

    /**
     * The offset is read after mIsHorizon because it depends on it, and
     * OVERFLOW_BUTTON_DESCRIPTION is resolved here, before any layout, because
     * findViewByDescription calls equals on it.
     */
    public ZuiAppcompatToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.Theme_Zui, defStyleAttr, 0);
        mIsHorizon = typedArray.getBoolean(R.styleable.Theme_Zui_isHorizontal, false);
        typedArray.recycle();

        if(mIsHorizon){
            POPUP_MENU_HORIZONTAL_OFFSET = context.getResources().getDimensionPixelSize(R.dimen.actionbar_popupmenu_overflow_dropdown_horizontal_offset_horizontal);
        }else{
            POPUP_MENU_HORIZONTAL_OFFSET = context.getResources().getDimensionPixelSize(R.dimen.actionbar_popupmenu_overflow_dropdown_horizontal_offset);
        }

        customizeToZuiStyle();
        mOverFlowBtnListener = new OverFlowButtonClickListener();
        mMenuPresenter = new MenuPresenter();

        OVERFLOW_BUTTON_DESCRIPTION = context.getResources().getString(R.string.action_menu_overflow_description);
        TITLE_SUBTITLE_PADDING = context.getResources().getDimensionPixelSize(R.dimen.action_bar_title_subtitle_horizontal_padding);
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public ZuiAppcompatToolbar(Context context) {
        // Goes through the two-argument constructor, so the default style attribute is
        // android.R.attr.toolbarStyle.
        this(context, null);
    }

    public ZuiAppcompatToolbar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.toolbarStyle);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The superclass runs first so the child views exist and have positions before they are
        // searched or moved.
        super.onLayout(changed, l, t, r, b);

        if (mOverflowMenuBtn == null) {
            mOverflowMenuBtn = findOverflowMenuButton();
        }

        // Replacing the listener also captures getMenu() and its action items at this moment;
        // later menu changes do not refresh that snapshot.
        if (mOverflowMenuBtn != null && !mIsOverflowBtnOverrided) {
            overrideOverflowMenu(mOverflowMenuBtn);
            mIsOverflowBtnOverrided = true;
        }
        if (mNavBtnDescription != null && !mIsNavigationBtnModified) {
            customizeNavigationButton();
            mIsNavigationBtnModified = true;
        }

        if (mIsHorizon) {
            if (mTitleView == null){
                mTitleView = findTitleView();
            }
            if (mSubtitleView == null){
                mSubtitleView = findSubTitleView();
            }
            if (mTitleView != null){
                // Applied on every layout in horizontal mode, overriding the size from the title
                // text appearance.
                mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimensionPixelSize(R.dimen.text_size_title_zui_toolbar_horizontal));
            }

            // Only when both title and subtitle are non-empty; posted, so it moves the views after
            // super.onLayout has placed them.
            if (!TextUtils.isEmpty(getSubtitle()) && !TextUtils.isEmpty(getTitle())){
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        relayoutTitleView();
                    }
                });
            }
        }
    }

    @Override
    public void setOnMenuItemClickListener(Toolbar.OnMenuItemClickListener listener) {
        // Kept here as well because the overflow popup's item selections are delivered through
        // this copy.
        super.setOnMenuItemClickListener(listener);
        mListener = listener;
    }

    @Override
    public void setNavigationContentDescription(int resId) {
        super.setNavigationContentDescription(resId);
        // A resource id of 0 is treated as clearing the description and passed on as null.
        adjustLayoutForNavigationButton(resId != 0 ? mContext.getResources().getString(resId) : null);
    }

    @Override
    public void setNavigationContentDescription(CharSequence description) {
        super.setNavigationContentDescription(description);
        adjustLayoutForNavigationButton(description);
    }

    /**
     * Called from the constructor, so the zero title margin and text appearances are the initial
     * values a later setter can change.
     */
    private void customizeToZuiStyle() {
        setTitleMarginStart(0);
        setTitleTextAppearance(mContext, R.style.TextAppearance_Zui_Widget_Toolbar_Title);
        setSubtitleTextAppearance(mContext, R.style.TextAppearance_Zui_Widget_Toolbar_Subtitle);
    }

    private AppCompatImageView findOverflowMenuButton() {
        // The cast holds because the search only matches instances of the given class.
        return (AppCompatImageView) (findViewByDescription(OVERFLOW_BUTTON_DESCRIPTION, AppCompatImageView.class));
    }

    private AppCompatImageButton findNavigationButton() {
        return (AppCompatImageButton) (findViewByDescription(mNavBtnDescription, AppCompatImageButton.class));
    }

    private AppCompatTextView findTitleView(){
        return (AppCompatTextView) (findViewByText(getTitle(), AppCompatTextView.class));
    }

    private AppCompatTextView findSubTitleView(){
        return (AppCompatTextView) (findViewByText(getSubtitle(), AppCompatTextView.class));
    }

    /**
     * Breadth-first search over this toolbar's views, so another toolbar in the window is not
     * matched; the first match wins. The description must be non-null, because equals is called
     * on it.
     */
    private View findViewByDescription(CharSequence description, Class<?> varClass) {
        View targetView = null;
        LinkedList<ViewGroup> group = new LinkedList<ViewGroup>();
        group.add(this);
        while (!group.isEmpty() && targetView == null) {
            ViewGroup viewGroup = group.removeFirst();
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                if ((varClass.isInstance(child)) && description.equals(
                        child.getContentDescription())) {
                    targetView = child;
                    break;
                } else if (child instanceof ViewGroup) {
                    group.addLast((ViewGroup) child);
                }
            }
        }
        return targetView;
    }

    /**
     * Returns null when the text is empty. A child matches only if it is an AppCompatTextView
     * whose getText() equals the given text; the first match in this toolbar wins.
     */
    private View findViewByText(CharSequence text, Class<?> varClass){
        // An empty title or subtitle yields null, which leaves the cached view unset and makes
        // onLayout search again next time.
        if (TextUtils.isEmpty(text)) {
            return null;
        }

        View targetView = null;
        LinkedList<ViewGroup> group = new LinkedList<ViewGroup>();
        group.add(this);
        while (!group.isEmpty() && targetView == null) {
            ViewGroup viewGroup = group.removeFirst();
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                if (varClass.isInstance(child) && (child instanceof AppCompatTextView)){
                    // If the title and subtitle texts are equal, both lookups return the same
                    // first view found.
                    if (text.equals(((AppCompatTextView) child).getText())){
                        targetView = child;
                        break;
                    }
                } else if (child instanceof ViewGroup) {
                    group.addLast((ViewGroup) child);
                }
            }
        }
        return targetView;
    }

    private void customizeNavigationButton() {
        AppCompatImageButton navigationButton = findNavigationButton();
        if (navigationButton != null) {
            // A transparent ColorDrawable removes any visible background from the button.
            navigationButton
                    .setBackgroundDrawable(new ColorDrawable(mContext.getResources().getColor(android.R.color.transparent)));
        }
    }

    private void adjustLayoutForNavigationButton(CharSequence description) {
        // Cleared first so that a null description leaves nothing to restyle.
        mNavBtnDescription = null;
        mIsNavigationBtnModified = false;
        if (description != null) {
            // Only the left padding and the start inset beside the navigation button are set to
            // zero; top, right and bottom padding are kept.
            this.setPadding(0, this.getPaddingTop(), this.getPaddingRight(), this.getPaddingBottom());
            this.setContentInsetStartWithNavigation(0);
            mNavBtnDescription = description;
        }
    }

    private void overrideOverflowMenu(AppCompatImageView overflowMenuBtn) {
        overflowMenuBtn.setOnClickListener(mOverFlowBtnListener);
        // Captures the menu and its action items once; the popup is later built from this state.
        mMenuPresenter.initMenu(getMenu());
    }

    /**
     * Serves as the FloatDialog's menu adapter: fills the dialog's menu from the toolbar menu and
     * receives its item selections.
     */
    private class MenuPresenter implements FloatDialog.MenuAdapter {
        private Menu mMenu;
        private ArrayList<MenuItem> mActionList;
        private FloatDialog mMenuPopup;

        @Override
        public void onCreateFloatDialog(Menu menu, View anchorView) {
            // Items in the action list already show as toolbar buttons and are skipped. A submenu
            // is rebuilt one level deep: its items are copied as plain items, so a submenu nested
            // inside it loses its own children.
            for (int i = 0; i < mMenu.size(); i++) {
                MenuItem item = mMenu.getItem(i);
                if (!mActionList.contains(item)) {
                    if (item.hasSubMenu()) {
                        SubMenu subMenu = item.getSubMenu();
                        SubMenu addSub = menu.addSubMenu(item.getGroupId(), item.getItemId(),
                            item.getOrder(), item.getTitle());
                        for (int j = 0; j < subMenu.size(); j++) {
                            addMenuContent(addSub, subMenu.getItem(j));
                        }
                    } else {
                        addMenuContent(menu, item);
                    }
                }
            }
        }

        @Override
        public void onFloatDialogItemSelected(MenuItem item) {
            // With no listener set, a selection in the popup is ignored.
            if (mListener != null) {
                mListener.onMenuItemClick(item);
            }
        }

        public void showPopupWindow() {
            // Built once and reused, so the theme and adapter chosen here hold for every later
            // opening.
            if (mMenuPopup == null) {
                mMenuPopup = createMenuPopupWindow();
            }
            // Anchored at the cached overflow button with the mode-dependent horizontal offset and
            // no vertical offset.
            mMenuPopup.showAtLocation(mOverflowMenuBtn, POPUP_MENU_HORIZONTAL_OFFSET, 0, true);
        }

        private FloatDialog createMenuPopupWindow() {
            FloatDialog.Builder builder = new FloatDialog.Builder(mContext, R.style.Theme_Zui_FloatDialog_OverflowMenu);
            builder.setMenuAdapter(this);
            builder.setShowAsMenuPopup(true);
            return builder.create();
        }

        /**
         * Called once, from overrideOverflowMenu. The action-item list is a copy taken at that
         * moment.
         */
        private void initMenu(Menu menu) {
            mMenu = menu;
            mActionList = getActionMenuList(menu);
        }

        private void addMenuContent(Menu toMenu, MenuItem fromItem) {
            // Copies group, id, order and title, then only visibility, checkable, checked, enabled
            // and icon; other item properties are not carried over.
            MenuItem newItem = toMenu.add(fromItem.getGroupId(), fromItem.getItemId(),
                fromItem.getOrder(), fromItem.getTitle());

            if(newItem != null) {
                newItem.setVisible(fromItem.isVisible());
                newItem.setCheckable(fromItem.isCheckable());
                newItem.setChecked(fromItem.isChecked());
                newItem.setEnabled(fromItem.isEnabled());
                newItem.setIcon(fromItem.getIcon());
            }
        }

        private ArrayList<MenuItem> getActionMenuList(Menu menu) {
            //need MenuBuilder#getActionItems
            ArrayList<MenuItem> result = new ArrayList<MenuItem>();
            if (menu instanceof MenuBuilder) {
                MenuBuilder menuBuilder = (MenuBuilder) menu;
                try {
                    // getActionItems is looked up by reflection and made accessible; on any of the
                    // four caught exceptions it is logged and the list stays empty, so no item is
                    // treated as an action item and all go to the popup.
                    Class<?> clazz = Class.forName("androidx.appcompat.view.menu.MenuBuilder");
                    Method method = clazz.getDeclaredMethod("getActionItems");
                    if(method != null) {
                        method.setAccessible(true);
                        Object obj = method.invoke(menuBuilder);
                        // Items are copied one by one, so the result is a separate list from the
                        // one the menu holds.
                        if(obj != null && obj instanceof ArrayList) {
                            ArrayList actionItems = (ArrayList) obj;
                            for (int i = 0 ; i < actionItems.size(); i++) {
                                result.add((MenuItem)actionItems.get(i));
                            }
                        }
                    }
                } catch (ClassNotFoundException e) {
                    Log.e(TAG, "get menubuilder class failed!");
                } catch (NoSuchMethodException e) {
                    Log.e(TAG, "find getActionItems failed!");
                } catch (IllegalAccessException e) {
                    Log.e(TAG, "not allow to access getActionItems!");
                } catch (InvocationTargetException e) {
                    Log.e(TAG, "not allow to invoke getActionItems!");
                }
            }
            return result;
        }
    }

    private int calculateTextViewSize(AppCompatTextView targetView){
        if (targetView != null){
            String text = targetView.getText().toString();
            if (!TextUtils.isEmpty(text)){
                // Width is the measured text width plus left and right padding; for example, text
                // measuring 120 px with 8 px padding on each side gives 136. Returns -1 for a null
                // view or empty text.
                return (int) targetView.getPaint().measureText(text) + targetView.getPaddingLeft()
                        + targetView.getPaddingRight();
            }
        }
        return -1;
    }

    /**
     * relayout toolbar title and subtitle on one line in landscape
     */
    private void relayoutTitleView(){
        if (mTitleView != null && mSubtitleView != null){
            int titleViewTop;
            int subTitleViewTop;
            int subTitleViewBottom;
            int subTitleViewLeft;
            int subTitleViewRight;

            boolean isRtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
            // Content height excludes vertical padding; for example, height 168 with padding 0 and
            // 0 leaves 168.
            int toolbarHeight = getHeight();
            int toolbarTopPadding = getPaddingTop();
            int toolbarBottomPadding = getPaddingBottom();
            int availableContentHeight = (toolbarHeight - toolbarTopPadding - toolbarBottomPadding);
            //For toolbar single line:
            // the top and bottom of TitleView should be limited by toolbar height.
            // the height of TitleView should equals to the height of TitleText
            // just make sure the title of toolbar display in the center of view vertical.
            int rotation = mWindowManager.getDefaultDisplay().getRotation();
            // In portrait the title and subtitle are left where Toolbar placed them.
            if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                // Centres the title vertically in the content area: with 168 px available and a
                // measured title height of 60, top is 0 + (168 - 60) / 2 = 54. Left and right stay
                // where Toolbar placed them.
                titleViewTop = toolbarTopPadding + (availableContentHeight - mTitleView.getMeasuredHeight()) / 2;
                mTitleView.layout(mTitleView.getLeft(), titleViewTop, mTitleView.getRight(),titleViewTop + mTitleView.getMeasuredHeight());
                int subtitleTextHeight = mSubtitleView.getMeasuredHeight();
                int subtitleTextWidth = mSubtitleView.getMeasuredWidth();
                // A measured height below the text size is treated as unusable, so the height
                // falls back to a fixed dimension and the width to the text width from
                // calculateTextViewSize.
                if (subtitleTextHeight < mSubtitleView.getTextSize()){
                    subtitleTextHeight = mContext.getResources().getDimensionPixelSize(R.dimen.action_bar_horizontal_subtitle_height_zui);
                    subtitleTextWidth = calculateTextViewSize(mSubtitleView);
                }
                // Centred the same way as the title, so both lines share a vertical middle even if
                // their heights differ.
                subTitleViewTop = toolbarTopPadding + (availableContentHeight - subtitleTextHeight) / 2;
                subTitleViewBottom = subTitleViewTop + subtitleTextHeight;
                // In right-to-left layout the subtitle goes to the left of the title; otherwise to
                // its right, in both cases TITLE_SUBTITLE_PADDING away.
                if (isRtl) {
                    subTitleViewRight = mTitleView.getLeft() - TITLE_SUBTITLE_PADDING;
                    subTitleViewLeft = subTitleViewRight - subtitleTextWidth;
                } else {
                    subTitleViewLeft = mTitleView.getRight() + TITLE_SUBTITLE_PADDING;
                    subTitleViewRight =  subTitleViewLeft + subtitleTextWidth;
                }
                mSubtitleView.layout(subTitleViewLeft, subTitleViewTop, subTitleViewRight, subTitleViewBottom);
            }
        }
    }
}
