/*
 * Turns the fields filled by DialogParams.apply and by the caller into a laid-out dialog window.
 * The three resource ids must be set and apply must have run before installContent, because
 * installContent reads the stored title, list and button texts only once. The orientation watch
 * has three steps in order: prepareWatchOrientation creates the listener, watchScreenOrientation
 * records the current rotation and registers it, and stopWatchScreenOrientation unregisters it.
 * Without the first step, the other two do nothing.
 */
package com.syteza.internal.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Layout;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import zui.platform.R;

/**
 * Builds a zui dialog's window from mLayout: the title in alertTitle, the content in
 * contentPanel and the buttons in buttonPanel. A button click is posted to mHandler, which
 * calls the button's listener, and the dialog is dismissed.
 */
public class DialogController {
    protected final Context mContext;
    protected final DialogInterface mDialogInterface;
    protected final Window mWindow;
    protected final LayoutInflater mInflater;
    /**
     * Pixel width read once in the constructor, so a later configuration change does not update
     * it.
     */
    protected final int TEXTVIEW_MAX_WIDTH;

    /** Runs a button's listener, carried as msg.obj, with msg.what as the button. */
    protected final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            ((DialogInterface.OnClickListener) msg.obj).onClick(mDialogInterface, msg.what);
        }
    };

    /**
     * Resource ids that must be set before use. A zero mLayout makes installContent a no-op,
     * DialogParams builds item rows from mListItemLayout, and mVerticalBtnDividerId is inflated
     * only when both buttons show.
     */
    protected int mLayout;
    protected int mListItemLayout;
    protected int mVerticalBtnDividerId;

    protected CharSequence mTitle;
    protected TextView mTitleView;
    protected CharSequence mMessage;
    protected TextView mMessageView;
    protected View mCustomView;
    protected ListView mListView;
    protected ListAdapter mAdapter;

    /**
     * Count of visible buttons, 0 to 2, set only by installContent.
     */
    protected int mBtnCount;
    protected CharSequence mButtonPositiveText;
    protected DialogInterface.OnClickListener mPositiveButtonListener;
    protected CharSequence mButtonNegativeText;
    protected DialogInterface.OnClickListener mNegativeButtonListener;

    /**
     * Pixel limits read once and handed out by getAllowedMaxHeight and
     * getAllowedMaxHorizontalHeight.
     */
    private final int mMaxHeight;
    private final int mMaxHorizontalHeight;
    private DisplayManager.DisplayListener mOrientationListener;
    /**
     * Rotation last seen, so onDisplayChanged reshows the dialog only when the rotation value
     * really differs.
     */
    private int mRotation;

    public DialogController(Context context, DialogInterface di, Window window) {
        mContext = context;
        mDialogInterface = di;
        mWindow = window;
        mInflater = LayoutInflater.from(context);
        TEXTVIEW_MAX_WIDTH = context.getResources().getDimensionPixelSize(R.dimen.alert_dialog_message_view_width_zui);
        mMaxHeight = context.getResources().getDimensionPixelSize(R.dimen.alert_dialog_max_height_zui);
        mMaxHorizontalHeight = context.getResources().getDimensionPixelSize(R.dimen.alert_dialog_max_height_zui_horizontal);
    }

    /** Nothing when mLayout is 0: the dialog then sets its own content view. */
    public void installContent() {
        if (mLayout == 0) {
            return;
        }
        mWindow.setContentView(mLayout);
        // The view must be found before setTitle. That way a title stored earlier, while no view
        // existed, is now shown, or hidden when empty.
        mTitleView = mWindow.findViewById(R.id.alertTitle);
        setTitle(mTitle);
        ViewGroup contentPanel = mWindow.findViewById(R.id.contentPanel);
        // The list is added before the custom view, so when both exist the custom view follows the
        // list in contentPanel.
        setupContent(contentPanel);
        setupCustomContent(contentPanel);
        ViewGroup buttonPanel = mWindow.findViewById(R.id.buttonPanel);
        if (buttonPanel != null) {
            setupButtons(buttonPanel);
        }
    }

    protected void setupContent(ViewGroup contentPanel) {
        if (mListView != null) {
            contentPanel.addView(mListView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    protected void setupCustomContent(ViewGroup contentPanel) {
        if (mCustomView != null) {
            contentPanel.addView(mCustomView);
        }
    }

    private void setupButtons(ViewGroup buttonPanel) {
        // Each call returns 0 or 1, so the sum is the visible count. For example, with only
        // positive text the sum is 0 + 1 = 1: no divider is added and the panel stays visible.
        mBtnCount = setupButton(buttonPanel, android.R.id.button2, mButtonNegativeText,
                mNegativeButtonListener, DialogInterface.BUTTON_NEGATIVE)
                + setupButton(buttonPanel, android.R.id.button1, mButtonPositiveText,
                mPositiveButtonListener, DialogInterface.BUTTON_POSITIVE);
        if (mBtnCount == 2) {
            // Inserted at child index 1 of buttonPanel, which places it after the panel's first
            // child.
            buttonPanel.addView(mInflater.inflate(mVerticalBtnDividerId, buttonPanel, false), 1);
        } else if (mBtnCount == 0) {
            buttonPanel.setVisibility(View.GONE);
            // The separate button_divider view is hidden too, so no divider remains once the panel
            // is gone.
            mWindow.findViewById(R.id.button_divider).setVisibility(View.GONE);
        }
    }

    /** Returns 1 when the button is shown, 0 when it has no text and is hidden. */
    private int setupButton(ViewGroup buttonPanel, int id, CharSequence text,
            final DialogInterface.OnClickListener listener, final int which) {
        Button button = buttonPanel.findViewById(id);
        if (TextUtils.isEmpty(text)) {
            button.setVisibility(View.GONE);
            return 0;
        }
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener, the button only dismisses the dialog.
                if (listener != null) {
                    // The message is handled on a later pass of the main looper, so dismiss()
                    // below runs before the listener's onClick.
                    mHandler.obtainMessage(which, listener).sendToTarget();
                }
                mDialogInterface.dismiss();
            }
        });
        return 1;
    }

    public void setTitle(CharSequence title) {
        mTitle = title;
        if (mTitleView != null) {
            mTitleView.setText(title);
            // A null or empty title becomes GONE, so the title row takes no space.
            mTitleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        }
    }

    public ListView getListView() {
        return mListView;
    }

    public int getAllowedMaxHeight() {
        return mMaxHeight;
    }

    public int getAllowedMaxHorizontalHeight() {
        return mMaxHorizontalHeight;
    }

    /**
     * Returns false, so the key is never consumed here.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Returns false, so the key is never consumed here.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    protected boolean isInLandscape() {
        return mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** Centres a text that fits on one line of maxWidth; a longer one starts at the edge. */
    protected void adjustTextAlignment(TextView textView, CharSequence text, int maxWidth) {
        // Measured with the view's own paint. With maxWidth 600, a 450 px text is centred and a
        // 700 px text starts at the edge. text must not be null.
        int textWidth = (int) textView.getPaint().measureText(text, 0, text.length());
        textView.setGravity(textWidth <= maxWidth ? Gravity.CENTER_HORIZONTAL : Gravity.START);
    }

    /** Balances the lines of a wrapped message. */
    protected void customizeTextViewLineFeed(TextView textView) {
        textView.setBreakStrategy(Layout.BREAK_STRATEGY_BALANCED);
    }

    /**
     * The dialog is shown again when the display turns while it shows, so that it lays itself out
     * for the new orientation.
     */
    public void prepareWatchOrientation() {
        mOrientationListener = new DisplayManager.DisplayListener() {
            @Override
            public void onDisplayAdded(int displayId) {
            }

            @Override
            public void onDisplayRemoved(int displayId) {
            }

            @Override
            public void onDisplayChanged(int displayId) {
                // Reads the default display's rotation on every callback, but acts only when the
                // changed display is the default one.
                int rotation = mWindow.getWindowManager().getDefaultDisplay().getRotation();
                if (displayId == Display.DEFAULT_DISPLAY && rotation != mRotation) {
                    // Stored before show(), so the next callback compares against the new
                    // rotation.
                    mRotation = rotation;
                    ((android.app.Dialog) mDialogInterface).show();
                }
            }
        };
    }

    public void watchScreenOrientation() {
        if (mOrientationListener != null) {
            // The current rotation is recorded before registering, so the first callback for an
            // unchanged display does not reshow the dialog.
            mRotation = mWindow.getWindowManager().getDefaultDisplay().getRotation();
            // Passing mHandler delivers the callbacks on the main looper.
            mContext.getSystemService(DisplayManager.class).registerDisplayListener(mOrientationListener, mHandler);
        }
    }

    public void stopWatchScreenOrientation() {
        if (mOrientationListener != null) {
            // The listener object is kept, so watchScreenOrientation can register it again later.
            mContext.getSystemService(DisplayManager.class).unregisterDisplayListener(mOrientationListener);
        }
    }
}
