package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.android.internal.widget.IRemoteViewsFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for the home screen (the launcher) and the system's app widget service, around
 * Robolectric's AppWidgetManager, which keeps the bound widgets and shows the RemoteViews that a
 * provider gives it. add binds a new widget of a provider with its size (300 to 400 dp each way:
 * tall when upright, wide when turned) and sends the provider APPWIDGET_ENABLED (for its first
 * widget) and APPWIDGET_UPDATE, as the system does. show does for a widget's list what the
 * launcher does: when the list's adapter intent is new, it binds the RemoteViewsService that the
 * intent names (the service created and its binder handed over, as the system does) and asks the
 * IRemoteViewsFactory behind it for the items in the order RemoteViewsAdapter does; the items are
 * laid out in the list at the widget's size, and a tap goes through the list's PendingIntent
 * template.
 */
public final class Launcher {
    public static final int MIN_DP = 300;
    public static final int MAX_DP = 400;

    private final Application mApp;
    private final AppWidgetManager mManager;
    private final Map<AbsListView, Intent> mAdapterIntents = new WeakHashMap<>();
    private int mNextId = 1;

    public Launcher(Application app) {
        mApp = app;
        mManager = AppWidgetManager.getInstance(app);
    }

    public int add(Class<? extends AppWidgetProvider> provider) {
        ComponentName component = new ComponentName(mApp, provider);
        boolean first = mManager.getAppWidgetIds(component).length == 0;
        int id = mNextId++;
        Bundle size = new Bundle();
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, MIN_DP);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, MAX_DP);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, MIN_DP);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, MAX_DP);
        mManager.bindAppWidgetIdIfAllowed(id, component, size);
        if (first) {
            mApp.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED)
                    .setComponent(component));
        }
        mApp.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(component)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        shadowOf(Looper.getMainLooper()).idle();
        return id;
    }

    /** The widget as the home screen shows it, its list filled from its RemoteViewsService. */
    public View show(int id) {
        View view = shadowOf(mManager).getViewFor(id);
        // the host's copy of the provider's last RemoteViews, and the list's adapter intent in
        // them, are private there: read by reflection
        Map<Integer, Object> widgets = ReflectionHelpers.getField(shadowOf(mManager), "widgetInfos");
        RemoteViews views = ReflectionHelpers.getField(widgets.get(id), "lastRemoteViews");
        for (Object action : (List<?>) ReflectionHelpers.getField(views, "mActions")) {
            if (action.getClass().getSimpleName().equals("SetRemoteViewsAdapterIntent")) {
                AbsListView list = view.findViewById(
                        (Integer) ReflectionHelpers.getField(action, "mViewId"));
                Intent intent = ReflectionHelpers.getField(action, "mIntent");
                if (!intent.filterEquals(mAdapterIntents.get(list))) {
                    try {
                        list.setAdapter(new Items(bind(intent)));
                    } catch (ReflectiveOperationException | RemoteException e) {
                        throw new IllegalStateException("the list's service failed", e);
                    }
                    mAdapterIntents.put(list, intent);
                }
            }
        }
        Configuration config = mApp.getResources().getConfiguration();
        boolean wide = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
        float density = mApp.getResources().getDisplayMetrics().density;
        view.measure(exactly((wide ? MAX_DP : MIN_DP) * density),
                exactly((wide ? MIN_DP : MAX_DP) * density));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        return view;
    }

    private static int exactly(float px) {
        return View.MeasureSpec.makeMeasureSpec((int) px, View.MeasureSpec.EXACTLY);
    }

    /** A tap on an item of a widget's list, scrolled to first. */
    public void tap(AbsListView list, int position) {
        list.setSelection(position);
        list.measure(exactly(list.getWidth()), exactly(list.getHeight()));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        View item = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(item, position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private IRemoteViewsFactory bind(Intent intent) throws ReflectiveOperationException {
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Service.class);
        Service service = Robolectric.buildService(type, intent).create().get();
        return IRemoteViewsFactory.Stub.asInterface(service.onBind(intent));
    }

    private final class Items extends BaseAdapter {
        private final List<RemoteViews> mItems = new ArrayList<>();
        private final List<Long> mIds = new ArrayList<>();

        Items(IRemoteViewsFactory factory) throws RemoteException {
            if (!factory.isCreated()) {
                factory.onDataSetChanged();
            }
            factory.hasStableIds();
            factory.getViewTypeCount();
            factory.getLoadingView();
            int count = factory.getCount();
            for (int i = 0; i < count; i++) {
                mIds.add(factory.getItemId(i));
                mItems.add(factory.getViewAt(i));
            }
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return mIds.get(position);
        }

        /** An item the factory gave no views for shows the loading text, as RemoteViewsAdapter does. */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RemoteViews item = mItems.get(position);
            if (item == null) {
                TextView loading = new TextView(mApp);
                loading.setText("Loading…");
                return loading;
            }
            item.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
            return item.apply(mApp, parent);
        }
    }
}
