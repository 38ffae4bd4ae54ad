package stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.view.View;
import android.widget.AbsListView;
import android.widget.RemoteViews;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/**
 * Stands in for the device framework's home-screen widget lists: there a widget's list takes
 * enableZuiStyleWidget(boolean) (the device's widget look) and setCurrentItem(int) (the item it
 * shows) through RemoteViews.setBoolean and setInt. This framework's lists lack both, so its
 * RemoteViews would refuse them. Given in @Config(shadows = ...), it answers RemoteViews' method
 * lookup for those two on a list: the look is kept per list, and setCurrentItem selects the item.
 * Every other lookup goes to the framework.
 */
@Implements(RemoteViews.class)
public class WidgetLists {
    private static final Set<AbsListView> ZUI_STYLE =
            Collections.newSetFromMap(new WeakHashMap<AbsListView, Boolean>());

    @Implementation
    protected static MethodHandle getMethod(View view, String methodName, Class<?> paramType,
            boolean async) throws ReflectiveOperationException {
        if (view instanceof AbsListView
                && ("enableZuiStyleWidget".equals(methodName) && paramType == boolean.class
                || "setCurrentItem".equals(methodName) && paramType == int.class)) {
            return MethodHandles.lookup().findStatic(WidgetLists.class, methodName,
                    MethodType.methodType(void.class, AbsListView.class, paramType));
        }
        return reflector(Framework.class).getMethod(view, methodName, paramType, async);
    }

    static void enableZuiStyleWidget(AbsListView list, boolean enabled) {
        if (enabled) {
            ZUI_STYLE.add(list);
        } else {
            ZUI_STYLE.remove(list);
        }
    }

    static void setCurrentItem(AbsListView list, int position) {
        list.setSelection(position);
    }

    public static boolean isZuiStyle(AbsListView list) {
        return ZUI_STYLE.contains(list);
    }

    @ForType(RemoteViews.class)
    interface Framework {
        @Static
        @Direct
        MethodHandle getMethod(View view, String methodName, Class<?> paramType, boolean async);
    }
}
