package stubs;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.UUID;

import org.robolectric.Shadows;

/**
 * Stands in for the device-id system service (com.syteza.deviceidservice.DeviceidService) that
 * OpenDeviceId binds: it answers IDeviceidInterface's transaction 1 (getOAID) with the device's
 * open anonymous id, a random UUID made once per device.
 */
public class DeviceIdService extends Binder {
    public static final ComponentName COMPONENT = new ComponentName("com.syteza.deviceidservice",
            "com.syteza.deviceidservice.DeviceidService");
    private static final String DESCRIPTOR = "com.syteza.deviceidservice.IDeviceidInterface";

    private final String mOaid = UUID.randomUUID().toString();

    /** Makes the service bindable through its component, as its package does on a device. */
    static DeviceIdService install(Context context) {
        DeviceIdService service = new DeviceIdService();
        Intent intent = new Intent().setComponent(COMPONENT);
        Shadows.shadowOf((android.app.Application) context)
                .setComponentNameAndServiceForBindServiceForIntent(intent, COMPONENT, service);
        return service;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        if (code == 1) {
            data.enforceInterface(DESCRIPTOR);
            reply.writeNoException();
            reply.writeString(mOaid);
            return true;
        }
        return super.onTransact(code, data, reply, flags);
    }
}
