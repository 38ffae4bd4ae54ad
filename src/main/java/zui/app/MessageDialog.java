/*
 * Shows a message dialog either at the bottom edge or centred, recomputing window width, height,
 * gravity and animation at show time and on focus. show() decides centering, from a dialog type
 * and orientation or always on pad products. It then tells the MessageController about horizontal
 * and PC mode and sizes and animates the window for the chosen placement. Gaining focus clamps the
 * height, using a display-ratio limit in PC mode and controller limits otherwise. The Builder
 * fills MessageParams, and create() applies them along with the centering flag and parent context.
 */
package zui.app;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.syteza.internal.app.MessageController;

import zui.platform.R;
import zui.util.CommonUtils;

public class MessageDialog extends BaseDialog {
	/**
	 * Mirrors the controller's centering flag and is written only through setDialogCenter, so both
	 * stay in step.
	 */
	private boolean mIsDialogCenter;
	private final int MAX_MENU_ITEM_COUNT = 9;
	private int mMaxHeight;
	/**
	 * Pixel margin from the screen edge, doubled in width calculations to leave it on both sides.
	 */
	private int mDialogOffset;
	private DisplayMetrics mDm = new DisplayMetrics();
	/**
	 * Read once at construction, so later mode changes are not seen by this dialog.
	 */
	private boolean mIsPCMode = false;

	MessageDialog(Context context, int resTheme, boolean createThemeContextWrapper) {
		super(context, resTheme, R.attr.messageDialogTheme, R.style.Theme_Zui_MessageDialog, createThemeContextWrapper);
		// Replaces the base controller; every MessageController cast below depends on it.
		mController = new MessageController(getContext(), this, getWindow());
		mDialogOffset = context.getResources().getDimensionPixelSize(R.dimen.bottom_dialog_offset_zui);
		if(!createThemeContextWrapper)
			setParentContext(context);
		mIsPCMode = CommonUtils.isPCMode();
	}

	@Override
	public void show() {
		int rotation = mWindowManager.getDefaultDisplay().getRotation();
		// Only on newer system versions and for type 2 does placement follow orientation: centred
		// in landscape, at the bottom in portrait.
		if (CommonUtils.isNewerThanVersion("11.5") && ((MessageController)mController).getType() == 2) {
			if (isInLandscape(rotation)) {
				setDialogCenter(true);
			} else {
				setDialogCenter(false);
			}
		}

		super.show();

		// Pad products are forced to the centre once the window exists, whatever was chosen above.
		if (CommonUtils.isPadProduct()) {
			setDialogCenter(true);
			adjustCenterDialogWidth();
		}

		// Horizontal mode means a bottom-anchored dialog in landscape; a centred dialog never uses
		// it.
		if (isInLandscape(rotation) && !mIsDialogCenter) {
			((MessageController) mController).setInHorizontalMode(true);
		} else {
			((MessageController) mController).setInHorizontalMode(false);
		}

		// PC mode is only ever switched on here, never off.
		if(mIsPCMode) {
			((MessageController) mController).setInPCMode(true);
		}

		// Bottom dialogs get edge-relative sizing and a count-based animation. Centred ones get
		// the centre width rule and the standard dialog animation.
		if (!mIsDialogCenter) {
			adjustDialogWidthAndGravity();
			setWindowAnimation();
		} else {
			adjustCenterDialogWidth();
			getWindow().setWindowAnimations(R.style.Animation_Zui_Dialog);
		}
		((MessageController) mController).onShow();
	}

	@Override
	public void dismiss() {
		((MessageController) mController).onDismiss();
		// The controller is told of the dismissal before the window goes away.
		super.dismiss();
	}

	/**
	 * Picks the window animation by list length: 1 or 2 items get the short style, 3 to 5 the
	 * medium style, and 0 or 6 and more the long style; 4 items, for example, give medium. In
	 * landscape the landscape variants are used instead.
	 */
	private void setWindowAnimation() {
		int shortStyleId = R.style.ActionBarShortMenu;
		int mediumStyleId = R.style.ActionBarMediumMenu;
		int longStyleId = R.style.ActionBarLongMenu;
		int rotation = mWindowManager.getDefaultDisplay().getRotation();
		if (isInLandscape(rotation)) {
			shortStyleId = R.style.ActionBarShortMenuForLandscape;
			mediumStyleId = R.style.ActionBarMediumMenuForLandscape;
			longStyleId = R.style.ActionBarLongMenuForLandscape;
		}

		// A list with no adapter sets no animation. Without a list, type 3 gets the long animation
		// and every other type the medium one.
		ListView listView = getListView();
		if (listView != null) {
			ListAdapter adapter = listView.getAdapter();
			if (adapter != null) {
				int count = adapter.getCount();
				if (count > 0 && count < 3) {
					getWindow().setWindowAnimations(shortStyleId);
				} else if (count >= 3 && count < 6) {
					getWindow().setWindowAnimations(mediumStyleId);
				} else {
					getWindow().setWindowAnimations(longStyleId);
				}
			}
		} else {
			if (((MessageController) mController).getType() == 3) {
				getWindow().setWindowAnimations(longStyleId);
			} else {
				getWindow().setWindowAnimations(mediumStyleId);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Height can only be measured once the window has focus and a laid-out decor view.
		if (hasFocus) {
			if(mIsPCMode) {
				adjustPCModeDialogHeight();
			} else {
				adjustDialogHeight();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back cancels only when the controller allows it; otherwise the press is swallowed, since
		// super is not called.
		if (((MessageController) mController).shouldCancelDialog()) {
			cancel();
		}
	}

	/**
	 * Use this rather than writing the field, so the controller sees the same value.
	 */
	public void setDialogCenter(boolean center) {
		mIsDialogCenter = center;
		((MessageController) mController).setDialogCenter(center);
	}

	/**
	 * Anchors the dialog to the bottom, and in landscape on newer versions also to the right, with
	 * the same offset as x. Width starts at the screen width minus both margins. Once the decor
	 * view fits inside that, it is capped by a controller limit picked by rotation, e.g. a 1080 px
	 * screen with a 24 px offset gives 1032, and a 900 px limit gives 900.
	 */
	private void adjustDialogWidthAndGravity() {
		WindowManager.LayoutParams params = getWindow().getAttributes();
		int rotation = mWindowManager.getDefaultDisplay().getRotation();
		// Refreshes the cached metrics so the width uses the current rotation.
		mWindowManager.getDefaultDisplay().getMetrics(mDm);
		int gravity = Gravity.BOTTOM;
		if (CommonUtils.isNewerThanVersion("11.5") && isInLandscape(rotation)) {
			gravity |= Gravity.RIGHT;
			params.x = mDialogOffset;
		}

		getWindow().setGravity(gravity);
		params.y = mDialogOffset;
		params.width = mDm.widthPixels - mDialogOffset * 2;

		View decorView = mWindow.getDecorView();
		// A decor view already wider than the available width keeps the full available width.
		if (decorView != null && decorView.getWidth() <= mDm.widthPixels - mDialogOffset * 2) {
			int maxWidth;
			if (rotation != Surface.ROTATION_90 && rotation != Surface.ROTATION_270) {
				maxWidth = mController.getAllowedMaxHeight();
			} else {
				maxWidth = ((MessageController) mController).getAllowedHorizontalMaxWidth();
			}
			if (maxWidth < mDm.widthPixels - mDialogOffset * 2) {
				params.width = maxWidth;
			} else {
				params.width = mDm.widthPixels - mDialogOffset * 2;
			}
		}
		getWindow().setAttributes(params);

	}

	/**
	 * The limit is the controller's horizontal or normal allowance, depending on landscape. A
	 * decor view taller than the limit has its window height clamped; shorter ones are left alone.
	 */
	private void adjustDialogHeight() {
		mWindowManager.getDefaultDisplay().getMetrics(mDm);
		View decorView = mWindow.getDecorView();
		if (isInLandscape(mWindowManager.getDefaultDisplay().getRotation())) {
			mMaxHeight = mController.getAllowedMaxHorizontalHeight();
		} else {
			mMaxHeight = mController.getAllowedMaxHeight();
		}
		if (decorView != null) {
			int currHeight = decorView.getHeight();
			if (currHeight > mMaxHeight) {
				WindowManager.LayoutParams attr = mWindow.getAttributes();
				attr.height = mMaxHeight;
				mWindow.setAttributes(attr);
			}
		}
	}

	/**
	 * Caps the height at 450/516 of the parent's display height, e.g. 1032 px gives 900. The
	 * integer math multiplies first, so the ratio is not truncated to zero. Without a parent
	 * context nothing changes.
	 */
	private void adjustPCModeDialogHeight() {
		if (getParentContext() != null) {
			DisplayMetrics dm = getParentContext().getResources().getDisplayMetrics();
			View decorView = mWindow.getDecorView();

			mMaxHeight = dm.heightPixels * 450/516;
			if (decorView != null && mMaxHeight > 0) {
				int currHeight = decorView.getHeight();
				if (currHeight > mMaxHeight) {
					WindowManager.LayoutParams attr = mWindow.getAttributes();
					attr.height = mMaxHeight;
					mWindow.setAttributes(attr);
				}
			}
		}
	}

	/**
	 * Width is the controller's centre width, capped by the available width. With a parent context
	 * its metrics are used: PC mode takes the smaller of 400/700 of the screen width and the
	 * centre width (a 1400 px screen gives 800), otherwise the screen width minus both margins.
	 * Without a parent context the cached display metrics apply.
	 */
	private void adjustCenterDialogWidth() {
		WindowManager.LayoutParams params = getWindow().getAttributes();
		mWindowManager.getDefaultDisplay().getMetrics(mDm);
		int maxWidth = ((MessageController) mController).getCenterDialogWidth();

		if (getParentContext() != null) {
			DisplayMetrics dm = getParentContext().getResources().getDisplayMetrics();

			if(mIsPCMode) {
				params.width = Math.min(dm.widthPixels * 400/700, maxWidth);
			} else {
				if (maxWidth < dm.widthPixels - mDialogOffset * 2) {
					params.width = maxWidth;
				} else {
					params.width = dm.widthPixels - mDialogOffset * 2;
				}
			}
		} else {
			if (maxWidth < mDm.widthPixels - mDialogOffset * 2) {
				params.width = maxWidth;
			} else {
				params.width = mDm.widthPixels - mDialogOffset * 2;
			}
		}
		getWindow().setAttributes(params);
	}

	/**
	 * Callback for clickable text in the description, passing the view, the text and its tag.
	 */
	public interface OnDescriptionClickableTextListener {
		void onClickableTextClicked(View view, CharSequence text, CharSequence tag);
	}

    public static class Builder {

        private final MessageController.MessageParams P;
        private int mTheme;

        public Builder(Context context) {
            // 0 resolves through the messageDialogTheme attribute, or the default style when that
            // is unset.
            this(context, resolveDialogTheme(context, 0, R.attr.messageDialogTheme, R.style.Theme_Zui_MessageDialog));
        }

        public Builder(Context context, int themeResId) {
            mTheme = resolveDialogTheme(context, themeResId, R.attr.messageDialogTheme, R.style.Theme_Zui_MessageDialog);
            P = new MessageController.MessageParams(new ContextThemeWrapper(context, mTheme));
            P.mParentContext = context;
        }

        public Builder setMessageDialogType(int type) {
			// Types outside 0 to 3 are ignored, so the earlier type stays.
			if(type >= 0 && type <= 3) {
			    P.mType = type;
            }
            return this;
        }

        public Builder setTitle(int titleId) {
			// Resolved from the themed context at once, so titleId must be a valid resource here.
			P.mTitle = P.mContext.getText(titleId);
            return this;
        }

        public Builder setMessage(CharSequence message) {
			P.mMessage = message;
            return this;
        }

        public Builder setPairedItems(CharSequence[] titles, CharSequence[] messages, int highlight) {
			P.mItemsTitle = titles;
			P.mItemsMessage = messages;
			P.mItemHighlight = highlight;
            return this;
        }

        public Builder setIcon(Drawable icon, CharSequence message, CharSequence hint) {
			P.mIcon = icon;
			P.mIconMessage = message;
			P.mIconHint = hint;
            return this;
        }

        public Builder setEditorText(CharSequence text) {
			P.mEditorText = text;
            return this;
        }

        public Builder setEditorHint(CharSequence hint) {
			P.mEditorHint = hint;
            return this;
        }

        public Builder setEditorPrompt(CharSequence prompt) {
			P.mEditorPrompt = prompt;
            return this;
        }

        public Builder setCheckMessage(CharSequence message, boolean isChecked) {
			P.mCheckMessage = message;
			P.mIsChecked = isChecked;
            return this;
        }

        public Builder setDescription(CharSequence description) {
			P.mDescriptionItem.mText = description;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
			P.mPositiveButtonText = text;
			P.mPositiveButtonListener = listener;
            return this;
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
			P.mNegativeButtonText = text;
			P.mNegativeButtonListener = listener;
            return this;
        }

		public Builder addGroup(CharSequence titleText, int groupId) {
			// Negative group IDs are ignored silently, and items later added to them are dropped
			// as well.
			if (groupId > -1) {
				P.addGroup(titleText, groupId);
			}
			return this;
		}

		public Builder addGroup(int titleResId, int groupId) {
			CharSequence titleText = P.mContext.getText(titleResId);
			return addGroup(titleText, groupId);
		}

		public Builder addPairedItem2Group(int groupId, CharSequence title, CharSequence description, Drawable icon) {
			if (groupId > -1) {
				P.addItemToGroup(groupId, title, description, icon);
			}
			return this;
		}

        public MessageDialog create() {

            final MessageDialog dialog = new MessageDialog(P.mContext, mTheme, true);
            P.apply((MessageController) dialog.mController);
            dialog.setCancelable(P.mCancelable);
            // A cancelable dialog also cancels on an outside touch.
            if (P.mCancelable) {
                dialog.setCanceledOnTouchOutside(true);
            }
            dialog.setOnCancelListener(P.mOnCancelListener);
            dialog.setOnDismissListener(P.mOnDismissListener);
            // A null key listener is skipped rather than clearing any existing one.
            if (P.mOnKeyListener != null) {
                dialog.setOnKeyListener(P.mOnKeyListener);
            }
			// Passed through setDialogCenter so the controller gets it too; show may still
			// override it.
			dialog.setDialogCenter(P.mIsDialogCenter);
			// The parent is the unwrapped builder context, used by the landscape and width checks.
			dialog.setParentContext(P.mParentContext);

            return dialog;
        }
    }

}
