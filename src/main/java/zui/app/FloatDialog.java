/*
 * Shows a floating dialog placed over a screen rectangle or an anchor view, driven by a
 * FloatController that replaces the base controller. The showAtLocation overloads chain from the
 * most specific down: offsets first, then anchor masking, then capture of the anchor and its
 * on-screen rectangle. The Rect form comes last and sets orientation, runs beforeShow, shows the
 * dialog, then runs postShow. The Builder collects settings in FloatParams, and create() applies
 * them to a new dialog's controller.
 */
package zui.app;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;

import com.syteza.internal.app.FloatController;

import zui.platform.R;

public class FloatDialog extends BaseDialog {
	private static final String TAG = FloatDialog.class.getSimpleName();

	FloatDialog(Context context, int resTheme, boolean createThemeContextWrapper) {
		super(context, resTheme, R.attr.floatDialogTheme, R.style.Theme_Zui_FloatDialog, createThemeContextWrapper);
		// Overwrites the controller built in BaseDialog; every cast to FloatController in this
		// class relies on this.
		mController = new FloatController(getContext(), this, getWindow());
        // Without a theme wrapper the given context becomes the parent; the Builder sets the
        // parent itself after create.
        if(!createThemeContextWrapper)
            setParentContext(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((FloatController) mController).postCreate();

	}

	@Override
	protected void onStop() {
		((FloatController) mController).postStop();
		super.onStop();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	public void showAtLocation(Rect location) {
		// Landscape is decided before showing so that the controller lays out for the right
		// orientation.
		int rotation = mWindowManager.getDefaultDisplay().getRotation();
		((FloatController) mController).setOrientation(isInLandscape(rotation));
		((FloatController) mController).beforeShow(location);
		// super.show is BaseDialog.show, so orientation watching starts here as well.
		super.show();
		((FloatController) mController).postShow(location);
	}

	public void showAtLocation(View anchor) {
		Rect rect = new Rect();
		// The anchor's visible area in screen coordinates becomes the placement rectangle.
		anchor.getGlobalVisibleRect(rect);
		((FloatController) mController).setArchorView(anchor);
		showAtLocation(rect);
	}

	public void showAtLocation(View anchor, boolean setMaskWinBg) {
		((FloatController) mController).hideArchorView(setMaskWinBg);
		showAtLocation(anchor);
	}

	public void showAtLocation(View anchor, int xoff, int yoff, boolean setMaskWinBg) {
		((FloatController) mController).setPositionOffset(xoff, yoff);
		showAtLocation(anchor, setMaskWinBg);
	}

	public static class Builder {

		private final FloatController.FloatParams P;
		private int mTheme;

		public Builder(Context context) {
			// 0 lies below real resource IDs, so the theme comes from the floatDialogTheme
			// attribute or the default style.
			this(context, resolveDialogTheme(context, 0, R.attr.floatDialogTheme, R.style.Theme_Zui_FloatDialog));
		}

		public Builder(Context context, int themeResId) {
			mTheme = resolveDialogTheme(context, themeResId, R.attr.floatDialogTheme, R.style.Theme_Zui_FloatDialog);
			// Params are built with the themed wrapper, while the raw context is kept as the
			// parent for landscape checks.
			P = new FloatController.FloatParams(new ContextThemeWrapper(context, mTheme));
			P.mParentContext = context;
		}

		public Builder setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
			P.mOnDismissListener = onDismissListener;
			return this;
		}

		public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
			P.mItems = items;
			P.mOnClickListener = listener;
			return this;
		}

		public Builder setAdapter(ListAdapter adapter, DialogInterface.OnClickListener listener) {
			P.mAdapter = adapter;
			P.mOnClickListener = listener;
			return this;
		}

		public Builder setMenuAdapter(MenuAdapter adapter) {
			P.mMenuAdapter = adapter;
			return this;
		}

		public Builder setMenuAdapter(MenuAdapter adapter, View anchorView) {
			P.mMenuAdapter = adapter;
			P.mArchorView = anchorView;
			return this;
		}

		public Builder setMaskWindowBackground(Drawable background) {
			P.mArchorMaskWinBg = background;
			return this;
		}

		public Builder setShowAsMenuPopup(boolean is) {
			P.mSystemStyle = is;
			return this;
		}

		public FloatDialog create() {
			final FloatDialog dialog = new FloatDialog(P.mContext, mTheme, true);
			P.apply((FloatController) dialog.mController);
			dialog.setCancelable(P.mCancelable);
			// A cancelable dialog also closes on an outside touch; a non-cancelable one keeps the
			// platform default.
			if (P.mCancelable) {
				dialog.setCanceledOnTouchOutside(true);
			}
			dialog.setOnCancelListener(P.mOnCancelListener);
			dialog.setOnDismissListener(P.mOnDismissListener);
			dialog.setParentContext(P.mParentContext);
			return dialog;
		}

	}

	/**
	 * Callbacks for menu-style float dialogs: one receives the Menu and the float layout view at
	 * creation, the other the item picked.
	 */
	public interface MenuAdapter {
		void onCreateFloatDialog(Menu menu, View floatLay);

		void onFloatDialogItemSelected(MenuItem item);
	}

}
