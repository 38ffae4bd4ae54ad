/*
 * Implements a list row whose content can be dragged sideways to reveal an action holder on one
 * side or an empty strip on the other, plus a checkbox that slides in for edit mode by animating
 * its margin. The caller passes each touch event to onRequireTouchEvent, which scrolls the inner
 * content view and keeps a sliding status that is reported to OnSlideListener. On release it snaps
 * the row open or shut through a Scroller that computeScroll drains frame by frame. Clicks on the
 * revealed holder go through handleSlideOutItemClick. SlideViewParams supplies widths, thresholds,
 * colors and the layout, and it is needed at construction because the layout is inflated from it.
 */
package zui.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.IntProperty;
import android.util.Property;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import zui.platform.R;
import zui.util.CommonUtils;
import zui.util.Resources;

/**
 * The row implements the checked-change listener so that it can register itself on its own
 * checkbox in initView.
 */
public class SlideView extends LinearLayout implements CompoundButton.OnCheckedChangeListener {

    /**
     * Static, so every instance shares it and the last constructed row overwrites it. The
     * constructor fills it from listPreferredItemPaddingStart, or -1 when the theme lacks that
     * attribute, and initAnimParams uses it as the checkbox's shown margin.
     */
    private static int LISTVIEW_PADDING_START;

    /**
     * Holds the settings a row reads once in updateParams. Changing a params object afterwards
     * does not affect rows that were already built from it.
     */
    public static class SlideViewParams {
        private int mWidth; // 滑出视图宽度
        private int mLeftEmptyWidth;// 左边空白宽度
        private CharSequence mText;
        private Drawable mSelector;
        private int mLayoutId;
        private boolean mShowText;
        /**
         * -1 means the color is unset, so updateParams keeps the row's own value and setPressed
         * falls back to the selector.
         */
        private int mBgColor = -1;
        private int mBgPressedColor = -1;
        /**
         * With the default 0, any positive scroll already counts as sliding in
         * updateSlidingStatus.
         */
        private int mLeftSlideThreshold = 0;
        private int mRightSlideThreshold = 0;

        /**
         * Both widths start from platform dimensions. The text stays null, so the built-in title
         * is kept unless other code assigns mText.
         */
        public SlideViewParams(Context context) {
            mWidth = context.getResources().getDimensionPixelSize(
                    R.dimen.listview_x_left_menu_width);
            mLeftEmptyWidth = context.getResources().getDimensionPixelSize(
                    R.dimen.listview_x_left_space_width);
            mText = null;
        }

        /**
         * get slide out view's width.
         */
        public int getWidth() {
            return mWidth;
        }

        /**
         * get left empty space's width.
         */
        public int getLeftSpaceWidth() {
            return mLeftEmptyWidth;
        }

        /**
         * set left empty space's width.
         */
        public void setLeftSpaceWidth(int width) {
            mLeftEmptyWidth = width;
        }

        public CharSequence getText() {
            return mText;
        }

        public void setSelector(Drawable selector) {
            mSelector = selector;
        }

        public Drawable getSelector() {
            return mSelector;
        }

        /**
         * set sliding out view's layout.
         */
        public void setLayoutResource(int layoutId) {
            mLayoutId = layoutId;
        }

        /**
         * get sliding out view's layout.
         */
        public int getLayoutResource() {
            return mLayoutId;
        }

        public void setBgColor(int color, int pressedColor) {
            mBgColor = color;
            mBgPressedColor = pressedColor;
        }

        /**
         * get background color.
         */
        public int getBgColor() {
            return mBgColor;
        }

        public int getBgPressedColor() {
            return mBgPressedColor;
        }

        public void setLeftSlideThreshHold(int threshold) {
            mLeftSlideThreshold = threshold;
        }

        public void setRightSlideThreshHold(int threshold) {
            mRightSlideThreshold = threshold;
        }

        public int getLeftSlideThreshold() {
            return mLeftSlideThreshold;
        }

        public int getRightSlideThreshold() {
            return mRightSlideThreshold;
        }

        /**
         * show title text.
         */
        public void setShowText(boolean show) {
            mShowText = show;
        }
    }

    private static final String TAG = SlideView.class.getSimpleName();

    private int mLastX;
    private int mLastY;

    /**
     * Holds 0, 1 or 2, as computed by updateSlidingStatus. isSliding, setPressed and
     * setDividerState all read it.
     */
    private int mSlidingStatus = 0;

    private boolean mChecked;

    /**
     * Stays -1 until the owning list calls setViewPosition. The row only stores it.
     */
    private int mPosition = -1;

    private OnViewPressedListener mOnViewPressedListener;

    private CheckBox mCheckBox;
    private View mDownSpace;
    private LinearLayout mViewContent;
    private ImageView mDividerView;
    private TextView mTextView;
    private RelativeLayout mHolder;

    private Scroller mScroller;
    private OnSlideListener mOnSlideListener;
    private OnClickListener mOnSlideOutItemClickListener;
    /**
     * Largest scroll offset, reached when the holder is fully revealed. The drag is clamped to it,
     * and the release snap compares against three quarters of it.
     */
    private int mHolderWidth;
    private View mChildView;
    private boolean mEditing;

    private View mSpace;

    private Context mContext;
    private Drawable mDivider;
    private int mLeftSlideThreshold;
    private int mRightSlideThreshold;
    private Drawable mSelector;
    private boolean mFixed;
    /**
     * Largest negative scroll offset, the empty strip revealed by dragging the other way. The
     * bounce animation also uses it as the divisor that scales its strength.
     */
    private int mLeftSpaceWidth;
    /**
     * Reused by handleSlideOutItemClick, so no Rect is allocated per click.
     */
    private final Rect mHolderRect = new Rect();

    /**
     * When set, setPressed leaves the background alone but still notifies the pressed listener.
     */
    private boolean mLockPressUI;

    private int mBgColor = -1;
    private int mBgPressedColor = -1;
    private int mBgFocusedColor = -1;

    /**
     * All scrolling of this row, including what computeScroll applies from the Scroller, moves
     * only the inner content view. The row itself, with its checkbox and divider, stays put.
     */
    @Override
    public void scrollTo(int x, int y) {
        if (x >= 0) {
            mViewContent.scrollTo(x, y);
        } else {
            mViewContent.scrollTo(x, y);
        }
    }

    /**
     * The padding attribute must be read before initView, because initAnimParams copies it into
     * the checkbox end margin.
     */
    public SlideView(Context context, AttributeSet attrs,
            SlideViewParams params) {
        super(context, attrs);
        final TypedArray styledAttrs = context.obtainStyledAttributes(attrs,
                new int[] {
                    android.R.attr.listPreferredItemPaddingStart
                });
        LISTVIEW_PADDING_START = styledAttrs
                .getDimensionPixelOffset(0, -1);
        styledAttrs.recycle();
        // params must be non-null here, because initView reads its layout resource before
        // updateParams checks for null.
        initView(params);
    }

    /**
     * 设置View的内容
     * 
     * @param view
     */
    public void setContentView(View view) {
        // Setting the same view again does nothing, and null only removes the old one. The new view
        // is detached from any old parent and placed at index 0, ahead of the holder.
        if (mChildView == view) {
            return;
        }
        if (mChildView != null) {
            mViewContent.removeView(mChildView);
        }
        mChildView = view;
        if (mChildView == null) {
            return;
        }
        ViewGroup.LayoutParams params = mChildView.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }

        if (mChildView.getParent() != null) {
            ((ViewGroup)mChildView.getParent()).removeView(mChildView);
        }
        mViewContent.addView(mChildView, 0, params);
    }

    public View getContentView() {
        return mChildView;
    }

    /**
     * Sets the checkbox margin at once, with no animation. When hidden, the negative start margin
     * pushes the checkbox out of view and it is also marked GONE.
     */
    private void setCheckMargin(boolean show) {
        int margin;
        if (show) {
            margin = EDIT_ANIM_CHECK_END_MARGIN;
        } else {
            margin = EDIT_ANIM_CHECK_START_MARGIN;
        }
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)mCheckBox.getLayoutParams();
        // In RTL the checkbox sits at the right, so the right margin moves it.
        if (getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
            params.rightMargin = margin;
        } else {
            params.leftMargin = margin;
        }
        mCheckBox.setLayoutParams(params);
        if (show) {
            mCheckBox.setVisibility(View.VISIBLE);
        } else {
            mCheckBox.setVisibility(View.GONE);
        }
    }

    /**
     * 显示或隐藏CheckBox
     * 
     * @param show
     */
    public void showCheckItem(final boolean show) {
        // mEditing controls whether setViewChecked and isViewChecked touch the checkbox at all.
        if (show) {
            mEditing = true;
        } else {
            mEditing = false;
        }
        // While startEditModeAnimation is running, the margin is left to the animator so it does
        // not jump. The end listener then settles the visibility.
        if (!mAnimating) {
            setCheckMargin(show);
        }
    }

    /**
     * An animatable property for ObjectAnimator. Each frame stores the value in mCurrentPadding
     * and applies it as the checkbox's start-side margin.
     */
    private static Property<SlideView, Integer> CHECK_PADDING = new IntProperty<SlideView>(
            "CheckPadding") {

        @Override
        public Integer get(SlideView object) {
            return object.mCurrentPadding;
        }

        @Override
        public void setValue(SlideView object, int value) {
            // The value is stored so that onAnimationEnd can tell whether the animation finished
            // at the hidden margin.
            object.mCurrentPadding = value;
            ViewGroup.MarginLayoutParams params = (MarginLayoutParams)object.mCheckBox.getLayoutParams();
            if (object.getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
                params.rightMargin = value;
            } else {
                params.leftMargin = value;
            }
            object.mCheckBox.setLayoutParams(params);
        }
    };

    /**
     * Animates the horizontal translation of the content child that is built up by the overscroll
     * drag in onRequireTouchEvent.
     */
    private static Property<SlideView, Integer> LEFT_SLIDING = new IntProperty<SlideView>(
            "LeftSliding") {

        @Override
        public Integer get(SlideView object) {
            return object.mTranslateX;
        }

        @Override
        public void setValue(SlideView object, int value) {
            // Keeps mTranslateX in step so that a later drag continues from the animated value.
            object.mTranslateX = value;
            object.mChildView.setTranslationX(value);
        }
    };
    /**
     * Last margin written by CHECK_PADDING, in pixels.
     */
    private int mCurrentPadding = 0;
    /**
     * Set by startEditModeAnimation and cleared in onAnimationEnd. It stops showCheckItem from
     * overriding the margin mid-animation.
     */
    private boolean mAnimating = false;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private int mOriginalHeight;

    /**
     * Shared by every edit-mode animation of this row.
     */
    private Animator.AnimatorListener mListener = new Animator.AnimatorListener() {

        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            mAnimating = false;
            // Only the hide animation ends at the start margin, so only that case removes the
            // checkbox from layout.
            if (mCurrentPadding == EDIT_ANIM_CHECK_START_MARGIN){
                mCheckBox.setVisibility(View.GONE);
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }
    };

    final private long SLIDE_TITLE_ANIMATION_DURATION = 1500;

    final private float SLIDE_TITLE_CAMERA_DISTANCE = 1920f;

    /**
     * These defaults are overwritten with resource values by initAnimParams during construction.
     */
    private float BOUNCE_ANIM_DISTANCE = 30;

    private int BOUNCE_ANIM_RUSH_DURATION = 240;

    private int BOUNCE_ANIM_BACK_DURATION = 260;

    private float BOUNCE_ANIM_FACTOR_BASE = 4f;

    /**
     * Replaced in initAnimParams by a dimension resource (hidden margin) and by
     * LISTVIEW_PADDING_START (shown margin).
     */
    private int EDIT_ANIM_CHECK_START_MARGIN = - 90;

    private int EDIT_ANIM_CHECK_END_MARGIN = 48;
    /**
     * Slides the checkbox margin between the hidden and shown values, 300 ms to show and 150 ms to
     * hide, both decelerating.
     */
    public void startEditModeAnimation(final boolean edit) {
        mAnimating = true;
        int start;
        int end;
        TimeInterpolator interpolator;
        final int duration;
        if (edit) {
            // The checkbox is made visible before sliding in. When hiding, it stays visible until
            // the end listener sets it GONE.
            mCheckBox.setVisibility(View.VISIBLE);
            start = EDIT_ANIM_CHECK_START_MARGIN;
            end = EDIT_ANIM_CHECK_END_MARGIN;
            interpolator = new DecelerateInterpolator();
            duration = 300;
        } else {
            start = EDIT_ANIM_CHECK_END_MARGIN;
            end = EDIT_ANIM_CHECK_START_MARGIN;
            interpolator = new DecelerateInterpolator();
            duration = 150;
        }
        // The margin jumps to the start value before animating, so calling this twice in a row
        // restarts the slide from the edge.
        mCurrentPadding = start;
        ObjectAnimator checkMarginAnim = ObjectAnimator.ofInt(this,
                CHECK_PADDING, mCurrentPadding, end);
        checkMarginAnim.setDuration(duration);
        checkMarginAnim.setInterpolator(interpolator);
        checkMarginAnim.addListener(mListener);
        checkMarginAnim.start();
    }

    /**
     * Returns the content child's translation from mTranslateX to 0 over 300 ms.
     * onRequireTouchEvent calls it on every release.
     */
    public void startLeftSlidingFinishAnimation() {
        ObjectAnimator slidingAnim = ObjectAnimator.ofInt(this, LEFT_SLIDING,
                mTranslateX, 0);
        slidingAnim.setDuration(300);
        slidingAnim.setInterpolator(new DecelerateInterpolator());
        slidingAnim.start();
    }

    /**
     * Translation of the content child while it is overdragged past the fully open position. It is
     * kept between -2*mHolderWidth and 0, with a possible overshoot of up to half of one move
     * step.
     */
    private int mTranslateX = 0;

    /**
     * 设置CheckBox被选中
     * 
     * @param checked
     */
    public void setViewChecked(boolean checked) {
        // Outside edit mode the call is ignored, so the checkbox state is not carried into edit
        // mode.
        if (mEditing) {
            mCheckBox.setChecked(checked);
        }
    }

    /**
     * listview模式下，View的位置
     * 
     * @param pos
     */
    public void setViewPosition(int pos) {
        mPosition = pos;
    }

    /**
     * @return View的位置
     */
    public int getViewPosition() {
        return mPosition;
    }

    /**
     * 获取View的CheckBox是否被选中
     */
    public boolean isViewChecked() {
        // Outside edit mode this reports false whatever the checkbox holds.
        if (mEditing) {
            return mCheckBox.isChecked();
        } else {
            return false;
        }
    }

    public void setOnSlideOutItemClickListener(OnClickListener listener) {
        mOnSlideOutItemClickListener = listener;
    }

    public void setOnSlideListener(OnSlideListener listener) {
        mOnSlideListener = listener;
    }

    public void setOnViewPressedistener(OnViewPressedListener listener) {
        mOnViewPressedListener = listener;
    }

    /**
     * 右划条显示后触发，恢复View原有形态（缩回右划条）
     * 
     * @param animate
     *            为true时带动画缩回，为false时立即缩回
     */
    public void shrink(boolean animate) {
        // No scroll is started when the content is already at rest.
        if (mViewContent.getScrollX() != 0) {
            if (animate) {
                smoothScrollTo(0, 0);
            } else {
                quickScrollTo(0, 0);
            }
        }
    }

    /**
     * 设置View的分割线
     * 
     * @param divider
     */
    public void setDivider(Drawable divider) {
        // Setting the same drawable again does nothing. Null hides the divider view but keeps its
        // last image.
        if (divider == mDivider) {
            return;
        }
        mDivider = divider;
        if (mDivider != null) {
            mDividerView.setImageDrawable(mDivider);
            // The height is taken from the drawable only when it reports a positive intrinsic
            // height; setDividerHeight ignores zero or negative values.
            setDividerHeight(mDivider.getIntrinsicHeight());
            mDividerView.setVisibility(View.VISIBLE);
        } else {
            mDividerView.setVisibility(View.GONE);
        }
    }

    /**
     * 设置分割线高度
     * 
     * @param height
     */
    public void setDividerHeight(int height) {
        // Zero or negative heights are ignored, so the layout keeps its current height.
        if (height > 0) {
            ViewGroup.LayoutParams params = mDividerView.getLayoutParams();
            params.height = height;
            mDividerView.setLayoutParams(params);
        }
    }

    /**
     * 设置ListView的留白
     * 
     * @param height
     */
    public void setSpaceHeight(int height) {
        // 高度平分给上下两个留白View
        if (mOriginalHeight == 0){
            mOriginalHeight = getHeight();
        }
        // Integer halving drops the odd pixel; 25, for example, gives 12 to each spacer.
        height /= 2;
        ViewGroup.LayoutParams params = mSpace.getLayoutParams();
        params.height = height;
        mSpace.setLayoutParams(params);
        params = mDownSpace.getLayoutParams();
        params.height = height;
        mDownSpace.setLayoutParams(params);
    }

    /**
     * 处理本View的滑动
     * 
     * @param ev
     * @return 如果不需要滑动本View，则返回False
     */
    public boolean onRequireTouchEvent(MotionEvent ev) {
        // x and y are taken before the mFixed check, but when the row is fixed the last position
        // is not updated.
        final int x = (int)ev.getX();
        final int y = (int)ev.getY();
        final int scrollX = mViewContent.getScrollX();
        if (mFixed) {
            return false;
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch stops any snap still in progress, so the drag continues from where
                // the content currently is.
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }
                break;

            case MotionEvent.ACTION_MOVE:
                int dx = x - mLastX;
                int dy = y - mLastY;
                // Mostly vertical moves are left to the list: the horizontal step must be at least
                // twice the vertical one. With dx=30 and dy=10, 30 is not below 20, so the row
                // scrolls.
                if (Math.abs(dx) < Math.abs(dy) * 2) {
                    break;
                }
                int destX = scrollX - dx ;
                // A pure vertical move that passed the ratio check still leaves the position
                // unchanged.
                if (dx == 0) {
                    break;
                }
                // When the row is already fully open and the finger keeps pushing, the content
                // child is translated instead of scrolled, which gives a resisting overdrag.
                if (scrollX == mHolderWidth && (mTranslateX < 0 || (mTranslateX ==0 && dx < 0))) {
                    // Beyond -2*mHolderWidth, further pushes are ignored. Dragging back still goes
                    // through.
                    if (mTranslateX <= -2 * mHolderWidth && dx <= 0) {
                        break;
                    }
                    // Half the finger movement is applied: dx=-20 moves the child 10 px. It cannot
                    // move past 0 the other way.
                    mTranslateX+=dx/2;
                    if (mTranslateX > 0){
                        mTranslateX = 0;
                    }
                    mChildView.setTranslationX(mTranslateX);
                    break;
                }
                // With mHolderWidth=200 and mLeftSpaceWidth=80, the scroll stays in [-80, 200].
                if (destX > mHolderWidth) {
                    destX = mHolderWidth;
                } else if (destX < -mLeftSpaceWidth) {
                    destX = -mLeftSpaceWidth;
                }

                scrollTo(destX, 0);
                updateSlidingStatus(destX);

                // Once the scroll passes either threshold, the move is claimed so the caller can
                // keep the event from the list.
                if (destX > mLeftSlideThreshold
                        || destX < -mRightSlideThreshold) {
                    // 是左滑，抛出右侧View的Touch事件
                    mLastX = x;
                    mLastY = y;
                    return true;
                }

                break;
            case MotionEvent.ACTION_UP:
                // Any leftover overdrag translation is animated back on every release.
                startLeftSlidingFinishAnimation();
                // The snap opens only past three quarters of the holder width: with
                // mHolderWidth=200, a release at 160 opens (160-150>0) and a release at 140
                // closes.
                int newScrollX;
                // 智能的滚动位置。
                if ((scrollX - mHolderWidth * 0.75) > 0) {

                    newScrollX = mHolderWidth;
                } else {
                    newScrollX = 0;
                }
                // A release on the empty-strip side jumps the scroll at once and hands the visible
                // offset to a translation bounce. At scroll -40, for example, the bounce starts at
                // translation +40, so the content does not visibly jump.
                if (mViewContent.getScrollX() < 0) {
                    int currentScrollX = mViewContent.getScrollX();
                    quickScrollTo(newScrollX, 0);
                    startBounceAnimation(-currentScrollX);
                } else {
                    smoothScrollTo(newScrollX, 0);
                }
                // The status is set to the snap target at once, so it may differ from the position
                // while the smooth scroll is still running.
                updateSlidingStatus(newScrollX);
                // The release is claimed only when the row is left open; a tap is not a slide.
                if (newScrollX > 0) {
                    // 是左滑，抛出右侧View的Touch事件
                    mLastX = x;
                    mLastY = y;
                    return true;
                }
                break;

            default:
                break;
        }
        mLastX = x;
        mLastY = y;
        return false;
    }

    /**
     * Plays two animations in sequence on the content view's translation: a rush from distance
     * past zero to -deltaX, then a settle back to 0.
     */
    public void startBounceAnimation(int distance) {
        AnimatorSet bounceAnimator = new AnimatorSet();
        // Scales by how far the empty strip was revealed. distance=40 with mLeftSpaceWidth=80
        // gives 0.5, so the overshoot is half of BOUNCE_ANIM_DISTANCE and the deceleration factor
        // is half of the base.
        float distancePercent = (float)distance / mLeftSpaceWidth ;
        float deltaX = distancePercent * BOUNCE_ANIM_DISTANCE;
        float interpolatorFactor = distancePercent * BOUNCE_ANIM_FACTOR_BASE;
        ValueAnimator rushAnim = ObjectAnimator.ofFloat(mViewContent,
                View.TRANSLATION_X, distance, -deltaX);
        rushAnim.setDuration(BOUNCE_ANIM_RUSH_DURATION);
        rushAnim.setInterpolator(new DecelerateInterpolator(interpolatorFactor));
        ValueAnimator backAnim = ObjectAnimator.ofFloat(mViewContent,
                View.TRANSLATION_X, -deltaX, 0);
        backAnim.setDuration(BOUNCE_ANIM_BACK_DURATION);
        backAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        bounceAnimator.play(rushAnim).before(backAnim);
        bounceAnimator.start();
    }

    /**
     * 响应主体的点击行为
     * 
     * @return 如果本行为已经被本View处理则返回true（SlideOut被点击），否则返回false（SlideIn内内容被点击）
     */
    public boolean handleSlideOutItemClick(int x, int y) {
        // The rectangle is in screen coordinates, so x and y must be given as screen coordinates
        // too.
        mHolder.getGlobalVisibleRect(mHolderRect);
        boolean inThisView = false;
        // A hit is reported as handled even when no listener is set. The listener receives the
        // title view, not the holder.
        if (mHolderRect.contains(x, y)) {
            // 如果触摸事件发生在右划条区域内，则响应右划条内按钮的点击行为，并不抛出Touch事件到ListView
            inThisView = true;
            if (mOnSlideOutItemClickListener != null) {
                mOnSlideOutItemClickListener.onClick(mTextView);
            }
        }
        return inThisView;
    }

    /**
     * 返回CheckBox区域的边界，未显示CheckBox时返回0
     */
    public int getCheckedRegion() {
        // isShown is false when the checkbox or any ancestor is hidden. The edge returned is the
        // one facing the content, in parent coordinates.
        if (mCheckBox.isShown()) {
            if (getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
                return mCheckBox.getLeft();
            } else {
                return mCheckBox.getRight();
            }
        } else {
            return 0;
        }
    }

    /**
     * 返回对象的左划状态
     */
    public boolean isSliding() {
        // Statuses 1 and 2 both count as sliding.
        if (mSlidingStatus != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 不接收左划，并向ListView抛出TouchEvent.
     * 
     * @param fixed
     */
    public void setViewFixed(boolean fixed) {
        mFixed = fixed;
    }

    /**
     * 返回View是否被设定为不可左划
     */
    public boolean isViewFixed() {
        return mFixed;
    }

    @Override
    public void computeScroll() {
        // While the Scroller runs, each frame applies its position to the content view and
        // refreshes the status. postInvalidate asks for the next frame, and the loop stops once
        // computeScrollOffset returns false.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            updateSlidingStatus(mScroller.getCurrX());
            postInvalidate();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only recorded here; the row's own getters read the checkbox directly.
        mChecked = isChecked;
    }

    @Override
    public void setPressed(boolean pressed) {
        // The divider is updated even when the background is locked or the row is fixed.
        super.setPressed(pressed);
        setDividerState(pressed);
        // Nothing below runs without a selector, even when colors were given.
        if (mSelector != null) {
            if (!mFixed && !mLockPressUI) {
                // A row that is partly or fully slid open does not show the pressed background.
                if (pressed && mSlidingStatus == 0) {
                    if (mBgPressedColor != -1) {
                        setBackgroundColor(mBgPressedColor);
                    } else {
                        mSelector.setState(getDrawableState());
                        setBackground(mSelector.getCurrent());
                    }
                } else {
                    if (mBgColor != -1) {
                        setBackgroundColor(mBgColor);
                    } else {
                        // An empty state set picks the selector's default, unpressed drawable.
                        mSelector.setState(new int[] {
                        });
                        setBackground(mSelector.getCurrent());
                    }
                }
            }
        }
        if (mOnViewPressedListener != null) {
            mOnViewPressedListener.onPressed(this, pressed);
        }
    }

    public void setDividerState(boolean pressed) {
        // A press that happens while the row is slid open leaves the divider alone. A release is
        // always applied.
        if (pressed && mSlidingStatus != 0) {
            return;
        }
        if (mDivider != null) {
            if (pressed) {
                mDivider.setState(new int[] {
                    android.R.attr.state_pressed
                });
            } else {
                mDivider.setState(new int[] {
                    android.R.attr.state_enabled
                });
            }
            mDividerView.setImageDrawable(mDivider.getCurrent());
        }
    }
    
    public void setFocused(boolean focused) {
        if (focused) {
            // When a pressed color is configured, focus uses the focus color loaded from resources
            // in initView, not the pressed color.
            if (mBgPressedColor != -1) {
                setBackgroundColor(mBgFocusedColor);
            } else if (mSelector !=null) {
                    mSelector.setState(new int[] {
                            android.R.attr.state_window_focused,
                            android.R.attr.state_focused,
                            android.R.attr.state_enabled,
                            android.R.attr.state_accelerated
                    });
                setBackground(mSelector.getCurrent());
            }
        } else {
            if (mBgColor != -1) {
                setBackgroundColor(mBgColor);
            } else if (mSelector != null) {
                mSelector.setState(new int[] {
                        android.R.attr.state_window_focused
                });
                setBackground(mSelector.getCurrent());
            }
        }
        invalidate();
    }
    
    public void lockPressUI(boolean locked) {
        mLockPressUI = locked;
    }

    /**
     * Lasts two milliseconds per pixel, so closing from 200 takes 400 ms. destY is not used;
     * scrolling is horizontal only.
     */
    private void smoothScrollTo(int destX, int destY) {
        // 缓慢滚动
        int scrollX = mViewContent.getScrollX();
        int delta = destX - scrollX;
        mScroller.startScroll(scrollX, 0, delta, 0, Math.abs(delta) * 2);
        invalidate();
    }

    /**
     * A zero duration makes the next computeScroll land on the target at once, still through the
     * Scroller, so any running snap is replaced.
     */
    private void quickScrollTo(int destX, int destY) {
        // 迅速滚动
        int scrollX = mViewContent.getScrollX();
        int delta = destX - scrollX;
        mScroller.startScroll(scrollX, 0, delta, 0, 0);
        invalidate();
    }

    /**
     * A null params object leaves every value as it was.
     */
    private void updateParams(SlideViewParams params) {
        if (params != null) {
            mHolderWidth = params.getWidth();
            mLeftSpaceWidth = params.getLeftSpaceWidth();
            CharSequence text = params.getText();

            if (text != null) {
                mTextView.setText(text);
            }
            mSelector = params.getSelector();
            // A -1 color counts as unset and leaves the current value; a set base color is applied
            // at once.
            if (params.getBgColor() != -1) {
                mBgColor = params.getBgColor();
                setBackgroundColor(mBgColor);
            }
            if (params.getBgPressedColor() != -1) {
                mBgPressedColor = params.getBgPressedColor();
            }
            mLeftSlideThreshold = params.getLeftSlideThreshold();
            mRightSlideThreshold = params.getRightSlideThreshold();
            if (params.mShowText) {
                mTextView.setVisibility(View.VISIBLE);
            } else {
                mTextView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Must run after the constructor has filled LISTVIEW_PADDING_START, because the shown checkbox
     * margin is copied from it.
     */
    private void initAnimParams(){
        BOUNCE_ANIM_DISTANCE = mContext.getResources().getDimensionPixelSize(R.dimen.listview_x_bounce_left_distance);
        BOUNCE_ANIM_RUSH_DURATION = mContext.getResources().getInteger(R.integer.config_list_bounce_left_rush_time);
        BOUNCE_ANIM_BACK_DURATION = mContext.getResources().getInteger(R.integer.config_list_bounce_left_back_time);
        Resources zuiResources = new Resources();
        zuiResources.setRealObject(mContext.getResources());
        // This value is read through the zui Resources wrapper's getFloat, not through
        // getDimensionPixelSize like the others.
        BOUNCE_ANIM_FACTOR_BASE = zuiResources.getFloat(R.dimen.listview_x_slide_bounce_factor);
        EDIT_ANIM_CHECK_START_MARGIN = mContext.getResources().getDimensionPixelSize(R.dimen.listview_x_check_margin);
        EDIT_ANIM_CHECK_END_MARGIN = LISTVIEW_PADDING_START;
    }

    private void initView(SlideViewParams params) {
        mContext = getContext();
        mScroller = new Scroller(mContext);
        setOrientation(LinearLayout.HORIZONTAL);
        // The layout from params is inflated straight into this row. It must contain the content,
        // divider, title and checkbox ids looked up below.
        inflate(mContext, params.getLayoutResource(), this);
        mViewContent = findViewById(R.id.slideview_content);

        mDividerView = findViewById(R.id.divider);
        mTextView = findViewById(R.id.slideview_title);
        // This default title is kept unless updateParams finds text in params.
        mTextView.setText(CommonUtils.getAndroidInternalResString("delete", "delete"));
        // The title's parent must be a RelativeLayout. Its bounds form the tappable holder area.
        mHolder = (RelativeLayout)mTextView.getParent();

        mCheckBox = findViewById(R.id.slideview_check);
        mCheckBox.setOnCheckedChangeListener(this);

        // Runs after the views are found, because it writes to the title view.
        updateParams(params);
        mBgFocusedColor = mContext.getResources().getColor(R.color.list_item_background_focused_not_pressed_zui);
        initAnimParams();
    }

    /**
     * With mHolderWidth=200 and both thresholds at 20: 200 gives 2, 10 gives 0, and 50 or -30 give
     * 1.
     */
    private void updateSlidingStatus(int destX) {
        // 0: 未滑动, 1: 滑动中, 2: 完全滑出
        int newStatus;
        // The fully-open test comes first, so it wins even when a threshold is larger than the
        // holder width.
        if (destX >= mHolderWidth) {
            newStatus = 2;
        } else if (destX <= mLeftSlideThreshold
                && destX >= -mRightSlideThreshold) {
            newStatus = 0;
        } else {
            newStatus = 1;
        }
        // The listener fires only when the status changes, not on every frame or move.
        if (newStatus != mSlidingStatus) {
            mSlidingStatus = newStatus;
            if (mOnSlideListener != null) {
                mOnSlideListener.onSlide(this, mSlidingStatus);
            }
        }
    }

    /**
     * status carries the 0, 1 or 2 values from updateSlidingStatus.
     */
    public interface OnSlideListener {
        public void onSlide(View view, int status);
    }

    /**
     * Called from setPressed on every press change, including when the background itself is
     * locked.
     */
    public interface OnViewPressedListener {
        public void onPressed(View view, boolean pressed);
    }

}
