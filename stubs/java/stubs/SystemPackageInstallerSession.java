/*
 * Stands in for the system package installer's side of a PackageInstaller.Session: the bytes
 * written to the session are the apk; commit parses it, installs its package into the package
 * manager (the apk kept as its sourceDir) and reports to the status receiver (the PendingIntent
 * that the caller gave) with EXTRA_STATUS, EXTRA_PACKAGE_NAME, and EXTRA_STATUS_MESSAGE,
 * after commit returns. An apk that does not parse fails with
 * STATUS_FAILURE_INVALID. Used together with SystemPackageInstaller.
 */
package stubs;

import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

import static org.robolectric.Shadows.shadowOf;

@Implements(PackageInstaller.Session.class)
public class SystemPackageInstallerSession extends ShadowPackageInstaller.ShadowSession {
    private static int sNextApk;
    private final ByteArrayOutputStream mApk = new ByteArrayOutputStream();
    private boolean mCommitted;

    @Implementation
    @Override
    protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) {
        return mApk;
    }

    @Implementation
    @Override
    protected void commit(IntentSender statusReceiver) {
        if (mCommitted) {
            throw new IllegalStateException("Session already committed");
        }
        mCommitted = true;
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        File apk = new File(RuntimeEnvironment.getApplication().getDir("installed_apks", 0),
                "base" + (sNextApk++) + ".apk");
        PackageInfo info = null;
        try (OutputStream out = new FileOutputStream(apk)) {
            mApk.writeTo(out);
        } catch (IOException e) {
            apk.delete();
        }
        if (apk.exists()) {
            info = pm.getPackageArchiveInfo(apk.getPath(), 0);
        }
        if (info == null) {
            apk.delete();
            SystemPackageInstaller.report(statusReceiver, PackageInstaller.STATUS_FAILURE_INVALID,
                    null, "INSTALL_PARSE_FAILED_NOT_APK");
            return;
        }
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(pm).installPackage(info);
        SystemPackageInstaller.report(statusReceiver, PackageInstaller.STATUS_SUCCESS,
                info.packageName, "INSTALL_SUCCEEDED");
    }
}
