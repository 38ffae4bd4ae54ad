/*
 * Shows theme previews as two grids, locally installed themes and paged online themes, inside one
 * scroll container, and opens the detail screen when a loaded theme is tapped. onCreate registers
 * LiveData observers on the activity-scoped ThemeViewModel, and their state codes drive
 * mOnlineThemeFetchState, a small integer state that decides when to fetch, page and show the
 * loading indicator. onCreateView builds the views and both adapters, then shows or hides the
 * online part according to mShowOnLineTheme. The online adapter exposes themes one page of
 * MAX_LOADING_THEME_NUMBER at a time, and reaching the bottom edge requests the next batch of
 * preview images. Showing online themes needs a stored consent flag, asked for through a dialog,
 * and a connected network; without the network a no-network view with an animation appears. Column
 * width, paddings and cell sizes are derived from screen size and resource ratios before any cell
 * is inflated.
 */
package com.syteza.theme.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.syteza.theme.settings.ThemeViewModel.ThemeInfo;
import com.syteza.theme.util.HttpHelper;
import com.syteza.theme.util.PerformanceClass;
import com.syteza.theme.util.ThemeScrollView;
import com.syteza.theme.util.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

import zui.app.MessageDialog;

/**
 * onCreate casts getActivity() to ThemeSettingActivity, so that is the only host this fragment can
 * run in. The fragment is the click listener of both grids and tells them apart by the parent view
 * passed in.
 */
public class ThemePreviewFragment extends Fragment implements AdapterView.OnItemClickListener {
    private static final String CLASS = ThemePreviewFragment.class.getSimpleName();
    private ThemeViewModel mModel;
    /**
     * Number of local themes shown before the "more" cell while online themes are visible.
     * calculateGridviewSize sets it from an orientation-specific integer resource.
     */
    private int mLocalThemePreloadCount;
    private LocalThemeAdapter mLocalThemeAdapter;
    private OnLineThemeAdapter mOnlineThemeAdapter;
    /**
     * Shared by online paging and local reloads, so each path checks the other's state before
     * hiding it.
     */
    private View mLoadingMoreView;
    private GridView mLocalThemeGridView;
    private GridView mOnlineThemeGridView;
    private TextView mOnlineLabel;
    /**
     * True while the combined local and online view is shown, false in local-only mode. Local-only
     * mode is entered by tapping the "more" cell or declining network consent. The flag is saved
     * and restored with the instance state.
     */
    private boolean mShowOnLineTheme;
    private TextView mTopLabel;
    private ConnectivityManager mConnectManager;
    private LinearLayout mNoNetworkView;
    private ThemeSettingActivity mParentActivity;
    private ThemeScrollView mContainer;
    /**
     * Screen rectangles of the two labels, filled only by handleScrolling. Until the first scroll
     * they stay empty and add nothing to the online grid height.
     */
    private Rect mTopLabelRect = new Rect();
    private Rect mOnlineLabelRect = new Rect();
    private int mGridViewVerticalSpace;
    private int mThemeNameTopPadding, mNewTopPadding, mNewEndPadding, mCheckedEndPadding;
    private int mImageHeight, mImageWidth;
    /**
     * Fragment-side fetch state. 0 means the next showing starts a fetch, 1 is set when a fetch
     * starts, and 3 is set while a preview batch is requested. 2 and 4 allow loading the next page
     * from the bottom edge, and only 4 allows refreshUI to refetch.
     */
    private int mOnlineThemeFetchState = 0;
    /**
     * Whether the top label currently shows the online title. handleScrolling uses it to change
     * the text once per crossing instead of on every scroll event.
     */
    private boolean mTopLabelChanged;
    /**
     * Created in the field initializer with no looper argument, so its messages run on the looper
     * of the thread that constructs the fragment.
     */
    private ThemePreviewHandler mHandler = new ThemePreviewHandler();
    /**
     * Built on the first consent prompt and reused for later ones.
     */
    private MessageDialog mDialog;
    private ImageView mEmptyImageHint;
    /**
     * Static, so the value read in the latest onCreate is shared by every instance. It sets both
     * the page size of the online grid and the size of each preview batch.
     */
    private static int MAX_LOADING_THEME_NUMBER;
    private static boolean SUPPORT_ONLINE_THEME;

    /**
     * Last height applied to the online grid, kept so an unchanged height does not request another
     * layout.
     */
    private int mOnlineThemeGridViewHeight;
    /**
     * Theme name to open straight in the detail screen once the online list arrives; cleared after
     * it is opened.
     */
    private String mWidgetTheme;

    public ThemePreviewFragment() {
        Log.d("ThemeSettings", CLASS + ":ThemePreviewFragment");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("ThemeSettings", CLASS + ":onCreate");
        // Every later call through mParentActivity relies on this cast having succeeded.
        mParentActivity = (ThemeSettingActivity) getActivity();
        // Read before any adapter exists, because both paging and preview batches are sized by it.
        MAX_LOADING_THEME_NUMBER = PerformanceClass.getInstance(mParentActivity).getLoadImageMaxNum();
        // framework flag telling whether online themes are supported
        SUPPORT_ONLINE_THEME = mParentActivity.getResources().getBoolean(17891743);

        // Runs after the support flag is read, because it copies that flag. The saved instance
        // state read below then overrides this default mode.
        checkShouldShowOnlineTheme();
        ViewModelProvider.AndroidViewModelFactory factory = ViewModelProvider.AndroidViewModelFactory.getInstance(
                mParentActivity.getApplication());
        // The model is scoped to the activity, so the same ThemeViewModel and its fetched lists
        // outlive recreation of this fragment.
        mModel = new ViewModelProvider(mParentActivity,factory).get(ThemeViewModel.class);

        mConnectManager = (ConnectivityManager) mParentActivity.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // Restoring the fetch state keeps a finished fetch from being repeated after recreation,
        // because showOnlineThemePreviewScreen starts a fetch only from state 0.
        if (savedInstanceState != null) {
            mOnlineThemeFetchState = savedInstanceState.getInt("online_theme_fetch_state");
            mShowOnLineTheme = savedInstanceState.getBoolean("online_theme_is_shown");
        }

        // Called after the restore, so the title matches the restored mode.
        updateTitle();

        // Both observers are bound to the fragment lifecycle. LiveData delivers only while that
        // lifecycle is at least started, which comes after onCreateView has created
        // mLoadingMoreView and the adapters these callbacks touch.
        mModel.getOnLineThemeData().observe(this, new Observer<ThemeViewModel.OnLineThemeData>(){
            @Override
            public void onChanged(ThemeViewModel.OnLineThemeData onLineThemeData) {
                int state = onLineThemeData.getState();
                Log.e("ThemeSettings", CLASS + ":OnLineThemeData:onChanged:state is " + onLineThemeData.getStateString());
                // Maps model states onto mOnlineThemeFetchState: model 1 becomes 4, 6 becomes 2, 3
                // becomes 3 and 0 resets to 0. Model states 4 and 5 only redraw the online grid.
                switch (state) {
                    case 1:
                        // State 4 re-enables bottom-edge paging and a later manual refresh. The
                        // loading indicator is hidden and the refresh button is enabled again.
                        mOnlineThemeFetchState = 4;
                        updateOnlineThemeData();
                        mLoadingMoreView.setVisibility(View.GONE);
                        mParentActivity.enableOptionMenuRefreshButton(true);
                        break;
                    case 0:
                        // Resetting to 0 lets the next showOnlineThemePreviewScreen start a fresh
                        // fetch. The failure toast applies only when online themes are shown.
                        mOnlineThemeFetchState = 0;
                        if (mShowOnLineTheme) {
                            mParentActivity.enableOptionMenuRefreshButton(true);
                            Toast.makeText(
                                    mParentActivity.getApplicationContext(),
                                    R.string.theme_remote_server_error, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 4:
                    case 5:
                        updateOnlineThemeData();
                        break;
                    case 6:
                        mLoadingMoreView.setVisibility(View.GONE);
                        // State 2 re-enables bottom-edge paging, but unlike 4 it does not let
                        // refreshUI refetch.
                        mOnlineThemeFetchState = 2;
                        updateOnlineThemeData();
                        break;
                    case 3:
                        // Setting 3 makes onReachEdge ignore the bottom edge while the first page
                        // of previews is requested; the request covers indices 0 to
                        // MAX_LOADING_THEME_NUMBER - 1.
                        mOnlineThemeFetchState = 3;
                        // we have latest theme list
                        // start to fetch preview images
                        // for first screen
                        mModel.getOnLineThemeData().loadPreviewImages(0,
                                MAX_LOADING_THEME_NUMBER - 1);
                        // A pending widget theme is opened once the list exists. If the model has
                        // no theme by that name, it stays pending and is tried again on the next
                        // state 3.
                        if (mWidgetTheme != null) {
                            ThemeViewModel.ThemeInfo theme = mModel.getThemeInfo(
                                    mWidgetTheme);
                            if (theme != null) {
                                theme.setPreviewImgSaved(true);
                                mModel.setSelectedTheme(theme);
                                mParentActivity.switchToDetailUI();
                                // Clearing it makes the jump to the detail screen happen only
                                // once.
                                mWidgetTheme = null;
                            }
                        }
                        break;
                }
            }
        });

        mModel.getLocalThemeData().observe(this, new Observer<ThemeViewModel.LocalThemeData>(){
            @Override
            public void onChanged(ThemeViewModel.LocalThemeData data) {
                int state = data.getState();
                Log.e("ThemeSettings", CLASS + ":LocalThemeData:onChanged:state is " + data.getStateString());
                // Only local states 2 and 1 are acted on; any other state is ignored.
                switch (state) {
                    case 2:
                        // allows user to refresh local themes list
                        if (mOnlineThemeFetchState != 3) {
                            // The loading view is shared with online paging, so it stays visible
                            // while an online preview batch is in state 3.
                            mLoadingMoreView.setVisibility(View.GONE);
                            mParentActivity.enableOptionMenuRefreshButton(true);
                        }
                        // Redrawn in both handled states, so local cells pick up titles and
                        // previews as the model fills them.
                        mLocalThemeAdapter.notifyDataSetChanged();
                        break;
                    case 1:
                        mLocalThemeAdapter.notifyDataSetChanged();
                        break;
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        Log.d("ThemeSettings", CLASS + ":onCreateView:savedInstanceState="
                + savedInstanceState);
        View view = inflater.inflate(R.layout.activity_theme_preview_main, container, false);

        mContainer = view.findViewById(R.id.container);
        mTopLabel = view.findViewById(R.id.top_label);
        mLocalThemeGridView = view.findViewById(R.id.local_theme_grid);
        mOnlineThemeGridView = view.findViewById(R.id.online_theme_grid);
        mOnlineLabel = view.findViewById(R.id.online_theme_label);
        mNoNetworkView = view.findViewById(R.id.no_network);
        mEmptyImageHint = view.findViewById(R.id.no_network_dynamic_anim);
        // Must run after both grid views are found, because it sets their column width, spacing
        // and padding. It must also run before any adapter inflates cells, since cells take their
        // size from the values it computes.
        calculateGridviewSize();

        mLoadingMoreView = view.findViewById(R.id.loading_more);
        // onItemClick compares the clicked parent against the two grids to pick the adapter.
        mLocalThemeAdapter = new LocalThemeAdapter(mParentActivity, mModel);
        mLocalThemeGridView.setAdapter(mLocalThemeAdapter);
        mLocalThemeGridView.setOnItemClickListener(this);

        // Scroll callbacks update the label text only while online themes are shown. Reaching the
        // bottom edge drives online paging.
        mContainer.setOnScrollChangeListener(new ThemeScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(boolean first) {
                if (mShowOnLineTheme) {
                    handleScrolling(first);
                }
            }

            @Override
            public void onReachEdge(boolean top, boolean bottom) {
                if (bottom) {
                    if (mContainer == null) {
                        return;
                    }
                    // Loading more goes on only from state 2 or 4, while the adapter still has
                    // themes beyond the current page. Any other state, including a batch already
                    // in flight (3), ignores the bottom edge.
                    if ((mOnlineThemeFetchState != 2 && mOnlineThemeFetchState != 4)
                            || mOnlineThemeAdapter == null
                            || mOnlineThemeAdapter.isAllItemLoaded()) {
                        return;
                    }
                    Log.d("ThemeSettings", CLASS
                            + "onReachEdge:reach the bottom:mOnlineThemeFetchState="
                            + mOnlineThemeFetchState);
                    // Moving to state 3 before requesting makes repeated bottom-edge callbacks
                    // return early until the model reports back. Example with 30 themes and a page
                    // size of 12: a count of 12 requests previews 12 to 23, the page becomes 2 and
                    // the grid grows to 24 cells.
                    mOnlineThemeFetchState = 3;
                    loadMorePreviewImages(mOnlineThemeAdapter.getCount());
                    mOnlineThemeAdapter.increasePage();
                    updateOnlineThemeData();
                }
            }
        });

        mOnlineThemeAdapter = new OnLineThemeAdapter(mParentActivity, mModel);
        mOnlineThemeGridView.setAdapter(mOnlineThemeAdapter);
        mOnlineThemeGridView.setOnItemClickListener(this);

        // Retry goes through the consent check again, so it reopens the dialog if consent was
        // never given.
        Button retry = mNoNetworkView.findViewById(R.id.retry);
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOnlineThemePreviewScreen();
            }
        });

        // set start padding of labels depending on orientation and device type
        if (mParentActivity.isHorizontal()) {
            // Landscape: pads and phones use separate start paddings for both labels, and the
            // no-network view takes the landscape top padding below.
            if (ThemeUtils.isPad()) {
                mTopLabel.setPadding(
                        mParentActivity.getResources().getDimensionPixelSize
                                (R.dimen.theme_preview_sub_title_padding_start_horizontal),
                        mTopLabel.getPaddingTop(),
                        mTopLabel.getPaddingEnd(),
                        mTopLabel.getPaddingBottom());
                mOnlineLabel.setPadding(
                        mParentActivity.getResources().getDimensionPixelSize
                                (R.dimen.theme_preview_sub_title_padding_start_horizontal),
                        mOnlineLabel.getPaddingTop(),
                        mOnlineLabel.getPaddingEnd(),
                        mOnlineLabel.getPaddingBottom());
            } else {
                mTopLabel.setPadding(
                        mParentActivity.getResources().getDimensionPixelSize
                                (R.dimen.theme_preview_sub_title_padding_start_phone_horizontal),
                        mTopLabel.getPaddingTop(),
                        mTopLabel.getPaddingEnd(),
                        mTopLabel.getPaddingBottom());
                mOnlineLabel.setPadding(
                        mParentActivity.getResources().getDimensionPixelSize
                                (R.dimen.theme_preview_sub_title_padding_start_phone_horizontal),
                        mOnlineLabel.getPaddingTop(),
                        mOnlineLabel.getPaddingEnd(),
                        mOnlineLabel.getPaddingBottom());
            }

            mNoNetworkView.setPadding(
                    mNoNetworkView.getPaddingStart(),
                    mParentActivity.getResources()
                            .getDimensionPixelSize(R.dimen.no_network_top_padding_horizontal),
                    mNoNetworkView.getPaddingEnd(),
                    mNoNetworkView.getPaddingBottom());
        } else {
            // Portrait uses the portrait top padding for the no-network view and the portrait
            // start paddings for the labels.
            mNoNetworkView.setPadding(
                    mNoNetworkView.getPaddingStart(),
                    mParentActivity.getResources().getDimensionPixelSize(R.dimen.no_network_top_padding),
                    mNoNetworkView.getPaddingEnd(),
                    mNoNetworkView.getPaddingBottom());

            if (ThemeUtils.isPad()) {
                mTopLabel.setPadding(
                        mParentActivity.getResources().getDimensionPixelSize
                                (R.dimen.theme_preview_sub_title_padding_start),
                        mTopLabel.getPaddingTop(),
                        mTopLabel.getPaddingEnd(),
                        mTopLabel.getPaddingBottom());
                mOnlineLabel.setPadding(
                        mParentActivity.getResources().getDimensionPixelSize
                                (R.dimen.theme_preview_sub_title_padding_start),
                        mOnlineLabel.getPaddingTop(),
                        mOnlineLabel.getPaddingEnd(),
                        mOnlineLabel.getPaddingBottom());
            } else {
                mTopLabel.setPadding(
                        mParentActivity.getResources().getDimensionPixelSize
                                (R.dimen.theme_preview_sub_title_padding_start_phone),
                        mTopLabel.getPaddingTop(),
                        mTopLabel.getPaddingEnd(),
                        mTopLabel.getPaddingBottom());
                mOnlineLabel.setPadding(
                        mParentActivity.getResources().getDimensionPixelSize
                                (R.dimen.theme_preview_sub_title_padding_start_phone),
                        mOnlineLabel.getPaddingTop(),
                        mOnlineLabel.getPaddingEnd(),
                        mOnlineLabel.getPaddingBottom());
            }
        }

        // The starting mode comes from the support flag or the restored state. Showing online
        // themes here may open the consent dialog or start the first fetch.
        if (mShowOnLineTheme) {
            showOnlineThemePreviewScreen();
        } else {
            hideOnlineThemePreviewScreen();
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d("ThemeSettings", CLASS
                + ":onSaveInstanceState:mOnlineThemeFetchState="
                + mOnlineThemeFetchState + " mShowOnLineTheme=" + mShowOnLineTheme);
        // These keys must match the ones read back in onCreate.
        outState.putInt("online_theme_fetch_state", mOnlineThemeFetchState);
        outState.putBoolean("online_theme_is_shown", mShowOnLineTheme);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        ThemeInfo item;
        int maxCount;
        // Any parent other than the two grids is logged and ignored.
        if (parent == mLocalThemeGridView) {
            maxCount = mLocalThemeAdapter.getCount();
            item = (ThemeInfo) mLocalThemeAdapter.getItem(position);
        } else if (parent == mOnlineThemeGridView) {
            maxCount = mOnlineThemeAdapter.getCount();
            item = (ThemeInfo) mOnlineThemeAdapter.getItem(position);
        } else {
            Log.d("ThemeSettings", CLASS + ":onItemClick:invalid click");
            return;
        }
        Log.d("ThemeSettings", CLASS + ":onItemClick:maxCount=" +
                maxCount + " item is " + (item == null ? null : item.mTheme));
        // Checked after reading the item, since both getItem methods return null for positions
        // past their list.
        if (position < 0 || position >= maxCount) {
            // invalid position
            return;
        }
        // The "more" cell switches to local-only mode. Online views are hidden, the local grid
        // fills the height, and the local adapter then reports every available theme instead of
        // the preload count.
        if (item != null && item.isMoreItem()) {
            Log.d("ThemeSettings", CLASS + ":click on item more");
            hideOnlineThemePreviewScreen();
            mShowOnLineTheme = false;
            setTitleInternal(R.string.theme_local);
            updateLocalThemeData();
            return;
        }

        // A null item, such as a local cell past the available list, gets the loading toast.
        if (item == null) {
            showToastMessage(R.string.theme_preview_loading_message);
            Log.d("ThemeSettings", CLASS + ":onItemClick:item is null");
            return;
        }

        // local themes can be opened only once local theme data is ready,
        // online themes as soon as they are loaded
        if (item.isLoaded() && (item.isOnlineTheme() ||
                mModel.isLocalThemesDataReady())) {
            // The selection is stored in the shared model before switching, so the detail UI can
            // read it.
            mModel.setSelectedTheme(item);
            mParentActivity.switchToDetailUI();
        } else {
            showToastMessage(R.string.theme_preview_loading_message);
            Log.d("ThemeSettings", CLASS + ":onItemClick:isLoaded="
                    + item.isLoaded() + " isOnlineTheme=" + item.isOnlineTheme()
                    + " isLoadingReady=" + mModel.isLocalThemesDataReady());
        }
    }

    /**
     * This public entry always asks for consent when it is missing.
     */
    public void showOnlineThemePreviewScreen() {
        showOnlineThemePreviewScreen(true);
    }

    /**
     * Rebuilds the adapter's current page of previews and recomputes the online grid height before
     * redrawing.
     */
    public void updateOnlineThemeData() {
        mOnlineThemeAdapter.updateDataList();
        mOnlineThemeAdapter.notifyDataSetChanged();
    }

    /**
     * Does nothing until onCreateView has created the grid and its adapter.
     */
    public void updateOnlineThemeUI() {
        if (mOnlineThemeGridView == null || mOnlineThemeAdapter == null) {
            return;
        }

        showOnlineThemePreviewScreen();
    }

    /**
     * isLocalTheme is only logged. The branch taken depends on the support flag and the current
     * mode.
     */
    public void refreshUI(boolean isLocalTheme) {
        Log.d("ThemeSettings", CLASS + ":refreshUI:isLocalTheme=" + isLocalTheme);

        // Without online support only the local list is reset and reloaded.
        if (!SUPPORT_ONLINE_THEME) {
            mLoadingMoreView.setVisibility(View.VISIBLE);
            mModel.resetData(true);
            updateLocalThemeData();
            return;
        }

        if (mShowOnLineTheme) {
            if (isNetworkAvailable()) {
                // A refetch happens only when the amount from HttpHelper is positive, equals the
                // size of the list already held, and fetch state is 4. Any other case shows the
                // cannot-refresh toast. Example: 40 reported, 40 held and state 4 refetches; 40
                // reported with 36 held does not.
                int amount = HttpHelper.getOnlineThemeAmount();
                int localAmount = mModel.getOnLineThemes().size();
                if (amount > 0 && amount == localAmount
                        && mOnlineThemeFetchState == 4) {
                    // Online data is reset, the fetch restarts from state 1 and paging returns to
                    // page 1, so the grid shows only the first page again.
                    mModel.resetData(false);
                    mLoadingMoreView.setVisibility(View.VISIBLE);
                    mOnlineThemeFetchState = 1;
                    mModel.getOnLineThemeData().fetchThemes();
                    mOnlineThemeAdapter.resetPage();
                    updateOnlineThemeData();
                } else {
                    Toast.makeText(
                            mParentActivity.getApplicationContext(),
                            R.string.theme_cannot_refresh,
                            Toast.LENGTH_SHORT).show();
                    mParentActivity.enableOptionMenuRefreshButton(true);
                }
            } else {
                Toast.makeText(
                        mParentActivity.getApplicationContext(),
                        R.string.theme_no_network_access_message,
                        Toast.LENGTH_SHORT).show();
                mParentActivity.enableOptionMenuRefreshButton(true);
            }
        } else {
            // In local-only mode a refresh resets the local data and reloads the list. The loading
            // view is hidden again when local data reaches state 2.
            mLoadingMoreView.setVisibility(View.VISIBLE);
            mModel.resetData(true);
            updateLocalThemeData();
        }
    }

    /**
     * The display title is used when online themes are unsupported or shown, and the local title
     * only in local-only mode.
     */
    public void updateTitle() {
        if (!SUPPORT_ONLINE_THEME) {
            setTitleInternal(R.string.theme_preview_display_title);
            return;
        }
        if (!mShowOnLineTheme) {
            setTitleInternal(R.string.theme_local);
        } else {
            setTitleInternal(R.string.theme_preview_display_title);
        }
    }

    /**
     * Returns true when it consumed the back press. Without stored network consent it never does.
     * With consent, back from local-only mode returns to the combined view instead of leaving.
     */
    public boolean handleBack() {
        Log.d("ThemeSettings", CLASS + ":handleBack:SUPPORT_ONLINE_THEME="
                + SUPPORT_ONLINE_THEME + " mShowOnLineTheme=" + mShowOnLineTheme);

        if (!isUserCheckedNetworkPermission()) {
            return false;
        }

        if (SUPPORT_ONLINE_THEME && !mShowOnLineTheme) {
            mShowOnLineTheme = true;
            setTitleInternal(R.string.theme_preview_display_title);
            showOnlineThemePreviewScreen(true);
            mOnlineThemeAdapter.notifyDataSetChanged();
            // Refreshes the local list so it shrinks back to the preload count plus the "more"
            // cell.
            updateLocalThemeData();
            return true;
        }
        return false;
    }

    /**
     * Takes effect only when the model next reports online state 3.
     */
    public void setWidgetTheme(String theme) {
        mWidgetTheme = theme;
    }

    /**
     * Pages online themes. mCount is the number of cells shown, capped at mPage pages, and
     * mPreviewList holds one preview per shown theme for the current orientation.
     */
    private class OnLineThemeAdapter extends BaseAdapter {
        private final Context mContext;
        private final LayoutInflater mInflater;
        /**
         * Extra bottom padding, given only to the last cell.
         */
        private final int BOTTOM_PADDING;
        private List<Bitmap> mPreviewList;
        private ThemeViewModel mModel;
        /**
         * Zero means not yet computed, and getCount recomputes it lazily in that case.
         */
        private int mCount = 0;
        private int mPage;

        private class ViewHolder {
            TextView mThemeName;
            ImageView mDisplayIcon;
            ImageView mNewIcon;
            View mFocusFrame;
        }

        public OnLineThemeAdapter(Context context, ThemeViewModel model) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
            mModel = model;
            mPreviewList = new ArrayList<>();
            final Resources res = context.getResources();
            BOTTOM_PADDING = res.getDimensionPixelSize(R.dimen.theme_gridview_bottom_padding);
            // Pages start at 1, so the first page shows up to MAX_LOADING_THEME_NUMBER themes.
            mPage = 1;
        }

        public void increasePage() {
            mPage++;
        }

        public void resetPage() {
            mPage = 1;
        }

        /**
         * Must be called after the page changes, because getCount recomputes mCount only while it
         * is zero.
         */
        public void updateDataList() {
            List<ThemeInfo> themeList = mModel.getOnLineThemes();
            if (themeList != null) {
                Log.d("ThemeSettings", CLASS
                        + ":OnLineThemeAdapter:updateDataList:themeList:size="
                        + themeList.size() + " mPage=" + mPage + " mCount=" + mCount);
                // The preview bitmaps are rebuilt for the current page only, one slot per theme;
                // themes without a bitmap yet hold null.
                mCount = calculateCount(themeList);
                mPreviewList.clear();

                boolean horizontal = mParentActivity.isHorizontal();

                for (int i = 0; i < mCount; i++) {
                    if (i < themeList.size()) {
                        ThemeInfo theme = themeList.get(i);
                        mPreviewList.add(theme.getPreviewImage(horizontal));
                    }
                }

                // Runs after mCount is set, because the height is computed from getCount.
                updateOnlineThemeGridviewHeight();
            }
        }

        /**
         * Example with a page size of 12 and 25 themes: page 1 gives 12, page 2 gives 24 and page
         * 3 gives 25. A null list gives 0.
         */
        private int calculateCount(List<ThemeInfo> themeList) {
            if (themeList == null) {
                return 0;
            } else {
                return Math.min(themeList.size(), mPage * MAX_LOADING_THEME_NUMBER);
            }
        }

        /**
         * False for a null or empty list, so an empty result never counts as fully loaded.
         */
        public boolean isAllItemLoaded() {
            List<ThemeInfo> themeList = mModel.getOnLineThemes();
            return themeList != null && themeList.size() > 0
                    && themeList.size() == mCount;
        }

        @Override
        public int getCount() {
            // The lazy fill covers layouts that happen before updateDataList has run. A true count
            // of 0 is recomputed on every call.
            if (mCount == 0) {
                mCount = calculateCount(mModel.getOnLineThemes());
            }
            return mCount;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            // Looks up the full model list rather than the current page, so positions past mCount
            // still resolve when the list holds them. Positions past the list give null.
            if (mModel.getOnLineThemes() != null && position < mModel.getOnLineThemes().size()) {
                return mModel.getOnLineThemes().get(position);
            }
            return null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder viewHolder;
            if (convertView == null) {
                view = mInflater.inflate(
                        R.layout.theme_preview_display_item, parent,
                        false);
                updateItemViewSize(view);
                viewHolder = new ViewHolder();
                viewHolder.mThemeName = view.findViewById(R.id.theme_name);
                viewHolder.mDisplayIcon = view.findViewById(R.id.theme_display_icon);
                viewHolder.mNewIcon = view.findViewById(R.id.theme_new_icon);
                viewHolder.mFocusFrame = view.findViewById(R.id.theme_focus_frame);
                view.setTag(viewHolder);
            } else {
                view = convertView;
                viewHolder = (ViewHolder) view.getTag();
            }

            // Cells are filled only when the model has a theme at this position.
            ThemeInfo item = (ThemeInfo) getItem(position);
            if (item != null) {
                viewHolder.mThemeName.setText(item.getThemeTitle());
                // The stored preview may be null, which clears the image view.
                if (mPreviewList != null && mPreviewList.size() > position) {
                    viewHolder.mDisplayIcon.setImageBitmap(mPreviewList.get(position));
                }
                // Both branches run on every bind because views are recycled. A cell reused for
                // another theme must lose the shrunken size and the focus frame.
                if (item.isCurrentTheme()) {
                    updateFocusItemViewSize(viewHolder.mDisplayIcon);
                    viewHolder.mFocusFrame.setVisibility(View.VISIBLE);
                } else {
                    resetItemViewSize(viewHolder.mDisplayIcon);
                    viewHolder.mFocusFrame.setVisibility(View.GONE);
                }
                if (item.isDefaultTheme()) {
                    // Overrides the title set above for the default theme.
                    viewHolder.mThemeName.setText(R.string.theme_type_default);
                }
                if (item.isNewOnlineTheme()) {
                    viewHolder.mNewIcon.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.mNewIcon.setVisibility(View.GONE);
                }
            }
            // Only the last cell gets bottom padding. Other cells are reset to zero, since a
            // recycled view may have been the last cell before.
            if (position == (getCount() - 1)) {
                view.setPadding(view.getPaddingLeft(), view.getPaddingTop(),
                        view.getPaddingRight(), BOTTOM_PADDING);
            } else {
                view.setPadding(view.getPaddingLeft(), view.getPaddingTop(),
                        view.getPaddingRight(), 0);
            }
            return view;
        }
    }

    /**
     * Lists local themes by name from the model. While online themes are shown it exposes only
     * mLocalThemePreloadCount themes plus a trailing "more" cell.
     */
    private class LocalThemeAdapter extends BaseAdapter {
        /**
         * Taken from the model at construction and again in updateAvailableList; a new model list
         * is seen only after that call.
         */
        private List<String> mAvailableList;
        private ThemeViewModel mModel;
        private final LayoutInflater mInflater;
        private final int BOTTOM_PADDING;
        private ThemeInfo mMoreItem = null;

        public LocalThemeAdapter(Context context,
                                 ThemeViewModel model) {
            mModel = model;
            mAvailableList = mModel.getLocalAvailableThemes();
            mInflater = LayoutInflater.from(context);
            BOTTOM_PADDING =
                    context.getResources().getDimensionPixelSize(R.dimen.theme_gridview_bottom_padding);
            mMoreItem = mModel.getItemMore();
        }

        @Override
        public int getCount() {
            if (mAvailableList != null) {
                // Example with a preload count of 5: online mode gives 6 cells, the sixth being
                // "more"; local-only mode gives one cell per available theme.
                return mShowOnLineTheme ? mLocalThemePreloadCount + 1 : mAvailableList.size();
            }
            return 0;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            if (mModel == null || mAvailableList == null) {
                return null;
            }
            // The "more" cell is returned only when its position lies inside the available list.
            // With fewer themes than the preload count, trailing positions give null.
            if (position < mAvailableList.size()) {
                if (mShowOnLineTheme && position == mLocalThemePreloadCount) {
                    return mMoreItem;
                } else {
                    return mModel.getThemeInfo(mAvailableList.get(position));
                }
            }
            return null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder viewHolder;
            if (convertView == null) {
                view = mInflater.inflate(
                        R.layout.theme_preview_display_item, parent,
                        false);
                updateItemViewSize(view);
                viewHolder = new ViewHolder();
                viewHolder.mThemeName = view.findViewById(R.id.theme_name);
                viewHolder.mDisplayIcon = view.findViewById(R.id.theme_display_icon);
                viewHolder.mFocusFrame = view.findViewById(R.id.theme_focus_frame);
                viewHolder.mShowMore = view.findViewById(R.id.show_more);
                view.setTag(viewHolder);
            } else {
                view = convertView;
                viewHolder = (ViewHolder) view.getTag();
            }
            ThemeInfo item = (ThemeInfo) getItem(position);
            if (item != null) {
                viewHolder.mThemeName.setText(item.getThemeTitle());
                // Picked for the current orientation; a null preview leaves the image view as it
                // was.
                Bitmap previewImage = item.getPreviewImage(mParentActivity.isHorizontal());
                if (previewImage != null) {
                    viewHolder.mDisplayIcon.setImageBitmap(previewImage);
                }
                if (item.isDefaultTheme()) {
                    viewHolder.mThemeName.setText(R.string.theme_type_default);
                }
                if (item.isCurrentTheme()) {
                    updateFocusItemViewSize(viewHolder.mDisplayIcon);
                    viewHolder.mFocusFrame.setVisibility(View.VISIBLE);
                } else {
                    resetItemViewSize(viewHolder.mDisplayIcon);
                    viewHolder.mFocusFrame.setVisibility(View.GONE);
                }
                // The "more" cell hides the theme name and shows the show-more text instead.
                // Regular cells swap them back, which recycling requires.
                if (item.isMoreItem()) {
                    viewHolder.mThemeName.setVisibility(View.GONE);
                    viewHolder.mShowMore.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.mThemeName.setVisibility(View.VISIBLE);
                    viewHolder.mShowMore.setVisibility(View.GONE);
                }
            }
            // Bottom padding goes only on the last cell in local-only mode; in the combined view
            // the online grid follows below.
            if (position == getCount() - 1
                    && !mShowOnLineTheme) {
                view.setPadding(view.getPaddingLeft(), view.getPaddingTop(),
                        view.getPaddingRight(), BOTTOM_PADDING);
            } else {
                view.setPadding(view.getPaddingLeft(), view.getPaddingTop(),
                        view.getPaddingRight(), 0);
            }
            return view;
        }

        public void updateAvailableList() {
            mAvailableList = mModel.getLocalAvailableThemes();
        }

        private class ViewHolder {
            TextView mThemeName;
            ImageView mDisplayIcon;
            View mFocusFrame;
            TextView mShowMore;
        }
    }

    /**
     * Ignored until onCreate has set the parent activity.
     */
    private void setTitleInternal(int id) {
        if (mParentActivity != null) {
            mParentActivity.setTitle(id);
        }
    }

    /**
     * The activity's runtime permission check must pass first. With no active network info the
     * answer is false.
     */
    private boolean isNetworkAvailable() {
        boolean allowNetwork = mParentActivity.checkAccessNetworkRuntimePermissions();
        if (allowNetwork) {
            NetworkInfo netInfo = mConnectManager.getActiveNetworkInfo();
            return netInfo != null ? netInfo.isConnected() : false;
        } else {
            return false;
        }
    }

    /**
     * Resets the background to the animation resource and stops it, so the animation does not run
     * while the no-network view is hidden.
     */
    private void stopNoNetworkAnimation() {
        if (mEmptyImageHint != null) {
            mEmptyImageHint.setBackgroundResource(R.drawable.no_network_anim);
            AnimationDrawable animationDrawable = (AnimationDrawable) mEmptyImageHint.getBackground();
            animationDrawable.stop();
        }
    }

    /**
     * With showDialog true and no stored consent, only the dialog is shown and nothing else
     * changes; the confirm button calls back with false to skip the check. Otherwise both labels
     * appear and the local grid wraps its content. Network availability then picks between the
     * online grid and the no-network view.
     */
    private void showOnlineThemePreviewScreen(boolean showDialog) {
        if (showDialog && !isUserCheckedNetworkPermission()) {
            showUserCheckNetworkPermissionDialog();
        } else {
            mTopLabel.setVisibility(View.VISIBLE);
            mOnlineLabel.setVisibility(View.VISIBLE);
            LayoutParams params = mLocalThemeGridView.getLayoutParams();
            params.height = LayoutParams.WRAP_CONTENT;
            mLocalThemeGridView.setLayoutParams(params);
            if (isNetworkAvailable()) {
                Log.d("ThemeSettings", CLASS
                        + ":showOnlineThemePreviewScreen:network is available mOnlineThemeFetchState="
                        + mOnlineThemeFetchState);
                // Only state 0 starts a fetch. State 3 just keeps the loading indicator up, and
                // every other state redraws what the model already holds.
                switch (mOnlineThemeFetchState) {
                    case 0:
                        mOnlineThemeFetchState = 1;
                        mModel.getOnLineThemeData().fetchThemes();
                        mLoadingMoreView.setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        // waiting for more preview images
                        mLoadingMoreView.setVisibility(View.VISIBLE);
                        break;
                    default:
                        updateOnlineThemeData();
                        break;
                }
                stopNoNetworkAnimation();
                mNoNetworkView.setVisibility(View.GONE);
                mOnlineThemeGridView.setVisibility(View.VISIBLE);
            } else {
                Log.d("ThemeSettings", CLASS
                        + ":showOnlineThemePreviewScreen:network is not available");
                mNoNetworkView.setVisibility(View.VISIBLE);
                // The animation starts here and is stopped whenever the no-network view is hidden.
                if (mEmptyImageHint != null) {
                    mEmptyImageHint.setBackgroundResource(R.drawable.no_network_anim);
                    AnimationDrawable animationDrawable = (AnimationDrawable) mEmptyImageHint.getBackground();
                    animationDrawable.start();
                }
                mOnlineThemeGridView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Local-only layout: the local grid takes the full height once the labels, online grid and
     * no-network view are gone.
     */
    private void hideOnlineThemePreviewScreen() {
        mTopLabel.setVisibility(View.GONE);
        mOnlineThemeGridView.setVisibility(View.GONE);
        mOnlineLabel.setVisibility(View.GONE);
        stopNoNetworkAnimation();
        mNoNetworkView.setVisibility(View.GONE);
        LayoutParams params = mLocalThemeGridView
                .getLayoutParams();
        params.height = LayoutParams.MATCH_PARENT;
        mLocalThemeGridView.setLayoutParams(params);
    }

    /**
     * Requests one batch of preview indices, inclusive on both ends. Example with a page size of
     * 12 and 30 themes: startItem 24 gives 24 to 29. A startItem of 30 or more requests nothing
     * and leaves the loading indicator as it was.
     */
    private void loadMorePreviewImages(int startItem) {
        Log.d("ThemeSettings", CLASS
                + ":loadMorePreviewImages:startItem=" + startItem);
        List<ThemeInfo> themeList = mModel.getOnLineThemes();
        int maxItem = themeList.size();
        if (startItem >= maxItem) {
            return;
        }
        // endItem is inclusive, so before clamping a batch spans exactly MAX_LOADING_THEME_NUMBER
        // items.
        int endItem = startItem + MAX_LOADING_THEME_NUMBER - 1;
        if (endItem >= maxItem) {
            endItem = maxItem - 1;
        }
        mLoadingMoreView.setVisibility(View.VISIBLE);
        mModel.getOnLineThemeData().loadPreviewImages(startItem, endItem);
    }

    /**
     * Default mode: online themes are shown whenever the device supports them.
     */
    private void checkShouldShowOnlineTheme() {
        mShowOnLineTheme = SUPPORT_ONLINE_THEME;
    }

    /**
     * Splits the screen width into numColumns equal image widths plus gaps, with the two outer
     * gaps scaled by paddingGapRatio. Heights, spacing and badge paddings come from screen-height
     * and screen-width ratios.
     */
    private void calculateGridviewSize() {
        if (mLocalThemeGridView != null) {
            final Resources res = mParentActivity.getResources();

            int screenWidth = res.getDisplayMetrics().widthPixels;
            int screenHeight = res.getDisplayMetrics().heightPixels;
            float imageScreenWidthRatio, imageScreenHeightRatio, paddingTopRatio,
                    paddingGapRatio, verticalSpacingRatio, newPaddingEndRatio, newPaddingTopRatio,
                    checkedPaddingEndRatio, themeNameTopPaddingRatio;
            int numColumns = res.getInteger(R.integer.theme_preview_grid_columns);

            // Landscape reads the _land ratios. In portrait, pads use the portrait width-height
            // ratio while phones reuse the landscape one.
            if (mParentActivity.isHorizontal()) {
                imageScreenWidthRatio = ThemeUtils.getFloat(
                        res, R.dimen.preview_image_screen_width_ratio_land);
                imageScreenHeightRatio = ThemeUtils.getFloat(
                        res, R.dimen.preview_image_width_height_ratio_land);
                paddingGapRatio = ThemeUtils.getFloat(
                        res, R.dimen.preview_padding_gap_ratio_land);
                verticalSpacingRatio = ThemeUtils.getFloat(
                        res, R.dimen.preview_vertical_spacing_ratio_land);
                paddingTopRatio = ThemeUtils.getFloat(
                        res, R.dimen.preview_padding_top_ratio_land);
                themeNameTopPaddingRatio = ThemeUtils.getFloat(
                        res, R.dimen.preview_item_textview_padding_top_ratio_land);
                newPaddingTopRatio = ThemeUtils.getFloat(
                        res, R.dimen.preview_item_new_padding_top_ratio_land);
                newPaddingEndRatio = ThemeUtils.getFloat(
                        res, R.dimen.preview_item_new_padding_end_ratio_land);

                mLocalThemePreloadCount = res.getInteger(R.integer.local_theme_load_count_land);
            } else {
                imageScreenWidthRatio = ThemeUtils.getFloat(
                        res, R.dimen.preview_image_screen_width_ratio);
                if (ThemeUtils.isPad()) {
                    imageScreenHeightRatio = ThemeUtils.getFloat(
                            res, R.dimen.preview_image_width_height_ratio);
                } else {
                    imageScreenHeightRatio = ThemeUtils.getFloat(
                            res, R.dimen.preview_image_width_height_ratio_land);
                }
                paddingGapRatio = ThemeUtils.getFloat(
                        res, R.dimen.preview_padding_gap_ratio);
                verticalSpacingRatio = ThemeUtils.getFloat(
                        res, R.dimen.preview_vertical_spacing_ratio);
                paddingTopRatio = ThemeUtils.getFloat(
                        res, R.dimen.preview_padding_top_ratio);
                themeNameTopPaddingRatio = ThemeUtils.getFloat(
                        res, R.dimen.preview_item_textview_padding_top_ratio);
                newPaddingTopRatio = ThemeUtils.getFloat(
                        res, R.dimen.preview_item_new_padding_top_ratio);
                newPaddingEndRatio = ThemeUtils.getFloat(
                        res, R.dimen.preview_item_new_padding_end_ratio);

                mLocalThemePreloadCount = res.getInteger(R.integer.local_theme_load_count);
            }
            Log.d("ThemeSettings", "imageScreenWidthRatio = "
                    + imageScreenWidthRatio + ", imageWidthHeightRatio = " + imageScreenHeightRatio);
            // A negative ratio stops here, before any sizes, paddings or grid settings are
            // computed. Sizes therefore keep their previous values, zero on the first run, while
            // the preload count has already been set.
            if (imageScreenWidthRatio < 0
                    || imageScreenHeightRatio < 0
                    || paddingGapRatio < 0
                    || paddingTopRatio < 0) return;

            // Example: a width of 1080, a width ratio of 0.9 and 3 columns give 324 px per image;
            // a height ratio of 1.8 then gives 583.
            mImageWidth = (int) (screenWidth * imageScreenWidthRatio / numColumns);
            mImageHeight = (int) (mImageWidth * imageScreenHeightRatio);
            Log.d("ThemeSettings", "imageWidth = "
                    + mImageWidth + ", mImageHeight = " + mImageHeight);

            mThemeNameTopPadding = (int) (themeNameTopPaddingRatio * screenHeight);

            checkedPaddingEndRatio = ThemeUtils.getFloat(
                    res, R.dimen.preview_item_checked_padding_end_ratio);
            mCheckedEndPadding = (int) (checkedPaddingEndRatio * screenWidth);
            mNewTopPadding = (int) (newPaddingTopRatio * screenHeight);
            mNewEndPadding = (int) (newPaddingEndRatio * screenWidth);

            // The free width is shared by numColumns - 1 inner gaps plus two outer gaps of
            // paddingGapRatio each. Example: 1080 - 3 * 324 = 108, divided by 3 + 2 * 1.5 - 1 = 5,
            // gives 21.
            int horizontalPadding = (int) ((screenWidth - numColumns * mImageWidth)
                    / (numColumns + paddingGapRatio * 2 - 1));
            // Continuing the example: left padding is 1.5 * 21 = 31 and right padding 0.5 * 21 =
            // 10. Each column is 324 + 21 = 345 wide, so the right side is one gap smaller. The
            // total, 3 * 345 + 31 + 10 = 1076, stays within the screen width.
            int gridViewPaddingLeft = (int) (paddingGapRatio * horizontalPadding);
            int gridViewPaddingRight = (int) ((paddingGapRatio - 1) * horizontalPadding);
            int columnWidth = mImageWidth + horizontalPadding;

            mGridViewVerticalSpace = (int) (verticalSpacingRatio * screenHeight);
            mLocalThemeGridView.setColumnWidth(columnWidth);
            mLocalThemeGridView.setVerticalSpacing(mGridViewVerticalSpace);

            mOnlineThemeGridView.setColumnWidth(columnWidth);
            mOnlineThemeGridView.setVerticalSpacing(mGridViewVerticalSpace);
            // In right-to-left layouts the two horizontal paddings swap sides.
            if (ThemeUtils.isRtl()) {
                mLocalThemeGridView.setPadding(gridViewPaddingRight,
                        (int) (paddingTopRatio * screenHeight), gridViewPaddingLeft, 0);
                mOnlineThemeGridView.setPadding(gridViewPaddingRight,
                        (int) (paddingTopRatio * screenHeight), gridViewPaddingLeft, 0);
            } else {
                mLocalThemeGridView.setPadding(gridViewPaddingLeft,
                        (int) (paddingTopRatio * screenHeight), gridViewPaddingRight, 0);
                mOnlineThemeGridView.setPadding(gridViewPaddingLeft,
                        (int) (paddingTopRatio * screenHeight), gridViewPaddingRight, 0);
            }
        }
    }

    /**
     * Gives the online grid an explicit height large enough for all its rows, plus both label
     * heights measured by handleScrolling. Nothing changes while the adapter is empty.
     */
    private void updateOnlineThemeGridviewHeight() {
        if (mOnlineThemeAdapter == null || mOnlineThemeGridView == null) {
            return;
        }

        int count = mOnlineThemeAdapter.getCount();
        if (count > 0) {
            Resources res = mParentActivity.getResources();
            int numColumns = res.getInteger(R.integer.theme_preview_grid_columns);
            // Example with 7 cells and 3 columns: 3 rows. With an image height of 583, a name
            // padding of 20 and a text size of 40, the rows give 3 * 643 = 1929. Two spacings of
            // 30, a bottom padding of 50 and twice a top padding of 24 bring it to 2087 before the
            // label heights.
            int rows = (int) Math.ceil(count * 1.0 / numColumns);
            int height = rows * (mImageHeight + ((mThemeNameTopPadding > 0)
                    ? mThemeNameTopPadding : 0) +
                    res.getDimensionPixelSize(R.dimen.txt_theme_preview_theme_name_text_size))
                    + mGridViewVerticalSpace * (rows - 1)
                    + res.getDimensionPixelSize(R.dimen.theme_gridview_bottom_padding)
                    + mOnlineThemeGridView.getPaddingTop() * 2;

            height = height
                    + (mTopLabelRect.bottom - mTopLabelRect.top)
                    + (mOnlineLabelRect.bottom - mOnlineLabelRect.top);

            // Skipping an unchanged height avoids another layout request.
            if (mOnlineThemeGridViewHeight == height) {
                return;
            }

            mOnlineThemeGridViewHeight = height;

            LayoutParams params = mOnlineThemeGridView.getLayoutParams();
            params.height = mOnlineThemeGridViewHeight;
            mOnlineThemeGridView.setLayoutParams(params);
        }
    }

    /**
     * Applied once per inflated cell, not on rebind, using the sizes from calculateGridviewSize.
     */
    private void updateItemViewSize(View view) {
        FrameLayout imageLayout = view.findViewById(R.id.theme_layout);
        LayoutParams params = imageLayout.getLayoutParams();
        params.width = mImageWidth;
        params.height = mImageHeight;
        imageLayout.setLayoutParams(params);

        if (mThemeNameTopPadding > 0) {
            TextView tvName = view.findViewById(R.id.theme_name);
            tvName.setPadding(tvName.getPaddingStart(), mThemeNameTopPadding,
                    tvName.getPaddingEnd(), tvName.getPaddingBottom());
        }
        // The badge padding is applied only when both new-badge paddings are positive, and its end
        // side takes mCheckedEndPadding.
        if (mNewTopPadding > 0 && mNewEndPadding > 0) {
            ImageView ivNew = view.findViewById(R.id.theme_new_icon);
            ivNew.setPadding(ivNew.getPaddingStart(), mNewTopPadding,
                    mCheckedEndPadding, ivNew.getPaddingBottom());
        }
    }

    /**
     * Shrinks the image by the focus frame width plus the ring width on every side. Example: 324 x
     * 583 with a 4 px frame and a 2 px ring gives 312 x 571.
     */
    private void updateFocusItemViewSize(View view) {
        LayoutParams params = view.getLayoutParams();
        int borderWidth = mParentActivity.getResources().getDimensionPixelSize(
                R.dimen.theme_item_image_focus_frame_width)
                + mParentActivity.getResources().getDimensionPixelSize(
                R.dimen.theme_item_image_focus_ring_width);
        params.width = mImageWidth - borderWidth * 2;
        params.height = mImageHeight - borderWidth * 2;
        view.setLayoutParams(params);
    }

    /**
     * Gives a recycled cell of the current theme its full image size back.
     */
    private void resetItemViewSize(View view) {
        LayoutParams params = view.getLayoutParams();
        params.width = params.height = LayoutParams.MATCH_PARENT;
        view.setLayoutParams(params);
    }

    /**
     * Consent lives in private preferences, and a missing entry counts as not agreed.
     */
    private boolean isUserCheckedNetworkPermission() {
        SharedPreferences preferences = mParentActivity.getSharedPreferences("switching_status_file",
                Context.MODE_PRIVATE);
        return preferences.getBoolean("agree_use_network", false);
    }

    /**
     * Scrolling with first true switches the top label to the online title once its bottom is at
     * or below the online label's bottom; the other direction switches it back when its bottom is
     * at or above. Both rects are refreshed on each check and later feed the online grid height.
     */
    private void handleScrolling(boolean first) {
        if (mTopLabel == null || mTopLabel.getVisibility() != View.VISIBLE) {
            return;
        }

        if (first) {
            if (!mTopLabelChanged) {
                mTopLabel.getGlobalVisibleRect(mTopLabelRect);
                if (mOnlineLabel != null) {
                    mOnlineLabel.getGlobalVisibleRect(mOnlineLabelRect);
                    if (mTopLabelRect.bottom >= mOnlineLabelRect.bottom) {
                        Resources res = mParentActivity.getResources();
                        mTopLabel.setText(res.getString(R.string.theme_online));
                        mTopLabelChanged = true;
                    }
                }
            }
        } else {
            if (mTopLabelChanged) {
                mTopLabel.getGlobalVisibleRect(mTopLabelRect);
                if (mOnlineLabel != null) {
                    mOnlineLabel.getGlobalVisibleRect(mOnlineLabelRect);
                    if (mTopLabelRect.bottom <= mOnlineLabelRect.bottom) {
                        Resources res = mParentActivity.getResources();
                        mTopLabel.setText(res.getString(R.string.theme_local));
                        mTopLabelChanged = false;
                    }
                }
            }
        }
    }

    /**
     * Confirm stores consent and shows online themes without asking again; exit clears the mode
     * flag and leaves through the activity's back handling.
     */
    private void showUserCheckNetworkPermissionDialog() {
        if (mDialog == null) {
            MessageDialog.Builder builder = new MessageDialog.Builder(getActivity());
            builder.setTitle(R.string.theme_network_permission_request_title)
                    .setMessageDialogType(3)
                    .addGroup(R.string.theme_network_permission_classification,
                            0)
                    .addPairedItem2Group(0,
                            mParentActivity.getResources().getString(
                                    R.string.theme_network_permission_request_content_title_new),
                            mParentActivity.getResources().getString(
                                    R.string.theme_network_permission_request_content_summary_new),
                            mParentActivity.getResources().getDrawable(
                                    R.drawable.theme_network_permission))
                    .setPositiveButton(
                            mParentActivity.getResources().getString(
                                    R.string.theme_network_permission_request_button_confirm),
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences preferences = mParentActivity.getSharedPreferences(
                                    "switching_status_file", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putBoolean("agree_use_network", true);
                            // commit writes before returning, so the next consent check in
                            // showOnlineThemePreviewScreen or handleBack reads the new value.
                            editor.commit();
                            mShowOnLineTheme = true;
                            showOnlineThemePreviewScreen(false);
                        }
                    })
                    .setNegativeButton(
                            mParentActivity.getResources().getString(
                                    R.string.theme_network_permission_request_button_exit),
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mShowOnLineTheme = false;
                            mParentActivity.onBackPressed();
                        }
                    });
            mDialog = builder.create();
        }
        mDialog.show();
    }

    /**
     * No-op before onCreateView. It refreshes the adapter's list from the model before redrawing.
     */
    public void updateLocalThemeData() {
        if (mLocalThemeAdapter != null) {
            mLocalThemeAdapter.updateAvailableList();
            mLocalThemeAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Toasts go through mHandler, so they appear on its looper after the current callback returns.
     */
    private void showToastMessage(int msgId) {
        Message msg = Message.obtain();
        msg.what = ThemePreviewHandler.SHOW_TOAST_MESSAGE;
        msg.arg1 = msgId;
        mHandler.sendMessage(msg);
    }

    /**
     * Handles only SHOW_TOAST_MESSAGE, carrying a string resource id in arg1; other codes fall
     * through to the default Handler.
     */
    private class ThemePreviewHandler extends Handler {
        public static final int SHOW_TOAST_MESSAGE = 1;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_TOAST_MESSAGE:
                    // Uses the activity current at delivery time as the toast context.
                    Toast.makeText(getActivity(), msg.arg1,
                            Toast.LENGTH_SHORT).show();
                    break;

                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }
}
