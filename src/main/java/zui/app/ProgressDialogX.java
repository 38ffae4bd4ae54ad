/*
 * Shows a progress dialog whose message, maximum, progress and increments can be set before or
 * after creation. Before onCreate the setters only store values. onCreate inflates a horizontal or
 * spinner layout depending on the style, finds the message and progress views, and replays
 * whatever was stored. After that, the setters write straight to the views.
 */
package zui.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import zui.platform.R;

public class ProgressDialogX extends BaseDialog {
	private int mProgressBarStyle = 0;
	private CharSequence mMessage;
	/**
	 * -1 means no message has been set yet, 0 means the text in mMessage wins, and a positive
	 * value is a resource ID.
	 */
	private int mMessageResId = -1;
	private TextView mMessageView;
	/**
	 * The unwrapped context given by the caller, from which onCreate reads style attributes.
	 */
	private Context mContext;
	private ProgressBar mProgressBar;
	private int mProgressBarVal;
	private int mIncrementBy;
	private int mMax;
	private boolean mHasStarted;

	public ProgressDialogX(Context context) {
		this(context, 0);
	}

	public ProgressDialogX(Context context, int resTheme) {
		this(context, resTheme, true);
	}

	ProgressDialogX(Context context, int resTheme, boolean createThemeContextWrapper) {
		super(context, resTheme, R.attr.progressDialogXTheme, R.style.Theme_Zui_ProgressDialogX, createThemeContextWrapper);
		mContext = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Layout IDs come from the progressDialogXStyle attribute, falling back to built-in
		// layouts.
		TypedArray a = mContext.obtainStyledAttributes(null, R.styleable.progressDialogX, R.attr.progressDialogXStyle, 0);
		int layoutId = 0;
		if (mProgressBarStyle == ProgressDialog.STYLE_HORIZONTAL) {
			layoutId = a.getResourceId(R.styleable.progressDialogX_horizontalProgressLayoutX, R.layout.progress_dialog_x_horizontal);
		} else {
			layoutId = a.getResourceId(R.styleable.progressDialogX_progressLayoutX, R.layout.progress_dialog_x);
		}
		Log.d("ProgressDialogX", "onCreate:mProgressBarStyle=" + mProgressBarStyle + " layoutId=" + Integer.toHexString(layoutId));
		setContentView(layoutId);
		a.recycle();
		mMessageView = findViewById(R.id.message);
		// Replay order: a positive resource ID wins, else the stored text is used, which is null
		// when nothing was set.
		if (mMessageResId > 0) {
			setMessage(mMessageResId);
		} else {
			setMessage(mMessage);
		}
		mProgressBar = findViewById(R.id.progress);
		// Zero or negative stored values are not replayed, so setting progress to 0 before
		// creation has no effect.
		if (mMax > 0) {
			setMax(mMax);
		}
		if (mProgressBarVal > 0) {
			setProgress(mProgressBarVal);
		}
		if (mIncrementBy > 0) {
			incrementProgressBy(mIncrementBy);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		mHasStarted = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		mHasStarted = false;
	}

	/**
	 * Picks the layout onCreate inflates, so it must be called before the dialog is first shown:
	 * 1 (ProgressDialog.STYLE_HORIZONTAL) shows a bar with progress, anything else a spinner.
	 */
	public void setProgressStyle(int style) {
		mProgressBarStyle = style;
	}

	public void setMessage(CharSequence message) {
		// Zero marks text as the current message, so onCreate will not reapply an old resource.
		mMessageResId = 0;
		mMessage = message;
		if (mMessageView != null) {
			mMessageView.setText(message);
		}
	}

	public void setMessage(int resId) {
		mMessageResId = resId;
		mMessage = null;
		// IDs of 0 or less are stored but never shown.
		if (mMessageView != null && resId > 0) {
			mMessageView.setText(resId);
		}
	}

	public void setProgress(int value) {
		// Before the bar exists the value is only stored, for onCreate to replay.
		if (mProgressBar != null) {
			mProgressBar.setProgress(value);
		} else {
			mProgressBarVal = value;
		}
	}

	public void setMax(int max) {
		if (mProgressBar != null) {
			mProgressBar.setMax(max);
		} else {
			mMax = max;
		}
	}

	public void incrementProgressBy(int diff) {
		if (mProgressBar != null) {
			mProgressBar.incrementProgressBy(diff);
		} else {
			// Increments made before creation add up, e.g. 5 then 10 replays as one increment of
			// 15.
			mIncrementBy += diff;
		}
	}

}
