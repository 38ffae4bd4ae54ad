package zui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

/**
 * Lists the visible items of a menu, one row each, for a FloatDialog. Picking a row that has a
 * submenu switches the list to that submenu.
 */
public class ZuiMenuListAdapter extends BaseAdapter {
    private final LayoutInflater mInflater;
    private final int mItemLayout;
    private MenuBuilder mMenu;
    private MenuBuilder mShownMenu;
    private boolean mSubMenuOpened;

    public ZuiMenuListAdapter(Context context, int itemLayout) {
        mInflater = LayoutInflater.from(context);
        mItemLayout = itemLayout;
    }

    public void initMenu(MenuBuilder menu) {
        mMenu = menu;
        mShownMenu = menu;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mShownMenu.getVisibleItems().size();
    }

    @Override
    public MenuItem getItem(int position) {
        return mShownMenu.getVisibleItems().get(position);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getItemId();
    }

    @Override
    public boolean isEnabled(int position) {
        return getItem(position).isEnabled();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : mInflater.inflate(mItemLayout, parent, false);
        ((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position).getTitle());
        return view;
    }

    /** True when the row opened its submenu, which the list then shows. */
    public boolean onItemSelected(int position) {
        MenuItem item = getItem(position);
        if (!item.hasSubMenu()) {
            return false;
        }
        mShownMenu = (MenuBuilder) item.getSubMenu();
        mSubMenuOpened = true;
        notifyDataSetChanged();
        return true;
    }

    public int getMenuId(int position) {
        return getItem(position).getItemId();
    }

    /**
     * Back to the top level. The dismissal that follows opening a submenu keeps it, since the
     * dialog is shown again with it.
     */
    public void onDismiss() {
        if (mSubMenuOpened) {
            mSubMenuOpened = false;
            return;
        }
        mShownMenu = mMenu;
        notifyDataSetChanged();
    }
}
