/*
 * Supplies the shared ListRemoteViewsFactory for a collection widget, refreshing it with each
 * binding intent before returning it.
 */
package com.syteza.theme.settings;

import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViewsService;

public class ThemeWidgetListService extends RemoteViewsService {
    private static final String CLASS = ThemeWidgetListService.class.getSimpleName();

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        Log.d("ThemeWidget", CLASS + ":onGetViewFactory");
        // The same instance is returned for each request, so it holds the last intent passed in.
        ListRemoteViewsFactory factory = ListRemoteViewsFactory.getInstance(getApplicationContext());
        factory.updateIntentContent(intent);
        return factory;
    }
}
