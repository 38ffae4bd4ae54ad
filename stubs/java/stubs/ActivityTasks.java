package stubs;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/**
 * Stands in for the system's activity manager, where Robolectric only records the activity
 * starts: each start of one of the app's activities (Context.startActivity, or a PendingIntent
 * sent to it) creates and resumes that activity on top; if the manifest gives it launchMode
 * singleTop and it is on top, or singleTask and it runs, the running one is paused, gets the
 * intent through onNewIntent and is resumed instead. Finished activities are destroyed. runUntil
 * runs these starts along with Host.runUntil's main looper while the app works.
 */
public final class ActivityTasks {
    private final Application mApp;
    private final List<ActivityController<? extends Activity>> mRunning = new ArrayList<>();

    public ActivityTasks(Application app, ActivityController<? extends Activity> launched) {
        mApp = app;
        mRunning.add(launched);
    }

    /** The running activity of that class, or null. */
    public <T extends Activity> T find(Class<T> activityClass) {
        for (ActivityController<? extends Activity> c : mRunning) {
            if (activityClass.isInstance(c.get())) {
                return activityClass.cast(c.get());
            }
        }
        return null;
    }

    /** Runs the main looper and the activity starts until done holds, or fails after timeout. */
    public void runUntil(BooleanSupplier done, long timeoutMillis) throws InterruptedException {
        Host.runUntil(() -> {
            dispatch();
            return done.getAsBoolean();
        }, timeoutMillis);
    }

    private void dispatch() {
        Intent intent;
        while ((intent = Shadows.shadowOf(mApp).getNextStartedActivity()) != null) {
            start(intent);
        }
        for (int i = mRunning.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = mRunning.get(i);
            if (c.get().isFinishing()) {
                c.pause().stop().destroy();
                mRunning.remove(i);
            }
        }
    }

    private void start(Intent intent) {
        ResolveInfo resolved = mApp.getPackageManager().resolveActivity(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        if (resolved == null || !mApp.getPackageName().equals(resolved.activityInfo.packageName)) {
            return; // not one of the app's activities: nothing here runs it
        }
        ActivityInfo info = resolved.activityInfo;
        String name = info.targetActivity != null ? info.targetActivity : info.name;
        for (int i = mRunning.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = mRunning.get(i);
            boolean top = i == mRunning.size() - 1;
            if (c.get().getClass().getName().equals(name) && !c.get().isFinishing()
                    && (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
                    || info.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE
                    || (top && info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP))) {
                mRunning.remove(i);
                mRunning.add(c);
                c.pause().newIntent(intent).resume();
                return;
            }
        }
        try {
            Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
            mRunning.add(Robolectric.buildActivity(cls, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
