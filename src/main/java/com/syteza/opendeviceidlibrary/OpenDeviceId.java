/*
 * Binds an explicit service component and talks to it through the IDeviceidInterface AIDL proxy.
 * The proxy exists only between onServiceConnected and onServiceDisconnected, so getOAID belongs
 * in or after the callback passed to init. Each init replaces the stored callback.
 */
package com.syteza.opendeviceidlibrary;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.syteza.deviceidservice.IDeviceidInterface;

/**
 * Client of the device-id system service: init binds it and reports the connection through the
 * callback, after which getOAID reads the open anonymous device id from it.
 */
public class OpenDeviceId {
    private IDeviceidInterface mDeviceidInterface;
    private CallBack<String> mCallBack;

    public interface CallBack<T> {
        void serviceConnected(T status, OpenDeviceId openDeviceId);
    }

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mDeviceidInterface = IDeviceidInterface.Stub.asInterface(service);
            // The proxy is stored before the callback runs, so the callback can call getOAID
            // straight away.
            mCallBack.serviceConnected("Deviceid Service Connected", OpenDeviceId.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mDeviceidInterface = null;
        }
    };

    public void init(Context context, CallBack<String> callBack) {
        mCallBack = callBack;
        Intent intent = new Intent();
        intent.setClassName("com.syteza.deviceidservice",
                "com.syteza.deviceidservice.DeviceidService");
        // BIND_AUTO_CREATE starts the service if needed. The connection arrives later, on the main
        // thread.
        context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    public String getOAID() {
        try {
            return mDeviceidInterface.getOAID();
        } catch (RemoteException e) {
            Log.e("OpenDeviceId", "getOAID failed", e);
            return null;
        }
    }
}
