/*
 * Provides the shared dialog core. The constructor resolves a theme, takes the window and builds a
 * DialogController. The lifecycle, key and title overrides all forward to that controller.
 * Orientation watching is prepared in onCreate, started in show and stopped in onStop, so it runs
 * only while the dialog is visible. A parent context set from outside decides landscape detection
 * and is kept apart from the themed context the Dialog itself uses.
 */
package zui.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import com.syteza.internal.app.DialogController;

class BaseDialog extends Dialog {
	private static final String TAG = BaseDialog.class.getSimpleName();
	/**
	 * Subclasses overwrite this right after super() with their own controller type, and their
	 * casts depend on that swap.
	 */
	protected DialogController mController;
	protected Window mWindow;
	protected WindowManager mWindowManager;
	/**
	 * Stays null until setParentContext is called; until then isInLandscape returns false.
	 */
	private Context mOriginContext;

	BaseDialog(Context context, int resTheme, int themeAttrId, int defaultThemeId, boolean createThemeContextWrapper) {
		// When no wrapper is wanted, 0 is passed and the theme choice is left to the platform
		// Dialog.
		super(context, createThemeContextWrapper ? resolveDialogTheme(context, resTheme, themeAttrId, defaultThemeId) : 0);
		mWindow = getWindow();
		mController = new DialogController(getContext(), this, getWindow());
		mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	}

	/**
	 * Returns resid unchanged when it is a real resource ID. Otherwise it looks up themeAttrId in
	 * the context's theme and falls back to defaultThemeId when the attribute is unset, so resid 0
	 * with an unset attribute yields defaultThemeId.
	 */
	static int resolveDialogTheme(Context context, int resid, int themeAttrId, int defaultThemeId) {
		if (resid >= 0x01000000) {   // start of real resource IDs.
			return resid;
		} else {
			TypedValue outValue = new TypedValue();
			context.getTheme().resolveAttribute(themeAttrId, outValue, true);
			return outValue.resourceId != 0 ? outValue.resourceId : defaultThemeId;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mController.installContent();
		mController.prepareWatchOrientation();
	}

	@Override
	public void show() {
		super.show();
		mController.watchScreenOrientation();
	}

	@Override
	protected void onStop() {
		super.onStop();
		mController.stopWatchScreenOrientation();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		int maxHeight = mController.getAllowedMaxHeight();
		// A limit of 0 or less means no cap. Otherwise a decor view taller than the limit has its
		// window height clamped, e.g. 1400 px against a 1200 px limit becomes 1200. The Dialog
		// default is not called.
		if (hasFocus & (maxHeight > 0)) {
			View decorView = mWindow.getDecorView();
			if (decorView != null) {
				int currHeight = decorView.getHeight();
				if (currHeight > maxHeight) {
					WindowManager.LayoutParams attr = mWindow.getAttributes();
					attr.height = maxHeight;
					mWindow.setAttributes(attr);
				}
			}
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The controller gets first claim on key events; only events it does not handle reach the
		// Dialog default.
		if (mController.onKeyUp(keyCode, event)) {
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (mController.onKeyDown(keyCode, event)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		mController.setTitle(title);
	}

	public ListView getListView() {
		return mController.getListView();
	}

	public Context getParentContext() {
		return mOriginContext;
	}

	public void setParentContext(Context context) {
		mOriginContext = context;
	}

	public boolean isInLandscape(int displayRotation) {
		Context context = getParentContext();
		if (context != null) {
			if (getParentContext() instanceof Activity) {
				Activity activity = (Activity) getParentContext();
				// An activity parent counts as landscape only by its configuration, and never
				// while in multi-window mode.
				return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && !activity.isInMultiWindowMode();
			}
			// Other parents fall back to the display rotation, where 90 or 270 degrees counts as
			// landscape.
			return displayRotation == Surface.ROTATION_90 || displayRotation == Surface.ROTATION_270;
		}
		return false;
	}
}
