/*
 * Runs a home-screen app widget whose list is filled by ThemeWidgetListService and whose item
 * clicks open a theme preview activity. Broadcasts, a content observer on the themes table and a
 * listener on the "NotifyFile" preferences mostly just post messages to MessageHandler. The
 * handler rebuilds every widget's RemoteViews, saves or restores list positions, or inserts usage
 * events into an external content provider. Per-widget positions persist in the
 * "ThemeWidgetConfig" preferences as a "PositionString" of "widgetId:index;" entries. The
 * observer, listener and configuration receiver are registered in onEnabled and stay live until
 * onDisabled.
 */
package com.syteza.theme.settings;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.widget.RemoteViews;

import com.syteza.theme.util.ThemeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import zui.util.ReflectClass;
import zui.util.ReflectMethod;

/**
 * Widget provider implementation
 */
public class ThemeWidgetProvider extends AppWidgetProvider {
    private static final String CLASS = ThemeWidgetProvider.class.getSimpleName();
    /**
     * One generator serves two purposes: the random data URI that makes each adapter intent
     * distinct, and the random list position picked after a theme change.
     */
    private static final Random RANDOM = new Random();

    /**
     * Set only by onEnabled, so only the instance that registered the observer has it.
     * needToUpdateList returns false on any instance where it is null, and onDisabled clears it.
     */
    private ContentResolver mResolver;
    /**
     * The system makes a new provider for each broadcast, so what onEnabled registers is held
     * statically for the onDisabled of a later instance to unregister.
     */
    private static ThemeProviderObserver mObserver;
    /**
     * Besides carrying the listener to onDisabled, the static reference keeps it reachable,
     * because SharedPreferences holds registered listeners only weakly.
     */
    private static SPChangeListener mSPListener;
    /**
     * The provider instance registered with the application context for
     * ACTION_CONFIGURATION_CHANGED. While it is non-null, onEnabled does not register a second
     * one.
     */
    private static ThemeWidgetProvider mConfigReceiver;
    /**
     * Created with each provider instance on the thread that builds it. The observer and listener
     * are inner classes, so they post to the handler of the instance that created them in
     * onEnabled.
     */
    private MessageHandler mHandler = new MessageHandler();
    /**
     * Set by onEnabled and onReceive, and read by getRemoteView, the position helpers and every
     * handler case, which all use the context this instance last received.
     */
    private Context mContext;
    /**
     * Number of loaded themes seen by this instance's last needToUpdateList call. It starts at 0,
     * so the first check that finds any loaded theme always reports an update.
     */
    private int mListCount;

    /**
     * override the onEnabled function, when user put a widget onto screen, it will be executed
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        Log.i("ThemeWidget", CLASS + ":onEnabled");
        mContext = context;
        // register the content observer
        mResolver = context.getContentResolver();
        if (mObserver == null) {
            mObserver = new ThemeProviderObserver(new Handler());
            // With notifyForDescendants false, only notifications for this exact themes URI reach
            // the observer, not those for child URIs.
            mResolver.registerContentObserver(ThemeUtils.THEME_PROVIDER_THEMES_URI, false, mObserver);
        }
        // register the shared preference listener
        if (mSPListener == null) {
            mSPListener = new SPChangeListener();
            SharedPreferences sp = context.getSharedPreferences("NotifyFile",
                    Context.MODE_PRIVATE);
            sp.registerOnSharedPreferenceChangeListener(mSPListener);
        }
        // try to clean up the invalid widget id
        int[] widgetIds = getWidgetIds(context);
        // Drops saved positions of widget ids the manager no longer lists. If no ids remain at
        // all, it wipes the whole "ThemeWidgetConfig" file.
        cleanupPositionData(widgetIds);
        // register the configuration changed broadcast
        IntentFilter filter = new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED);
        // This registers this instance with the application context, so it keeps receiving
        // configuration broadcasts after the manifest dispatch ends, until onDisabled unregisters
        // it.
        if (mConfigReceiver == null) {
            mConfigReceiver = this;
            context.getApplicationContext().registerReceiver(this, filter);
        }
        // send the message to handler to save log
        Message msg = Message.obtain();
        msg.what = MessageHandler.MESSAGE_SAVE_LOG_ADD_OR_DELETE_WIDGET;
        // Type 1 marks a widget-added event, and onDeleted sends 2. onEnabled runs only when the
        // first widget of this provider appears, so later additions are not logged here.
        msg.arg1 = 1;
        mHandler.sendMessage(msg);
    }

    /**
     * override the onUpdate function(). it will be executed by system
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int i = 0; i < appWidgetIds.length; i++) {
            int appWidgetId = appWidgetIds[i];
            Log.i("ThemeWidget", CLASS + ":onUpdate:appWidgetId=" + appWidgetId);
            // Each requested id gets a freshly built RemoteViews with start type 0 and no removed
            // themes. The rows themselves come from the list service bound in getRemoteView.
            RemoteViews views = getRemoteView(appWidgetId, 0, null);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * override the onDisabled function, when the last widget is removed from the screen, it will be executed
     */
    @Override
    public void onDisabled(Context context) {
        Log.i("ThemeWidget", CLASS + ":onDisabled");
        // unregister the content observer
        if (mObserver != null) {
            // Clearing the static fields after unregistering lets the next onEnabled register
            // fresh instances.
            context.getContentResolver().unregisterContentObserver(mObserver);
            mObserver = null;
        }
        // unregister the shared preference listener
        if (mSPListener != null) {
            SharedPreferences sp = context.getSharedPreferences("NotifyFile",
                    Context.MODE_PRIVATE);
            sp.unregisterOnSharedPreferenceChangeListener(mSPListener);
            mSPListener = null;
        }
        mResolver = null;
        // clean up the messages in handler
        if (mHandler != null) {
            // These removals reach only the handler of this provider instance.
            if (mHandler.hasMessages(MessageHandler.MESSAGE_SAVE_CURRENT_INDEX)) {
                mHandler.removeMessages(MessageHandler.MESSAGE_SAVE_CURRENT_INDEX);
            }
            if (mHandler.hasMessages(MessageHandler.MESSAGE_SCROLL_TO_LAST_POSITION)) {
                mHandler.removeMessages(MessageHandler.MESSAGE_SCROLL_TO_LAST_POSITION);
            }
        }
        try {
            Log.i("ThemeWidget", CLASS + ":onDisabled start unregister receiver");
            // unregister the configuration changed broadcast
            context.getApplicationContext().unregisterReceiver(mConfigReceiver);
            mConfigReceiver = null;
        } catch (IllegalArgumentException e) {
            // ignore redundant unregister exception
            Log.i("ThemeWidget", CLASS
                    + ":onDisabled ignore redundant unregister exception,detail info as follow: "
                    + e.getMessage());
        }
        super.onDisabled(context);
    }

    /**
     * override the onDeleted function, when user remove a widget from the screen, it will be executed
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Log.i("ThemeWidget", CLASS + ":onDeleted");
        // clean up the invalid resources
        int[] widgetIds = getWidgetIds(context);
        // Rebuilds PositionString from the ids the manager still reports, rather than removing
        // appWidgetIds one by one.
        cleanupPositionData(widgetIds);
        // send the message to handler to save log
        Message msg = Message.obtain();
        msg.what = MessageHandler.MESSAGE_SAVE_LOG_ADD_OR_DELETE_WIDGET;
        // Type 2 marks a widget-removed event.
        msg.arg1 = 2;
        mHandler.sendMessage(msg);
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * It could be called when change the orientation
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        Log.i("ThemeWidget", CLASS + ": onAppWidgetOptionsChanged:appWidgetId=" + appWidgetId);
        boolean needUpdate = false;
        SharedPreferences preferences = context.getSharedPreferences("ThemeWidgetConfig",
                Context.MODE_PRIVATE);
        String oldScreenConfig = preferences.getString("ScreenLayoutString", "");
        String screenConfig = Settings.System.getString(context.getContentResolver(),
                "extra_new_layout_config");
        Log.d("ThemeWidget", CLASS + ":onAppWidgetOptionsChanged:old layout=" + oldScreenConfig
                + " new layout=" + screenConfig);
        // A changed layout setting is stored and marks the widgets for a rebuild. Both checks can
        // set needUpdate, but only one message is sent.
        if (!oldScreenConfig.equals(screenConfig)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("ScreenLayoutString", screenConfig);
            editor.commit();
            needUpdate = true;
        }
        // The default 0.0 differs from any real display density, so the first call on a fresh file
        // always stores the density and rebuilds.
        float oldDensity = preferences.getFloat("ScreenDensity", 0.0f);
        float density = context.getResources().getDisplayMetrics().density;
        Log.d("ThemeWidget", CLASS + ":onAppWidgetOptionsChanged:old density=" + oldDensity
                + " new density=" + density);
        // Floats are compared with a 1e-7 tolerance instead of ==. For example, a stored 2.75
        // against a current 3.0 differs by 0.25 and triggers the rebuild.
        if (Math.abs(oldDensity - density) > 0.0000001) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putFloat("ScreenDensity", density);
            editor.commit();
            needUpdate = true;
        }
        Log.d("ThemeWidget", CLASS + ":onAppWidgetOptionsChanged:needUpdate=" + needUpdate);
        // MESSAGE_UPDATE_WIDGET rebuilds every widget of this provider with start type 1, not only
        // appWidgetId.
        if (needUpdate) {
            // need to update the widget when orientation change
            mHandler.sendEmptyMessage(MessageHandler.MESSAGE_UPDATE_WIDGET);
        }
    }

    /**
     * override the onReceive function. it'll receive the broadcast from system or from widget
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d("ThemeWidget", CLASS + ":onReceive:" + action);
        // Set before super.onReceive, which dispatches the standard widget actions to onEnabled,
        // onUpdate, onDeleted and the other callbacks, so they and the handler find a context.
        mContext = context;
        if ("com.syteza.theme.settings.action.FIND_THEMES".equals(action)) {
            // an item of the list was clicked, open the theme preview
            String theme = intent.getStringExtra("com.syteza.theme.settings.INFO_THEME");
            // These extras arrive through the fill-in intent merged into the click template built
            // in getRemoteView. When absent, the theme is null and the flag is false.
            boolean isOnlineTheme = intent.getBooleanExtra("com.syteza.theme.settings.INFO_IS_ONLINE_THEME", false);
            Log.d("ThemeWidget", CLASS + ":ACTION_FIND_THEMES received:theme=" + theme
                    + " isOnlineTheme=" + isOnlineTheme);
            Intent newIntent = new Intent();
            newIntent.setAction("com.syteza.intent.action.SWITCH_THEME");
            newIntent.putExtra("theme", theme);
            newIntent.putExtra("isOnlineTheme", isOnlineTheme);
            newIntent.putExtra("isLaunchedFromWidget", true);
            newIntent.setComponent(new ComponentName("com.syteza.theme.settings",
                    "com.syteza.theme.settings.ThemePreviewActivity"));
            // NEW_TASK is required to start an activity from a receiver context. CLEAR_TOP reuses
            // a running preview activity in that task by finishing the activities above it.
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(newIntent);

            // The click is logged only after startActivity returns normally.
            Message msg = Message.obtain();
            msg.what = MessageHandler.MESSAGE_SAVE_LOG_FIND_THEMES;
            mHandler.sendMessage(msg);
        } else if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {
            // locale has changed, system language changed, update widget immediately
            mHandler.sendEmptyMessage(MessageHandler.MESSAGE_UPDATE_WIDGET);
        } else if ("com.syteza.theme.settings.action.LIST_FOCUS_CHANGED".equals(action)) {
            // send the message to handler to save the list item position
            int currentIndex = intent.getIntExtra("android.widget.extra.CURRENT_POSITION", -1);
            // Missing extras fall back to -1 and INVALID_APPWIDGET_ID, and those values are still
            // saved.
            int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            Log.d("ThemeWidget", CLASS + ":widgetId=" + widgetId + " position=" + currentIndex);
            Message msg = Message.obtain();
            msg.what = MessageHandler.MESSAGE_SAVE_CURRENT_INDEX;
            Bundle bundle = new Bundle();
            bundle.putInt("index", currentIndex);
            bundle.putInt("widget_id", widgetId);
            msg.setData(bundle);
            // The save is deferred to MESSAGE_SAVE_CURRENT_INDEX, which rewrites only this
            // widget's entry in PositionString.
            mHandler.sendMessage(msg);
        } else if (Intent.ACTION_CONFIGURATION_CHANGED.equals(action)) {
            // when configuration is changed (like change orientation), update widget
            mHandler.sendEmptyMessage(MessageHandler.MESSAGE_UPDATE_WIDGET);
        }
        // The custom actions handled above match none of the standard widget actions, so super
        // acts only on the system ones.
        super.onReceive(context, intent);
    }

    /**
     * Builds a complete widget: a list bound to ThemeWidgetListService, a click template and,
     * where the framework method exists, a focus-change response. startType and removedThemes are
     * only forwarded to the service as extras.
     */
    private RemoteViews getRemoteView(int widgetId, int startType, String[] removedThemes) {
        // intent pointing to the list service which provides the list adapter
        Intent intent = new Intent(mContext, ThemeWidgetListService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        intent.putExtra("StartType", startType);
        intent.putExtra("UpdateContent", removedThemes);
        // Intent.filterEquals ignores extras, so a random data URI is what makes each adapter
        // intent unequal. The service then binds a new adapter instead of reusing the one cached
        // for an earlier intent. The sum may overflow, which only changes the number.
        intent.setData(Uri.fromParts("content", String.valueOf(RANDOM.nextInt() + widgetId), null));

        RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.activity_widget);
        Log.d("ThemeWidget", CLASS + ":getRemoteView:call setRemoteAdapter, widgetId=" + widgetId);
        rv.setRemoteAdapter(R.id.list, intent);
        // setBoolean has the named method called on the list view when the views are applied.
        rv.setBoolean(R.id.list, "enableZuiStyleWidget", true);

        // 当点击item时会触发的事件
        Intent clickIntent = new Intent(mContext, ThemeWidgetProvider.class);
        clickIntent.setAction("com.syteza.theme.settings.action.FIND_THEMES");
        clickIntent.putExtra("com.syteza.theme.settings.WIDGET_ID", widgetId);
        // FLAG_MUTABLE lets each item's fill-in intent add its theme extras to this template.
        // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with the same
        // action, so WIDGET_ID holds the id from the most recent build. Both pending intents use
        // request code 0, but their actions differ, so they stay separate.
        PendingIntent clickPendingIntent = PendingIntent.getBroadcast(mContext, 0, clickIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        rv.setPendingIntentTemplate(R.id.list, clickPendingIntent);

        // 当滚动悬停的时候，发送该事件
        Intent focusIntent = new Intent(mContext, ThemeWidgetProvider.class);
        focusIntent.setAction("com.syteza.theme.settings.action.LIST_FOCUS_CHANGED");
        PendingIntent focusPendingIntent = PendingIntent.getBroadcast(mContext, 0, focusIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        // A method of the device's framework, reached by reflection; absent here, it is skipped.
        ReflectMethod onCurrentItemChange = new ReflectClass("android.widget.RemoteViews").findMethod(
                "setOnCurrentItemChangeResponse", int.class, RemoteViews.RemoteResponse.class);
        if (onCurrentItemChange != null) {
            onCurrentItemChange.setInvokeParams(R.id.list,
                    RemoteViews.RemoteResponse.fromPendingIntent(focusPendingIntent)).invoke(rv, null);
        }

        return rv;
    }

    /**
     * Returns the ids of all widgets of this provider across hosts.
     */
    private int[] getWidgetIds(Context context) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        ComponentName cn = new ComponentName(context, ThemeWidgetProvider.class);
        return mgr.getAppWidgetIds(cn);
    }

    /**
     * update the list view with remove theme ids
     *
     * @param removedTheme : already have preview, remove it from the list
     */
    private void updateList(Context context, String[] removedTheme, boolean isThemeInstalled) {
        // Replaces the whole RemoteViews of every widget of this provider, including its adapter
        // intent, not just the widget that triggered the change.
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        int[] widgets = getWidgetIds(context);
        for (int i = 0; i < widgets.length; i++) {
            int widgetId = widgets[i];
            RemoteViews views;
            Log.d("ThemeWidget", CLASS + ":update list with widget id=" + widgetId);
            // Start type 0 comes from MESSAGE_THEME_UPDATED and 1 from MESSAGE_UPDATE_WIDGET. The
            // value is only passed on to the list service.
            int startType = isThemeInstalled ? 0 : 1;
            views = getRemoteView(widgetId, startType, removedTheme);
            mgr.updateAppWidget(widgetId, views);
        }
    }

    /**
     * check if we need to update the list view
     */
    private boolean needToUpdateList(Uri uri, List<String> removedThemes) {
        // update when the number of loaded themes changed,
        // or when every loaded theme has its preview saved

        if (mResolver == null || uri == null) {
            Log.d("ThemeWidget", CLASS + ":needToUpdateList:result=" + false);
            return false;
        }

        boolean needUpdate = false;
        int loadedCount = 0;
        int previewCount = 0;
        // The uri argument is only null-checked; the query always reads the whole themes table.
        Cursor cursor = mResolver.query(ThemeUtils.THEME_PROVIDER_THEMES_URI, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String theme = cursor.getString(cursor.getColumnIndex("theme"));
                int loaded = cursor.getInt(cursor.getColumnIndex("loaded"));
                int preview = cursor.getInt(cursor.getColumnIndex("previewSaved"));
                boolean isLoaded = loaded == 1;
                boolean isPreview = preview == 1;
                if (isLoaded) {
                    loadedCount++;
                }
                if (isPreview) {
                    previewCount++;
                }
                // removedThemes is filled even when the method returns false, but only updateList
                // uses it, and only when the result is true.
                if (isLoaded && isPreview) {
                    removedThemes.add(theme);
                }
            }

            Log.d("ThemeWidget", CLASS + ":needToUpdateList:cursor size=" + cursor.getCount() + " totalCount="
                    + loadedCount + " loadedCount=" + previewCount);
            // Example: with mListCount 0, 5 loaded themes and 3 previews, the counts differ, so it
            // updates and stores 5. A later change with 5 loaded and 3 previews returns false; one
            // with 5 loaded and 5 previews returns true. previewCount also counts previews of
            // themes that are not loaded.
            if (loadedCount != mListCount) {
                needUpdate = true;
                mListCount = loadedCount;
            } else if (previewCount == loadedCount) {
                needUpdate = true;
            }
            cursor.close();
        }
        Log.d("ThemeWidget", CLASS + ":needToUpdateList:result=" + needUpdate);
        return needUpdate;
    }

    /**
     * Parses PositionString into a map from widget id to index. For example, "12:3;15:0;" gives
     * {12=3, 15=0}. A missing string gives an empty map, entries without a second part are
     * skipped, and a non-numeric part makes Integer.valueOf throw NumberFormatException.
     */
    private Map<Integer, Integer> getWidgetsPosition() {
        Map<Integer, Integer> map = new HashMap<Integer, Integer>();
        SharedPreferences preferences = mContext.getSharedPreferences(
                "ThemeWidgetConfig",
                Context.MODE_PRIVATE);
        String positionStr = preferences.getString("PositionString", null);
        Log.d("ThemeWidget", CLASS + ":getWidgetsPosition:positionStr=" + positionStr);
        if (positionStr != null) {
            String[] positions = positionStr.split(";");
            if (positions != null && positions.length > 0) {
                for (int i = 0; i < positions.length; i++) {
                    String[] values = positions[i].split(":");
                    if (values.length > 1) {
                        map.put(Integer.valueOf(values[0]), Integer.valueOf(values[1]));
                    }
                }
            }
        }
        return map;
    }

    private void setListItem(AppWidgetManager manager, int widgetId, int newIndex) {
        RemoteViews views = new RemoteViews(mContext.getPackageName(), R.layout.activity_widget);
        views.setInt(R.id.list, "setCurrentItem", newIndex); // 更新position
        // partiallyUpdateAppWidget merges this single action into the widget's current views, so
        // the adapter and templates from getRemoteView stay in place; a full update would replace
        // them.
        manager.partiallyUpdateAppWidget(widgetId, views);
    }

    /**
     * 当需要在更新列表后回到上次的位置
     *
     * @param context
     */
    private void scrollToLastPosition(Context context) {
        // 此处要滚动到上一次进入的位置
        // 对于中间位置，没有滚动到，直接设置到新的item位置
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        int[] widgetIds = getWidgetIds(context);
        if (widgetIds != null && widgetIds.length > 0) {
            Map<Integer, Integer> positionMap = getWidgetsPosition();
            for (int i = 0; i < widgetIds.length; i++) {
                int widgetId = widgetIds[i];
                if (positionMap.containsKey(Integer.valueOf(widgetId))) {
                    int lastIndex = positionMap.get(widgetId);
                    Log.d("ThemeWidget", CLASS + ":scrollToLastPosition:pos=" + lastIndex);
                    // Only indexes above 0 are applied, so 0 and the -1 stored when no position
                    // was reported leave the list as it is. For example, {12=3} moves widget 12 to
                    // item 3.
                    if (lastIndex > 0) {
                        setListItem(mgr, widgetId, lastIndex);
                    }
                }
            }
        }
    }

    /**
     * 用于切换主题后，随机选择一个位置并保存
     *
     * @param context
     */
    private void scrollToRandomPosition(Context context, String currentTheme) {
        AppWidgetManager.getInstance(context);
        int[] widgetIds = getWidgetIds(context);
        if (widgetIds != null && widgetIds.length > 0) {
            // Positions are read once here, so each widget's pick is compared with this snapshot,
            // while the preferences are read again for each write below.
            Map<Integer, Integer> positionMap = getWidgetsPosition();
            // collect the themes which are loaded and have their preview saved, other than the
            // current theme, which the widget list leaves out
            Cursor cursor = context.getContentResolver().query(
                    ThemeUtils.THEME_PROVIDER_THEMES_URI, null, null, null, null);
            List<String> themes = new ArrayList<String>();
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String theme = cursor.getString(cursor
                            .getColumnIndex("theme"));
                    boolean isLoaded = cursor
                            .getInt(cursor
                                    .getColumnIndex("loaded")) == 1;
                    boolean isPreviewSaved = cursor
                            .getInt(cursor
                                    .getColumnIndex("previewSaved")) == 1;
                    // A null currentTheme, from a ThemeChanged value without a colon, excludes
                    // nothing, since equals(null) is false.
                    if (isLoaded && isPreviewSaved && !theme.equals(currentTheme)) {
                        themes.add(theme);
                    }
                }
                cursor.close();
            }

            // Needs at least two candidates, because the pick must differ from the last saved
            // index. It only writes the new index to PositionString;
            // nothing here moves the list.
            if (themes.size() > 1) {
                // 为每个widget保存新随机的位置
                for (int i = 0; i < widgetIds.length; i++) {
                    int widgetId = widgetIds[i];
                    int newPosition = -1;
                    int lastIndex;
                    // 获取上次滚动到的位置
                    if (positionMap.containsKey(widgetId)) {
                        lastIndex = positionMap.get(widgetId);
                    } else {
                        lastIndex = -1;
                    }
                    boolean finished = false;
                    String themeName = null;
                    // 生成一个不等于上一次位置的随机数
                    while (!finished) {
                        // nextInt(size) yields 0 to size-1. With 4 candidates and lastIndex 2,
                        // picks repeat until 0, 1 or 3 comes up. A lastIndex of -1, or one beyond
                        // the list, accepts the first pick.
                        newPosition = RANDOM.nextInt(themes.size());
                        if (newPosition < themes.size()) {
                            themeName = themes.get(newPosition);
                            if (lastIndex != newPosition) {
                                finished = true;
                            }
                        }
                        Log.d("ThemeWidget", CLASS + ":scrollToRandomPosition:pos=" + lastIndex
                                + " newPos=" + newPosition + " currentTheme=" + currentTheme
                                + " theme=" + themeName + " found=" + finished);
                    }

                    if (newPosition > -1) {
                        SharedPreferences preferences = mContext.getSharedPreferences(
                                "ThemeWidgetConfig", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        // Rewrites from the freshly read string rather than the snapshot, so
                        // entries just saved for earlier widgets in this loop are kept.
                        String positionStr = updatePositionString(
                                preferences.getString("PositionString", null),
                                widgetId, newPosition);
                        editor.putString("PositionString", positionStr);
                        editor.commit();
                    }
                }
            }
        }
    }

    /**
     * Returns the string with widgetId's entry set to pos, keeping the other well-formed entries
     * in order and appending the widget when it is absent. For example, "12:3;15:0;" with widget
     * 15 and pos 4 gives "12:3;15:4;", and with widget 20 gives "12:3;15:0;20:4;". Entries lacking
     * a second part are dropped.
     */
    private String updatePositionString(String oldPositionStr, int widgetId, int pos) {
        StringBuilder sb = new StringBuilder();
        boolean isFound = false;
        if (oldPositionStr == null) { // 首次创建，没有配置数据
            sb.append(widgetId + ":" + pos + ";");
        } else {
            String[] positions = oldPositionStr.split(";");
            if (positions != null && positions.length > 0) {
                for (int i = 0; i < positions.length; i++) {
                    String[] values = positions[i].split(":");
                    if (values.length > 1) {
                        // The Integer is unboxed, so this compares numbers, not references.
                        if (Integer.valueOf(values[0]) == widgetId) {
                            sb.append(values[0] + ":" + pos + ";");
                            isFound = true;
                        } else {
                            sb.append(positions[i] + ";");
                        }
                    }
                }
                if (!isFound) {
                    sb.append(widgetId + ":" + pos + ";");
                }
            }
        }
        return sb.toString();
    }

    /**
     * 1、当第一次添加widget的时候 2、当Launcher删掉一个Widget的时候，另外一个未删除，这时候WidgetId会变化
     */
    private void cleanupPositionData(int[] widgetIds) {
        // 调用本函数后widgetId及对应position数据会更新，去掉已经被删除的id数据
        Log.d("ThemeWidget", CLASS + ":cleanupPositionData");
        // A null array changes nothing. For example, ids [12] turn "12:3;15:0;" into "12:3;".
        // Clearing on zero ids also removes ScreenLayoutString and ScreenDensity, so the next
        // options change triggers a rebuild.
        if (widgetIds != null) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    "ThemeWidgetConfig",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            if (widgetIds.length == 0) {
                editor.clear();
                editor.commit();
            } else {
                // Without a stored PositionString, nothing is written.
                String positionStr = preferences.getString("PositionString", null);
                if (positionStr != null) {
                    String[] positions = positionStr.split(";");
                    boolean found;
                    StringBuilder sb = new StringBuilder();
                    if (positions != null && positions.length > 0) {
                        for (int i = 0; i < positions.length; i++) {
                            String[] values = positions[i].split(":");
                            if (values.length > 1) {
                                found = false;
                                for (int j = 0; j < widgetIds.length; j++) {
                                    if (widgetIds[j] == Integer.valueOf(values[0])) {
                                        found = true;
                                        break;
                                    }
                                }
                                if (found) {
                                    sb.append(positions[i] + ";");
                                }
                            }
                        }
                    }
                    editor.putString("PositionString", sb.toString());
                    Log.d("ThemeWidget", CLASS + ":cleanupPositionData:position str="
                            + sb.toString());
                    editor.commit();
                }
            }
        }
    }

    /**
     * Its onChange runs on the looper of the Handler passed at construction. The changed uri is
     * forwarded so that needToUpdateList can reject a null one.
     */
    private class ThemeProviderObserver extends ContentObserver {
        public ThemeProviderObserver(Handler handler) {
            super(handler);
        }

        // notify the handler that the theme data changed
        @Override
        public synchronized void onChange(boolean selfChange, Uri uri) {
            Log.d("ThemeWidget", CLASS + ":ThemeProviderObserver:onChange");
            Message msg = Message.obtain();
            msg.what = MessageHandler.MESSAGE_THEME_UPDATED;
            msg.obj = uri;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Watches "NotifyFile", which this class never writes to; only the keys WidgetIdString and
     * ThemeChanged lead to any work.
     */
    private class SPChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            String value = sharedPreferences.getString(key, null);
            Log.d("ThemeWidget", CLASS + ":SPChangeListener:key=" + key + " value=" + value);
            if ("WidgetIdString".equals(key)) {
                // Restoring saved positions is posted 25 ms after the change rather than run
                // immediately.
                mHandler.sendEmptyMessageDelayed(MessageHandler.MESSAGE_SCROLL_TO_LAST_POSITION, 25);
            } else if ("ThemeChanged".equals(key)) {
                Message msg = Message.obtain();
                msg.what = MessageHandler.MESSAGE_SPCHANGELISTENER_SCROLL_TO_RANDOM_POSITION;
                if (value != null) {
                    // Only the text before the first colon is kept as the current theme, so
                    // "aurora:1" yields "aurora". With no colon or no value, obj stays null.
                    int index = value.indexOf(":");
                    if (index > -1) {
                        msg.obj = value.substring(0, index);
                    }
                }
                mHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Runs the deferred work on a single looper, so messages from broadcasts, the observer and the
     * listener are handled in posting order.
     */
    private class MessageHandler extends Handler {

        public static final int MESSAGE_THEME_UPDATED = 3;

        public static final int MESSAGE_UPDATE_WIDGET = 6;

        public static final int MESSAGE_SAVE_LOG_ADD_OR_DELETE_WIDGET = 5;

        public static final int MESSAGE_SAVE_LOG_FIND_THEMES = 4;

        public static final int MESSAGE_SAVE_CURRENT_INDEX = 1;

        public static final int MESSAGE_SCROLL_TO_LAST_POSITION = 2;

        public static final int MESSAGE_SPCHANGELISTENER_SCROLL_TO_RANDOM_POSITION = 7;

        @Override
        public void handleMessage(Message msg) {
            // Target of the usage-event inserts. It is built for every message but used only when
            // a logging case sets needNotify.
            Uri ueUri = Uri.parse("content://com.lenovo.ue.device.provider/app");
            ContentValues contentValues = new ContentValues();
            boolean needNotify = false;
            switch (msg.what) {
                case MESSAGE_THEME_UPDATED:
                    // A null uri passes straight through, and needToUpdateList then returns false.
                    Uri uri = (Uri) msg.obj;
                    Log.d("ThemeWidget", CLASS + ":receive MESSAGE_THEME_UPDATED:uri=" + uri);
                    List<String> removedThemes = new ArrayList<String>();
                    boolean needUpdate = needToUpdateList(uri, removedThemes);
                    if (needUpdate) {
                        updateList(mContext,
                                removedThemes.toArray(new String[removedThemes.size()]), true);
                    }
                    break;

                case MESSAGE_UPDATE_WIDGET:
                    Log.d("ThemeWidget", CLASS + ":receive MESSAGE_UPDATE_WIDGET");
                    // A full rebuild with start type 1 and no removed list, used after locale,
                    // configuration, layout or density changes.
                    updateList(mContext, null, false);
                    break;

                case MESSAGE_SAVE_LOG_ADD_OR_DELETE_WIDGET:
                    // 1 comes from onEnabled and 2 from onDeleted.
                    int type = msg.arg1;
                    Log.d("ThemeWidget", CLASS + ":receive MESSAGE_SAVE_LOG_ADD_OR_DELETE_WIDGET, type=" + type);
                    contentValues.put("Event", "ZPC107");
                    contentValues.put("timestamp", System.currentTimeMillis());
                    contentValues.put("type", type);
                    contentValues.put("widget_name",
                            "com.syteza.theme.settings.ThemeWidgetProvider");
                    needNotify = true;
                    break;

                case MESSAGE_SAVE_LOG_FIND_THEMES:
                    Log.d("ThemeWidget", CLASS + ":receive MESSAGE_SAVE_LOG_FIND_THEMES");
                    contentValues.put("Event", "ZPC108");
                    contentValues.put("timestamp", System.currentTimeMillis());
                    // Clicks are always logged with type 1.
                    contentValues.put("type", 1);
                    contentValues.put("widget_name",
                            "com.syteza.theme.settings.ThemeWidgetProvider");
                    needNotify = true;
                    break;

                case MESSAGE_SCROLL_TO_LAST_POSITION:
                    Log.d("ThemeWidget", CLASS + ":receive MESSAGE_SCROLL_TO_LAST_POSITION");
                    scrollToLastPosition(mContext);
                    break;

                case MESSAGE_SPCHANGELISTENER_SCROLL_TO_RANDOM_POSITION:
                    String currentTheme = (String) msg.obj;
                    Log.d("ThemeWidget", CLASS
                            + ":receive MESSAGE_SCROLL_TO_RADOM_POSITION:currentTheme="
                            + currentTheme);
                    scrollToRandomPosition(mContext, currentTheme);
                    break;

                case MESSAGE_SAVE_CURRENT_INDEX:
                    Bundle bundle = msg.getData();
                    if (bundle != null) {
                        // Missing keys read as 0.
                        int currentIndex = bundle.getInt("index");
                        int widgetId = bundle.getInt("widget_id");
                        Log.d("ThemeWidget", CLASS + ":receive MESSAGE_SAVE_CURRENT_INDEX:"
                                + "widgetId=" + widgetId + " index=" + currentIndex);
                        SharedPreferences preferences = mContext.getSharedPreferences(
                                "ThemeWidgetConfig", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        String currentPositionString = preferences.getString("PositionString", null);
                        String newPositionString = updatePositionString(currentPositionString, widgetId, currentIndex);
                        editor.putString("PositionString", newPositionString);
                        editor.commit();
                    }
                    break;
                // Unknown codes return here and skip the usage insert.
                default:
                    super.handleMessage(msg);
                    return;
            }
            if (needNotify) {
                ContentResolver contentResolver = mContext.getContentResolver();
                // IllegalArgumentException, which an unknown provider URI causes, and
                // SecurityException are logged and swallowed, so a missing or restricted provider
                // does not break widget handling.
                try {
                    contentResolver.insert(ueUri, contentValues);
                } catch (IllegalArgumentException e) {
                    Log.e("ThemeWidget", CLASS + ":UE insert values failed! error is " + e.getMessage());
                } catch (SecurityException e) {
                    Log.e("ThemeWidget", CLASS + ":UE insert values failed! error is " + e.getMessage());
                }
            }
        }
    }
}
