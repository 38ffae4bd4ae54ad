/*
 * Defines the calls a client makes to a remote theme service over Binder, together with the client
 * side that marshals them. Stub.asInterface turns an IBinder into an IThemeService: it returns the
 * in-process object when the binder belongs to this process and otherwise wraps it in Proxy. Each
 * Proxy method writes the interface descriptor and its arguments into a Parcel and sends them
 * under a fixed transaction code. Two-way calls then read back a possible exception before the
 * result, while three calls are one-way and return without waiting for the remote side.
 */
package zui.themes;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface IThemeService extends IInterface {

    void changeThemeIcons(String themeName) throws RemoteException;

    String getSystemFont() throws RemoteException;

    List<String> getThemesList() throws RemoteException;

    boolean enableThemeOverlays(String themeName) throws RemoteException;

    boolean isOverlayEnabled(String targetPackageName, String overlayPackageName) throws RemoteException;

    void updateMultiThemeInfo(String key, List<String> value, int version) throws RemoteException;

    void updateOnlineTheme(String themeName, boolean needRecover) throws RemoteException;

    abstract static class Stub extends Binder implements IThemeService{
        /**
         * Returns null for a null binder. The descriptor passed to queryLocalInterface must match
         * the one every Proxy call writes as its interface token.
         */
        public static IThemeService asInterface(IBinder obj){
            if(obj == null){
                return null;
            }
            IInterface iin = obj.queryLocalInterface("zui.themes.IThemeService");
            if(iin != null && iin instanceof IThemeService){
                return (IThemeService) iin;
            }
            // The binder is in another process, so every call goes through Proxy and transact.
            return new Proxy(obj);
        }

        private static class Proxy implements IThemeService {
            /**
             * Binder of the remote service; asBinder hands it back so the proxy can be passed or
             * compared as a binder.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * One-way call: no reply parcel is obtained, and FLAG_ONEWAY makes transact return
             * without waiting, so exceptions raised by the service do not reach the caller.
             */
            public void changeThemeIcons(String themeName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("zui.themes.IThemeService");
                    _data.writeString(themeName);
                    mRemote.transact(Stub.TRANSACTION_changeThemeIcons, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public String getSystemFont() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    String _result;
                    _data.writeInterfaceToken("zui.themes.IThemeService");
                    mRemote.transact(Stub.TRANSACTION_getSystemFont, _data, _reply, 0);
                    // readException must come before reading the result, because it rethrows an
                    // exception the service wrote into the reply in place of a value.
                    _reply.readException();
                    _result = _reply.readString();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public List<String> getThemesList() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    List<String> _result;
                    _data.writeInterfaceToken("zui.themes.IThemeService");
                    mRemote.transact(Stub.TRANSACTION_getThemesList, _data, _reply, 0);
                    _reply.readException();
                    // Rebuilds the list the service wrote; a list written as null comes back as
                    // null.
                    _result = _reply.createStringArrayList();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean enableThemeOverlays(String themeName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("zui.themes.IThemeService");
                    _data.writeString(themeName);
                    mRemote.transact(Stub.TRANSACTION_enableThemeOverlays, _data, _reply, 0);
                    _reply.readException();
                    // Booleans travel as an int, and any nonzero value reads as true.
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isOverlayEnabled(String targetPackageName, String packageName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("zui.themes.IThemeService");
                    _data.writeString(targetPackageName);
                    // The service must read the arguments in this same order: the target package
                    // first, then the second package.
                    _data.writeString(packageName);
                    mRemote.transact(Stub.TRANSACTION_isOverlayEnabled, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void updateMultiThemeInfo(String key, List<String> value, int version) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("zui.themes.IThemeService");
                    _data.writeString(key);
                    // A null list is written as a null marker rather than as an empty list.
                    _data.writeStringList(value);
                    _data.writeInt(version);
                    // Sent one-way like changeThemeIcons, so the caller gets no confirmation that
                    // key, value and version were applied.
                    mRemote.transact(Stub.TRANSACTION_updateMultiThemeInfo, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void updateOnlineTheme(String packageName, boolean onlyCurrent) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("zui.themes.IThemeService");
                    _data.writeString(packageName);
                    // The boolean is encoded as 1 or 0.
                    _data.writeInt(onlyCurrent ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_updateOnlineTheme, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }

        /**
         * Transaction codes are offsets from FIRST_CALL_TRANSACTION and must equal the codes the
         * remote service dispatches on; a mismatch would route a call to a different method or to
         * none.
         */
        private static final int TRANSACTION_changeThemeIcons = FIRST_CALL_TRANSACTION + 0;
        private static final int TRANSACTION_getSystemFont = FIRST_CALL_TRANSACTION + 3;
        private static final int TRANSACTION_getThemesList = FIRST_CALL_TRANSACTION + 4;
        private static final int TRANSACTION_enableThemeOverlays = FIRST_CALL_TRANSACTION + 13;
        private static final int TRANSACTION_isOverlayEnabled = FIRST_CALL_TRANSACTION + 14;
        private static final int TRANSACTION_updateMultiThemeInfo = FIRST_CALL_TRANSACTION + 16;
        private static final int TRANSACTION_updateOnlineTheme= FIRST_CALL_TRANSACTION + 20;
    }
}
