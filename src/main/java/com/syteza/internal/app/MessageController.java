/*
 * Builds the body of a message dialog in one of four kinds picked by an integer type: a warning
 * (message, paired items or icon, plus an optional checkbox), a detailed-information text, a text
 * editor with prompt and error lines, or a permission list of groups with a clickable description.
 * MessageParams gathers settings, and apply() hands them to a controller through its public
 * setters. Until setupContent has inflated the views, the setters only store values; after that
 * they also update the live views. setupContent dispatches on mType, swaps the content panel's
 * children for the built view and decides whether the empty spacer shows. Layout-change listeners
 * use the measured title, button bar and checkbox heights to cap the window or scroll view below a
 * maximum height.
 */
package com.syteza.internal.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import zui.app.MessageDialog;
import zui.platform.R;

/**
 * Holds both the settings for the dialog body and the views inflated from them. The view fields
 * stay null until the matching setup method runs, which is why the setters check them before
 * touching a view.
 */
public class MessageController extends DialogController {
    /**
     * Selects what setupContent builds: 0 warning, 1 information, 2 editor, 3 permission. Any
     * other value builds no custom body.
     */
    private int mType;
    private boolean mIsDialogCenter;
    private CharSequence[] mItemsTitle;
    private CharSequence[] mItemsMessage;
    /**
     * A value of 1 picks the highlighted-title item layout and 2 the highlighted-message one. With
     * any other value setupPairedItemView adds nothing.
     */
    private int mItemsHighlight;
    /**
     * Holds the description text and its clickable fragments for the permission view.
     * setupPermissionView replaces its mText with a spannable that carries the spans.
     */
    public ClickableItem mDescriptionItem;
    private List<GroupItem> mGroupList;

    private CharSequence mEditorText;
    private CharSequence mEditorHintText;
    private CharSequence mEditorPromptText;
    private CharSequence mEditorErrorText;
    private TextWatcher mEditorWatcher;

    private CharSequence mCheckMessage;
    private boolean mIsChecked;

    private CharSequence mIconMessage;
    private CharSequence mIconHint;
    private Drawable mIcon;

    private int mInfoLayout;
    private int mEditorLayout;
    private int mWarningLayout;
    private int mPermissionLayout;
    private int mPairedItemHTitleLayout;
    private int mPairedItemHMessageLayout;
    private int mGroupItemLayout;

    private EditText mEditor;
    private CheckBox mCheckBox;
    private ScrollView mScrollView;
    private View mPermissionPanel;
    private TextView mEditorPrompt;
    private TextView mEditorError;
    private View mEditorBottomSpace;
    private ImageView mIconView;
    private TextView mIconMessageView;
    private TextView mIconHintView;
    private int mIconId;
    private int mIconLayout;

    private CompoundButton.OnCheckedChangeListener mOnCheckedListener;

    /**
     * Margin put above and/or below the scroll view by setScrollViewVerticalMargins. It comes from
     * the style, with a dimension resource as the fallback.
     */
    private final int TEXTVIEW_VERTICAL_MARGIN;

    /**
     * Only setupWarningView clears this, when the checkbox is the sole content. Once it is false,
     * setupContent keeps the empty spacer hidden.
     */
    private boolean mShowEmptySpace = true;

    /**
     * Posted on the editor two seconds after an error is shown. Running it calls
     * setEditorErrorMessage(null), which hides the error line and restores the normal background.
     * onDismiss removes any pending run.
     */
    private final Runnable mRevertEditorErrorState = new Runnable() {
        @Override public void run() {
            setEditorErrorMessage(null);
        }
    };

    /**
     * Returned by getAllowedHorizontalMaxWidth. It is the style's dialogWidth, or 1080 pixels when
     * that attribute is absent.
     */
    private int mHorizontalMaxWidth;
    private int mCheckBoxPadding;

    /**
     * Portrait height cap used by both layout listeners. setDialogCenter(true) overwrites it with
     * the center-dialog cap, and within this class it is only assigned in the constructor and
     * there.
     */
    private int mMaxHeight;
    /**
     * Set by the warning layout listener as the height the scroll view may take. It is applied
     * only when the first scroll child is taller than this.
     */
    private int mWarningMaxHeight;
    /**
     * The title, checkbox and button heights below are refreshed on each layout pass from measured
     * views. Those pass values feed the two derived caps, mWarningMaxHeight and mCustomMaxHeight.
     */
    private int mTitleHeight;
    private int mCheckBoxHeight;
    private int mMaxHorizontalHeight;
    private int mCenterDialogMaxHeight;
    private int mCenterDialogMaxHorizontalHeight;
    private int mCustomMaxHeight;
    /**
     * The warning listener stores the button panel height plus the divider here. The
     * custom-content listener stores the bare height and adds the divider in its own formula.
     */
    private int mButtonHeight;

    private boolean mIsHorizontal;
    private boolean mIsPCMode;

    private int mCenterDialogWidth;
    private int mButtonBarDividerHeight;
    private int mExtraSpaceHeight;

    /**
     * Lower bound for the measured checkbox height in the warning listener. A checkbox measured
     * smaller still reserves at least this much.
     */
    private final int DEFAULT_CHECKBOX_HEIGHT;

    /**
     * setEditorBackground swaps these two drawables onto the editor. Each one comes from the style
     * or, if that attribute is unset, from a default drawable.
     */
    private Drawable mEditorBg;
    private Drawable mEditorErrorBg;

    /**
     * Placed between a title and its message, followed by a space, when setupInformationView joins
     * paired items into one text.
     */
    private final String CHAR_SEPARATOR;

    /**
     * Reads layouts, drawables and sizes from the messageDialogStyle attribute, falling back to
     * this library's resources for every attribute the theme leaves unset. The TypedArray is
     * recycled at the end, so every styled value must be read before that line.
     */
    public MessageController(Context context, DialogInterface di, Window window) {
        super(context, di, window);

        CHAR_SEPARATOR = context.getResources().getString(
                R.string.message_dialog_paired_message_separator);

        TypedArray a = context.obtainStyledAttributes(null,
                R.styleable.MessageDialog, R.attr.messageDialogStyle, 0);
        // Stores the style's layout in the inherited mLayout field, defaulting to message_dialog.
        mLayout = a.getResourceId(R.styleable.MessageDialog_android_layout,
                R.layout.message_dialog);

        mInfoLayout = a.getResourceId(R.styleable.MessageDialog_infoLayout,
                R.layout.message_dialog_detailed_information);

        mEditorLayout = a.getResourceId(R.styleable.MessageDialog_editorLayout,
                R.layout.message_dialog_editor);

        mWarningLayout = a.getResourceId(R.styleable.MessageDialog_warningLayout,
                R.layout.message_dialog_warning);

        mPermissionLayout = a.getResourceId(R.styleable.MessageDialog_permissionLayout,
                R.layout.message_dialog_permission);

        mPairedItemHTitleLayout = a.getResourceId(
                R.styleable.MessageDialog_pairedItemHighlightTitleLayout,
                R.layout.message_dialog_warning_item_highlight_title);

        mPairedItemHMessageLayout = a.getResourceId(
                R.styleable.MessageDialog_pairedItemHighlightMessageLayout,
                R.layout.message_dialog_warning_item_highlight_message);

        mGroupItemLayout = a.getResourceId(
                R.styleable.MessageDialog_groupItemLayout,
                R.layout.message_dialog_group_item);

        mIconLayout = a.getResourceId(R.styleable.MessageDialog_iconViewLayout,
                R.layout.message_dialog_warning_icon_view);

        TEXTVIEW_VERTICAL_MARGIN =
                a.getDimensionPixelSize(
                        R.styleable.MessageDialog_textViewVerticalMargin,
                        context.getResources().getDimensionPixelSize(
                                R.dimen.message_dialog_text_vertical_margin_zui));

        mHorizontalMaxWidth = a.getDimensionPixelSize(R.styleable.MessageDialog_dialogWidth, 1080);

        mCheckBoxPadding = context.getResources().getDimensionPixelSize(
                                       R.dimen.message_dialog_check_box_height_zui);

        mMaxHeight = context.getResources()
                .getDimensionPixelSize(R.dimen.alert_dialog_max_height_zui);

        mMaxHorizontalHeight= context.getResources()
                .getDimensionPixelSize(R.dimen.alert_dialog_max_height_zui_horizontal);

        mCenterDialogMaxHeight = context.getResources()
                .getDimensionPixelSize(R.dimen.center_dialog_max_height_zui);

        mCenterDialogMaxHorizontalHeight = context.getResources()
                .getDimensionPixelSize(R.dimen.center_dialog_max_height_zui_horizontal);

        mCenterDialogWidth= context.getResources()
                .getDimensionPixelSize(R.dimen.center_dialog_width_zui);

        mButtonBarDividerHeight = context.getResources()
                .getDimensionPixelSize(R.dimen.bottom_bar_divider_height);

        mExtraSpaceHeight = context.getResources()
                .getDimensionPixelSize(R.dimen.message_dialog_extra_space);

        DEFAULT_CHECKBOX_HEIGHT = context.getResources()
                .getDimensionPixelSize(R.dimen.message_dialog_check_box_default_height_zui);

        mEditorBg = a.getDrawable(R.styleable.MessageDialog_android_editTextBackground);
        if (mEditorBg == null) {
            mEditorBg = context.getResources().getDrawable(R.drawable.edit_text_zui);
        }

        mEditorErrorBg = a.getDrawable(R.styleable.MessageDialog_editTextErrorBackground);
        if (mEditorErrorBg == null) {
            mEditorErrorBg = context.getResources().getDrawable(R.drawable.edit_text_error_bg_zui);
        }

        mVerticalBtnDividerId = a.getResourceId(R.styleable.MessageDialog_verticalButtonDivider,
                R.layout.message_dialog_vertical_button_divider);
        // Releases the styled attributes. Any later a.get... call would be reading a recycled
        // array.
        a.recycle();
    }

    public void setType(int type) {
        mType = type;
    }

    public int getType() {
        return mType;
    }

    /**
     * Besides setting the flag, center mode replaces mMaxHeight, which the layout listeners read
     * each time they run. getAllowedMaxHeight and getAllowedMaxHorizontalHeight read the flag
     * directly.
     */
    public void setDialogCenter(boolean isDialogCenter) {
        mIsDialogCenter = isDialogCenter;
        if (mIsDialogCenter) {
            mMaxHeight = mCenterDialogMaxHeight;
        }
    }

    public void setInHorizontalMode(boolean isHorizontal) {
        mIsHorizontal = isHorizontal;
    }

    public void setInPCMode(boolean isPCMode) {
        mIsPCMode = isPCMode;
    }

    public int getCenterDialogWidth() {
        return mCenterDialogWidth;
    }

    /**
     * The arrays are kept by reference, not copied. setupInformationView or setupWarningView reads
     * them when the body is built, so later changes to the arrays show in views built afterwards.
     */
    public void setPairedItems(CharSequence[] titles, CharSequence[] messages, int highlight) {
        mItemsTitle = titles;
        mItemsMessage = messages;
        mItemsHighlight = highlight;
    }

    /**
     * Changes only when the new text differs by equals(), or when null replaces a set value. This
     * avoids a setText call, and with it a round of TextWatcher callbacks, for a repeated value.
     * Before the editor exists, the value is stored and applied in setupEditorView.
     */
    public void setEditorText(CharSequence text) {
        if ((text == null && mEditorText != null)
                || text != null && !text.equals(mEditorText)) {
            mEditorText = text;
            if (mEditor != null) {
                mEditor.setText(text);
            }
        }
    }

    /**
     * Same change check as setEditorText. A stored hint is applied in setupEditorView if the
     * editor does not exist yet.
     */
    public void setEditorHint(CharSequence hint) {
        if ((hint == null && mEditorHintText != null)
                || hint != null && !hint.equals(mEditorHintText)) {
            mEditorHintText = hint;
            if (mEditor != null) {
                mEditor.setHint(hint);
            }
        }
    }

    /**
     * Shows the prompt line only for non-empty text, so an empty string hides it just like null.
     * Either way the bottom spacer is re-evaluated, because it is visible only when both prompt
     * and error are empty.
     */
    public void setEditorPromptMessage(CharSequence message) {
        if ((message == null && mEditorPromptText != null)
                || message != null && !message.equals(mEditorPromptText)) {
            mEditorPromptText = message;
            if (mEditorPrompt != null) {
                mEditorPrompt.setText(mEditorPromptText);
                if (mEditorPromptText != null && mEditorPromptText.length() > 0) {
                    mEditorPrompt.setVisibility(View.VISIBLE);
                } else {
                    mEditorPrompt.setVisibility(View.GONE);
                }
            }
            showEditorBottomViewIfNeeded();
        }
    }

    /**
     * Uses the same change check as the other editor setters. Once the error view exists,
     * setEditorErrorMessageInner toggles the line and the background and schedules the auto-clear;
     * the spacer is re-evaluated in every case.
     */
    public void setEditorErrorMessage(CharSequence message) {
        if ((message == null && mEditorErrorText != null)
                || message != null && !message.equals(mEditorErrorText)) {
            mEditorErrorText = message;
            if (mEditorError != null) {
                setEditorErrorMessageInner();
            }
            showEditorBottomViewIfNeeded();
        }
    }

    /**
     * Compares by identity, so passing the current watcher again returns early and it is not added
     * to the editor a second time.
     */
    public void setEditorTextWatcher(TextWatcher watcher) {
        if (mEditorWatcher == watcher) {
            return;
        }

        mEditorWatcher = watcher;
        if (mEditor != null) {
            mEditor.addTextChangedListener(mEditorWatcher);
        }
    }

    /**
     * A null or empty message hides the checkbox and gives the scroll view both margins. A
     * non-empty one shows it and keeps only the top margin. The checked state is recorded only
     * when a message is present, and the views are touched only after setupWarningView has found
     * the checkbox.
     */
    public void setCheckMessage(CharSequence checkMessage, boolean isChecked) {
        mCheckMessage = checkMessage;
        if (mCheckMessage != null && mCheckMessage.length() > 0) {
            if (mIsChecked != isChecked) {
                mIsChecked = isChecked;
            }

            if (mCheckBox != null) {
                mCheckBox.setText(mCheckMessage);
                if (mCheckBox.isChecked() != mIsChecked) {
                    mCheckBox.setChecked(mIsChecked);
                }
                mCheckBox.setVisibility(View.VISIBLE);
                setScrollViewVerticalMargins(true, false);
            }
        } else {
            if (mCheckBox != null) {
                mCheckBox.setVisibility(View.GONE);
                setScrollViewVerticalMargins(true, true);
            }
        }
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        if (mOnCheckedListener != listener) {
            mOnCheckedListener = listener;
            if (mCheckBox != null) {
                mCheckBox.setOnCheckedChangeListener(mOnCheckedListener);
            }
        }
    }

    /**
     * Clears mIconId, because setupIconView prefers a non-zero id over the drawable. The hint
     * argument becomes the icon message here, and the hint line shows whatever mIconHint already
     * holds.
     */
    public void setIcon(Drawable icon, CharSequence hint) {
        mIcon = icon;
        mIconId = 0;
        mIconMessage = hint;
        if (mIconView != null) {
            mIconView.setImageDrawable(icon);
            if (mIconMessage != null && mIconMessage.length() > 0) {
                mIconMessageView.setText(mIconMessage);
                mIconMessageView.setVisibility(View.VISIBLE);
            } else {
                mIconMessageView.setVisibility(View.GONE);
            }

            if (mIconHint != null && mIconHint.length() > 0) {
                mIconHintView.setText(mIconHint);
                mIconHintView.setVisibility(View.VISIBLE);
            } else {
                mIconHintView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Clears the drawable so the id is what gets used. Passing 0 hides an existing icon view, and
     * with mIcon also null, setupWarningView will skip the icon panel.
     */
    public void setIcon(int iconId) {
        mIcon = null;
        mIconId = iconId;
        if (mIconView != null) {
            if (iconId != 0) {
                mIconView.setVisibility(View.VISIBLE);
                mIconView.setImageResource(iconId);
            } else {
                mIconView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Unlike the two-argument form, this one also replaces mIconHint with sub before refreshing
     * the views.
     */
    public void setIcon(Drawable icon, CharSequence hint, CharSequence sub) {
        mIcon = icon;
        mIconId = 0;
        mIconMessage = hint;
        mIconHint = sub;
        if (mIconView != null) {
            mIconView.setImageDrawable(icon);
            if (mIconMessage != null && mIconMessage.length() > 0) {
                mIconMessageView.setText(mIconMessage);
                mIconMessageView.setVisibility(View.VISIBLE);
            } else {
                mIconMessageView.setVisibility(View.GONE);
            }

            if (mIconHint != null && mIconHint.length() > 0) {
                mIconHintView.setText(mIconHint);
                mIconHintView.setVisibility(View.VISIBLE);
            } else {
                mIconHintView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Kept by reference and read when setupPermissionView builds the groups.
     */
    public void setGroupList(List<GroupItem> list) {
        mGroupList = list;
    }

    public void setDescriptionItem(ClickableItem item) {
        mDescriptionItem = item;
    }

    public void onShow() {
    }

    /**
     * Cancels a pending error auto-clear. Nothing happens if the editor was never inflated.
     */
    public void onDismiss() {
        if (mEditor != null) {
            mEditor.removeCallbacks(mRevertEditorErrorState);
        }
    }

    /**
     * Runs the base setup first, then builds the view for mType. When that yields a view, it
     * replaces whatever the panel holds. Without one, the panel hides unless a list exists.
     */
    @Override
    protected void setupContent(ViewGroup contentPanel) {
        super.setupContent(contentPanel);

        // The window layout must contain parentPanel with an android.R.id.empty child. A null from
        // either lookup would throw here.
        final View emptySpace = mWindow.findViewById(R.id.parentPanel).findViewById(android.R.id.empty);
        boolean shouldShowEmptySpace = true;

        //Setup View if exists for customized
        View contentView = null;

        // 0: warning, 1: information, 2: editor, 3: permission
        switch(mType) {
            case 0:
                contentView = setupWarningView(contentPanel);
                break;
            case 1:
                contentView = setupInformationView(contentPanel);
                break;
            case 2:
                contentView = setupEditorView(contentPanel);
                break;
            case 3:
                contentView = setupPermissionView(contentPanel);
                break;
        }
        if (contentView != null) {
            contentPanel.removeAllViews();
            contentPanel.addView(contentView);
            contentPanel.setVisibility(View.VISIBLE);
            shouldShowEmptySpace = false;
        } else if (mListView == null) {
            contentPanel.setVisibility(View.GONE);
            shouldShowEmptySpace = !TextUtils.isEmpty(mTitle);
        } else {
            shouldShowEmptySpace = false;
        }

        // mShowEmptySpace can only veto the spacer, never force it on.
        if (shouldShowEmptySpace && mShowEmptySpace) {
            emptySpace.setVisibility(View.VISIBLE);
        } else {
            emptySpace.setVisibility(View.GONE);
        }
    }

    /**
     * Center dialogs use their own cap. Otherwise the base controller's value is used.
     */
    @Override
    public int getAllowedMaxHeight() {
        return mIsDialogCenter ? mCenterDialogMaxHeight : super.getAllowedMaxHeight();
    }

    @Override
    public int getAllowedMaxHorizontalHeight() {
        return mIsDialogCenter ? mCenterDialogMaxHorizontalHeight : super.getAllowedMaxHorizontalHeight();
    }

    /**
     * Reads DEVICE_PROVISIONED with a default of 0, so a missing setting counts as not
     * provisioned.
     */
    private boolean isDeviceProvisioned() {
        return Settings.Global.getInt(
                mContext.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 0) == 1;
    }

    /**
     * Only a custom view with no message and no list, on a provisioned device, gets the height
     * listener. On each layout pass the listener measures the title and button bar and derives the
     * custom view's budget. It then pins the window height to the cap or lets it wrap.
     */
    @Override
    protected void setupCustomContent(ViewGroup contentPanel) {
        super.setupCustomContent(contentPanel);
        if (mCustomView != null && mMessage == null && mListView == null && isDeviceProvisioned()) {
            final WindowManager.LayoutParams params = mWindow.getAttributes();
            final View buttonPanel = mWindow.findViewById(R.id.parentPanel).findViewById(R.id.buttonPanel);
            mCustomView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                        int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (mTitleView != null) {
                        mTitleHeight = mTitleView.getMeasuredHeight();
                    }
                    if (buttonPanel != null) {
                        mButtonHeight = buttonPanel.getMeasuredHeight();
                    }

                    int maxHeight = mIsHorizontal ? mMaxHorizontalHeight : mMaxHeight;
                    // For example, a cap of 1000 with extra space 40, title 120, divider 2 and
                    // buttons 150 leaves 1000 - 40 - 120 - (2 + 150) = 688 pixels. The button
                    // terms drop out when mBtnCount is 0.
                    mCustomMaxHeight = maxHeight - mExtraSpaceHeight - (mTitleView != null ? mTitleHeight : 0)
                            - (mBtnCount != 0 ? mButtonBarDividerHeight + mButtonHeight : 0);
                    // The decor height is checked first, so an oversize window is capped even when
                    // the custom view itself is small. Wrap-content is restored only when the
                    // custom view is under its budget; otherwise the current height is left
                    // unchanged.
                    if (mWindow.getDecorView().getHeight() > maxHeight) {
                        params.height = maxHeight;
                        mWindow.setAttributes(params);
                    } else {
                        if (mCustomView.getMeasuredHeight() < mCustomMaxHeight) {
                            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            mWindow.setAttributes(params);
                        }
                    }
                }
            });
        }
    }

    /**
     * Joins the paired arrays into one newline-separated text in a single TextView. With titles,
     * each line is title, separator, space and message, and the message part is added only if
     * messages exist; without titles, messages are listed alone. For titles {A, B} and messages
     * {1, 2}, the lines read "A<sep> 1" and "B<sep> 2". Returns null when both arrays are null or
     * empty.
     */
    private View setupInformationView(ViewGroup contentPanel) {
        boolean shouldCreate = false;
        boolean hasTitle = false;
        boolean hasMessage = false;
        if (mItemsTitle != null && mItemsTitle.length > 0) {
            shouldCreate = true;
            hasTitle = true;
        }
        if (mItemsMessage != null && mItemsMessage.length > 0) {
            shouldCreate = true;
            hasMessage = true;
        }
        if (!shouldCreate) {
            return null;
        }

        View detailInfoView = null;
        // A layout id of 0 or less leaves the result null, so setupContent falls back to the base
        // content.
        if (mInfoLayout > 0) {
            detailInfoView = mInflater.inflate(mInfoLayout, contentPanel, false);
            TextView messageView = detailInfoView.findViewById(R.id.message);
            StringBuilder builder = new StringBuilder();
            if (hasTitle) {
                for (int i = 0; i < mItemsTitle.length; i++) {
                    builder.append(mItemsTitle[i]);
                    // When both arrays are present, mItemsMessage is indexed by the title index,
                    // so it needs at least as many entries as mItemsTitle.
                    if (hasMessage) {
                        builder.append(CHAR_SEPARATOR).append(" ").append(mItemsMessage[i]);
                    }
                    if (i != mItemsTitle.length - 1) {
                        builder.append("\n");
                    }
                }
            } else {
                for (int i = 0; i < mItemsMessage.length; i++) {
                    builder.append(mItemsMessage[i]);
                    if (i != mItemsMessage.length - 1) {
                        builder.append("\n");
                    }
                }
            }
            messageView.setText(builder.toString());

            detailInfoView.setId(0x00001001);
        }

        return detailInfoView;
    }

    /**
     * Picks the error or normal drawable for the editor. Does nothing before the editor is
     * inflated.
     */
    private void setEditorBackground(boolean error) {
        if (mEditor != null) {
            if (error) {
                mEditor.setBackground(mEditorErrorBg);
            } else {
                mEditor.setBackground(mEditorBg);
            }
        }
    }

    /**
     * Runs only once mEditorError exists, and it also uses mEditor; setupEditorView finds both.
     * Non-empty text shows the line, switches to the error background and restarts the two-second
     * timer, so each new error gets the full delay. Null or empty text hides the line and restores
     * the normal background.
     */
    private void setEditorErrorMessageInner() {
        mEditorError.setText(mEditorErrorText);
        if (mEditorErrorText != null && mEditorErrorText.length() > 0) {
            mEditorError.setVisibility(View.VISIBLE);
            setEditorBackground(true);
            // Set a delayed runnable to clear error message, replacing one still pending.
            mEditor.removeCallbacks(mRevertEditorErrorState);
            mEditor.postDelayed(mRevertEditorErrorState, 2000);
        } else {
            mEditorError.setVisibility(View.GONE);
            setEditorBackground(false);
        }
    }

    /**
     * The spacer and the two message lines never show at the same time: the spacer appears only
     * when both prompt and error are empty.
     */
    private void showEditorBottomViewIfNeeded() {
        if (mEditorBottomSpace != null) {
            if ((mEditorPromptText == null || mEditorPromptText.length() == 0)
                    && (mEditorErrorText == null || mEditorErrorText.length() == 0)) {
                mEditorBottomSpace.setVisibility(View.VISIBLE);
            } else {
                mEditorBottomSpace.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Removes FLAG_ALT_FOCUSABLE_IM and sets SOFT_INPUT_ADJUST_RESIZE before inflating, so the
     * editor can take input-method focus and the window resizes around the keyboard. It then
     * inflates the editor layout and replays the values stored before the views existed.
     */
    private View setupEditorView(ViewGroup contentPanel) {
        View editorView = null;
        if (mEditorLayout > 0) {
            mWindow.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            mWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

            editorView = mInflater.inflate(mEditorLayout, contentPanel, false);
            mEditor = editorView.findViewById(android.R.id.edit);
            mEditorPrompt = editorView.findViewById(android.R.id.hint);
            mEditorError = editorView.findViewById(android.R.id.message);
            mEditorBottomSpace = editorView.findViewById(android.R.id.empty);

            // Null text or hint is skipped, which leaves the layout's own values in place.
            if (mEditorText != null) {
                mEditor.setText(mEditorText);
            }
            if (mEditorHintText != null) {
                mEditor.setHint(mEditorHintText);
            }
            if (mEditorWatcher != null) {
                mEditor.addTextChangedListener(mEditorWatcher);
            }

            // Same visibility rule as setEditorPromptMessage: only non-empty prompt text is shown.
            if (mEditorPromptText != null && mEditorPromptText.length() > 0) {
                mEditorPrompt.setText(mEditorPromptText);
                mEditorPrompt.setVisibility(View.VISIBLE);
            } else {
                mEditorPrompt.setVisibility(View.GONE);
            }
            // Runs even with no error, so the editor starts with the normal background and a
            // hidden error line.
            setEditorErrorMessageInner();
        }
        return editorView;
    }

    /**
     * Fills the warning layout in priority order: a plain message first, otherwise paired items if
     * both arrays are non-empty, otherwise the icon panel, so at most one of these is used. The
     * checkbox is handled on its own. Returns null when none of message, paired items, icon or
     * checkbox applies. When a checkbox is shown, a layout listener caps the scroll view so the
     * content, checkbox, title and buttons fit under the height limit.
     */
    private View setupWarningView(ViewGroup contentPanel) {
        View warningView = null;
        if (mWarningLayout > 0) {
            warningView = mInflater.inflate(mWarningLayout, contentPanel, false);
            mScrollView = warningView.findViewById(R.id.scrollView);
            mMessageView = warningView.findViewById(R.id.message);

            boolean showView = false;
            boolean iconShown = false;
            if (mMessage != null && mMessage.length() > 0) {
                mMessageView.setText(mMessage);
                adjustTextAlignment(mMessageView, mMessage, TEXTVIEW_MAX_WIDTH);
                mMessageView.setVisibility(View.VISIBLE);
                showView = true;
                customizeTextViewLineFeed(mMessageView);
            } else {
                mMessageView.setVisibility(View.GONE);

                // The unused message view is removed from the scroll content before paired items
                // or the icon panel are inserted into it.
                ViewGroup scrollContentPanel = warningView.findViewById(R.id.contentPanel);
                scrollContentPanel.removeView(mMessageView);
                if (mItemsTitle != null && mItemsTitle.length > 0
                        && mItemsMessage != null && mItemsMessage.length > 0) {
                    setupPairedItemView(scrollContentPanel);
                    showView = true;
                } else if (mIcon != null || mIconId != 0) {
                    setupIconView(scrollContentPanel);
                    iconShown = true;
                    showView = true;

                    // The icon panel starts with no scroll-view margins. The checkbox branch below
                    // may set them again.
                    setScrollViewVerticalMargins(false, false);
                }
            }

            mCheckBox = warningView.findViewById(android.R.id.checkbox);
            if (mCheckMessage != null && mCheckMessage.length() > 0) {
                mCheckBox.setText(mCheckMessage);
                mCheckBox.setChecked(mIsChecked);
                if (mOnCheckedListener != null) {
                    mCheckBox.setOnCheckedChangeListener(mOnCheckedListener);
                }
                mCheckBox.setVisibility(View.VISIBLE);

                // With other content, the scroll view keeps only a top margin. A checkbox alone
                // gets no margins and also suppresses the empty spacer in setupContent.
                if (showView) {
                    setScrollViewVerticalMargins(true, false);
                } else {
                    mShowEmptySpace = false;
                    setScrollViewVerticalMargins(false, false);
                }
                showView = true;
            } else {
                mCheckBox.setVisibility(View.GONE);
                // Keeps the zero margins set for the icon panel. Otherwise the scroll view gets
                // both margins.
                if (!iconShown) {
                    setScrollViewVerticalMargins(true, true);
                }
            }

            if (!showView) {
                warningView = null;
            } else if (warningView != null && mScrollView != null) {
                // The height cap is needed only when a checkbox must also fit, so the listener is
                // added only then.
                if(mCheckMessage != null && mCheckMessage.length() > 0) {
                    final ViewGroup buttonPanel = mWindow.findViewById(R.id.buttonPanel);
                    final ViewGroup.LayoutParams p = mScrollView.getLayoutParams();
                    warningView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            if (mTitleView != null) {
                                mTitleHeight = mTitleView.getMeasuredHeight();
                            } else {
                                mTitleHeight = 0;
                            }

                            if (buttonPanel != null) {
                                // The divider height is folded into the button height here, so the
                                // formula below does not subtract it separately.
                                mButtonHeight = buttonPanel.getMeasuredHeight() + mButtonBarDividerHeight;
                            } else {
                                mButtonHeight = 0;
                            }

                            if (mCheckBox != null) {
                                mCheckBoxHeight = mCheckBox.getMeasuredHeight();
                                // Raising a small measured height to the default keeps the cap
                                // from growing when the checkbox has not been measured to full
                                // size.
                                if (mCheckBoxHeight < DEFAULT_CHECKBOX_HEIGHT) {
                                    mCheckBoxHeight = DEFAULT_CHECKBOX_HEIGHT;
                                }

                                ViewGroup.MarginLayoutParams checkBoxParams = (ViewGroup.MarginLayoutParams) mCheckBox.getLayoutParams();
                                mCheckBoxHeight+=checkBoxParams.topMargin + checkBoxParams.bottomMargin;
                            }

                            int availableMaxHeight = mWindow.getDecorView().getMeasuredHeight();
                            int maxHeight = mIsHorizontal ? mMaxHorizontalHeight : mMaxHeight;
                            // The cast assumes the scroll view's layout params carry margins, as
                            // the LinearLayout cast in setScrollViewVerticalMargins also requires.
                            int totalMargin = ((ViewGroup.MarginLayoutParams) p).topMargin
                                    + ((ViewGroup.MarginLayoutParams) p).bottomMargin;
                            // Uses the smaller of the decor height and the cap. For example, decor
                            // 1500, cap 1000, checkbox 80, title 120, buttons 160 and margins 40
                            // give 1000 - 80 - 120 - 160 - 40 = 600. A decor of 900 would be used
                            // in place of the cap.
                            if (availableMaxHeight > maxHeight) {
                                mWarningMaxHeight = maxHeight - mCheckBoxHeight - mTitleHeight - mButtonHeight
                                        - totalMargin;
                            } else {
                                mWarningMaxHeight = availableMaxHeight - mCheckBoxHeight - mTitleHeight - mButtonHeight
                                        - totalMargin;
                            }

                            // Cap the scroll view's height when its first child is taller than the space left.
                            if (mWarningMaxHeight != 0 && p.height != mWarningMaxHeight &&
                                    mScrollView.getChildAt(0).getHeight() > mWarningMaxHeight) {
                                // Setting layout params triggers another layout pass and so
                                // another call to this listener. The p.height check stops the loop
                                // once the cap is in place.
                                p.height = mWarningMaxHeight;
                                mScrollView.setLayoutParams(p);
                            }
                        }
                    });
                }
            }
        }
        return warningView;
    }

    /**
     * Inflates one permission entry (title, message, optional icon) into a group's item panel.
     * Landscape uses the horizontal padding dimension; portrait uses the regular padding plus a
     * bottom margin under the title. Only the final entry of the whole list gets zero bottom
     * padding.
     */
    private void addItem2Group(ViewGroup parent, LinearLayout.LayoutParams params,
            GroupItem.Item item, boolean isInLandscape, boolean isLastItem) {
        int paddingBottom;
        View child = mInflater.inflate(mGroupItemLayout, parent, false);
        TextView textView = child.findViewById(R.id.alertTitle);
        textView.setText(item.mTitle);

        if (isInLandscape) {
            paddingBottom = mContext.getResources().getDimensionPixelSize(
                    R.dimen.message_dialog_paired_item_vertical_padding_horizontal);
        } else {
            paddingBottom = mContext.getResources().getDimensionPixelSize(
                    R.dimen.message_dialog_paired_item_vertical_padding);
            LinearLayout.LayoutParams lp =
                    (LinearLayout.LayoutParams) textView.getLayoutParams();
            lp.bottomMargin = mContext.getResources().getDimensionPixelSize(
                    R.dimen.message_dialog_group_item_title_bottom_padding);
            textView.setLayoutParams(lp);
        }

        textView = child.findViewById(R.id.message);
        textView.setText(item.mMessage);

        ImageView imageView = child.findViewById(R.id.icon);
        if (item.mIcon != null) {
            // Rasterizes the drawable at its intrinsic size. Bitmap.createBitmap rejects zero or
            // negative sizes, so the icon needs a positive intrinsic width and height.
            Bitmap bitmap = Bitmap.createBitmap(item.mIcon.getIntrinsicWidth(),
                                                item.mIcon.getIntrinsicHeight(),
                                                Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bitmap);
            item.mIcon.setBounds(0, 0, c.getWidth(), c.getHeight());
            item.mIcon.draw(c);
            imageView.setImageBitmap(bitmap);
            imageView.setVisibility(View.VISIBLE);
            // Detaches the bitmap from the canvas after drawing. The ImageView keeps its own
            // reference to the bitmap.
            c.setBitmap(null);
        } else {
            imageView.setVisibility(View.GONE);
        }

        if (isLastItem) {
            child.setPadding(child.getPaddingLeft(), child.getPaddingTop(), child.getPaddingRight(), 0);
        } else {
            child.setPadding(child.getPaddingLeft(), child.getPaddingTop(), child.getPaddingRight(), paddingBottom);
        }

        parent.addView(child, params);
    }

    /**
     * Builds one group layout per GroupItem, each with an optional title and its entries from
     * addItem2Group. A divider shows between groups and is hidden after the last. The description
     * below gets clickable styling for each listed fragment found in its text. Returns null only
     * when the layout id is not positive; empty groups still yield the inflated view.
     */
    private View setupPermissionView(ViewGroup contentPanel) {
        View permissionView = null;
        if (mPermissionLayout > 0) {
            boolean isInLandscape = isInLandscape();
            permissionView = mInflater.inflate(mPermissionLayout, contentPanel, false);
            mPermissionPanel = permissionView;

            LinearLayout parentPanel = permissionView.findViewById(R.id.contentPanel);
            TextView descriptionView = permissionView.findViewById(R.id.message);
            if (parentPanel != null) {
                if (mGroupList != null && mGroupList.size() > 0) {
                    LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
                                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                    for (int i = 0; i < mGroupList.size(); i++) {
                        GroupItem item = mGroupList.get(i);
                        boolean lastGroupItem = (i == mGroupList.size() - 1);
                        LinearLayout layout =
                                (LinearLayout) mInflater.inflate(R.layout.message_dialog_group,
                                                                 parentPanel,
                                                                 false);
                        if (layout != null) {
                            if (!TextUtils.isEmpty(item.mTitle)) {
                                TextView groupTitle = layout.findViewById(R.id.groupTitle);
                                if (groupTitle != null) {
                                    groupTitle.setText(item.mTitle);
                                }
                            }

                            if (item.mItemList != null && item.mItemList.size() > 0) {
                                LinearLayout itemParentPanel = layout.findViewById(R.id.parentPanel);
                                if (itemParentPanel != null) {
                                    for (int j = 0; j < item.mItemList.size(); j++) {
                                        // With two groups of 3 and 2 entries, only the second
                                        // entry of the second group counts as last. The final
                                        // entry of the first group keeps its bottom padding and is
                                        // followed by a visible divider.
                                        boolean lastItem = lastGroupItem && (j == item.mItemList.size() - 1);
                                        addItem2Group(itemParentPanel, ll, item.mItemList.get(j), isInLandscape,
                                                      lastItem);
                                    }
                                }
                            }

                            View divider = layout.findViewById(R.id.divider);
                            if (divider != null) {
                                if (lastGroupItem) {
                                    divider.setVisibility(View.GONE);
                                } else {
                                    LinearLayout.LayoutParams lp =
                                            (LinearLayout.LayoutParams) divider.getLayoutParams();
                                    // The divider's bottom margin uses the same landscape or
                                    // portrait padding as the entries, so spacing stays even
                                    // across group boundaries.
                                    lp.bottomMargin = isInLandscape ?
                                              mContext.getResources()
                                                      .getDimensionPixelSize(R.dimen.message_dialog_paired_item_vertical_padding_horizontal)
                                            : mContext.getResources()
                                                      .getDimensionPixelSize(R.dimen.message_dialog_paired_item_vertical_padding);
                                    divider.setLayoutParams(lp);
                                    divider.setVisibility(View.VISIBLE);
                                }
                            }
                            parentPanel.addView(layout, ll);
                        }
                    }
                }
            }

            final int verticalPadding;
            if (descriptionView != null) {
                if (isInLandscape) {
                    verticalPadding = mContext.getResources().getDimensionPixelSize(
                            R.dimen.message_dialog_permission_description_vertical_padding_horizontal);
                } else {
                    verticalPadding = mContext.getResources().getDimensionPixelSize(
                            R.dimen.message_dialog_permission_description_vertical_padding);
                }
                if (mDescriptionItem != null) {
                    if (mDescriptionItem.mClickableTexts != null && mDescriptionItem.mClickableTexts.length > 0) {
                        int highlightColor = mContext.getColor(R.color.message_dialog_description_clickable_text_color);
                        String messageStr = String.valueOf(mDescriptionItem.mText);
                        SpannableString spannable = new SpannableString(messageStr);
                        for (CharSequence text : mDescriptionItem.mClickableTexts) {
                            // Only the first occurrence is marked. The checks skip fragments that
                            // are not found and empty ones, since index < index + length fails
                            // when length is 0. For "Allow access. Learn more" and "Learn more",
                            // index is 14 and length 10, so the spans cover 14 to 24.
                            int index = messageStr.indexOf(String.valueOf(text));
                            int length = text.length();
                            if (index > -1 && index < spannable.length()
                                    && index + length <= spannable.length()
                                    && index < index + length) {
                                spannable.setSpan(new UnderlineSpan(), index, index + length,
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                spannable.setSpan(new TextClickableSpan(mDescriptionItem.mText, text, null),
                                                  index, index + length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                spannable.setSpan(new ForegroundColorSpan(highlightColor),
                                        index, index + length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                        }
                        // The item's mText now holds the styled text, so the object passed in by
                        // the caller is changed too.
                        mDescriptionItem.mText = spannable;
                    }

                    descriptionView.setText(mDescriptionItem.mText);
                    // LinkMovementMethod routes touches to the clickable spans, and a transparent
                    // highlight hides the pressed-selection colour.
                    descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
                    descriptionView.setHighlightColor(Color.TRANSPARENT);
                    descriptionView.setPadding(descriptionView.getPaddingLeft(),
                            verticalPadding,
                            descriptionView.getPaddingRight(),
                            verticalPadding);
                    descriptionView.setVisibility(View.VISIBLE);
                } else {
                    descriptionView.setVisibility(View.GONE);
                    ScrollView scrollView = permissionView.findViewById(R.id.scrollView);
                    LinearLayout.LayoutParams svParams = (LinearLayout.LayoutParams) scrollView.getLayoutParams();
                    // The description's vertical padding moves to the scroll view's bottom margin
                    // instead. The params object is changed in place before the view is attached.
                    svParams.bottomMargin = verticalPadding;
                }
            }
        }
        return permissionView;
    }

    /**
     * Returns true when a negative button label exists. If both the listener and mHandler are set,
     * it first posts BUTTON_NEGATIVE with that listener to mHandler. Without a label it returns
     * false and posts nothing.
     */
    public boolean shouldCancelDialog() {
        //Perform to cancel if the negative button exists
        if (!TextUtils.isEmpty(mButtonNegativeText)) {
            if (mNegativeButtonListener != null && mHandler != null) {
                mHandler.obtainMessage(DialogInterface.BUTTON_NEGATIVE, mNegativeButtonListener)
                        .sendToTarget();
            }
            return true;
        }
        return false;
    }

    public int getAllowedHorizontalMaxWidth() {
        return mHorizontalMaxWidth;
    }

    /**
     * Inserts at position index rather than appending, so the items fill the first positions ahead
     * of whatever the scroll content already holds. The last item gets zero padding on every side.
     */
    private void addPairedItemToPanel(ViewGroup parent, int resId, LinearLayout.LayoutParams params,
            CharSequence title, CharSequence message, int index, int count) {
        View detailPanel = mInflater.inflate(resId, parent, false);

        TextView textView = detailPanel.findViewById(R.id.alertTitle);
        textView.setText(title);

        textView = detailPanel.findViewById(R.id.message);
        textView.setText(message);

        if (index == count - 1) {
            detailPanel.setPadding(0, 0, 0, 0);
        }

        parent.addView(detailPanel, index, params);
    }

    /**
     * Starts from -1, so an unknown highlight value or a non-positive layout id returns before
     * anything is added. The count is mItemsTitle.length, and mItemsMessage is read at the same
     * indexes, so it needs at least that many entries.
     */
    private void setupPairedItemView(ViewGroup parent) {
        int resId = -1;
        // 1 highlights the title, 2 highlights the message
        if (mItemsHighlight == 1) {
            resId = mPairedItemHTitleLayout;
        } else if (mItemsHighlight == 2) {
            resId = mPairedItemHMessageLayout;
        }

        if (resId <= 0) {
            return;
        }

        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        int count = mItemsTitle.length;

        for (int i = 0; i < count; i++) {
            addPairedItemToPanel(parent, resId, ll, mItemsTitle[i], mItemsMessage[i], i, count);
        }
    }

    /**
     * Inflates the icon panel and keeps its views in fields so the setIcon overloads can update
     * them later. An id wins over a drawable. With neither, the icon is hidden and its padding is
     * copied onto the message view. The panel is inserted at index 0, so it comes first in the
     * scroll content.
     */
    private void setupIconView(ViewGroup parent) {
        View iconView = mInflater.inflate(mIconLayout, parent, false);
        mIconView = iconView.findViewById(R.id.icon);
        mIconMessageView = iconView.findViewById(R.id.message);
        mIconHintView= iconView.findViewById(R.id.iconHint);

        if (mIconId != 0) {
            mIconView.setImageResource(mIconId);
        } else if (mIcon != null) {
            mIconView.setImageDrawable(mIcon);
        } else {
            mIconMessageView.setPadding(mIconView.getPaddingLeft(), mIconView.getPaddingTop(),
                                        mIconView.getPaddingRight(), mIconView.getPaddingBottom());
            mIconView.setVisibility(View.GONE);
        }

        if (mIconMessage != null && mIconMessage.length() > 0) {
            mIconMessageView.setText(mIconMessage);
            mIconMessageView.setVisibility(View.VISIBLE);
        } else {
            mIconMessageView.setVisibility(View.GONE);
        }

        if (mIconHint != null && mIconHint.length() > 0) {
            mIconHintView.setText(mIconHint);
            mIconHintView.setVisibility(View.VISIBLE);
        } else {
            mIconHintView.setVisibility(View.GONE);
        }
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        parent.addView(iconView, 0, ll);
    }

    /**
     * Replaces all four margins, and left and right always become 0. Does nothing until
     * setupWarningView assigns mScrollView. The cast requires LinearLayout params.
     */
    private void setScrollViewVerticalMargins(boolean showTop, boolean showBottom) {
        //Set the functional margin for ScrollView
        if (mScrollView != null) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mScrollView.getLayoutParams();
            lp.setMargins(0, showTop ? TEXTVIEW_VERTICAL_MARGIN : 0, 0, showBottom ? TEXTVIEW_VERTICAL_MARGIN : 0);
            mScrollView.setLayoutParams(lp);
        }
    }

    /**
     * Holds the settings before a controller exists. apply() passes them through the public
     * setters, so the setters' change checks and view updates hold here too.
     */
    public static class MessageParams extends DialogParams {
        public int mType;

        public CharSequence mEditorText;
        public CharSequence mEditorHint;
        public CharSequence mEditorPrompt;
        public CharSequence mEditorError;
        public TextWatcher mEditorWatcher;

        public CharSequence mCheckMessage;
        public boolean mIsChecked;

        public int mItemHighlight;
        public CharSequence[] mItemsTitle;
        public CharSequence[] mItemsMessage;
        public List<GroupItem> mGroupList;
        /**
         * Created up front so apply() can read mText without a null check. It reaches the
         * controller only when that text is non-empty.
         */
        public ClickableItem mDescriptionItem = new ClickableItem();

        public int mIconId;
        public Drawable mIcon;
        public CharSequence mIconMessage;
        public CharSequence mIconHint;

        public boolean mIsDialogCenter;

        public CompoundButton.OnCheckedChangeListener mCheckBoxListener;

        public MessageParams(Context context) {
            super(context);
        }

        /**
         * Apply the held parameters to the dialog controller
         * @param controller The controller of MessageDialog
         */
        public void apply(MessageController controller) {
            // Every editor and checkbox setter is called even for null values, so null or
            // unchanged fields here clear or keep the controller's state by the setters' own
            // rules.
            super.apply(controller);
            controller.setType(mType);
            controller.setPairedItems(mItemsTitle, mItemsMessage, mItemHighlight);
            controller.setGroupList(mGroupList);
            if (!TextUtils.isEmpty(mDescriptionItem.mText)) {
                controller.setDescriptionItem(mDescriptionItem);
            }
            controller.setEditorText(mEditorText);
            controller.setEditorHint(mEditorHint);
            controller.setEditorPromptMessage(mEditorPrompt);
            controller.setEditorErrorMessage(mEditorError);
            controller.setEditorTextWatcher(mEditorWatcher);
            controller.setCheckMessage(mCheckMessage, mIsChecked);
            controller.setOnCheckedChangeListener(mCheckBoxListener);
            controller.setDialogCenter(mIsDialogCenter);
            // A non-zero id wins over a drawable. The three-argument setIcon is used only when
            // mIconHint is non-null, and with neither id nor drawable no setIcon runs.
            if (mIconId != 0) {
                controller.setIcon(mIconId);
            } else if (mIcon != null) {
                if (mIconHint != null) {
                    controller.setIcon(mIcon, mIconMessage, mIconHint);
                } else {
                    controller.setIcon(mIcon, mIconMessage);
                }
            }
        }

        /**
         * A second group with an existing id is ignored, so the first title for that id is kept.
         * Groups keep insertion order, which is the order setupPermissionView displays them in.
         */
        public void addGroup(CharSequence title, int id) {
            if (mGroupList == null) {
                mGroupList = new ArrayList<GroupItem>();
            }

            boolean exists = false;
            for (GroupItem groupItem : mGroupList) {
                if (groupItem.mGroupId == id) {
                    exists = true;
                    break;
                }
            }

            if (!exists) {
                mGroupList.add(new GroupItem(title, id));
            }
        }

        /**
         * Items for an unknown group id, or added before any addGroup call, are dropped without
         * error. Only the first group with the id is matched, and addGroup keeps ids unique.
         */
        public void addItemToGroup(int groupId, CharSequence title, CharSequence message, Drawable icon) {
            if (mGroupList == null) {
                return;
            }

            for (GroupItem g : mGroupList) {
                if (g.mGroupId == groupId) {
                    g.addItem(title, message, icon);
                    break;
                }
            }
        }
    }

    /**
     * mItemList stays null until the first addItem. setupPermissionView then skips the entry loop
     * for that group.
     */
    private static class GroupItem {
        public CharSequence mTitle;
        public List<Item> mItemList;
        public int mGroupId;

        public GroupItem(CharSequence title, int id) {
            mTitle = title;
            mGroupId = id;
        }

        public void addItem(CharSequence title, CharSequence message, Drawable icon) {
            if (mItemList == null) {
                mItemList = new ArrayList<Item>();
            }
            mItemList.add(new Item(title, message, icon));
        }

        private class Item {
            public CharSequence mTitle;
            public CharSequence mMessage;
            public Drawable mIcon;

            public Item(CharSequence title, CharSequence message, Drawable icon) {
                mTitle = title;
                mMessage = message;
                mIcon = icon;
            }
        }
    }

    /**
     * On click, passes both the full description and the clicked fragment to the listener, when
     * one was given.
     */
    private class TextClickableSpan extends ClickableSpan {
        private CharSequence mText;
        private CharSequence mClickableText;
        private MessageDialog.OnDescriptionClickableTextListener mListener;

        public TextClickableSpan(CharSequence text, CharSequence clickableText,
                MessageDialog.OnDescriptionClickableTextListener listener) {
            mText = text;
            mClickableText = clickableText;
            mListener = listener;
        }

        @Override
        public void onClick(View widget) {
            if (mListener != null) {
                mListener.onClickableTextClicked(widget, mText, mClickableText);
            }
        }

        /**
         * Overrides the default link styling without calling super, so this span applies neither
         * the link colour nor an underline. The UnderlineSpan and ForegroundColorSpan are set
         * alongside it for that.
         */
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
        }
    }

    /**
     * mText is the full description. Each entry of mClickableTexts is matched against its first
     * occurrence in that text.
     */
    public static class ClickableItem {
        public CharSequence mText;
        public CharSequence[] mClickableTexts;
    }
}
