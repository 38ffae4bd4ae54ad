/*
 * Stands in for the system package installer's side of PackageInstaller.uninstall: the package
 * leaves the package manager and the outcome goes to the status receiver (the PendingIntent that
 * the caller gave) with EXTRA_STATUS, EXTRA_PACKAGE_NAME and EXTRA_STATUS_MESSAGE, after the call
 * returns, as the system reports it. Committed sessions: SystemPackageInstallerSession.
 * Used as a Robolectric shadow: @Config(shadows = {SystemPackageInstaller.class,
 * SystemPackageInstallerSession.class}).
 */
package stubs;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

import static org.robolectric.Shadows.shadowOf;

@Implements(PackageInstaller.class)
public class SystemPackageInstaller extends ShadowPackageInstaller {

    @Implementation
    @Override
    protected void uninstall(String packageName, IntentSender statusReceiver) {
        super.uninstall(packageName, statusReceiver);
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        int status;
        String message;
        try {
            pm.getPackageInfo(packageName, 0);
            shadowOf(pm).deletePackage(packageName);
            status = PackageInstaller.STATUS_SUCCESS;
            message = "DELETE_SUCCEEDED";
        } catch (PackageManager.NameNotFoundException e) {
            status = PackageInstaller.STATUS_FAILURE;
            message = "DELETE_FAILED_INTERNAL_ERROR: package " + packageName + " not installed";
        }
        report(statusReceiver, status, packageName, message);
    }

    /** Sends the outcome to the caller's status receiver on the main thread, after the call. */
    static void report(IntentSender receiver, int status, String packageName, String message) {
        Context context = RuntimeEnvironment.getApplication();
        Intent fillIn = new Intent();
        fillIn.putExtra(PackageInstaller.EXTRA_STATUS, status);
        fillIn.putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message);
        fillIn.putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, packageName);
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                receiver.sendIntent(context, 0, fillIn, null, null);
            } catch (IntentSender.SendIntentException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
